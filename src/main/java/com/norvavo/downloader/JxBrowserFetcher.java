/*
 * Loads a share page in an off-screen JxBrowser engine, injects a script that records the bodies
 * of fetch and XMLHttpRequest responses whose URL contains /ws/recommend/list or /ws/share/list,
 * and polls the page until those recorded bodies yield a non-empty file list. fetch builds a new
 * engine and browser for each call, runs loadAndCollect with a 40-second budget and then calls
 * close in a finally block, which also deletes the temporary profile directory when one was made.
 * parseResponses reads the array the script filled and hands each body to parseRecommend or
 * parseShareList, which turn JSON items into FileEntry values through toEntry. A result counts as
 * complete when it holds a non-folder entry with a file id.
 */
package com.norvavo.downloader;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import sybeLia.LicenseHub.GetLicense;

class JxBrowserFetcher {
    private final Engine engine;
    private final Browser browser;
    private final String shareUrl;
    /**
     * Assigned only after the temporary directory exists, so it stays null when creation throws
     * and close then skips deletion.
     */
    private Path userDataDir;

    /**
     * Runs in each frame before page scripts, through the InjectJsCallback set in loadAndCollect.
     * The __feiji_hooked flag turns a second run in the same window into a no-op, so the wrappers
     * never stack. Fetch responses are cloned before reading so the page can still consume the
     * original body. The XHR open wrapper stores the URL on the request object so the load
     * listener added in send can match it later. Every recording step swallows its own errors.
     */
    private static final String HOOK_SCRIPT = "(function(){\n" +
            "  if (window.__feiji_hooked) return; window.__feiji_hooked = true;\n" +
            "  window.__feiji_responses = window.__feiji_responses || [];\n" +
            "  function record(url, body){\n" +
            "    try { window.__feiji_responses.push({url: String(url), body: String(body)}); } catch(e) {}\n" +
            "  }\n" +
            "  if (window.fetch) {\n" +
            "    const origFetch = window.fetch;\n" +
            "    window.fetch = function(){\n" +
            "      return origFetch.apply(this, arguments).then(function(resp){\n" +
            "        try {\n" +
            "          const url = resp && resp.url ? resp.url : (arguments[0] && arguments[0].url ? arguments[0].url : arguments[0]);\n" +
            "          if (url && (String(url).indexOf('/ws/recommend/list') >= 0 || String(url).indexOf('/ws/share/list') >= 0)) {\n" +
            "            resp.clone().text().then(function(t){ record(url, t); });\n" +
            "          }\n" +
            "        } catch(e) {}\n" +
            "        return resp;\n" +
            "      });\n" +
            "    };\n" +
            "  }\n" +
            "  const origOpen = XMLHttpRequest.prototype.open;\n" +
            "  const origSend = XMLHttpRequest.prototype.send;\n" +
            "  XMLHttpRequest.prototype.open = function(method, url){ this.__feiji_url = url; return origOpen.apply(this, arguments); };\n" +
            "  XMLHttpRequest.prototype.send = function(){\n" +
            "    this.addEventListener('load', function(){\n" +
            "      try {\n" +
            "        if (this.responseText && this.__feiji_url && (String(this.__feiji_url).indexOf('/ws/recommend/list') >= 0 || String(this.__feiji_url).indexOf('/ws/share/list') >= 0)) {\n" +
            "          record(this.__feiji_url, this.responseText);\n" +
            "        }\n" +
            "      } catch(e) {}\n" +
            "    });\n" +
            "    return origSend.apply(this, arguments);\n" +
            "  };\n" +
            "})();";

