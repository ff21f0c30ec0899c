package brasalor.GUIexcutors;

import GUIbeans.RunningLogDialog;
import Plugin.PluginUtils;
import brasalor.analytics.UsageTrackerService;
import brasalor.bioDoer.FileUtils.ZipTools2;
import brasalor.rpc.RpcServer;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import sybeLia.CommandExecutor;
import sybeLia.CopyFileUtil;
import sybeLia.CurrTime;
import sybeLia.DeleteFileUtil;
import sybeLia.DevTools;
import sybeLia.FindFileUtil;
import sybeLia.GUItools.BrowseFileLocation;
import sybeLia.GUItools.PopupNotice;
import sybeLia.SystemCommander;

public class TBtools extends JFrame {

    public File pluginDir = new File(TBtools.USERHOME(), ".Plugin");
    /**
     * The "lang" system property picks the UI locale; without it, en_US is used for the resource
     * bundle below.
     */
    public static Locale locale = System.getProperty("lang") == null ? new Locale("en", "US") : new Locale(System.getProperty("lang"));
    ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", TBtools.locale);

    /*
    Versions and debugs
     */
    public static boolean debugMode = false;
    public static String curVersionNo = "2.466";
    public static  boolean isChinese = false;
    public static String Coding = "";
    public static Color blueColor = new Color(255, 206, 67);
    public static String officeURL = "http://203.0.113.10/";
    String titleAndVersion = rb.getString("titleAndVersion") + TBtools.curVersionNo;


    public AdvancedJTabbedPane jtp;
    private AboutPanel aboutPanel;
    private TBtoolTray tbt;
    boolean iconed = false;

    String debug = rb.getString("debug");
    JMenuItem debugItem = new JMenuItem(debug);
    private File logFile;
    RunningLogDialog runnningLog = null;
    boolean hasWarningNetworkFailed = false;
    public static String defaultFontName;

    public HashMap<String, JMenuItem> name2ItemMap = new HashMap<String, JMenuItem>();
    private JPopupMenu popupMenu = new JPopupMenu();
    private JTextField searchTextField = new JTextField(8);

    public static File userHome;
    public static TBtoolsConfig config;

    private static RpcServer rpcServer;
    private UsageTrackerService usageTrackerService;

    final SystemCommander.OsType curOs = SystemCommander.getOsType();
    private static TBtools theInstance;

    /**
     * The first call to any of these three getters creates the shared config; later calls reuse
     * it.
     */
    public static File USERHOME() throws IOException {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.HomeDir;
    }

    public static boolean J2D_D3D() {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.J2D_D3D;
    }

    public static float UI_SCALE() {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.uiScale;
    }

    /**
     * The tray icon is created on first use. Any Throwable, for example when the platform has no
     * tray, falls back to an 8-second popup. A null title shows as "TBtools", and newlines become
     * line breaks in the popup's HTML.
     */
    public void showTodoEmailTrayMessage(String title, String message, TrayIcon.MessageType type) {
        try {
            if (tbt == null) {
                tbt = new TBtoolTray(this);
            }
            tbt.showTrayMessage(title, message, type);
        } catch (Throwable t) {
            Logger.getLogger(TBtools.class.getName()).log(Level.FINE, null, t);
            String safeTitle = title != null ? title : "TBtools";
            String safeMsg = message != null ? message : "";
            PopupNotice.showRoundedPopup(
                    "<html><b>" + safeTitle + "</b><br/>" + safeMsg.replace("\n", "<br/>") + "</html>",
                    8000);
        }
    }

