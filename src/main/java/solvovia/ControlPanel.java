package solvovia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Control panel for BAM operations and settings.
 */
public class ControlPanel extends JPanel {

    private JButton loadButton;
    private JButton queryButton;
    private JSpinner maxRecordsSpinner;
    private JComboBox<String> chromosomeComboBox;
    private JTextField startPositionField;
    private JTextField endPositionField;
    private JLabel fileInfoLabel;
    private JLabel indexStatusLabel;
    private JCheckBox showHeaderCheckBox;
    
    private BAMReader bamReader;
    
    /**
     * Constructor.
     */
    public ControlPanel() {
        initializeComponents();
        setupLayout();
        setupDefaultValues();
    }
    
    /**
     * Initialize UI components.
     */
    private void initializeComponents() {
        // Buttons
        loadButton = new JButton("Load Records");
        loadButton.setToolTipText("Load records from the beginning of the BAM file");
        
        queryButton = new JButton("Query Region");
        queryButton.setToolTipText("Query a specific genomic region");
        
        // Spinner for max records
        SpinnerNumberModel maxRecordsModel = new SpinnerNumberModel(1000, 1, 100000, 100);
        // Starts at 1000, limited to 1 through 100000, stepping by 100.
        maxRecordsSpinner = new JSpinner(maxRecordsModel);
        maxRecordsSpinner.setToolTipText("Maximum number of records to load");
        
        // Chromosome selection
        chromosomeComboBox = new JComboBox<>();
        // Editable so a name absent from the header can be typed in.
        chromosomeComboBox.setEditable(true);
        chromosomeComboBox.setToolTipText("Chromosome/contig name");
        
        // Position fields
        startPositionField = new JTextField(10);
        startPositionField.setToolTipText("Start position (1-based)");
        
        endPositionField = new JTextField(10);
        endPositionField.setToolTipText("End position (1-based)");
        
        // Labels
        fileInfoLabel = new JLabel("No file loaded");
        fileInfoLabel.setFont(fileInfoLabel.getFont().deriveFont(Font.BOLD));
        
        indexStatusLabel = new JLabel("");
        
        // Header display checkbox
        showHeaderCheckBox = new JCheckBox("Show Header");
        showHeaderCheckBox.setToolTipText("Check to display BAM file header information");
    }
    
    /**
     * Set up the layout.
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Control Panel"));
        
        // Top panel for file info and index status
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topPanel.add(fileInfoLabel);
        topPanel.add(indexStatusLabel);
        
        // Main control panel
        JPanel controlPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Row 0: Load Records section
        gbc.gridx = 0; gbc.gridy = 0;
        controlPanel.add(new JLabel("Load Records:"), gbc);
        
        gbc.gridx = 1;
        controlPanel.add(new JLabel("Max Records:"), gbc);
        
        gbc.gridx = 2;
        controlPanel.add(maxRecordsSpinner, gbc);
        
        gbc.gridx = 3;
        controlPanel.add(loadButton, gbc);
        
        gbc.gridx = 4;
        controlPanel.add(showHeaderCheckBox, gbc);
        
        // Row 1: Separator
        gbc.gridx = 0; gbc.gridy = 1;
        // The separator spans columns 0 through 4; gridwidth goes back to 1 because the same
        // constraints are reused.
        gbc.gridwidth = 5;
        controlPanel.add(new JSeparator(), gbc);
        gbc.gridwidth = 1;
        
        // Row 2: Query section
        gbc.gridx = 0; gbc.gridy = 2;
        controlPanel.add(new JLabel("Query Region:"), gbc);
        
        gbc.gridx = 1;
        controlPanel.add(new JLabel("Chromosome:"), gbc);
        
        gbc.gridx = 2;
        controlPanel.add(chromosomeComboBox, gbc);
        
        // Row 3: Position range
        gbc.gridx = 0; gbc.gridy = 3;
        controlPanel.add(new JLabel("Position Range:"), gbc);
        
        gbc.gridx = 1;
        controlPanel.add(new JLabel("Start:"), gbc);
        
        gbc.gridx = 2;
        controlPanel.add(startPositionField, gbc);
        
        gbc.gridx = 3;
        controlPanel.add(new JLabel("End:"), gbc);
        
        gbc.gridx = 4;
        controlPanel.add(endPositionField, gbc);
        
        gbc.gridx = 5;
        // The Query button sits in column 5, past the separator's span.
        controlPanel.add(queryButton, gbc);
        
        // Add panels to main layout
        add(topPanel, BorderLayout.NORTH);
        add(controlPanel, BorderLayout.CENTER);
    }
    
    /**
     * Set up default values.
     */
    private void setupDefaultValues() {
        // Also called when the panel is disabled with no reader set, to put the inputs back to these values.
        maxRecordsSpinner.setValue(1000);
        startPositionField.setText("1");
        endPositionField.setText("1000000");
    }
    
