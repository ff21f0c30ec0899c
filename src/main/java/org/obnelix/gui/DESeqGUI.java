/*
 * Builds the desktop window for the five-step differential expression workflow and wires the steps
 * together. One GUIDataModel is shared by all five step panels, and each of the first four panels
 * gets a callback that, when its step finishes, enables and selects the next tab and writes a
 * summary to the status bar. Selecting the grouping, comparison or results tab makes that panel
 * refresh from the model, so data entered in an earlier step shows up later. Menu actions save or
 * load the model's configuration or clear its groups and comparisons, then refresh the affected
 * panels.
 */
package org.obnelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.obnelix.gui.models.GUIDataModel;
import org.obnelix.gui.panels.AnalysisPanel;
import org.obnelix.gui.panels.ComparisonConfigPanel;
import org.obnelix.gui.panels.DataImportPanel;
import org.obnelix.gui.panels.ResultsPanel;
import org.obnelix.gui.panels.SampleGroupingPanel;

/**
 * Main GUI application for ObneLix Differential Expression Analysis
 * Provides a user-friendly interface for configuring and running ObneLix analysis
 */
public class DESeqGUI extends JFrame {
    private static final String TITLE = "ObneLix Differential Expression Analysis";
    /**
     * Shown both in the window title and in the About dialog.
     */
    private static final String VERSION = "v1.1.3";

    // Core data model
    private final GUIDataModel dataModel = new GUIDataModel();

    // UI components
    private DataImportPanel dataImportPanel;
    private SampleGroupingPanel sampleGroupingPanel;
    private ComparisonConfigPanel comparisonConfigPanel;
    private AnalysisPanel analysisPanel;
    private ResultsPanel resultsPanel;
    private JTabbedPane tabbedPane;
    private JLabel statusLabel;
    private JMenuBar menuBar;

    public DESeqGUI() {
        // The title becomes "ObneLix Differential Expression Analysis - v1.1.3".
        super(TITLE + " - " + VERSION);
        setupWindow();
        // The menu is built before createMainContent, so dataImportPanel is still null here. The
        // Open action reads the field only when clicked, and by then it has been assigned.
        createMenuBar();
        createMainContent();
        createStatusBar();
        // Made visible last, so the frame first appears with the menu, tabs and status bar already
        // added.
        setVisible(true);
    }

