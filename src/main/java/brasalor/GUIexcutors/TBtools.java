/*
 * Main application window: a JFrame whose tab pane hosts tools opened from a large menu bar. Most
 * menu items name a JPanel class that is built by reflection when clicked and shown as a new tab.
 * Plugins live in a .Plugin folder under the configured home; installPlugin validates and unpacks
 * them, and they appear under a Plugin submenu. Every menu item is indexed by its normalized label
 * in name2ItemMap, which feeds the search popup, the quick-access lists and openToolByDisplayName.
 * The private constructor builds everything in a fixed order (config, usage tracker, temp and log
 * folders, RPC server, menus, localization, index, window handlers) and is reached once through
 * createInstance.
 */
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
import java.awt.FontFormatException;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.JMenu;
import javax.swing.UnsupportedLookAndFeelException;
import GUIbeans.TextCatchAction;
import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;
import net.java.balloontip.utils.TimingUtils;
import Games.GreedySnake.GreedySnakeMainWindows;
import Games.LianLianKan;
import Games.Tetris.Tetris;
import Icons.ManualIcon.OntopIcon;
import Icons.ManualIcon.PackIcon;
import Icons.ManualIcon.searchIcon;
import Plugin.HardwareInfo;
import CalraBex.LicenserDemo.LicenseUtils;
import solvovia.MainFrame;
import gartafen.gui.GartaFenGUISimple;
import brasalor.BrasaLor;
import brasalor.GUIexcutors.CommonTools.UpdateFilePanel;
import brasalor.GUIexcutors.TableManipulatorGUI.BigTableViewer;
import brasalor.GUIexcutors.WebGuiApp.PipelineProcess.PipelineEditor;
import brasalor.TodoList.TodoEmailScheduler;
import brasalor.analytics.UsageStatsStorage;
import brasalor.bioDoer.DependencyCheck.DependencyChecker;
import brasalor.bioDoer.DependencyCheck.PathCheckReport;
import brasalor.bioDoer.DependencyCheck.TBtoolsExternalToolsPathCheck;
import brasalor.bioDoer.GarteRoToolkit.VelraNexViz.VelraNexViz;
import brasalor.bioDoer.GarteRoToolkit.newickParser.TreeTreeTree.TreeTreeTreeControl;
import brasalor.rpc.config.RpcConfig;
import com.melvafen.extract.SimpleGenbankGUI;
import com.bralevik.BraleVikGUI;
import alvaria.SangerPeakVisualizerTBtoolsPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.UIManager;
import sybeLia.FindJREPath;
import sybeLia.GUItools.BigFileViewer;
import sybeLia.GUItools.ColorSelector;
import sybeLia.GUItools.GUItools;
import sybeLia.getProgramPath;
import Plugin.PluginStoreAdvanved;
import brasalor.bioWeb.AiChat.BioAnnoAppMode;
import java.awt.IllegalComponentStateException;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import brasalor.GUIexcutors.CommonTools.ShortcutCreator;
import brasalor.GUIexcutors.WebGuiApp.WebGuiJPanel;
import brasalor.bioDoer.FileUtils.FileUtils;
import com.norvavo.downloader.DownloadProgressListener;
import com.norvavo.downloader.NorvavoDownloadUtils;
import com.norvavo.downloader.demo.DownloadDialog;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import sybeLia.SystemCommander.OsType;

/**
 * Single-window application frame. The constructor is private and createInstance refuses a second
 * instance, so other code gets the frame through getInstance once construction has finished.
 */
public class TBtools extends JFrame {

    /**
     * A field initializer, so it runs before the constructor body and calls USERHOME(), which
     * builds a default config if none exists yet. The constructor later replaces config, but this
     * File keeps the home folder seen at initialization. Each subfolder of this folder is treated
     * as one plugin.
     */
    public File pluginDir = new File(TBtools.USERHOME(), ".Plugin");
    /**
     * Chosen once per JVM from the lang system property; for example -Dlang=fr gives new
     * Locale("fr"). Without the property, English (US) is used. The language item in the Misc menu
     * relaunches the JVM with -Dlang set to the default locale.
     */
    public static Locale locale = System.getProperty("lang") == null ? new Locale("en", "US") : new Locale(System.getProperty("lang"));
    /**
     * Per-instance bundle of UI strings for the chosen locale. getString throws
     * MissingResourceException for an absent key, so the shortcut code checks containsKey first
     * and falls back to English literals.
     */
    ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", TBtools.locale);

    /*
    Versions and debugs
     */
    public static boolean debugMode = false;
    /**
     * Version string that is appended to the window title and printed to stderr at startup.
     */
    public static String curVersionNo = "2.466";
    public static  boolean isChinese = false;
    /**
     * Charset name that formatChinese uses to re-decode a string's bytes. It must name a charset
     * Java supports; otherwise formatChinese logs the failure and returns its input.
     */
    public static String Coding = "";
    /**
     * Background color for the Generate Report button in the running-log dialog.
     */
    public static Color blueColor = new Color(255, 206, 67);
    public static String officeURL = "http://203.0.113.10/";
    /**
     * Field initializers run in textual order, so rb must stay declared above this line. Moving it
     * below would make this initializer read a null bundle.
     */
    String titleAndVersion = rb.getString("titleAndVersion") + TBtools.curVersionNo;


    /**
     * Tab container shared by every opener. addSubItem, plugin items, BrowseLinks, showJPanel and
     * the About, Update and plugin-store items all add their panel here and select it.
     */
    public AdvancedJTabbedPane jtp;
    /**
     * Created in the constructor. exitApplication calls update on it to apply a downloaded jar, so
     * it must exist before the user can exit.
     */
    private AboutPanel aboutPanel;
    /**
     * Tray wrapper, created on first use by the close handler or by showTodoEmailTrayMessage and
     * then reused by later calls.
     */
    private TBtoolTray tbt;
    boolean iconed = false;

    String debug = rb.getString("debug");
    /**
     * Menu item that opens the running-log dialog. Its listener is attached later in the
     * constructor, and clickDebugLogItem triggers it from code.
     */
    JMenuItem debugItem = new JMenuItem(debug);
    /**
     * Per-session log file in the writable log folder, marked deleteOnExit. The running-log dialog
     * is built on it, and runningReport copies its lines into the HTML report.
     */
    private File logFile;
    /**
     * Stays null when debugMode is on or when the class is loaded from a classes folder. In those
     * cases the debug menu item and clickDebugLogItem do nothing.
     */
    RunningLogDialog runnningLog = null;
    boolean hasWarningNetworkFailed = false;
    /**
     * Name of the look-and-feel's text-field font, captured at construction. It is used to re-font
     * the top-level menus and toolbar buttons after their texts are localized.
     */
    public static String defaultFontName;

    /**
     * Search index. Keys are labels with HTML tags removed, whitespace collapsed and trimmed, so
     * "<html> BLAST <b>GUI</b> </html>" is stored as "BLAST GUI". It is filled by the menu walk at
     * the end of the constructor and by installPlugin, and removePlugin deletes entries. When two
     * items normalize to the same key, the later put replaces the earlier item.
     */
    public HashMap<String, JMenuItem> name2ItemMap = new HashMap<String, JMenuItem>();
    /**
     * Popup that lists search hits below searchTextField. It is rebuilt on every key release and
     * hidden when an indexed item fires or when the field loses focus.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private JTextField searchTextField = new JTextField(8);

    public static File userHome;
    /**
     * Process-wide configuration. USERHOME, J2D_D3D and UI_SCALE build a default instance if they
     * are called before the constructor. The constructor then replaces it with a fresh instance
     * and installs the save callback.
     */
    public static TBtoolsConfig config;

    /**
     * Static so that exitApplication can stop it. It stays null when RPC is disabled, when the
     * port is busy, or when startup threw.
     */
    private static RpcServer rpcServer;
    /**
     * Null when the usage storage could not be created. Every method that uses it checks for null
     * first, so usage tracking and the frequency-based quick access simply turn off.
     */
    private UsageTrackerService usageTrackerService;

    /**
     * OS captured at construction. The memory-resize relaunch and the desktop-shortcut code branch
     * on it.
     */
    final SystemCommander.OsType curOs = SystemCommander.getOsType();
    /**
     * createInstance sets this only after the constructor returns. During construction,
     * hasInstance() is therefore false and getInstance() throws.
     */
    private static TBtools theInstance;

    /**
     * Returns the configured home folder and builds a default TBtoolsConfig on first use. Static
     * callers, such as field initializers, can reach this before the constructor runs.
     */
    public static File USERHOME() throws IOException {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.HomeDir;
    }

    /**
     * Same lazy-config pattern as USERHOME; returns the J2D_D3D flag from the config.
     */
    public static boolean J2D_D3D() {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.J2D_D3D;
    }

    /**
     * Same lazy-config pattern as USERHOME; returns the configured UI scale factor.
     */
    public static float UI_SCALE() {
        if (config == null) {
            config = new TBtoolsConfig();
        }
        return config.uiScale;
    }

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

