package brasalor.GUIexcutors;
import brasalor.GUIexcutors.CommonTools.ShortcutCreator;
import brasalor.GUIexcutors.WebGuiApp.WebGuiJPanel;
import brasalor.bioDoer.FileUtils.FileUtils;

import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils;
import com.norvavo.downloader.demo.DownloadDialog;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UnsupportedLookAndFeelException;
import sybeLia.CopyFileUtil;
import sybeLia.DevTools;
import sybeLia.FindJREPath;
import sybeLia.SystemCommander;
import sybeLia.SystemCommander.OsType;

public class TBtools extends JFrame{
    
    ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", locale);
    
    public static String Coding = "";
    
    
    public AdvancedJTabbedPane jtp;

    JMenuItem debugItem = new JMenuItem(debug);
    final OsType curOs = SystemCommander.getOsType();

   public JMenu pluginDevMenu = new JMenu("Plugin");

    private void runCreateShortcut(String classPath) {
        String prompt = rb.containsKey("shortcut.name.prompt") ? rb.getString("shortcut.name.prompt") : "Give it a Name:";
        String shortcutName = JOptionPane.showInputDialog(this, prompt);

        if (shortcutName == null || shortcutName.trim().isEmpty()) {
            return;
        }

        shortcutName = shortcutName.trim();
        String jarPath = getJarPathForShortcut();
        
        if (jarPath == null) {
            String msg = rb.containsKey("shortcut.error.path") ? rb.getString("shortcut.error.path") : "TBtools installation not found, cannot create shortcut.";
            JOptionPane.showMessageDialog(this, msg, "", JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            String curJava = FindJREPath.fetchJavaExe();
            if (curOs == OsType.Windows) {
                // Windows 使用 javaw.exe (无控制台窗口)
                if (curJava.endsWith(".exe")) {
                    curJava = curJava.replaceFirst(".exe$", "w.exe");
                } else {
                    curJava = curJava + "w";
                }
            }
            String arguments = "quickstart " + classPath;

            ShortcutCreator sc = new ShortcutCreator();
            ShortcutCreator.Result res = sc.process(curJava, jarPath, arguments, shortcutName);

            String shortcutExt = (curOs == OsType.Windows) ? ".lnk" :
                                 (curOs == OsType.Mac) ? ".command" : ".desktop";

            if (res == ShortcutCreator.Result.SUCCESS) {
                String okMsg = rb.containsKey("shortcut.created") ? rb.getString("shortcut.created") : "Desktop shortcut created: ";
                // 支持 MessageFormat 占位符，若资源里是 "{0}"
                if (okMsg.contains("{0}")) {
                    okMsg = okMsg.replace("{0}", shortcutName + shortcutExt);
                } else {
                    okMsg = okMsg + shortcutName + shortcutExt;
                }
                JOptionPane.showMessageDialog(this, okMsg, "", JOptionPane.INFORMATION_MESSAGE);
            } else {
                String errKey = "shortcut.error.creation";
                if (res == ShortcutCreator.Result.DESKTOP_PATH_ERROR) errKey = "shortcut.error.desktop";
                else if (res == ShortcutCreator.Result.PATH_VALIDATION_ERROR) errKey = "shortcut.error.path";
                String errMsg = rb.containsKey(errKey) ? rb.getString(errKey) : "Error creating shortcut.";
                JOptionPane.showMessageDialog(this, errMsg, "", JOptionPane.WARNING_MESSAGE);
            }

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
            String errMsg = rb.containsKey("shortcut.error.creation") ? rb.getString("shortcut.error.creation") : "Error creating shortcut.";
            JOptionPane.showMessageDialog(this, errMsg + " " + (ex.getMessage() != null ? ex.getMessage() : ""), "", JOptionPane.WARNING_MESSAGE);
        }
    }

    
    private void addPluginToJMenu(File curFile, JMenuItem curItem) throws IOException {
        if (new File(curFile, "MenuConfig.ini").exists()) {
            String[] menuConfig = FileUtils.fileToString(new File(curFile, "MenuConfig.ini")).split("\t");
            for (int k = 0; k < menuConfig.length; k++) {
                menuConfig[k] = menuConfig[k].replaceAll("[\\r\\n]+","").trim();
            }
            JMenu curJMenu = pluginDevMenu;
            
            for (int i = 0; i < menuConfig.length; i++) {
                boolean foundSubMenu = false;
                for (int j = 0; j < curJMenu.getItemCount(); j++) {
                    JMenuItem ji = (JMenuItem) curJMenu.getItem(j);
                    if(ji != null && ji.getText().equals(menuConfig[i]) ){
                        foundSubMenu = true;
                        if (i == menuConfig.length - 1) {
                            (ji).add(curItem);
                        }else{
                            curJMenu = (JMenu) ji;
                        }
                        break;
                    }
                }
                    
                if (!foundSubMenu) {
                    JMenu iterMenu = new JMenu(menuConfig[i]);
                    curJMenu.add(iterMenu);
                    if (i == menuConfig.length - 1) {
                        iterMenu.add(curItem);
                    }else{
                        curJMenu = iterMenu;
                    }
                }
            }
        } else {
            pluginDevMenu.add(curItem);
        }
    }
    
        public static String formatChinese(String s){
        try {
            return new String(s.getBytes(), Coding);
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return s;
    }

    public static Pattern invisibleCharPattern = Pattern.compile("^[^\\p{Graph}]*(.*?)[^\\p{Graph}]*$");
    public static String trimInvisibleChar(String inString){
        Matcher curMatcher = invisibleCharPattern.matcher(inString);
        if(curMatcher.matches()){
            return curMatcher.group(1);
        }
        return inString;
    }

    
    public void update(File newJar) throws IOException, InterruptedException, URISyntaxException {
        String pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        File jarFile = new File(pathToJar);
        File jarDir = jarFile.getParentFile();
        boolean ok = false;
        
        if(jarDir.canWrite()){
            try {
                SystemCommander sc = new SystemCommander();
                if(sc.getCurOs()==OsType.Windows){

                    CopyFileUtil.copyFile(newJar.getAbsolutePath(), new File(jarDir, "new.jar").getAbsolutePath(), true);
                    FileWriter fw = new FileWriter(new File(jarDir, "update.bat"));
                    fw.write("ping 127.0.0.1 -n 5 & move new.jar " + jarFile.getName() + "&msg %username% /time:10 \"Update Finished\"\n");
                    fw.close();
                    ArrayList<String> cmdArr = new ArrayList<>();
                    cmdArr.add("update.bat");
                    sc.setWinCommandsArr(cmdArr);
                    
                    sc.excuteCommandsAndOutputMergedStd(jarDir.getAbsolutePath(), false);
                    System.exit(0);
                }else{
                    FileWriter fw = new FileWriter(new File(jarDir, "update.sh"));
                    if(sc.getCurOs()==OsType.Mac){
                        fw.write("sleep 5\n mv new.jar " + jarFile.getName() + "\nosascript -e 'tell app \"System Events\" to display dialog \"Update Finished\"' \n");
                    }else{
                        fw.write("sleep 5\n mv new.jar " + jarFile.getName() + "\n");
                    }
                    fw.close();
                    ArrayList<String> cmdArr = new ArrayList<>();
                    cmdArr.add("sh update.sh");               
                    sc.setCrossPlatformCommand(cmdArr);
                    sc.excuteCommandsAndOutputMergedStd(jarDir.getAbsolutePath(), false);
                    System.exit(0);
                }
                ok =true;
            } catch (IOException ex) {
                ok =false;
            } catch (InterruptedException ex) {
                ok = false;
            }
        }
        if(!ok){
            System.err.println("Permission Denied.\nCan't write into root directory.\nPlease make sure you have writable permission at ["+jarDir+"].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
            System.err.println("Now we switch to place the latest TBtools in home directory.");
            CopyFileUtil.copyFile(newJar.getAbsolutePath(), new File(USERHOME(), "TBtools_JRE1.6.jar").getAbsolutePath(), true);
            JOptionPane.showMessageDialog(null, "Now we need to restart TBtools.");
        }
    }
    
    public void BrowseLinks(String inUrl, String tabTitle) {
        BrowseLinks(inUrl, tabTitle, false);
    }

    public void BrowseLinks(String inUrl, String tabTitle, boolean newDialog) {
        try {
            Class.forName("com.teamdev.jxbrowser.view.swing.BrowserView");
            if (newDialog) {
                JPanel curJPanel = new WebGuiJPanel(inUrl, false);
                JDialog curJd = new JDialog(this);
                curJd.setTitle(tabTitle);
                curJd.setLayout(new BorderLayout());
                curJd.add(curJPanel, BorderLayout.CENTER);
                curJd.pack();
                curJd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                showWindowCenteredOnPrimary(curJd);
            } else {
                JPanel curJPanel = new WebGuiJPanel(inUrl);
                jtp.addTab(tabTitle, curJPanel);
                jtp.setSelectedComponent(curJPanel);
                pack();
            }
        } catch (ClassNotFoundException ce) {
            defaultBrowseLink(inUrl);
        }
    }
        
    
    public void clickDebugLogItem(){
        debugItem.doClick();
    }
    
    public NorvavoDownloadUtils.DownloadStatus downloadTbtoolsJre16JarTmpFromNorvavo() {
        final String shareUrl = "https://share.norvavo.com/s/SxWg0G19";
        final String fileName = "TBtools_JRE1.6.jar";

        final File homeDir;
        try {
            homeDir = USERHOME();
        } catch (Exception e) {
            DevTools.recordLog("Norvavo download failed: cannot resolve USERHOME. " + e.getMessage());
            return NorvavoDownloadUtils.DownloadStatus.OTHER;
        }

        File downloadingFlag = new File(homeDir, "downloading");
        File tmpJar = new File(homeDir, "TBtools_JRE1.6.jar.tmp");

        try {
            if (tmpJar.exists()) {
                if (!tmpJar.delete()) {
                    DevTools.recordLog("Norvavo download: failed to delete old tmp file: " + tmpJar.getAbsolutePath());
                }
            }

            // Best-effort flag file: if it can't be created, still attempt to download.
            if (!downloadingFlag.exists()) {
                try {
                    downloadingFlag.createNewFile();
                } catch (IOException ioe) {
                    DevTools.recordLog("Norvavo download: failed to create downloading flag: " + ioe.getMessage());
                }
            }

            DevTools.recordLog("Norvavo download start: https://share.norvavo.com/s/SxWg0G19  name=\"TBtools_JRE1.6.jar\"  out="
                    + tmpJar.getAbsolutePath());

            final AtomicInteger lastPercentLogged = new AtomicInteger(-1);
            DownloadProgressListener listener = new DownloadProgressListener() {
                @Override
                public void onStart(long totalBytes) {
                    if (totalBytes > 0) {
                        DevTools.recordLog("Norvavo download: total bytes = " + totalBytes);
                    } else {
                        DevTools.recordLog("Norvavo download: total bytes unknown.");
                    }
                }

                @Override
                public void onProgress(long writtenBytes, long totalBytes) {
                    if (totalBytes > 0) {
                        int percent = (int) (writtenBytes * 100 / totalBytes);
                        int prev = lastPercentLogged.get();
                        if (percent == 100 || (percent >= 0 && (prev < 0 || percent - prev >= 5))) {
                            if (lastPercentLogged.compareAndSet(prev, percent)) {
                                DevTools.recordLog("Norvavo download progress: " + percent + "%");
                            }
                        }
                    } else {
                        int mb = (int) (writtenBytes / (1024 * 1024));
                        int prev = lastPercentLogged.get();
                        if (mb >= 0 && (prev < 0 || mb - prev >= 20)) {
                            if (lastPercentLogged.compareAndSet(prev, mb)) {
                                DevTools.recordLog("Norvavo download progress: " + mb + "MB");
                            }
                        }
                    }
                }

                @Override
                public void onComplete() {
                    DevTools.recordLog("Norvavo download: completed.");
                }
            };

            NorvavoDownloadUtils.DownloadStatus status = NorvavoDownloadUtils.norvavoDownload(
                    shareUrl,
                    fileName,
                    tmpJar.toPath(),
                    listener
            );

            if (status != NorvavoDownloadUtils.DownloadStatus.SUCCESS) {
                DevTools.recordLog("Norvavo download failed: status=" + status);
                if (tmpJar.exists() && !tmpJar.delete()) {
                    DevTools.recordLog("Norvavo download: failed to delete tmp after failure: " + tmpJar.getAbsolutePath());
                }
                return status;
            }

            if (!tmpJar.exists() || tmpJar.length() <= 0) {
                DevTools.recordLog("Norvavo download: finished but tmp file is missing/empty.");
                if (tmpJar.exists()) tmpJar.delete();
                return NorvavoDownloadUtils.DownloadStatus.FAILED;
            }

            DevTools.recordLog("Norvavo download success: tmp size=" + tmpJar.length());
            return NorvavoDownloadUtils.DownloadStatus.SUCCESS;
        } catch (Throwable t) {
            DevTools.recordLog("Norvavo download exception: " + t.getClass().getName()
                    + (t.getMessage() == null ? "" : (": " + t.getMessage())));
            if (tmpJar.exists()) {
                tmpJar.delete();
            }
            return NorvavoDownloadUtils.DownloadStatus.OTHER;
        } finally {
            try {
                if (downloadingFlag.exists()) {
                    downloadingFlag.delete();
                }
            } catch (Throwable ignore) {
            }
        }
    }

    private void centerOnPrimaryScreen(Window window) {
        if (window == null) {
            return;
        }
        Rectangle primaryBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
                .getBounds();
        int x = primaryBounds.x + Math.max(0, (primaryBounds.width - window.getWidth()) / 2);
        int y = primaryBounds.y + Math.max(0, (primaryBounds.height - window.getHeight()) / 2);
        window.setLocation(x, y);
    }

    private void showWindowCenteredOnPrimary(Window window) {
        if (window == null) {
            return;
        }
        centerOnPrimaryScreen(window);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                centerOnPrimaryScreen(window);
            }
        });
        window.setVisible(true);
    }