    /**
     * Set the BAM reader and update UI accordingly.
     */
    public void setBAMReader(BAMReader reader) {
        this.bamReader = reader;
        // updateFileInfo sets the Query button state from the index status before the chromosome
        // list is filled.
        updateFileInfo();
        populateChromosomes();
    }
    
    /**
     * Update file information display.
     */
    private void updateFileInfo() {
        if (bamReader == null) {
            fileInfoLabel.setText("No file loaded");
            indexStatusLabel.setText("");
            return;
        }
        
        String fileName = bamReader.getFilePath();
        // Extract just the filename for display
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        if (fileName.contains("\\")) {
            fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        }
        
        fileInfoLabel.setText("File: " + fileName);
        
        // Only an indexed file allows region queries, so the button follows the index state.
        if (bamReader.isIndexed()) {
            indexStatusLabel.setText("(Indexed - Region queries available)");
            indexStatusLabel.setForeground(Color.GREEN.darker());
            queryButton.setEnabled(true);
        } else {
            indexStatusLabel.setText("(Not indexed - Only sequential reads)");
            indexStatusLabel.setForeground(Color.ORANGE.darker());
            queryButton.setEnabled(false);
        }
    }
    
    /**
     * Populate chromosome combo box.
     */
    private void populateChromosomes() {
        // Cleared first so a null reader leaves the list empty.
        chromosomeComboBox.removeAllItems();
        
        if (bamReader == null) {
            return;
        }
        
        // Any failure while reading the header leaves a single entry "chr1" as the only choice.
        try {
            BAMHeader header = new BAMHeader(bamReader.getHeader());
            List<String> chromosomeNames = header.getChromosomeNames();
            
            for (String name : chromosomeNames) {
                chromosomeComboBox.addItem(name);
            }
            
            // Select first chromosome by default
            if (!chromosomeNames.isEmpty()) {
                chromosomeComboBox.setSelectedIndex(0);
            }
        } catch (Exception e) {
            // Fallback to a default chromosome name
            chromosomeComboBox.addItem("chr1");
        }
    }
    
    /**
     * Get the maximum number of records to load.
     */
    public int getMaxRecords() {
        // The model was built from int arguments, so its value is an Integer.
        return (Integer) maxRecordsSpinner.getValue();
    }
    
    /**
     * Get the selected chromosome.
     */
    public String getChromosome() {
        Object selected = chromosomeComboBox.getSelectedItem();
        // Editable text may carry spaces, so it is trimmed; an empty box gives "".
        return selected != null ? selected.toString().trim() : "";
    }
    
    /**
     * Get the start position.
     */
    public int getStartPosition() {
        try {
            // Blank or non-numeric text falls back to 1; negative numbers pass through unchanged.
            return Integer.parseInt(startPositionField.getText().trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }
    
    /**
     * Get the end position.
     */
    public int getEndPosition() {
        try {
            return Integer.parseInt(endPositionField.getText().trim());
        } catch (NumberFormatException e) {
            // Falls back to one million past the start, e.g. start "500" and end "abc" give
            // 1000500.
            return getStartPosition() + 1000000;
        }
    }
    
    /**
     * Add a listener to the load button.
     */
    public void setLoadButtonListener(ActionListener listener) {
        // Each call adds another listener; earlier ones stay registered.
        loadButton.addActionListener(listener);
    }
    
    /**
     * Add a listener to the query button.
     */
    public void setQueryButtonListener(ActionListener listener) {
        queryButton.addActionListener(listener);
    }
    
    /**
     * Add a listener to the show header checkbox.
     */
    public void setShowHeaderListener(ActionListener listener) {
        showHeaderCheckBox.addActionListener(listener);
    }
    
    /**
     * Check if show header is selected.
     */
    public boolean isShowHeaderSelected() {
        return showHeaderCheckBox.isSelected();
    }
    
    /**
     * Enable or disable all controls.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        loadButton.setEnabled(enabled);
        maxRecordsSpinner.setEnabled(enabled);
        chromosomeComboBox.setEnabled(enabled);
        startPositionField.setEnabled(enabled);
        endPositionField.setEnabled(enabled);
        showHeaderCheckBox.setEnabled(enabled);
        
        // Query button depends on both enabled state and indexed status
        if (enabled && bamReader != null && bamReader.isIndexed()) {
            queryButton.setEnabled(true);
        } else {
            queryButton.setEnabled(false);
        }
        
        // bamReader is kept, so enabling again re-enables Query for an indexed reader; labels and
        // chromosomes are cleared only when no reader is set.
        if (!enabled && bamReader == null) {
            fileInfoLabel.setText("No file loaded");
            indexStatusLabel.setText("");
            chromosomeComboBox.removeAllItems();
            setupDefaultValues();
        }
    }
    
    /**
     * Reset all values to defaults.
     */
    public void resetToDefaults() {
        setupDefaultValues();
        // Guarded because selecting index 0 in an empty combo box throws IllegalArgumentException.
        if (chromosomeComboBox.getItemCount() > 0) {
            chromosomeComboBox.setSelectedIndex(0);
        }
    }
}