    /**
     * Shuts the program down in order: apply a pending downloaded jar, stop the RPC server, flush
     * usage stats, then call System.exit(0). If the update step or USERHOME throws one of the
     * caught exceptions, the error is logged and the method returns without exiting.
     */
    public void exitApplication() {
        try {
            // The download method further down writes this tmp jar while the downloading flag
            // exists, and removes the flag in its finally block. A tmp jar with no flag is
            // therefore a finished download and is applied now; a download still in progress is
            // left alone.
            if (!new File(TBtools.USERHOME(), "downloading").exists() && new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar.tmp").exists()) {
                aboutPanel.update(new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar.tmp"));
            }
            // Stop failures are swallowed so they cannot block the exit. The field is cleared so a
            // second exit attempt does not try to stop the server again.
            if (rpcServer != null) {
                try {
                    rpcServer.stop();
                } catch (Exception ignore) {
                }
                rpcServer = null;
            }
            if (usageTrackerService != null) {
                // Called right before System.exit so the tracker can persist its counts while the
                // JVM is still running.
                usageTrackerService.flushNow();
            }
            System.exit(0);
        } catch (IOException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes TBtools.Report.html into the Desktop folder under user.home, overwriting any earlier
     * report. The page holds a header with time, OS and user name, a picture of this frame's
     * content, a screenshot of the primary screen, and every line of the session log. The method
     * then reveals the file and shows a hint dialog. An AWTException from Robot, where screen
     * capture is unavailable, propagates after the outer finally closes the partly written file.
     */
    public void runningReport() throws IOException, InterruptedException, AWTException {
        // The meta charset in the page header comes from the JVM's file-name encoding property, or
        // UTF-8 when that property is absent. FileWriter itself writes with the platform default
        // charset.
        String charset = System.getProperty("sun.jnu.encoding");
        if (charset == null) {
            charset = "UTF-8";
        }
        File reportHtml = new File(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "TBtools.Report.html");
        // The outer try/finally starting here closes the writer on every path, including the
        // exceptions from capture and log reading below.
        BufferedWriter bw = new BufferedWriter(new FileWriter(reportHtml));
        try {
        bw.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\"></head><body><h1>TBtools Running Report</h1><p>Generated Time:" + CurrTime.fetchPretty() + "</p><p>Current OS:" + System.getProperty("os.name") + "</p><p>Current User:" + System.getProperty("user.name") + "</p>");
        bw.write("<h2>Procedure Record</h2>");
        Container content = this.getContentPane();
        // The image is sized to the whole frame, while printAll paints only the content pane into
        // it.
        BufferedImage img = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = img.createGraphics();
        content.printAll(g2d);
        // Base64Convert.GetImageStr takes a file path, so each image goes through a temp PNG that
        // is deleted right after encoding. A failed ImageIO.write is only printed.
        File f = File.createTempFile("TBtools", ".png");

        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        g2d.dispose();
        // Images are embedded as base64 data URIs, so the single HTML file carries its pictures
        // and can be sent on its own.
        bw.write("<img src=\"data:image/png;base64," + Base64Convert.GetImageStr(f.getAbsolutePath()) + "\">");
        f.delete();

        // The capture rectangle starts at (0,0) and uses Toolkit's screen size, which covers the
        // primary screen.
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
        // Each log line is copied as-is, followed by a line-break tag. The inner finally closes
        // the reader, and the outer finally still closes the writer if reading fails.
        BufferedReader br = new BufferedReader(new FileReader(logFile));
        try {
            while ((inLine = br.readLine()) != null) {
                bw.write(inLine);
                bw.write("</br>");
            }
        } finally {
            br.close();
        }
        bw.write("</body></html>");
        } finally {
            bw.close();
        }
        // Runs only after the writer is closed, so the revealed file is complete.
        BrowseFileLocation.browse(reportHtml);
        JOptionPane.showMessageDialog(null, "Send the Generated Report Html to Your Friends for Help!\n[" + reportHtml.getAbsolutePath() + "]");
    }

    /** 插件根目录下是否存在可被收集的 jar（顶层或常见 lib 子目录） */
    private static boolean hasJarInDir(File d) {
        // Null or non-directory input gives false, and a listFiles failure (a null array) counts
        // as no jars. Example: Foo/lib/a.jar makes hasJarInDir(Foo) true, while Foo/sub/a.jar does
        // not, because only lib and libs are searched. Extension matching ignores case, so A.JAR
        // counts.
        if (d == null || !d.isDirectory()) {
            return false;
        }
        File[] jars = d.listFiles(pathname -> pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar"));
        if (jars != null && jars.length > 0) {
            return true;
        }
        for (String lib : new String[]{"lib", "libs"}) {
            File libDir = new File(d, lib);
            if (libDir.isDirectory()) {
                File[] libJars = libDir.listFiles(pathname -> pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar"));
                if (libJars != null && libJars.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** ZIP 内插件根目录列表：dir 直接含 jar，或 dir 的子目录含 jar */
    private static List<File> getPluginRootDirs(File dir) {
        // If dir itself holds a top-level jar, the result is just [dir] and its subfolders are
        // ignored. Otherwise each immediate subfolder that passes hasJarInDir is a root. Example:
        // tmp/A/a.jar, tmp/B/lib/b.jar and tmp/C/readme.txt give [A, B] in listFiles order;
        // tmp/lib/x.jar alone gives [lib]. Callers treat a result equal to [dir] as jars sitting
        // at the archive root.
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
        // Returns true for the aborts that come after the checks (permission problems and failed
        // validation). Returns false for a rejected file extension and after the final refresh
        // pass, including when a .jar plugin is already installed. implementPlugin's install
        // action uses true to skip its success log line.
        System.err.println("Install...." + selectedFile.getAbsolutePath());
        // Snapshot of the plugin folder before anything is unpacked. The refresh loop at the end
        // treats only directories missing from this set as new, so unpacking over an existing
        // plugin folder adds no menu item and shows no Installed message.
        HashSet<File> preFileArr = new HashSet<>();
        // The suffix check is case-sensitive, so names ending in .ZIP or .JAR go to the rejection
        // branch.
        if (selectedFile.getName().endsWith(".zip") || selectedFile.getName().endsWith(".plugin") || selectedFile.getName().endsWith(".jar")) {

        } else {
            JOptionPane.showMessageDialog(null, "Only .jar or .zip files are accepted.");
            return false;
        }
        // An existing plugin folder must be writable; otherwise the install stops before any file
        // is touched.
        if (pluginDir.exists()) {
            preFileArr.addAll(Arrays.asList(pluginDir.listFiles()));
            if (!pluginDir.canWrite()) {
                JOptionPane.showMessageDialog(null, "Permission Denied.\nCan't install plugin.\nPlease make sure you have writable permission at [" + pluginDir + "].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
                return true;
            }
        } else {
            // mkdir creates only the last level of the path, so this fails when the home folder
            // itself does not exist.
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
            // Zip branch. The archive is first unpacked into a throwaway folder for inspection
            // only. The finally block deletes that folder on every exit path, including the early
            // returns.
            File tmpInstallDir = Files.createTempDirectory("tmpPluginUnzip").toFile();
            try {
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), tmpInstallDir.getAbsolutePath());
                ArrayList<File> pluginFileArr = new ArrayList<>();
                // Nested .plugin archives decide which of two layouts applies. If there are none,
                // the zip holds plugin folders directly. If there is at least one, each .plugin is
                // itself an archive that is validated and installed separately.
                FindFileUtil.findFiles(tmpInstallDir.getAbsolutePath(), "*.plugin", pluginFileArr);
                for (File curPluginFile : pluginFileArr) {
                    DevTools.recordLog("Found Plugin File:" + curPluginFile.getAbsolutePath());
                }

                // 无论有无 .plugin，都先按插件规范验证需要安装的目录，不通过则中止安装
                List<File> tmpPluginCheckDirs = new ArrayList<>();
                String validationError = null;
                // Plain-zip layout. A zip holding Foo/foo.jar gives root Foo, which then goes to
                // spec validation. A zip with foo.jar at its root gives roots [tmpInstallDir] and
                // is rejected. A zip with no reachable jar gives no roots and is rejected.
                if (pluginFileArr.isEmpty()) {
                    List<File> roots = getPluginRootDirs(tmpInstallDir);
                    if (roots.isEmpty()) {
                        validationError = "ZIP contains no valid plugin structure (no directory with .jar).";
                    } else if (roots.size() == 1 && roots.get(0).equals(tmpInstallDir)) {
                        validationError = "ZIP root contains .jar directly; TBtools loads plugins from subdirectories only. Put the plugin in one subfolder inside the ZIP.";
                    } else {
                        // Validation stops at the first root that PluginUtils rejects, and that
                        // root's folder name is put in front of the message.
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
                    // After validation, the original zip (not the temp copy) is unpacked a second
                    // time, straight into the plugin folder.
                    ZipTools2.unzipFile(selectedFile.getAbsolutePath(), pluginDir.getAbsolutePath());
                } else {
                    // 有 .plugin 的 ZIP：先解压每个 .plugin 到临时目录并验证，不通过则中止
                    SystemCommander.OsType curOs = SystemCommander.getOsType();
                    for (File curPluginFile : pluginFileArr) {
                        String fullPath = curPluginFile.getAbsolutePath();
                        // Path relative to the temp folder, so the OS markers below are matched
                        // only against names inside the archive. The match is a lowercase
                        // substring test: "/Windows_x64/Foo.plugin" contains "window", and
                        // "/MacOS/Bar.plugin" contains "macos".
                        fullPath = fullPath.substring(tmpInstallDir.getAbsolutePath().length());
                        // Archives marked for another OS are skipped during validation too, so a
                        // broken plugin for a different platform does not block installing the
                        // rest.
                        if (fullPath.toLowerCase().contains("window") && curOs != SystemCommander.OsType.Windows) continue;
                        if (fullPath.toLowerCase().contains("macos") && curOs != SystemCommander.OsType.Mac) continue;
                        // Each validated .plugin gets its own check folder, recorded in
                        // tmpPluginCheckDirs so both the failure path and the success path can
                        // delete them.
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
                        // Leaves the outer loop as soon as any archive fails, so only the first
                        // error is reported.
                        if (validationError != null) break;
                    }
                    if (validationError != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + validationError + "\nInstall aborted.");
                        // Failure cleanup deletes every check folder and the inspection folder
                        // before returning; the finally block then runs its own delete of the
                        // inspection folder.
                        for (File t : tmpPluginCheckDirs) DeleteFileUtil.deleteDirectory(t.getAbsolutePath());
                        DeleteFileUtil.deleteDirectory(tmpInstallDir.getAbsolutePath());
                        return true;
                    }
                    // The install pass uses the same OS rule as validation: Windows-marked
                    // archives only on Windows, macOS-marked ones only on Mac, unmarked ones
                    // everywhere. Each archive is unpacked directly into the plugin folder.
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
                // Single .plugin file. It is unpacked to a temp folder and checked with the same
                // root rules as a plain zip. Only after every root passes is the original file
                // unpacked again into the plugin folder, and the finally block removes the temp
                // folder on every return.
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), tmpInstallDir.getAbsolutePath());
                List<File> roots = getPluginRootDirs(tmpInstallDir);
                if (roots.isEmpty()) {
                    JOptionPane.showMessageDialog(null, "Plugin validation failed: no valid plugin structure (no .jar found).\nInstall aborted.");
                    return true;
                }
                // A single root equal to the temp folder means the jars sit at the archive root,
                // which this installer does not accept.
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
                // The original .plugin, not the temp copy, is what gets unpacked into the plugin
                // folder.
                ZipTools2.unzipFile(selectedFile.getAbsolutePath(), pluginDir.getAbsolutePath());
            } finally {
                DeleteFileUtil.deleteDirectory(tmpInstallDir.getAbsolutePath());
            }
        } else {
            // Plain .jar branch. The last four characters are cut off to form the folder name, so
            // "MyTool.jar" installs into .Plugin/MyTool/MyTool.jar. If a folder of that name
            // already exists, installation is skipped and only the already-installed notice is
            // shown.
            String baseName = selectedFile.getName().substring(0, selectedFile.getName().length() - 4);
            File directJarDir = new File(pluginDir, baseName);
            if (!directJarDir.exists()) {
                // The jar is first copied into a same-named subfolder of a temp folder, mirroring
                // the final layout. validatePluginDir therefore checks exactly what will be
                // installed before anything lands in the plugin folder.
                File tmpDir = Files.createTempDirectory("tmpPluginJar").toFile();
                try {
                    File tmpSubDir = new File(tmpDir, baseName);
                    tmpSubDir.mkdir();
                    CopyFileUtil.copyFile(selectedFile.getAbsolutePath(), tmpSubDir.getAbsolutePath() + File.separator + selectedFile.getName(), true);
                    String err = PluginUtils.validatePluginDir(tmpSubDir);
                    if (err != null) {
                        JOptionPane.showMessageDialog(null, "Plugin validation failed (TBtools plugin spec).\n" + err + "\nInstall aborted.");
                        return true;
                    }
                    // The target folder is created only after validation succeeds; if mkdir fails,
                    // the install aborts with a permission message.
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
                // The existing folder is left untouched. The refresh pass then finds nothing new,
                // and the method returns false.
                JOptionPane.showMessageDialog(null, "Plugin already installled. \nPlease delete it via Rigit-click on Mouse while Pressing Ctrl. \nAnd try to install again.");
            }
        }
        //refresh installed plugins
        for (File curFile : pluginDir.listFiles()) {
            if (!preFileArr.contains(curFile) && curFile.isDirectory()) {
                try {
                    Object[] nameAndPanel = PluginUtils.readPluginDirJAR(curFile);
                    String pluginName = (String) nameAndPanel[0];
                    JPanel pluginPanel = (JPanel) nameAndPanel[1];
                    JMenuItem curItem = new JMenuItem(pluginName);
                    // The listener captures the panel built here, so every click re-adds the same
                    // panel object instead of creating a new one.
                    curItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            jtp.addTab(pluginName, pluginPanel);
                            try {
                                // Attaches the right-click shortcut popup once per panel. The
                                // prettified plugin path becomes the shortcut's quickstart
                                // argument.
                                createShortCutLnk(pluginPanel, CommandExecutor.prettyFilePath(curFile));
                            } catch (IOException ex) {
                                Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            jtp.setSelectedComponent(pluginPanel);
                            // Usage is keyed by the plugin folder path with source type plugin. A
                            // plugin therefore counts the same whether it is opened from this item
                            // or from the item built at startup.
                            trackFeatureUsage(pluginFeatureKey(curFile), pluginName, "plugin");
                            pack();
                        }

                    });
                    // Registered by hand because the constructor's menu walk has already run.
                    // Without this, the new plugin would not be searchable or reachable through
                    // openPluginDirectly until a restart.
                    name2ItemMap.put(normalizeMenuDisplayName(pluginName), curItem);
                    // Placement follows the plugin's MenuConfig.ini when present; otherwise the
                    // item goes straight under the Plugin menu.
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


    /**
     * Plugin submenu. Although declared here, it is a field initializer, so it exists before the
     * constructor body calls implementPlugin. installPlugin and addPluginToJMenu add to it later.
     */
    public JMenu pluginDevMenu = new JMenu("Plugin");

    /**
     * pluginName is taken as a folder name under the plugin directory, and the menu entry is
     * looked up by the same normalized name. Removal from the menu therefore works only when the
     * item's label equals that folder name. Startup items are labeled with the folder name; items
     * made by installPlugin use the plugin's declared name.
     */
    public void removePlugin(String pluginName) {
        File curPluginDir = new File(pluginDir, pluginName);
        boolean finished = DeleteFileUtil.deleteDirectory(curPluginDir.getAbsolutePath());
        if (finished) {
            JOptionPane.showMessageDialog(null, "Plugin [" + pluginName + "] Deleted.");
        } else {
            JOptionPane.showMessageDialog(null, "Failed to Delete Plugin [" + pluginName + "]\nRe-start TBtools and try again.");
        }
        
        // Menu items are removed even when the directory deletion failed. The key must equal the
        // normalized pluginName exactly; no pattern syntax applies.
        String normalizedPluginName = normalizeMenuDisplayName(pluginName);
        if (name2ItemMap.containsKey(normalizedPluginName)) {
            pluginDevMenu.remove(name2ItemMap.get(normalizedPluginName));
            name2ItemMap.remove(normalizedPluginName);
        }

    }

    /**
     * Opens an indexed plugin by simulating a click on its menu item. When no item is indexed, the
     * message distinguishes a plugin that is not installed (no folder) from one whose folder
     * exists but has no item.
     */
    public void openPluginDirectly(String pluginName) {
        String normalizedPluginName = normalizeMenuDisplayName(pluginName);
        if (name2ItemMap.containsKey(normalizedPluginName)) {
            JMenuItem curItem = name2ItemMap.get(normalizedPluginName);
            curItem.doClick();
            return;
        } else {
            if (!new File(pluginDir, pluginName).exists()) {
                JOptionPane.showMessageDialog(this, "Please Install Plugin [" + pluginName + "] before Open it.");
                return;
            } else {
                JOptionPane.showMessageDialog(this, "Plugin [" + pluginName + "] Open Failed.");
                return;
            }
        }
    }

    /**
     * Lookup goes through resolveMenuKey, so "blast zone" or "BLAST-Zone" can still reach the item
     * indexed as "Blast Zone". Returns false for null and for names that resolve to no indexed
     * item.
     */
    public boolean openToolByDisplayName(String toolDisplayName) {
        if (toolDisplayName == null) {
            return false;
        }
        String resolvedMenuKey = resolveMenuKey(toolDisplayName);
        if (resolvedMenuKey == null) {
            return false;
        }
        JMenuItem menuItem = name2ItemMap.get(resolvedMenuKey);
        if (menuItem == null) {
            return false;
        }
        menuItem.doClick();
        return true;
    }

    /**
     * The fixed quick-access names are English labels. Each is mapped to the live index key and
     * dropped when nothing matches. Under a locale whose bundle renames a tool, or before the menu
     * walk has filled the index, that tool is simply missing from the list.
     */
    public List<String> getFixedQuickAccessEntries() {
        List<String> fixed = new ArrayList<>();
        fixed.add("Amazing Fasta Extractor");
        fixed.add("Blast");
        fixed.add("Heatmap");
        fixed.add("Volcano Plot");
        fixed.add("Gene Structure View (Advanced)");
        fixed.add("Table Row Filter");
        fixed.add("File Preview");
        fixed.add("Big Text Viewer");
        List<String> available = new ArrayList<>();
        for (String name : fixed) {
            String resolved = resolveMenuKey(name);
            if (resolved != null) {
                available.add(resolved);
            }
        }
        return available;
    }

    /**
     * Returns an empty list when tracking is unavailable or quick access is off. The item limit is
     * at least 1, so a configured 0 becomes 1. The tracker merges the fixed list with its
     * most-launched names. Each result is mapped back to a live key; entries that no longer
     * resolve are dropped and duplicates removed, keeping the tracker's order.
     */
    public List<String> getFrequentQuickAccessEntries() {
        List<String> result = new ArrayList<>();
        if (usageTrackerService == null || !config.usageQuickAccessEnabled) {
            return result;
        }
        List<String> fixed = getFixedQuickAccessEntries();
        int maxItems = Math.max(1, config.usageQuickAccessMaxItems);
        List<UsageTrackerService.QuickEntryItem> frequent = usageTrackerService.mergeFixedAndFrequent(fixed, maxItems);
        for (UsageTrackerService.QuickEntryItem item : frequent) {
            if (item == null || item.displayName == null) {
                continue;
            }
            String resolved = resolveMenuKey(item.displayName);
            if (resolved != null && !result.contains(resolved)) {
                result.add(resolved);
            }
        }
        return result;
    }

    /**
     * Returns 0 when tracking is unavailable or the name is null; otherwise returns the tracker's
     * count for that display name.
     */
    public long getLaunchCountForDisplayName(String displayName) {
        if (usageTrackerService == null || displayName == null) {
            return 0L;
        }
        return usageTrackerService.getLaunchCountByDisplayName(displayName);
    }

    /**
     * Returns false before config exists as well as when the setting is off.
     */
    public boolean isQuickAccessEnabled() {
        return config != null && config.usageQuickAccessEnabled;
    }

    /**
     * Does nothing without a tracker. I/O errors from clearing propagate to the caller.
     */
    public void clearUsageStats() throws java.io.IOException {
        if (usageTrackerService != null) {
            usageTrackerService.clearStats();
        }
    }

    /**
     * Strips tags with a lazy regex, collapses each run of whitespace to one space, and trims.
     * Example: "<html> GXF <font color=#A65628><b> Phase Check </b></font> </html>" becomes "GXF
     * Phase Check". Null becomes the empty string.
     */
    private String normalizeMenuDisplayName(String displayName) {
        if (displayName == null) {
            return "";
        }
        return displayName.replaceAll("<.*?>", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Loose form for fuzzy matching: lowercase, then every run of characters outside a-z and 0-9
     * removed. Example: "Gene Structure View (Advanced)" becomes "genestructureviewadvanced".
     * Non-Latin letters are dropped as well.
     */
    private String normalizeMenuDisplayNameLoose(String displayName) {
        return normalizeMenuDisplayName(displayName).toLowerCase().replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Three passes from strict to loose: exact normalized key, then case-insensitive key, then
     * equal loose forms. The last two scan the HashMap keys, so when several keys qualify, the one
     * returned depends on iteration order. Returns null for a label that normalizes to nothing or
     * matches nothing.
     */
    private String resolveMenuKey(String rawDisplayName) {
        String normalized = normalizeMenuDisplayName(rawDisplayName);
        if (normalized.isEmpty()) {
            return null;
        }
        if (name2ItemMap.containsKey(normalized)) {
            return normalized;
        }
        for (String key : name2ItemMap.keySet()) {
            if (key.equalsIgnoreCase(normalized)) {
                return key;
            }
        }
        String loose = normalizeMenuDisplayNameLoose(normalized);
        for (String key : name2ItemMap.keySet()) {
            if (normalizeMenuDisplayNameLoose(key).equals(loose)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Entry point used by main. Checked exceptions from construction are only logged. The
     * RuntimeException for a second instance is not caught and reaches the caller.
     */
    public static void open() {
        try {
            TBtools.createInstance();
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FontFormatException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


    /**
     * Guards runStartupPathDependencyCheckOnce. The volatile flag gives a lock-free fast path, and
     * the lock makes check-and-set atomic when two threads race.
     */
    private static final Object startupDependencyCheckLock = new Object();
    private static volatile boolean startupDependencyCheckDone = false;

    /**
     * theInstance is assigned only after the constructor returns. A constructor that throws leaves
     * no instance, so a later call can try again.
     */
    public static TBtools createInstance() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, IOException, FontFormatException, InterruptedException, URISyntaxException {
        if (theInstance != null) {
            throw new RuntimeException("Only a single instance is allowed.");
        }
        theInstance = new TBtools();
        return theInstance;
    }

    public static TBtools getInstance() {
        if (theInstance == null) {
            throw new RuntimeException("TBtools has not been initialized.  Must call createInstance(Frame) first");
        }
        return theInstance;
    }

    public static boolean hasInstance() {
        return theInstance != null;
    }

    /**
     * Log folder choice. When os.name contains "win", it is APPDATA\TBtools\logs, or
     * user.home\AppData\Roaming\TBtools\logs when APPDATA is unset or empty. Everywhere else it is
     * ~/.tbtools/logs. The folder is not created here.
     */
    private static Path getWritableLogDir() {
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");

        // Windows: 使用 AppData/Roaming 目录
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isEmpty()) {
                return Paths.get(appData, "TBtools", "logs");
            }
            // Fallback: 如果 APPDATA 未设置，使用用户目录下的默认路径
            return Paths.get(userHome, "AppData", "Roaming", "TBtools", "logs");
        }

        // Linux/Unix: 使用 ~/.tbtools/logs
        return Paths.get(userHome, ".tbtools", "logs");
    }

    /**
     * Returns the first candidate that exists or can be created and accepts a probe file, and
     * points java.io.tmpdir at it. Order: the configured folder, an app folder under APPDATA or
     * the home folder, then a TBtools folder inside the current java.io.tmpdir. That last
     * candidate is read at call time, so after an earlier success it lies inside the folder chosen
     * then. If all candidates fail, an IOException carrying the last failure is thrown.
     */
    public static File ensureWritableTempDir(File customTmpDir) throws IOException {
        List<File> candidates = new ArrayList<>();

        // 1. 配置里的临时目录
        if (customTmpDir != null) {
            candidates.add(customTmpDir);
        }

        // 2. 用户目录下的应用专用临时目录
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");

        // Same OS test and base folders as getWritableLogDir, with temp in place of logs.
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isEmpty()) {
                candidates.add(new File(appData, "TBtools/temp"));
            } else {
                candidates.add(new File(home, "AppData/Roaming/TBtools/temp"));
            }
        } else {
            // Linux/Unix: 使用隐藏目录
            candidates.add(new File(home, ".tbtools/temp"));
        }

        // 3. 系统默认临时目录
        candidates.add(new File(System.getProperty("java.io.tmpdir"), "TBtools"));

        IOException lastEx = null;
        for (File dir : candidates) {
            try {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("无法创建目录: " + dir);
                    }
                }

                // 测试写入权限
                File probe = File.createTempFile("tmp-test-", ".tmp", dir);
                // A probe that cannot be deleted still proves the folder is writable; it is left
                // to deleteOnExit.
                if (!probe.delete()) {
                    // 尝试在退出时删除
                    probe.deleteOnExit();
                }

                // 设置 JVM 级别的临时目录
                System.setProperty("java.io.tmpdir", dir.getAbsolutePath());

                return dir;
            } catch (IOException e) {
                lastEx = e;
                // 继续尝试下一个目录
            }
        }

        throw new IOException("无法找到可写的临时目录", lastEx);
    }
    /**
     * Builds the whole UI on the calling thread and returns with the frame visible. Order matters,
     * because later steps read the config, log file and index set up by earlier ones.
     */
    private TBtools() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, IOException, FontFormatException, FileNotFoundException, InterruptedException, URISyntaxException {

        DevTools.recordLog("In TBtools");
        // Process-wide handler for threads that have no handler of their own. It replaces any
        // earlier default handler and only prints the thread name and stack trace to stderr.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            System.err.println("未捕获异常，线程：" + thread.getName());
            ex.printStackTrace();
        });
        // Read before any menu is built; the font pass after localization uses this name.
        defaultFontName = UIManager.getDefaults().getFont("TextField.font").getFontName();
        // A fresh config replaces any instance built lazily by static calls, such as the pluginDir
        // initializer, so the values now read from disk are the ones in effect.
        config = new TBtoolsConfig();
        // Runs after the config dialog saves: reloads from disk, pushes the stats flag to the
        // tracker, and rebuilds quick access. Everything is caught and logged at FINE so a failed
        // refresh never disturbs the save. The null checks cover a save that happens before the
        // tracker or About panel exists.
        config.afterConfigSaveCallback = () -> {
            try {
                config.reloadFromDisk();
                if (usageTrackerService != null) {
                    usageTrackerService.setEnabled(config.usageStatsEnabled);
                }
                if (aboutPanel != null) {
                    aboutPanel.refreshQuickAccess();
                }
            } catch (Throwable t) {
                Logger.getLogger(TBtools.class.getName()).log(Level.FINE, null, t);
            }
        };
        // A storage failure leaves the tracker null instead of aborting startup.
        try {
            usageTrackerService = new UsageTrackerService(new UsageStatsStorage());
            usageTrackerService.setEnabled(config.usageStatsEnabled);
        } catch (IOException usageEx) {
            DevTools.recordLog("Usage tracker init failed: " + usageEx.getMessage());
            usageTrackerService = null;
        }
        //workaround for the DnD/IME freeze on Windows
        WinDndImeFreezeWorkaround.installIfWindows(config.winDndImeWorkaround);
        //temp dir setting
        if (config.TmpDir != null) {
            //make sure the temp dir is accessible/writable
            File outTmpDir = ensureWritableTempDir(config.TmpDir);
            // ensureWritableTempDir may fall back to a folder other than config.TmpDir; the logged
            // path is the one actually used.
            DevTools.recordLog("Final TmpDir: " + outTmpDir.getAbsolutePath());
            System.setProperty("java.io.tmpdir", outTmpDir.getAbsolutePath());
        }
        //creating debug log directory
        Path logDir = getWritableLogDir();
        // createDirectories builds any missing parents and accepts a folder that already exists.
        Files.createDirectories(logDir);
        // The timestamp becomes part of the log file name so files from different sessions can be
        // told apart.
        String cleanTime = CurrTime.fetchClean();
        //create a temp file
        logFile = File.createTempFile("TBtools.", "." + cleanTime + ".log", logDir.toFile());
        // File.createTempFile puts a unique part between prefix and suffix, so two sessions
        // started in the same second still get separate files. deleteOnExit removes the file when
        // the JVM ends normally, including through System.exit.
        logFile.deleteOnExit();

        // 在另一个实例占用端口时给出明确提示，避免线程默默崩溃
        if (config.rpcEnabled) {
            // When the port is busy, the server is skipped entirely. Any Throwable while building
            // or starting it is logged as a warning, and the field is reset to null so
            // exitApplication skips stop().
            if (RpcServer.isPortInUse(config.rpcBindAddress, config.rpcPort)) {
                JOptionPane.showMessageDialog(TBtools.this,
                        "RPC 服务无法启动：端口 " + config.rpcPort + " 已被占用。请关闭占用该端口的程序，或在设置中更换 RPC 端口。",
                        "", JOptionPane.WARNING_MESSAGE);
            } else {
                try {
                    RpcConfig rpcConfig = new RpcConfig();
                    rpcConfig.setPort(config.rpcPort);
                    rpcConfig.setBindAddress(config.rpcBindAddress);
                    rpcServer = new RpcServer(rpcConfig);
                    rpcServer.start();
                } catch (Throwable t) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.WARNING, "RPC server failed to start", t);
                    rpcServer = null;
                }
            }
        }

        //get the OS type
        SystemCommander.OsType curOs = SystemCommander.getOsType();
        // Put into UIManager before any button is created, so every button made afterwards on
        // macOS is opaque with a dark-gray line border.
        if (curOs == SystemCommander.OsType.Mac) {
            UIManager.put("Button.opaque", (Boolean) true);
            UIManager.put("Button.border", BorderFactory.createLineBorder(Color.DARK_GRAY));
        }

        // The icon is loaded from the classpath root, so this path must match the resource
        // location inside the jar.
        URL imgURL = getClass().getResource("/Icons/TBtoolsLogo.png");
        ImageIcon img1 = new ImageIcon(imgURL);
        this.setIconImage(img1.getImage());
        setTitle(titleAndVersion);
        this.setLayout(new BorderLayout());
        // The tab pane fills the center of the BorderLayout; the menus are installed later through
        // setJMenuBar.
        jtp = new AdvancedJTabbedPane();
        this.add(jtp, BorderLayout.CENTER);

        // Top-level menus and submenus are created with their bundle key as placeholder text, and
        // the localized text is set in one pass near the end of the constructor. Items added with
        // addSubItem get their final label right away.
        JMenuBar jmb = new JMenuBar();

        //                Seq Menu
        JMenu seqMenu = new JMenu("seqMenu");
        seqMenu.setFont(new Font("Arial", Font.BOLD, 13));
        //FastaMenu
        JMenu faMenu = new JMenu("faMenu");
        seqMenu.add(faMenu);
        //ComprehensiveExtractor
        String amazingFastaExtracterText = rb.getString("amazingFastaExtracterText");
        // addSubItem pairs a label with a fully qualified JPanel class name. The class is looked
        // up only when the item is clicked, so a wrong name shows up as a logged
        // ClassNotFoundException at that moment, not during startup.
        addSubItem(amazingFastaExtracterText, "brasalor.GUIexcutors.FastaExtractor.AmazingFastaExtractorGUIPanel", faMenu);
        //FastaQuickExtractor
        String fastqQuickExtracterOrFilter = rb.getString("fastqQuickExtracterOrFilter");
        addSubItem(fastqQuickExtracterOrFilter, "brasalor.GUIexcutors.FastaExtractor.FastaQuickExtractorOrFilterGUIPanel", faMenu);
        //FastaExtractor
        String fastaExtracterText = rb.getString("fastaExtracterText");
        addSubItem(fastaExtracterText, "brasalor.GUIexcutors.FastaExtractor.FastaExtractorGUIPanel", faMenu);
        //FastaExtractorSubUI
        String fastaExtracterSubseq = rb.getString("fastaExtracterSubseq");
        addSubItem(fastaExtracterSubseq, "brasalor.GUIexcutors.FastaExtractor.FastaExtractorSubUIPanel", faMenu);
        faMenu.add(new JSeparator());
        //FastaStater
        String FastaStater = rb.getString("FastaStater");
        addSubItem(FastaStater, "brasalor.GUIexcutors.FastaExtractor.FastaStaterGUIPanel", faMenu);
        //FastaManipulator
        String seqManipulator = rb.getString("seqManipulator");
        addSubItem(seqManipulator, "brasalor.GUIexcutors.FastaExtractor.FastaSeqManipulatorGUI", faMenu);
        faMenu.add(new JSeparator());
        //FastaSimplifier
        String FastaSimplifier = rb.getString("FastaSimplifier");
        addSubItem(FastaSimplifier, "brasalor.GUIexcutors.FastaExtractor.FastaIDSimplifierGUIPanel", faMenu);
        //FastaIDRenamer
        String FastaIDRenamer = rb.getString("FastaIDRenamer");
        addSubItem(FastaIDRenamer, "brasalor.GUIexcutors.FastaExtractor.FastaIDRenamerGUIPanel", faMenu);
        //FastaIDAppender
        String FastaIDAppender = rb.getString("FastaIDAppender");
        addSubItem(FastaIDAppender, "brasalor.GUIexcutors.FastaExtractor.FastaIDAppenderGUIPanel", faMenu);
        faMenu.add(new JSeparator());
        //FastaTableConverter
        String FastaTableConverter = rb.getString("FastaTableConverter");
        addSubItem(FastaTableConverter, "brasalor.GUIexcutors.FastaExtractor.Fasta2TableGUIPanel", faMenu);
        //fastaMergeAndSplit
        String fastaMergeAndSplit = rb.getString("fastaMergeAndSplit");
        addSubItem(fastaMergeAndSplit, "brasalor.GUIexcutors.FastaExtractor.FastaMergeAndSplitGUIPanel", faMenu);
        //FastaLongestRepresentative
        String FastaLongestRepresentative = rb.getString("FastaLongestRepresentative");
        addSubItem(FastaLongestRepresentative, "brasalor.GUIexcutors.FastaExtractor.FastaLongestRepresentativeGUIPanel", faMenu);
        //FastaSequencesPatternLocator
        String FastaSequencesPatternLocator = rb.getString("FastaSequencesPatternLocator");
        addSubItem(FastaSequencesPatternLocator, "brasalor.GUIexcutors.FastaExtractor.FastaSequencesPatternLocatorGUIPanel", faMenu);
        //SSRminer
        String SSRminer = "SSRminer";
        // Some labels are literals instead of bundle entries, so they stay English in every
        // locale.
        addSubItem(SSRminer, "brasalor.GUIexcutors.FastaExtractor.SSRminerGUIPanel", faMenu);
        //FastaWindowStat
        String FastaWindowStat = "Fasta Window Stat";
        addSubItem(FastaWindowStat, "brasalor.GUIexcutors.FastaExtractor.FastaWindowStatGUI", faMenu);

        //NCBI SEq Download
        JMenu ncbiSeqDownloadMenu = new JMenu("<html><b>NCBI Sequence </b></font>Fetcher </html>");
        //SimpleDownloadSeqGUIPanel
        String ncbiSeqDownload = rb.getString("ncbiSeqDownload");
        // The HTML label given to this submenu is a placeholder; the localization pass replaces it
        // with the ncbiSeqDownloadMenu bundle text.
        addSubItem(ncbiSeqDownload, "brasalor.GUIexcutors.NCBIdownLoadSeqGUI.SimpleDownloadSeqGUIPanel", ncbiSeqDownloadMenu);
        String enhancedNcbiSeqDownload = rb.getString("enhancedNcbiSeqDownload");
        addSubItem(enhancedNcbiSeqDownload, "brasalor.GUIexcutors.NCBIdownLoadSeqGUI.BulkDownloadSeqGUIPanel", ncbiSeqDownloadMenu);
        String GenBank2Fasta = rb.getString("GenBank2Fasta");
        addSubItem(GenBank2Fasta, "brasalor.GUIexcutors.NCBIdownLoadSeqGUI.GenBank2FastaGUIPanel", ncbiSeqDownloadMenu);
        seqMenu.add(ncbiSeqDownloadMenu);
        //orfMenu
        JMenu orfMenu = new JMenu("ORF Predition");
        seqMenu.add(orfMenu);
        String getORF = rb.getString("getORF");
        addSubItem(getORF, "brasalor.GUIexcutors.FastaExtractor.GetORFGUI", orfMenu);
        String batchPredictORF = rb.getString("batchPredictORF");
        addSubItem(batchPredictORF, "brasalor.GUIexcutors.FastaExtractor.BatchPredictLongestCompleteORFGUIPanel", orfMenu);
        //CDS2PEP
        String cds2pep = rb.getString("cds2pep");
        addSubItem(cds2pep, "brasalor.GUIexcutors.FastaExtractor.CDS2PEPGUIPanel", orfMenu);
        //SixFrameTranslatorGUIPanel
        String sixFrameTranslate = "Six Frame Translate";
        addSubItem(sixFrameTranslate, "brasalor.GUIexcutors.FastaExtractor.SixFrameTranslatorGUIPanel", orfMenu);

        //CheckPrimer
        String checkPrimer = rb.getString("checkPrimer");
        addSubItem(checkPrimer, "brasalor.GUIexcutors.FastaExtractor.CheckPrimerGUI", seqMenu);

        JMenu gffMenu = new JMenu("GFF3/GTF Manipulator");
        //GXFseqExtract
        String extractGff3Seq = rb.getString("extractGff3Seq");
        addSubItem(extractGff3Seq, "brasalor.GUIexcutors.Gff3GUI.ExtractSequencesFromGff3andGenomeFileGUI", gffMenu);
        //GXFGenomeMatch
        String gxfGenomeMatchStr = "GXF Genome Match Test";
        addSubItem(gxfGenomeMatchStr, "brasalor.GUIexcutors.Gff3GUI.GxfGenomeMatchGUIPanel", gffMenu);
        //GXFExtract
        String extractGff3Info = rb.getString("extractGff3Info");
        addSubItem(extractGff3Info, "brasalor.GUIexcutors.TableManipulatorGUI.GXFGenePosParserGUIPanel", gffMenu);
        gffMenu.add(new JSeparator());
        //GffReconstructor
        String GffReconstructor = rb.getString("GffReconstructor");
        addSubItem(GffReconstructor, "brasalor.GUIexcutors.Gff3GUI.GffReconstructorGUIPanel", gffMenu);
        //GXFRecall
        String GXFRecall = rb.getString("GXFRecall");
        addSubItem(GXFRecall, "brasalor.GUIexcutors.Gff3GUI.GXFRecallGUIPanel", gffMenu);
        //GXFIDAppender
        String GXFIDAppender = rb.getString("GXFIDAppender");
        addSubItem(GXFIDAppender, "brasalor.GUIexcutors.Gff3GUI.GXFIDAppenderGUIPanel", gffMenu);
        //GXFRename
        String gxfIDRename = "GXF Rename";
        addSubItem(gxfIDRename, "brasalor.GUIexcutors.Gff3GUI.GXFRenameJPanel", gffMenu);
        gffMenu.add(new JSeparator());
        //GXFrepresentativeID
        String GXFrepresentative = rb.getString("GXFrepresentative");
        addSubItem(GXFrepresentative, "brasalor.GUIexcutors.Gff3GUI.GXFRepresentativeIDGUIPanel", gffMenu);
        String GXFrepresentativeGff3 = rb.getString("GXFrepresentativeGff3");
        addSubItem(GXFrepresentativeGff3, "brasalor.GUIexcutors.Gff3GUI.GXFRepresentativeGrabberGUIPanel", gffMenu);
        gffMenu.add(new JSeparator());
        //ExtractGff3Region
        String ExtractGff3Region = rb.getString("ExtractGff3Region");
        addSubItem(ExtractGff3Region, "brasalor.GUIexcutors.Gff3GUI.ExtractGff3RegionGUI", gffMenu);
        String GxfSelectorRegion = "GXF Select";
        addSubItem(GxfSelectorRegion, "brasalor.GUIexcutors.Gff3GUI.GXFFilterJPanel", gffMenu);

        String GxfFixTitle = "GXF Fix";
        addSubItem(GxfFixTitle, "brasalor.GUIexcutors.Gff3GUI.GXFFixedJPanel", gffMenu);

        // HTML labels still work for search, because the index strips tags; this item is found as
        // "GXF Quick Diagnosis".
        String gxfQuickDiagnosis = "<html> GXF <font color=#A65628><b> Quick Diagnosis </b></font> </html>";
        addSubItem(gxfQuickDiagnosis, "brasalor.GUIexcutors.Gff3GUI.GsaQuickDiagnosisGUIPanel", gffMenu);

        String gxfPhaseCheck = "<html> GXF <font color=#A65628><b> Phase Check </b></font> </html>";
        addSubItem(gxfPhaseCheck, "brasalor.GUIexcutors.Gff3GUI.GffCdsPhaseGUIPanel", gffMenu);

        String geneFamilyStructureErrorDetect = "<html> Gene Family <font color=#A65628><b> Gene Structure Error Detect </b></font> </html>";
        addSubItem(geneFamilyStructureErrorDetect, "brasalor.GUIexcutors.Gff3GUI.GeneFamilyAnnotationErrorDetectGUIPanel", gffMenu);

        String GxfStatTitle = "GXF Stat";
        addSubItem(GxfStatTitle, "brasalor.GUIexcutors.Gff3GUI.GXFStatJPanel", gffMenu);
        gffMenu.add(new JSeparator());
        String gxfSplit = "GXF Split";
        addSubItem(gxfSplit, "brasalor.GUIexcutors.Gff3GUI.GXFSplitGUIJPanel", gffMenu);
        String gxfCat = "GXF Cat";
        addSubItem(gxfCat, "brasalor.GUIexcutors.Gff3GUI.GXFCatJPanel", gffMenu);
        String gxfPatch = "GXF Patch";
        addSubItem(gxfPatch, "brasalor.GUIexcutors.Gff3GUI.GXFPatchJPanel", gffMenu);
        gffMenu.add(new JSeparator());
        String GeneDensityProfiler = rb.getString("GeneDensityProfiler");
        addSubItem(GeneDensityProfiler, "brasalor.GUIexcutors.Gff3GUI.GeneDensityProfilerGUIPanel", gffMenu);
        //Add GFF Menu
        seqMenu.add(gffMenu);
        jmb.add(seqMenu);

        //                Blast Menu
        JMenu blastMenu = new JMenu(" BLAST ");
        blastMenu.setFont(new Font("Arial", Font.BOLD, 13));
        //BlastWrapper
        JMenu blastWrapperMenu = new JMenu("<html> BLAST <font color=#A65628><b> GUI Wrapper</b></font> </html>");
        blastMenu.add(blastWrapperMenu);
        //RemoteBlastGUIPanel
        String remoteBlastParallely = rb.getString("remoteBlastParallely");
        // Separators and items in the wrapper submenu appear in the order of the add calls on it,
        // whatever other menus are built in between.
        addSubItem(remoteBlastParallely, "brasalor.GUIexcutors.Blast.RemoteBlastGUIPanel", blastWrapperMenu);
        blastWrapperMenu.add(new JSeparator());
        //blastAll
        String blastAll = "<html> <font color=#e31a1c><b> BLASTall </b></font> (Remote Version) </html>";
        // This class lives outside the brasalor packages and has to resolve on the runtime
        // classpath exactly as written.
        addSubItem(blastAll, "com.dravitor.blastclient.ui.TBtoolsBLASTPanel", blastWrapperMenu);
        blastWrapperMenu.add(new JSeparator());
        //blastZone
        String blastZone = "<html><font color=#e41a1c><b> Blast Zone </b></font></html>";
        addSubItem(blastZone, "brasalor.bioDoer.BLAST.BlastZone.GUI.BlastZoneGUIPanel", blastWrapperMenu);
        blastWrapperMenu.add(new JSeparator());
        //BlastSeveralSeq2BigFile
        String blastSeveral2BigFile = rb.getString("blastSeveral2BigFile");
        addSubItem(blastSeveral2BigFile, "brasalor.GUIexcutors.Blast.BlastSeveralSeq2BigGenesets", blastWrapperMenu);
        //BlastCompareTwoSeqSet
        String blast2SeqSet = rb.getString("blast2SeqSet");
        addSubItem(blast2SeqSet, "brasalor.GUIexcutors.Blast.BlastCompareTwoSeqSetGUIPanel", blastWrapperMenu);
        //BlastCompareTwoSeqBigFileSet
        String blast2BigFile = rb.getString("blast2BigFile");
        addSubItem(blast2BigFile, "brasalor.GUIexcutors.Blast.BlastCompareTwoSeqBigFileSetGUIPanel", blastWrapperMenu);
        blastWrapperMenu.add(new JSeparator());
        //BlastCompareTwoSeqRegion
        String blast2Regon = rb.getString("blast2Regon");
        addSubItem(blast2Regon, "brasalor.GUIexcutors.Blast.BlastCompareTwoSeqRegionGUIPanel", blastWrapperMenu);
        //FastqBlastGUIPanel
        String FastqBlast = rb.getString("FastqBlast");
        addSubItem(FastqBlast, "brasalor.GUIexcutors.Blast.FastqBlastGUIPanel", blastWrapperMenu);
        //ReciprocalBlast
        String ReciprocalBlast = rb.getString("ReciprocalBlast");
        addSubItem(ReciprocalBlast, "brasalor.GUIexcutors.Blast.ReciprocalBlastGUIPanel", blastWrapperMenu);
        //BestIDConverter
        String bestIDConvert = "The Best ID Converter";
        addSubItem(bestIDConvert, "brasalor.GUIexcutors.Blast.BestIDConverterGUIPanel", blastWrapperMenu);
        //QuickGeneFamilyIdenficationGUIPanel
        String quickGeneFaimilyIdentifacation = "Quick Gene Family Identification";
        addSubItem(quickGeneFaimilyIdentifacation, "brasalor.GUIexcutors.Blast.QuickGeneFamilyIdenficationGUIPanel", blastWrapperMenu);
        //Blast Visualization
        JMenu blastVisualizationMenu = new JMenu("<html> BLASTXML <font color=#A65628><b> Visualization </b></font></html>");
        blastMenu.add(blastVisualizationMenu);
        //blastNcbiShower
        String blastNcbiShower = rb.getString("blastNcbiShower");
        addSubItem(blastNcbiShower, "brasalor.GUIexcutors.Blast.BlastXmlAlignmentImitateWebGUIPanel", blastVisualizationMenu);
        //blastXmlShower
        String blastXmlShower = rb.getString("blastXmlShower");
        addSubItem(blastXmlShower, "brasalor.GUIexcutors.Blast.BlastXmlAlignmentShowerGUIPanel", blastVisualizationMenu);
        //blastXmlDotplot
        String blastXmlDotplot = rb.getString("blastXmlDotplot");
        addSubItem(blastXmlDotplot, "brasalor.GUIexcutors.Blast.BlastXmlAlignmentDotplotGUIPanel", blastVisualizationMenu);
        //blastXmlPileUp
        String blastXmlPileUp = rb.getString("blastXmlPileUp");
        addSubItem(blastXmlPileUp, "brasalor.GUIexcutors.Blast.BlastXmlAlignmentPileupGrapherGUIPanel", blastVisualizationMenu);

        String blastXML2String = "<html> BLASTXML <font color=#A65628><b> to Table </html> ";
        // Placed in the BLAST menu itself, after the visualization submenu, not inside it.
        addSubItem(blastXML2String, "brasalor.GUIexcutors.Blast.BlastXML2TableGUIPanel", blastMenu);
        // This separator sits in the wrapper menu between Quick Gene Family Identification and
        // eRace, because items land in call order even though the visualization menu was built in
        // between.
        blastWrapperMenu.add(new JSeparator());

        //RaceSeq
        String eRace = rb.getString("eRace");
        addSubItem(eRace, "brasalor.GUIexcutors.Blast.eRaceGUIPanel", blastWrapperMenu);
        //BlatSeq
        String Blat = rb.getString("Blat");
        // Blat sits directly in the BLAST menu rather than in the wrapper submenu.
        addSubItem(Blat, "brasalor.GUIexcutors.Blast.BlatGUIPanel", blastMenu);

        jmb.add(blastMenu);

        //                GO and Kegg Menu
        JMenu goAndKeggMenu = new JMenu(" GO & KEGG ");
        goAndKeggMenu.setFont(new Font("Arial", Font.BOLD, 13));
        JMenu goMenu = new JMenu("Gene Ontology");
        //GoAnnotateGUIPanel
        //SubMenu
        String goAnnotation = rb.getString("goAnnotation");
        addSubItem(goAnnotation, "brasalor.GUIexcutors.GoAnanlysis.GoAnnotationGUIPanel", goMenu);

        String goEnrichment = rb.getString("goEnrichment");
        addSubItem(goEnrichment, "brasalor.GUIexcutors.GoAnanlysis.GoEnrichMentGUIPanel", goMenu);

        String goLevelCounter = rb.getString("goLevelCounter");
        addSubItem(goLevelCounter, "brasalor.GUIexcutors.LevelGrapherGUI.LevelGounterGUIPanel", goMenu);

        String goLevelCompare = rb.getString("goLevelCompare");
        addSubItem(goLevelCompare, "brasalor.GUIexcutors.LevelGrapherGUI.GoLevelCompareGUIPanel", goMenu);

        String goTermParser = rb.getString("goTermParser");
        addSubItem(goTermParser, "brasalor.GUIexcutors.GoAnanlysis.GoTermparserGUIPanel", goMenu);

        String prepareForBinGO = rb.getString("prepareForBinGO");
        addSubItem(prepareForBinGO, "brasalor.GUIexcutors.GoAnanlysis.PrepareGOannotationForBinGOGUI", goMenu);
        //add goMenu
        goAndKeggMenu.add(goMenu);
        //kegg
        //SubMenu
        JMenu keggMenu = new JMenu("KEGG");
        String keggEnrichment = rb.getString("keggEnrichment");
        addSubItem(keggEnrichment, "brasalor.GUIexcutors.KeggAnalysis.KeggEnrichmentGUI", keggMenu);

        String keggMapDrawer = rb.getString("keggMapDrawer");
        addSubItem(keggMapDrawer, "brasalor.GUIexcutors.KeggAnalysis.KeggMapDrawerGUI", keggMenu);
        //add keggMenu
        goAndKeggMenu.add(keggMenu);
        JMenu commonTools = new JMenu("Common Tools");
        String eggNOGMapperHelper = "eggNOG-mapper Helper";
        addSubItem(eggNOGMapperHelper, "brasalor.GUIexcutors.BioSoftPipeWrapper.emapperHelperGUIPanel", commonTools);
        String eggnogMapperLocal = rb.getString("eggnogMapperLocal");
        addSubItem(eggnogMapperLocal, "brasalor.GUIexcutors.BioSoftPipeWrapper.EggnogMapperGUIPanel", commonTools);
        String SimpleEnricher = rb.getString("SimpleEnricher");
        addSubItem(SimpleEnricher, "brasalor.GUIexcutors.GoAnanlysis.SimpleEnricherGUIPanel", commonTools);
        String EnrichmentGrapher = rb.getString("EnrichmentGrapher");
        addSubItem(EnrichmentGrapher, "brasalor.GUIexcutors.GarteRoToolkit.EnrichmentGrapherGUIPanel", commonTools);

        goAndKeggMenu.add(commonTools);
        jmb.add(goAndKeggMenu);

        //              sRNA
        JMenu sRNAmenu = new JMenu("sRNA");
        String targetSo = rb.getString("targetSo");
        addSubItem(targetSo, "brasalor.GUIexcutors.sRNAGUI.miRTargetSoGUIPanel", sRNAmenu);
        String miRPredictBasedOnTargetSo = rb.getString("miRPredictBasedOnTargetSo");
        addSubItem(miRPredictBasedOnTargetSo, "brasalor.GUIexcutors.sRNAGUI.miRNAPredictorBasedOnTargetSoGUIPanel", sRNAmenu);
        jmb.add(sRNAmenu);

        //                Graphics Menu
        JMenu graphicsMenu = new JMenu(" Graphics ");
        graphicsMenu.setFont(new Font("Arial", Font.BOLD, 13));
        jmb.add(graphicsMenu);
        //color plette
        JMenu colorPaletteMenu = new JMenu("Color Palette");
        String colorPicker = rb.getString("colorPicker");
        JMenuItem colorPickerItem = new JMenuItem(colorPicker);
        // Items built by hand like this one bypass addSubItem, so opening them records no usage
        // and adds no shortcut popup. The menu walk still indexes them for search.
        colorPickerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                ColorSelector colorSelector = ColorSelector.getInstance();
                // The main frame is iconified before the color selector singleton opens, starting
                // from black.
                TBtools.this.setExtendedState(JFrame.ICONIFIED);
                colorSelector.display(Color.BLACK);
            }
        });

        colorPaletteMenu.add(colorPickerItem);

        String colorSchemeGenerator = rb.getString("colorSchemeGenerator");
        addSubItem(colorSchemeGenerator, "brasalor.GUIexcutors.GarteRoToolkit.DiscretedColorSchemeGUIPanel", colorPaletteMenu);

        //end of color palette
        graphicsMenu.add(colorPaletteMenu);
        // This HTML label is a placeholder; heatmapMenu gets its bundle text in the localization
        // pass.
        JMenu heatmapMenu = new JMenu("<html><font color=#ef2929><b>HeatMap</b></font> Illustractor</html>");
        String amazingHeatMap = rb.getString("amazingHeatMap");
        addSubItem(amazingHeatMap, "brasalor.GUIexcutors.GarteRoToolkit.AmazingHeatMapGUIPanel", heatmapMenu);
        String cubicHeatmap = rb.getString("cubicHeatMap");
        addSubItem(cubicHeatmap, "brasalor.GUIexcutors.GarteRoToolkit.CubicHeatmapGUIPanel", heatmapMenu);
        String layoutHeatMap = rb.getString("layouHeatmap");
        addSubItem(layoutHeatMap, "brasalor.GUIexcutors.GarteRoToolkit.LayoutHeatMapGUIPanel", heatmapMenu);

        JMenu superHeatMapMenu = new JMenu("Super HeatMap Browser");
        String prepareTGAInfo = rb.getString("prepareTGAInfo");
        addSubItem(prepareTGAInfo, "brasalor.GUIexcutors.GarteRoToolkit.SuperHeatMapBrowser.PrepareSuperHeatMapGUIPanel", superHeatMapMenu);

        String superHeatMapBrowser = rb.getString("superHeatMapBrowser");
        addSubItem(superHeatMapBrowser, "brasalor.GUIexcutors.GarteRoToolkit.SuperHeatMapBrowser.GenerateSuperHeatMapGUIPanel", superHeatMapMenu);
        String GenerateMultipleSuperHeatMap = rb.getString("GenerateMultipleSuperHeatMap");
        addSubItem(GenerateMultipleSuperHeatMap, "brasalor.GUIexcutors.GarteRoToolkit.SuperHeatMapBrowser.GenerateMultipleSuperHeatMapGUIPanel", superHeatMapMenu);

        heatmapMenu.add(superHeatMapMenu);

        //end of heatmap

        graphicsMenu.add(heatmapMenu);
        String AmazingSeqLOGO = rb.getString("AmazingSeqLOGO");
        addSubItem(AmazingSeqLOGO, "brasalor.GUIexcutors.GarteRoToolkit.AmazingSeqLOGOGUIPanel", graphicsMenu);

        JMenu vennAndUpset = new JMenu("Venn and Upset Plot");
        graphicsMenu.add(vennAndUpset);
        String venn6 = rb.getString("venn6");
        addSubItem(venn6, "brasalor.GUIexcutors.JJplot2LittleToolkit.VennGrapherGUIPanel", vennAndUpset);
        //upSetPlot
        String upSetPlot = rb.getString("upSetPlot");
        addSubItem(upSetPlot, "brasalor.GUIexcutors.GarteRoToolkit.UpSetPlotGUIPanel", vennAndUpset);
        String quickUpSetPlot = rb.getString("quickUpSetPlot");
        addSubItem(quickUpSetPlot, "brasalor.GUIexcutors.GarteRoToolkit.QuickUpSetPlotGUIPanel", vennAndUpset);

        //SimplePCA
        String SimplePCA = rb.getString("SimplePCA");
        addSubItem(SimplePCA, "brasalor.GUIexcutors.GarteRoToolkit.SimplePCAGUIPanel", graphicsMenu);

        //Omic data viz
        JMenu omicdataViz = new JMenu("Omic Data Viz");
        // This submenu is not part of the localization pass, so its label is the same in every
        // locale.
        graphicsMenu.add(omicdataViz);

        String VocanoPlot = rb.getString("VocanoPlot");
        addSubItem(VocanoPlot, "brasalor.GUIexcutors.GarteRoToolkit.VocanoPlotGUIPanel", omicdataViz);
        //DEGsDistPlot
        String DEGDistPlot = "DEGs Dist Plot";
        addSubItem(DEGDistPlot, "brasalor.GUIexcutors.GarteRoToolkit.DEGsDistPlotGUIPanel", omicdataViz);

        //motifPattenRedrawer
        JMenu motifPattenRedrawerS = new JMenu("<html><font color=#ab1128>BioSequence Structure <b></b></font> Illustrator</html>");
        graphicsMenu.add(motifPattenRedrawerS);
        String AmaingGeneViewPlot = rb.getString("AmaingGeneViewPlot");
        addSubItem(AmaingGeneViewPlot, "brasalor.GUIexcutors.GarteRoToolkit.AmazingGeneViewGUIPanel", motifPattenRedrawerS);

        motifPattenRedrawerS.add(new JSeparator());

        String simpleBioSequenceViewer = rb.getString("simpleBioSequenceViewer");
        addSubItem(simpleBioSequenceViewer, "brasalor.GUIexcutors.JJplot2LittleToolkit.SimpleBioSequnceViewerGUIPanel", motifPattenRedrawerS);

        motifPattenRedrawerS.add(new JSeparator());

        String MemeMastMotiPlot = rb.getString("MemeMastMotiPlot");
        addSubItem(MemeMastMotiPlot, "brasalor.GUIexcutors.JJplot2LittleToolkit.MemeMastMotifPatternGUIPanel", motifPattenRedrawerS);
        String CDDMotiPlot = rb.getString("CDDMotiPlot");
        addSubItem(CDDMotiPlot, "brasalor.GUIexcutors.JJplot2LittleToolkit.NcbiCDDMotifPatternGUIPanel", motifPattenRedrawerS);
        String PfamMotiPlot = "Visualize Pfam Result (from InterPro Web)";
        addSubItem(PfamMotiPlot, "brasalor.GUIexcutors.JJplot2LittleToolkit.SimpleInterProPfamViewerGUIPanel", motifPattenRedrawerS);
        String GeneStructurePlot = rb.getString("GeneStructurePlot");
        addSubItem(GeneStructurePlot, "brasalor.GUIexcutors.JJplot2LittleToolkit.GeneStructureGUIPanel", motifPattenRedrawerS);

        motifPattenRedrawerS.add(new JSeparator());

        String parseMastXMl = rb.getString("parseMastXMl");
        addSubItem(parseMastXMl, "brasalor.GUIexcutors.Blast.MastXML2MotifInfoTableGUIPanel", motifPattenRedrawerS);
        String plantCAREClass = "Simple PlantCARE Classify";
        addSubItem(plantCAREClass, "brasalor.GUIexcutors.BioSoftPipeWrapper.PlantCAREResultClassifyGUIPanel", motifPattenRedrawerS);

        //showGeneOnGenomeMenu  
        JMenu showGeneOnGenomeMenu = new JMenu("<html>Show<font color=#dd4e42><b> Gene On Chromosome </b></font> </html>");
        graphicsMenu.add(showGeneOnGenomeMenu);

        String amazingGeneLocation = rb.getString("amazingGeneLocation");
        addSubItem(amazingGeneLocation, "brasalor.GUIexcutors.GarteRoToolkit.AmazingGeneLocationGUIPanel", showGeneOnGenomeMenu);
        //AmazingGeneLocationFromGXF
        String AmazingGeneLocationFromGXF = rb.getString("AmazingGeneLocationFromGXF");
        addSubItem(AmazingGeneLocationFromGXF, "brasalor.GUIexcutors.GarteRoToolkit.AmazingGeneLocationFromGXFGUIPanel", showGeneOnGenomeMenu);

        String geneOnGenomeFasta = rb.getString("geneOnGenomeFasta");
        addSubItem(geneOnGenomeFasta, "brasalor.GUIexcutors.JJplot2LittleToolkit.GeneOnGenomeGUIPanel", showGeneOnGenomeMenu);
        String geneOnGenomeInfo = rb.getString("geneOnGenomeInfo");
        addSubItem(geneOnGenomeInfo, "brasalor.GUIexcutors.JJplot2LittleToolkit.GeneOnGenomeOriginGUIPanel", showGeneOnGenomeMenu);
        String circleGeneViewer = rb.getString("circleGeneViewer");
        addSubItem(circleGeneViewer, "brasalor.GUIexcutors.GarteRoToolkit.CircleGeneViewerGUIPanel", showGeneOnGenomeMenu);

        String AmaizingSimpleCircos = rb.getString("AmaizingSimpleCircos");
        addSubItem(AmaizingSimpleCircos, "brasalor.GUIexcutors.GarteRoToolkit.AmaizingSimpleCircosGUIPanel", showGeneOnGenomeMenu);

        String AmazingSuperCircos = rb.getString("AmazingSuperCircos");
        addSubItem(AmazingSuperCircos, "brasalor.GUIexcutors.GarteRoToolkit.AmazingSuperCircos_2_GUIPanel", graphicsMenu);

        //Synteny
        //systenyMenu
        JMenu syntenyVisualization = new JMenu("<html><font color=#0d8ae6><b> Comparative Genomics </b></font></html>");
        graphicsMenu.add(syntenyVisualization);
        //Analysis tools
        String ppiPredict = "PPI Predict";
        addSubItem(ppiPredict, "brasalor.GUIexcutors.BioSoftPipeWrapper.PPIpredictGUIPanel", syntenyVisualization);

        String FastaLengthFilter = "Genome Length Filter";
        addSubItem(FastaLengthFilter, "brasalor.GUIexcutors.FastaExtractor.GenomeLengthFilterGUIPanel", syntenyVisualization);

        String genomeAnalysis = "Genome Analysis Init";
        addSubItem(genomeAnalysis, "brasalor.GUIexcutors.BioSoftPipeWrapper.GenomeAnalysisInitGUIPanel", syntenyVisualization);

        String quickLantaRen = rb.getString("quickLantaRen");
        addSubItem(quickLantaRen, "brasalor.GUIexcutors.QuickMCScanXGUIPanel", syntenyVisualization);

        String quickLantaRenPureJava = "Quick LantaRen (Pure Java)";
        addSubItem(quickLantaRenPureJava, "brasalor.GUIexcutors.QuickLantaRenPureJavaGUIPanel", syntenyVisualization);

        String oneStepLantaRen = rb.getString("oneStepLantaRen");
        addSubItem(oneStepLantaRen, "brasalor.GUIexcutors.OneStepMCScanXGUIPanel", syntenyVisualization);

        String oneStepLantaRenPureJava = "OneStep LantaRen (Pure Java)";
        addSubItem(oneStepLantaRenPureJava, "brasalor.GUIexcutors.OneStepLantaRenPureJavaGUIPanel", syntenyVisualization);
        syntenyVisualization.add(new JSeparator());

        //DualSystenyPlotterGUI
        String dualSystenyPlot = rb.getString("dualSystenyPlot");
        addSubItem(dualSystenyPlot, "brasalor.GUIexcutors.JJplot2LittleToolkit.DualSystenyPlotterGUI", syntenyVisualization);
        //end of dualSystenyPlot
        syntenyVisualization.add(new JSeparator());

        //FileMergerForLantaRen
        String FileMergerForLantaRen = rb.getString("FileMergerForLantaRen");
        addSubItem(FileMergerForLantaRen, "brasalor.GUIexcutors.TableManipulatorGUI.FileMergerForMCScanXGUIPanel", syntenyVisualization);
        //MutilpleSynenyVisualization
        String MutilpleSynenyVisualization = rb.getString("MutilpleSynenyVisualization");
        addSubItem(MutilpleSynenyVisualization, "brasalor.GUIexcutors.GarteRoToolkit.MutilpleSynenyVisualizationGUIPanel", syntenyVisualization);
        //end of MutilpleSynenyVisualization
        syntenyVisualization.add(new JSeparator());

        //FormatTransformaterForMicroSyntenyVisualizatinGUIPanel
        String FormatTransformaterForMicroSyntenyVisualizatin = rb.getString("FormatTransformaterForMicroSyntenyVisualizatin");
        addSubItem(FormatTransformaterForMicroSyntenyVisualizatin, "brasalor.GUIexcutors.TableManipulatorGUI.FormatTransformaterForMicroSyntenyVisualizatinGUIPanel", syntenyVisualization);

        //MultipleMicroSyntenyViewerGUIPanel
        String MutilpleMicroSynenyVisualization = rb.getString("MutilpleMicroSynenyVisualization");
        addSubItem(MutilpleMicroSynenyVisualization, "brasalor.GUIexcutors.GarteRoToolkit.MultipleMicroSyntenyViewerGUIPanel", syntenyVisualization);
        syntenyVisualization.add(new JSeparator());

        //UnlitmitedSyntenicVisualztionGUIPanel
        String unlimitedSystenyPlot = rb.getString("unlimitedSystenyPlot");
        addSubItem(unlimitedSystenyPlot, "brasalor.GUIexcutors.GarteRoToolkit.UnlitmitedSyntenicVisualztionGUIPanel", syntenyVisualization);

        //FindpathByGenePairsGUIPanel
        String FindPathByGenePairsPlot = rb.getString("FindPathByGenePairsPlot");
        addSubItem(FindPathByGenePairsPlot, "brasalor.GUIexcutors.GarteRoToolkit.FindPathByGenePairsGUIPanel", syntenyVisualization);

        String pseudoSynyenyBloack = "Pseudo Synteny Gene Block";
        addSubItem(pseudoSynyenyBloack, "brasalor.GUIexcutors.GarteRoToolkit.SimplePseudoSyntenyBlockGUIPanel", syntenyVisualization);

        String genomeScaleDotPlot = rb.getString("genomeScaleDotPlot");
        addSubItem(genomeScaleDotPlot, "brasalor.GUIexcutors.GarteRoToolkit.GenomeDotPlotGUIPanel", syntenyVisualization);
//PAF to visualize
        String pafViz = "PAF Viz";
        addSubItem(pafViz, "brasalor.GUIexcutors.GarteRoToolkit.PAFVizGUIPanel", syntenyVisualization);

        //PAFRefBaseCovCalcGUIPanel
        String pafRefCovCalc = "PAF Ref. Cov Calc";
        addSubItem(pafRefCovCalc, "brasalor.GUIexcutors.BioSoftPipeWrapper.PAFRefBaseCovCalcGUIPanel", syntenyVisualization);

        // GFA Viz
        String gfaViz = "GFA Viz";
        addSubItem(gfaViz, "brasalor.GUIexcutors.GarteRoToolkit.GFAVizGUIPanel", syntenyVisualization);

//ramdomerSelectGUIPanel
        String randomSelecter = rb.getString("randomSelecter");
        addSubItem(randomSelecter, "brasalor.GUIexcutors.GarteRoToolkit.randomSelectorGUIPanel", graphicsMenu);

        // Not part of the localization pass either, so this HTML label stays as written.
        JMenu multipleCysaVik = new JMenu("<html><font color=#0d8ae6><b> Multi. Ab1 Viz </b></font></html>");
        graphicsMenu.add(multipleCysaVik);

        //MultipleAb1ViewerGUIPanel
        String MultipleAb1View = "Multi. Ab1 View";
        addSubItem(MultipleAb1View, "brasalor.GUIexcutors.GarteRoToolkit.MultipleAb1ViewerGUIPanel", multipleCysaVik);

        //SangerPeakVisualizerTBtoolsPanel
        String MultipleAb1Align = "Multi. Ab1 Align";
        JMenuItem MultipleAb1AlignItem = new JMenuItem(MultipleAb1Align);
        MultipleAb1AlignItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the Sanger peak tool through its static main in this JVM, as a separate
                // window rather than a tab.
                SangerPeakVisualizerTBtoolsPanel.main(new String[0]);
            }
        });
        multipleCysaVik.add(MultipleAb1AlignItem);

        String treetreetree = rb.getString("treetreetree");
        JMenuItem treetreetreeItem = new JMenuItem(treetreetree);
        treetreetreeItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser has no parent window. Cancelling does nothing, and any exception
                // while reading or drawing the chosen tree file is logged.
                JFileChooser jfc = new JFileChooser();
                int curOpt = jfc.showOpenDialog(null);
                if (curOpt == JFileChooser.APPROVE_OPTION) {
                    try {
                        File inFile = jfc.getSelectedFile();
                        TreeTreeTreeControl tttc = new TreeTreeTreeControl();
                        // The input file must be set before process() runs.
                        tttc.setInFile(inFile);
                        tttc.process();
                    } catch (Exception ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        graphicsMenu.add(treetreetreeItem);

        JMenu otherMenu = new JMenu(" Others ");
        otherMenu.setFont(new Font("Arial", Font.BOLD, 13));

        //bigFilePreviewMenu
        JMenu bigFilePreview = new JMenu("<html><font color=#FF7F00><b>Big File</b></font> Previewer</html>");
        otherMenu.add(bigFilePreview);
        String bigTextViewer = rb.getString("bigTextViewer");
        addSubItem(bigTextViewer, "brasalor.GUIexcutors.BioFileViewer.BigTextViewer", bigFilePreview);

        //bigFileSreenPreviewBth
        String bigTextPreviewer = rb.getString("bigTextPreViewer");
        JMenuItem bigTextPreviewerItem = new JMenuItem(bigTextPreviewer);
        bigTextPreviewerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {

                    // The viewer runs as its own window; only its IOException is handled here.
                    BigFileViewer bfv = new BigFileViewer();
                    bfv.start();
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        bigFilePreview.add(bigTextPreviewerItem);
        //bigTableViewer
        String bigTableViewer = rb.getString("bigTableViewer");
        JMenuItem bigTableViewerItem = new JMenuItem(bigTableViewer);
        bigTableViewerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    BigTableViewer btv = new BigTableViewer();
                    //non-modal viewer
                    btv.setModal(false);
                    btv.start();
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        bigFilePreview.add(bigTableViewerItem);
        //end of bigFilePreview

        //textMenu
        JMenu textManipulation = new JMenu("<html><font color=#FF7F00><b>Table/Text File </b></font> Manipulator</html>");
        otherMenu.add(textManipulation);
        //tableIdManipulator
        String tableIdManipulator = rb.getString("tableIdManipulator");
        addSubItem(tableIdManipulator, "brasalor.GUIexcutors.TableManipulatorGUI.TableRowManipulatorGUIPanel", textManipulation);
        //tableColumnManipulator
        String tableColumnManipulator = rb.getString("tableColumnManipulator");
        addSubItem(tableColumnManipulator, "brasalor.GUIexcutors.TableManipulatorGUI.TableSimpleColumnManipulatorGUIPanel", textManipulation);
        //TableBatchColumnSelector
        String TableBatchColumnSelector = rb.getString("TableBatchColumnSelector");
        addSubItem(TableBatchColumnSelector, "brasalor.GUIexcutors.TableManipulatorGUI.TableBatchColumnSelectorGUIPanel", textManipulation);
        //TablePretty
        String TablePretty = rb.getString("TablePretty");
        addSubItem(TablePretty, "brasalor.GUIexcutors.TableManipulatorGUI.TablePrettyGUIPanel", textManipulation);
        //TableColumnUniq
        String TableColumnUniq = rb.getString("TableColumnUniq");
        addSubItem(TableColumnUniq, "brasalor.GUIexcutors.TableManipulatorGUI.TableUniqGUIPanel", textManipulation);
        //TableColCollaspeJPanel
        String TableColCollaspeTitle = "Table Column Collaspe";
        addSubItem(TableColCollaspeTitle, "brasalor.GUIexcutors.TableManipulatorGUI.TableColCollaspeJPanel", textManipulation);
        //TableTransposition
        String TableTransposition = rb.getString("TableTransposition");
        addSubItem(TableTransposition, "brasalor.GUIexcutors.TableManipulatorGUI.TableTranspositionGUIPanel", textManipulation);
        //TableCaster
        String TableCaster = rb.getString("TableCaster");
        addSubItem(TableCaster, "brasalor.GUIexcutors.TableManipulatorGUI.TableCasterGUIPanel", textManipulation);
        //InvalidCharCleaner
        String invalidCleaner = rb.getString("invalidCleaner");
        addSubItem(invalidCleaner, "brasalor.GUIexcutors.TableManipulatorGUI.InvalidCharCleanerGUIPanel", textManipulation);

        //batchStringReplace
        String batchStringReplace = rb.getString("batchStringReplace");
        addSubItem(batchStringReplace, "brasalor.GUIexcutors.TableManipulatorGUI.BatchStringReplaceGUIPanel", textManipulation);

        //TabelMerger
        String TabelMerger = rb.getString("TabelMerger");
        addSubItem(TabelMerger, "brasalor.GUIexcutors.TableManipulatorGUI.TabelMergerGUIPanel", textManipulation);
        //TabelAppend
        String TabelAppend = "Table Append";
        addSubItem(TabelAppend, "brasalor.GUIexcutors.TableManipulatorGUI.TableAppenderJPanel", textManipulation);
        //TableCollasper
        String TableCollasper = rb.getString("TableCollasper");
        addSubItem(TableCollasper, "brasalor.GUIexcutors.TableManipulatorGUI.TableCollasperGUIPanel", textManipulation);
        //TranValueSumGUIPanel
        String tran2GeneSum = "Trans Value Sum";
        addSubItem(tran2GeneSum, "brasalor.GUIexcutors.TableManipulatorGUI.TranValueSumGUIPanel", textManipulation);

        //FileLineCountGUIPanel
        String fileLineCount = "File Line Count";
        addSubItem(fileLineCount, "brasalor.GUIexcutors.BioSoftPipeWrapper.FileLineCountGUIPanel", textManipulation);

        //md5sumGUIPanel
        String fileMd5sum = "File MD5Sum";
        addSubItem(fileMd5sum, "brasalor.GUIexcutors.BioSoftPipeWrapper.md5sumGUIPanel", textManipulation);

        //         zipUtil
        String zipUtil = "Zip Utils";
        addSubItem(zipUtil, "brasalor.GUIexcutors.BioSoftPipeWrapper.ZipUtils", textManipulation);
        String zipSplitUtil = "Zip Utils (split volumes)";
        addSubItem(zipSplitUtil, "brasalor.GUIexcutors.BioSoftPipeWrapper.ZipSplitArchiveGUIPanel", textManipulation);
        //       textBlockExtracter
        String textBlockExtracter = rb.getString("textBlockExtracter");
        addSubItem(textBlockExtracter, "brasalor.GUIexcutors.TableManipulatorGUI.TextBlockManipulatorGUIPanel", textManipulation);
        //GenBankToInfoTableGUIPanel
        String GenBankToInfoTable = rb.getString("GenBankToInfoTable");
        addSubItem(GenBankToInfoTable, "brasalor.GUIexcutors.TableManipulatorGUI.GenBankToInfoTableGUIPanel", textManipulation);
        //end of textManipulation

        //expressionMenu
        JMenu expressionMenu = new JMenu("<html><font color=#de5246><b>Gene Expression</b></font></html>");
        otherMenu.add(expressionMenu);
        String expressionShower = rb.getString("expressionShower");
        addSubItem(expressionShower, "brasalor.GUIexcutors.TableManipulatorGUI.ExpressionShowerGUIPanel", expressionMenu);
        //RPKMcalculator
        String expressionCalculator = rb.getString("expressionCalculator");
        addSubItem(expressionCalculator, "brasalor.GUIexcutors.TableManipulatorGUI.RPKM_TPMcalculatorGUIPanel", expressionMenu);
        //TAUcalcGUIPanel
        String tauCalc = "Tissue Specificity Index (TAU) Calc";
        addSubItem(tauCalc, "brasalor.GUIexcutors.TableManipulatorGUI.TAUcalcGUIPanel", expressionMenu);

        //phyloMenu
        JMenu phyloMenu = new JMenu("<html><font color=#342352><b>Phylogenetics</b></font></html>");
        otherMenu.add(phyloMenu);
        //NeedlemanWush
        String needleAlign = "Needleman Wunsch (Global Alignment)";
        addSubItem(needleAlign, "brasalor.GUIexcutors.BioSoftPipeWrapper.NeedlemanWunschGUIPanel", phyloMenu);

        //PairWise PCID
        String ProteinPairwiseSimilarityMatrix = "Protein Pairwise Similarity Matrix";
        addSubItem(ProteinPairwiseSimilarityMatrix, "brasalor.GUIexcutors.BioSoftPipeWrapper.ProteinPairwiseSimilarityMatrixGUIPanel", phyloMenu);

        //ProtParamWrapperGUIPanel
        String ProtParam = "Protein Paramter Calc";
        addSubItem(ProtParam, "brasalor.GUIexcutors.BioSoftPipeWrapper.ProtParamWrapperGUIPanel", phyloMenu);

        phyloMenu.add(new JSeparator());

        String oneStepBuildaTree = "One Step Build a ML Tree";
        addSubItem(oneStepBuildaTree, "brasalor.GUIexcutors.BioSoftPipeWrapper.OneStepBuildATreeGUIPanel", phyloMenu);
        String simpleTreeView = "Simple Tree View";
        addSubItem(simpleTreeView, "brasalor.GUIexcutors.GarteRoToolkit.SimpleTreeViewerGUIPanel", phyloMenu);
        String velraNexViz = "Unrooted Tree Viz";
        JMenuItem velraNexVizItem = new JMenuItem(velraNexViz);
        velraNexVizItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The unrooted tree viewer starts through its static main with an empty argument
                // array, outside the tab pane.
                VelraNexViz.main(new String[0]);
            }
        });
        phyloMenu.add(velraNexVizItem);

        phyloMenu.add(new JSeparator());

        //MuscleGUIPanel
        String MuscleWrapper = rb.getString("MuscleWrapper");
        addSubItem(MuscleWrapper, "brasalor.GUIexcutors.BioSoftPipeWrapper.MuscleGUIPanel", phyloMenu);
        //MuscleV5GUIPanel
        String MuscleWrapperV5 = "MUSCLE Wrapper Version.5";
        addSubItem(MuscleWrapperV5, "brasalor.GUIexcutors.BioSoftPipeWrapper.MuscleV5GUIPanel", phyloMenu);
        //SimpleMSAViewerGUIPanel
        String msaViewer = "Simple MSA Viewer";
        addSubItem(msaViewer, "brasalor.GUIexcutors.GarteRoToolkit.SimpleMSAViewerGUIPanel", phyloMenu);
        //               MSAtrimmerGUIPanel
        String msaTrimmer = rb.getString("msaTrimmer");
        addSubItem(msaTrimmer, "brasalor.GUIexcutors.BioSoftPipeWrapper.MSAtrimmerGUIPanel", phyloMenu);
        //              JGblocksGUIPanel
        String JGblocks = rb.getString("JGblocks");
        addSubItem(JGblocks, "brasalor.GUIexcutors.BioSoftPipeWrapper.JGblocksGUIPanel", phyloMenu);
        //TrimalGUIPanel
        String trimAL = rb.getString("trimAL");
        addSubItem(trimAL, "brasalor.GUIexcutors.BioSoftPipeWrapper.TrimalGUIPanel", phyloMenu);
        //              IQTreeGUIPanel
        String IQtree = rb.getString("IQtree");
        addSubItem(IQtree, "brasalor.GUIexcutors.BioSoftPipeWrapper.IQtreeGUIPanel", phyloMenu);
        //               FindBestHomologyGUIPanel
        String findBestHomology = "<html><font color=#342352>Quick Find<b> Best Homology</b></font></html>";
        addSubItem(findBestHomology, "brasalor.GUIexcutors.BioSoftPipeWrapper.FindBestHomologyGUIPanel", phyloMenu);
        //               PlantPhyloTreeRebuildGUIPanel
        String PlantPhyloTreeRebuild = rb.getString("PlantPhyloTreeRebuild");
        addSubItem(PlantPhyloTreeRebuild, "brasalor.GUIexcutors.BioSoftPipeWrapper.PlantPhyloTreeRebuildGUIPanel", phyloMenu);

        //                GetSubNewickTree
        String GetSubNewickTree = "Newick SubTree";
        addSubItem(GetSubNewickTree, "brasalor.GUIexcutors.BioSoftPipeWrapper.GetSubNewickTreeGUIPanel", phyloMenu);

        phyloMenu.add(new JSeparator());

        //MitoGenbank2Tree
        String OgGbkToTree = "One Step GBK to Tree for Organelle Genome";
        JMenuItem OgGbkToTreeItem = new JMenuItem(OgGbkToTree);
        OgGbkToTreeItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens in its own window; like the other hand-built items, it is not
                // usage-tracked.
                new SimpleGenbankGUI().setVisible(true);
            }
        });
        phyloMenu.add(OgGbkToTreeItem);

        //end of phylo
        //               KaKsCalcGUIPanel
        String KaKsCalc = rb.getString("KaKsCalc");
        addSubItem(KaKsCalc, "brasalor.GUIexcutors.BioSoftPipeWrapper.KaKsCalcGUIPanel", otherMenu);

        //web-lab tools        
        JMenu webLabMenu = new JMenu("Web-Lab");
        // Web-Lab is another submenu that is not localized, so its label is fixed.
        otherMenu.add(webLabMenu);
        //QPCRSummaryUI
        String qPCRSummary = rb.getString("qPCRSummary");
        addSubItem(qPCRSummary, "brasalor.GUIexcutors.TableManipulatorGUI.qPCRResultSummaryGUIPanel", webLabMenu);
        //eGelImagePanel
        String eGelImage = "e-GelImage";
        addSubItem(eGelImage, "brasalor.GUIexcutors.BioSoftPipeWrapper.eGelImagePanel", webLabMenu);
        //              RNAfoldGUIWrapperPanel
        String RNAfoldWrapper = rb.getString("RNAfoldWrapper");
        addSubItem(RNAfoldWrapper, "brasalor.GUIexcutors.RNAfoldGUI.RNAfoldGUIWrapperPanel", webLabMenu);

        // end of web-lab    

        //SimpleHMMsearchGUIPanel
        String simpleHmm = rb.getString("simpleHmm");
        addSubItem(simpleHmm, "brasalor.GUIexcutors.BioSoftPipeWrapper.SimpleHMMsearchGUIPanel", otherMenu);

