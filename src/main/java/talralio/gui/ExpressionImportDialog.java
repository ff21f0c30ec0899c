/*
 * Runs a modal, four-tab dialog that imports an expression matrix file into a species' expression
 * directory. Picking or typing a path calls loadFilePreview, which loads the file into
 * previewMatrix, fills the preview text and the sample table, and enables Import only when the
 * matrix loads and reports itself valid. The experiment form and the sample table are read when
 * Import is pressed. performImport checks the preview and the required fields and copies the
 * sample rows. A SwingWorker then builds the experiment, reloads the matrix with the chosen data
 * type, writes the metadata and data files and registers the experiment with the species, and the
 * outcome is exposed through isImportSuccessful and getImportedExperiment.
 */
package talralio.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import talralio.model.ExpressionExperiment;
import talralio.model.ExpressionMatrix;
import talralio.model.SpeciesInfo;

/**
 * 表达数据导入对话框
 */
public class ExpressionImportDialog extends JDialog {
    /**
     * Shared across instances; used for the auto-detect sample count and for worker exceptions
     * caught in done().
     */
    private static final Logger logger = Logger.getLogger(ExpressionImportDialog.class.getName());
    
    /**
     * Species the data is imported into; it supplies the expression directory and receives the
     * finished experiment, and it must be non-null because updateSummary and the worker
     * dereference it.
     */
    private SpeciesInfo targetSpecies;
    /**
     * Built by the import worker on its background thread; stays null until an import is started.
     */
    private ExpressionExperiment currentExperiment;
    /**
     * Matrix loaded for the preview; null until a file is loaded, and reset to null when the path
     * does not exist. performImport requires it to be non-null and valid, but the saved data comes
     * from a fresh load, not from this object.
     */
    private ExpressionMatrix previewMatrix;
    /**
     * File the preview came from, kept alongside previewMatrix so performImport can detect that
     * the path field was edited after the preview without being reloaded.
     */
    private File previewFile;
    /**
     * Set from the worker result in done(); it stays false if the dialog is closed before an
     * import finishes or if the import fails.
     */
    private boolean importSuccessful = false;
    
    // GUI Components
    private JTabbedPane tabbedPane;
    
    // File Selection Tab
    private JTextField filePathField;
    private JButton browseButton;
    /**
     * Choices come from ExpressionMatrix.DataType.values(), so the combo follows the enum
     * declaration order and the first constant is the default selection.
     */
    private JComboBox<ExpressionMatrix.DataType> dataTypeCombo;
    private JTextArea previewArea;
    private JLabel fileInfoLabel;
    
    // Experiment Info Tab
    private JTextField experimentIdField;
    private JTextField titleField;
    private JTextArea descriptionArea;
    private JComboBox<ExpressionExperiment.ExperimentType> experimentTypeCombo;
    private JTextField investigatorField;
    private JTextField institutionField;
    private JTextField platformField;
    private JTextField libraryPrepField;
    /**
     * These two combos hold plain strings that are passed unchanged to the experiment's
     * setReadType and setStrandedness.
     */
    private JComboBox<String> readTypeCombo;
    private JComboBox<String> strandednessCombo;
    private JTextArea notesArea;
    
    // Sample Info Tab
    private JTable sampleTable;
    /**
     * Column order is fixed by the columnNames array in initializeComponents; index 8 (Group) is
     * read by position in updateSummary and in the worker.
     */
    private DefaultTableModel sampleTableModel;
    private JButton addSampleButton;
    private JButton removeSampleButton;
    private JButton importSamplesButton;
    
    // Import Summary Tab
    private JTextArea summaryArea;
    private JProgressBar progressBar;
    
    // Buttons
    private JButton importButton;
    private JButton cancelButton;
    
