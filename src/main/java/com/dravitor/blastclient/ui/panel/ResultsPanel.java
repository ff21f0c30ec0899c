/*
 * Shows BLAST search output in a read-only monospaced text area, with a format selector, Export,
 * Copy and Clear buttons above it and a status line below it. Callers put content in through
 * displayResults or displayRawResults, or show placeholder text with showLoading and showError.
 * Both display paths set the text, then the status label, and then the button enablement derived
 * from hasResults. The configuration given to the constructor decides whether export is shown and
 * enabled, and may change the font and preferred size. Export writes the area's current text to a
 * chosen file, and Copy puts the same text on the system clipboard.
 */
package com.dravitor.blastclient.ui.panel;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.model.BlastResponse;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;

/**
 * Results display panel for BLAST search results
 * Provides a clean interface for viewing and exporting BLAST results
 */
public class ResultsPanel extends JPanel {
    
    private static final Log logger = LoggerUtil.getLogger(ResultsPanel.class);
    
    // UI Components
    private JTextArea resultsArea;
    private JScrollPane resultsScrollPane;
    private JLabel statusLabel;
    private JButton clearButton;
    private JButton exportButton;
    private JButton copyButton;
    private JComboBox<String> formatCombo;
    
    // Configuration
    private final BlastPanelConfiguration config;
    
    // Results tracking
    private BlastResponse currentResults;
    /**
     * Format name shown in the status line and used in the suggested export file name; kept in
     * step with formatCombo by setCurrentFormat and by the combo's listener.
     */
    private String currentFormat;
    
    // Event handling
    private ResultsActionListener actionListener;
    
    /**
     * Default constructor with default configuration
     */
    public ResultsPanel() {
        this(new BlastPanelConfiguration());
    }
    
    /**
     * Constructor with custom configuration
     */
    public ResultsPanel(BlastPanelConfiguration config) {
        // A null configuration falls back to defaults, so every later read of config can
        // dereference it.
        this.config = config != null ? config : new BlastPanelConfiguration();
        // Must be set before initializeComponents, which selects this value in the format combo.
        this.currentFormat = "tabular";
        
        // Order matters: components must exist before layout and listeners attach to them, and
        // applyConfiguration runs last so its font, size and export visibility override the
        // defaults set during initialization.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        applyConfiguration();
    }
    
    /**
     * Interface for component events
     */
    public interface ResultsActionListener {
        /**
         * Within this panel it is called from the format combo, with the newly selected format
         * name as its argument; the Export button writes the file itself.
         */
        void onExportRequested(String content);
        void onCopyRequested(String content);
    }
    
    /**
     * Set action listener
     */
    public void setResultsActionListener(ResultsActionListener listener) {
        // Only one listener is held: a later call replaces it, and null stops notifications.
        this.actionListener = listener;
    }
    
    /**
     * Display BLAST results
     */
    public void displayResults(BlastResponse results) {
        this.currentResults = results;
        
        // A response with null data clears the panel, while empty-string data still takes this
        // branch.
        if (results != null && results.getData() != null) {
            String content = results.getData();
            resultsArea.setText(content);
            resultsArea.setCaretPosition(0); // Scroll to top
            
            // split drops trailing empty strings, so "a\nb\n" counts 2 lines and an empty string
            // counts 1.
            int lineCount = content.split("\n").length;
            statusLabel.setText(String.format("Results loaded - %d lines, format: %s", 
                lineCount, currentFormat));
            statusLabel.setForeground(new Color(0, 128, 0));
            // Runs after the text is set because hasResults reads the area's text.
            updateButtonStates();
            
            LoggerUtil.info(logger, String.format("Displayed BLAST results: %d lines", lineCount));
        } else {
            clearResults();
        }
    }
    
    /**
     * Display raw results content
     */
    public void displayRawResults(String content, String format) {
        // Unlike displayResults, this records the given format so the status line names it, with
        // null becoming "unknown"; the combo selection is not changed, and currentResults is left
        // as it was.
        this.currentFormat = format != null ? format : "unknown";
        
        // Whitespace-only content counts as no results and clears the panel.
        if (content != null && !content.trim().isEmpty()) {
            resultsArea.setText(content);
            resultsArea.setCaretPosition(0);
            
            int lineCount = content.split("\n").length;
            statusLabel.setText(String.format("Results loaded - %d lines, format: %s", 
                lineCount, currentFormat));
            statusLabel.setForeground(new Color(0, 128, 0));
            updateButtonStates();
            
            LoggerUtil.info(logger, String.format("Displayed raw results: %d lines", lineCount));
        } else {
            clearResults();
        }
    }
    
    /**
     * Clear results display
     */
    public void clearResults() {
        // Emptying the text and dropping currentResults together make hasResults false, so
        // updateButtonStates disables Copy and Export.
        resultsArea.setText("");
        statusLabel.setText("No results to display");
        statusLabel.setForeground(Color.GRAY);
        currentResults = null;
        updateButtonStates();
        
        LoggerUtil.info(logger, "Cleared results display");
    }
    