//begin of Meme Menu
        JMenu memeSuiteWrapper = new JMenu("<html><font color=#d14424><b>MEME Suite</b></font> Wrapper</html>");
        otherMenu.add(memeSuiteWrapper);
        String simpleMEME = rb.getString("simpleMEME");
        addSubItem(simpleMEME, "brasalor.GUIexcutors.MEMEGUI.MEMEGUIPanel", memeSuiteWrapper);
        String simpleMAST = rb.getString("simpleMAST");
        addSubItem(simpleMAST, "brasalor.GUIexcutors.MEMEGUI.MASTGUIPanel", memeSuiteWrapper);
        String MakeMotif = rb.getString("MakeMotif");
        addSubItem(MakeMotif, "brasalor.GUIexcutors.MEMEGUI.MakeMotifGUIPanel", memeSuiteWrapper);
        String MemeXmltoTab = "MEME/MAST Xml to Tab";
        addSubItem(MemeXmltoTab, "brasalor.GUIexcutors.MEMEGUI.MemeOrMastXmlToTabGUIPanel", memeSuiteWrapper);
// end of MEME
//begin HTS Data
        JMenu htsDataMenu = new JMenu("HTS Data");
        // HTS Data keeps its literal label in every locale, since it is not in the localization
        // pass.
        otherMenu.add(htsDataMenu);

        // Added to the Others menu directly, next to the HTS Data submenu rather than inside it.
        JMenuItem pipelineEditorItem = new JMenuItem("Pipeline (Experimental)");
        pipelineEditorItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PipelineEditor.openEditor();
            }
        });
        otherMenu.add(pipelineEditorItem);

        //BatchPrimerDesignPanel
        String batchQpcrPrimerDesign = "Batch qPCR Primer Design (Primer3)";
        // Class names outside the brasalor packages must also be on the classpath exactly as
        // written.
        addSubItem(batchQpcrPrimerDesign, "org.qualetec.ui.BatchPrimerDesignPanel", otherMenu);
        //Simple Genome Hub
        String talraLio = "Simple Genome Hub";
        addSubItem(talraLio, "talralio.gui.TalraLioMainPanel", otherMenu);

        //AssemblyGenomeDataSizeRecommandGUIPanel
        String assemblyRecommend = "Genome Assembly Sequencing Data Size Recommend";
        addSubItem(assemblyRecommend, "brasalor.GUIexcutors.HTSDataGUI.AssemblyGenomeDataSizeRecommandGUIPanel", htsDataMenu);
        // IGVMateGUIPanel
        String igvMate = rb.getString("igvMate");
        addSubItem(igvMate, "brasalor.GUIexcutors.TableManipulatorGUI.IGVMateGUIPanel", htsDataMenu);
        //             SRAxml2TableGUIPanel
        String SRAxml2Table = rb.getString("SRAxml2Table");
        addSubItem(SRAxml2Table, "brasalor.GUIexcutors.SRAtoolsGUI.SRAxml2TableGUIPanel", htsDataMenu);
        // SraNum2InfoTableGUIPanel
        String srr2info = "SRA Run to Info. Tab";
        addSubItem(srr2info, "brasalor.GUIexcutors.SRAtoolsGUI.SraNum2InfoTableGUIPanel", htsDataMenu);
        //              SRR2ENALinksGUIPanel
        String SRR2ENALinks = rb.getString("SRR2ENALinks");
        addSubItem(SRR2ENALinks, "brasalor.GUIexcutors.SRAtoolsGUI.SRR2ENALinksGUIPanel", htsDataMenu);
        //              MappingFileBINStatGUI
        String mappingFileBINStat = "SAM/BAM/CRAM BIN Cov";
        addSubItem(mappingFileBINStat, "brasalor.GUIexcutors.HTSDataGUI.MappingFileBINStatGUI", htsDataMenu);
        //             BAMFileSubSetGUI
        String bamFileSubSet = "BAM SubSet";
        addSubItem(bamFileSubSet, "brasalor.GUIexcutors.HTSDataGUI.BAMFileSubSetGUI", htsDataMenu);
        //BAMMergeByRegionCoverageGUIPanel
        String bamMergeByRegion = "Merge BAM by Region Coverage";
        addSubItem(bamMergeByRegion, "brasalor.GUIexcutors.HTSDataGUI.BAMMergeByRegionCoverageGUIPanel", htsDataMenu);
        //BAMStateAssessorGUIPanel
        String bamStateAssessor = "BAM State Assessor";
        addSubItem(bamStateAssessor, "brasalor.GUIexcutors.HTSDataGUI.BAMStateAssessorGUIPanel", htsDataMenu);

        String bamFileView = "BAM File View";
        JMenuItem bamFileVizItem = new JMenuItem(bamFileView);
        bamFileVizItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The BAM viewer starts through its static main in this JVM.
                MainFrame.main(new String[0]);
            }
        });
        htsDataMenu.add(bamFileVizItem);

        String bam2wig = "BAM to Wig";
        JMenuItem bam2wigItem = new JMenuItem(bam2wig);
        bam2wigItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new GartaFenGUISimple().setVisible(true);
            }
        });
        htsDataMenu.add(bam2wigItem);

        //VarianceFileBINStatGUI
        String VarianceFileBINStat = "VCF BIN Cov";
        addSubItem(VarianceFileBINStat, "brasalor.GUIexcutors.HTSDataGUI.VarianceFileBINStatGUI", htsDataMenu);

        //ExpressionMatCorrGUI
        String ExpressionMatCorr = "Expression Correlation Calc";
        addSubItem(ExpressionMatCorr, "brasalor.GUIexcutors.HTSDataGUI.ExpressionMatCorrGUI", htsDataMenu);

        String deseq2Impl = "ObneLix (Java Impl.)";
        addSubItem(deseq2Impl, "org.obnelix.gui.DESeqAnalysisPanel", htsDataMenu);
        //DEAnalysisPrepareGUIPanel
        String DEAnalysisPrepare = "Differential Expression Analysis Prepare";
        addSubItem(DEAnalysisPrepare, "brasalor.GUIexcutors.TableManipulatorGUI.DEAnalysisPrepareGUIPanel", htsDataMenu);
        String AdmixtureViz = "Admixture Qmatrix Viz";
        addSubItem(AdmixtureViz, "brasalor.GUIexcutors.HTSDataGUI.AdmixtureVizGUIPanel", htsDataMenu);

        // Adds the Plugin submenu with its install and store items plus every installed plugin. It
        // runs before the menu walk, so plugins present at startup are indexed for search. It also
        // sets an 800x600 size that the final pack() recomputes.
        implementPlugin(otherMenu);

        jmb.add(otherMenu);

        //games
        JMenu gameMenu = new JMenu(" Games ");
        gameMenu.setFont(new Font("Arial", Font.BOLD, 13));

        String greedySnake = rb.getString("greedySnake");
        JMenuItem greedySnakeItem = new JMenuItem(greedySnake);
        greedySnakeItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GreedySnakeMainWindows gsmm = new GreedySnakeMainWindows();
                gsmm.start();
            }
        });
        gameMenu.add(greedySnakeItem);

        String tetrisBlock = rb.getString("tetrisBlock");
        JMenuItem tetrisBlockItem = new JMenuItem(tetrisBlock);
        tetrisBlockItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Tetris tts = new Tetris();
                tts.play();
            }
        });
        gameMenu.add(tetrisBlockItem);

        String cytatec = "Lian Lian Kan";
        JMenuItem cytatecItem = new JMenuItem("Lian Lian Kan");
        cytatecItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Launched through its static main with null as the argument array, in a separate
                // window.
                LianLianKan.main(null);
            }
        });
        gameMenu.add(cytatecItem);

        String funnyCodon = "Funny Codon";
        addSubItem(funnyCodon, "brasalor.GUIexcutors.TableManipulatorGUI.FunnyCodonJPanel", gameMenu);

        String funnyName = "Five in a Row";
        JMenuItem funnyNameItem = new JMenuItem("Five in a Row");
        funnyNameItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the page in a browser tab when the embedded browser is on the classpath;
                // otherwise the system browser opens it.
                BrowseLinks("https://games.blogsite.example/games/wuziqi2/", "Five in a Row");
            }
        });
        gameMenu.add(funnyNameItem);

        String chatGPTAny = "Simple WebBrowser";
        JMenuItem chatGPTAnyItem = new JMenuItem("Simple WebBrowser");
        chatGPTAnyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Cancel returns null and opens nothing; any other text is passed to BrowseLinks
                // as typed.
                String inUri = JOptionPane.showInputDialog(null, "Set URI", "https://www.baidu.com");
                System.err.println("inUri:" + inUri);
                if (inUri != null) {
                    BrowseLinks(inUri, "Mini WebBrowser");
                }
            }
        });
        gameMenu.add(chatGPTAnyItem);

        String word2html = "Word to HTML (Wechat)";
        JMenuItem word2htmlItem = new JMenuItem("Word to HTML (Wechat)");
        word2htmlItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new BraleVikGUI().setVisible(true);
            }
        });
        gameMenu.add(word2htmlItem);

        //end of games 
        //about
        JMenu aboutMenu = new JMenu(" Misc ");
        aboutMenu.setFont(new Font("Arial", Font.BOLD, 13));
        String about = rb.getString("about");
        // Created after all tool menus are built but before the index exists. This first
        // refreshQuickAccess sees an empty name2ItemMap; the call after the menu walk then fills
        // quick access.
        aboutPanel = new AboutPanel(TBtools.this);
        aboutPanel.mainFrame = this;
        aboutPanel.refreshQuickAccess();
        jtp.addTab(about, aboutPanel);
        jtp.setSelectedComponent(aboutPanel);

        JMenuItem aboutItem = new JMenuItem(about);
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Re-adds the About tab if it was closed, reusing the same panel instance.
                jtp.addTab(about, aboutPanel);
                jtp.setSelectedComponent(aboutPanel);
                pack();
            }
        });
        aboutMenu.add(aboutItem);
        //configuration maintain page
        String configName = "Config";
        JMenuItem configItem = new JMenuItem(configName);
        configItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The config dialog is shown only when it is not already visible, so repeated
                    // clicks leave an open dialog where it is.
                    if (!config.getConfigDialog().isVisible()) {
                        showWindowCenteredOnPrimary(config.getConfigDialog());
                    }
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        aboutMenu.add(configItem);

        String todoListMenuTitle = rb.getString("todoListMenu");
        addSubItem(todoListMenuTitle, "brasalor.TodoList.TodoListGUIPanel", aboutMenu);

        JMenuItem sendMailItem = new JMenuItem("Send Email (SMTP)");
        sendMailItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new mail dialog owned by this frame is created on each click.
                SimpleMailDialog d = new SimpleMailDialog(TBtools.this);
                showWindowCenteredOnPrimary(d);
            }
        });
        aboutMenu.add(sendMailItem);

        aboutMenu.add(new JSeparator());

        String supportingPlan = "Login/Supporting Plan";
        JMenuItem supportingPlanItem = new JMenuItem(supportingPlan);
        supportingPlanItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The plan page and the thank-you popup appear only when the license check returns
                // true.
                boolean vipFlag = LicenseUtils.oneStepSupportingTBtools();
                if (vipFlag) {
                    LicenseUtils.jbrowserLink("https://supportsite.example/vip-plan");
                    PopupNotice.showRoundedPopup("Thank you for supporting TBtools development!", 3000);
                }
            }
        });
        aboutMenu.add(supportingPlanItem);

        String logoutAccount = "Logout";
        JMenuItem logoutAccountItem = new JMenuItem(logoutAccount);
        logoutAccountItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseUtils.logout();
                // The confirmation is shown after logout returns, with this frame as its parent.
                JOptionPane.showMessageDialog(TBtools.this, "Logout Finished.");
            }
        });
        aboutMenu.add(logoutAccountItem);
        aboutMenu.add(new JSeparator());

        JMenuItem exitTBtoolsItem = new JMenuItem(rb.getString("exitTBtoolsMenu"));
        exitTBtoolsItem.addActionListener((ActionEvent e) -> {
            exitApplication();
        });
        aboutMenu.add(exitTBtoolsItem);

        // The Games submenu is nested inside Misc, not placed on the menu bar.
        aboutMenu.add(gameMenu);
        String update = "Manual Update";
        JMenuItem updateItem = new JMenuItem(update);
        updateItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a new UpdateFilePanel tab.
                JPanel curJPanel = new UpdateFilePanel();
                jtp.addTab(update, curJPanel);
                jtp.setSelectedComponent(curJPanel);
                pack();
            }
        });
        // aboutItem is already in this menu. Adding it again moves it to this position, because a
        // Swing component has only one parent at a time.
        aboutMenu.add(aboutItem);
        aboutMenu.add(updateItem);

        String checkDependency = rb.getString("checkDependency");
        JMenuItem checkDependencyItem = new JMenuItem(checkDependency);
        checkDependencyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //run the check in a separate thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Runs on a plain background thread so the window stays responsive
                            // during the checks. Results go to stderr first, then to dialogs.
                            DependencyChecker dc = new DependencyChecker();

                            String returnInfo = dc.checkAll();
                            PathCheckReport pathReport = TBtoolsExternalToolsPathCheck.checkAll();
                            String pathSection = TBtoolsExternalToolsPathCheck.formatReport(pathReport, false);
                            System.err.println("==== TBtools dependency check (runtime) ====");
                            if (returnInfo != null && !returnInfo.isEmpty()) {
                                System.err.println(returnInfo);
                            } else {
                                System.err.println("Runtime checks: all passed");
                            }
                            System.err.println("==== TBtools dependency check (PATH) ====");
                            System.err.println(pathSection);
                            // If both checks are clean, one success message is shown. With runtime
                            // problems and PATH gaps, the runtime text is shown, followed by the
                            // copyable list of missing tools unless only the optional LantaRen
                            // tools are missing. With PATH clean, only the runtime text is shown.
                            // Example: no runtime problems and only lantaren missing gives no
                            // dialog at all, just the stderr note.
                            if (returnInfo.isEmpty() && pathReport.isAllFound()) {
                                JOptionPane.showMessageDialog(null, "All dependency checks passed.");
                            } else {
                                StringBuilder msg = new StringBuilder();
                                if (!returnInfo.isEmpty()) {
                                    msg.append(returnInfo);
                                    msg.append("\n\n---\n\n");
                                }
                                msg.append(pathSection);
                                if (!pathReport.isAllFound()) {
                                    if (!returnInfo.isEmpty()) {
                                        JOptionPane.showMessageDialog(null, msg.toString());
                                    }
                                    // When the only missing tools are the optional LantaRen ones,
                                    // no PATH dialog is shown; only a stderr note is written.
                                    if (!TBtools.isOnlyOptionalLantarenDependenciesMissing(pathReport)) {
                                        showCopyableMissingDependencyDialog(pathReport);
                                    } else {
                                        System.err.println("[TBtools] Only optional LantaRen/duplicate_gene_classifier are missing; skip dialog.");
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(null, msg.toString());
                                }
                            }

                        } catch (IOException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }.start();
            }
        });
        aboutMenu.add(checkDependencyItem);

        String getComputerIdentity = "<html><font color=#ab1128><b>Computer Identity</b></font></html>";
        JMenuItem getComputerIdentityItem = new JMenuItem(getComputerIdentity);
        getComputerIdentityItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // A save dialog is used because the chosen file receives the hardware summary;
                // cancel does nothing.
                int curSelect = jfc.showSaveDialog(null);
                if (curSelect == JFileChooser.APPROVE_OPTION) {
                    try {
                        // HardwareInfo writes its report into the chosen file, and then the file's
                        // location is revealed.
                        HardwareInfo.getInfo(jfc.getSelectedFile());
                        JOptionPane.showMessageDialog(null, "Finished! Please send it to SupportTeam\n");
                        BrowseFileLocation.browse(jfc.getSelectedFile());
                    } catch (IOException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        aboutMenu.add(getComputerIdentityItem);

        //restart TBtools with the default locale
        String setLanguage = rb.getString("setLanguage");
        JMenuItem setLanguageItem = new JMenuItem(setLanguage);
        setLanguageItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Relaunches the program under the default locale. It searches
                            // java.home recursively for java.exe on Windows or java elsewhere, and
                            // uses the first hit. This process keeps running alongside the new
                            // one.
                            SystemCommander.OsType curOs = SystemCommander.getOsType();
                            String javaHome = System.getProperty("java.home");
                            ArrayList<File> javaFileArr = new ArrayList<>();
                            String targetPattern = null;
                            if (curOs == SystemCommander.OsType.Windows) {
                                targetPattern = "java.exe";
                            } else {
                                //Linux and Mac
                                targetPattern = "java";
                            }
                            // When several files match, FindFileUtil's listing order decides which
                            // one comes first and is used.
                            FindFileUtil.findFiles(javaHome, targetPattern, javaFileArr);
                            for (File curJava : javaFileArr) {
                                System.err.println(curJava.getAbsolutePath());
                            }
                            //select the first java
                            String curJava = javaFileArr.get(0).getAbsolutePath();
                            //get the jar file itself
                            String pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                            //create the new command
                            ArrayList<String> commandArr = new ArrayList<>();
                            // The code-source path of this class is passed as the classpath, so
                            // the relaunch works for a jar and for a classes folder. -Dlang takes
                            // Locale.getDefault().toString(), for example -Dlang=en_US.
                            commandArr.addAll(Arrays.asList(curJava, "-Dlang=" + Locale.getDefault(), "-classpath", pathToJar, "brasalor.GUIexcutors.TBtools"));

                            ProcessBuilder pb = new ProcessBuilder(commandArr);
                            //bin
                            Map<String, String> curEnvir = pb.environment();
                            // The new process gets the bin folder next to the BrasaLor jar put in
                            // front of its search path. Windows uses the variable name Path, other
                            // systems PATH.
                            String bin = getProgramPath.getJarRealPath(BrasaLor.class) + File.separator + "bin";
                            if (curOs == SystemCommander.OsType.Windows) {
                                curEnvir.put("Path", bin + ";" + curEnvir.get("Path"));
                            } else {
                                curEnvir.put("PATH", bin + ":" + curEnvir.get("PATH"));
                            }
                            pb.start();

                        } catch (IOException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }.start();
            }
        });
        aboutMenu.add(setLanguageItem);

        // Norvavo download under Misc
        JMenuItem norvavoDownloadItem = new JMenuItem("Norvavo Download");
        norvavoDownloadItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNorvavoDownloadDialog();
            }
        });
        aboutMenu.add(norvavoDownloadItem);

        // The log dialog is built only for a jar run without debugMode. In debug mode, or when
        // running from a classes folder, runnningLog stays null.
        if (debugMode) {
            DevTools.recordLog("Debug:" + debugMode);

        } else if (getProgramPath.getJarRealPath(TBtools.class).endsWith("classes")) {
            //running from a classes directory: no log dialog
        } else {
            //running log dialog
            DevTools.recordLog("Initilize RunnningLog");
            // The dialog is built on the session log file; the listener below decides which
            // captured lines bring it up.
            runnningLog = new RunningLogDialog(TBtools.this, logFile);
            runnningLog.setTextCactchAction(new TextCatchAction() {
                @Override
                public void process(String message) {
                    // Informational lines and known connection-failure messages never raise the
                    // dialog. Any other line containing "Exception" shows it and moves the caret
                    // to the end, so the newest text is in view.
                    if (message.startsWith("INFO:") || message.startsWith("信息: ") || message.contains("when processing request to {}->http://203.0.113.10") || message.contains("when processing request to {}->http://upload-images.jianshu.io") || message.contains("Connect to 203.0.113.10")) {
                        //donot bring the window 
                    } else {
                        if (message.contains("Exception")) {
                            if (!runnningLog.isVisible()) {
                                runnningLog.setVisible(true);
                            }
                            //force looking the latest information
                            runnningLog.getTextArea().setCaretPosition(runnningLog.getTextArea().getDocument().getLength());
                        }
                    }
                }
            });
            runnningLog.setMinimumSize(new Dimension(500, 300));
            System.err.println("Curr log file:" + logFile.getAbsolutePath());
            runnningLog.setTitle("Debug Log");
            JPanel contronPanel = new JPanel();
            runnningLog.add(contronPanel, BorderLayout.SOUTH);
            JButton reportButton = new JButton("Generate Report");
            reportButton.setForeground(Color.RED);
            reportButton.setBackground(blueColor);
            reportButton.setFont(reportButton.getFont().deriveFont(Font.BOLD));

            JButton closeButton = new JButton("Close");
            JCheckBox autoCatchCheck = new JCheckBox("Catching the Latest Info.");
            autoCatchCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Passes the checkbox state to the dialog's auto-catching mode on each toggle;
                    // the box starts unchecked.
                    if (autoCatchCheck.isSelected()) {
                        runnningLog.setAutoCatching(true);
                    } else {
                        runnningLog.setAutoCatching(false);
                    }
                }
            });
            contronPanel.add(autoCatchCheck);
            contronPanel.add(reportButton);
            
            // 添加"去BioAnno咨询"按钮
            JButton bioAnnoButton = new JButton(rb.getString("debugBioAnnoButton"));
            bioAnnoButton.setBackground(new Color(0, 112, 192));
            bioAnnoButton.setForeground(new Color(139, 0, 0));   //font color
            bioAnnoButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Shows a message when the desktop cannot open a browser; any exception is
                        // logged and its message shown.
                        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                            Desktop.getDesktop().browse(URI.create("https://www.supportsite.example/index"));
                        } else {
                            JOptionPane.showMessageDialog(runnningLog, "Cannot open browser.");
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(runnningLog, ex.getMessage());
                    }
                }
            });
            contronPanel.add(bioAnnoButton);
            
            contronPanel.add(closeButton);
            reportButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Uses the same runningReport as the ?Report button on the menu bar.
                        runningReport();
                    } catch (IOException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (AWTException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            });
            closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Close hides and disposes the dialog. The debug menu item can show it again
                    // because runnningLog still refers to it.
                    runnningLog.setVisible(false);
                    runnningLog.dispose();
                }
            });
            
            // 窗口打开时显示气泡提示
            runnningLog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // When the dialog window opens, a rounded balloon with the bundle hint points
                    // at the support button for 5000 ms at 90% opacity.
                    BalloonTip balloon = new BalloonTip(bioAnnoButton, 
                        rb.getString("debugBioAnnoHint"), 
                        new RoundedBalloonStyle(8, 8, Color.WHITE, Color.GRAY), false);
                    // Set balloon to be visible for 5 seconds
                    balloon.setOpacity(0.9f);
                    TimingUtils.showTimedBalloon(balloon, 5000);                }
            });
        }
        //                                     Info.
        System.err.println("[Debug...All Standard Error Info will show as following:...]");
        //physical path of log file
        System.err.println("Curr log file:" + logFile.getAbsolutePath());
        System.err.println("Curr java version:" + System.getProperty("java.version"));
        System.err.println("Curr TBtools version:" + curVersionNo);
        //log the Java executable in use
        String curJava = FindJREPath.fetchJavaExe();
        // Logs the Java executable that FindJREPath reports; the desktop-shortcut code launches
        // the same executable.
        DevTools.recordLog("TBtools Use Java:" + curJava);

        //runnningLog dialog open or close
        debugItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing when no log dialog was built.
                if (runnningLog != null) {
                    if (!runnningLog.isVisible()) {
                        runnningLog.setVisible(true);
                    }
                }
            }
        });
        aboutMenu.add(debugItem);

        //Resize Memory Size
        JMenuItem resizeMemItem = new JMenuItem(rb.getString("resizeMem"));
        resizeMemItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //a JDialog
                JDialog resizeMemDialog = new JDialog();
                resizeMemDialog.setLayout(new BorderLayout());
                resizeMemDialog.setTitle("Resize Memory of JVM");
                //JSlider
                JSlider memSlider = new JSlider(0, 8192, 1024);
                // The slider runs from 0 to 8192 MB, starts at 1024, and has a label every 1024
                // MB. Example: a value of 4096 makes the relaunch use -Xmx4096m.
                Hashtable<Integer, Component> labelTable = new Hashtable<Integer, Component>();
                labelTable.put(0, new JLabel("0"));
                labelTable.put(1024, new JLabel("1G"));
                labelTable.put(2048, new JLabel("2G"));
                labelTable.put(3072, new JLabel("3G"));
                labelTable.put(4096, new JLabel("4G"));
                labelTable.put(5120, new JLabel("5G"));
                labelTable.put(6144, new JLabel("6G"));
                labelTable.put(7168, new JLabel("7G"));
                labelTable.put(8192, new JLabel("8G"));
                memSlider.setLabelTable(labelTable);
                memSlider.setPaintLabels(true);
                memSlider.setSnapToTicks(true);
                resizeMemDialog.add(memSlider);
                //buttons
                JPanel controlPanel = new JPanel();
                // A two-row grid stacks the open button above the cancel button.
                controlPanel.setLayout(new GridLayout(2, 1));
                JButton openNewTBtoolsButton = new JButton("Open A New TBtools Window");
                JButton cancelButton = new JButton("Cancel");
                controlPanel.add(openNewTBtoolsButton);
                controlPanel.add(cancelButton);
                //control centring
                resizeMemDialog.add(memSlider, BorderLayout.CENTER);
                resizeMemDialog.add(controlPanel, BorderLayout.SOUTH);
                // Closing the window and pressing Cancel both hide and dispose the dialog.
                resizeMemDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                resizeMemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        resizeMemDialog.setVisible(false);
                        resizeMemDialog.dispose();
                    }
                });
                //add listeners to buttons
                cancelButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        resizeMemDialog.setVisible(false);
                        resizeMemDialog.dispose();
                    }
                });
                openNewTBtoolsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // Starts a second program instance with the chosen heap limit and the
                            // same bin search-path addition as the language relaunch; this window
                            // stays open.
                            int memorySize = memSlider.getValue();
                            String javaHome = System.getProperty("java.home");
                            ArrayList<File> javaFileArr = new ArrayList<>();
                            String targetPattern = null;
                            if (curOs == SystemCommander.OsType.Windows) {
                                targetPattern = "java.exe";
                            } else {
                                //Linux and Mac
                                targetPattern = "java";
                            }
                            FindFileUtil.findFiles(javaHome, targetPattern, javaFileArr);
                            for (File curJava : javaFileArr) {
                                System.err.println(curJava.getAbsolutePath());
                            }
                            //select the first java
                            String curJava = javaFileArr.get(0).getAbsolutePath();
                            //get the jar file itself
                            String pathToJar = TBtools.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                            //create the new command
                            ArrayList<String> commandArr = new ArrayList<>();
                            // The new JVM gets the current locale as -Duser.language, and -Xmx is
                            // built from the slider value in megabytes.
                            commandArr.addAll(Arrays.asList(curJava, "-Xmx" + memorySize + "m", "-Duser.language=" + locale, "-classpath", pathToJar, "brasalor.GUIexcutors.TBtools"));
                            System.err.println("commandArr:" + commandArr);
                            ProcessBuilder pb = new ProcessBuilder(commandArr);
                            //bin
                            Map<String, String> curEnvir = pb.environment();
                            String bin = getProgramPath.getJarRealPath(BrasaLor.class) + File.separator + "bin";
                            if (curOs == SystemCommander.OsType.Windows) {
                                curEnvir.put("Path", bin + ";" + curEnvir.get("Path"));
                            } else {
                                curEnvir.put("PATH", bin + ":" + curEnvir.get("PATH"));
                            }
                            pb.start();
                        } catch (IOException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                            // Only an IOException while starting the process produces this user
                            // message; a URI problem is just logged.
                            JOptionPane.showMessageDialog(TBtools.this, "Sorry, can't open a new TBtools windows with Memory Size:" + memSlider.getValue() + "m");
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                resizeMemDialog.pack();
                showWindowCenteredOnPrimary(resizeMemDialog);
            }
        });
        aboutMenu.add(resizeMemItem);

        // Check UI Scale My own calculation or default
        JMenuItem getUiScaleItem = new JMenuItem("Get UI Scale");
        getUiScaleItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Logs both scale values for comparison; nothing is applied.
                DevTools.recordLog("Default UI Scale:" + GUItools.uiScale());
                DevTools.recordLog("DIY UI Scale:" + GUItools.uiScaleDiyCalc());
            }
        });
        aboutMenu.add(getUiScaleItem);
        String envDiyStart = "ENV Launch";
        addSubItem(envDiyStart, "envmanager.integration.EnvironmentManagerPanel", aboutMenu);
        //add aboutMenu
        jmb.add(aboutMenu);

        //print to err
        System.err.println("Maxmum Memory for Curr TBtools: " + Runtime.getRuntime().maxMemory());

        // The bar must be installed before the walk below, which reads it back through
        // getJMenuBar.
        setJMenuBar(jmb);

        // Replaces every placeholder menu text with its bundle entry. A missing key throws
        // MissingResourceException and aborts construction.
        seqMenu.setText(rb.getString("seqMenu"));
        faMenu.setText(rb.getString("faMenu"));
        ncbiSeqDownloadMenu.setText(rb.getString("ncbiSeqDownloadMenu"));
        orfMenu.setText(rb.getString("orfMenu"));
        gffMenu.setText(rb.getString("gffMenu")); //Gff/GXF
        blastMenu.setText(rb.getString("blastMenu"));
        blastWrapperMenu.setText(rb.getString("blastWrapperMenu"));
        blastVisualizationMenu.setText(rb.getString("blastVisualizationMenu"));
        goAndKeggMenu.setText(rb.getString("goAndKeggMenu"));
        goMenu.setText(rb.getString("goMenu"));
        keggMenu.setText(rb.getString("keggMenu"));
        commonTools.setText(rb.getString("commonTools"));
        sRNAmenu.setText(rb.getString("sRNAmenu"));
        graphicsMenu.setText(rb.getString("graphicsMenu"));
        colorPaletteMenu.setText(rb.getString("colorPaletteMenu"));
        heatmapMenu.setText(rb.getString("heatmapMenu"));
        superHeatMapMenu.setText(rb.getString("superHeatMapMenu"));
        vennAndUpset.setText(rb.getString("vennAndUpset"));
        motifPattenRedrawerS.setText(rb.getString("motifPattenRedrawerS"));
        showGeneOnGenomeMenu.setText(rb.getString("showGeneOnGenomeMenu"));
        syntenyVisualization.setText(rb.getString("syntenyVisualization"));
        otherMenu.setText(rb.getString("otherMenu"));
        bigFilePreview.setText(rb.getString("bigFilePreview"));
        textManipulation.setText(rb.getString("textManipulation"));
        expressionMenu.setText(rb.getString("expressionMenu"));
        phyloMenu.setText(rb.getString("phyloMenu"));
        memeSuiteWrapper.setText(rb.getString("memeSuiteWrapper"));
        gameMenu.setText(rb.getString("gameMenu"));
        aboutMenu.setText(rb.getString("aboutMenu"));

        //change Font
        seqMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        // Replaces the fonts set earlier with the look-and-feel font name, keeping bold at 13
        // points.
        blastMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        goAndKeggMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        graphicsMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        otherMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        gameMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        aboutMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));

        //index every menu item by its display name for the search box
        int toolsCounts = 0;
        // Breadth-first walk of the whole menu bar using a FIFO queue: submenus are queued and
        // plain items are indexed under their normalized label. Submenus themselves and separators
        // are never indexed. The walk runs before the buttons and search field are added to the
        // bar, so getMenu sees only menus here.
        JMenuBar curJMB = getJMenuBar();
        int menuCount = curJMB.getMenuCount();
        Queue<JMenu> menuStack = new LinkedList<>();
        for (int curI = 0; curI < menuCount; curI++) {
            JMenu curJMenu = curJMB.getMenu(curI);
            menuStack.offer(curJMenu);
        }

        while (menuStack.size() > 0) {
            JMenu curJMenu = menuStack.poll();
            for (Component curJComp : curJMenu.getMenuComponents()) {
                if (curJComp instanceof JMenu) {
                    menuStack.offer((JMenu) curJComp);
                } else {
                    if (curJComp instanceof JMenuItem) {
                        JMenuItem curItem = (JMenuItem) curJComp;
                        name2ItemMap.put(normalizeMenuDisplayName(curItem.getText()), curItem);
                        // Every indexed item also hides the search popup when it fires. Search
                        // hits copy the original's listeners, so choosing a hit closes the popup
                        // too.
                        curItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                if (popupMenu.isVisible()) {
                                    popupMenu.setVisible(false);
                                }
                            }
                        });
                    }
                }
            }
        }

        if (aboutPanel != null) {
            // Second refresh, now that the index is filled, so quick access can resolve its
            // entries.
            aboutPanel.refreshQuickAccess();
        }

        //                Add a Report Once btn
        jmb.add(Box.createHorizontalGlue());
        // Glue added just before this button pushes the report, help, search and window controls
        // to the right end of the bar. This button produces the same report as the log dialog's
        // button, and works even when no log dialog was built.
        JButton runningReportButton = new JButton(" ?Report ");
        runningReportButton.setFont(new Font(defaultFontName, Font.BOLD, 13));
        runningReportButton.setForeground(Color.BLUE);
        runningReportButton.setBackground(Color.ORANGE);
        runningReportButton.setBorder(BorderFactory.createDashedBorder(Color.BLACK, 1.0f, 1.0f, 1.0f, false));
        jmb.add(runningReportButton);
        runningReportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    runningReport();
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (AWTException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        jmb.add(new JLabel(" "));
        JButton helpButton = new JButton(" !Help ");
        helpButton.setFont(new Font(defaultFontName, Font.BOLD, 13));
        helpButton.setForeground(Color.RED);
        helpButton.setBackground(Color.ORANGE);
        helpButton.setBorder(BorderFactory.createDashedBorder(Color.BLACK, 1.0f, 1.0f, 1.0f, false));
        jmb.add(helpButton);
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Opens a web search for the program name plus the selected tab's title, with
                    // tags stripped and URL-encoded as UTF-8.
                    URL link = new URL("https://weixin.sogou.com/weixin?type=2&s_from=input&query=TBtools+" + URLEncoder.encode(jtp.getTitleAt(jtp.getSelectedIndex()).replaceAll("<.*?>", ""), "utf-8"));

                    Desktop.getDesktop().browse(link.toURI());

                } catch (URISyntaxException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        //                              Search Label
        JLabel searchLabel = new JLabel(" ", new searchIcon(), JLabel.LEFT);
        // Clicking the magnifier icon only closes the search popup.
        searchLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                if (popupMenu.isVisible()) {
                    popupMenu.setVisible(false);
                }
            }
        });
        jmb.add(searchLabel);
        //                TextField for Searching
        searchTextField.setBorder(BorderFactory.createDashedBorder(Color.DARK_GRAY, 2.0f, 3.0f));
        searchTextField.setBackground(new Color(245, 245, 245));
        // Caps the field at its preferred size so the menu bar's layout does not stretch it across
        // the free space.
        searchTextField.setMaximumSize(searchTextField.getPreferredSize());
        jmb.add(searchTextField);
        jmb.add(new JLabel(" "));

        //                General Menu + Search
        searchTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent fe) {
                // When focus returns, the popup reappears under the field only if there is search
                // text; losing focus hides it.
                if (!searchTextField.getText().trim().isEmpty()) {
                    Point2D curP = searchTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + searchTextField.getHeight()));
                    popupMenu.setVisible(true);
                }
            }

            @Override
            public void focusLost(FocusEvent fe) {
                popupMenu.setVisible(false);
            }
        });

        //                add changing listener
        searchTextField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent ke) {
            }

            @Override
            public void keyPressed(KeyEvent ke) {
            }

            @Override
            public void keyReleased(KeyEvent ke) {
                JTextField sourceTextField = (JTextField) ke.getSource();
                // Rebuilds the popup on every key release. The query is trimmed, lowercased, and
                // matched as a substring of each lowercased index key; for example "heat" hits
                // every key containing Heat in any case. Hits appear in HashMap iteration order.
                // An empty query empties the popup without changing whether it is visible.
                String searchText = sourceTextField.getText().trim().toLowerCase();
                popupMenu.removeAll();
                if (searchText.isEmpty()) {
                    popupMenu.pack();
                } else {
                    for (String curAvailableTools : name2ItemMap.keySet()) {
                        if (curAvailableTools.toLowerCase().contains(searchText)) {
                            //hit
                            JMenuItem hitItem = name2ItemMap.get(curAvailableTools);
                            // A copy is added because a component can belong to only one
                            // container; adding the original would pull it out of its menu. The
                            // copy shows the original's full label and runs all of its listeners.
                            JMenuItem forkItem = new JMenuItem(hitItem.getText());
                            for (ActionListener al : hitItem.getActionListeners()) {
                                forkItem.addActionListener(al);
                            }
                            popupMenu.add(forkItem);
                        }
                    }
                    // The popup is positioned before it is shown and packed after the hits are
                    // added, so its size fits the current list.
                    Point2D curP = sourceTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + sourceTextField.getHeight()));
                    if (!popupMenu.isVisible()) {
                        popupMenu.setVisible(true);
                    }
                    popupMenu.pack();
                }
            }
        });

