/*
 * Talks to the share service's web API to list a share's contents and stream one file to disk.
 * Listing starts with the recommend endpoint and falls back to paging the root folder; folders are
 * then walked depth-first, so callers get only files with slash-joined paths. Every request
 * carries a per-instance random uuid, the share page as Referer, an optional appToken and Cookie,
 * and AES-encrypted timestamps. Downloading builds an encrypted redirect URL from the file id, the
 * current userId and a timestamp. Any failure surfaces as NorvavoException.
 */
package com.norvavo.downloader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class NorvavoClient {
	/**
	 * Default base URL; paths such as "ws/share/list" are appended directly, so any base must end
	 * with a slash.
	 */
	private static final String API_BASE = "https://api.norvavo.com/";
	/** Setting that points the client at another share service (system property, then environment). */
	private static final String API_BASE_PROPERTY = "norvavo.api.base";
	private static final String AES_KEY = "AES_KEY_16_BYTES";
	private static final String USER_AGENT =
			"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
					+ "(KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36";

	private final HttpClient httpClient;
	/**
	 * 32 hex characters from a random UUID with dashes removed, fixed for this client's lifetime
	 * and reused as both a query parameter and the fallback cookie.
	 */
	private final String uuid;
	private final String referer;
	private final String appToken;
	/**
	 * Not final because a userId learned later through setUserId must be used by subsequent
	 * listing and download calls.
	 */
	private String userId;
	private final String cookie;

	NorvavoClient(String shareUrlOrId, String appToken, String userId, String cookie) {
		this.httpClient = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
		// Removing dashes turns the 36-character UUID string into 32 hex characters.
		this.uuid = UUID.randomUUID().toString().replace("-", "");
		// A full URL is sent as the Referer unchanged; a bare id becomes a share page URL, e.g.
		// "abc123" gives ".../s/abc123".
		if (shareUrlOrId != null && shareUrlOrId.startsWith("http")) {
			this.referer = shareUrlOrId;
		} else {
			this.referer = "https://share.norvavo.com/s/" + shareUrlOrId;
		}
		this.appToken = appToken;
		this.userId = userId;
		this.cookie = cookie;
	}

	void setUserId(String userId) {
		// Null or empty values are ignored, so a known userId is never cleared by a failed lookup.
		if (userId != null && !userId.isEmpty()) {
			this.userId = userId;
		}
	}

	static String parseShareId(String shareUrlOrId) {
		if (shareUrlOrId == null) {
			return null;
		}
		String input = shareUrlOrId.trim();
		Pattern pattern = Pattern.compile("/s/([A-Za-z0-9]+)");
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return input;
	}

	/**
	 * Only the first recommend page (offset 1, up to 200 items) is read. If it is empty, the root
	 * folder is paged through instead. Folders in either result are then replaced by the files
	 * inside them.
	 */
	List<FileEntry> listAllFiles(String shareId, String code) {
		List<FileEntry> initial = recommendList(shareId, code, 1, 200).entries;
		if (initial.isEmpty()) {
			initial = listFolder(shareId, null, 1, 200);
		}
		return expandEntries(shareId, initial);
	}

	/**
	 * Returns the first exact-name match. Otherwise it returns a single case-insensitive match.
	 * Several case-insensitive matches throw, and no match returns null. The full listing is
	 * fetched on every call.
	 */
	FileEntry findFile(String shareId, String code, String targetName) {
		List<FileEntry> all = listAllFiles(shareId, code);

		FileEntry exact = null;
		List<FileEntry> ciMatches = new ArrayList<>();
		for (FileEntry entry : all) {
			if (entry.name.equals(targetName)) {
				exact = entry;
				// Stopping at the first exact match means a duplicate exact name later in the list
				// is never considered.
				break;
			}
			if (entry.name.equalsIgnoreCase(targetName)) {
				ciMatches.add(entry);
			}
		}

		if (exact != null) {
			return exact;
		}

		if (ciMatches.size() == 1) {
			return ciMatches.get(0);
		}

		if (ciMatches.size() > 1) {
			throw new NorvavoException(
					"Multiple files matched (case-insensitive). Please use an exact name.");
		}

		return null;
	}

	void downloadFile(String shareId, FileEntry entry, Path outputPath) {
		downloadFile(shareId, entry, outputPath, null);
	}

	void downloadFile(String shareId, FileEntry entry, Path outputPath, DownloadProgressListener listener) {
		try {
			long timestamp = System.currentTimeMillis();
			// An unknown userId still contributes the separator, e.g. file "F1" with no user
			// encrypts "F1|".
			String downloadIdRaw = entry.fileId + "|" + (userId == null ? "" : userId);
			String downloadId = encryptHex(downloadIdRaw);
			// The same timestamp feeds both the auth token and the timestamp parameter.
			String auth = encryptHex(entry.fileId + "|" + timestamp);
			String encTimestamp = encryptHex(String.valueOf(timestamp));

			Map<String, String> params = new LinkedHashMap<>();
			params.put("downloadId", downloadId);
			params.put("enable", "1");
			params.put("devType", "6");
			params.put("uuid", uuid);
			params.put("timestamp", encTimestamp);
			params.put("auth", auth);
			params.put("shareId", shareId);

			URI uri = URI.create(apiBase() + "ws/file/redirect" + buildQuery(params));
			DownloadRequestContext context = new DownloadRequestContext(uri);
			singleDownload(context, uri, outputPath, listener);
		} catch (NorvavoException e) {
			throw e;
		} catch (Exception e) {
			throw new NorvavoException("Download failed", e);
		}
	}

	private void singleDownload(DownloadRequestContext context, URI uri, Path output, DownloadProgressListener listener)
			throws Exception {
		HttpRequest request = context.newRequest(uri)
				.GET()
				.header("Accept-Encoding", "identity")
				.build();
		HttpResponse<InputStream> response =
				httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// A JSON body instead of file content carries an error message
		if (response.headers().firstValue("Content-Type").orElse("").contains("application/json")) {
			String body = new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, Object> error = Json.asObject(Json.parse(body));
			String msg = Json.asString(error.get("msg"));
			throw new NorvavoException(msg != null ? msg : "Download failed with JSON response.");
		}
		int status = response.statusCode();
		if (status >= 200 && status < 300) {
			// A missing or unparsable Content-Length becomes -1, which is passed to the listener
			// as an unknown total.
			long total = response.headers().firstValue("Content-Length")
					.map(value -> {
						try {
							return Long.parseLong(value);
						} catch (NumberFormatException e) {
							return -1L;
						}
					})
					.orElse(-1L);
			saveStreamToFile(response.body(), output, listener, total);
			return;
		}
		// The unread body is closed so the connection is released before throwing.
		response.body().close();
		throw new NorvavoException("Download failed, HTTP " + status);
	}

	private void saveStreamToFile(InputStream input, Path output,
			DownloadProgressListener listener, long totalBytes) throws Exception {
		// A bare file name has no parent, so nothing is created in that case.
		if (output.getParent() != null) {
			Files.createDirectories(output.getParent());
		}
		if (listener != null) {
			listener.onStart(totalBytes);
		}
		long downloaded = 0L;
		// Listing the input in the try-with-resources closes the response stream together with the
		// file, on success or failure.
		try (InputStream in = input;
				OutputStream out = Files.newOutputStream(output,
						StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked after each read of up to 8192 bytes, so cancellation takes effect
				// between chunks and skips onComplete.
				if (Thread.currentThread().isInterrupted()) {
					throw new NorvavoException("Download cancelled.");
				}
				out.write(buffer, 0, read);
				downloaded += read;
				if (listener != null) {
					listener.onProgress(downloaded, totalBytes);
				}
			}
		}
		// Runs only after both streams closed without error.
		if (listener != null) {
			listener.onComplete();
		}
	}

	/**
	 * Iterative depth-first walk over two stacks that are always pushed and popped together, so
	 * each folder id stays paired with its path. Folders themselves are not emitted. Only files
	 * are added to out.
	 */
	private void traverseFolder(String shareId, String rootFolderId, String rootPath, List<FileEntry> out) {
		Deque<String> stack = new ArrayDeque<>();
		Deque<String> pathStack = new ArrayDeque<>();
		stack.push(rootFolderId);
		pathStack.push(rootPath);
		while (!stack.isEmpty()) {
			String folderId = stack.pop();
			String path = pathStack.pop();
			List<FileEntry> children = listFolder(shareId, folderId, 1, 200);
			for (FileEntry child : children) {
				if (child.folder) {
					stack.push(child.folderId);
					// With path "A/" and child folder "B", the child's path becomes "A/B/", and a
					// file "x.txt" inside it gets "A/B/x.txt".
					pathStack.push(path + child.name + "/");
				} else {
					// A new entry is built so the file carries the accumulated folder path instead
					// of its bare name.
					out.add(new FileEntry(child.fileId, child.name, path + child.name, null, false));
				}
			}
		}
	}

	private RecommendResult recommendList(String shareId, String code, int offset, int limit) {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("shareId", shareId);
		params.put("type", "0");
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));
		// An empty referer is still sent, as "referer=", because buildQuery keeps empty values.
		params.put("referer", "");
		if (code != null && !code.isEmpty()) {
			params.put("code", code);
		}
		if (userId != null && !userId.isEmpty()) {
			params.put("userId", userId);
		}
		// Added after the call-specific keys; the LinkedHashMap keeps insertion order, so the
		// query string's order is stable.
		params.putAll(commonParams());
		String body = postJson("ws/recommend/list", params);
		Map<String, Object> root = Json.asObject(Json.parse(body));
		int resultCode = Json.asInt(root.get("code"), -1);
		// The body's "code" must be 200; a missing code reads as -1 and fails with the server's
		// message, which may be null.
		if (resultCode != 200) {
			throw new NorvavoException(Json.asString(root.get("msg")));
		}
		int status = Json.asInt(root.get("status"), 0);
		// Status 2 means the extract code was missing or wrong, and -1 means the share cannot be
		// served; both stop before the list is read.
		if (status == 2) {
			throw new NorvavoException("Extract code required or incorrect.");
		}
		if (status == -1) {
			throw new NorvavoException("Share not available or under maintenance.");
		}
		List<?> list = Json.asList(root.get("list"));
		if (list.isEmpty()) {
			return new RecommendResult(new ArrayList<>());
		}
		// Only the first group's fileList is used, so any further groups are ignored.
		Map<String, Object> group = Json.asObject(list.get(0));
		List<?> fileList = Json.asList(group.get("fileList"));
		List<FileEntry> entries = new ArrayList<>();
		for (Object item : fileList) {
			entries.add(toEntry(Json.asObject(item), ""));
		}
		return new RecommendResult(entries);
	}

	private List<FileEntry> listFolder(String shareId, String folderId, int offset, int limit) {
		List<FileEntry> all = new ArrayList<>();
		int currentOffset = offset;
		// Starts unbounded so the first page is always requested; each response then sets the real
		// total.
		int total = Integer.MAX_VALUE;
		// "offset" is a page number, advanced by one per request
		while (all.size() < total) {
			Map<String, String> params = new LinkedHashMap<>();
			params.put("shareId", shareId);
			if (folderId != null && !folderId.isEmpty()) {
				params.put("folderId", folderId);
			}
			if (userId != null && !userId.isEmpty()) {
				params.put("userId", userId);
			}
			params.put("offset", String.valueOf(currentOffset));
			params.put("limit", String.valueOf(limit));
			params.put("referer", "");
			params.putAll(commonParams());
			String body = postJson("ws/share/list", params);
			Map<String, Object> root = Json.asObject(Json.parse(body));
			int resultCode = Json.asInt(root.get("code"), -1);
			if (resultCode != 200) {
				throw new NorvavoException(Json.asString(root.get("msg")));
			}
			List<?> list = Json.asList(root.get("list"));
			for (Object item : list) {
				all.add(toEntry(Json.asObject(item), ""));
			}
			// Without a "total" field the count so far is used, which ends the loop after one
			// page. E.g. a total of 450 with limit 200 takes pages 1, 2 and 3, ending at 450
			// entries.
			total = Json.asInt(root.get("total"), all.size());
			currentOffset++;
			// An empty page ends the loop even if fewer than total entries arrived, so a total
			// that is too high cannot loop forever.
			if (list.isEmpty()) {
				break;
			}
		}
		return all;
	}

	List<FileEntry> expandEntries(String shareId, List<FileEntry> entries) {
		List<FileEntry> expanded = new ArrayList<>();
		for (FileEntry entry : entries) {
			if (entry.folder) {
				// The folder's own name starts the path, e.g. folder "Docs" yields entries like
				// "Docs/a.txt", and the folder entry itself is dropped.
				traverseFolder(shareId, entry.folderId, entry.name + "/", expanded);
			} else {
				expanded.add(entry);
			}
		}
		return expanded;
	}

	private FileEntry toEntry(Map<String, Object> item, String path) {
		// The type is read from "fileType", then "type"; the value 2 marks a folder, and anything
		// else, including absent, is treated as a file.
		int fileType = Json.asInt(item.get("fileType"), -1);
		if (fileType == -1) {
			fileType = Json.asInt(item.get("type"), -1);
		}
		boolean folder = fileType == 2;
		String fileId = Json.asString(item.get("fileId"));
		String fileName = Json.asString(item.get("fileName"));
		String folderId = Json.asString(item.get("folderId"));
		String folderName = Json.asString(item.get("folderName"));
		// Folders prefer folderName and files prefer fileName, each falling back to the other when
		// theirs is null or empty.
		String name = folder ? firstNonEmpty(folderName, fileName) : firstNonEmpty(fileName, folderName);
		// Every caller passes an empty prefix, so the path equals the name here, and an absent
		// name gives an empty path.
		String fullPath = path + (name != null ? name : "");
		return new FileEntry(fileId, name, fullPath, folderId, folder);
	}

	private Map<String, String> commonParams() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("devType", "6");
		params.put("devModel", "Chrome");
		params.put("uuid", uuid);
		params.put("extra", "2");
		// Encrypted with a fresh timestamp each time, so two requests never reuse a value from an
		// earlier call.
		params.put("timestamp", encryptHex(String.valueOf(System.currentTimeMillis())));
		return params;
	}

	private String postJson(String apiPath, Map<String, String> params) {
		try {
			URI uri = URI.create(apiBase() + apiPath + buildQuery(params));
			// POST with an empty body; all parameters travel in the query string.
			HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
					.POST(HttpRequest.BodyPublishers.noBody())
					.header("User-Agent", USER_AGENT)
					.header("Referer", referer);
			if (appToken != null && !appToken.isEmpty()) {
				builder.header("appToken", appToken);
			}
			if (cookie != null && !cookie.isEmpty()) {
				builder.header("Cookie", cookie);
			} else {
				builder.header("Cookie", "uuid=" + uuid);
			}
			HttpRequest request = builder.build();
			HttpResponse<String> response = httpClient.send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Non-2xx statuses throw before the body is returned, so callers only parse bodies
			// from successful responses.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				throw new NorvavoException("HTTP " + response.statusCode() + " for " + apiPath);
			}
			return response.body();
		} catch (NorvavoException e) {
			throw e;
		} catch (Exception e) {
			throw new NorvavoException("Request failed: " + apiPath, e);
		}
	}

	private static String buildQuery(Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			// No parameters give an empty string, so no lone "?" is appended.
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("?");
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				builder.append("&");
			}
			first = false;
			builder.append(urlEncode(entry.getKey()))
					.append("=")
					.append(urlEncode(entry.getValue()));
		}
		return builder.toString();
	}

	private static String urlEncode(String value) {
		// Null values become empty strings. URLEncoder encodes a space as "+" and other reserved
		// characters as %XX.
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private static String apiBase() {
		// The system property wins, then the NORVAVO_API_BASE environment variable, then the
		// default; the environment is read even when the property is set.
		return System.getProperty(API_BASE_PROPERTY,
				System.getenv().getOrDefault("NORVAVO_API_BASE", API_BASE));
	}

	private static String firstNonEmpty(String first, String second) {
		// Only null or empty counts as missing, so a blank string such as " " is kept.
		return first != null && !first.isEmpty() ? first : second;
	}

	/**
	 * AES/ECB/PKCS5 with a fixed key, giving uppercase hex of 32 characters per 16-byte block.
	 * E.g. a 13-digit millisecond timestamp pads to one block and yields 32 characters. A key that
	 * is not 16, 24 or 32 bytes fails here as NorvavoException.
	 */
	private static String encryptHex(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return toHexUpper(encrypted);
		} catch (Exception e) {
			throw new NorvavoException("Encrypt failed", e);
		}
	}

	private static String toHexUpper(byte[] data) {
		StringBuilder builder = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Two uppercase hex digits per byte, e.g. byte -1 gives "FF", so output length is
			// twice the input length.
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}

	private static class RecommendResult {
		final List<FileEntry> entries;

		RecommendResult(List<FileEntry> entries) {
			// A null list is rejected here, so callers can read entries without a null check.
			this.entries = Objects.requireNonNull(entries);
		}
	}

	private class DownloadRequestContext {
		private final URI uri;

		DownloadRequestContext(URI uri) {
			this.uri = uri;
		}

		/**
		 * Sets the same User-Agent, Referer, appToken and Cookie headers as postJson, so downloads
		 * present the same client identity as listing calls. The HTTP method is left to the
		 * caller.
		 */
		HttpRequest.Builder newRequest(URI uri) {
			HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
					.header("User-Agent", USER_AGENT)
					.header("Referer", referer);
			if (appToken != null && !appToken.isEmpty()) {
				builder.header("appToken", appToken);
			}
			if (cookie != null && !cookie.isEmpty()) {
				builder.header("Cookie", cookie);
			} else {
				builder.header("Cookie", "uuid=" + uuid);
			}
			return builder;
		}
	}
}
