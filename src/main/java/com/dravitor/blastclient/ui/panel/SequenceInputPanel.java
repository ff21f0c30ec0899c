/*
 * Collects a query sequence that is typed, pasted, loaded from a file or filled with a built-in
 * example, and reports on it as it changes. Every edit to the text area's document runs
 * updateSequenceInfo. That method refreshes a character count and a format label, tells the
 * registered listener the new text, and, when real-time validation is configured, reports whether
 * the text passes a FASTA check. setSequence, clearSequence and loadFromFile all change the same
 * document, so they reach the listener the same way typing does. The configuration decides whether
 * file loading is offered and may change the font and preferred size.
 */
package com.dravitor.blastclient.ui.panel;

import com.dravitor.blastclient.config.BlastPanelConfiguration;
import com.dravitor.blastclient.util.LoggerUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;

/**
 * Sequence input panel for BLAST search parameters
 * Provides a clean interface for sequence input with validation and file loading
 */
public class SequenceInputPanel extends JPanel {
    
    private static final Log logger = LoggerUtil.getLogger(SequenceInputPanel.class);
    
    // UI Components
    private JTextArea sequenceArea;
    private JScrollPane sequenceScrollPane;
    private JLabel sequenceCountLabel;
    private JLabel formatStatusLabel;
    private JButton clearButton;
    private JButton loadFileButton;
    private JButton exampleButton;
    
    // Configuration
    private final BlastPanelConfiguration config;
    
    // Event handling
    private SequenceInputListener listener;
    
    /**
     * Default constructor with default configuration
     */
    public SequenceInputPanel() {
        this(new BlastPanelConfiguration());
    }
    
    /**
     * Constructor with custom configuration
     */
    public SequenceInputPanel(BlastPanelConfiguration config) {
        // A null configuration falls back to defaults, so every later read of config can
        // dereference it.
        this.config = config != null ? config : new BlastPanelConfiguration();
        
        // config must be assigned first because initializeComponents and setupLayout read it to
        // decide how the Load File button is shown, and applyConfiguration runs last so its font
        // and size override the defaults.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        applyConfiguration();
    }
    
    /**
     * Interface for component events
     */
    public interface SequenceInputListener {
        void onSequenceChanged(String sequence);
        void onSequenceValidated(boolean isValid, String message);
    }
    
    /**
     * Set event listener
     */
    public void setSequenceInputListener(SequenceInputListener listener) {
        // Only one listener is held: a later call replaces it, and null stops notifications.
        this.listener = listener;
    }
    
    /**
     * Get current sequence content
     */
    public String getSequence() {
        // Leading and trailing whitespace is dropped, and blank text returns null, so callers test
        // for null rather than for an empty string.
        String text = sequenceArea.getText().trim();
        return text.isEmpty() ? null : text;
    }
    
    /**
     * Set sequence content
     */
    public void setSequence(String sequence) {
        if (sequence != null) {
            sequenceArea.setText(sequence);
            sequenceArea.setCaretPosition(0); // Scroll to top
        } else {
            sequenceArea.setText("");
        }
        // setText already fired the document listener for the replacement, so this call repeats
        // the labels and notifications with the final text, and listeners can hear the same
        // sequence more than once.
        updateSequenceInfo();
    }
    
    /**
     * Clear sequence content
     */
    public void clearSequence() {
        sequenceArea.setText("");
        updateSequenceInfo();
    }
    
    /**
     * Load sequence from file
     */
    public void loadFromFile(java.io.File file) throws IOException {
        // readLine strips each line ending and "\n" is appended back, so CRLF files arrive with
        // plain newlines, which the FASTA check splits on; an empty file yields an empty sequence.
        StringBuilder content = new StringBuilder();
        // A missing or unreadable file throws IOException out of this method before the text area
        // changes.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        setSequence(content.toString());
        
        LoggerUtil.info(logger, "Loaded sequence from file: " + file.getName());
    }
    
