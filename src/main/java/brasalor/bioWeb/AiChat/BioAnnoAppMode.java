/*
 * Opens a given link in a JxBrowser window with a page-load progress bar and its own download
 * handling, and lets same-origin pages call a JsBridge. oneStepBrowse creates the engine and
 * browser, installs the script-injection hook, then builds the frame on the Swing thread. That
 * includes popup handling and a download callback that saves each file to the system temp
 * directory, showing a progress dialog per download. When a download finishes, a .zip or a name
 * ending in "plugin" can be installed through the TBtools instance or shown in its folder, while
 * any other file can only be shown. Navigation events drive the bottom progress bar, and the link
 * is loaded last, after the window is visible.
 */
package brasalor.bioWeb.AiChat;

import brasalor.GUIexcutors.TBtools;
import brasalor.GUIexcutors.WebGuiApp.CustomPopupHandler;
import brasalor.GUIexcutors.WebGuiApp.WebGuiJPanel;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadState;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterruptReason;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadProgressChanged;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import sybeLia.DevTools;
import sybeLia.GUItools.BrowseFileLocation;
import sybeLia.LicenseHub.GetLicense;

public class BioAnnoAppMode {

    /**
     * Same test as the start page check: scheme and host compared without case, ports compared
     * exactly (-1 when absent), paths ignored; null, unparsable or hostless input gives false.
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

    /**
     * The license property must be set before Engine.newInstance. Unlike the chat windows, no
     * permission callback is set here, so permission requests follow the engine's default
     * handling.
     */
    public static void oneStepBrowse(String bioAnnoLink) throws Exception {
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        Engine engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
        Browser browser = engine.newBrowser();

        // 注入JavaScript接口
        browser.set(InjectJsCallback.class, (params) -> {
            // window 代表 js在chrome浏览器中执行的 windows 环境
            String location = params.frame().executeJavaScript("window.location.href");
            // Only frames whose origin matches bioAnnoLink get window.tbtools; each injection
            // makes a new JsBridge, and every bridge reads and writes the same data.ser file.
            if (sameOrigin(location, bioAnnoLink)) {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                window.putProperty("tbtools", new JsBridge());
            }
            return InjectJsCallback.Response.proceed();
        });

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("BioAnno & TBtools");
            frame.setLayout(new BorderLayout());
            BrowserView view = BrowserView.newInstance(browser);
            // Popup requests are handed to CustomPopupHandler, which is given the view.
            browser.set(CreatePopupCallback.class, new CustomPopupHandler(view));

            // Each download gets its own dialog, progress bar and buttons, all captured by the
            // listeners below. The callback runs once per download started by the page.
            browser.set(StartDownloadCallback.class, (StartDownloadCallback.Params p, StartDownloadCallback.Action t) -> {
                System.err.println("Start Download...");
                Download download = p.download();
                DownloadTarget downloadTarget = download.target();
                String tempDir = System.getProperty("java.io.tmpdir");
                // The file keeps the name the server suggests but goes to the system temp
                // directory, so a later download with the same suggested name targets the same
                // path.
                File customUserPath = new File(tempDir, downloadTarget.suggestedFileName());
                // Calling download() with the path starts the download there without asking the
                // user where to save it.
                t.download(customUserPath.toPath());
                final JDialog downloadDialog = new JDialog();
                JProgressBar progressBar = new JProgressBar(0, 100); // 设置进度条的范围
                progressBar.setValue(0); // 设置初始值
                progressBar.setStringPainted(true); // 显示进度文本

                download.on(DownloadUpdated.class, (DownloadUpdated event) -> {
                    if (event.totalBytes() != 0) {
                        // Multiplying by 100 before dividing keeps the percent from truncating to
                        // zero: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                        int progress = (int) (100 * event.receivedBytes() / event.totalBytes());
                        progressBar.setValue(progress);
                    } else {
                        // With no known total size the bar shows speed instead, for example 204800
                        // bytes per second divided by 1024 gives "200kb/s"; the string shows
                        // because setStringPainted(true) was called.
                        progressBar.setString(event.currentSpeed() / 1024 + "kb/s");
                    }
                });
                final JButton pause_resumeButton = new JButton("Pause");
                // A single button toggles the download, reading isPaused() on each click so its
                // label always names the next action.
                pause_resumeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (download.isPaused()) {
                            download.resume();
                            pause_resumeButton.setText("Pause");
                        } else {
                            download.pause();
                            pause_resumeButton.setText("Resume");
                        }
                    }
                });
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Cancelling is skipped once the download is complete, so a late click
                        // does not cancel a finished file; the dialog is closed only when a cancel
                        // happens.
                        if (download.state() != DownloadState.COMPLETE) {
                            download.cancel();
                            downloadDialog.setVisible(false);
                            downloadDialog.dispose();
                        }
                    }
                });

                // 添加下载中断的监听器
                download.on(DownloadInterrupted.class, event -> {
                    // The reason is logged, and the dialog is closed and the message shown inside
                    // invokeLater so those Swing calls run on the event dispatch thread.
                    DownloadInterruptReason reason = event.reason();
                    sybeLia.DevTools.recordLog("Download Fail:" + reason);
                    SwingUtilities.invokeLater(() -> {
                        downloadDialog.setVisible(false);
                        downloadDialog.dispose();
                        JOptionPane.showMessageDialog(frame, "Download Fail:" + reason);
                    });
                });

                downloadDialog.add(progressBar);
                JPanel controlPanel = new JPanel();
                downloadDialog.add(controlPanel);
                // 设置面板的布局管理器为 FlowLayout
                controlPanel.setLayout(new FlowLayout());
                controlPanel.add(pause_resumeButton);
                controlPanel.add(cancelButton);

                // The progress dialog is closed before asking what to do with the file.
                download.on(DownloadFinished.class, (DownloadFinished event) -> {
                    downloadDialog.setVisible(false);
                    downloadDialog.dispose();
                    // The test is on the file name alone: "x.zip" and "myplugin" both match,
                    // because the second check has no dot.
                    if (customUserPath.getName().endsWith(".zip") || customUserPath.getName().endsWith("plugin")) {
                        String[] options = {"Install it", "Browse it", "Cancel"};
                        int choice = JOptionPane.showOptionDialog(
                                frame,
                                "It seems like a TBtools-plugin.\n"
                                + "Do you want to install it?",
                                "Option Dialog",
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null,   // 不使用自定义图标
                                options,  // 这是选择按钮的数组
                                options[0] // 这是默认选中的按钮
                        );
                        // Choice 0 installs through the shared TBtools instance and 1 reveals the
                        // file. Choice 2, or closing the dialog (which returns -1), falls through
                        // without action.
                        switch (choice) {
                            case 0:
                                try {
                                    TBtools gui = TBtools.getInstance();
                                    gui.installPlugin(customUserPath);
                                } catch (HeadlessException ex) {
                                    // Install errors are logged under the WebGuiJPanel logger name
                                    // rather than shown to the user.
                                    Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                    Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                break;
                            case 1:
                                try {
                                    BrowseFileLocation.browse(customUserPath);
                                } catch (IOException ex) {
                                    Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                break;
                            // case 2 用户取消,不处理
                        }
                    } else {
                        int selectIndex = JOptionPane.showConfirmDialog(frame, "Download Finished.\n"
                                + "Browse It?");
                        // showConfirmDialog returns 0 for Yes, so only Yes opens the file
                        // location; No, Cancel and closing do nothing.
                        if (selectIndex == 0) {
                            try {
                                BrowseFileLocation.browse(customUserPath);
                            } catch (IOException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                });

                // The layout is set after the bar and panel were added, which still works because
                // both are arranged when pack() lays out the content pane: the bar on the first of
                // two rows, the buttons on the second.
                downloadDialog.setLayout(new GridLayout(2, 1));
                downloadDialog.setTitle("Downloading...");
                downloadDialog.setSize(300, 100);
                downloadDialog.setLocationRelativeTo(frame); // Center the dialog
                // pack() sizes the dialog to its contents after the fixed size was set, and the
                // dialog is then placed relative to where it was centred.
                downloadDialog.pack();
                downloadDialog.setVisible(true);

            });

            // This bar tracks page loading in the main window and is separate from the
            // per-download bars.
            JProgressBar progressBar = new JProgressBar(0, 100); // 设置进度条范围
            progressBar.setStringPainted(true);
            progressBar.setVisible(true); // 初始时显示进度条
            frame.add(progressBar, BorderLayout.SOUTH); // 添加到窗口底部

            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    browser.close();
                    engine.close();
                    System.out.println("Engine and browser resources released.");
                }
            });
            // With DO_NOTHING_ON_CLOSE, the frame is only hidden and disposed by the second
            // listener below, while the first listener closes the browser and then the engine;
            // both listeners run on the same close request.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            // 给JFrame添加一个 WindowListener 来监听窗口关闭事件
            frame.addWindowListener(new WindowAdapter() {
                // 当窗口正在关闭时，该方法会被调用
                public void windowClosing(WindowEvent e) {
                    // 设置窗口为不可见
                    frame.setVisible(false);
                    frame.dispose();
                }
            });
            frame.add(view, BorderLayout.CENTER);

            // 进度条
            browser.navigation().on(LoadStarted.class, event -> {
                // 当页面开始加载时，显示进度条并重置为0
                SwingUtilities.invokeLater(() -> {
                    // Each new load shows the bar again and resets it to 0, because LoadFinished
                    // hid it.
                    progressBar.setVisible(true);
                    progressBar.setValue(0);
                });
            });

            browser.navigation().on(LoadProgressChanged.class, event -> {
                // 更新进度条的值
                SwingUtilities.invokeLater(() -> {
                    // 将double类型的进度转换为百分比整数值
                    int percent = (int) (event.progress() * 100);
                    progressBar.setValue(percent);
                });
            });

            browser.navigation().on(LoadFinished.class, event -> {
                // 当页面加载完成时，隐藏进度条
                SwingUtilities.invokeLater(() -> {
                    // Hiding the bar on each finished load keeps it out of the way until the next
                    // LoadStarted.
                    progressBar.setVisible(false);
                });
            });
            frame.setSize(1200, 800);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            // Loading is the last step on the Swing thread, after the window is visible.
            browser.navigation().loadUrl(bioAnnoLink);
        });
    }

    public static void main(String[] args) throws Exception {
        // Opens a fixed start page, so same-origin injection applies only to that site.
        oneStepBrowse("https://www.baidu.com");
    }
}