    /**
     * Order matters: initializeComponents must create every field before setupLayout places them
     * and setupEventHandlers attaches listeners, or those steps hit null fields. The dialog is
     * application-modal and disposes itself on close.
     */
    public ExpressionImportDialog(Window parent, SpeciesInfo targetSpecies) {
        super(parent, "Import Expression Data", Dialog.ModalityType.APPLICATION_MODAL);
        this.targetSpecies = targetSpecies;
        
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        
        setSize(800, 600);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    /**
     * Only creates and configures components; no listeners exist yet, so nothing reacts to the
     * values set here.
     */
    private void initializeComponents() {
        tabbedPane = new JTabbedPane();
        
        // File Selection Tab
        filePathField = new JTextField(40);
        browseButton = new JButton("Browse...");
        dataTypeCombo = new JComboBox<>(ExpressionMatrix.DataType.values());
        previewArea = new JTextArea(10, 60);
        previewArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        previewArea.setEditable(false);
        fileInfoLabel = new JLabel("No file selected");
        
        // Experiment Info Tab
        experimentIdField = new JTextField(20);
        titleField = new JTextField(40);
        descriptionArea = new JTextArea(3, 40);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        experimentTypeCombo = new JComboBox<>(ExpressionExperiment.ExperimentType.values());
        investigatorField = new JTextField(30);
        institutionField = new JTextField(30);
        platformField = new JTextField(30);
        libraryPrepField = new JTextField(30);
        readTypeCombo = new JComboBox<>(new String[]{"Single-end", "Paired-end"});
        strandednessCombo = new JComboBox<>(new String[]{"Unstranded", "Stranded", "Reverse-stranded"});
        notesArea = new JTextArea(4, 40);
        notesArea.setLineWrap(true);
        notesArea.setWrapStyleWord(true);
        
        // Generate experiment ID
        String experimentId = "EXP_" + System.currentTimeMillis();
        // The ID later names the saved files, so it must stay non-blank; performImport rejects an
        // empty value.
        experimentIdField.setText(experimentId);
        
        // Sample Info Tab
        String[] columnNames = {"Sample ID", "Sample Name", "Tissue", "Condition", "Treatment", 
                               "Time Point", "Biological Rep", "Technical Rep", "Group"};
        // The nine headings set the column indexes used everywhere else: 0 ID, 1 name, 2 to 7
        // descriptive fields, 8 Group. Rows added by autoDetectSamples and addSampleRow carry
        // exactly nine entries in this order. isCellEditable returns true for every cell, so
        // auto-detected IDs can also be changed before import.
        sampleTableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return true;  // Allow editing for all columns
            }
        };
        sampleTable = new JTable(sampleTableModel);
        // Single selection matches removeSampleRow, which removes only the row from
        // getSelectedRow().
        sampleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        addSampleButton = new JButton("Add Sample");
        removeSampleButton = new JButton("Remove Sample");
        importSamplesButton = new JButton("Auto-detect from File");
        
