package brasalor.GUIexcutors;
import Plugin.PluginStoreAdvanved;
import Plugin.PluginUtils;

import CalraBex.LicenserDemo.LicenseUtils;
import brasalor.analytics.UsageTrackerService;
import brasalor.bioDoer.DependencyCheck.PathCheckReport;
import brasalor.bioDoer.DependencyCheck.TBtoolsExternalToolsPathCheck;
import brasalor.bioWeb.AiChat.BioAnnoAppMode;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import sybeLia.CommandExecutor;
import sybeLia.DeleteFileUtil;
import sybeLia.DevTools;

public class TBtools extends JFrame {
    /**
     * Read once, when the class loads. When the "lang" property is set, its whole value becomes
     * the language code, with no country; otherwise en_US is used.
     */
    public static Locale locale = System.getProperty("lang") == null ? new Locale("en", "US") : new Locale(System.getProperty("lang"));
    /**
     * Loaded per instance; a missing bundle makes the constructor throw MissingResourceException.
     */
    ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", locale);
    public AdvancedJTabbedPane jtp;
    private UsageTrackerService usageTrackerService;

    private static final Object startupDependencyCheckLock = new Object();
    private static volatile boolean startupDependencyCheckDone = false;

/**
 * Runs the PATH check at most once per JVM, across all instances. The flag is set before the check
 * runs, so a check that throws is never retried. The check runs outside the lock, so a concurrent
 * caller returns at once instead of waiting for the report.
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
     * The text area is editable so the names can be selected by hand. The clipboard is written
     * only when "Copy" (index 0) is chosen. Closing the window returns CLOSED_OPTION (-1), so
     * nothing is copied; "Close" is the default button.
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
     * The panel class is loaded by name only when the item is clicked, not when the menu is built.
     * Each click creates a new instance and a new tab. The class needs a no-argument constructor
     * and must be a JPanel.
     */
    private void addSubItem(String targetFunName, String targetJPanelClassName, JMenu targetMenu) throws ClassNotFoundException {
        final JMenuItem curItem = new JMenuItem(targetFunName);
        curItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Class c = Class.forName(targetJPanelClassName);
                    JPanel curJPanel = (JPanel) c.getDeclaredConstructor().newInstance();
                    // For built-in panels the class name is the shortcut target; plugin panels use
                    // their directory path instead.
                    createShortCutLnk(curJPanel, targetJPanelClassName);
                    jtp.addTab(targetFunName, curJPanel);
                    jtp.setSelectedComponent(curJPanel);

                    // Reached only after the tab is shown, so a failed construction is never
                    // counted as a launch.
                    trackFeatureUsage(targetJPanelClassName, targetFunName, "builtin");
                    try {
                        // pack() may throw IllegalComponentStateException here; it is caught so
                        // the new tab stays open.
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
                    Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                } catch(IllegalComponentStateException icse) {
                    DevTools.recordLog("Hello 22222 in TBtools - java.awt.IllegalComponentStateException icse");
                }

            }
        });
        targetMenu.add(curItem);
    }

    /**
     * Tracking must never break a launch. With no service this does nothing, and any Throwable is
     * only logged.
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
     * Builds the usage key for a plugin. Null gives "plugin:unknown", and an IOException from the
     * pretty path falls back to the absolute path.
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

    public JMenu pluginDevMenu = new JMenu("Plugin");
    public File pluginDir = new File(USERHOME(), ".Plugin");
    private static final String SHORTCUT_LISTENER_KEY = "tbtools.shortcut.listener.registered";

    private void implementPlugin(JMenu otherMenu) throws IOException {

        JMenuItem installPluginButton = new JMenuItem("<html><font color=#ab1128><b>Install</b></font> Plugin</html>");
        pluginDevMenu.add(installPluginButton);

        installPluginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                final JFileChooser jfc = new JFileChooser();
                System.err.println("jfc.isDragEnable:" + jfc.getDragEnabled());
                jfc.setDragEnabled(true);

                System.err.println("jfc.setDragEnabled:" + jfc.getDragEnabled());
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

                // index of the chooser's child panel that receives the drop area
                int compnentIndx = 3;
                // Only names starting with "mac" change the index; every other OS keeps 3.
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
                // A drop only preselects the first existing regular file in the chooser.
                // Directories and missing paths are skipped, and the user still has to confirm
                // with Open.
                dragAndDropPanel.setDropTarget(new DropTarget(
                        TBtools.this,
                        new DropTargetAdapter() {
                    @Override
                    public void drop(DropTargetDropEvent dtde) {

                        DevTools.recordLog("TBtools main drop" + dtde);
                        // The drop is accepted as a copy before the flavor is checked, so
                        // unsupported drops are accepted and then ignored.
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);

                        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

                            try {

                                Transferable tf = dtde.getTransferable();
                                List<File> list = (List) tf.getTransferData(DataFlavor.javaFileListFlavor);
                                for (File f : list) {
                                    if (f.exists() && f.isFile()) {
                                        File inFile = f;
                                        jfc.setSelectedFile(inFile);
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
                // A null parent centres the dialog on screen instead of on this frame.
                int flag = jfc.showOpenDialog(null);
                if (flag == JFileChooser.APPROVE_OPTION) {
                    try {
                        File selectedFile = jfc.getSelectedFile();

                        // When installPlugin reports failure, the method returns before the
                        // "Installed" log line.
                        if (!installPlugin(selectedFile)) {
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
        // Resets the frame to 800x600 each time the plugin menu is built.
        this.setSize(new Dimension(800, 600));
        otherMenu.add(pluginDevMenu);

        // Menu entries are built once, from the subdirectories of pluginDir present now; plain
        // files in it are ignored.
        if (pluginDir.exists() && pluginDir.isDirectory()) {
            File[] allFiles = pluginDir.listFiles();
            for (final File curFile : allFiles) {
                if (curFile.isDirectory()) {
                    final JMenuItem curItem = new JMenuItem(curFile.getName());
                    curItem.setToolTipText("Click while Pressing Ctrl to Remove Plugins");
                    
                    curItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Ctrl+click deletes the whole plugin directory instead of opening it.
                            // The item is hidden whether or not the delete succeeded, and nothing
                            // here shows it again.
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
                                    // Index 0 holds the plugin's display name and index 1 its
                                    // panel.
                                    Object[] nameAndPanel = PluginUtils.readPluginDirJAR(curFile);
                                    String pluginName = (String) nameAndPanel[0];
                                    JPanel pluginPanel = (JPanel) nameAndPanel[1];
                                    jtp.addTab(pluginName, pluginPanel);
                                    // Runs after addTab, so an IOException from prettyFilePath
                                    // leaves the tab open but skips selecting it and tracking the
                                    // launch.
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
     * Lookup order: a jar with this name in USERHOME(), then the jar this class was loaded from,
     * then the class directory when running from classes. Returns null for anything else and on
     * any exception.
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
        if (Boolean.TRUE.equals(selectedPanel.getClientProperty(SHORTCUT_LISTENER_KEY))) {
            return;
        }
        selectedPanel.putClientProperty(SHORTCUT_LISTENER_KEY, Boolean.TRUE);
        DevTools.recordLog("Prepare CreateShortCutLnk:" + classPath);
        // Falls back to the English label when the bundle lacks the key.
        String menuLabel = rb.containsKey("shortcut.menu.item") ? rb.getString("shortcut.menu.item") : "Create Desktop Shortcut";
        JPopupMenu shortcutMenu = new JPopupMenu();
        JMenuItem createShortcutItem = new JMenuItem(menuLabel);
        createShortcutItem.addActionListener(e -> runCreateShortcut(classPath));
        shortcutMenu.add(createShortcutItem);

        // Swing reports the popup trigger on press on some platforms and on release on others, so
        // both events are checked.
        selectedPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent me) {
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

}