    public void exitApplication() {
        try {
            // A pending "TBtools_JRE1.6.jar.tmp" is applied only when no "downloading" marker
            // exists, so a half-finished download is not applied.
            if (!new File(TBtools.USERHOME(), "downloading").exists() && new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar.tmp").exists()) {
                aboutPanel.update(new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar.tmp"));
            }
            // Errors from stopping the RPC server are ignored so that usage flushing and the exit
            // still run.
            if (rpcServer != null) {
                try {
                    rpcServer.stop();
                } catch (Exception ignore) {
                }
                rpcServer = null;
            }
            if (usageTrackerService != null) {
                usageTrackerService.flushNow();
            }
            // This is reached only if the steps above throw nothing. If one of the caught
            // exceptions is thrown, it is logged and the process keeps running.
            System.exit(0);
        } catch (IOException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void runningReport() throws IOException, InterruptedException, AWTException {
        String charset = System.getProperty("sun.jnu.encoding");
        if (charset == null) {
            charset = "UTF-8";
        }
        // The report is always written to Desktop/TBtools.Report.html in the user's home,
        // replacing any earlier report.
        File reportHtml = new File(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "TBtools.Report.html");
        BufferedWriter bw = new BufferedWriter(new FileWriter(reportHtml));
        bw.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\"></head><body><h1>TBtools Running Report</h1><p>Generated Time:" + CurrTime.fetchPretty() + "</p><p>Current OS:" + System.getProperty("os.name") + "</p><p>Current User:" + System.getProperty("user.name") + "</p>");
        bw.write("<h2>Procedure Record</h2>");
        Container content = this.getContentPane();
        // First image: the window content painted off-screen at the frame's current size. Second
        // image: the whole primary screen.
        BufferedImage img = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = img.createGraphics();
        content.printAll(g2d);
        File f = File.createTempFile("TBtools", ".png");

        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        g2d.dispose();
        // Each PNG is embedded as a base64 data URI, so the temp file is deleted right after it is
        // read.
        bw.write("<img src=\"data:image/png;base64," + Base64Convert.GetImageStr(f.getAbsolutePath()) + "\">");
        f.delete();

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Robot robot = new Robot();
        BufferedImage image = robot.createScreenCapture(new Rectangle(0, 0, d.width, d.height));
        File f1 = File.createTempFile("TBtools", ".png");

        try {
            ImageIO.write(image, "png", f1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bw.write("<img src=\"data:image/png;base64," + Base64Convert.GetImageStr(f1.getAbsolutePath()) + "\">");
        f1.delete();

        bw.write("<h2>Running Log</h2>");
        String inLine;
        // Every line of the running log is copied as-is, with a break tag after each one.
        BufferedReader br = new BufferedReader(new FileReader(logFile));

        while ((inLine = br.readLine()) != null) {
            bw.write(inLine);
            bw.write("</br>");
        }

        br.close();
        bw.write("</body></html>");
        bw.close();
        BrowseFileLocation.browse(reportHtml);
        JOptionPane.showMessageDialog(null, "Send the Generated Report Html to Your Friends for Help!\n[" + reportHtml.getAbsolutePath() + "]");
    }

    /** 插件根目录下是否存在可被收集的 jar（顶层或常见 lib 子目录） */
    private static boolean hasJarInDir(File d) {
        // Only the directory itself and its "lib" or "libs" child are searched, one level deep.
        // The ".jar" suffix is matched case-insensitively.
        if (d == null || !d.isDirectory()) {
            return false;
        }
        File[] j = d.listFiles(pathname -> pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar"));
        if (j != null && j.length > 0) {
            return true;
        }
        for (String lib : new String[]{"lib", "libs"}) {
            File libDir = new File(d, lib);
            if (libDir.isDirectory()) {
                File[] j2 = libDir.listFiles(pathname -> pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar"));
                if (j2 != null && j2.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** ZIP 内插件根目录列表：dir 直接含 jar，或 dir 的子目录含 jar */
    private static List<File> getPluginRootDirs(File dir) {
        // If dir itself holds a jar, only dir is returned and its subdirectories are not scanned.
        // Otherwise each subdirectory that passes hasJarInDir is a root. Example: a/x.jar and
        // b/lib/y.jar give [a, b], and a lone top-level z.jar gives [dir].
        List<File> roots = new ArrayList<>();
        if (dir == null || !dir.isDirectory()) return roots;
        File[] jars = dir.listFiles(pathname -> pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar"));
        if (jars != null && jars.length > 0) {
            roots.add(dir);
            return roots;
        }
        File[] subdirs = dir.listFiles(File::isDirectory);
        if (subdirs != null) {
            for (File sub : subdirs) {
                if (hasJarInDir(sub)) {
                    roots.add(sub);
                }
            }
        }
        return roots;
    }

    /**
     * Install a plugin : Could be Zip file contain many independent plugins, or a Single Plugin File
     */
    public boolean installPlugin(File selectedFile) throws HeadlessException, IOException {
        // Returns false when the extension is rejected or when installation reaches the refresh
        // step. Returns true on every other abort, after a dialog has been shown.
        System.err.println("Install...." + selectedFile.getAbsolutePath());
        // This snapshot of the plugin directory's entries lets the refresh step register only
        // directories that appear during this call.
        HashSet<File> preFileArr = new HashSet<>();
        // The extension test is case-sensitive, unlike the jar scans above.
        if (selectedFile.getName().endsWith(".zip") || selectedFile.getName().endsWith(".plugin") || selectedFile.getName().endsWith(".jar")) {

        } else {
            JOptionPane.showMessageDialog(null, "Only .jar or .zip files are accepted.");
            return false;
        }
        if (pluginDir.exists()) {
            preFileArr.addAll(Arrays.asList(pluginDir.listFiles()));
            if (!pluginDir.canWrite()) {
                JOptionPane.showMessageDialog(null, "Permission Denied.\nCan't install plugin.\nPlease make sure you have writable permission at [" + pluginDir + "].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
                return true;
            }
        } else {
            // mkdir creates only the last path level; any failure is reported as a permission
            // problem.
            boolean isWrittable = pluginDir.mkdir();
            if (!isWrittable) {
                try {
                    JOptionPane.showMessageDialog(null, "Permission Denied.\nCan't create a plugin directory.\nPlease make sure you have writable permission at [" + TBtools.USERHOME() + "].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
                return true;
            }
        }

        //unzip selected file
        if (selectedFile.getName().endsWith(".zip")) {
            // The ZIP is extracted twice: once into this temp dir for validation, then into the
            // plugin directory only after validation passes. The finally block removes the temp
            // dir, even on an early return.
            File tmpInstallDir = Files.createTempDirectory("tmpPluginUnzip").toFile();
            try {
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), tmpInstallDir.getAbsolutePath());
                ArrayList<File> pluginFileArr = new ArrayList<>();
                FindFileUtil.findFiles(tmpInstallDir.getAbsolutePath(), "*.plugin", pluginFileArr);
                for (File curPluginFile : pluginFileArr) {
                    DevTools.recordLog("Found Plugin File:" + curPluginFile.getAbsolutePath());
                }

                // 无论有无 .plugin，都先按插件规范验证需要安装的目录，不通过则中止安装
                List<File> tmpPluginCheckDirs = new ArrayList<>();
                String validationError = null;
                if (pluginFileArr.isEmpty()) {
                    List<File> roots = getPluginRootDirs(tmpInstallDir);
                    if (roots.isEmpty()) {
                        validationError = "ZIP contains no valid plugin structure (no directory with .jar).";
                    } else if (roots.size() == 1 && roots.get(0).equals(tmpInstallDir)) {
                        validationError = "ZIP root contains .jar directly; TBtools loads plugins from subdirectories only. Put the plugin in one subfolder inside the ZIP.";
                    } else {
                        for (File root : roots) {
                            String err = PluginUtils.validatePluginDir(root);
                            if (err != null) {
                                validationError = "[" + root.getName() + "] " + err;
                                break;
                            }
                        }
                    }
                    if (validationError != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + validationError + "\nInstall aborted.");
                        return true;
                    }
                    ZipTools2.unzipFile(selectedFile.getAbsolutePath(), pluginDir.getAbsolutePath());
                } else {
                    // 有 .plugin 的 ZIP：先解压每个 .plugin 到临时目录并验证，不通过则中止
                    SystemCommander.OsType curOs = SystemCommander.getOsType();
                    for (File curPluginFile : pluginFileArr) {
                        String fullPath = curPluginFile.getAbsolutePath();
                        // The temp-dir prefix is cut off so that only the path inside the ZIP is
                        // tested for "window" or "macos". Example:
                        // "/tmp/tmpPluginUnzip123/win/a.plugin" becomes "/win/a.plugin".
                        fullPath = fullPath.substring(tmpInstallDir.getAbsolutePath().length());
                        // Packages for another OS are skipped here, just as they are skipped when
                        // installing below, so they are never validated.
                        if (fullPath.toLowerCase().contains("window") && curOs != SystemCommander.OsType.Windows) continue;
                        if (fullPath.toLowerCase().contains("macos") && curOs != SystemCommander.OsType.Mac) continue;
                        File tmpCheck = Files.createTempDirectory("tmpPluginCheck").toFile();
                        tmpPluginCheckDirs.add(tmpCheck);
                        ZipTools2.unzipFile(curPluginFile.getAbsolutePath(), tmpCheck.getAbsolutePath());
                        List<File> roots = getPluginRootDirs(tmpCheck);
                        if (roots.isEmpty()) {
                            validationError = "No valid plugin structure in " + curPluginFile.getName();
                            break;
                        }
                        for (File root : roots) {
                            String err = PluginUtils.validatePluginDir(root);
                            if (err != null) {
                                validationError = "[" + curPluginFile.getName() + "] " + err;
                                break;
                            }
                        }
                        if (validationError != null) break;
                    }
                    if (validationError != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + validationError + "\nInstall aborted.");
                        // On failure, every check dir created so far is removed before returning.
                        for (File t : tmpPluginCheckDirs) DeleteFileUtil.deleteDirectory(t.getAbsolutePath());
                        DeleteFileUtil.deleteDirectory(tmpInstallDir.getAbsolutePath());
                        return true;
                    }
                    // Installation begins only after every applicable .plugin has passed
                    // validation. A path containing "window" installs only on Windows, "macos"
                    // only on Mac, and any other path on every OS.
                    for (File curPluginFile : pluginFileArr) {
                        String fullPath = curPluginFile.getAbsolutePath();
                        fullPath = fullPath.substring(tmpInstallDir.getAbsolutePath().length());
                        System.err.println("Test curPluginFile for installation:" + fullPath + ":" + curPluginFile.getName());
                        if (fullPath.toLowerCase().contains("window")) {
                            if (curOs == SystemCommander.OsType.Windows) {
                                DevTools.recordLog("Detect Windows Plugin... Install it.");
                                ZipTools2.unzipFile(curPluginFile.getAbsolutePath(), pluginDir.getAbsolutePath());
                            }
                        } else if (fullPath.toLowerCase().contains("macos")) {
                            if (curOs == SystemCommander.OsType.Mac) {
                                DevTools.recordLog("Detect Windows Plugin... Install it.");
                                ZipTools2.unzipFile(curPluginFile.getAbsolutePath(), pluginDir.getAbsolutePath());
                            }
                        } else {
                            ZipTools2.unzipFile(curPluginFile.getAbsolutePath(), pluginDir.getAbsolutePath());
                        }
                    }
                    for (File t : tmpPluginCheckDirs) DeleteFileUtil.deleteDirectory(t.getAbsolutePath());
                }
            }
            finally {
                DeleteFileUtil.deleteDirectory(tmpInstallDir.getAbsolutePath());
            }
        } else if (selectedFile.getName().endsWith(".plugin")) {
            // 单个 .plugin：解压到临时目录，按插件规范验证，通过后再解压到 .Plugin
            File tmpInstallDir = Files.createTempDirectory("tmpPluginUnzip").toFile();
            try {
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), tmpInstallDir.getAbsolutePath());
                List<File> roots = getPluginRootDirs(tmpInstallDir);
                if (roots.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Plugin validation failed: no valid plugin structure (no .jar found).\nInstall aborted.");
                    return true;
                }
                // As with a ZIP, a .plugin whose jars sit at its root is refused.
                if (roots.size() == 1 && roots.get(0).equals(tmpInstallDir)) {
                    JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n.plugin root contains .jar directly; TBtools loads from subdirectories only. Put the plugin in one subfolder.\nInstall aborted.");
                    return true;
                }
                for (File root : roots) {
                    String err = PluginUtils.validatePluginDir(root);
                    if (err != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + err + "\nInstall aborted.");
                        return true;
                    }
                }
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), pluginDir.getAbsolutePath());
            } finally {
                DeleteFileUtil.deleteDirectory(tmpInstallDir.getAbsolutePath());
            }
        } else {
            // Strips the 4-character ".jar" suffix: "Foo.jar" gives the folder "Foo".
            String baseName = selectedFile.getName().substring(0, selectedFile.getName().length() - 4);
            File directJarDir = new File(pluginDir, baseName);
            if (!directJarDir.exists()) {
                File tmpDir = Files.createTempDirectory("tmpPluginJar").toFile();
                try {
                    // The jar is validated inside a temp subfolder with the same name and layout
                    // it will have once installed.
                    File tmpSubDir = new File(tmpDir, baseName);
                    tmpSubDir.mkdir();
                    CopyFileUtil.copyFile(selectedFile.getAbsolutePath(), tmpSubDir.getAbsolutePath() + File.separator + selectedFile.getName(), true);
                    String err = PluginUtils.validatePluginDir(tmpSubDir);
                    if (err != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + err + "\nInstall aborted.");
                        return true;
                    }
                    // The plugin folder is created only after validation, so a rejected jar leaves
                    // nothing behind in the plugin directory.
                    boolean writtable = directJarDir.mkdir();
                    if (!writtable) {
                        JOptionPane.showMessageDialog(null, "Permission Denied.\nCan't create a plugin sub-directory.\nPlease make sure you have writable permission at [" + pluginDir + "].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
                        return true;
                    }
                    CopyFileUtil.copyFile(selectedFile.getAbsolutePath(), directJarDir.getAbsolutePath() + File.separator + selectedFile.getName(), true);
                } finally {
                    DeleteFileUtil.deleteDirectory(tmpDir.getAbsolutePath());
                }
            } else {
                // Execution still falls through to the refresh step, which finds no new directory.
                JOptionPane.showMessageDialog(null, "Plugin already installled. \nPlease delete it via Rigit-click on Mouse while Pressing Ctrl. \nAnd try to install again.");
            }
        }
        //refresh installed plugins
        for (File curFile : pluginDir.listFiles()) {
            // Only directories absent from the snapshot are loaded. Directories that already
            // existed and were overwritten by the extraction are not re-registered.
            if (!preFileArr.contains(curFile) && curFile.isDirectory()) {
                try {
                    // Element 0 is used as the plugin's display name and element 1 as its panel.
                    Object[] nameAndPanel = PluginUtils.readPluginDirJAR(curFile);
                    String pluginName = (String) nameAndPanel[0];
                    JPanel pluginPanel = (JPanel) nameAndPanel[1];
                    JMenuItem curItem = new JMenuItem(pluginName);
                    curItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The click handler captures this plugin's panel. Each click adds it
                            // as a tab, creates a shortcut, selects the tab and records usage.
                            jtp.addTab(pluginName, pluginPanel);
                            try {
                                createShortCutLnk(pluginPanel, CommandExecutor.prettyFilePath(curFile));
                            } catch (IOException ex) {
                                Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            jtp.setSelectedComponent(pluginPanel);
                            trackFeatureUsage(pluginFeatureKey(curFile), pluginName, "plugin");
                            pack();
                        }

                    });
                    // The menu is keyed by the normalized name, so a plugin with the same
                    // normalized name replaces the earlier entry.
                    name2ItemMap.put(normalizeMenuDisplayName(pluginName), curItem);
                    addPluginToJMenu(curFile, curItem);
                    pack();
                    JOptionPane.showMessageDialog(null, "Plugin [" + pluginName + "] Installed.");
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchMethodException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InstantiationException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (MalformedURLException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return false;
    }

}
