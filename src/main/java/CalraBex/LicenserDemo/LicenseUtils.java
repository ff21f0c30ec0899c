/*
 * Gates plugin and premium features behind an online account and a per-machine license, and opens
 * embedded browser windows for the login, chat, support and plugin pages. canConnectToBioanno
 * probes reachability first. When online, accountLogin fetches the user record and, on failure,
 * shows a notice and opens the login page. checkLicenser combines an encrypted local license file
 * with a remote check. The remote path posts the machine code, reshapes the reply with
 * interTransformJson and stores it encrypted, so later offline runs can verify it. Each browser
 * window creates its own JxBrowser engine, exposes a JsBridge to page scripts as window.tbtools,
 * and closes the engine when the window is closed.
 */
package CalraBex.LicenserDemo;

import CalraBex.rsalicenser.LicenseVerifier;
import CalraBex.utils.HttpUtil;
import CalraBex.utils.JsonEncryptor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadProgressChanged;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import sybeLia.DeleteFileUtil;
import sybeLia.DevTools;
import sybeLia.LicenseHub.GetLicense;

public class LicenseUtils {


    /**
     * Runs only the chat flow, so launching this class opens the chat window when the site is
     * reachable and the account is logged in.
     */
    public static void main(String[] args) throws IOException, Exception {
        oneStepGroupChat();

    }

    /**
     * Opens the chat page in a browser window when the site is reachable and the account is logged
     * in; otherwise accountLogin has already shown the login prompt. The returned flag is set to
     * false and never reassigned, so callers get false on every path.
     */
    public static boolean oneStepGroupChat() throws HeadlessException, JsonSyntaxException {
        boolean vipFlag = false;
        //没联网，默认其未登录
        if(!canConnectToBioanno()){
            // Offline means no login attempt and no prompt; the caller just gets false.
            DevTools.recordLog("Network Error.");
            return vipFlag;
        }
        //已登录时，打开聊天页面
        if(accountLogin()){
            String url =  "https://im.vendor.example/chat";
            jbrowserLink(url);
        }

        return vipFlag;
    }