    /**
     * Opens the Norvavo download dialog centered on the primary screen.
     */
    private void showNorvavoDownloadDialog() {
        try {
            DownloadDialog d = new DownloadDialog(this);
            showWindowCenteredOnPrimary(d);
        } catch (Throwable t) {
            String msg = t.getClass().getName() + (t.getMessage() == null ? "" : (": " + t.getMessage()));
            JOptionPane.showMessageDialog(
                    this,
                    "Unable to open the Norvavo download dialog.\n"
                            + "Please make sure `J:\\\\ClaudeCodeDev\\\\feijipan\\\\build\\\\jar\\\\feijipan-downloader.jar` is on the classpath.\n"
                            + msg,
                    "Norvavo Download",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    public void defaultBrowseLink(String inUrl){
        try {
            System.out.println("JBrowser Not Available. Use Local WebBrowser.");
            URL link = new URL(inUrl);
            Desktop.getDesktop().browse(link.toURI());
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(AboutPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException | MalformedURLException ex) {
            java.util.logging.Logger.getLogger(AboutPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(AboutPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void showJPanel(String panelTitle, JPanel inPanel){
        jtp.addTab(panelTitle, inPanel);
        jtp.setSelectedComponent(inPanel);
        if (panelTitle != null) {
            trackFeatureUsage("showJPanel:" + panelTitle, panelTitle, "special");
        }
        this.pack();
    }
    
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, FileNotFoundException, InterruptedException, URISyntaxException, IOException, FontFormatException {
        open();
    }
}