    /**
     * Show error message in results area
     */
    public void showError(String errorMessage) {
        // Neither currentResults nor the buttons change here, so a previously loaded response
        // still counts for hasResults.
        resultsArea.setText("ERROR: " + errorMessage);
        resultsArea.setForeground(Color.RED);
        statusLabel.setText("Error occurred");
        statusLabel.setForeground(Color.RED);
        
        LoggerUtil.error(logger, "Displayed error: " + errorMessage);
    }
    
    /**
     * Show loading message
     */
    public void showLoading(String message) {
        // The buttons are not recomputed here, although the message text alone makes hasResults
        // true.
        resultsArea.setText(message);
        resultsArea.setForeground(Color.BLUE);
        statusLabel.setText("Loading...");
        statusLabel.setForeground(Color.BLUE);
    }
    
    /**
     * Get current results content
     */
    public String getResultsContent() {
        // Returns whatever the area shows, which can be a loading or error message as well as
        // results; export and copy both read content through this.
        return resultsArea.getText();
    }
    
    /**
     * Get current format
     */
    public String getCurrentFormat() {
        return currentFormat;
    }
    
    /**
     * Set current format
     */
    public void setCurrentFormat(String format) {
        // currentFormat is set before the combo selection, so the combo's listener sees no change
        // and sends no notification. For a non-editable combo, a value not among its items leaves
        // the selection as it was.
        this.currentFormat = format;
        if (formatCombo != null) {
            formatCombo.setSelectedItem(format);
        }
    }
    
    /**
     * Check if results are available
     */
    public boolean hasResults() {
        // True when a response object is held or the area has any non-whitespace text, so the
        // initial placeholder, a loading message or an error message also count.
        return currentResults != null || !resultsArea.getText().trim().isEmpty();
    }
    
