/*
 * A single Swing window gathers an input BAM path, an output path, a window size, a normalization
 * and an output format. It enables Start only while both paths are filled in and the input path
 * exists. startConversion brings the output extension in line with the chosen format, checks the
 * BAM through BamProcessor on the event thread and asks for confirmation on warnings. It then
 * disables the controls and runs CommandLineArgs and GartaFenConverter inside a SwingWorker.
 * Worker messages are published to the log, and done() reports the outcome and restores the
 * controls and the Start state.
 */
package gartafen.gui;

import gartafen.GartaFenConverter;
import gartafen.core.BamProcessor;
import gartafen.util.CommandLineArgs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Single-window front end that collects paths and parameters and checks the BAM. It then runs
 * GartaFenConverter on a SwingWorker with command-line style arguments.
 */
public class GartaFenGUISimple extends JFrame {
    private static final long serialVersionUID = 1L;
    private JTextField inputFileField;
    private JTextField outputFileField;
    private JSpinner windowSizeSpinner;
    private JComboBox<String> normMethodCombo;
    private JComboBox<String> outputFormatCombo;
    private JButton inputBrowseButton;
    private JButton outputBrowseButton;
    private JButton startButton;
    private JProgressBar progressBar;
    private JTextArea logArea;
    private JLabel statusLabel;

    /**
     * Each chooser is kept as a field, so the same instance is reused and reopens in the directory
     * it was last left in.
     */
    private JFileChooser inputFileChooser;
    private JFileChooser outputFileChooser;

    public GartaFenGUISimple() {
        // Components are created first because the layout, listener and drop-target steps that
        // follow all dereference these fields.
        initializeComponents();
        setupLayout();
        setupEventHandlers();
        setupDragAndDrop();

        // Closing the window disposes it only; the program that opened it keeps running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("BAM to WIG/BigWig Converter");
        setSize(800, 600);
        setLocationRelativeTo(null);
    }

    private void initializeComponents() {
        // Input/Output fields
        inputFileField = new JTextField();
        inputFileField.setToolTipText("Input BAM file path - drag and drop supported");
        inputBrowseButton = new JButton("Browse...");

        outputFileField = new JTextField();
        outputFileField.setToolTipText("Output file path - drag and drop supported");
        outputBrowseButton = new JButton("Browse...");

        // Parameters - default window size is 1
        SpinnerNumberModel windowSizeModel = new SpinnerNumberModel(1, 1, 10000, 1);
        // The model starts at 1 and bounds values to 1..10000 in steps of 1, so getValue yields an
        // Integer that is later cast directly in startConversion.
        windowSizeSpinner = new JSpinner(windowSizeModel);
        windowSizeSpinner.setToolTipText("Window size for binning (1 = base pair resolution)");

        // These strings reach CommandLineArgs unchanged as the value of the -n flag.
        normMethodCombo = new JComboBox<>(new String[]{"RAW_COUNT", "RPKM", "CPM"});
        normMethodCombo.setSelectedItem("RAW_COUNT");
        normMethodCombo.setToolTipText("Coverage normalization method");

        // Output format selection
        outputFormatCombo = new JComboBox<>(new String[]{"WIG", "Compressed WIG (.wig.gz)"});
        // Other methods test the selection with startsWith("Compressed"), so any new label for the
        // gzip entry must keep that prefix or it will be handled as plain WIG.
        outputFormatCombo.setSelectedItem("Compressed WIG (.wig.gz)");
        outputFormatCombo.setToolTipText("Output file format - Compressed WIG reduces file size by ~80% using GZIP");

        // Control buttons
        startButton = new JButton("Start Conversion");
        startButton.setPreferredSize(new Dimension(150, 30));
        // The button stays disabled until validateInputs sees both paths filled in and the input
        // path existing.
        startButton.setEnabled(false);

        // Progress
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setString("Ready");
        
        statusLabel = new JLabel("Ready to convert BAM files");
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());

        // Log area
        logArea = new JTextArea(10, 50);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        logArea.setEditable(false);
        logArea.setBackground(new Color(30, 30, 30)); // 어두운 배경색
        logArea.setForeground(Color.GREEN); // 녹색 텍스트
        logArea.setText("=== BAM to WIG/BigWig Converter ===\n" +
                       "Ready to process files.\n" +
                       "\nFeatures:\n" +
                       "- Drag and drop file input support\n" +
                       "- 1bp default resolution\n" +
                       "- CIGAR-aware splice junction handling\n" +
                       "- Multiple normalization methods\n" +
                       "- WIG and compressed BigWig formats\n" +
                       "- IGV compatible output\n\n");

