/*
 * Opens a standalone window that hosts a hardware-accelerated browser on the node editor page and
 * exposes a JsBridgePipeline object to page scripts as window.tbtools. Each call creates its own
 * engine and browser and releases both when the window closes. The order matters: the license
 * property is set first, the bridge gets the frame and browser, and the injection callback is
 * registered before the page is loaded so the bridge is there when scripts run.
 */
package brasalor.GUIexcutors.WebGuiApp.PipelineProcess;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;

import sybeLia.DevTools;
import sybeLia.LicenseHub.GetLicense;

public class PipelineEditor {

    public static void main(String[] args) {
        openEditor();
    }

    /**
     * Resolves to a .TBtools folder in the user's home directory; DataSer names data.ser inside
     * it.
     */
    public static final File HomeDir = new File(new File(System.getProperty("user.home")), ".TBtools");
    public static final File DataSer = new File(HomeDir, "data.ser");
    /**
     * Not final, so other code can point the editor at a different address before openEditor runs.
     */
    public static String EditorLink = "https://node.editor.example/nodes";

    public static void openEditor() throws HeadlessException {
        // Set as a system property before Engine.newInstance so the engine can find the key when
        // it starts.
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        // 创建 Engine (硬件加速)
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        // 创建 Browser
        Browser browser = engine.newBrowser();
        JFrame frame = new JFrame("TBtools Pipeline Editor");
        JsBridgePipeline jb = new JsBridgePipeline();
        jb.setCurJFrame(frame);
        jb.setBrowser(browser);
        // Runs each time a frame is prepared for scripts, so every page or frame gets the same
        // bridge object under window.tbtools.
        browser.set(InjectJsCallback.class, (InjectJsCallback) rawParams -> {
            InjectJsCallback.Params cparams = (InjectJsCallback.Params) rawParams;
            JsObject window = (JsObject) cparams.frame().executeJavaScript("window");
            window.putProperty("tbtools", jb);
            return InjectJsCallback.Response.proceed();
        });
        // 创建 BrowserView 用于显示浏览器
        BrowserView view = BrowserView.newInstance(browser);
        // Closes the browser before the engine that owns it; the frame itself is then disposed by
        // DISPOSE_ON_CLOSE, not by exiting the program.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                browser.close();
                engine.close(); // 关闭引擎
                System.out.println("Engine and browser resources released.");
            }
        });
        // 设置窗口关闭操作
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // 将浏览器视图添加到窗口
        frame.add(view, BorderLayout.CENTER);

        // 设置窗口属性
        frame.setPreferredSize(new Dimension(800, 750));
        frame.setSize(new Dimension(800, 750));
        frame.setLocationRelativeTo(null); // 居中显示
        frame.setVisible(true);

        // 加载指定的 URL
        String link = EditorLink + "?=" + (int) (Math.random() * 1000000);
        DevTools.recordLog("link:" + link);
        // The link gets "?=" and a random whole number from 0 to 999999, for example
        // ".../nodes?=48213", so each opening asks for a different address; the link is logged
        // before loading.
        browser.navigation().loadUrl(link);
    }

}