    /**
     * Initialize UI components
     */
    private void initializeComponents() {
        // Results text area
        resultsArea = new JTextArea();
        resultsArea.setEditable(false);
        resultsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        resultsArea.setBackground(Color.WHITE);
        // Replaced by setText on the first display, clear, loading or error call.
        resultsArea.setText("No results to display. Run a BLAST search to see results here.");
        
        // Scroll pane
        resultsScrollPane = new JScrollPane(resultsArea);
        resultsScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        resultsScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // applyConfiguration shrinks this to 450x200 in compact mode.
        resultsScrollPane.setPreferredSize(new Dimension(500, 300));
        
        // Status label
        statusLabel = new JLabel("No results to display");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 10f));
        statusLabel.setForeground(Color.GRAY);
        
        // Format combo
        String[] formats = {"tabular", "pairwise", "xml"};
        formatCombo = new JComboBox<>(formats);
        formatCombo.setToolTipText("Select result format for export");
        // Reads currentFormat, which the constructor sets before calling this method.
        formatCombo.setSelectedItem(currentFormat);
        
        // Buttons
        clearButton = new JButton("Clear");
        clearButton.setToolTipText("Clear results");
        
        exportButton = new JButton("Export");
        exportButton.setToolTipText("Export results to file");
        // Stays disabled until updateButtonStates or setEnabled finds results.
        exportButton.setEnabled(false); // Disabled by default
        
        copyButton = new JButton("Copy");
        copyButton.setToolTipText("Copy results to clipboard");
        copyButton.setEnabled(false); // Disabled by default
    }
    
    /**
     * Set up the panel layout
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("BLAST Results"));
        
        // Control panel (top)
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controlPanel.add(new JLabel("Format:"));
        controlPanel.add(formatCombo);
        controlPanel.add(Box.createHorizontalStrut(10));
        controlPanel.add(exportButton);
        controlPanel.add(copyButton);
        controlPanel.add(clearButton);
        // The control row sits on top, the text area fills the center and the status line sits at
        // the bottom.
        add(controlPanel, BorderLayout.NORTH);
        
        // Results area (center)
        add(resultsScrollPane, BorderLayout.CENTER);
        
        // Status panel (bottom)
        add(statusLabel, BorderLayout.SOUTH);
    }
    
    /**
     * Set up event handlers
     */
    private void setupEventHandlers() {
        // Clear button
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearResults();
            }
        });
        
        // Export button
        exportButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportResults();
            }
        });
        
        // Copy button
        copyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyResults();
            }
        });
        
        // Format combo
        formatCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedFormat = (String) formatCombo.getSelectedItem();
                // The equality check suppresses a notification when the selection is set in code
                // to the format already recorded, as setCurrentFormat does.
                if (selectedFormat != null && !selectedFormat.equals(currentFormat)) {
                    currentFormat = selectedFormat;
                    // Notify listener that format changed
                    if (actionListener != null) {
                        // Passes the new format name, not the area's content.
                        actionListener.onExportRequested(currentFormat);
                    }
                }
            }
        });
    }
    
    /**
     * Apply configuration settings
     */
    private void applyConfiguration() {
        // Apply compact mode for results area
        if (config.isCompactMode()) {
            // Replaces the 500x300 default from initializeComponents.
            resultsScrollPane.setPreferredSize(new Dimension(450, 200));
        }
        
        // Show/hide export button based on configuration
        exportButton.setVisible(config.isEnableResultsExport());
        
        // Apply custom font if configured
        if (config.getPreferredFont() != null) {
            // Overrides the 12-point monospaced default.
            resultsArea.setFont(config.getPreferredFont());
        }
        
        // Theme color is not applied
        if (config.getThemeColor() != null) {
        }
    }
    
    /**
     * Export results to file
     */
    private void exportResults() {
        // Content is read from the area at click time, so whatever is displayed at that moment is
        // exported.
        String content = getResultsContent();
        if (content == null || content.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                "No results to export", 
                "Export Error", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Create file chooser
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
            "Text Files (*.txt)", "txt"));
        
        // Suggest filename based on format
        String suggestedName = "blast_results_" + currentFormat + ".txt";
        // For example, with currentFormat "xml" the chooser proposes blast_results_xml.txt in its
        // current directory.
        fileChooser.setSelectedFile(new java.io.File(suggestedName));
        
        // Cancel or a chooser error returns something other than APPROVE_OPTION, and nothing is
        // written.
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            java.io.File selectedFile = fileChooser.getSelectedFile();
            
            // Ensure .txt extension
            if (!selectedFile.getName().toLowerCase().endsWith(".txt")) {
                // The check ignores case, so "out" becomes "out.txt" while "OUT.TXT" is kept as it
                // is.
                selectedFile = new java.io.File(selectedFile.getAbsolutePath() + ".txt");
            }
            
            // FileWriter truncates an existing file of that name; try-with-resources closes the
            // writer even when write throws.
            try (java.io.BufferedWriter writer = new java.io.BufferedWriter(
                    new java.io.FileWriter(selectedFile))) {
                writer.write(content);
                writer.flush();
                
                JOptionPane.showMessageDialog(this, 
                    "Results exported successfully to:\n" + selectedFile.getAbsolutePath(),
                    "Export Complete", 
                    JOptionPane.INFORMATION_MESSAGE);
                
                LoggerUtil.info(logger, "Results exported to: " + selectedFile.getAbsolutePath());
                
            } catch (java.io.IOException e) {
                // Reached when the file cannot be opened or written, for instance when the chosen
                // path is a directory.
                JOptionPane.showMessageDialog(this, 
                    "Failed to export results:\n" + e.getMessage(),
                    "Export Error", 
                    JOptionPane.ERROR_MESSAGE);
                
                LoggerUtil.error(logger, "Failed to export results", e);
            }
        }
    }
    
    /**
     * Copy results to clipboard
     */
    private void copyResults() {
        String content = getResultsContent();
        if (content == null || content.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                "No results to copy", 
                "Copy Error", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            java.awt.datatransfer.StringSelection selection = 
                new java.awt.datatransfer.StringSelection(content);
            java.awt.datatransfer.Clipboard clipboard = 
                java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            // With a null owner, the panel is not told when another application replaces the
            // clipboard contents.
            clipboard.setContents(selection, null);
            
            JOptionPane.showMessageDialog(this, 
                "Results copied to clipboard", 
                "Copy Complete", 
                JOptionPane.INFORMATION_MESSAGE);
            
            LoggerUtil.info(logger, "Results copied to clipboard");
            
        } catch (Exception e) {
            // Exception is caught broadly because getting or setting the system clipboard can
            // throw unchecked exceptions, such as in a headless environment or while another
            // application holds it.
            JOptionPane.showMessageDialog(this, 
                "Failed to copy results:\n" + e.getMessage(),
                "Copy Error", 
                JOptionPane.ERROR_MESSAGE);
            
            LoggerUtil.error(logger, "Failed to copy results", e);
        }
    }
    
    /**
     * Update button states based on results availability
     */
    private void updateButtonStates() {
        // Export needs both content and the configuration flag, matching its visibility; Copy
        // needs content only.
        boolean hasContent = hasResults();
        exportButton.setEnabled(hasContent && config.isEnableResultsExport());
        copyButton.setEnabled(hasContent);
    }
    
    /**
     * Enable or disable the component
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Buttons are recomputed from hasResults instead of following enabled directly, so
        // re-enabling the panel does not turn on Copy or Export when there is no content.
        super.setEnabled(enabled);
        resultsArea.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        exportButton.setEnabled(enabled && hasResults() && config.isEnableResultsExport());
        copyButton.setEnabled(enabled && hasResults());
        formatCombo.setEnabled(enabled);
    }
    
    /**
     * Set font for the results area
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // JPanel's constructor installs look-and-feel defaults through setFont before resultsArea
        // exists, which is why the null check is needed.
        if (resultsArea != null) {
            resultsArea.setFont(font);
        }
    }
    
    /**
     * Get current BLAST results
     */
    public BlastResponse getCurrentResults() {
        // Set only by displayResults and reset to null by clearResults; displayRawResults leaves
        // it unchanged.
        return currentResults;
    }
}