    /**
     * The license property is set before Engine.newInstance so the engine can find it at startup.
     * If either the temporary directory or the engine built on it fails, a second engine is
     * created with default options.
     */
    private JxBrowserFetcher(String shareUrl) {
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        Engine tmpEngine;
        try {
            Path tmpDir = Files.createTempDirectory("jxbrowser-feiji-");
            this.userDataDir = tmpDir;
            tmpEngine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                    .userDataDir(tmpDir)
                    .build());
        } catch (Exception ignored) {
            // If the directory was created before the failure, userDataDir still points to it, so
            // close deletes it even though this engine does not use it.
            tmpEngine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
        }
        this.engine = tmpEngine;
        this.browser = engine.newBrowser();
        this.shareUrl = shareUrl;
    }

    /**
     * Returns null when no non-empty list is captured within 40 seconds. A NorvavoException from a
     * status-2 response propagates to the caller, but only after the finally block has closed the
     * browser and engine.
     */
    static BrowserListResult fetch(String shareUrl, String shareId) {
        JxBrowserFetcher fetcher = new JxBrowserFetcher(shareUrl);
        try {
            return fetcher.loadAndCollect(shareId, Duration.ofSeconds(40));
        } finally {
            fetcher.close();
        }
    }

    /**
     * An exact, case-sensitive match wins, and the first one in list order ends the loop.
     * Otherwise a case-insensitive match is returned only if it is unique. For example, with
     * entries "a.txt" and "A.TXT" and the name "a.TXT", there is no exact match and two
     * case-insensitive ones, so the result is null. Null input also gives null.
     */
    static FileEntry findByName(List<FileEntry> entries, String name) {
        if (entries == null || name == null) {
            return null;
        }
        FileEntry exact = null;
        List<FileEntry> matchesIgnoreCase = new ArrayList<>();
        for (FileEntry entry : entries) {
            if (entry.name.equals(name)) {
                exact = entry;
                break;
            }
            if (entry.name.equalsIgnoreCase(name)) {
                matchesIgnoreCase.add(entry);
            }
        }
        if (exact != null) {
            return exact;
        }
        if (matchesIgnoreCase.size() == 1) {
            return matchesIgnoreCase.get(0);
        }
        return null;
    }

    private BrowserListResult loadAndCollect(String shareId, Duration timeout) {
        // The callback is registered before loadUrl so the hook is already in place for the first
        // document's own requests.
        browser.set(InjectJsCallback.class, params -> {
            Frame frame = params.frame();
            frame.executeJavaScript(HOOK_SCRIPT);
            return InjectJsCallback.Response.proceed();
        });

        browser.navigation().loadUrl(shareUrl);

        browser.navigation().on(LoadFinished.class, event -> {
        });

        // The deadline is checked only at the top of each pass, so a pass that starts just before
        // it may run past 40 seconds. Once the document is ready, each pass sleeps 2 s here and 1
        // s below, which leaves roughly a dozen passes.
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < deadline) {
            try {
                Frame frame = browser.mainFrame().orElse(null);
                if (frame != null) {
                    Object readyState = frame.executeJavaScript("document.readyState");
                    if (readyState != null) {
                        String state = readyState.toString();
                        if ("interactive".equalsIgnoreCase(state) || "complete".equalsIgnoreCase(state)) {
                            // Once the document is loaded, pause before reading the captured responses
                            Thread.sleep(2000);
                        }
                    }
                    // The whole captured array is read and parsed again on every pass, so a late
                    // response can replace an earlier incomplete result in the next pass.
                    Object responsesJson = frame.executeJavaScript("JSON.stringify(window.__feiji_responses || [])");
                    if (responsesJson != null) {
                        BrowserListResult result = parseResponses(responsesJson.toString(), shareId);
                        // An empty list, such as a recommend body with no items, keeps the polling
                        // going rather than ending it.
                        if (result != null && result.entries != null && !result.entries.isEmpty()) {
                            return result;
                        }
                    }
                }
            } catch (NorvavoException e) {
                throw e;
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    /**
     * The result is the first complete result in capture order; failing that, the first non-empty
     * incomplete one; otherwise null. When the system property feiji.debug equals "true" (ignoring
     * case), the raw JSON is first written to a temporary file.
     */
    private BrowserListResult parseResponses(String json, String shareId) {
        if ("true".equalsIgnoreCase(System.getProperty("feiji.debug"))) {
            try {
                Path out = Files.createTempFile("feiji-responses-", ".json");
                Files.writeString(out, json);
                System.out.println("JxBrowser responses saved to: " + out.toAbsolutePath());
            } catch (Exception ignored) {
            }
        }
        Object parsed = Json.parse(json);
        List<Object> responses = Json.asList(parsed);
        if (responses.isEmpty()) {
            return null;
        }
        BrowserListResult best = null;
        for (Object item : responses) {
            Map<String, Object> obj = Json.asObject(item);
            String url = Json.asString(obj.get("url"));
            String body = Json.asString(obj.get("body"));
            if (url == null || body == null) {
                continue;
            }
            if (url.contains("/ws/recommend/list")) {
                BrowserListResult recommend = parseRecommend(body);
                if (recommend != null && !recommend.entries.isEmpty()) {
                    if (recommend.complete) {
                        return recommend;
                    }
                    if (best == null) {
                        best = recommend;
                    }
                }
                continue;
            }
            if (url.contains("/ws/share/list")) {
                BrowserListResult share = parseShareList(body);
                if (share != null && !share.entries.isEmpty()) {
                    if (share.complete) {
                        return share;
                    }
                    if (best == null) {
                        best = share;
                    }
                }
            }
        }
        return best;
    }

    /**
     * A missing code becomes -1, so only code 200 is accepted. Only the first item of "list" is
     * used: its userId and its fileList become the result.
     */
    private BrowserListResult parseRecommend(String body) {
        Map<String, Object> root = Json.asObject(Json.parse(body));
        int code = Json.asInt(root.get("code"), -1);
        if (code != 200) {
            return null;
        }
        int status = Json.asInt(root.get("status"), 0);
        if (status == 2) {
            // Status 2 stops the whole fetch through loadAndCollect instead of returning null.
            throw new NorvavoException("Extract code required or incorrect.");
        }
        List<Object> listRaw = Json.asList(root.get("list"));
        if (listRaw.isEmpty()) {
            // An empty list gives an empty, incomplete result rather than null; both are skipped
            // by parseResponses.
            return new BrowserListResult(new ArrayList<>(), null, false);
        }
        Map<String, Object> first = Json.asObject(listRaw.get(0));
        String userId = Json.asString(first.get("userId"));
        List<Object> files = Json.asList(first.get("fileList"));
        List<FileEntry> entries = new ArrayList<>();
        for (Object f : files) {
            Map<String, Object> fileObj = Json.asObject(f);
            entries.add(toEntry(fileObj, ""));
        }
        boolean complete = hasFiles(entries);
        return new BrowserListResult(entries, userId, complete);
    }

    /**
     * Unlike recommend bodies, each list item here is itself an entry. userId is taken from the
     * first item that carries a non-null one.
     */
    private BrowserListResult parseShareList(String body) {
        Map<String, Object> root = Json.asObject(Json.parse(body));
        int code = Json.asInt(root.get("code"), -1);
        if (code != 200) {
            return null;
        }
        List<Object> listRaw = Json.asList(root.get("list"));
        List<FileEntry> entries = new ArrayList<>();
        String userId = null;
        for (Object item : listRaw) {
            Map<String, Object> obj = Json.asObject(item);
            if (userId == null) {
                userId = Json.asString(obj.get("userId"));
            }
            entries.add(toEntry(obj, ""));
        }
        boolean complete = hasFiles(entries);
        return new BrowserListResult(entries, userId, complete);
    }

    /**
     * When fileType is absent (-1), "type" is read instead, and the value 2 marks a folder.
     * Folders prefer folderName and files prefer fileName, each falling back to the other. For
     * example, {"type":2,"folderName":"docs","fileName":""} gives a folder named "docs". Every
     * caller here passes "" as parentPath, so path equals the name, or "" when the name is null.
     */
    private FileEntry toEntry(Map<String, Object> obj, String parentPath) {
        int fileType = Json.asInt(obj.get("fileType"), -1);
        if (fileType == -1) {
            fileType = Json.asInt(obj.get("type"), -1);
        }
        boolean isFolder = fileType == 2;
        String fileId = Json.asString(obj.get("fileId"));
        String fileName = Json.asString(obj.get("fileName"));
        String folderId = Json.asString(obj.get("folderId"));
        String folderName = Json.asString(obj.get("folderName"));
        String name = firstNonEmpty(folderName, fileName);
        if (!isFolder) {
            name = firstNonEmpty(fileName, folderName);
        }
        String path = parentPath + (name != null ? name : "");
        return new FileEntry(fileId, name, path, folderId, isFolder);
    }

    /**
     * A list holding only folders, or files without ids, is reported as incomplete. Main then
     * passes it to expandEntries.
     */
    private boolean hasFiles(List<FileEntry> entries) {
        for (FileEntry entry : entries) {
            if (!entry.folder && entry.fileId != null && !entry.fileId.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * b is returned unchecked, so the result can still be null or empty.
     */
    private String firstNonEmpty(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        return a;
    }

    /**
     * The browser is closed before its engine, and each failure is ignored so the later steps
     * still run.
     */
    private void close() {
        try {
            browser.close();
        } catch (Exception ignored) {
        }
        try {
            engine.close();
        } catch (Exception ignored) {
        }
        if (userDataDir != null) {
            deleteRecursively(userDataDir);
        }
    }

    /**
     * Reverse lexicographic order puts each child path before its parent, so each directory is
     * already empty when its turn comes. A file that cannot be deleted is skipped.
     */
    private static void deleteRecursively(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }
}