    /**
     * Reads the logged-in account's supporter status from the user record and returns true only
     * while its vipEndTime has not passed. When offline it returns false without any dialog. When
     * online but not logged in, accountLogin opens the login page and false is returned without
     * the support dialog.
     */
    public static boolean oneStepSupportingTBtools() throws HeadlessException, JsonSyntaxException {
        boolean vipFlag = false;
        //没联网，默认其未登录
        if(!canConnectToBioanno()){
            DevTools.recordLog("Network Error.");
            return vipFlag;
        }
        //已登录时，正常显示其权限
        if(accountLogin()){
            String url =  "https://api.vendor.example/user/get";
            String resultString = HttpUtil.doGet(url);
            Gson gson = new Gson();
            Type resultType = new TypeToken<ResponseWrapper<Map<String, Object>>>() {}.getType();
            ResponseWrapper<Map<String, Object>> res = gson.fromJson(resultString, resultType);
            //有过期时间，则处理一下
            if (res.getData().containsKey("vipEndTime")) {
                long currentTime = System.currentTimeMillis() / 1000;
                // Gson reads untyped JSON numbers in a Map<String, Object> as Double, so the value
                // is unboxed to double and truncated to long; e.g. 1.7E9 becomes 1700000000. Both
                // sides of the comparison below are epoch seconds.
                long endTime = (long)(double) res.getData().get("vipEndTime");

                // Equality still counts as active: when currentTime equals endTime the else branch
                // sets the flag to true.
                if(currentTime > endTime){
                    vipFlag =  false;
                }else {
                    vipFlag =  true;
                    // endTime is in seconds, so it is multiplied by 1000 for the millisecond
                    // formatter.
                    DevTools.recordLog("======================\n"
                            + "                 Thanks for supporting TBtools development.\n" +
                            "                 VIP expired time:"+SystemMillTimeToReadable(endTime*1000));
                    DevTools.recordLog("======================");
                }

            } else {
                vipFlag =  false;
            }
            //Vip终止，弹窗提醒
            if(vipFlag == false){
                // Reached both for an expired end time and for a record with no vipEndTime key.
                askToJoinTBtoolsSupportingPlan();
            }
        }


        return vipFlag;
    }
    /**
     * Shows a two-button support-plan dialog in Chinese or English and opens the plan page in a
     * browser window if the first button is chosen. The locale counts as Chinese when the language
     * is zh or the country is CN or TW, so for example en_TW also gets the Chinese text.
     */
    public static void askToJoinTBtoolsSupportingPlan() throws HeadlessException {
        // Detect if the system is Chinese or English
        // 检测系统是中文还是英文
        Locale systemLocale = Locale.getDefault();
        boolean isChinese = systemLocale.getLanguage().equals(Locale.CHINESE.getLanguage()) ||
                systemLocale.getCountry().equals(Locale.CHINA.getCountry()) ||
                systemLocale.getCountry().equals(Locale.TAIWAN.getCountry());
        DevTools.recordLog("isChinese:"+isChinese);
        // Display content according to language
        // 根据语言设置显示内容
        String message;
        String title;
        String[] options;
        if (isChinese) {
            message = "<html><body style='width:300px; font-size: 12px;'>" +
                    "<div style='text-align:center;'>" +
                    "<h2>🛠️ 加入 <span style='color:#e31a1c;'>TBtools 支持计划</span>？</h2>" +
                    "<p style='font-size:13px;color:#ff7f00;'>✨ 获得<b>更好的用户体验</b><br>" +
                    "💡 支持未来发展！</p>" +
                    "<p style='margin-top:10px;color:#386cb0'>" +
                    "🙏 您的支持让我们继续前行！</p></div></body></html>";
            title = "💖 TBtools 支持计划";
            options = new String[]{"✅ 接受 :D", "❌ 拒绝 T_T"};
        } else {
            message = "<html><body style='width:300px; font-size: 12px;'>" +
                    "<div style='text-align:center;'>" +
                    "<h2>🛠️ Join the <span style='color:#e31a1c;'>TBtools Supporting Plan</span>?</h2>" +
                    "<p style='font-size:13px;color:#ff7f00;'>✨ Get <b>Better User Experience</b><br>" +
                    "💡 Support Future Development!</p>" +
                    "<p style='margin-top:10px;color:#386cb0'>" +
                    "🙏 Your help keeps us going!</p></div></body></html>";
            title = "💖 TBtools Supporting Plan";
            options = new String[]{"✅ Accept :D", "❌ Reject T_T"};
        }

        // Set icon for the dialog
        // 设置图标
        UIManager.put("OptionPane.questionIcon", UIManager.getIcon("OptionPane.informationIcon"));
        // Load icon from resources
        // 从资源文件加载图标
        ImageIcon icon = new ImageIcon(LicenseUtils.class.getResource("/CalraBex/LicenserDemo/TBtoolsLogo64x64.png"));

        // Display the dialog
        // 显示对话框
        int result = JOptionPane.showOptionDialog(
                null,
                message,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                icon,
                options,
                options[0]
        );

        // Handle the user's choice
        // 处理用户的选择
        if (result == JOptionPane.YES_OPTION) {
            // With DEFAULT_OPTION and a custom options array, the dialog returns the index of the
            // chosen button. YES_OPTION is 0, so only the first (accept) button matches. Closing
            // the dialog returns CLOSED_OPTION (-1), which falls through to the else branch.
            System.out.println(isChinese ? "用户选择: 接受 :D" : "User selected: Accept :D");
            // Navigate to the appreciate plan page
            // 跳转到赞赏计划页面
            jbrowserLink("https://vendor.example/vip-plan");
        } else {
            System.out.println(isChinese ? "用户选择: 拒绝 T_T 或关闭。" : "User selected: Reject T_T or closed.");
        }
    }

    /**
     * Formats an epoch-millisecond value in the JVM's default time zone as yyyy-MM-dd HH:mm:ss
     * with 24-hour hours. Callers holding seconds must multiply by 1000 first, as
     * oneStepSupportingTBtools does.
     */
    public static String SystemMillTimeToReadable(long endTime) {
        // 将毫秒时间戳转换为ZonedDateTime对象
        // Convert Millis to ZonedDateTime
        ZonedDateTime dateTime = Instant.ofEpochMilli(endTime).atZone(ZoneId.systemDefault());
        // 设置日期时间格式化器
        // Set DateTime Formatter
        String formatted = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return formatted;
    }



