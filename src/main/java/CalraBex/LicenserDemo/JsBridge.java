/*
 * Exposes Java methods to JavaScript in a JxBrowser page through @JsAccessible, so the page can
 * store and read a login token, read the machine code and host name, save license JSON, install
 * plugins and close its window. Tokens go to one serialized map file; license JSON is compressed
 * and encrypted into a file chosen by its pluginCode, which must resolve inside the license
 * directory. The host must call setBrowser before the page triggers switchCode or fecthPlugin,
 * since both run a page callback through it, and setCurJFrame before closePanel can close
 * anything.
 */
package CalraBex.LicenserDemo;

import CalraBex.rsalicenser.LicenseVerifier;
import CalraBex.utils.JsonEncryptor;
import CalraBex.utils.SafeReflectExecutor;
import CalraBex.utils.UltimateURLEncoder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.awt.HeadlessException;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import sybeLia.DevTools;

public final class JsBridge {

    /**
     * Window that closePanel closes; while null, closePanel only logs.
     */
    private JFrame curJFrame = null;
    /**
     * Used by switchCode and fecthPlugin to call the page's finish callback; both dereference it,
     * so it must be set first.
     */
    private Browser browser = null;

    public JFrame getCurJFrame() {
        return curJFrame;
    }

    public void setCurJFrame(JFrame curJFrame) {
        this.curJFrame = curJFrame;
    }