        // Import Summary Tab
        summaryArea = new JTextArea(15, 60);
        summaryArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        summaryArea.setEditable(false);
        // Range 0 to 100; the worker sets fixed milestones 10, 30, 50, 70, 80, 90 and 100, and
        // process() shows its status text as the bar string.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        
        // Buttons
        importButton = new JButton("Import");
        cancelButton = new JButton("Cancel");
    }
    
    /**
     * Tab order sets the indexes the rest of the class relies on: Import Summary is index 3, used
     * by the change listener and by performImport. Import starts disabled and is enabled only by a
     * successful, valid preview.
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Setup tabs
        tabbedPane.addTab("File Selection", createFileSelectionTab());
        tabbedPane.addTab("Experiment Info", createExperimentInfoTab());
        tabbedPane.addTab("Sample Info", createSampleInfoTab());
        tabbedPane.addTab("Import Summary", createImportSummaryTab());
        
        add(tabbedPane, BorderLayout.CENTER);
        
        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);
        add(buttonPanel, BorderLayout.SOUTH);
        
        importButton.setEnabled(false);
    }
    
    private JPanel createFileSelectionTab() {
        JPanel panel = new JPanel(new BorderLayout());
        
        // Top panel with file selection
        JPanel topPanel = new JPanel();
        topPanel.setBorder(new TitledBorder("Expression Matrix File"));
        topPanel.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        // One GridBagConstraints is reused and mutated between adds, so each add inherits the
        // previous settings unless overwritten; the Data Type label in row 1, for example, still
        // has fill NONE from the browse button.
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        topPanel.add(new JLabel("File:"), gbc);
        
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        topPanel.add(filePathField, gbc);
        
        gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        topPanel.add(browseButton, gbc);
        
        gbc.gridx = 0; gbc.gridy = 1; gbc.anchor = GridBagConstraints.WEST;
        topPanel.add(new JLabel("Data Type:"), gbc);
        
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        topPanel.add(dataTypeCombo, gbc);
        
        // gridwidth 3 spans the info label under all three columns, and it inherits HORIZONTAL
        // fill from the combo above.
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 3;
        topPanel.add(fileInfoLabel, gbc);
        
        panel.add(topPanel, BorderLayout.NORTH);
        
        // Preview panel
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBorder(new TitledBorder("File Preview"));
        previewPanel.add(new JScrollPane(previewArea), BorderLayout.CENTER);
        
        panel.add(previewPanel, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * Each row puts a label in column 0 with no fill and a field in column 1 that stretches
     * horizontally; only Description (weighty 0.3) and Notes (weighty 0.5) take spare height, so
     * Notes gets the larger share.
     */
    private JPanel createExperimentInfoTab() {
        JPanel panel = new JPanel(new BorderLayout());
        
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        
        int row = 0;
        
        // Basic info
        gbc.gridx = 0; gbc.gridy = row; gbc.anchor = GridBagConstraints.WEST;
        formPanel.add(new JLabel("Experiment ID:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(experimentIdField, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Title:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(titleField, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        // NORTHWEST keeps the label level with the top edge of the multi-line area instead of
        // centred beside it.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        formPanel.add(new JLabel("Description:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1.0; gbc.weighty = 0.3;
        formPanel.add(new JScrollPane(descriptionArea), gbc);
        row++;
        
        // Experiment details
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.weighty = 0;
        // weighty is reset to 0 on the line above because the shared constraints still carry 0.3
        // from the Description row; leaving it would let every following row grow vertically.
        gbc.anchor = GridBagConstraints.WEST;
        formPanel.add(new JLabel("Experiment Type:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(experimentTypeCombo, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Investigator:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(investigatorField, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Institution:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(institutionField, gbc);
        row++;
        
        // Technical details
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Platform:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(platformField, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Library Prep:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(libraryPrepField, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Read Type:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(readTypeCombo, gbc);
        row++;
        
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        formPanel.add(new JLabel("Strandedness:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        formPanel.add(strandednessCombo, gbc);
        row++;
        
        // Notes
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        formPanel.add(new JLabel("Notes:"), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1.0; gbc.weighty = 0.5;
        formPanel.add(new JScrollPane(notesArea), gbc);
        
        panel.add(formPanel, BorderLayout.CENTER);
        
        return panel;
    }
    
    private JPanel createSampleInfoTab() {
        JPanel panel = new JPanel(new BorderLayout());
        
        // Sample table
        JScrollPane tableScrollPane = new JScrollPane(sampleTable);
        // This is a preferred size only; the table still resizes with the dialog through
        // BorderLayout.CENTER.
        tableScrollPane.setPreferredSize(new Dimension(750, 400));
        panel.add(tableScrollPane, BorderLayout.CENTER);
        
        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(addSampleButton);
        buttonPanel.add(removeSampleButton);
        buttonPanel.add(importSamplesButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    private JPanel createImportSummaryTab() {
        JPanel panel = new JPanel(new BorderLayout());
        
        JScrollPane summaryScrollPane = new JScrollPane(summaryArea);
        panel.add(summaryScrollPane, BorderLayout.CENTER);
        
        // Progress bar
        JPanel progressPanel = new JPanel(new BorderLayout());
        // The 10-pixel top padding separates the bar from the summary text above it.
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        progressPanel.add(progressBar, BorderLayout.CENTER);
        panel.add(progressPanel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Browsing or pressing Enter in the path field reloads the preview; changing the data type
     * only refreshes the summary text and does not reload previewMatrix.
     */
    private void setupEventHandlers() {
        browseButton.addActionListener(e -> browseForFile());
        
        // A JTextField fires its ActionEvent on Enter, so a path typed without pressing Enter
        // leaves the old preview in place, and performImport then refuses because the path no
        // longer matches previewFile.
        filePathField.addActionListener(e -> loadFilePreview());
        
        dataTypeCombo.addActionListener(e -> updateSummary());
        
        addSampleButton.addActionListener(e -> addSampleRow());
        removeSampleButton.addActionListener(e -> removeSampleRow());
        importSamplesButton.addActionListener(e -> autoDetectSamples());
        
        importButton.addActionListener(e -> performImport());
        cancelButton.addActionListener(e -> dispose());
        
        // Tab change listener
        tabbedPane.addChangeListener(e -> {
            // Index 3 is the Import Summary tab because of the addTab order in setupLayout;
            // reordering the tabs means changing this and the index used in performImport.
            if (tabbedPane.getSelectedIndex() == 3) {  // Import Summary tab
                updateSummary();
            }
        });
    }
    
    /**
     * The filter only limits which files the chooser lists; the chosen path is written into the
     * field and previewed straight away, so no Enter is needed on this route.
     */
    private void browseForFile() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileNameExtensionFilter(
            "Expression Matrix Files", "tsv", "csv", "txt"));
        
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            filePathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            loadFilePreview();
        }
    }
    
    private void loadFilePreview() {
        String filePath = filePathField.getText().trim();
        // An empty path returns without touching previewMatrix, the preview text or the Import
        // button, so any earlier preview stays in effect.
        if (filePath.isEmpty()) {
            return;
        }
        
        File file = new File(filePath);
        // A missing file clears the preview and disables Import but leaves previewFile and the
        // sample table as they were.
        if (!file.exists()) {
            fileInfoLabel.setText("File not found");
            previewArea.setText("");
            previewMatrix = null;
            importButton.setEnabled(false);
            return;
        }
        
        // Load preview
        String tempId = "preview_" + System.currentTimeMillis();
        // A fresh matrix is built on every call with the currently selected data type; the
        // timestamp only makes the throwaway ID distinct.
        ExpressionMatrix.DataType selectedType = (ExpressionMatrix.DataType) dataTypeCombo.getSelectedItem();
        previewMatrix = new ExpressionMatrix(tempId, "Preview", selectedType);
        // previewFile is recorded before the load, so it points at this file whether or not
        // loadFromFile succeeds.
        previewFile = file;
        
        // The size shown is bytes divided by 1024 twice; 3,145,728 bytes, for example, shows as
        // 3.00 MB.
        if (previewMatrix.loadFromFile(file)) {
            // Update file info
            fileInfoLabel.setText(String.format("File: %s (%.2f MB, %d genes, %d samples)",
                file.getName(), (double)file.length() / 1024 / 1024,
                previewMatrix.getGeneCount(), previewMatrix.getSampleCount()));
            
            // Show preview in text area
            StringBuilder preview = new StringBuilder();
            // The preview is capped at 5 sample columns and 10 genes; with 8 samples the header
            // lists the first 5 names and then a tab and "...", and with 25 genes a final "..."
            // line follows the tenth row.
            String[] geneIds = previewMatrix.getGeneIds();
            String[] sampleNames = previewMatrix.getSampleNames();
            
            // Show header
            preview.append("Gene_ID");
            for (int i = 0; i < Math.min(5, sampleNames.length); i++) {
                preview.append("\t").append(sampleNames[i]);
            }
            if (sampleNames.length > 5) {
                preview.append("\t...");
            }
            preview.append("\n");
            
            // Show first few rows
            for (int i = 0; i < Math.min(10, geneIds.length); i++) {
                preview.append(geneIds[i]);
                Map<String, Double> values = previewMatrix.getGeneExpression(geneIds[i]);
                for (int j = 0; j < Math.min(5, sampleNames.length); j++) {
                    // A gene with no value for a sample prints 0.00, so the preview shows a
                    // missing value and a zero the same way.
                    Double value = values.get(sampleNames[j]);
                    preview.append("\t").append(value != null ? String.format("%.2f", value) : "0.00");
                }
                if (sampleNames.length > 5) {
                    preview.append("\t...");
                }
                preview.append("\n");
            }
            if (geneIds.length > 10) {
                preview.append("...\n");
            }
            
            // After the preview text is set, the sample table is rebuilt from the matrix's sample
            // names, which replaces any rows the user had edited.
            previewArea.setText(preview.toString());
            
            // Auto-detect samples
            autoDetectSamples();
            
            // Import is enabled only when the file both loaded and passes isValid; if validation
            // fails, the errors are shown as a warning, but the preview and sample table stay
            // filled.
            importButton.setEnabled(previewMatrix.isValid());
            
            if (!previewMatrix.isValid()) {
                JOptionPane.showMessageDialog(this,
                    "File validation failed:\n" + String.join("\n", previewMatrix.getValidationErrors()),
                    "Validation Error",
                    JOptionPane.WARNING_MESSAGE);
            }
        } else {
            // A load failure disables Import but leaves previewMatrix holding the matrix that
            // failed to load, and it leaves the sample table unchanged.
            fileInfoLabel.setText("Failed to load file");
            previewArea.setText("Error loading file. Please check file format.");
            importButton.setEnabled(false);
        }
    }
    
    /**
     * Clears the table and adds one row per sample name, using the name as both ID and display
     * name with the other seven cells blank; it does nothing while no preview exists. The
     * Auto-detect button calls it too, which discards manual edits the same way.
     */
    private void autoDetectSamples() {
        if (previewMatrix == null) return;
        
        sampleTableModel.setRowCount(0);
        String[] sampleNames = previewMatrix.getSampleNames();
        
        for (String sampleName : sampleNames) {
            Object[] row = new Object[]{
                sampleName,  // Sample ID
                sampleName,  // Sample Name
                "",          // Tissue
                "",          // Condition
                "",          // Treatment
                "",          // Time Point
                "",          // Biological Rep
                "",          // Technical Rep
                ""           // Group
            };
            sampleTableModel.addRow(row);
        }
        
        logger.info("Auto-detected " + sampleNames.length + " samples from expression matrix");
    }
    
    private void addSampleRow() {
        // Nine empty strings, one per column; the worker skips rows whose ID is still blank.
        Object[] row = new Object[]{"", "", "", "", "", "", "", "", ""};
        sampleTableModel.addRow(row);
    }
    
    private void removeSampleRow() {
        // getSelectedRow returns -1 when nothing is selected, and then nothing is removed; the
        // view index is used as the model index, which matches because the table is given no
        // sorter.
        int selectedRow = sampleTable.getSelectedRow();
        if (selectedRow >= 0) {
            sampleTableModel.removeRow(selectedRow);
        }
    }
    
    /**
     * Rebuilds the whole summary from the current field values on each call; it runs on switching
     * to the Import Summary tab and on a data type change.
     */
    private void updateSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("=== IMPORT SUMMARY ===\n\n");
        
        // File info
        summary.append("FILE INFORMATION:\n");
        String filePath = filePathField.getText().trim();
        if (!filePath.isEmpty()) {
            // The file size comes from the path field rather than previewFile, and File.length
            // gives 0 for a path that does not exist, so that shows as 0.00 MB; gene and sample
            // counts appear only when a valid preview exists.
            File file = new File(filePath);
            summary.append("- File: ").append(file.getName()).append("\n");
            summary.append("- Size: ").append(String.format("%.2f MB", (double)file.length() / 1024 / 1024)).append("\n");
            summary.append("- Data Type: ").append(dataTypeCombo.getSelectedItem()).append("\n");
            
            if (previewMatrix != null && previewMatrix.isValid()) {
                summary.append("- Genes: ").append(previewMatrix.getGeneCount()).append("\n");
                summary.append("- Samples: ").append(previewMatrix.getSampleCount()).append("\n");
            }
        } else {
            summary.append("- No file selected\n");
        }
        
        summary.append("\nEXPERIMENT INFORMATION:\n");
        summary.append("- ID: ").append(experimentIdField.getText()).append("\n");
        summary.append("- Title: ").append(titleField.getText()).append("\n");
        summary.append("- Type: ").append(experimentTypeCombo.getSelectedItem()).append("\n");
        summary.append("- Investigator: ").append(investigatorField.getText()).append("\n");
        summary.append("- Platform: ").append(platformField.getText()).append("\n");
        
        summary.append("\nSAMPLE INFORMATION:\n");
        summary.append("- Number of samples: ").append(sampleTableModel.getRowCount()).append("\n");
        
        // Count groups
        Set<String> groups = new HashSet<>();
        for (int i = 0; i < sampleTableModel.getRowCount(); i++) {
            String group = (String) sampleTableModel.getValueAt(i, 8);
            if (group != null && !group.trim().isEmpty()) {
                groups.add(group.trim());
            }
        }
        summary.append("- Number of groups: ").append(groups.size()).append("\n");
        
        summary.append("\nTARGET SPECIES:\n");
        // getExpressionDir must return a File here, or building the summary throws.
        summary.append("- Species: ").append(targetSpecies.getSpeciesName()).append("\n");
        summary.append("- Version: ").append(targetSpecies.getVersion()).append("\n");
        summary.append("- Expression dir: ").append(targetSpecies.getExpressionDir().getAbsolutePath()).append("\n");
        
        summaryArea.setText(summary.toString());
    }
    
    /**
     * All checks run on the event thread before any work starts: a loaded, valid preview whose
     * file matches the current path field, then a non-blank experiment ID and title.
     */
    private void performImport() {
        // File.equals compares abstract paths, so any edit to the field text after the preview,
        // even to an equivalent path spelled differently, fails this check until the preview is
        // reloaded.
        if (previewMatrix == null || !previewMatrix.isValid() || previewFile == null
                || !previewFile.equals(new File(filePathField.getText().trim()))) {
            JOptionPane.showMessageDialog(this, "Please select a valid expression matrix file first.", 
                "No Valid File", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Validate required fields
        String expId = experimentIdField.getText().trim();
        String title = titleField.getText().trim();
        
        if (expId.isEmpty() || title.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please provide experiment ID and title.",
                "Missing Information", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Commits a cell that is still being edited, so the typed value is in the model before the
        // rows are copied.
        if (sampleTable.isEditing()) {
            sampleTable.getCellEditor().stopCellEditing();
        }
        
        // Copy the sample rows here, on the event thread, for the worker to read.
        final Object[][] sampleRows = new Object[sampleTableModel.getRowCount()][];
        for (int r = 0; r < sampleRows.length; r++) {
            sampleRows[r] = new Object[sampleTableModel.getColumnCount()];
            for (int c = 0; c < sampleRows[r].length; c++) {
                sampleRows[r][c] = sampleTableModel.getValueAt(r, c);
            }
        }
        // Captured before the worker starts, so the worker reads this file even if previewFile
        // changes later.
        final File importFile = previewFile;
        
        // Start import process
        SwingWorker<Boolean, String> importWorker = new SwingWorker<Boolean, String>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                publish("Creating experiment...");
                progressBar.setValue(10);
                
                // Create experiment
                currentExperiment = new ExpressionExperiment(expId, title);
                currentExperiment.setDescription(descriptionArea.getText());
                currentExperiment.setExperimentType((ExpressionExperiment.ExperimentType) experimentTypeCombo.getSelectedItem());
                currentExperiment.setInvestigator(investigatorField.getText());
                currentExperiment.setInstitution(institutionField.getText());
                currentExperiment.setPlatform(platformField.getText());
                currentExperiment.setLibraryPrep(libraryPrepField.getText());
                currentExperiment.setReadType((String) readTypeCombo.getSelectedItem());
                currentExperiment.setStrandedness((String) strandednessCombo.getSelectedItem());
                currentExperiment.setNotes(notesArea.getText());
                
                progressBar.setValue(30);
                publish("Processing sample information...");
                
                // Process sample information from table
                for (int i = 0; i < sampleRows.length; i++) {
                    String sampleId = (String) sampleRows[i][0];
                    String sampleName = (String) sampleRows[i][1];
                    
                    if (sampleId != null && !sampleId.trim().isEmpty()) {
                        ExpressionExperiment.SampleInfo sampleInfo = new ExpressionExperiment.SampleInfo(
                            sampleId.trim(), sampleName != null ? sampleName.trim() : sampleId.trim());
                        
                        sampleInfo.setTissue((String) sampleRows[i][2]);
                        sampleInfo.setCondition((String) sampleRows[i][3]);
                        sampleInfo.setTreatment((String) sampleRows[i][4]);
                        sampleInfo.setTimePoint((String) sampleRows[i][5]);
                        sampleInfo.setBiologicalReplicate((String) sampleRows[i][6]);
                        sampleInfo.setTechnicalReplicate((String) sampleRows[i][7]);
                        
                        currentExperiment.addSample(sampleInfo);
                        
                        // Assign to group
                        String group = (String) sampleRows[i][8];
                        // Group assignment uses the same trimmed ID as the sample, so ID " S1 "
                        // and group " ctrl " become S1 assigned to ctrl.
                        if (group != null && !group.trim().isEmpty()) {
                            currentExperiment.assignSampleToGroup(sampleId.trim(), group.trim());
                        }
                    }
                }
                
                progressBar.setValue(50);
                publish("Creating expression matrix...");
                
                // Create expression matrix
                String matrixId = expId + "_matrix";
                ExpressionMatrix.DataType dataType = (ExpressionMatrix.DataType) dataTypeCombo.getSelectedItem();
                ExpressionMatrix matrix = new ExpressionMatrix(matrixId, title + " Matrix", dataType);
                
                // The matrix is loaded again from the previewed file, not taken from
                // previewMatrix, so what gets saved reflects the data type selected
                // at the moment Import is pressed.
                File sourceFile = importFile;
                // A failed load ends the import with false before any directory or file is
                // written, and the partly built experiment is not added to the species.
                if (!matrix.loadFromFile(sourceFile)) {
                    return false;
                }
                
                progressBar.setValue(70);
                currentExperiment.addMatrix(matrix);
                
                publish("Saving experiment metadata...");
                
                // Create expression directory
                File expressionDir = targetSpecies.getExpressionDir();
                if (!expressionDir.exists()) {
                    // mkdirs also creates any missing parent directories of the expression
                    // directory.
                    expressionDir.mkdirs();
                }
                
                // Save experiment metadata
                File metadataFile = new File(expressionDir, expId + ".metadata.json");
                // Metadata goes to the experiment ID plus .metadata.json in the species'
                // expression directory, so the ID also names the files.
                currentExperiment.saveMetadata(metadataFile);
                
                progressBar.setValue(80);
                publish("Copying expression data...");
                
                // Write expression data file
                File targetDataFile = new File(expressionDir, expId + "." + dataType.getShortName().toLowerCase() + ".tsv");
                // The data file name joins the ID, the data type's short name in lower case and
                // .tsv; for ID EXP_1 and a short name of FPKM it would be EXP_1.fpkm.tsv. The
                // content is written from the reloaded matrix rather than copied from the source
                // file.
                matrix.saveToFile(targetDataFile);
                
                // The species is changed only after both saves return, so an exception thrown by
                // either save reaches done() before the experiment is registered.
                progressBar.setValue(90);
                
                // Add to species
                targetSpecies.addExpressionExperiment(currentExperiment);
                
                progressBar.setValue(100);
                publish("Import completed successfully!");
                
                // Keeps the completion text on the bar for one second before done() shows its
                // dialog and disposes the window.
                Thread.sleep(1000);
                
                return true;
            }
            
            @Override
            protected void process(List<String> chunks) {
                // Several published messages can arrive in one batch; setting each in turn leaves
                // the last one on display.
                for (String message : chunks) {
                    progressBar.setString(message);
                }
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground as an ExecutionException, which
                    // lands in the catch below; e.getMessage() there is the wrapper's message.
                    Boolean success = get();
                    importSuccessful = success;
                    
                    if (success) {
                        JOptionPane.showMessageDialog(ExpressionImportDialog.this,
                            "Expression data imported successfully!",
                            "Import Complete",
                            JOptionPane.INFORMATION_MESSAGE);
                        // The dialog is disposed only on success; after a failure it stays open
                        // with Import disabled, since performImport disabled the button before
                        // starting the worker.
                        dispose();
                    } else {
                        JOptionPane.showMessageDialog(ExpressionImportDialog.this,
                            "Failed to import expression data. Please check the logs.",
                            "Import Failed",
                            JOptionPane.ERROR_MESSAGE);
                        progressBar.setString("Import failed");
                    }
                } catch (Exception e) {
                    logger.warning("Import error: " + e.getMessage());
                    JOptionPane.showMessageDialog(ExpressionImportDialog.this,
                        "Import error: " + e.getMessage(),
                        "Import Error",
                        JOptionPane.ERROR_MESSAGE);
                    progressBar.setString("Import error");
                }
            }
        };
        
        // Switch to import summary tab and start the process
        tabbedPane.setSelectedIndex(3);
        // Disabling Import before execute stops a second press from starting another worker while
        // this one runs.
        importButton.setEnabled(false);
        importWorker.execute();
    }
    
    /**
     * True only after a worker returned true; it tells a completed import apart from a dialog
     * closed by Cancel or left open after a failure.
     */
    public boolean isImportSuccessful() {
        return importSuccessful;
    }
    
    /**
     * Returns whatever the worker last built, or null if no import was started; check
     * isImportSuccessful first, because a failed import can leave a partly built experiment here.
     */
    public ExpressionExperiment getImportedExperiment() {
        return currentExperiment;
    }
}