    /**
     * Logs out locally by deleting the file at LicenseConstants.DataSer; no request is sent to the
     * server here.
     */
    public static void logout(){
        DevTools.recordLog("Logging Out");
        DeleteFileUtil.deleteFile(LicenseConstants.DataSer.getAbsolutePath());
    }
    /**
     * Treats the network as usable only when a HEAD request to the site's home page answers with
     * status 200 within the 5-second connect and read timeouts. Any other status, such as 404 or
     * 503, returns false, and so does any IOException, including a timeout.
     */
    public static boolean canConnectToBioanno()  {
        try {
            // 创建一个URL对象
            // Create a URL object
            URL url = new URL("https://www.vendor.example");

            // 打开一个连接
            // Open a connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // 设置请求方法为HEAD
            // Set request method to HEAD
            connection.setRequestMethod("HEAD");

            // 设置连接超时时间为5000毫秒
            // Set connection timeout to 5000 milliseconds
            connection.setConnectTimeout(5000);

            // 设置读取超时时间为5000毫秒
            // Set read timeout to 5000 milliseconds
            connection.setReadTimeout(5000);

            // 获取连接的响应码
            // Get the response code of the connection
            int responseCode = connection.getResponseCode();

            // 如果响应码为200，说明网络连接正常
            // If response code is 200, network connection is OK
            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // The failure is only printed; callers see false and take their offline branch.
            e.printStackTrace();
            // 如果抛出异常，说明网络连接出现问题
            // If an exception is thrown, there is a problem with the network connection
            return false;
        }
    }
    /**
     * Fetches the current user record and reports login success only when the parsed reply is
     * non-null and flagged successful. On failure it shows an informational notice, opens the
     * login page in a new browser window and returns false at once. Whatever the user then does in
     * that window does not change this call's result.
     */
    public static boolean accountLogin() throws HeadlessException, JsonSyntaxException {
        String url =  "https://api.vendor.example/user/get";
        String resultString = HttpUtil.doGet(url);
        Gson gson = new Gson();
        Type resultType = new TypeToken<ResponseWrapper<Map<String, Object>>>() {}.getType();
        ResponseWrapper<Map<String, Object>> res = gson.fromJson(resultString, resultType);
        System.err.println("Login Response:"+res);
        // A null res covers an empty response body, which Gson parses to null.
        if (res!=null && res.isSuccess()) {
            DevTools.recordLog("Already Login...");
            return true; // Login successful
            // 登录成功
        } else {
            Locale systemLocale = Locale.getDefault();
            boolean isChinese = systemLocale.getLanguage().equals(Locale.CHINESE.getLanguage()) ||
                    systemLocale.getCountry().equals(Locale.CHINA.getCountry()) ||
                    systemLocale.getCountry().equals(Locale.TAIWAN.getCountry());

            // 使用HTML格式的消息，带有彩色字体
            String htmlMessage;
            String title;
            if (isChinese) {
                htmlMessage = "<html>" +
                        "<div style='font-size: 12px;'>" +
                        "<span style='color: #2E86C1;'>🌟 <b>欢迎使用 TBtools Plus+ 模式！</b></span><br><br>" +
                        "<span style='color: #117A65;'>🔓 请登录以解锁高级功能 ✨</span><br><br>" +
                        "<span style='color: #BA4A00;'>❤️ 或支持 TBtools 的开发 🛠️</span>" +
                        "</div></html>";
                title = "🔧 TBtools Plus+ 访问";
            } else {
                htmlMessage = "<html>" +
                        "<div style='font-size: 12px;'>" +
                        "<span style='color: #2E86C1;'>🌟 <b>Welcome to TBtools Plus+ Mode!</b></span><br><br>" +
                        "<span style='color: #117A65;'>🔓 Please log in to unlock premium features ✨</span><br><br>" +
                        "<span style='color: #BA4A00;'>❤️ Or support the development of TBtools 🛠️</span>" +
                        "</div></html>";
                title = "🔧 TBtools Plus+ Access";
            }

            // 使用HTML格式的JLabel来显示消息
            JLabel label = new JLabel(htmlMessage);
            // The modal dialog blocks until it is dismissed, so the login window opens only after
            // the user closes the notice.
            JOptionPane.showMessageDialog(null, label, title, JOptionPane.INFORMATION_MESSAGE);




            jbrowserLink("https://search.vendor.example/login");
        }
        return false; // Login not successful
        // 登录不成功
    }

