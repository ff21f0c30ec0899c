package org.obnelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.obnelix.gui.models.GUIDataModel;
import org.obnelix.gui.panels.AnalysisPanel;
import org.obnelix.gui.panels.ComparisonConfigPanel;
import org.obnelix.gui.panels.DataImportPanel;
import org.obnelix.gui.panels.ResultsPanel;
import org.obnelix.gui.panels.SampleGroupingPanel;

/**
 * Main ObneLix analysis panel containing the complete workflow.
 * 
 * This panel encapsulates the entire ObneLix differential expression analysis workflow
 * and can be embedded in any parent container (frame, dialog, or another panel).
 */
public class DESeqAnalysisPanel extends JPanel {
    private static final String VERSION = "v1.1.3";

    // Core data model
    private final GUIDataModel dataModel = new GUIDataModel();

    // Panel components for each workflow step
    private DataImportPanel dataImportPanel;
    private SampleGroupingPanel sampleGroupingPanel;
    private ComparisonConfigPanel comparisonConfigPanel;
    private AnalysisPanel analysisPanel;
    private ResultsPanel resultsPanel;

    // UI components
    private JTabbedPane tabbedPane;
    private JLabel statusLabel;
    private JPanel statusBar;

    // Status listener for external notifications
    private StatusListener statusListener;

    /**
     * Constructor for DESeqAnalysisPanel.
     */
    public DESeqAnalysisPanel() {
        // Order matters: updateStatus writes to statusLabel, which exists only after
        // createStatusBar. No step callback may fire before construction ends.
        super();
        setLayout(new BorderLayout(10, 10));
        createMainContent();
        createStatusBar();
    }

    /**
     * Create main content with tabbed interface
     */
    private void createMainContent() {
        tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        tabbedPane.setFont(new Font("SansSerif", Font.PLAIN, 14));

        // Create all panels
        dataImportPanel = new DataImportPanel(dataModel, this::onDataImported);
        sampleGroupingPanel = new SampleGroupingPanel(dataModel, this::onGroupingComplete);
        comparisonConfigPanel = new ComparisonConfigPanel(dataModel, this::onComparisonConfigComplete);
        analysisPanel = new AnalysisPanel(dataModel, this::onAnalysisComplete);
        resultsPanel = new ResultsPanel(dataModel);

        // Add tabs without icons
        tabbedPane.addTab("1. Import Data", dataImportPanel);
        tabbedPane.setToolTipTextAt(0, "Import count matrix");

        tabbedPane.addTab("2. Group Samples", sampleGroupingPanel);
        tabbedPane.setToolTipTextAt(1, "Group samples by condition");

        tabbedPane.addTab("3. Configure Comparisons", comparisonConfigPanel);
        tabbedPane.setToolTipTextAt(2, "Set up pairwise comparisons");

        tabbedPane.addTab("4. Run Analysis", analysisPanel);
        tabbedPane.setToolTipTextAt(3, "Execute differential expression analysis");

        tabbedPane.addTab("5. View Results", resultsPanel);
        tabbedPane.setToolTipTextAt(4, "View and export results");

        // Initially disable tabs that require prior steps
        tabbedPane.setEnabledAt(1, false); // Grouping needs data
        tabbedPane.setEnabledAt(2, false); // Comparison needs groups
        tabbedPane.setEnabledAt(3, false); // Analysis needs comparisons
        tabbedPane.setEnabledAt(4, false); // Results need analysis

        // Add tab change listener
        tabbedPane.addChangeListener(e -> {
            int selectedIndex = tabbedPane.getSelectedIndex();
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
        statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        statusBar.setBackground(new Color(240, 240, 240));

        statusLabel = new JLabel("Ready - Please import a count matrix to begin");
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        statusBar.add(statusLabel, BorderLayout.WEST);

        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Callback when data is imported
     */
    private void onDataImported() {
        tabbedPane.setEnabledAt(1, true);
        tabbedPane.setSelectedIndex(1);
        // Assumes the import step has already stored a count matrix in the model; a null matrix
        // throws here.
        updateStatus("Data imported successfully - " + dataModel.getCountMatrix().getSampleIds().size() + " samples loaded");
    }

    /**
     * Callback when grouping is complete
     */
    private void onGroupingComplete() {
        tabbedPane.setEnabledAt(2, true);
        tabbedPane.setSelectedIndex(2);
        updateStatus("Sample grouping complete - " + dataModel.getSampleGroups().size() + " groups defined");
    }

    /**
     * Callback when comparison configuration is complete
     */
    private void onComparisonConfigComplete() {
        tabbedPane.setEnabledAt(3, true);
        tabbedPane.setSelectedIndex(3);
        updateStatus("Comparison configuration complete - " + dataModel.getComparisons().size() + " comparisons defined");
    }

    /**
     * Callback when analysis is complete
     */
    private void onAnalysisComplete() {
        tabbedPane.setEnabledAt(4, true);
        tabbedPane.setSelectedIndex(4);
        updateStatus("Analysis complete - " + dataModel.getResultNames().size() + " results available");
    }

    /**
     * Get the data model
     */
    public GUIDataModel getDataModel() {
        return dataModel;
    }

    /**
     * Get panel version
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * Update status bar
     */
    public void updateStatus(String message) {
        statusLabel.setText(message);
        // The listener, if set, gets the same text as the label. Passing null to setStatusListener
        // detaches it.
        if (statusListener != null) {
            statusListener.onStatusUpdate(message);
        }
    }

    /**
     * Set status listener for external notifications
     */
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Show or hide the status bar
     */
    public void setStatusBarVisible(boolean visible) {
        statusBar.setVisible(visible);
    }

    /**
     * Get the tabbed pane for external control
     */
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * Select a specific tab
     */
    public void selectTab(int tabIndex) {
        // An out-of-range index throws, while a disabled tab within range is ignored without
        // error.
        if (tabIndex >= 0 && tabIndex < tabbedPane.getTabCount()) {
            if (tabbedPane.isEnabledAt(tabIndex)) {
                tabbedPane.setSelectedIndex(tabIndex);
            }
        } else {
            throw new IllegalArgumentException("Tab index out of range: " + tabIndex);
        }
    }

    /**
     * Reset the panel to initial state
     */
    public void reset() {
        dataModel.clearAll();
        // Tab 0 is selected before the later tabs are disabled, so the selection never stays on a
        // disabled step.
        tabbedPane.setSelectedIndex(0);
        tabbedPane.setEnabledAt(1, false);
        tabbedPane.setEnabledAt(2, false);
        tabbedPane.setEnabledAt(3, false);
        tabbedPane.setEnabledAt(4, false);
        // Same text as the initial status label, so a reset panel reads like a fresh one.
        updateStatus("Ready - Please import a count matrix to begin");
    }

    /**
     * Interface for listening to status updates
     */
    public interface StatusListener {
        void onStatusUpdate(String message);
    }
}
