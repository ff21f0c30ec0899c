/*
 * Resolves one file in a share and downloads it, or prints every entry as path and file id when
 * listing. It parses the arguments, builds the client, applies any cached user id for the share,
 * then takes one of four branches: list, by name, by file id alone, or the share's single file.
 * When the client's listing comes back empty and the browser option is set, JxBrowserFetcher
 * supplies the list; in most branches its user id is stored in both the client and the cache.
 * Incomplete browser lists go through expandEntries, and the raw entries are kept if expansion
 * yields nothing. The cache is saved in finally, which is also where non-zero codes end the
 * process.
 */
package com.norvavo.downloader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Exit codes are 1 for bad arguments, 2 for a missing or ambiguous file, 3 for NorvavoException
 * and 4 for any other exception.
 */
public class Main {
    public static void main(String[] args) {
        Config config = Config.parse(args);
        // A null config means the arguments could not be parsed, so usage is printed and the
        // process exits with code 1.
        if (config == null) {
            Config.printUsage();
            System.exit(1);
            return;
        }

        NorvavoClient client = new NorvavoClient(config.shareUrl, config.appToken, config.userId, config.cookie);
        UserIdCache cache = UserIdCache.loadDefault();
        String cachedUserId = cache.getUserId(config.shareId);
        // A cached id replaces the userId given on the command line.
        if (cachedUserId != null && !cachedUserId.isEmpty()) {
            client.setUserId(cachedUserId);
        }
        int exitCode = 0;
        try {
            if (config.listOnly) {
                List<FileEntry> entries = client.listAllFiles(config.shareId, config.extractCode);
                if (entries.isEmpty() && config.useJxBrowser) {
                    BrowserListResult result = JxBrowserFetcher.fetch(config.shareUrl, config.shareId);
                    if (result != null) {
                        if (result.userId != null && !result.userId.isEmpty()) {
                            client.setUserId(result.userId);
                            cache.putUserId(config.shareId, result.userId);
                        }
                        if (result.complete) {
                            entries = result.entries;
                        } else {
                            List<FileEntry> expanded = client.expandEntries(config.shareId, result.entries);
                            // For example, if the browser returns only folders and expansion finds
                            // nothing, those folder entries are printed.
                            entries = expanded.isEmpty() ? result.entries : expanded;
                        }
                    }
                }
                if (entries.isEmpty()) {
                    System.out.println("No files found.");
                    return;
                }
                for (FileEntry entry : entries) {
                    System.out.println(entry.path + "\t" + entry.fileId);
                }
                return;
            }

            FileEntry target = null;
            // When a name and an id are both given, the pair is used without any lookup. Otherwise
            // the client search runs first, then the browser list.
            if (config.fileName != null && !config.fileName.isEmpty()) {
                if (config.fileId != null && !config.fileId.isEmpty()) {
                    // The name serves as both name and path. folderId is null and the entry is a
                    // file.
                    target = new FileEntry(config.fileId, config.fileName, config.fileName, null, false);
                }
                if (target == null) {
                    target = client.findFile(config.shareId, config.extractCode, config.fileName);
                }
                if (target == null && config.useJxBrowser) {
                    BrowserListResult result = JxBrowserFetcher.fetch(config.shareUrl, config.shareId);
                    if (result != null) {
                        if (result.userId != null && !result.userId.isEmpty()) {
                            client.setUserId(result.userId);
                            cache.putUserId(config.shareId, result.userId);
                        }
                        List<FileEntry> entries = result.complete
                                ? result.entries
                                : client.expandEntries(config.shareId, result.entries);
                        if (!result.complete && entries.isEmpty()) {
                            entries = result.entries;
                        }
                        target = JxBrowserFetcher.findByName(entries, config.fileName);
                    }
                }
            } else if (config.fileId != null && !config.fileId.isEmpty()) {
                // With an id alone, the name comes from the last part of the output path, so an
                // output path is required.
                String name = config.outputPath != null ? config.outputPath.getFileName().toString() : null;
                if (name == null || name.isEmpty()) {
                    throw new NorvavoException("Missing --name or --out when using --file-id.");
                }
                target = new FileEntry(config.fileId, name, name, null, false);
            } else {
                // With neither a name nor an id, the share must hold exactly one non-folder entry.
                List<FileEntry> entries = client.listAllFiles(config.shareId, config.extractCode);
                if (entries.isEmpty() && config.useJxBrowser) {
                    BrowserListResult result = JxBrowserFetcher.fetch(config.shareUrl, config.shareId);
                    if (result != null) {
                        if (result.userId != null && !result.userId.isEmpty()) {
                            client.setUserId(result.userId);
                            cache.putUserId(config.shareId, result.userId);
                        }
                        entries = result.complete
                                ? result.entries
                                : client.expandEntries(config.shareId, result.entries);
                        if (!result.complete && entries.isEmpty()) {
                            entries = result.entries;
                        }
                    }
                }
                List<FileEntry> files = new ArrayList<>();
                for (FileEntry entry : entries) {
                    if (!entry.folder) {
                        files.add(entry);
                    }
                }
                if (files.size() != 1) {
                    if (files.isEmpty()) {
                        throw new NorvavoException("No files found in share. Use --list or --use-jxbrowser.");
                    }
                    System.err.println("Multiple files found. Please specify --name:");
                    for (FileEntry entry : files) {
                        System.err.println("  " + entry.path);
                    }
                    // Returning here still runs finally, which saves the cache and exits with 2.
                    exitCode = 2;
                    return;
                }
                target = files.get(0);
            }

            // Only the by-name branch can reach this point with a null target. This listing does
            // not store the browser's user id in the client or the cache.
            if (target == null) {
                System.err.println("File not found: " + config.fileName);
                List<FileEntry> entries = client.listAllFiles(config.shareId, config.extractCode);
                if (entries.isEmpty() && config.useJxBrowser) {
                    BrowserListResult result = JxBrowserFetcher.fetch(config.shareUrl, config.shareId);
                    if (result != null) {
                        entries = result.complete
                                ? result.entries
                                : client.expandEntries(config.shareId, result.entries);
                        if (!result.complete && entries.isEmpty()) {
                            entries = result.entries;
                        }
                    }
                }
                if (!entries.isEmpty()) {
                    System.err.println("Available files:");
                    for (FileEntry entry : entries) {
                        System.err.println("  " + entry.path);
                    }
                }
                exitCode = 2;
                return;
            }
            // Only a name taken from the share goes through defaultOutputPath; an explicit output
            // path is used as given.
            Path outPath = config.outputPath != null ? config.outputPath : defaultOutputPath(target.name);
            client.downloadFile(config.shareId, target, outPath);
            System.out.println("Saved to: " + outPath.toAbsolutePath());
        } catch (NorvavoException e) {
            System.err.println("Error: " + e.getMessage());
            exitCode = 3;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            exitCode = 4;
        } finally {
            cache.save();
            if (exitCode != 0) {
                System.exit(exitCode);
            }
        }
    }

    /**
     * The name is rejected when it is absolute, resolves outside the working directory after
     * normalization, or resolves to that directory itself. For example, "../x" leaves the base and
     * "." equals it, so both throw, while "sub/a.txt" is accepted. The relative path is returned,
     * not the resolved one.
     */
    private static Path defaultOutputPath(String name) {
        Path relative = Paths.get(name);
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path resolved = base.resolve(relative).normalize();
        if (relative.isAbsolute() || !resolved.startsWith(base) || resolved.equals(base)) {
            throw new NorvavoException("Invalid file name in share: " + name);
        }
        return relative;
    }
}