    /**
     * Opens targetLink in a new 1200x800 window backed by its own hardware-accelerated JxBrowser
     * engine. The license key property is set before Engine.newInstance so the new engine can pick
     * it up. Each call creates a separate engine, which the window listener closes together with
     * the browser when the window closes. DISPOSE_ON_CLOSE disposes only the window, so the JVM
     * keeps running.
     */
    public static void jbrowserLink(String targetLink) throws HeadlessException {
        // 配置并创建浏览器实例
        // Configure and create the browser instance
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        Browser browser = engine.newBrowser();

        // 创建主窗口
        // Create the main window
        JFrame frame = new JFrame("TBtools Plus+ Mode Login");

        // The bridge is given the frame and browser before any page loads, so it is complete when
        // scripts first reach it.
        JsBridge jb = new JsBridge();
        jb.setCurJFrame(frame);
        jb.setBrowser(browser);

        // 注入JavaScript对象到每个加载的框架中
        // Inject JavaScript objects into each frame being loaded
        browser.set(InjectJsCallback.class, params -> {
            // The callback runs as each frame loads, before the page's own scripts, so
            // window.tbtools is already defined when they execute; returning proceed lets loading
            // continue.
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("tbtools", jb);
            return InjectJsCallback.Response.proceed();
        });

        // 创建浏览器视图
        // Create a browser view
        BrowserView view = BrowserView.newInstance(browser);


        // 窗口关闭时执行的操作
        // Action to perform when the window is closed
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The browser is closed before the engine that created it.
                browser.close();
                engine.close();
                System.out.println("Engine and browser resources released.");
            }
        });

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(view, BorderLayout.CENTER);
        frame.setSize(1200, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // 加载目标网址
        // Load the target URL
        browser.navigation().loadUrl(targetLink);
    }

    /**
     * Returns <LicenseDir>/<pluginCode>.json, creating the directory if needed; for example,
     * pluginCode "abc" gives abc.json. A failed mkdirs is only reported on stderr, and the path is
     * still returned.
     */
    public static File getLicenseJsonFilePath(String pluginCode){
        //检查文件夹是否存在 // Check if directory exists
        if (!LicenseConstants.LicenseDir.exists()) {
            // 如果文件夹不存在，则创建文件夹
            // If directory does not exist, create it
            boolean createDirStatus = LicenseConstants.LicenseDir.mkdirs();
            if (!createDirStatus) {
                System.err.println("Fail to create directory [" + LicenseConstants.LicenseDir + "].");
            }
        }
        return new File(LicenseConstants.LicenseDir,pluginCode+".json");
    }
    /**
     * Decides whether pluginID may be used on this machine. The local license file is checked
     * first so its result is ready for the offline branch, where it alone decides. Online, the
     * local result is not used: the account must be logged in and the server check decides, and a
     * successful server check rewrites the local file for later offline use. Throws IOException
     * when the license directory cannot be created.
     */
    public static boolean checkLicenser(String pluginID) throws IOException, Exception {
        // Check if the local directory exists
        // 检查本地目录是否存在
        if (!LicenseConstants.LicenseDir.exists()) {
            // If the directory does not exist, create it
            // 如果目录不存在，则创建它
            boolean createDirStatus = LicenseConstants.LicenseDir.mkdirs();
            if (!createDirStatus) {
                throw new IOException("Fail to create directory [" + LicenseConstants.LicenseDir + "].");
            }
        }

        // Check if the local license file exists and is valid
        // 检查本地许可证文件是否存在且有效
        File licenseJson = getLicenseJsonFilePath(pluginID);
        boolean isLocalValidLicense = false;
        boolean isRemoteValidLicense = false;
        if (licenseJson.exists()) {
            DevTools.recordLog("Local License Exists. Testing Local License...");
            try {
                // The file holds the compressed, encrypted bytes written by verifyRemoteLicense.
                // They are decrypted with the same key and verified against pluginID, and any
                // exception from either step marks the local license invalid.
                LicenseVerifier.verifyLicense(JsonEncryptor.decryptAndDecompress(Files.readAllBytes(licenseJson.toPath()), "ENCRYPTION_KEY_PLACEHOLDER"),pluginID);
                isLocalValidLicense = true;
            } catch (Exception ex) {
                DevTools.recordLog("LicenseUitil.class Local License Check: Excep FAILED + " + ex.getMessage());
                isLocalValidLicense = false;
            }
        }
        DevTools.recordLog("Local Licenser: " + isLocalValidLicense);

        // If we can't connect to the server, we use the local license or fail
        // 如果无法连接到服务器，使用本地许可证或失败
        if (!canConnectToBioanno()) {
            if (isLocalValidLicense) {
                DevTools.recordLog("Offline License Check Passed!");
                return true;
            } else {
                DevTools.recordLog("Offline License Check Failed!");
                return false;
            }
        }

        //以下是在线环境。
        DevTools.recordLog("Online License Start!");
        //本地未账号登录state，或网络不稳定，直接弹窗登录页面，并返回false.
        if (!accountLogin()) {
            // Not logged in: accountLogin has already opened the login page, and the remote check
            // is skipped.
            return false; // Not logged in. Return false to prohibit user access.
        }

        String pluginId = pluginID;
        // Sent as machineCode together with the plugin code in the remote request.
        String macCode = LicenseVerifier.getMachineCode();
        //从服务器端检测结果。
        //get online server test results.
        boolean isSuccess = verifyRemoteLicense(pluginId, macCode);
        if(isSuccess){
            DevTools.recordLog("Remote License Test Pass!!!");
            isRemoteValidLicense = true;
        }else {
            DevTools.recordLog("Remote License Test Failed!!!");
            isRemoteValidLicense = false;
        }
        return isRemoteValidLicense;
    }


    /**
     * Posts the machine code and plugin code to the verification endpoint. An unsuccessful reply
     * shows a license-required message, opens the plugin page and returns false. A successful
     * reply is reshaped by interTransformJson, compressed, encrypted and written to
     * <LicenseDir>/<pluginId>.json, the file that checkLicenser verifies on later runs.
     */
    public static boolean verifyRemoteLicense(String pluginId, String macCode) throws Exception {
        String url =  "https://api.vendor.example/subscriptionplugin/verifiercode";

        Map<String, String> params = new HashMap<>();
        params.put("machineCode", macCode);
        params.put("code", pluginId);

        String resultString = HttpUtil.doPost(url, params);

        // Parse response string into ResponseWrapper<Map<String, Object>> type
        // 将response string 解析为 ResponseWrapper<Map<String, Object>> 类型
        Gson gson = new Gson();
        Type resultType = new TypeToken<ResponseWrapper<Map<String, Object>>>() {}.getType();
        ResponseWrapper<Map<String, Object>> res = gson.fromJson(resultString, resultType);
        if(!res.isSuccess()){
            //当前设备未获得授权
            DevTools.recordLog("Remote Test Failed.");
            JOptionPane.showMessageDialog(null,"A license is required for this plugin.");
            browsePluginPage();
            return false;
        }
        //保存到本地，方便下次使用
        byte[] compressByte = JsonEncryptor.compressAndEncrypt(interTransformJson(resultString), "ENCRYPTION_KEY_PLACEHOLDER");

        File saveJsonFile = getLicenseJsonFilePath(pluginId);
        // Opening without append replaces any earlier content of the file.
        FileOutputStream fos = new FileOutputStream(saveJsonFile);
        fos.write(compressByte);
        fos.close();

        return res.isSuccess();
    }

    /**
     * True only for macOS on a 64-bit ARM JVM: after lowercasing, os.name must contain "mac" and
     * os.arch must contain "aarch64". For example, "Mac OS X" with "aarch64" gives true, while
     * "Mac OS X" with "x86_64" gives false.
     */
    public static boolean isMacMSeries() {
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // Check if the OS is macOS and the architecture is ARM (M series)
        // 检查操作系统是否为 macOS 并且架构是否为 ARM（M 系列）
        return osName.contains("mac") && arch.contains("aarch64");
    }


    /**
     * Opens the fixed plugin page in an 800x750 window. It uses the same engine, bridge and
     * cleanup setup as jbrowserLink, plus a progress bar along the bottom edge that tracks page
     * loading.
     */
    public static void browsePluginPage() throws HeadlessException {
        // 配置并创建浏览器实例
        // Configure and create the browser instance
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        Browser browser = engine.newBrowser();

        // 创建主窗口
        // Create the main window
        JFrame frame = new JFrame("TBtools Plus+ Mode Login");

        JsBridge jb = new JsBridge();
        jb.setCurJFrame(frame);
        jb.setBrowser(browser);

        // 注入JavaScript对象到每个加载的框架中
        // Inject JavaScript objects into each frame being loaded
        browser.set(InjectJsCallback.class, params -> {
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("tbtools", jb);
            return InjectJsCallback.Response.proceed();
        });

        // 创建浏览器视图
        // Create a browser view
        BrowserView view = BrowserView.newInstance(browser);


        // 窗口关闭时执行的操作
        // Action to perform when the window is closed
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                browser.close();
                engine.close();
                System.out.println("Engine and browser resources released.");
            }
        });

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(view, BorderLayout.CENTER);

        // 创建一个加载进度条
        // Create a load progress bar
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setVisible(true);
        frame.add(progressBar, BorderLayout.SOUTH);

        // 开始加载事件
        // Start loading event
        browser.navigation().on(LoadStarted.class, event -> {
            // Navigation events arrive off the Swing event thread, so the bar is updated through
            // invokeLater; each new load shows the bar again and resets it to 0.
            SwingUtilities.invokeLater(() -> {
                progressBar.setVisible(true);
                progressBar.setValue(0);
            });
        });

        // 加载进度变化事件
        // Load progress change event
        browser.navigation().on(LoadProgressChanged.class, event -> {
            SwingUtilities.invokeLater(() -> {
                // progress() is a fraction from 0.0 to 1.0; e.g. 0.457 times 100 gives 45.7, which
                // the int cast truncates to 45.
                int percent = (int) (event.progress() * 100);
                progressBar.setValue(percent);
            });
        });

        // 加载完成事件
        // Load finished event
        browser.navigation().on(LoadFinished.class, event -> {
            SwingUtilities.invokeLater(() -> {
                // Hidden once loading finishes, and shown again by the next LoadStarted event.
                progressBar.setVisible(false);
            });
        });

        frame.setPreferredSize(new Dimension(800, 750));
        frame.setSize(new Dimension(800, 750));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // 加载目标网址
        // Load the target URL
        browser.navigation().loadUrl("https://search.vendor.example/plugin?=1234");
    }
    /**
     * Reshapes the server's verification reply into the form the local file stores: {"data":
     * "<JSON text>", "signature": "..."}, where data holds userId, expireTime, machineCode and
     * pluginId. Only the first entry of subscriptionPluginDetails is used. When subscriptionPlugin
     * is absent, or the details array is missing or empty, a fixed error object is returned. A
     * missing data object or a missing field makes the Gson calls throw.
     */
    public static String interTransformJson(String originalJson) {
        // Parse the JSON
        // 解析JSON
        Gson gson = new Gson();
        JsonObject root = gson.fromJson(originalJson, JsonObject.class);

        // Extract the relevant part from the JSON
        // 从JSON中提取相关部分
        JsonArray subscriptionPluginDetails = null;
        // Expects the reply to nest the plugin under data.subscriptionPlugin.
        JsonObject subscriptionPluginObject = root.getAsJsonObject("data").getAsJsonObject("subscriptionPlugin");
        if (subscriptionPluginObject != null) {
            // 获得该组件的名称。
            // Get the name of the component.
            String pluginCode = subscriptionPluginObject.get("pluginCode").getAsString();
            // 获得指定组件订阅者列表。
            // Get the list of subscribers for the specified component.
            JsonArray detailsArray = subscriptionPluginObject.getAsJsonArray("subscriptionPluginDetails");
            if (detailsArray != null && detailsArray.size() > 0) {
                // Use only the first detail
                // 只使用第一个详细信息
                JsonObject subscriptionPluginDetail = detailsArray.get(0).getAsJsonObject();

                // Extract machineCode, expirationDate, userId, and signature
                // 提取机器代码、过期日期、用户ID和签名
                String machineCode = subscriptionPluginDetail.get("machineCode").getAsString();
                long expirationDate = subscriptionPluginDetail.get("expirationDate").getAsLong();
                String userId = subscriptionPluginDetail.getAsJsonObject("user").get("userId").getAsString();
                String signature = subscriptionPluginDetail.get("signature").getAsString();
                // Prepare the new JSON structure
                // 准备新的JSON结构
                JsonObject dataObject = new JsonObject();
                dataObject.addProperty("userId", userId);
                // expirationDate arrives in seconds and is stored in milliseconds; e.g. 1700000000
                // becomes 1700000000000.
                dataObject.addProperty("expireTime", expirationDate*1000); // Convert to milliseconds and update name to expireTime
                dataObject.addProperty("machineCode", machineCode);
                dataObject.addProperty("pluginId", pluginCode);

                // Convert the data object to a JSON string
                // 将数据对象转换为JSON字符串
                String dataString = gson.toJson(dataObject);

                JsonObject result = new JsonObject();
                // data is added as a JSON string rather than a nested object, so the output
                // carries that exact serialized text alongside the signature.
                result.addProperty("data", dataString);
                result.addProperty("signature", signature);

                // Return the new JSON string
                // 返回新的JSON字符串
                return gson.toJson(result);
            }
        }

        // Return an error message
        // 返回错误消息
        return "{\"error\":\"Invalid or missing subscriptionPluginDetails\"}";
    }



}