    /**
     * Initialize UI components
     */
    private void initializeComponents() {
        // Sequence text area
        sequenceArea = new JTextArea();
        // Lines wrap at the area width, so long unbroken sequences stay visible without horizontal
        // scrolling.
        sequenceArea.setLineWrap(true);
        sequenceArea.setWrapStyleWord(true);
        sequenceArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        sequenceArea.setToolTipText("Enter sequence in FASTA format or plain sequence");
        
        // Scroll pane for sequence area
        sequenceScrollPane = new JScrollPane(sequenceArea);
        sequenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        sequenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sequenceScrollPane.setPreferredSize(new Dimension(400, 200));
        
        // Info labels
        sequenceCountLabel = new JLabel("0 characters");
        sequenceCountLabel.setFont(sequenceCountLabel.getFont().deriveFont(Font.PLAIN, 10f));
        
        formatStatusLabel = new JLabel("Ready");
        formatStatusLabel.setFont(formatStatusLabel.getFont().deriveFont(Font.PLAIN, 10f));
        
        // Buttons
        clearButton = new JButton("Clear");
        clearButton.setToolTipText("Clear sequence input");
        
        loadFileButton = new JButton("Load File");
        loadFileButton.setToolTipText("Load sequence from file");
        // Set from the same flag again in applyConfiguration.
        loadFileButton.setVisible(config.isEnableFileInput());
        
        exampleButton = new JButton("Example");
        exampleButton.setToolTipText("Load example sequence");
    }
    
