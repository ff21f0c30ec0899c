package brasalor.GUIexcutors;

import GUIbeans.RunningLogDialog;
import GUIbeans.TextCatchAction;
import GUIbeans.balloontip.BalloonTip;
import GUIbeans.balloontip.styles.RoundedBalloonStyle;
import GUIbeans.balloontip.utils.TimingUtils;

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
import brasalor.analytics.UsageTrackerService;
import brasalor.bioDoer.DependencyCheck.DependencyChecker;
import brasalor.bioDoer.DependencyCheck.PathCheckReport;
import brasalor.bioDoer.DependencyCheck.TBtoolsExternalToolsPathCheck;
import brasalor.bioDoer.GarteRoToolkit.VelraNexViz.VelraNexViz;
import brasalor.bioDoer.GarteRoToolkit.newickParser.TreeTreeTree.TreeTreeTreeControl;
import brasalor.rpc.RpcServer;
import brasalor.rpc.config.RpcConfig;
import com.melvafen.extract.SimpleGenbankGUI;
import com.bralevik.BraleVikGUI;

import alvaria.SangerPeakVisualizerTBtoolsPanel;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GridLayout;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import sybeLia.CurrTime;
import sybeLia.DevTools;
import sybeLia.FindFileUtil;
import sybeLia.FindJREPath;
import sybeLia.GUItools.BigFileViewer;
import sybeLia.GUItools.BrowseFileLocation;
import sybeLia.GUItools.ColorSelector;
import sybeLia.GUItools.GUItools;
import sybeLia.GUItools.PopupNotice;
import sybeLia.SystemCommander;
import sybeLia.getProgramPath;

/**
 * Main application window. The constructor builds every menu, indexes all menu items for the
 * search box, sets up the running log dialog and close handling, and only at the end shows itself
 * centred on the primary screen.
 */
public class TBtools extends JFrame {

    /**
     * Read once at class load from the "lang" system property. A process relaunched with
     * -Dlang=... starts in that locale. Without the property the UI falls back to en_US.
     */
    public static Locale locale = System.getProperty("lang") == null ? new Locale("en", "US") : new Locale(System.getProperty("lang"));
    /**
     * Instance field initialisers run in declaration order, so this bundle must stay declared
     * above titleAndVersion, which reads from it.
     */
    ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", locale);
    public static boolean debugMode = false;
    /**
     * Shown in the window title and printed to stderr at every start.
     */
    public static String curVersionNo = "2.466";
    /**
     * RGB 255,206,67 is a yellow-orange. It is used as the background of the log dialog's report
     * button.
     */
    public static Color blueColor = new Color(255, 206, 67);
    String titleAndVersion = rb.getString("titleAndVersion") + curVersionNo;
    public AdvancedJTabbedPane jtp;
    private AboutPanel aboutPanel;
    private TBtoolTray tbt;
    /**
     * Its listener is attached later in the constructor and opens the running log dialog when one
     * exists.
     */
    JMenuItem debugItem = new JMenuItem(debug);
    private File logFile;
    /**
     * Stays null in debug mode or when running from a classes directory, so every use has to check
     * for null first.
     */
    RunningLogDialog runnningLog = null;
    public static String defaultFontName;
    /**
     * Search index from the normalized display text of each leaf menu item to the item itself.
     * When two items normalize to the same text, the one indexed later replaces the earlier one.
     */
    public HashMap<String, JMenuItem> name2ItemMap = new HashMap<String, JMenuItem>();
    /**
     * One shared result list for the search box, emptied and refilled on every key release.
     */
    private JPopupMenu popupMenu = new JPopupMenu();
    private JTextField searchTextField = new JTextField(8);
    /**
     * Static so other code can reach the loaded configuration. It is assigned once, in the
     * constructor.
     */
    public static TBtoolsConfig config;
    /**
     * Null when RPC is disabled, when the port was already taken, or when startup threw.
     */
    private static RpcServer rpcServer;
    /**
     * Null when usage storage could not be opened; every use is guarded.
     */
    private UsageTrackerService usageTrackerService;