//                                 Always Top or not
        JLabel onTopLabel = new JLabel(" ", new OntopIcon(), JLabel.LEFT);
        onTopLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Toggles always-on-top; the icon is red while on top and gray otherwise.
                if (TBtools.this.isAlwaysOnTop()) {
                    //change to un top
                    ((JLabel) me.getSource()).setIcon(new OntopIcon(Color.GRAY));
                    TBtools.this.setAlwaysOnTop(false);
                } else {
                    //change to top
                    ((JLabel) me.getSource()).setIcon(new OntopIcon(Color.RED));
                    TBtools.this.setAlwaysOnTop(true);
                }
            }
        });
        jmb.add(onTopLabel);

        //                if the previous frame is too big or too small, sometimes it is not visible, size to default size
        //Original size: 800*600
        JLabel packLabel = new JLabel(" ", new PackIcon(), JLabel.LEFT);
        packLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                //set the size of this
                TBtools.this.setSize(new Dimension(800, 600));
            }
        });
        jmb.add(packLabel);
        //end                set powerful JMenuBar

        //               this frame listener to detect the move and resize
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                // Keeps a visible popup anchored under the search field when the frame is moved or
                // resized.
                if (popupMenu.isVisible()) {
                    Point2D curP = searchTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + searchTextField.getHeight()));
                }
            }

            @Override
            public void componentMoved(ComponentEvent ce) {
                if (popupMenu.isVisible()) {
                    Point2D curP = searchTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + searchTextField.getHeight()));
                }
            }
        });
        //                end of component move and resize

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Because the default close operation does nothing, this listener decides what closing
        // means. With a tray, the window is only hidden. Without a tray, dismissing the choice
        // dialog returns -1, which matches neither branch and leaves the window as it is.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // 持有托盘实例，保证关闭窗口时能正确隐藏
                if (tbt == null) {
                    tbt = new TBtoolTray(TBtools.this);
                }
                if (tbt.hasTray()) {
                    TBtools.this.setVisible(false);
                    tbt.showTrayMessage(
                        rb.getString("trayCloseHintTitle"),
                        rb.getString("trayCloseHintMessage"),
                        TrayIcon.MessageType.INFO);
                    return;
                }
                // 系统不支持托盘时，提供最小化到任务栏或退出两个选项
                String[] noTrayOptions = new String[]{
                    rb.getString("noTrayCloseOptionMinimize"),
                    rb.getString("noTrayCloseOptionExit")};
                int sel = JOptionPane.showOptionDialog(
                        TBtools.this,
                        rb.getString("noTrayCloseDialogMessage"),
                        rb.getString("noTrayCloseDialogTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        noTrayOptions,
                        noTrayOptions[0]);
                // Option index 0 is minimize and index 1 is exit, following the order of
                // noTrayOptions.
                if (sel == 0) {
                    TBtools.this.setExtendedState(JFrame.ICONIFIED);
                    JOptionPane.showMessageDialog(
                            TBtools.this,
                            rb.getString("noTrayMinimizedHintMessage"),
                            rb.getString("noTrayMinimizedHintTitle"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else if (sel == 1) {
                    exitApplication();
                }
            }
        });

        pack();
        showWindowCenteredOnPrimary(this);
        runStartupPathDependencyCheckOnce();
        // The scheduler receives this frame directly, since getInstance would still throw at this
        // point.
        TodoEmailScheduler.start(TBtools.this);
        TodoEmailScheduler.logStartupScheduleToStderr();
    }