        // File choosers
        inputFileChooser = new JFileChooser();
        // The filter only limits what the dialog lists; a typed name with another extension is
        // still returned.
        inputFileChooser.setFileFilter(new FileNameExtensionFilter("BAM files", "bam"));
        inputFileChooser.setDialogTitle("Select Input BAM File");

        outputFileChooser = new JFileChooser();
        // No filter is set here because browseOutputFile sets one before each dialog, based on the
        // format selected at that moment.
        outputFileChooser.setDialogTitle("Select Output File");
    }

    private void setupLayout() {
        // The parameter and control panels sit in the north of the main panel at their preferred
        // height, and the log takes the center, so resizing the window only resizes the log.
        setLayout(new BorderLayout());

        // Main panel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Input panel
        JPanel inputPanel = createIOPanel();

        // Parameters panel
        JPanel paramsPanel = createParametersPanel();

        // Control panel
        JPanel controlPanel = createControlPanel();

        // Log panel
        JPanel logPanel = createLogPanel();

        // Assemble panels
        JPanel topPanel = new JPanel(new BorderLayout(5, 5));
        topPanel.add(inputPanel, BorderLayout.NORTH);
        topPanel.add(paramsPanel, BorderLayout.CENTER);
        topPanel.add(controlPanel, BorderLayout.SOUTH);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(logPanel, BorderLayout.CENTER);

        add(mainPanel, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
    }

    private JPanel createIOPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Input/Output Files"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);

        // Input file
        panel.add(new JLabel("Input BAM:"), gbc);
        // Only the text-field column gets weight and horizontal fill, so extra width goes to the
        // path fields while the labels and buttons keep their preferred size.
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(inputFileField, gbc);
        gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        panel.add(inputBrowseButton, gbc);

        // Output file
        gbc.gridx = 0; gbc.gridy = 1;
        // gbc is reused from row 0, so weightx and fill carry over and are reset for each cell, as
        // after each text field.
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel("Output File:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(outputFileField, gbc);
        gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        panel.add(outputBrowseButton, gbc);

        return panel;
    }

    private JPanel createParametersPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Conversion Parameters"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;

        // Window size
        panel.add(new JLabel("Window Size:"), gbc);
        // All six cells share row 0 and none has weightx, so the row keeps its preferred width and
        // GridBagLayout centers it in the panel.
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(windowSizeSpinner, gbc);
        gbc.gridx = 2; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Normalization:"), gbc);
        gbc.gridx = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(normMethodCombo, gbc);
        
        // Output format
        gbc.gridx = 4; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Format:"), gbc);
        gbc.gridx = 5; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(outputFormatCombo, gbc);

        return panel;
    }

    private JPanel createControlPanel() {
        JPanel panel = new JPanel(new FlowLayout());
        
        // Start button
        panel.add(startButton);
        
        // Progress bar panel
        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(progressBar, BorderLayout.CENTER);
        
        // Main control panel
        JPanel controlPanel = new JPanel(new BorderLayout());
        // The button panel keeps its preferred width on the west, and the progress bar stretches
        // over the rest of the row.
        controlPanel.add(panel, BorderLayout.WEST);
        controlPanel.add(progressPanel, BorderLayout.CENTER);
        
        return controlPanel;
    }

    private JPanel createLogPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Conversion Log"));

        JScrollPane scrollPane = new JScrollPane(logArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    private void setupEventHandlers() {
        // Browse buttons
        inputBrowseButton.addActionListener(e -> browseInputFile());
        outputBrowseButton.addActionListener(e -> browseOutputFile());

        // Start button
        startButton.addActionListener(e -> startConversion());

        // Input field change listener
        inputFileField.getDocument().addDocumentListener(new DocumentListener() {
            // setText calls from browsing, dropping and extension swaps also fire these events, so
            // the Start state follows every change to the field, not only typing.
            public void insertUpdate(DocumentEvent e) { validateInputs(); }
            public void removeUpdate(DocumentEvent e) { validateInputs(); }
            public void changedUpdate(DocumentEvent e) { validateInputs(); }
        });

        // Output field change listener
        outputFileField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { validateInputs(); }
            public void removeUpdate(DocumentEvent e) { validateInputs(); }
            public void changedUpdate(DocumentEvent e) { validateInputs(); }
        });
        
        // Output format change listener
        outputFormatCombo.addActionListener(e -> updateOutputFileExtension());
    }

    private void setupDragAndDrop() {
        // Input drag and drop
        new DropTarget(inputFileField, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent evt) {
                // Input drops must carry a .bam name; the output target passes null so that both
                // files and directories are accepted.
                handleFileDrop(evt, inputFileField, "bam");
            }
        });

        // Output drag and drop (optional - for directory or filename)
        new DropTarget(outputFileField, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent evt) {
                handleFileDrop(evt, outputFileField, null);
            }
        });
    }

    /**
     * The drop is accepted as a copy before the data is read. dropComplete reports true even when
     * the file is rejected for its extension or no file list was offered. Only an exception during
     * the transfer reports false.
     */
    private void handleFileDrop(DropTargetDropEvent event, JTextField targetField, String requiredExtension) {
        try {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                
                if (!files.isEmpty()) {
                    // Only the first of several dropped files is used.
                    File file = files.get(0);
                    
                    // The extension check lowercases the name, so "SAMPLE.BAM" is accepted.
                    if (requiredExtension != null) {
                        // Input file - check extension
                        if (file.getName().toLowerCase().endsWith("." + requiredExtension)) {
                            targetField.setText(file.getAbsolutePath());
                            logMessage("Input file set: " + file.getName());
                        } else {
                            showError("Please drop a ." + requiredExtension + " file");
                        }
                    } else {
                        // Output - accept any file or directory
                        if (file.isDirectory()) {
                            // A directory is stored with a trailing separator, and validateInputs
                            // counts that as a filled output path.
                            targetField.setText(file.getAbsolutePath() + File.separator);
                            logMessage("Output directory set: " + file.getName());
                        } else {
                            targetField.setText(file.getAbsolutePath());
                            logMessage("Output file set: " + file.getName());
                        }
                    }
                    
                    // Validation is rerun even after a rejected drop; the fields are then
                    // unchanged, so the state stays the same.
                    validateInputs();
                }
            }
            
            event.dropComplete(true);
            
        } catch (Exception e) {
            // Concatenation turns a null exception message into the text "null".
            logMessage("Error handling file drop: " + e.getMessage());
            event.dropComplete(false);
        }
    }

    private void browseInputFile() {
        // A cancelled or failed dialog leaves the field and the log untouched.
        int result = inputFileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = inputFileChooser.getSelectedFile();
            inputFileField.setText(selectedFile.getAbsolutePath());
            logMessage("Input file selected: " + selectedFile.getName());
            validateInputs();
        }
    }

    private void browseOutputFile() {
        // Set file filter based on selected format
        String format = (String) outputFormatCombo.getSelectedItem();
        if (format.startsWith("Compressed")) {
            outputFileChooser.setFileFilter(new FileNameExtensionFilter("Compressed WIG files", "wig.gz"));
        } else {
            outputFileChooser.setFileFilter(new FileNameExtensionFilter("WIG files", "wig"));
        }
        
        int result = outputFileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = outputFileChooser.getSelectedFile().getAbsolutePath();
            
            // Ensure proper extension based on format
            if (format.startsWith("Compressed")) {
                // Checks ignore case, but the original case is kept. With Compressed selected,
                // "out" becomes "out.wig.gz", "OUT.WIG" becomes "OUT.WIG.gz", and "out.txt"
                // becomes "out.txt.wig.gz".
                if (!path.toLowerCase().endsWith(".wig.gz")) {
                    if (path.toLowerCase().endsWith(".wig")) {
                        path += ".gz";
                    } else {
                        path += ".wig.gz";
                    }
                }
            } else {
                if (!path.toLowerCase().endsWith(".wig")) {
                    path += ".wig";
                }
            }
            
            outputFileField.setText(path);
            logMessage("Output file selected: " + new File(path).getName());
            validateInputs();
        }
    }
    
    /**
     * Swaps the extension of the current output path when the format changes, or when a conversion
     * starts with a path that disagrees with it. An empty field is left empty.
     */
    private void updateOutputFileExtension() {
        // The result is written back trimmed, so surrounding spaces in the field are dropped as a
        // side effect.
        String currentPath = outputFileField.getText().trim();
        if (!currentPath.isEmpty()) {
            String newExtension = ((String)outputFormatCombo.getSelectedItem()).startsWith("Compressed") ? ".wig.gz" : ".wig";
            
            // Remove existing extension (including the double ".wig.gz") and add new one
            if (currentPath.toLowerCase().endsWith(".wig.gz")) {
                currentPath = currentPath.substring(0, currentPath.length() - ".wig.gz".length());
            } else {
                int lastDot = currentPath.lastIndexOf('.');
                // A dot counts as the start of an extension only if it comes after the last
                // separator. "/data.v2/out" keeps its directory intact and becomes
                // "/data.v2/out.wig", and "run.bam" becomes "run.wig". With no dot, lastDot is -1
                // and the test fails, so the new extension is simply appended.
                if (lastDot > currentPath.lastIndexOf(File.separator)) {
                    currentPath = currentPath.substring(0, lastDot);
                }
            }
            
            outputFileField.setText(currentPath + newExtension);
        }
    }

    /**
     * Start needs both trimmed fields to be non-empty and the input path to exist; exists() is
     * also true for a directory, and nothing about the output path is checked beyond its presence.
     * The status text names the first failing condition, in the order input, output, existence.
     */
    private void validateInputs() {
        String inputFile = inputFileField.getText().trim();
        String outputFile = outputFileField.getText().trim();

        boolean valid = !inputFile.isEmpty() && !outputFile.isEmpty() && 
                       new File(inputFile).exists();

        startButton.setEnabled(valid);
        
        if (valid) {
            statusLabel.setText("Ready to convert");
        } else {
            if (inputFile.isEmpty()) {
                statusLabel.setText("Please select input BAM file");
            } else if (outputFile.isEmpty()) {
                statusLabel.setText("Please select output file");
            } else if (!new File(inputFile).exists()) {
                statusLabel.setText("Input file does not exist");
            }
        }
    }

    private void startConversion() {
        // Get parameters
        String inputFile = inputFileField.getText().trim();
        // The converter takes the format from the path's extension, so a path that disagrees with
        // the chosen format gets its extension swapped first.
        if (((String) outputFormatCombo.getSelectedItem()).startsWith("Compressed")
                != outputFileField.getText().trim().toLowerCase().matches(".*\\.(wig\\.gz|bw|bigwig)")) {
            // With Compressed selected and "out.wig", the match is false, so the path becomes
            // "out.wig.gz". With WIG selected and "out.bw", the match is true, so it becomes
            // "out.wig". With Compressed selected and "out.bw", both sides are true and the path
            // is left alone.
            updateOutputFileExtension();
        }
        // The output path is read after any swap, so the worker uses the corrected path. These
        // locals are effectively final, which the anonymous worker needs in order to capture them.
        String outputFile = outputFileField.getText().trim();
        int windowSize = (Integer) windowSizeSpinner.getValue();
        String normMethod = (String) normMethodCombo.getSelectedItem();
        String outputFormat = (String) outputFormatCombo.getSelectedItem();
        
        // Check BAM file status
        try {
            // The check runs synchronously on the event thread before any control is disabled, so
            // a failure or a refusal returns with nothing to restore.
            BamProcessor processor = new BamProcessor(inputFile);
            BamProcessor.BamFileStatus status = processor.checkBamFileStatus();
            
            if (status.hasWarnings()) {
                int choice = JOptionPane.showConfirmDialog(
                    this,
                    status.getWarningMessage(),
                    "BAM File Check Warning",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
                );
                
                // Closing the dialog without answering also counts as a refusal, since only
                // YES_OPTION continues.
                if (choice != JOptionPane.YES_OPTION) {
                    logMessage("Conversion cancelled: User chose not to process unsorted/unindexed BAM file");
                    return;
                }
                logMessage("Warning: BAM file has issues, but user chose to continue processing");
                if (!status.isSorted()) {
                    logMessage("Note: Unsorted BAM file processing time will be significantly increased");
                }
            }
        } catch (Exception e) {
            showError("Error checking BAM file: " + e.getMessage());
            return;
        }

        // Disable UI during conversion
        setUIEnabled(false);
        // The converter call returns no progress to this window, so the bar only animates until
        // done() stops it.
        progressBar.setIndeterminate(true);
        progressBar.setString("Converting...");
        statusLabel.setText("Conversion in progress...");

        // Perform conversion in background
        SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {
                // This is read on the background thread; the combo is disabled for the whole run,
                // so the selection cannot change in the meantime.
                String formatType = ((String)outputFormatCombo.getSelectedItem()).startsWith("Compressed") ? "Compressed WIG" : "WIG";
                publish("=== Starting BAM to " + formatType + " Conversion ===");
                publish("Input: " + inputFile);
                publish("Output: " + outputFile);
                publish("Window size: " + windowSize + " bp");
                publish("Normalization: " + normMethod);
                publish("");

                // The format has no flag of its own; it reaches the converter only through the
                // output path's extension, which was aligned above.
                try {
                    // Prepare arguments for GartaFenConverter
                    String[] args = {
                        "-i", inputFile,
                        "-o", outputFile,
                        "-w", String.valueOf(windowSize),
                        "-n", normMethod
                    };

                    // Call the actual converter (this will take time)
                    publish("Calling BAM converter...");
                    // The converter runs in-process: errors come back as exceptions, not as an exit.
                    CommandLineArgs cmdArgs = CommandLineArgs.parse(args);
                    cmdArgs.validate();
                    new GartaFenConverter().convert(cmdArgs);
                    
                    return "Conversion completed successfully!";
                    
                } catch (Exception e) {
                    // The original exception becomes the cause. SwingWorker.get() then wraps this
                    // RuntimeException once more in an ExecutionException, which done() unpacks.
                    throw new RuntimeException("Conversion failed: " + e.getMessage(), e);
                }
            }

            @Override
            protected void process(List<String> chunks) {
                // process runs on the event thread with messages batched in publish order, and
                // logMessage queues them again in the same order.
                for (String message : chunks) {
                    logMessage(message);
                }
            }

            @Override
            protected void done() {
                try {
                    // done() runs only after doInBackground has finished, so get() returns at
                    // once; any exception thrown there comes back wrapped in an
                    // ExecutionException.
                    String result = get();
                    // Success handling
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    progressBar.setString("Completed - Ready for next file");
                    statusLabel.setText("Ready to convert next file");
                    logMessage("");
                    logMessage("=== CONVERSION COMPLETED ===");
                    logMessage("Ready for next conversion...");
                    
                    // The dialog is modal, so "Completed" stays on the bar until it is dismissed,
                    // and only then is the bar reset to 0 and "Ready".
                    showSuccess("Conversion completed successfully!\n\n" +
                              "Output file: " + new File(outputFileField.getText()).getName() + "\n\n" +
                              "You can now convert another file.");
                    
                    // Reset progress bar after successful completion
                    progressBar.setValue(0);
                    progressBar.setString("Ready");
                    
                } catch (Exception e) {
                    // Error handling
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(0);
                    progressBar.setString("Failed - Ready to retry");
                    statusLabel.setText("Ready to convert (previous attempt failed)");
                    
                    // e is the ExecutionException, whose message is the cause's toString(). A
                    // failure "x" therefore shows as "java.lang.RuntimeException: Conversion
                    // failed: x", followed by "Caused by: Conversion failed: x".
                    String errorMessage = e.getMessage();
                    if (e.getCause() != null) {
                        errorMessage += "\nCaused by: " + e.getCause().getMessage();
                    }
                    
                    logMessage("");
                    logMessage("=== CONVERSION FAILED ===");
                    logMessage("ERROR: " + errorMessage);
                    logMessage("Ready to try again...");
                    
                    showError("Conversion failed:\n\n" + errorMessage + "\n\nYou can try again or select a different file.");
                    
                    // Reset progress bar after error
                    progressBar.setString("Ready");
                    
                } finally {
                    // Always re-enable UI for next conversion
                    setUIEnabled(true);
                    validateInputs(); // Re-validate to set correct button state
                }
            }
        };

        // execute returns immediately; the work continues in doInBackground on a worker thread and
        // ends in done() on the event thread.
        worker.execute();
    }

    /**
     * This Start check leaves out the input-existence test; done() follows it with validateInputs,
     * which applies the full rule.
     */
    private void setUIEnabled(boolean enabled) {
        inputFileField.setEnabled(enabled);
        outputFileField.setEnabled(enabled);
        inputBrowseButton.setEnabled(enabled);
        outputBrowseButton.setEnabled(enabled);
        windowSizeSpinner.setEnabled(enabled);
        normMethodCombo.setEnabled(enabled);
        outputFormatCombo.setEnabled(enabled);
        startButton.setEnabled(enabled && !inputFileField.getText().trim().isEmpty() && 
                              !outputFileField.getText().trim().isEmpty());
    }

    /**
     * Appends are posted to the event thread, so this can be called from any thread, and calls run
     * in the order they were made. The timestamp is taken when the queued task runs, not when
     * logMessage is called.
     */
    private void logMessage(String message) {
        SwingUtilities.invokeLater(() -> {
            String timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            logArea.append("[" + timestamp + "] " + message + "\n");
            // Moving the caret to the end of the document keeps the scroll pane showing the newest
            // line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * The dialog is modal and blocks the calling thread until it is dismissed; every caller here
     * runs on the event thread.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void showSuccess(String message) {
        JOptionPane.showMessageDialog(this, message, "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void main(String[] args) {
        // The window is created and shown on the event thread, as Swing components are meant to be
        // built there.
        SwingUtilities.invokeLater(() -> {
            new GartaFenGUISimple().setVisible(true);
        });
    }
}