    /**
     * Private, so only code in this class can build the main frame. Order matters here:
     * configuration and temp directory come first, then menus, then the search index, and the
     * frame is shown last.
     */
    private TBtools() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, IOException, FontFormatException, FileNotFoundException, InterruptedException, URISyntaxException {

        DevTools.recordLog("In TBtools");
        // Installed first so that exceptions on any thread started later reach stderr with the
        // thread name, which is what the running log dialog watches.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            System.err.println("未捕获异常，线程：" + thread.getName());
            ex.printStackTrace();
        });
        // Taken from the installed look-and-feel defaults. It later replaces Arial on the
        // top-level menus.
        defaultFontName = UIManager.getDefaults().getFont("TextField.font").getFontName();
        config = new TBtoolsConfig();
        // Runs after a config save. Either field may still be null if a save happens before
        // construction has set it, hence the null guards. Throwable is caught so a failed reload
        // never propagates back into the save path.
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
        try {
            // Failing to open usage storage is not fatal: the tracker is dropped and startup
            // continues without it.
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
            // The directory logged and put into the JVM property is the one ensureWritableTempDir
            // returned, not necessarily config.TmpDir itself.
            DevTools.recordLog("Final TmpDir: " + outTmpDir.getAbsolutePath());
            // Set before anything else creates a temp file. The JDK reads java.io.tmpdir once for
            // its default temp location, so setting it later would not affect files created
            // without an explicit directory.
            System.setProperty("java.io.tmpdir", outTmpDir.getAbsolutePath());
        }
        //creating debug log directory
        Path logDir = getWritableLogDir();
        // No-op when the directory already exists; missing parent directories are created too.
        Files.createDirectories(logDir);
        String cleanTime = CurrTime.fetchClean();
        //create a temp file
        logFile = File.createTempFile("TBtools.", "." + cleanTime + ".log", logDir.toFile());
        // Removed only on a normal JVM exit; a killed process leaves the log behind.
        logFile.deleteOnExit();

        // 在另一个实例占用端口时给出明确提示，避免线程默默崩溃
        if (config.rpcEnabled) {
            // Checked up front so a second running instance gets a visible warning instead of a
            // server thread failing quietly. The frame is not shown yet at this point, so the
            // warning appears on its own.
            if (RpcServer.isPortInUse(config.rpcBindAddress, config.rpcPort)) {
                JOptionPane.showMessageDialog(TBtools.this,
                        "RPC 服务无法启动：端口 " + config.rpcPort + " 已被占用。请关闭占用该端口的程序，或在设置中更换 RPC 端口。",
                        "", JOptionPane.WARNING_MESSAGE);
            } else {
                // Any failure during start, errors included, is logged and leaves rpcServer null
                // so the rest of startup still runs.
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
        if (curOs == SystemCommander.OsType.Mac) {
            // Must be set before any JButton is created. A button reads these defaults when its UI
            // is installed, so buttons made earlier would keep the platform look.
            UIManager.put("Button.opaque", (Boolean) true);
            UIManager.put("Button.border", BorderFactory.createLineBorder(Color.DARK_GRAY));
        }

        // getResource returns null when the logo is not on the classpath at this absolute path.
        URL imgURL = getClass().getResource("/Icons/TBtoolsLogo.png");
        ImageIcon img1 = new ImageIcon(imgURL);
        this.setIconImage(img1.getImage());
        setTitle(titleAndVersion);
        this.setLayout(new BorderLayout());
        // Tools opened from the menus appear as tabs here. The about tab is added first, further
        // down.
        jtp = new AdvancedJTabbedPane();
        this.add(jtp, BorderLayout.CENTER);

        JMenuBar jmb = new JMenuBar();

        //                Seq Menu
        JMenu seqMenu = new JMenu("seqMenu");
        // Arial is temporary; it is replaced with defaultFontName after the menu bar is installed.
        seqMenu.setFont(new Font("Arial", Font.BOLD, 13));
        //FastaMenu
        JMenu faMenu = new JMenu("faMenu");
        seqMenu.add(faMenu);
        //ComprehensiveExtractor
        String amazingFastaExtracterText = rb.getString("amazingFastaExtracterText");
        // The second argument is a fully qualified class name passed as text, so the compiler does
        // not check it. Renaming or moving a panel class must be mirrored in the matching string.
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
        // Literal labels like this one are not localized and read the same in every locale.
        addSubItem(SSRminer, "brasalor.GUIexcutors.FastaExtractor.SSRminerGUIPanel", faMenu);
        //FastaWindowStat
        String FastaWindowStat = "Fasta Window Stat";
        addSubItem(FastaWindowStat, "brasalor.GUIexcutors.FastaExtractor.FastaWindowStatGUI", faMenu);

        //NCBI SEq Download
        JMenu ncbiSeqDownloadMenu = new JMenu("<html><b>NCBI Sequence </b></font>Fetcher </html>");
        //SimpleDownloadSeqGUIPanel
        String ncbiSeqDownload = rb.getString("ncbiSeqDownload");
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
        // Added straight to seqMenu, so it sits after the submenus added so far and before the GFF
        // submenu added below.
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
        // seqMenu joins the bar only after all its children, GFF included, are in place.
        jmb.add(seqMenu);

        //                Blast Menu
        JMenu blastMenu = new JMenu(" BLAST ");
        blastMenu.setFont(new Font("Arial", Font.BOLD, 13));
        //BlastWrapper
        JMenu blastWrapperMenu = new JMenu("<html> BLAST <font color=#A65628><b> GUI Wrapper</b></font> </html>");
        blastMenu.add(blastWrapperMenu);
        //RemoteBlastGUIPanel
        String remoteBlastParallely = rb.getString("remoteBlastParallely");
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
        // Goes into the top-level BLAST menu, not into the visualization submenu declared just
        // above.
        addSubItem(blastXML2String, "brasalor.GUIexcutors.Blast.BlastXML2TableGUIPanel", blastMenu);
        // This separator lands in the wrapper submenu after the items added to it so far; the next
        // item is placed below it.
        blastWrapperMenu.add(new JSeparator());

        //RaceSeq
        String eRace = rb.getString("eRace");
        addSubItem(eRace, "brasalor.GUIexcutors.Blast.eRaceGUIPanel", blastWrapperMenu);
        //BlatSeq
        String Blat = rb.getString("Blat");
        // Sits directly under the BLAST menu, not inside the wrapper submenu.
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

        //                Graphics Menu
        JMenu graphicsMenu = new JMenu(" Graphics ");
        graphicsMenu.setFont(new Font("Arial", Font.BOLD, 13));
        jmb.add(graphicsMenu);
        //color plette
        JMenu colorPaletteMenu = new JMenu("Color Palette");
        String colorPicker = rb.getString("colorPicker");
        JMenuItem colorPickerItem = new JMenuItem(colorPicker);
        // Minimizes the main window, then shows the single shared colour selector starting from
        // black.
        colorPickerItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                ColorSelector cpda = ColorSelector.getInstance();
                TBtools.this.setExtendedState(JFrame.ICONIFIED);
                cpda.display(Color.BLACK);
            }
        });

        colorPaletteMenu.add(colorPickerItem);

        String colorSchemeGenerator = rb.getString("colorSchemeGenerator");
        addSubItem(colorSchemeGenerator, "brasalor.GUIexcutors.GarteRoToolkit.DiscretedColorSchemeGUIPanel", colorPaletteMenu);

        //end of color palette
        graphicsMenu.add(colorPaletteMenu);
        // The HTML title here is overwritten by the bundle text near the end of the constructor.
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
                // Started through its static main with an empty argument array, so it opens as its
                // own window outside the tab pane.
                SangerPeakVisualizerTBtoolsPanel.main(new String[0]);
            }
        });
        multipleCysaVik.add(MultipleAb1AlignItem);

        String treetreetree = rb.getString("treetreetree");
        JMenuItem treetreetreeItem = new JMenuItem(treetreetree);
        treetreetreeItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser has no parent, so it is not tied to the main frame. Errors from
                // reading or drawing the tree are only logged; the user sees no dialog.
                JFileChooser jfc = new JFileChooser();
                int curOpt = jfc.showOpenDialog(null);
                if (curOpt == JFileChooser.APPROVE_OPTION) {
                    try {
                        File inFile = jfc.getSelectedFile();
                        TreeTreeTreeControl tttc = new TreeTreeTreeControl();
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

                    // An IOException while starting the viewer is logged at SEVERE only.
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
                    BigTableViewer bfv = new BigTableViewer();
                    //non-modal viewer
                    bfv.setModal(false);
                    bfv.start();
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
                // Each click opens another window; nothing keeps track of earlier ones.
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
        otherMenu.add(htsDataMenu);

        // Although declared right after the HTS Data menu, this item goes into the Others menu
        // itself.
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

        // Plugin items go into the Others menu before it is attached to the bar and before the
        // search index is built, so they are searchable too.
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
                // null is passed as the argument array.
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
                // Opens the page through BrowseLinks with "Five in a Row" as the window title.
                BrowseLinks("https://games.blogsite.example/games/wuziqi2/", "Five in a Row");
            }
        });
        gameMenu.add(funnyNameItem);

        String chatGPTAny = "Simple WebBrowser";
        JMenuItem chatGPTAnyItem = new JMenuItem("Simple WebBrowser");
        chatGPTAnyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Pre-filled with a default address. Cancel returns null and nothing opens. Any
                // other input, even empty, goes to BrowseLinks.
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
        // The panel gets the frame both through its constructor and through mainFrame.
        aboutPanel = new AboutPanel(TBtools.this);
        aboutPanel.mainFrame = this;
        // name2ItemMap is still empty here. The refresh is repeated once the search index has been
        // built.
        aboutPanel.refreshQuickAccess();
        // The about tab is the first tab and is the one selected at startup.
        jtp.addTab(about, aboutPanel);
        jtp.setSelectedComponent(aboutPanel);

        JMenuItem aboutItem = new JMenuItem(about);
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // JTabbedPane removes a component that is already present before inserting it
                // again. Repeated clicks therefore move the about tab to the end instead of
                // duplicating it.
                jtp.addTab(about, aboutPanel);
                jtp.setSelectedComponent(aboutPanel);
                // pack resizes the frame to the preferred size of its content.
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
                    // Shown only when not already visible, so repeated clicks leave an open dialog
                    // where it is.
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
                SimpleMailDialog d = new SimpleMailDialog(TBtools.this);
                // The dialog is owned by the main frame and centred on the primary screen.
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
                // The page and the 3000 ms thank-you popup appear only when the license step
                // returns true.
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
                JOptionPane.showMessageDialog(TBtools.this, "Logout Finished.");
            }
        });
        aboutMenu.add(logoutAccountItem);
        aboutMenu.add(new JSeparator());

        // Uses exitApplication, the same path taken when exit is chosen in the close dialog.
        JMenuItem exitTBtoolsItem = new JMenuItem(rb.getString("exitTBtoolsMenu"));
        exitTBtoolsItem.addActionListener((ActionEvent e) -> {
            exitApplication();
        });
        aboutMenu.add(exitTBtoolsItem);

        // Games become a submenu of Misc rather than a bar entry. The search index still reaches
        // them because it walks submenus.
        aboutMenu.add(gameMenu);
        String update = "Manual Update";
        JMenuItem updateItem = new JMenuItem(update);
        updateItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click adds a new update tab; earlier ones stay open.
                JPanel curJPanel = new UpdateFilePanel();
                jtp.addTab(update, curJPanel);
                jtp.setSelectedComponent(curJPanel);
                pack();
            }
        });
        // A Swing component has a single parent. Adding the about item a second time moves it from
        // the top of the menu to this spot after the games submenu.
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
                            DependencyChecker dc = new DependencyChecker();

                            String returnInfo = dc.checkAll();
                            PathCheckReport pathReport = TBtoolsExternalToolsPathCheck.checkAll();
                            String pathSection = TBtoolsExternalToolsPathCheck.formatReport(pathReport, false);
                            System.err.println("==== TBtools dependency check (runtime) ====");
                            // A null or empty runtime result is logged as all passed.
                            if (returnInfo != null && !returnInfo.isEmpty()) {
                                System.err.println(returnInfo);
                            } else {
                                System.err.println("Runtime checks: all passed");
                            }
                            System.err.println("==== TBtools dependency check (PATH) ====");
                            System.err.println(pathSection);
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
                                    // When the only missing tools are the optional LantaRen ones,
                                    // no dialog is shown; only a stderr note is written.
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
                // FILES_ONLY with a save dialog: the user names the output file that receives the
                // hardware info.
                int curSelect = jfc.showSaveDialog(null);
                if (curSelect == JFileChooser.APPROVE_OPTION) {
                    try {
                        HardwareInfo.getInfo(jfc.getSelectedFile());
                        JOptionPane.showMessageDialog(null, "Finished! Please send it to SupportTeam\n");
                        // After the user dismisses the message, the written file is revealed in
                        // the system file browser.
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
                // Starts a second process on its own thread and leaves this one running.
                new Thread() {
                    @Override
                    public void run() {
                        try {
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
                            // The search runs under java.home, so the new process uses the same
                            // Java installation as this one. Every match is printed; the first one
                            // found is used.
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
                            // The child reads -Dlang through the static locale field. On a machine
                            // whose default is en_US this passes "-Dlang=en_US".
                            commandArr.addAll(Arrays.asList(curJava, "-Dlang=" + Locale.getDefault(), "-classpath", pathToJar, "brasalor.GUIexcutors.TBtools"));

                            ProcessBuilder pb = new ProcessBuilder(commandArr);
                            //bin
                            Map<String, String> curEnvir = pb.environment();
                            // The bin folder next to the jar goes first on PATH, so the child
                            // finds bundled tools before system ones. Windows uses the "Path" key
                            // with ";", other systems use "PATH" with ":".
                            String bin = getProgramPath.getJarRealPath(BrasaLor.class) + File.separator + "bin";
                            if (curOs == SystemCommander.OsType.Windows) {
                                curEnvir.put("Path", bin + ";" + curEnvir.get("Path"));
                            } else {
                                curEnvir.put("PATH", bin + ":" + curEnvir.get("PATH"));
                            }
                            // The child is neither waited on nor has its output read.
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

        // Three cases. Debug mode only logs. A classes directory, meaning the code is not running
        // from a jar, skips the dialog. Otherwise the running log dialog is built around logFile.
        if (debugMode) {
            DevTools.recordLog("Debug:" + debugMode);

        } else if (getProgramPath.getJarRealPath(TBtools.class).endsWith("classes")) {
            //running from a classes directory: no log dialog
        } else {
            //running log dialog
            DevTools.recordLog("Initilize RunnningLog");
            runnningLog = new RunningLogDialog(TBtools.this, logFile);
            runnningLog.setTextCactchAction(new TextCatchAction() {
                @Override
                public void process(String message) {
                    // Info-level lines, including the localized form of that prefix, and the
                    // listed connection messages never raise the window.
                    if (message.startsWith("INFO:") || message.startsWith("信息: ") || message.contains("when processing request to {}->http://203.0.113.10") || message.contains("when processing request to {}->http://upload-images.jianshu.io") || message.contains("Connect to 203.0.113.10")) {
                        //donot bring the window 
                    } else {
                        // Any other message containing "Exception" shows the dialog if hidden and
                        // moves the caret to the document end, which scrolls to the newest line.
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
            // The dialog cannot be shrunk below 500 x 300 pixels.
            runnningLog.setMinimumSize(new Dimension(500, 300));
            System.err.println("Curr log file:" + logFile.getAbsolutePath());
            runnningLog.setTitle("Debug Log");
            JPanel contronPanel = new JPanel();
            // The control row sits along the bottom edge of the dialog.
            runnningLog.add(contronPanel, BorderLayout.SOUTH);
            JButton reportButton = new JButton("Generate Report");
            reportButton.setForeground(Color.RED);
            reportButton.setBackground(blueColor);
            // An int argument to deriveFont sets the style, and 1 is Font.BOLD. 1f would instead
            // set a one-point size.
            reportButton.setFont(reportButton.getFont().deriveFont(1));

            JButton closeButton = new JButton("Close");
            JCheckBox autoCatchCheck = new JCheckBox("Catching the Latest Info.");
            autoCatchCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Passes the checkbox state straight to the dialog. The box starts unchecked.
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
                        // Checks both desktop support and BROWSE support, because browse throws
                        // UnsupportedOperationException where the action is unavailable.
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
            
            // Left to right the row reads: auto-catch box, report, consult, close.
            contronPanel.add(closeButton);
            reportButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Each of the three checked exceptions from the report is only logged.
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
                    // Hidden and disposed; the debug menu item can show it again, since a disposed
                    // window can be made visible once more.
                    runnningLog.setVisible(false);
                    runnningLog.dispose();
                }
            });
            
            // 窗口打开时显示气泡提示
            runnningLog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Built when the open event fires, so the anchor button already has its
                    // on-screen position.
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
        // Together with the header and log path above, these lines open every log with the runtime
        // and app versions.
        System.err.println("Curr java version:" + System.getProperty("java.version"));
        System.err.println("Curr TBtools version:" + curVersionNo);
        //log the Java executable in use
        String curJava = FindJREPath.fetchJavaExe();
        DevTools.recordLog("TBtools Use Java:" + curJava);

        //runnningLog dialog open or close
        debugItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing in debug mode or from a classes directory, where no dialog exists.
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
                // Two rows, one button per row.
                controlPanel.setLayout(new GridLayout(2, 1));
                JButton openNewTBtoolsButton = new JButton("Open A New TBtools Window");
                JButton cancelButton = new JButton("Cancel");
                controlPanel.add(openNewTBtoolsButton);
                controlPanel.add(cancelButton);
                //control centring
                resizeMemDialog.add(memSlider, BorderLayout.CENTER);
                resizeMemDialog.add(controlPanel, BorderLayout.SOUTH);
                // The title-bar close runs the listener below, which hides and disposes exactly
                // like Cancel.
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
                            // The value is in megabytes: 2048 becomes "-Xmx2048m", a 2 GiB heap
                            // limit for the new process only. This process keeps its own limit.
                            int memorySize = memSlider.getValue();
                            String javaHome = System.getProperty("java.home");
                            ArrayList<File> javaFileArr = new ArrayList<>();
                            String targetPattern = null;
                            // curOs is the constructor's local, captured when the frame was built.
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
                            // A launch failure reports the chosen size to the user; a URI error is
                            // only logged.
                            JOptionPane.showMessageDialog(TBtools.this, "Sorry, can't open a new TBtools windows with Memory Size:" + memSlider.getValue() + "m");
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(TBtools.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                resizeMemDialog.pack();
                // Shown after pack so that centring uses the final size.
                showWindowCenteredOnPrimary(resizeMemDialog);
            }
        });
        aboutMenu.add(resizeMemItem);

        // Check UI Scale My own calculation or default
        JMenuItem getUiScaleItem = new JMenuItem("Get UI Scale");
        getUiScaleItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both values go to the dev log only; nothing is shown on screen.
                DevTools.recordLog("Default UI Scale:" + GUItools.uiScale());
                DevTools.recordLog("DIY UI Scale:" + GUItools.uiScaleDiyCalc());
            }
        });
        aboutMenu.add(getUiScaleItem);
        String envDiyStart = "ENV Launch";
        // The class name is again given as text and must match the real class.
        addSubItem(envDiyStart, "envmanager.integration.EnvironmentManagerPanel", aboutMenu);
        //add aboutMenu
        jmb.add(aboutMenu);

        //print to err
        System.err.println("Maxmum Memory for Curr TBtools: " + Runtime.getRuntime().maxMemory());

        // Must be installed before the search index is built, because the index walks
        // getJMenuBar().
        setJMenuBar(jmb);

        // Localized titles replace the placeholders and HTML labels set earlier. Every key here
        // must exist in the bundle, or getString throws MissingResourceException.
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
        // The top-level menus switch from Arial to the look-and-feel text font.
        blastMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        goAndKeggMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        graphicsMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        otherMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        gameMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));
        aboutMenu.setFont(new Font(defaultFontName, Font.BOLD, 13));

        //index every menu item by its display name for the search box
        int toolsCounts = 0;
        // Walks the installed bar: submenus are queued and leaf items are indexed. It runs after
        // every item, plugins included, has been added; anything added to the bar later is not
        // searchable.
        JMenuBar curJMB = getJMenuBar();
        int menuCount = curJMB.getMenuCount();
        // A FIFO queue, so the walk is breadth-first. That order decides which of two same-named
        // items keeps the map entry: the one reached later wins.
        Queue<JMenu> menuStack = new LinkedList<>();
        for (int curI = 0; curI < menuCount; curI++) {
            JMenu curJMenu = curJMB.getMenu(curI);
            menuStack.offer(curJMenu);
        }

        while (menuStack.size() > 0) {
            JMenu curJMenu = menuStack.poll();
            // getMenuComponents also returns separators. They are neither JMenu nor JMenuItem and
            // are skipped.
            for (Component curJComp : curJMenu.getMenuComponents()) {
                if (curJComp instanceof JMenu) {
                    menuStack.offer((JMenu) curJComp);
                } else {
                    if (curJComp instanceof JMenuItem) {
                        JMenuItem curItem = (JMenuItem) curJComp;
                        name2ItemMap.put(normalizeMenuDisplayName(curItem.getText()), curItem);
                        // Every indexed item gets a listener that hides the search popup. Search
                        // results copy it, so choosing a result also closes the popup.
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

        // Runs again now that name2ItemMap is filled.
        if (aboutPanel != null) {
            aboutPanel.refreshQuickAccess();
        }

        //                Add a Report Once btn
        jmb.add(Box.createHorizontalGlue());
        // Added after indexing, so these bar buttons do not show up in search results.
        JButton manual = new JButton(" ?Report ");
        manual.setFont(new Font(defaultFontName, Font.BOLD, 13));
        manual.setForeground(Color.BLUE);
        manual.setBackground(Color.ORANGE);
        manual.setBorder(BorderFactory.createDashedBorder(Color.BLACK, 1.0f, 1.0f, 1.0f, false));
        jmb.add(manual);
        manual.addActionListener(new ActionListener() {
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
        JButton manual1 = new JButton(" !Help ");
        manual1.setFont(new Font(defaultFontName, Font.BOLD, 13));
        manual1.setForeground(Color.RED);
        manual1.setBackground(Color.ORANGE);
        manual1.setBorder(BorderFactory.createDashedBorder(Color.BLACK, 1.0f, 1.0f, 1.0f, false));
        jmb.add(manual1);
        manual1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // The selected tab's title, with HTML tags removed, is URL-encoded as UTF-8
                    // into the search query. For example "<html><b>GXF Stat</b></html>" becomes
                    // "GXF Stat" and then "GXF+Stat". The non-greedy "<.*?>" removes each tag
                    // separately rather than everything from the first "<" to the last ">".
                    URL link = new URL("https://weixin.sogou.com/weixin?type=2&s_from=input&query=TBtools+" + URLEncoder.encode(jtp.getTitleAt(jtp.getSelectedIndex()).replaceAll("<.*?>", ""), "utf-8"));

                    // Browse failures are caught below and only logged.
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
        // Clicking the search icon only closes an open result list.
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
        // Capping the maximum at the preferred size, 8 columns wide, stops the menu bar layout
        // from stretching the field.
        searchTextField.setMaximumSize(searchTextField.getPreferredSize());
        jmb.add(searchTextField);
        jmb.add(new JLabel(" "));

        //                General Menu + Search
        searchTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent fe) {
                // On focus, earlier results come back only when the field holds text. The popup is
                // placed just below the field in screen coordinates.
                if (!searchTextField.getText().trim().isEmpty()) {
                    Point2D curP = searchTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + searchTextField.getHeight()));
                    popupMenu.setVisible(true);
                }
            }

            @Override
            public void focusLost(FocusEvent fe) {
                // Any focus loss hides the results.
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
                // keyReleased is used because by then the document already holds the typed
                // character; keyPressed would still see the old text.
                JTextField sourceTextField = (JTextField) ke.getSource();
                // The query is trimmed and lowercased and compared against lowercased keys.
                // Matching is a case-insensitive substring test, so "gxf" matches "GXF Stat".
                String searchText = sourceTextField.getText().trim().toLowerCase();
                popupMenu.removeAll();
                // An empty query clears the list and repacks it, but does not hide a popup that is
                // already visible.
                if (searchText.isEmpty()) {
                    popupMenu.pack();
                } else {
                    // Results follow HashMap iteration order, not menu order.
                    for (String curAvailableTools : name2ItemMap.keySet()) {
                        if (curAvailableTools.toLowerCase().contains(searchText)) {
                            //hit
                            JMenuItem hitItem = name2ItemMap.get(curAvailableTools);
                            // A copy is needed because a menu item has only one parent; adding the
                            // original here would remove it from its menu.
                            JMenuItem forkItem = new JMenuItem(hitItem.getText());
                            // Copies every listener, so the copy opens the same tool and, through
                            // the listener added during indexing, closes the popup.
                            for (ActionListener al : hitItem.getActionListeners()) {
                                forkItem.addActionListener(al);
                            }
                            popupMenu.add(forkItem);
                        }
                    }
                    Point2D curP = sourceTextField.getLocationOnScreen();
                    popupMenu.setLocation((int) curP.getX(), (int) (curP.getY() + sourceTextField.getHeight()));
                    if (!popupMenu.isVisible()) {
                        popupMenu.setVisible(true);
                    }
                    // Repacked after the items are added so the popup fits the new number of
                    // results.
                    popupMenu.pack();
                }
            }
        });

//                                 Always Top or not
        JLabel onTopLabel = new JLabel(" ", new OntopIcon(), JLabel.LEFT);
        onTopLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // The icon colour tracks the state: red while always on top, grey otherwise.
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
        JLabel onTopLabel1 = new JLabel(" ", new PackIcon(), JLabel.LEFT);
        // Resets the frame to 800 x 600 pixels, for when a restored size left it too large or too
        // small to see.
        onTopLabel1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                //set the size of this
                TBtools.this.setSize(new Dimension(800, 600));
            }
        });
        jmb.add(onTopLabel1);
        //end                set powerful JMenuBar

        //               this frame listener to detect the move and resize
        addComponentListener(new ComponentAdapter() {
            // The popup is placed in screen coordinates and does not follow the frame, so it is
            // moved back under the field after every resize or move.
            @Override
            public void componentResized(ComponentEvent ce) {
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
        // With DO_NOTHING_ON_CLOSE set just above, this listener alone decides what the close
        // button does; the window never closes by itself.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // 持有托盘实例，保证关闭窗口时能正确隐藏
                if (tbt == null) {
                    // Created lazily on the first close and kept in the field, so later closes
                    // reuse the same tray instance.
                    tbt = new TBtoolTray(TBtools.this);
                }
                // With a tray the window is only hidden. The process keeps running, and the tray
                // message tells the user where it went.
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
                // Option 0 minimizes and option 1 exits. Closing this dialog returns -1
                // (CLOSED_OPTION), which leaves the window as it is.
                int sel = JOptionPane.showOptionDialog(
                        TBtools.this,
                        rb.getString("noTrayCloseDialogMessage"),
                        rb.getString("noTrayCloseDialogTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        noTrayOptions,
                        noTrayOptions[0]);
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

        // Packed before centring so the position is computed from the final size.
        pack();
        showWindowCenteredOnPrimary(this);
        // The startup dependency check and the email scheduler start only after the frame is
        // visible.
        runStartupPathDependencyCheckOnce();
        TodoEmailScheduler.start(TBtools.this);
        TodoEmailScheduler.logStartupScheduleToStderr();
    }
}