/**
 * Runs the PATH check at most once per JVM. The flag is set before checking, so a check that
 * throws is not retried.
 */
private void runStartupPathDependencyCheckOnce() {
        if (startupDependencyCheckDone) {
            return;
        }
        synchronized (startupDependencyCheckLock) {
            if (startupDependencyCheckDone) {
                return;
            }
            startupDependencyCheckDone = true;
        }
        PathCheckReport pathReport = TBtoolsExternalToolsPathCheck.checkAll();
        String pathSection = TBtoolsExternalToolsPathCheck.formatReport(pathReport, false);
        System.err.println("==== TBtools startup dependency check (PATH) ====");
        System.err.println(pathSection);
        if (!pathReport.isAllFound()) {
            // LantaRen and duplicate_gene_classifier are optional; no dialog
            // is shown at startup when only these two are missing.
            if (!isOnlyOptionalLantarenDependenciesMissing(pathReport)) {
                showCopyableMissingDependencyDialog(pathReport);
            } else {
                System.err.println("[TBtools] Only optional LantaRen/duplicate_gene_classifier are missing; skip dialog at startup.");
            }
        }
    }

    /**
     * Shows the missing tool names one per line in an editable, scrollable text area with Copy and
     * Close buttons, Close being the default. Only Copy (index 0) puts the names on the system
     * clipboard. The dialog has no parent window.
     */
    private static void showCopyableMissingDependencyDialog(PathCheckReport pathReport) {
        String namesOnly = TBtoolsExternalToolsPathCheck.formatMissingNamesOnly(pathReport);
        JTextArea textArea = new JTextArea(namesOnly);
        textArea.setEditable(true);
        textArea.setLineWrap(false);
        textArea.setWrapStyleWord(false);
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new java.awt.Dimension(560, 260));
        String title = "Missing Dependencies";
        String msg = "The following tools were not found on PATH (one per line):";

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(msg), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        Object[] options = new Object[]{"Copy", "Close"};
        int choice = JOptionPane.showOptionDialog(
                null,
                panel,
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]
        );
        if (choice == 0) {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new java.awt.datatransfer.StringSelection(namesOnly),
                    null
            );
        }
    }

    /**
     * True only when at least one id is missing and every missing id is "lantaren" or
     * "duplicate_gene_classifier", ignoring case. A null report, an all-found report or an empty
     * missing list gives false.
     */
    private static boolean isOnlyOptionalLantarenDependenciesMissing(PathCheckReport pathReport) {
        if (pathReport == null || pathReport.isAllFound()) {
            return false;
        }
        List<String> missing = pathReport.getMissingIds();
        if (missing == null || missing.isEmpty()) {
            return false;
        }
        for (String id : missing) {
            if (!"lantaren".equalsIgnoreCase(id) && !"duplicate_gene_classifier".equalsIgnoreCase(id)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Creates an item that, on each click, loads the class by name and builds a new instance
     * through its accessible no-argument constructor. The instance must be a JPanel; it is shown
     * as a new tab, so opening a tool twice gives two independent panels. Usage is recorded under
     * the class name with source type builtin.
     */
    private void addSubItem(String targetFunName, String targetJPanelClassName, JMenu targetMenu) throws ClassNotFoundException {
        final JMenuItem curItem = new JMenuItem(targetFunName);
        curItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Class c = Class.forName(targetJPanelClassName);
                    JPanel curJPanel = (JPanel) c.getDeclaredConstructor().newInstance();
                    // The shortcut popup is attached before the tab is added, with this class name
                    // as its quickstart argument.
                    createShortCutLnk(curJPanel, targetJPanelClassName);
                    jtp.addTab(targetFunName, curJPanel);
                    jtp.setSelectedComponent(curJPanel);

                    trackFeatureUsage(targetJPanelClassName, targetFunName, "builtin");
                    // pack can throw IllegalComponentStateException; catching it here keeps the
                    // tab that was already added.
                    try {
                        pack();
                    } catch (IllegalComponentStateException icse) {
                        DevTools.recordLog("Hello in TBtools - java.awt.IllegalComponentStateException icse");
                        icse.printStackTrace();
                    }
                } catch (NoSuchMethodException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SecurityException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InstantiationException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ClassNotFoundException ex) {
                    // Reflection failures happen before addTab, so they are logged, no tab is
                    // added, and the menu stays usable.
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch(IllegalComponentStateException icse) {
                    DevTools.recordLog("Hello 22222 in TBtools - java.awt.IllegalComponentStateException icse");
                }

            }
        });
        targetMenu.add(curItem);
    }

    /**
     * Records one launch. Without a tracker it does nothing, and any Throwable from the tracker is
     * logged, so tracking cannot stop a tool from opening.
     */
    private void trackFeatureUsage(String featureKey, String displayName, String sourceType) {
        if (usageTrackerService == null) {
            return;
        }
        try {
            usageTrackerService.trackLaunch(featureKey, displayName, sourceType);
        } catch (Throwable t) {
            DevTools.recordLog("Usage tracking failed: " + t.getMessage());
        }
    }

    /**
     * Key for plugin usage: the prettified path of the plugin folder, the absolute path if
     * prettifying fails, or plugin:unknown for null.
     */
    private String pluginFeatureKey(File pluginDirOrJar) {
        if (pluginDirOrJar == null) {
            return "plugin:unknown";
        }
        try {
            return CommandExecutor.prettyFilePath(pluginDirOrJar);
        } catch (IOException ex) {
            return pluginDirOrJar.getAbsolutePath();
        }
    }

    /**
     * Client-property key that marks a panel whose shortcut popup is already attached.
     */
    private static final String SHORTCUT_LISTENER_KEY = "tbtools.shortcut.listener.registered";

    /**
     * Fills the Plugin submenu in order: the install action, three store items, a separator, then
     * one item per folder in the plugin directory. The submenu is then hung under Others.
     */
    private void implementPlugin(JMenu otherMenu) throws IOException {

        JMenuItem installPluginButton = new JMenuItem("<html><font color=#ab1128><b>Install</b></font> Plugin</html>");
        pluginDevMenu.add(installPluginButton);

        installPluginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The install action builds a file chooser with an added drop area, so a file can
                // be dragged onto the chooser instead of browsed to.
                final JFileChooser jfc = new JFileChooser();
                System.err.println("jfc.isDragEnable:" + jfc.getDragEnabled());
                // Drag is also enabled on the chooser's own file list.
                jfc.setDragEnabled(true);

                System.err.println("jfc.setDragEnabled:" + jfc.getDragEnabled());
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

                // index of the chooser's child panel that receives the drop area
                int compnentIndx = 3;
                // The index is 1 only when os.name starts with mac; every other system keeps 3.
                String osName = System.getProperty("os.name").toLowerCase();
                if (osName.startsWith("windows")) {
                    compnentIndx = 3;
                } else if (osName.startsWith("linux")) {
                    compnentIndx = 3;
                } else if (osName.startsWith("mac")) {
                    compnentIndx = 1;
                }

                ((JPanel) jfc.getComponent(compnentIndx)).add(new JPanel());
                final JPanel dragAndDropPanel = new JPanel();
                dragAndDropPanel.setLayout(new BorderLayout());
                JLabel centerLabel = new JLabel("Drag and Drop a File Here", JLabel.CENTER);
                centerLabel.setFont(new Font("arial", Font.BOLD, 24));
                dragAndDropPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, true));
                dragAndDropPanel.add(centerLabel, BorderLayout.CENTER);
                System.err.println(" ((JPanel) jfc.getComponent(compnentIndx)).add(new JPanel());");
                dragAndDropPanel.setDropTarget(new DropTarget(
                        TBtools.this,
                        new DropTargetAdapter() {
                    @Override
                    public void drop(DropTargetDropEvent dtde) {

                        DevTools.recordLog("TBtools main drop" + dtde);
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);

                        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

                            try {

                                Transferable tf = dtde.getTransferable();
                                List<File> list = (List) tf.getTransferData(DataFlavor.javaFileListFlavor);
                                // The first existing regular file in the dropped list becomes the
                                // chooser's selection, and the handler returns. Directories and
                                // missing paths are skipped. The user still confirms with the
                                // chooser's approve button.
                                for (File f : list) {
                                    if (f.exists() && f.isFile()) {
                                        jfc.setSelectedFile(f);
                                        return;

                                    } else if (f.exists() && f.isDirectory()) {
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }));

                ((JPanel) jfc.getComponent(compnentIndx)).add(dragAndDropPanel);
                // The chooser has no parent window; only an approved choice leads to
                // installPlugin.
                int flag = jfc.showOpenDialog(null);
                if (flag == JFileChooser.APPROVE_OPTION) {
                    try {
                        File selectedFile = jfc.getSelectedFile();

                        // When installPlugin returns true (an abort), the method returns before
                        // the "Installed" log line.
                        if (installPlugin(selectedFile)) {
                            return;
                        }

                        System.err.println("Installed....");

                    } catch (HeadlessException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        });
        String pluginStore = "<html>Plugin Store<font color=#ab1128><b> Internal</b></font></html>";
        JMenuItem pluginStoreItem = new JMenuItem(pluginStore);
        pluginStoreItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The internal store panel is given this frame before its panel is built and
                    // shown as a tab.
                    PluginStoreAdvanved psa = new PluginStoreAdvanved();
                    psa.setCurTBtools(TBtools.this);
                    JPanel curJPanel = psa.process();
                    jtp.addTab(pluginStore, curJPanel);
                    jtp.setSelectedComponent(curJPanel);
                    TBtools.this.pack();

                } catch (IOException ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        String pluginStoreWeb = "<html>Plugin Store<font color=#ab1128><b> 3rd-Party</b></font></html>";
        JMenuItem pluginStoreWebItem = new JMenuItem(pluginStoreWeb);
        pluginStoreWebItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Opens the third-party store page through BioAnnoAppMode.oneStepBrowse; any
                    // exception is logged.
                    BioAnnoAppMode.oneStepBrowse("https://store.example/plugin-list");
                } catch (Exception ex) {
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        String calraBexWeb = "<html>Plugin Store<font color=#ab1128><b> Plus Mode</b></font></html>";
        JMenuItem calraBexWebItem = new JMenuItem(calraBexWeb);
        calraBexWebItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LicenseUtils.browsePluginPage();
            }
        });

        pluginDevMenu.add(pluginStoreItem);
        pluginDevMenu.add(pluginStoreWebItem);
        pluginDevMenu.add(calraBexWebItem);
        pluginDevMenu.add(new JSeparator());
        // Sets a starting size; the pack() at the end of the constructor recomputes it.
        this.setSize(new Dimension(800, 600));
        otherMenu.add(pluginDevMenu);

        // Startup listing: each subfolder becomes an item labeled with the folder name, in
        // listFiles order. Plain files are ignored.
        if (pluginDir.exists() && pluginDir.isDirectory()) {
            File[] allFiles = pluginDir.listFiles();
            for (final File curFile : allFiles) {
                if (curFile.isDirectory()) {
                    final JMenuItem curItem = new JMenuItem(curFile.getName());
                    curItem.setToolTipText("Click while Pressing Ctrl to Remove Plugins");
                    
                    curItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Ctrl-click deletes the plugin folder and hides the item, even when
                            // the deletion fails; only the message differs.
                            if((e.getModifiers() & ActionEvent.CTRL_MASK) != 0){
                              boolean finished=  DeleteFileUtil.deleteDirectory(curFile.getAbsolutePath());

                                ((JMenuItem)e.getSource()).setVisible(false);
                                if(finished){
                                    JOptionPane.showMessageDialog(null, "Plugin ["+curFile.getName()+"] Deleted.");
                                }else{
                                    JOptionPane.showMessageDialog(null, "Failed to Delete Plugin ["+curFile.getName()+"]\nRe-start TBtools and try again.");
                                }
                            }else{
                                try {
                                    // A normal click reads the plugin jar again, so every click
                                    // gets a new panel. Items created by installPlugin instead
                                    // reuse one panel.
                                    Object[] nameAndPanel = PluginUtils.readPluginDirJAR(curFile);
                                    String pluginName = (String) nameAndPanel[0];
                                    JPanel pluginPanel = (JPanel) nameAndPanel[1];
                                    jtp.addTab(pluginName, pluginPanel);
                                    // The shortcut popup is keyed by the plugin folder path, the
                                    // same key installPlugin uses.
                                    createShortCutLnk(pluginPanel, CommandExecutor.prettyFilePath(curFile));
                                    jtp.setSelectedComponent(pluginPanel);

                                    trackFeatureUsage(pluginFeatureKey(curFile), pluginName, "plugin");
                                    TBtools.this.pack();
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
                    });
                    addPluginToJMenu(curFile, curItem);
                }
            }
        }

        System.err.println("Curr Locale:" + locale);
    }

    /**
     * Jar for desktop shortcuts. A TBtools_JRE1.6.jar in the home folder wins; update puts one
     * there when it cannot replace the running jar. Otherwise this class's code source is used if
     * it is a .jar file or a directory. Returns null when neither applies or when anything throws.
     */
    private static String getJarPathForShortcut() {
        try {
            File homeJar = new File(TBtools.USERHOME(), "TBtools_JRE1.6.jar");
            if (homeJar.exists()) {
                return homeJar.getAbsolutePath();
            }
            URL codeSource = TBtools.class.getProtectionDomain().getCodeSource().getLocation();
            if (codeSource == null) {
                return null;
            }
            File f = new File(codeSource.toURI());
            // A directory result covers running from a classes folder.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                return f.getAbsolutePath();
            }
            if (f.isDirectory()) {
                return f.getAbsolutePath();
            }
            return null;
        } catch (Exception e) {
            DevTools.recordLog("getJarPathForShortcut: " + e.getMessage());
            return null;
        }
    }

    /**
     * Registers the desktop-shortcut popup menu on the given panel only once.
     * A {@code clientProperty} on the panel marks it as registered, so repeated
     * calls for the same panel do nothing.
     */
    private void createShortCutLnk(JPanel selectedPanel, String classPath) {
        // The flag is set before the listener is added, so a panel object that is re-added, as
        // installPlugin's items do, does not collect duplicate popup listeners.
        if (Boolean.TRUE.equals(selectedPanel.getClientProperty(SHORTCUT_LISTENER_KEY))) {
            return;
        }
        selectedPanel.putClientProperty(SHORTCUT_LISTENER_KEY, Boolean.TRUE);
        DevTools.recordLog("Prepare CreateShortCutLnk:" + classPath);
        // The label falls back to English when the bundle lacks the key.
        String menuLabel = rb.containsKey("shortcut.menu.item") ? rb.getString("shortcut.menu.item") : "Create Desktop Shortcut";
        JPopupMenu shortcutMenu = new JPopupMenu();
        JMenuItem createShortcutItem = new JMenuItem(menuLabel);
        // classPath is either a panel class name or a plugin path, and is passed on unchanged as
        // the shortcut's quickstart argument.
        createShortcutItem.addActionListener(e -> runCreateShortcut(classPath));
        shortcutMenu.add(createShortcutItem);

        selectedPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent me) {
                // Both press and release are checked because which event is the popup trigger
                // differs between platforms.
                if (me.isPopupTrigger()) {
                    shortcutMenu.show(selectedPanel, me.getX(), me.getY());
                }
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent me) {
                if (me.isPopupTrigger()) {
                    shortcutMenu.show(selectedPanel, me.getX(), me.getY());
                }
            }
        });
    }

    
    
    
    



    /**
     * Asks for a name, builds a launcher command for the current jar, and asks ShortcutCreator to
     * write it. Cancel or a blank name ends silently; surrounding spaces are trimmed.
     */
    private void runCreateShortcut(String classPath) {
        String prompt = rb.containsKey("shortcut.name.prompt") ? rb.getString("shortcut.name.prompt") : "Give it a Name:";
        String shortcutName = JOptionPane.showInputDialog(this, prompt);

        if (shortcutName == null || shortcutName.trim().isEmpty()) {
            return;
        }

        shortcutName = shortcutName.trim();
        String jarPath = getJarPathForShortcut();
        
        // Without a launchable location, the user gets a warning and nothing is written.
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
                    // On Windows the console-less launcher is used: ".../bin/java.exe" becomes
                    // ".../bin/javaw.exe". A path without .exe gets a trailing w instead.
                    curJava = curJava.replaceFirst(".exe$", "w.exe");
                } else {
                    curJava = curJava + "w";
                }
            }
            String arguments = "quickstart " + classPath;

            ShortcutCreator sc = new ShortcutCreator();
            ShortcutCreator.Result res = sc.process(curJava, jarPath, arguments, shortcutName);

            // The extension is only used in the success message: .lnk on Windows, .command on Mac,
            // .desktop elsewhere.
            String shortcutExt = (curOs == OsType.Windows) ? ".lnk" :
                                 (curOs == OsType.Mac) ? ".command" : ".desktop";

            if (res == ShortcutCreator.Result.SUCCESS) {
                String okMsg = rb.containsKey("shortcut.created") ? rb.getString("shortcut.created") : "Desktop shortcut created: ";
                // 支持 MessageFormat 占位符，若资源里是 "{0}"
                if (okMsg.contains("{0}")) {
                    // Example: the name MyTool on Mac turns a text containing {0} into one that
                    // names MyTool.command in that place.
                    okMsg = okMsg.replace("{0}", shortcutName + shortcutExt);
                } else {
                    okMsg = okMsg + shortcutName + shortcutExt;
                }
                JOptionPane.showMessageDialog(this, okMsg, "", JOptionPane.INFORMATION_MESSAGE);
            } else {
                String errKey = "shortcut.error.creation";
                // Each failure result maps to its own bundle key, with a generic English text when
                // the key is missing.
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

    
    /**
     * MenuConfig.ini holds a tab-separated menu path below the Plugin menu. Example:
     * "Seq<TAB>Fasta" creates or reuses Plugin > Seq, then creates or reuses Fasta under it, and
     * puts the item inside Fasta. Each segment first loses CR/LF characters and surrounding
     * spaces. Matching against existing labels is exact and case-sensitive. Without the file, the
     * item goes straight under Plugin.
     */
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
                    JMenuItem ji = curJMenu.getItem(j);
                    // getItem returns null for separators, hence the null check.
                    if(ji != null && ji.getText().equals(menuConfig[i]) ){
                        foundSubMenu = true;
                        // At the last segment the plugin item is added to the matched entry
                        // itself; at earlier segments the walk descends into it as a submenu.
                        if (i == menuConfig.length - 1) {
                            ji.add(curItem);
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
    
        /**
         * Takes the bytes of s in the platform default charset and decodes them as Coding. An
         * unsupported charset name is logged, and s is returned unchanged.
         */
        public static String formatChinese(String s){
        try {
            return new String(s.getBytes(), Coding);
        } catch (UnsupportedEncodingException ex) {
            java.util.logging.Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return s;
    }

    /**
     * Group 1 is the text between the leading and trailing runs of characters outside \p{Graph}.
     * Without the UNICODE_CHARACTER_CLASS flag, \p{Graph} covers ASCII only, so spaces and tabs at
     * the edges are cut, and so are non-ASCII characters there. Example: "  ab c\t" gives "ab c".
     */
    public static Pattern invisibleCharPattern = Pattern.compile("^[^\\p{Graph}]*(.*?)[^\\p{Graph}]*$");
    public static String trimInvisibleChar(String inString){
        // The trim applies only when matches() succeeds. Since . does not cross line breaks, input
        // such as "a\nb" does not match and is returned untouched.
        Matcher curMatcher = invisibleCharPattern.matcher(inString);
        if(curMatcher.matches()){
            return curMatcher.group(1);
        }
        return inString;
    }

    
    /**
     * Self-update. Copies newJar as new.jar next to the running jar and writes a small script that
     * waits a few seconds, then renames new.jar over the running jar. It runs the script and
     * exits. If the folder is not writable, or copying or scripting throws, the new jar goes into
     * the home folder as TBtools_JRE1.6.jar instead, which getJarPathForShortcut prefers, and the
     * user is asked to restart.
     */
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
                    // Windows script: a delay, the rename, then a timed message to the current
                    // user. It runs inside the jar's folder, so bare file names are enough.
                    fw.write("ping 127.0.0.1 -n 5 & move new.jar " + jarFile.getName() + "&msg %username% /time:10 \"Update Finished\"\n");
                    fw.close();
                    ArrayList<String> cmdArr = new ArrayList<>();
                    cmdArr.add("update.bat");
                    sc.setWinCommandsArr(cmdArr);
                    
                    // The script is started in the jar folder, and System.exit follows. The
                    // script's delay lets this JVM end before the rename.
                    sc.excuteCommandsAndOutputMergedStd(jarDir.getAbsolutePath(), false);
                    System.exit(0);
                }else{
                    CopyFileUtil.copyFile(newJar.getAbsolutePath(), new File(jarDir, "new.jar").getAbsolutePath(), true);
                    FileWriter fw = new FileWriter(new File(jarDir, "update.sh"));
                    // On Mac a System Events dialog reports completion; other Unix systems only
                    // wait and rename.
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
        // Also reached without any attempt at the in-place update when the jar folder is not
        // writable.
        if(!ok){
            System.err.println("Permission Denied.\nCan't write into root directory.\nPlease make sure you have writable permission at ["+jarDir+"].\nTry to re-start TBtools as Adminidtrators may solve this problem.");
            System.err.println("Now we switch to place the latest TBtools in home directory.");
            CopyFileUtil.copyFile(newJar.getAbsolutePath(), new File(USERHOME(), "TBtools_JRE1.6.jar").getAbsolutePath(), true);
            JOptionPane.showMessageDialog(null, "Now we need to restart TBtools.");
        }
    }
    
    /**
     * Convenience overload that opens the page as a tab.
     */
    public void BrowseLinks(String inUrl, String tabTitle) {
        BrowseLinks(inUrl, tabTitle, false);
    }

    public void BrowseLinks(String inUrl, String tabTitle, boolean newDialog) {
        try {
            // Probes for the embedded browser view class. If it is missing, the
            // ClassNotFoundException sends the URL to the system browser instead. With newDialog
            // the page opens in a separate dialog owned by this frame that disposes on close;
            // otherwise it opens as a tab.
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
        
    
    /**
     * Simulates a click on the debug menu item, so it shows the log dialog when one was built and
     * does nothing otherwise.
     */
    public void clickDebugLogItem(){
        debugItem.doClick();
    }
    
    /**
     * Downloads the jar from a fixed share link into TBtools_JRE1.6.jar.tmp in the home folder and
     * returns the status; exitApplication later applies that file. The downloading flag marks the
     * transfer as in progress and is removed in the finally block whatever the outcome. A
     * non-success status, an empty result or any Throwable deletes the tmp file.
     */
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
            // A leftover tmp file from an earlier attempt is removed first; if that fails, the
            // download still goes ahead.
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

            // Holds the last logged percent, or the last logged megabyte count when the size is
            // unknown; -1 means nothing has been logged yet.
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
                        // Logs roughly every 5 percent, plus 100 percent. Example with a 200 MB
                        // total: 11 MB gives 5% and is logged, 18 MB gives 9% and is skipped, 20
                        // MB gives 10% and is logged. compareAndSet lets only one thread log a
                        // given step if callbacks overlap.
                        int percent = (int) (writtenBytes * 100 / totalBytes);
                        int prev = lastPercentLogged.get();
                        if (percent == 100 || (percent >= 0 && (prev < 0 || percent - prev >= 5))) {
                            if (lastPercentLogged.compareAndSet(prev, percent)) {
                                DevTools.recordLog("Norvavo download progress: " + percent + "%");
                            }
                        }
                    } else {
                        // Unknown size: logs every 20 MB. Example: 25 MB is logged first, 40 MB is
                        // skipped (only 15 after 25), and 45 MB is logged.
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

            // A success status with a missing or zero-length file becomes FAILED, and the empty
            // file is removed, so exitApplication is never left an empty tmp jar to apply.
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

    /**
     * Centers on the bounds of the default screen device, which include its offset in a
     * multi-monitor layout. Offsets are clamped at zero, so an oversized window is pinned to that
     * screen's top-left. Example: a 1920x1080 screen at (0,0) and an 800x600 window give
     * (560,240); a window 2000 pixels wide gets x = 0.
     */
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

    /**
     * Centers the window, then shows it. The queued second centering runs after the show is
     * processed, so a window whose size changes when first displayed is re-centered with its final
     * size. For a modal dialog setVisible blocks, but the queued task still runs because a modal
     * dialog keeps dispatching events.
     */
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
        // Throwable is caught so that missing downloader classes, which surface as errors rather
        // than exceptions, end in an error dialog instead of escaping the menu handler.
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
    
    /**
     * System-browser fallback. The string must be a valid absolute URL; otherwise the
     * MalformedURLException is logged and nothing opens. Errors are logged under AboutPanel's
     * logger name.
     */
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
    
    /**
     * Public hook for other components to show a panel as a tab. Usage is recorded as
     * showJPanel:<title> with source type special, and a null title skips tracking.
     */
    public void showJPanel(String panelTitle, JPanel inPanel){
        jtp.addTab(panelTitle, inPanel);
        jtp.setSelectedComponent(inPanel);
        if (panelTitle != null) {
            trackFeatureUsage("showJPanel:" + panelTitle, panelTitle, "special");
        }
        this.pack();
    }
    
    /**
     * Starts the application through open(); checked construction errors are logged there rather
     * than thrown from main.
     */
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, FileNotFoundException, InterruptedException, URISyntaxException, IOException, FontFormatException {
        open();
    }
}
