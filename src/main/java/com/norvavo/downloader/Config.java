/*
 * Turns command-line arguments into a settings object with final fields, or returns null when the
 * arguments are absent, malformed or ask for help, leaving the caller to decide whether to show
 * printUsage. parse reads arguments left to right: flags that take a value consume the next
 * argument, bare words fill the share link and then the file name, and a repeated flag overwrites
 * its earlier value. After the loop it requires a share link, derives the share id through
 * NorvavoClient.parseShareId, and rejects an empty file name unless only listing.
 */
package com.norvavo.downloader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

class Config {
    final String shareUrl;
    final String shareId;
    final String fileName;
    final String extractCode;
    final Path outputPath;
    final boolean listOnly;
    final String appToken;
    final String userId;
    final String cookie;
    final boolean useJxBrowser;
    final String fileId;

    /**
     * Private, so parse is the only way to build an instance.
     */
    private Config(String shareUrl, String shareId, String fileName, String extractCode, Path outputPath,
                   boolean listOnly, String appToken, String userId, String cookie, boolean useJxBrowser,
                   String fileId) {
        this.shareUrl = shareUrl;
        this.shareId = shareId;
        this.fileName = fileName;
        this.extractCode = extractCode;
        this.outputPath = outputPath;
        this.listOnly = listOnly;
        this.appToken = appToken;
        this.userId = userId;
        this.cookie = cookie;
        this.useJxBrowser = useJxBrowser;
        this.fileId = fileId;
    }

    static Config parse(String[] args) {
        if (args.length == 0) {
            // No arguments is treated like a help request: null with no message.
            return null;
        }

        String shareUrl = null;
        String fileName = null;
        String extractCode = null;
        Path outputPath = null;
        boolean listOnly = false;
        String appToken = null;
        String userId = null;
        String cookie = null;
        boolean useJxBrowser = false;
        String fileId = null;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--share":
                    // A value flag given as the last argument has nothing to read, so parsing
                    // stops with null and prints nothing.
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    // Pre-incrementing consumes the value so the loop skips it; for
                    // ["--share","X","--list"] i goes 0 to 1 here and the loop continues at 2.
                    shareUrl = args[++i];
                    break;
                case "--name":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    fileName = args[++i];
                    break;
                case "--code":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    extractCode = args[++i];
                    break;
                case "--out":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    // Paths.get throws InvalidPathException for text the platform cannot use as a
                    // path, and that exception is not caught here.
                    outputPath = Paths.get(args[++i]);
                    break;
                case "--list":
                    listOnly = true;
                    break;
                case "--app-token":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    appToken = args[++i];
                    break;
                case "--user-id":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    userId = args[++i];
                    break;
                case "--cookie":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    cookie = args[++i];
                    break;
                case "--use-jxbrowser":
                    useJxBrowser = true;
                    break;
                case "--file-id":
                    if (i + 1 >= args.length) {
                        return null;
                    }
                    fileId = args[++i];
                    break;
                case "--help":
                case "-h":
                    // Help yields the same null as an error, so the caller cannot tell them apart.
                    return null;
                default:
                    // The first bare word becomes the share link and the next the file name, e.g.
                    // "AbCd1234 notes.txt"; only a "--" prefix marks a flag, so a word such as
                    // "-x" is taken as positional.
                    if (shareUrl == null && !arg.startsWith("--")) {
                        shareUrl = arg;
                    } else if (fileName == null && !arg.startsWith("--")) {
                        fileName = arg;
                    } else {
                        System.err.println("Unknown argument: " + arg);
                        System.err.println("Args: " + Arrays.toString(args));
                        return null;
                    }
                    break;
            }
        }

        if (shareUrl == null) {
            return null;
        }

        // The value may be a full link or a bare id, as the usage text shows; parseShareId
        // decides, and null or empty means rejection.
        String shareId = NorvavoClient.parseShareId(shareUrl);
        if (shareId == null || shareId.isEmpty()) {
            System.err.println("Invalid share link: " + shareUrl);
            return null;
        }
        // A missing name is allowed, which the usage text describes as automatic selection of a
        // single file; only an explicitly empty name is rejected, and not when listing.
        if (!listOnly && fileName != null && fileName.isEmpty()) {
            System.err.println("Invalid --name for target file.");
            return null;
        }

        return new Config(shareUrl, shareId, fileName, extractCode, outputPath, listOnly, appToken, userId, cookie,
            useJxBrowser, fileId);
    }

    /**
     * Writes to standard output, while parse reports its errors to standard error.
     */
    static void printUsage() {
        System.out.println("Norvavo share downloader (JDK 11, Ant project)");
        System.out.println();
        System.out.println("Usage:");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> --name \"<fileName>\" [--code <extractCode>] [--out <path>]");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> [--code <extractCode>] [--out <path>]    (auto if only one file)");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> --list [--code <extractCode>]");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> --list --app-token <token> [--user-id <id>] [--cookie \"k=v;...\"]");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> --list --use-jxbrowser");
        System.out.println("  java -jar norvavo-downloader.jar --share <shareUrl|shareId> --name \"<fileName>\" --file-id <id>");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java -jar norvavo-downloader.jar --share https://share.norvavo.com/s/AbCd1234 --name \"Batch Paper Fetch.plugin\"");
        System.out.println("  java -jar norvavo-downloader.jar --share AbCd1234 --list");
    }
}
