/*
 * Public static entry points that download one file from a share link and report a DownloadStatus.
 * Each call loads a per-share userId cache, resolves which file is meant, chooses an output path
 * and streams the file. A file is chosen by explicit id, by name, through JxBrowserFetcher, or
 * because it is the only file in the share. A userId found by the browser path is saved to both
 * the client and the cache, and the cache is saved when the call ends.
 */
package com.norvavo.downloader;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points that report the outcome as a DownloadStatus and never throw a
 * NorvavoException.
 */
public final class NorvavoDownloadUtils {
	private NorvavoDownloadUtils() {
	}

	/**
	 * Each status carries a fixed numeric code from 0 to 3 for callers that need an integer
	 * result.
	 */
	public enum DownloadStatus {
		SUCCESS(0),
		FAILED(1),
		NETWORK_ERROR(2),
		OTHER(3);

		private final int code;

		DownloadStatus(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}
	}

	public enum DownloadMode {
		AUTO,
		BY_NAME,
		BY_FILE_ID,
		JXBROWSER_ONLY
	}

	public static DownloadStatus norvavoDownload(String url, String filePath, DownloadMode mode,
			String fileName, String fileId) {
		return norvavoDownload(url, filePath, mode, fileName, fileId, null);
	}

	public static DownloadStatus norvavoDownload(String url, String filePath, DownloadMode mode,
			String fileName, String fileId, DownloadProgressListener listener) {
		// A null path is passed on as null, which later places the file in the working directory
		// under its share name.
		Path output = filePath == null ? null : Paths.get(filePath);
		return norvavoDownload(url, output, mode, fileName, fileId, listener);
	}

	/**
	 * With two String arguments, the second is the output path; with three, the name comes before
	 * the path.
	 */
	public static DownloadStatus norvavoDownload(String url, String filePath) {
		Path output = filePath == null ? null : Paths.get(filePath);
		return norvavoDownload(url, output, DownloadMode.AUTO, null, null);
	}

	public static DownloadStatus norvavoDownload(String url, String fileName, String filePath) {
		Path output = filePath == null ? null : Paths.get(filePath);
		return norvavoDownload(url, output, DownloadMode.BY_NAME, fileName, null);
	}

	public static DownloadStatus norvavoDownload(String url, String fileName, String filePath,
			DownloadProgressListener listener) {
		Path output = filePath == null ? null : Paths.get(filePath);
		return norvavoDownload(url, output, DownloadMode.BY_NAME, fileName, null, listener);
	}

	public static DownloadStatus norvavoDownload(String url, Path filePath) {
		return norvavoDownload(url, filePath, DownloadMode.AUTO, null, null);
	}

	public static DownloadStatus norvavoDownload(String url, String fileName, Path filePath) {
		return norvavoDownload(url, filePath, DownloadMode.BY_NAME, fileName, null);
	}

	public static DownloadStatus norvavoDownload(String url, String fileName, Path filePath,
			DownloadProgressListener listener) {
		return norvavoDownload(url, filePath, DownloadMode.BY_NAME, fileName, null, listener);
	}

	public static DownloadStatus norvavoDownload(String url, Path filePath, DownloadMode mode,
			String fileName, String fileId) {
		return norvavoDownload(url, filePath, mode, fileName, fileId, null);
	}

	public static DownloadStatus norvavoDownload(String url, Path filePath, DownloadMode mode,
			String fileName, String fileId, DownloadProgressListener listener) {
		// Loaded before the try so the finally block can always save it, even on the early FAILED
		// return for a blank URL.
		UserIdCache cache = UserIdCache.loadDefault();
		try {
			if (url == null || url.trim().isEmpty()) {
				return DownloadStatus.FAILED;
			}
			String shareId = NorvavoClient.parseShareId(url);
			// The full URL is passed so it becomes the Referer; the parsed share id is used for
			// API parameters.
			NorvavoClient client = new NorvavoClient(url, null, null, null);
			String cachedUserId = cache.getUserId(shareId);
			if (cachedUserId != null && !cachedUserId.isEmpty()) {
				client.setUserId(cachedUserId);
			}

			ResolveResult result = resolveTarget(client, cache, url, shareId, filePath, mode, fileName, fileId);
			if (result == null || result.entry == null) {
				return DownloadStatus.FAILED;
			}
			Path output = resolveOutputPath(filePath, result.entry);
			if (output == null) {
				return DownloadStatus.FAILED;
			}
			client.downloadFile(shareId, result.entry, output, listener);
			return DownloadStatus.SUCCESS;
		} catch (NorvavoException e) {
			return DownloadStatus.FAILED;
		} catch (Exception e) {
			return isNetworkFailure(e) ? DownloadStatus.NETWORK_ERROR : DownloadStatus.OTHER;
		} finally {
			cache.save();
		}
	}