    /**
     * Setup main window properties
     */
    private void setupWindow() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 800);
        // Passing null centres the 1200×800 window on the screen.
        setLocationRelativeTo(null);
        setLayout(new BorderLayout(10, 10));

        // Set look and feel
        try {
            // If the system look and feel cannot be set, the stack trace is printed and the window
            // carries on with the current look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create menu bar
     */
    private void createMenuBar() {
        menuBar = new JMenuBar();

        // File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        JMenuItem openItem = new JMenuItem("Open Count Matrix...");
        // Ctrl+O opens the import panel's file chooser from any tab.
        openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        openItem.addActionListener(e -> dataImportPanel.selectFile());
        fileMenu.add(openItem);

        JMenuItem saveConfigItem = new JMenuItem("Save Configuration...");
        saveConfigItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        saveConfigItem.addActionListener(e -> saveConfiguration());
        fileMenu.add(saveConfigItem);

        JMenuItem loadConfigItem = new JMenuItem("Load Configuration...");
        loadConfigItem.addActionListener(e -> loadConfiguration());
        fileMenu.add(loadConfigItem);

        fileMenu.addSeparator();

        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
        // System.exit ends the JVM at once, the same outcome as closing the window under
        // EXIT_ON_CLOSE.
        exitItem.addActionListener(e -> System.exit(0));
        fileMenu.add(exitItem);

        // Edit menu
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);

        JMenuItem clearGroupsItem = new JMenuItem("Clear All Groups");
        clearGroupsItem.addActionListener(e -> clearAllGroups());
        editMenu.add(clearGroupsItem);

        JMenuItem clearComparisonsItem = new JMenuItem("Clear All Comparisons");
        clearComparisonsItem.addActionListener(e -> clearAllComparisons());
        editMenu.add(clearComparisonsItem);

        // Help menu
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> showAbout());
        helpMenu.add(aboutItem);

        JMenuItem userGuideItem = new JMenuItem("User Guide");
        // A modifier of 0 binds plain F1 with no Ctrl or Shift.
        userGuideItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        userGuideItem.addActionListener(e -> showUserGuide());
        helpMenu.add(userGuideItem);

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Create main content with tabbed interface
     */
    private void createMainContent() {
        // LEFT puts the tab strip down the left edge, so the numbered steps read top to bottom.
        tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        tabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 14));

        // Create panels for each step
        dataImportPanel = new DataImportPanel(dataModel, this::onDataImported);
        sampleGroupingPanel = new SampleGroupingPanel(dataModel, this::onGroupingComplete);
        comparisonConfigPanel = new ComparisonConfigPanel(dataModel, this::onComparisonConfigComplete);
        analysisPanel = new AnalysisPanel(dataModel, this::onAnalysisComplete);
        resultsPanel = new ResultsPanel(dataModel);

        // Add tabs
        tabbedPane.addTab("1. Import Data", createIcon("folder"), dataImportPanel, "Import count matrix");
        // The order of these addTab calls fixes the indices 0–4 used by setEnabledAt,
        // setSelectedIndex and the change listener. Inserting a tab would shift every one of them.
        tabbedPane.addTab("2. Group Samples", createIcon("group"), sampleGroupingPanel, "Group samples by condition");
        tabbedPane.addTab("3. Configure Comparisons", createIcon("compare"), comparisonConfigPanel, "Set up pairwise comparisons");
        tabbedPane.addTab("4. Run Analysis", createIcon("play"), analysisPanel, "Execute differential expression analysis");
        tabbedPane.addTab("5. View Results", createIcon("results"), resultsPanel, "View and export results");

        // Initially disable tabs that require prior steps
        tabbedPane.setEnabledAt(1, false); // Grouping needs data
        tabbedPane.setEnabledAt(2, false); // Comparison needs groups
        tabbedPane.setEnabledAt(3, false); // Analysis needs comparisons
        tabbedPane.setEnabledAt(4, false); // Results need analysis

        // Add tab change listener
        tabbedPane.addChangeListener(e -> {
            int selectedIndex = tabbedPane.getSelectedIndex();
            // Only indices 1, 2 and 4 trigger a refresh; Import (0) and Run Analysis (3) do not.
            // The listener also fires when a callback selects a tab, so onDataImported selecting
            // index 1 runs sampleGroupingPanel.refreshPanel().
            switch (selectedIndex) {
                case 1:
                    sampleGroupingPanel.refreshPanel();
                    break;
                case 2:
                    comparisonConfigPanel.refreshPanel();
                    break;
                case 4:
                    resultsPanel.refreshResults();
                    break;
            }
        });

        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Create status bar
     */
    private void createStatusBar() {
        // Kept local, because after creation only statusLabel is updated.
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        statusBar.setBackground(new Color(240, 240, 240));

        statusLabel = new JLabel("Ready - Please import a count matrix to begin");
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        statusBar.add(statusLabel, BorderLayout.WEST);

        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Update status bar
     */
    public void updateStatus(String message) {
        // Only the label text changes; nothing outside the frame is notified.
        statusLabel.setText(message);
    }

    /**
     * Icon for a tab; always null, so tabs are shown without icons
     */
    private Icon createIcon(String name) {
        return null;
    }

    /**
     * Callback when data is imported
     */
    private void onDataImported() {
        // Enabling before selecting keeps the new step reachable by clicking later, not just
        // through this automatic switch.
        tabbedPane.setEnabledAt(1, true);
        tabbedPane.setSelectedIndex(1);
        // For a model with 20000 genes and 6 samples this shows "Loaded 20000 genes × 6 samples".
        updateStatus(String.format("Loaded %d genes × %d samples",
            dataModel.getGeneCount(), dataModel.getSampleCount()));
    }

    /**
     * Callback when grouping is complete
     */
    private void onGroupingComplete() {
        tabbedPane.setEnabledAt(2, true);
        tabbedPane.setSelectedIndex(2);
        // With two groups defined, for example Control and Treated, this reads "Created 2 sample
        // groups".
        updateStatus(String.format("Created %d sample groups", dataModel.getGroupCount()));
    }

    /**
     * Callback when comparison configuration is complete
     */
    private void onComparisonConfigComplete() {
        tabbedPane.setEnabledAt(3, true);
        tabbedPane.setSelectedIndex(3);
        updateStatus(String.format("Configured %d comparisons", dataModel.getComparisonCount()));
    }

    /**
     * Callback when analysis is complete
     */
    private void onAnalysisComplete() {
        tabbedPane.setEnabledAt(4, true);
        tabbedPane.setSelectedIndex(4);
        // Selecting index 4 also runs resultsPanel.refreshResults() through the change listener,
        // so the results tab is filled when it appears.
        updateStatus("Analysis complete - View results in Results tab");
    }

    /**
     * Save configuration to file
     */
    private void saveConfiguration() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Configuration");
        // Suggests this file name in the chooser's current directory; the user can change it
        // before saving.
        chooser.setSelectedFile(new File("obnelix_config.json"));

        int result = chooser.showSaveDialog(this);
        // Cancel or closing the dialog returns a different value, so nothing is written. Any
        // exception from saveConfiguration is shown in an error dialog instead of being
        // propagated.
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                dataModel.saveConfiguration(chooser.getSelectedFile());
                JOptionPane.showMessageDialog(this,
                    "Configuration saved successfully!",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    "Error saving configuration: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Load configuration from file
     */
    private void loadConfiguration() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Load Configuration");

        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                // If loading throws, the steps below are skipped: the panels are not refreshed, no
                // tab is enabled, and only the error dialog appears.
                dataModel.loadConfiguration(chooser.getSelectedFile());

                // Refresh panels
                sampleGroupingPanel.refresh();
                comparisonConfigPanel.refresh();

                JOptionPane.showMessageDialog(this,
                    "Configuration loaded successfully!",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);

                // Enable appropriate tabs
                tabbedPane.setEnabledAt(1, true);
                tabbedPane.setEnabledAt(2, true);

            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                    "Error loading configuration: " + ex.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Clear all groups
     */
    private void clearAllGroups() {
        int result = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to clear all sample groups?",
            "Confirm",
            JOptionPane.YES_NO_OPTION);

        // Choosing No or closing the dialog leaves the groups untouched.
        if (result == JOptionPane.YES_OPTION) {
            dataModel.clearAllGroups();
            sampleGroupingPanel.refresh();
            updateStatus("All groups cleared");
        }
    }

    /**
     * Clear all comparisons
     */
    private void clearAllComparisons() {
        int result = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to clear all comparisons?",
            "Confirm",
            JOptionPane.YES_NO_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            dataModel.clearAllComparisons();
            comparisonConfigPanel.refresh();
            updateStatus("All comparisons cleared");
        }
    }

    /**
     * Show about dialog
     */
    private void showAbout() {
        // String.format puts TITLE and VERSION into the two %s slots. The leading <html> makes the
        // dialog render the text as HTML.
        String message = String.format(
            "<html><h2>%s</h2>" +
            "<p>Version: %s</p>" +
            "<p>A user-friendly graphical interface for differential expression analysis</p>" +
            "<p>Based on ObneLix methodology</p>" +
            "<br><p><b>Features:</b></p>" +
            "<ul>" +
            "<li>Import count matrix data</li>" +
            "<li>Interactive sample grouping</li>" +
            "<li>Flexible comparison configuration</li>" +
            "<li>Real-time analysis progress</li>" +
            "<li>Result visualization and export</li>" +
            "</ul>" +
            "<br><p>© 2025 ObneLix Java Project</p>" +
            "</html>",
            TITLE, VERSION
        );

        JOptionPane.showMessageDialog(this,
            message,
            "About",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Show user guide
     */
    private void showUserGuide() {
        // Plain concatenation with no placeholders. The tips name the Ctrl+O and Ctrl+S shortcuts
        // bound in createMenuBar.
        String guide =
            "<html><h2>Quick Start Guide</h2>" +
            "<ol>" +
            "<li><b>Import Data:</b> Select your count matrix file (CSV or TSV format)</li>" +
            "<li><b>Group Samples:</b> Drag samples to create groups (e.g., Control, Treated)</li>" +
            "<li><b>Configure Comparisons:</b> Select two groups to compare</li>" +
            "<li><b>Run Analysis:</b> Adjust parameters and click 'Start Analysis'</li>" +
            "<li><b>View Results:</b> Browse results, filter by significance, and export</li>" +
            "</ol>" +
            "<br><h3>Tips:</h3>" +
            "<ul>" +
            "<li>Use Ctrl+O to quickly open a file</li>" +
            "<li>Save your configuration with Ctrl+S</li>" +
            "<li>Each sample must belong to exactly one group</li>" +
            "<li>You can configure multiple comparisons</li>" +
            "</ul>" +
            "</html>";

        JOptionPane.showMessageDialog(this,
            guide,
            "User Guide",
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Main entry point
     */
    public static void main(String[] args) {
        // Run on EDT
        SwingUtilities.invokeLater(() -> {
            // The constructor shows the frame itself, so no reference is kept. EXIT_ON_CLOSE ends
            // the program when the window is closed.
            new DESeqGUI();
        });
    }
}
