package brasalor.GUIexcutors;
import brasalor.analytics.UsageTrackerService;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UnsupportedLookAndFeelException;
import sybeLia.DeleteFileUtil;

public class TBtools extends JFrame {

    public HashMap<String, JMenuItem> name2ItemMap = new HashMap<>();
    public static TBtoolsConfig config;
    private UsageTrackerService usageTrackerService;
    public JMenu pluginDevMenu = new JMenu("Plugin");
    public File pluginDir = new File(USERHOME(), ".Plugin");

    public void removePlugin(String pluginName) {
        File curPluginDir = new File(pluginDir, pluginName);
        boolean finished = DeleteFileUtil.deleteDirectory(curPluginDir.getAbsolutePath());
        if (finished) {
            JOptionPane.showMessageDialog(null, "Plugin [" + pluginName + "] Deleted.");
        } else {
            JOptionPane.showMessageDialog(null, "Failed to Delete Plugin [" + pluginName + "]\nRe-start TBtools and try again.");
        }
        
        boolean isMatch = false;
        for (String curAvailableTool : name2ItemMap.keySet()){
            // matches() treats pluginName as a regular expression that must match the whole key,
            // so characters like '.' or '(' in a plugin name act as pattern syntax.
            if(curAvailableTool.matches(pluginName)){
                JMenuItem hitItem=name2ItemMap.get(curAvailableTool);
                pluginDevMenu.remove(hitItem);
                isMatch=true;
            }
        }
        // Menu items are removed even when the directory deletion failed. Only the entry under the
        // normalized name leaves the map, whichever keys matched above.
        if (isMatch){
            name2ItemMap.remove(normalizeMenuDisplayName(pluginName));
        }

    }

    public void openPluginDirectly(String pluginName) {
        // The map is searched by normalized name, but the install check below uses the raw name as
        // a folder under pluginDir.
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
     * Returns false for null, for a name that resolves to no key, or for a key with no item.
     * Returns true only after the item has been clicked.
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
        // Names with no matching menu item are dropped. The results are the stored map keys, in
        // the order listed above.
        List<String> available = new ArrayList<>();
        for (String name : fixed) {
            String resolved = resolveMenuKey(name);
            if (resolved != null) {
                available.add(resolved);
            }
        }
        return available;
    }

    public List<String> getFrequentQuickAccessEntries() {
        List<String> result = new ArrayList<>();
        if (usageTrackerService == null || !config.usageQuickAccessEnabled) {
            return result;
        }
        List<String> fixed = getFixedQuickAccessEntries();
        // Clamps to at least one, so a configured 0 or -5 becomes 1.
        int maxItems = Math.max(1, config.usageQuickAccessMaxItems);
        List<UsageTrackerService.QuickEntryItem> frequent = usageTrackerService.mergeFixedAndFrequent(fixed, maxItems);
        for (UsageTrackerService.QuickEntryItem item : frequent) {
            if (item == null || item.displayName == null) {
                continue;
            }
            String resolved = resolveMenuKey(item.displayName);
            // Different display names can resolve to the same key, so duplicates are skipped to
            // keep each tool once.
            if (resolved != null && !result.contains(resolved)) {
                result.add(resolved);
            }
        }
        return result;
    }

    public long getLaunchCountForDisplayName(String displayName) {
        if (usageTrackerService == null || displayName == null) {
            return 0L;
        }
        return usageTrackerService.getLaunchCountByDisplayName(displayName);
    }

    public boolean isQuickAccessEnabled() {
        return config != null && config.usageQuickAccessEnabled;
    }

    public void clearUsageStats() throws java.io.IOException {
        if (usageTrackerService != null) {
            usageTrackerService.clearStats();
        }
    }

    /**
     * Null becomes "". Tags are stripped non-greedily, so "<html><b>Blast</b></html>" becomes
     * "Blast", and whitespace runs collapse to one space.
     */
    private String normalizeMenuDisplayName(String displayName) {
        if (displayName == null) {
            return "";
        }
        return displayName.replaceAll("<.*?>", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Lowercases and drops everything but a-z and 0-9, e.g. "Gene Structure View (Advanced)"
     * becomes "genestructureviewadvanced".
     */
    private String normalizeMenuDisplayNameLoose(String displayName) {
        return normalizeMenuDisplayName(displayName).toLowerCase().replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Tries an exact match, then a case-insensitive match, then a loose match. It returns the
     * stored key, not the input. If several keys tie at one tier, HashMap order decides which is
     * returned.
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
     * Every checked exception is logged and swallowed, so callers get no signal that startup
     * failed. The RuntimeException from a second instance still propagates.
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

    private static TBtools theInstance;

    private static final Object startupDependencyCheckLock = new Object();
    private static volatile boolean startupDependencyCheckDone = false;

    public static TBtools createInstance() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, IOException, FontFormatException, InterruptedException, URISyntaxException {
        // A second call throws instead of replacing the existing instance.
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

    public static File ensureWritableTempDir(File customTmpDir) throws IOException {
        List<File> candidates = new ArrayList<>();

        // 1. 配置里的临时目录
        if (customTmpDir != null) {
            candidates.add(customTmpDir);
        }

        // 2. 用户目录下的应用专用临时目录
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");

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
        // Candidates are tried in order: the configured directory, the per-user application
        // directory, then a folder under the current system temp directory. The first one that can
        // be created and written wins.
        for (File dir : candidates) {
            try {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("无法创建目录: " + dir);
                    }
                }

                // 测试写入权限
                File probe = File.createTempFile("tmp-test-", ".tmp", dir);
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

        // Reached only when every candidate failed. The last failure is kept as the cause.
        throw new IOException("无法找到可写的临时目录", lastEx);
    }
}