	private static ResolveResult resolveTarget(NorvavoClient client, UserIdCache cache, String url, String shareId,
			Path filePath, DownloadMode mode, String fileName, String fileId) {
		// A null mode behaves as AUTO.
		DownloadMode effectiveMode = mode == null ? DownloadMode.AUTO : mode;
		switch (effectiveMode) {
			case BY_FILE_ID:
				// Needs no listing call, but a name must come from fileName or the output path's
				// last element, or the result is null.
				return wrap(buildFromFileId(fileId, fileName, filePath));
			case BY_NAME:
				return resolveByName(client, cache, url, shareId, fileName, true);
			case JXBROWSER_ONLY:
				FileEntry browserEntry = resolveByJxBrowser(client, cache, url, shareId, fileName, fileId);
				return wrap(browserEntry);
			case AUTO:
			// AUTO tries an explicit id first, then the name with browser fallback, then a share
			// that holds exactly one file; the first non-null result wins.
			default:
				FileEntry fromId = buildFromFileId(fileId, fileName, filePath);
				if (fromId != null) {
					return wrap(fromId);
				}
				ResolveResult byName = resolveByName(client, cache, url, shareId, fileName, true);
				if (byName != null && byName.entry != null) {
					return byName;
				}
				return wrap(resolveSingleFile(client, cache, url, shareId, true));
		}
	}

	private static ResolveResult resolveByName(NorvavoClient client, UserIdCache cache, String url,
			String shareId, String fileName, boolean allowBrowser) {
		// A blank name yields null, so AUTO moves on to the single-file rule.
		if (fileName == null || fileName.trim().isEmpty()) {
			return null;
		}
		// No extract code is passed. An ambiguous case-insensitive match throws, and the call
		// reports FAILED.
		FileEntry entry = client.findFile(shareId, null, fileName);
		if (entry == null && allowBrowser) {
			entry = resolveByJxBrowser(client, cache, url, shareId, fileName, null);
		}
		return entry == null ? null : new ResolveResult(entry);
	}

	private static FileEntry resolveSingleFile(NorvavoClient client, UserIdCache cache, String url,
			String shareId, boolean allowBrowser) {
		List<FileEntry> entries = client.listAllFiles(shareId, null);
		// The browser is consulted only when the API listing is empty, not when it lists several
		// files.
		if (entries.isEmpty() && allowBrowser) {
			BrowserListResult browserEntries = JxBrowserFetcher.fetch(url, shareId);
			if (browserEntries != null) {
				if (browserEntries.userId != null && !browserEntries.userId.isEmpty()) {
					client.setUserId(browserEntries.userId);
					cache.putUserId(shareId, browserEntries.userId);
				}
				// A complete browser listing is used as is. A partial one is expanded through the
				// API, and the browser's own list is kept if expansion finds nothing.
				if (browserEntries.complete) {
					entries = browserEntries.entries;
				} else {
					List<FileEntry> expanded = client.expandEntries(shareId, browserEntries.entries);
					entries = expanded.isEmpty() ? browserEntries.entries : expanded;
				}
			}
		}
		List<FileEntry> files = filterFiles(entries);
		// Zero or several files give null, because no single target can be picked.
		return files.size() == 1 ? files.get(0) : null;
	}