    public Browser getBrowser() {
        return browser;
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    /**
     * Serializes a one-entry map {"token": token} to DataSer, replacing any earlier file; getToken
     * reads it back. Write failures, such as a missing home folder, are only printed, so the page
     * gets no error.
     */
    @JsAccessible
    public void setToken(String token) {
        DevTools.recordLog("[JsBridge]: Set Token. Dataser");
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        try {
            FileOutputStream fileOut = new FileOutputStream(LicenseConstants.DataSer);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(map);
            out.close();
            fileOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to fecthPlugin with the same link, so the same extension rules and finish callback
     * apply.
     */
    @JsAccessible
    public void reinstall(String inLink) {
        System.err.println("Re-install Plugin. Revoke fetchPlugin.");
        fecthPlugin(inLink);
    }

    @JsAccessible
    public String pushMacCode() {
        return LicenseVerifier.getMachineCode();
    }

    @JsAccessible
    public String getDeviceName() {
        String curHostName = LicenseVerifier.getHostName();
        System.err.println("Host Name:" + curHostName);
        return curHostName;
    }

    /**
     * Picks the target file from the JSON's pluginCode, checks it lies under LicenseDir, then
     * stores the reshaped JSON from transformJson compressed and encrypted with EncryptPassword.
     * Every failure is only logged; unlike switchCode, no page callback runs.
     */
    @JsAccessible
    public void fetchLicense(String jsonStr) {
        try {
            // 解析外层字典，获取 pluginCode
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(jsonStr, JsonObject.class);
            // Throws NullPointerException when pluginCode is absent or not a primitive, which ends
            // the method through the catch below.
            String pluginCode = getStringField(root, "pluginCode");
            File saveJsonFile = LicenseUtils.getLicenseJsonFilePath(pluginCode);
            // The path depends on page-supplied pluginCode; this rejects values such as "../x"
            // whose resolved file falls outside LicenseDir.
            requireInLicenseDir(saveJsonFile);
            byte[] compressByte = JsonEncryptor.compressAndEncrypt(transformJson(jsonStr), LicenseConstants.EncryptPassword);
            try (FileOutputStream fos = new FileOutputStream(saveJsonFile)) {
                fos.write(compressByte);
            }
        } catch (Exception ex) {
            Logger.getLogger(JsBridge.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same storage steps as fetchLicense, but writes jsonStr as received, without transformJson,
     * and then tells the page it is done.
     */
    @JsAccessible
    public void switchCode(String jsonStr) {
        try {
            // 解析外层字典，获取 pluginCode
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(jsonStr, JsonObject.class);
            String pluginCode = getStringField(root, "pluginCode");
            File saveJsonFile = LicenseUtils.getLicenseJsonFilePath(pluginCode);
            requireInLicenseDir(saveJsonFile);
            byte[] compressByte = JsonEncryptor.compressAndEncrypt(jsonStr, LicenseConstants.EncryptPassword);
            try (FileOutputStream fos = new FileOutputStream(saveJsonFile)) {
                fos.write(compressByte);
            }
            String script = "window.__pluginDownloadFinishCallback__()";
            // If the browser has no main frame, the callback is silently skipped.
            browser.mainFrame().ifPresent(frame -> frame.executeJavaScript(script));
        } catch (Exception ex) {
            Logger.getLogger(JsBridge.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Links ending in ".zip" or ".plugin" are downloaded to a temp file and installed; any other
     * link is opened in a browse window titled "Install Plugin". Only HeadlessException and
     * IOException are caught here; other unchecked exceptions reach the caller and the page
     * callback is not run.
     */
    @JsAccessible
    public void fecthPlugin(String link) {
        try {
            System.err.println("[JsBridge]: Fetching Plugin Download Link:" + link);
            if (link.endsWith(".zip") || link.endsWith(".plugin")) {
                // download the package and install it
                File pluginStoreFile = File.createTempFile("TBtools", link.substring(link.lastIndexOf(".")));
                link = UltimateURLEncoder.encodeToURL(link).toString();
                SafeReflectExecutor.callStatic("brasalor.bioWeb.QuickDownloadContent", "downloadFileWithProgress", link, pluginStoreFile);
                // Installs the same temp file after the download call returns.
                SafeReflectExecutor.execute("brasalor.GUIexcutors.TBtools", "getInstance", "installPlugin", pluginStoreFile);
            } else {
                // not a package: open the link in a browser window
                link = UltimateURLEncoder.encodeToURL(link).toString();
                SafeReflectExecutor.execute("brasalor.GUIexcutors.TBtools", "getInstance", "BrowseLinks", link, "Install Plugin", true);
            }
            String script = "window.__pluginDownloadFinishCallback__()";
            browser.mainFrame().ifPresent(frame -> frame.executeJavaScript(script));
        } catch (HeadlessException ex) {
            Logger.getLogger(JsBridge.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JsBridge.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends WINDOW_CLOSING so the frame's default close operation and window listeners run as if
     * the user closed it.
     */
    @JsAccessible
    public void closePanel() {
        if (curJFrame != null) {
            curJFrame.dispatchEvent(new WindowEvent(curJFrame, WindowEvent.WINDOW_CLOSING));
        }
        System.err.println("[JsBridge]: Invoking ClosePanel...");
    }

    /**
     * Returns "" when DataSer is absent or cannot be read, and null when the stored map has no
     * "token" key.
     */
    @JsAccessible
    public String getToken() {
        if (!LicenseConstants.DataSer.exists()) {
            return "";
        }
        try {
            FileInputStream fileIn = new FileInputStream(LicenseConstants.DataSer);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            Map<String, String> loadedMap = (Map<String, String>) in.readObject();
            in.close();
            fileIn.close();
            return loadedMap.get("token");
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 根据新的 JSON 结构，将原始 JSON 转换为期望的格式。
     *
     * @param originalJson 原始 JSON 字符串
     * @return 转换后的 JSON 字符串
     */
    public static String transformJson(String originalJson) {
        // Reshapes the license JSON:
        // {"machineCode":"M","signature":"S","expirationDate":86400,"userId":"u","pluginCode":"p"}
        // becomes
        // {"data":"{\"userId\":\"u\",\"expireTime\":86400000,\"machineCode\":\"M\",\"pluginId\":\"p\"}","signature":"S"}.
        // "data" holds the inner object as a string, with keys in insertion order.
        try {
            // 1. 初始化 Gson 解析器
            Gson gson = new Gson();

            // --- 步骤 1: 解析原始 JSON ---
            JsonObject root = gson.fromJson(originalJson, JsonObject.class);

            // --- 步骤 2: 提取所有必需的字段 ---
            String machineCode = getStringField(root, "machineCode");
            String signature = getStringField(root, "signature");
            // A non-numeric value makes getAsLong throw NumberFormatException, which the catch
            // below does not handle.
            long expirationDate = getLongField(root, "expirationDate");
            String userId = getStringField(root, "userId");
            String pluginCode = getStringField(root, "pluginCode");
            // --- 步骤 3: 构建内部嵌套对象 ---

            // 3.1 处理时间：秒转换为毫秒
            JsonObject dataObject = new JsonObject();
            // 1. 给 JsonObject 添加键值对。注意：使用 addProperty() 方法来添加简单类型。
            dataObject.addProperty("userId", userId);
            dataObject.addProperty("expireTime", expirationDate * 1000L); // 时间戳乘以 1000
            dataObject.addProperty("machineCode", machineCode);
            dataObject.addProperty("pluginId", pluginCode);
            // 将构建好的 JsonObject 转换为紧凑的字符串
            String dataString = gson.toJson(dataObject);
            JsonObject result = new JsonObject();
            result.addProperty("data", dataString);
            result.addProperty("signature", signature);
            return gson.toJson(result);

        } catch (JsonSyntaxException | NullPointerException e) {
            System.err.println("JSON 解析或转换失败: " + e.getMessage());
            // Missing fields, wrong field types and malformed JSON all end here with null.
            return null;
        }
    }

    /**
     * 安全地从 JsonObject 中获取字符串字段。
     */
    private static String getStringField(JsonObject obj, String fieldName) {
        // Absent fields and JsonNull, object or array values all throw NullPointerException naming
        // the field, which transformJson catches.
        if (obj.has(fieldName) && obj.get(fieldName).isJsonPrimitive()) {
            return obj.get(fieldName).getAsString();
        }
        throw new NullPointerException("缺少字段或字段类型不匹配: " + fieldName);
    }

    /**
     * 确认许可证文件位于许可证目录之内。
     */
    private static void requireInLicenseDir(File file) throws IOException {
        // Canonical paths resolve ".." and symlinks first; Path.startsWith compares whole name
        // elements, so ".licenses2" does not count as inside ".licenses".
        File base = LicenseConstants.LicenseDir.getCanonicalFile();
        File target = file.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("License file is outside the license directory: " + file);
        }
    }

    /**
     * 安全地从 JsonObject 中获取 long 类型字段。
     */
    private static long getLongField(JsonObject obj, String fieldName) {
        if (obj.has(fieldName) && obj.get(fieldName).isJsonPrimitive()) {
            return obj.get(fieldName).getAsLong();
        }
        throw new NullPointerException("缺少字段或字段类型不匹配: " + fieldName);
    }
}
