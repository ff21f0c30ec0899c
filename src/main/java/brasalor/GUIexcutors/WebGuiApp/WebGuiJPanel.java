/*
 * Provides a Swing panel that shows a web page in an embedded browser, with an optional back,
 * forward and open-outside bar. All panels share one lazily created off-screen engine. Each panel
 * sends pop-ups back into its own browser and handles downloads itself: files go to the system
 * temp directory under a cleaned name, a dialog shows progress with pause and cancel, and when a
 * download finishes the user is offered to install it if it looks like a plugin, or to browse to
 * the file.
 */
package brasalor.GUIexcutors.WebGuiApp;

import brasalor.GUIexcutors.TBtools;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadState;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterruptReason;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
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

public class WebGuiJPanel extends JPanel {

    private Browser browser;

    /**
     * One engine shared by all panels in the process; getEngine creates it on first use.
     */
    private static Engine engine;

    /**
     * Get Jxbroswer Engine.
     */
    synchronized public static Engine getEngine() {
        // Synchronized so two panels built at once cannot each create an engine. The user data
        // folder is .jxbrowser under TBtools.USERHOME(); if that folder is already used by another
        // engine, a new temp folder is used instead. If creating the temp folder fails, the error
        // is logged and null is returned, and the next call tries again.
        if (engine == null) {
            Path userDataPath = null;
            try {
                userDataPath = new File(TBtools.USERHOME(), ".jxbrowser").toPath();
            } catch (IOException ex) {
                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {

                engine = Engine.newInstance(
                        EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                                .userDataDir(userDataPath)
                                .build());

            } catch (UserDataDirectoryAlreadyInUseException ue) {
                try {
                    DevTools.recordLog("UserDataDirectoryAlreadyInUse, Use Tmp User Directory.");
                    engine = Engine.newInstance(
                            EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).userDataDir(Files.createTempDirectory(".jxbrowser.tmp"))
                                    .build()
                    );
                } catch (IOException ex) {
                    Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return engine;
    }

    public WebGuiJPanel(String inUrl) {
        this(inUrl, true);
    }

    /**
     * Keeps only the last path segment and turns backslashes into slashes first, so
     * "..\\x\\tool.zip" becomes "tool.zip". A null, empty, "." or ".." result becomes "download",
     * which keeps the file inside the temp directory.
     */
    private static String downloadFileName(String suggestedName) {
        String fileName = suggestedName == null ? "" : new File(suggestedName.replace('\\', '/')).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = "download";
        }
        return fileName;
    }

    /**
     * Builds the browser from the shared engine, wires pop-ups and downloads, adds the navigation
     * bar when controlMenu is true, and finally loads inUrl.
     */
    public WebGuiJPanel(String inUrl, boolean controlMenu) {
        // Set before getEngine so the key is in place if this call is the one that creates the
        // shared engine.
        System.setProperty("jxbrowser.license.key", GetLicense.getJxBroswerLicense());
        setLayout(new BorderLayout());	// 设置布局
        // 初始化Browser和BrowserView
        browser = getEngine().newBrowser();
        BrowserView browserView = BrowserView.newInstance(browser);
        // The view is created before the pop-up handler because CustomPopupHandler reaches the
        // browser through this view.
        add(browserView, BorderLayout.CENTER);

        // 设置自定义的弹窗处理器
        browser.set(CreatePopupCallback.class, new CustomPopupHandler(browserView));

        //接收下载
        browser.set(StartDownloadCallback.class, (rawParams, rawAction) -> {
            //将rawParams和rawAction重新强制转换为具体的类型
            StartDownloadCallback.Params params = (StartDownloadCallback.Params) rawParams;
            // Cast through Object because the callback hands over its action as a raw type; every
            // new download goes through this lambda.
            StartDownloadCallback.Action tell = (StartDownloadCallback.Action) (Object) rawAction;

            Download download = params.download();
            DownloadTarget downloadTarget = download.target();

            String tempDir = System.getProperty("java.io.tmpdir");
            // The target is fixed in the temp directory and handed to tell.download before the
            // dialog is built, so the download starts without asking the user where to save.
            File tempTargetFile = new File(tempDir, downloadFileName(downloadTarget.suggestedFileName()));
            tell.download(tempTargetFile.toPath());

            // A new dialog per download; the listeners below capture it and its progress bar.
            JDialog downloadDialog = new JDialog();

            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setStringPainted(true);

            download.on(DownloadUpdated.class, rawEvent -> {
                DownloadUpdated event = (DownloadUpdated) rawEvent;
                // With a known size, the percent is received bytes times 100 divided by the total,
                // multiplied first so 512 of 2048 bytes gives 51200 / 2048 = 25. With an unknown
                // size of 0, the bar text shows the speed divided by 1024 instead.
                if (event.totalBytes() != 0) {
                    int progress = (int) ((event.receivedBytes() * 100) / event.totalBytes());
                    progressBar.setValue(progress);
                } else {
                    progressBar.setString(event.currentSpeed() / 1024 + "kb/s");
                }
            });

            //pause or resume
            JButton pause_resumeButton = new JButton("Pause");
            pause_resumeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reads the download's own paused state instead of the button label, so the
                    // label always follows the real state.
                    if (download.isPaused()) {
                        download.resume();
                        pause_resumeButton.setText("Pause");
                    } else {
                        download.pause();
                        pause_resumeButton.setText("Resume");
                    }
                }
            });

            //cancel
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Once the download is COMPLETE, Cancel does nothing and the dialog is closed
                    // by the finished listener.
                    if (download.state() != DownloadState.COMPLETE) {
                        download.cancel();
                        downloadDialog.setVisible(false);
                        downloadDialog.dispose();
                    }
                }
            });

            download.on(DownloadInterrupted.class, rawEvent -> {
                DownloadInterrupted event = (DownloadInterrupted) rawEvent;
                DownloadInterruptReason reason = event.reason();
                DevTools.recordLog("Download Fail:" + reason);
                // Closing the dialog and showing the message are queued on the Swing event thread
                // rather than done in the download event callback.
                SwingUtilities.invokeLater(() -> {
                    downloadDialog.setVisible(false);
                    downloadDialog.dispose();
                    JOptionPane.showMessageDialog(this, "Download Failed: " + reason);
                });
            });

            //Control Panel
            downloadDialog.add(progressBar);
            // The dialog's two-row grid puts the progress bar on top and this button row below.
            JPanel controlPanel = new JPanel();
            downloadDialog.add(controlPanel);
            controlPanel.setLayout(new FlowLayout());
            {
                controlPanel.add(pause_resumeButton);
                controlPanel.add(cancelButton);
            }

            // Closes the progress dialog, then chooses a follow-up based on the saved file's name.
            download.on(DownloadFinished.class, rawEvent -> {
                DownloadFinished event = (DownloadFinished) (Object) rawEvent;
                downloadDialog.setVisible(false);
                downloadDialog.dispose();
                // Plain suffix checks, so "tool.zip", "x.plugin" and even "myplugin" count as
                // plugins.
                if (tempTargetFile.getName().endsWith(".zip") || tempTargetFile.getName().endsWith("plugin")) {
                    String[] options = {"Install it", "Browse it", "Cancel"};
                    int choice = JOptionPane.showOptionDialog(this, "It seems like a TBtools-plugin.\nDo you want to install it?", "Option Dialog", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                    // Only choices 0 (install) and 1 (browse) do anything; Cancel returns 2 and
                    // closing the dialog returns -1, and neither has a case.
                    switch (choice) {
                        case 0:
                            try {
                                TBtools.getInstance().installPlugin(tempTargetFile);
                            } catch (HeadlessException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IOException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            break;
                        case 1:
                            try {
                                BrowseFileLocation.browse(tempTargetFile);
                            } catch (IOException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            break;
                    }
                } else {
                    // Only YES browses to the file; NO, CANCEL or closing the dialog leave it in
                    // the temp directory.
                    int selectIndex = JOptionPane.showConfirmDialog(this, "Download Finished.\nBrowse It?");
                    if (selectIndex == JOptionPane.YES_OPTION) {
                        try {
                            BrowseFileLocation.browse(tempTargetFile);
                        } catch (IOException ex) {
                            Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });

            //Show dialog
            downloadDialog.setLayout(new GridLayout(2, 1));
            downloadDialog.setTitle("Downloading...");
            downloadDialog.setSize(300, 100);
            downloadDialog.setLocationRelativeTo(this); // 将下载对话框居中显示
            // pack resizes the dialog to its preferred size, which replaces the 300 by 100 set
            // above.
            downloadDialog.pack(); //根据容器的首选大小设置窗口的大小
            downloadDialog.setVisible(true); //下载对话框可见
        });

        // Without the bar, the panel holds only the browser view, and navigation is left to the
        // page.
        if (controlMenu) {
            {
                // 添加按钮面板
                JPanel controlPanel = new JPanel();
                // One row of three equal-width cells for back, forward and open outside.
                controlPanel.setLayout(new GridLayout(1, 3));

                // 添加后退和前进按钮
                JButton backButton = new JButton("<<<<<<<<<<<<");
                JButton forwardButton = new JButton(">>>>>>>>>>>>");
                JButton openOutSideButton = new JButton("Open in WebBrowser");

                // 设置按钮的监听器
                backButton.addActionListener(e -> browser.navigation().goBack());
                forwardButton.addActionListener(e -> browser.navigation().goForward());
                openOutSideButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // Hands the browser's current address to the desktop's default
                            // browser; a malformed address or a failure to launch is only logged.
                            URL link = new URL(browser.url());
                            Desktop.getDesktop().browse(link.toURI());
                        } catch (MalformedURLException ex) {
                            Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(WebGuiJPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                controlPanel.add(backButton);
                controlPanel.add(forwardButton);
                controlPanel.add(openOutSideButton);
                add(controlPanel, BorderLayout.NORTH);
            }
        }
        // 加载URL
        browser.navigation().loadUrl(inUrl);

    }

    /**
     * Demo entry that puts one panel with the navigation bar in a frame which ends the program
     * when closed.
     */
    public static void main(String[] args) {

        // Run the GUI on the Event Dispatching Thread (EDT) for thread safety
        SwingUtilities.invokeLater(() -> {
            // Create a JFrame to display the browser panel
            JFrame frame = new JFrame("JxBrowser 示例");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);

            // Create the WebGuiJPanel using a URL
            WebGuiJPanel browserPanel = new WebGuiJPanel("https://share.example/s/sample-share");
            frame.add(browserPanel);

            // Make the frame visible
            frame.setVisible(true);
        });
    }

}