    /**
     * Set up the panel layout
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Sequence Input"));
        
        // Top panel for info and buttons
        JPanel topPanel = new JPanel(new BorderLayout());
        
        // Info panel
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        infoPanel.add(sequenceCountLabel);
        infoPanel.add(Box.createHorizontalStrut(20));
        infoPanel.add(formatStatusLabel);
        
        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // When file input is off, the button is never added to the panel at all, not merely
        // hidden.
        if (config.isEnableFileInput()) {
            buttonPanel.add(loadFileButton);
        }
        buttonPanel.add(exampleButton);
        buttonPanel.add(clearButton);
        
        topPanel.add(infoPanel, BorderLayout.WEST);
        topPanel.add(buttonPanel, BorderLayout.EAST);
        add(topPanel, BorderLayout.NORTH);
        
        // Sequence area
        add(sequenceScrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Set up event handlers
     */
    private void setupEventHandlers() {
        // Document listener for real-time sequence monitoring
        sequenceArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Each insert or removal, whether typed or caused by setText, recomputes the
                // labels and notifies the listener.
                updateSequenceInfo();
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSequenceInfo();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSequenceInfo();
            }
        });
        
        // Button handlers
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSequence();
            }
        });
        
        // The handler is attached even when the button is hidden, and setEnabled never enables the
        // button while file input is off.
        loadFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadFileFromFileChooser();
            }
        });
        
        exampleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadExampleSequence();
            }
        });
    }
    
    /**
     * Apply configuration settings
     */
    private void applyConfiguration() {
        // Apply custom font if configured
        if (config.getPreferredFont() != null) {
            sequenceArea.setFont(config.getPreferredFont());
        }
        
        // Apply compact mode
        if (config.isCompactMode()) {
            // Replaces the 400x200 default from initializeComponents.
            sequenceScrollPane.setPreferredSize(new Dimension(350, 150));
        }
        
        // Show/hide file input button based on configuration
        loadFileButton.setVisible(config.isEnableFileInput());
    }
    
    /**
     * Update sequence information display
     */
    private void updateSequenceInfo() {
        String sequence = getSequence();
        
        // getSequence already trims and turns blank text into null, so this branch covers empty
        // input; the listener receives "" and no validation call.
        if (sequence == null || sequence.trim().isEmpty()) {
            sequenceCountLabel.setText("0 characters");
            formatStatusLabel.setText("Ready");
            formatStatusLabel.setForeground(Color.BLACK);
            notifySequenceChanged("");
            return;
        }
        
        int charCount = sequence.length();
        // All whitespace, newlines included, is removed to count residues, but in FASTA text the
        // '>' and header characters are still counted.
        String trimmedSequence = sequence.replaceAll("\\s+", "");
        int actualSequenceCount = trimmedSequence.length();
        
        // Check if it's FASTA format
        if (sequence.contains(">") && sequence.contains("\n")) {
            // For ">h\nACGT" the label reads "7 total, 6 sequence": 7 characters including the
            // newline, and 6 after removing it.
            sequenceCountLabel.setText(String.format("%d total, %d sequence", charCount, actualSequenceCount));
            
            if (isValidFasta(sequence)) {
                formatStatusLabel.setText("FASTA format");
                formatStatusLabel.setForeground(new Color(0, 128, 0));
                notifySequenceValidated(true, "Valid FASTA format");
            } else {
                formatStatusLabel.setText("Invalid FASTA");
                formatStatusLabel.setForeground(Color.RED);
                notifySequenceValidated(false, "Invalid FASTA format");
            }
        } else {
            // Plain input is not checked for letters; this branch always reports it as valid.
            sequenceCountLabel.setText(String.format("%d characters", actualSequenceCount));
            formatStatusLabel.setText("Plain sequence");
            formatStatusLabel.setForeground(new Color(0, 0, 128));
            notifySequenceValidated(true, "Plain sequence format");
        }
        
        // The change notice comes after the validation notice, so a listener gets the verdict
        // before the new text.
        notifySequenceChanged(sequence);
    }
    
    /**
     * Check if sequence is valid FASTA format
     */
    private boolean isValidFasta(String sequence) {
        // The text must begin with '>', and because getSequence trims, leading blank lines do not
        // count against it.
        if (sequence == null || !sequence.startsWith(">")) {
            return false;
        }
        
        // Lines are split on "\n" only; any "\r" left from pasted text is removed by the trim of
        // each line.
        String[] lines = sequence.split("\n");
        boolean hasHeader = false;
        boolean hasSequence = false;
        
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            
            if (line.startsWith(">")) {
                // Several headers may appear before any residues, but a header after residue lines
                // fails, so a second FASTA record makes the text invalid.
                if (hasSequence) {
                    return false; // Header after sequence data
                }
                hasHeader = true;
                // A header of just ">" or "> " leaves nothing after the marker and fails.
                String header = line.substring(1).trim();
                if (header.isEmpty()) {
                    return false; // Empty header
                }
            } else {
                hasSequence = true;
                // Check if sequence line contains only valid characters
                for (char c : line.toCharArray()) {
                    // Character.isLetter accepts any Unicode letter but rejects digits, '*', '-'
                    // and other symbols, so a line such as "ACGT-N" fails.
                    if (!Character.isLetter(c)) {
                        return false; // Invalid character in sequence
                    }
                }
            }
        }
        
        // Headers without residue lines fail, for example ">a\n>b".
        return hasHeader && hasSequence;
    }
    
    /**
     * Load sequence from file using file chooser
     */
    private void loadFileFromFileChooser() {
        JFileChooser fileChooser = new JFileChooser();
        // The filter only narrows what the chooser lists; the default all-files filter stays
        // available, and any chosen file is read as text.
        fileChooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
            "Sequence Files (*.fa, *.fasta, *.txt)", "fa", "fasta", "txt"));
        
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            java.io.File selectedFile = fileChooser.getSelectedFile();
            
            try {
                // On failure the text area keeps its previous content and an error dialog is
                // shown.
                loadFromFile(selectedFile);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, 
                    "Failed to load file: " + e.getMessage(), 
                    "File Load Error", 
                    JOptionPane.ERROR_MESSAGE);
                
                LoggerUtil.error(logger, "Failed to load sequence file", e);
            }
        }
    }
    
    /**
     * Load example sequence
     */
    private void loadExampleSequence() {
        // One header followed by five residue lines made only of letters, so the text passes
        // isValidFasta and is labelled as FASTA format.
        String exampleSequence = ">Example protein sequence\n" +
                "MKTAYIAKQRQISFVKSHFSRQLEERFNLVYRALKELGGYQVAGAPVVLGDNVGVDV\n" +
                "VPKGETFADIAALATDIKTVGKDLGTIARLTKTGDSGFYAMVKIGDAEHKSTDL\n" +
                "VQWLKNYGHAIRILGDRDGVILKAGNEKGTERFYLKNTPDRVKQMWKQFNVIGD\n" +
                "PHNVADYHYKFDTPNRQRRVAEFGDVTAPLDLSKGVTEVTIPLNGDPLHIQAR\n" +
                "NEFENLGVAKHVVVKGNPALTAVAEHGKADIVIACGEL";
        
        setSequence(exampleSequence);
        
        LoggerUtil.info(logger, "Loaded example sequence");
    }
    
    /**
     * Notify listener of sequence change
     */
    private void notifySequenceChanged(String sequence) {
        if (listener != null) {
            listener.onSequenceChanged(sequence);
        }
    }
    
    /**
     * Notify listener of validation result
     */
    private void notifySequenceValidated(boolean isValid, String message) {
        // Validation reports also depend on the configuration flag, while change notices go out
        // whenever a listener is set.
        if (listener != null && config.isEnableRealTimeValidation()) {
            listener.onSequenceValidated(isValid, message);
        }
    }
    
    /**
     * Enable or disable the component
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sequenceArea.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        // File loading stays disabled while the configuration turns it off, whatever enabled is.
        loadFileButton.setEnabled(enabled && config.isEnableFileInput());
        exampleButton.setEnabled(enabled);
    }
    
    /**
     * Set font for the sequence area
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // JPanel's constructor installs look-and-feel defaults through setFont before sequenceArea
        // exists, which is why the null check is needed.
        if (sequenceArea != null) {
            sequenceArea.setFont(font);
        }
    }
}