	private static FileEntry resolveByJxBrowser(NorvavoClient client, UserIdCache cache, String url,
			String shareId, String fileName, String fileId) {
		BrowserListResult browserEntries = JxBrowserFetcher.fetch(url, shareId);
		if (browserEntries == null) {
			return null;
		}
		if (browserEntries.userId != null && !browserEntries.userId.isEmpty()) {
			client.setUserId(browserEntries.userId);
			cache.putUserId(shareId, browserEntries.userId);
		}
		// A complete browser listing is used directly. Otherwise its folders are expanded through
		// the API, with the browser's raw list as fallback when that yields nothing.
		List<FileEntry> entries = browserEntries.complete
				? browserEntries.entries
				: client.expandEntries(shareId, browserEntries.entries);
		if (entries.isEmpty() && !browserEntries.complete) {
			entries = browserEntries.entries;
		}

		// The id is tried first. If it matches no file, lookup continues by name, then by the
		// single-file rule.
		if (fileId != null && !fileId.isEmpty()) {
			FileEntry entry = findById(entries, fileId);
			if (entry != null) {
				return entry;
			}
		}
		if (fileName != null && !fileName.isEmpty()) {
			return JxBrowserFetcher.findByName(entries, fileName);
		}
		List<FileEntry> files = filterFiles(entries);
		return files.size() == 1 ? files.get(0) : null;
	}

	private static FileEntry buildFromFileId(String fileId, String fileName, Path filePath) {
		if (fileId == null || fileId.isEmpty()) {
			return null;
		}
		String name = fileName;
		if ((name == null || name.isEmpty()) && filePath != null) {
			// E.g. fileId "F1" with no name and path "out/report.pdf" gives the name "report.pdf".
			name = filePath.getFileName().toString();
		}
		if (name == null || name.isEmpty()) {
			return null;
		}
		// The name also serves as the path; folderId is null, and the entry is a file.
		return new FileEntry(fileId, name, name, null, false);
	}

	private static ResolveResult wrap(FileEntry entry) {
		return entry == null ? null : new ResolveResult(entry);
	}

	private static List<FileEntry> filterFiles(List<FileEntry> entries) {
		List<FileEntry> files = new ArrayList<>();
		for (FileEntry entry : entries) {
			if (!entry.folder) {
				files.add(entry);
			}
		}
		return files;
	}

	private static FileEntry findById(List<FileEntry> entries, String fileId) {
		for (FileEntry entry : entries) {
			if (!entry.folder && fileId.equals(entry.fileId)) {
				return entry;
			}
		}
		return null;
	}

	private static Path resolveOutputPath(Path outputPath, FileEntry entry) {
		if (outputPath == null) {
			// No output path means the working directory plus the entry's name.
			return resolveInside(Paths.get(""), entry.name);
		}
		try {
			// An existing directory receives the file under its share name; any other path is used
			// as the target file itself.
			if (Files.exists(outputPath) && Files.isDirectory(outputPath)) {
				return resolveInside(outputPath, entry.name);
			}
			return outputPath;
		} catch (Exception e) {
			return outputPath;
		}
	}

	private static Path resolveInside(Path base, String name) {
		Path resolved = base.resolve(name);
		Path root = base.toAbsolutePath().normalize();
		Path target = resolved.toAbsolutePath().normalize();
		// Rejects names that leave the base or resolve to it, e.g. "../x" or ".", returning null
		// so the caller reports FAILED; "sub/a.txt" is accepted.
		if (!target.startsWith(root) || target.equals(root)) {
			return null;
		}
		return resolved;
	}

	private static boolean isNetworkFailure(Throwable error) {
		Throwable current = error;
		// Walks the whole cause chain, so an exception wrapping a ConnectException still counts.
		// Any IOException found there counts as a network failure.
		while (current != null) {
			if (current instanceof HttpTimeoutException) {
				return true;
			}
			if (current instanceof SocketTimeoutException) {
				return true;
			}
			if (current instanceof ConnectException) {
				return true;
			}
			if (current instanceof UnknownHostException) {
				return true;
			}
			if (current instanceof IOException) {
				return true;
			}
			current = current.getCause();
		}
		return false;
	}

	/**
	 * Holds the chosen entry; resolvers return null rather than a result with no entry.
	 */
	private static class ResolveResult {
		final FileEntry entry;

		ResolveResult(FileEntry entry) {
			this.entry = entry;
		}
	}
}
