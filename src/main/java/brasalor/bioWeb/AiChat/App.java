/*
 * Opens a Swing window holding a hardware-accelerated JxBrowser view of a fixed chat start page,
 * and lets that page's scripts reach a JsBridge. main sets the license property, creates the
 * engine with a clipboard-only permission policy, and gives the browser a script-injection hook.
 * It then builds the frame on the Swing thread and loads the page only once the window is visible.
 */
package brasalor.bioWeb.AiChat;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import sybeLia.LicenseHub.GetLicense;

public class App {

    /**
     * Gives true only when both strings parse as URIs with the same scheme and host, ignoring
     * case, and the same port. Paths are not compared. getPort() is -1 when no port is written, so
     * an address with :443 spelled out does not match one without it. Null input, unparsable input
     * or a URI with no host gives false.
     */
    private static boolean sameOrigin(String url, String base) {
        if (url == null || base == null) {
            return false;
        }
        try {
            URI a = new URI(url);
            URI b = new URI(base);
            return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                    && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                    && a.getPort() == b.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        String startUrl = "https://search.portal.example";
        // The license property is set before Engine.newInstance so the engine finds it when it
        // starts.
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        //设置权限策略
        engine.permissions().set(RequestPermissionCallback.class, (params, tell) -> {
            // Only the two clipboard permission types are granted; every other request is denied.
            PermissionType type = params.permissionType();
            if (type == PermissionType.CLIPBOARD_READ_WRITE || type == PermissionType.CLIPBOARD_SANITIZED_WRITE) {
                tell.grant();
            } else {
                tell.deny();
            }
        });
        Browser browser = engine.newBrowser();
        // 注入JavaScript接口
        browser.set(InjectJsCallback.class, (params) -> {
            // window 代表 js在chrome浏览器中执行的 windows 环境
            String location = params.frame().executeJavaScript("window.location.href");
            // The hook runs for each frame as it loads, so frames of another origin never get
            // window.tbtools; proceed() is returned either way so the page still loads.
            if (sameOrigin(location, startUrl)) {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                window.putProperty("tbtools", new JsBridge());
            }
            return InjectJsCallback.Response.proceed();
        });
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(browser);
            JFrame frame = new JFrame("TBtools Chatting Room");
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // The browser is closed before the engine that owns it; DISPOSE_ON_CLOSE then
                    // removes the frame.
                    browser.close();
                    engine.close();
                    System.out.println("Engine and browser resources released.");
                }
            });
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(view, BorderLayout.CENTER);
            frame.setSize(500, 800);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            browser.navigation().loadUrl(startUrl);
        });
    }

}
