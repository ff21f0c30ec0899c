/*
 * Collects three filter thresholds and an output directory, then runs DiffAnalysisAPI on a
 * SwingWorker so the window stays responsive while the analysis works. Before starting, it checks
 * that the shared GUIDataModel holds a count matrix, at least two groups and at least one
 * comparison. The inner worker turns API callbacks into progress-bar updates and log lines. On a
 * non-empty success it copies each result into the data model, then invokes the completion
 * callback. Pressing Start locks the parameter controls and enables Cancel, and resetControls
 * unlocks them after success, failure or cancellation.
 */
package org.obnelix.gui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import org.obnelix.gui.api.DiffAnalysisAPI;
import org.obnelix.gui.models.AnalysisResult;
import org.obnelix.gui.models.GUIDataModel;

/**
 * Analysis execution panel.
 * Allows user to set parameters, start analysis, and view progress.
 */
public class AnalysisPanel extends JPanel {
    
    /**
     * Shared model. It is read for validation and for the analysis inputs, and written with the
     * results when a run returns a non-empty list.
     */
    private GUIDataModel dataModel;
    /**
     * Run only after a run that returns at least one result; may be null, which done() checks
     * before calling it.
     */
    private Runnable onCompleteCallback;
    
    /**
     * The three spinners feed DiffAnalysisAPI.setThresholds. They stay disabled from Start until
     * resetControls, so the worker reads values that cannot change mid-run.
     */
    private JSpinner rowSumSpinner;
    private JSpinner padjSpinner;
    private JSpinner log2FCSpinner;
    /**
     * Free text, checked only when Start is pressed; Browse and drag-and-drop overwrite it with an
     * absolute path.
     */
    private JTextField outputDirField;
    private JButton browseButton;
    private JButton startButton;
    private JButton cancelButton;
    private JProgressBar progressBar;
    private JTextArea logArea;
    private JLabel statusLabel;
    
    /**
     * Most recent worker, or null before the first start; a new one replaces it on each start, and
     * cancelAnalysis acts only on this one.
     */
    private AnalysisWorker worker;
    
    public AnalysisPanel(GUIDataModel dataModel, Runnable onCompleteCallback) {
        this.dataModel = dataModel;
        this.onCompleteCallback = onCompleteCallback;
        
        setLayout(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        createComponents();
    }
    
    private void createComponents() {
        // Top: Parameters
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.setBorder(BorderFactory.createTitledBorder("Analysis Parameters"));
        
        // Row Sum filter
        JPanel rowSumPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        rowSumPanel.add(new JLabel("Minimum row sum (gene filter):"));
        // Default 10, allowed 0 to 1000 in steps of 1; the worker reads it with intValue.
        rowSumSpinner = new JSpinner(new SpinnerNumberModel(10, 0, 1000, 1));
        rowSumSpinner.setPreferredSize(new Dimension(100, 25));
        rowSumPanel.add(rowSumSpinner);
        rowSumPanel.add(new JLabel("  (genes with rowSum ≤ this value will be filtered out)"));
        topPanel.add(rowSumPanel);
        
        // Padj threshold
        JPanel padjPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        padjPanel.add(new JLabel("Adjusted p-value threshold:"));
        // Default 0.01, allowed 0.001 to 0.5 in steps of 0.01; the worker reads it as a double.
        padjSpinner = new JSpinner(new SpinnerNumberModel(0.01, 0.001, 0.5, 0.01));
        padjSpinner.setPreferredSize(new Dimension(100, 25));
        padjPanel.add(padjSpinner);
        padjPanel.add(new JLabel("  (for filtering significant genes)"));
        topPanel.add(padjPanel);
        
        // Log2 FC threshold
        JPanel log2FCPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        log2FCPanel.add(new JLabel("Log2 fold change threshold:"));
        // Default 1.0, allowed 0.0 to 10.0 in steps of 0.5.
        log2FCSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10.0, 0.5));
        log2FCSpinner.setPreferredSize(new Dimension(100, 25));
        log2FCPanel.add(log2FCSpinner);
        log2FCPanel.add(new JLabel("  (for filtering significant genes)"));
        topPanel.add(log2FCPanel);
        
        // Output directory with drag-drop
        JPanel outputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        outputPanel.add(new JLabel("Output directory:"));
        outputDirField = new JTextField(30);
        // Starts at the JVM working directory, so Start can pass the directory check without any
        // user input.
        outputDirField.setText(System.getProperty("user.dir"));
        // Setup drag-and-drop for output directory field
        setupOutputDirDragAndDrop(outputDirField);
        outputPanel.add(outputDirField);
        // Add drag-drop hint
        JLabel hintLabel = new JLabel("(Drag directory or file here)");
        hintLabel.setFont(hintLabel.getFont().deriveFont(Font.ITALIC, 10f));
        hintLabel.setForeground(java.awt.Color.GRAY);
        outputPanel.add(hintLabel);
        browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> selectOutputDirectory());
        outputPanel.add(browseButton);
        topPanel.add(outputPanel);
        
        add(topPanel, BorderLayout.NORTH);
        
        // Center: Progress and Log
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        
        // Progress bar
        JPanel progressPanel = new JPanel(new BorderLayout(5, 5));
        progressPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
        // The 0–100 range matches SwingWorker's progress range, so values from setProgress can be
        // shown unchanged.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressPanel.add(progressBar, BorderLayout.CENTER);
        
        statusLabel = new JLabel("Ready to start analysis");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        progressPanel.add(statusLabel, BorderLayout.SOUTH);
        
        centerPanel.add(progressPanel, BorderLayout.NORTH);
        
        // Log area
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createTitledBorder("Analysis Log"));
        logArea = new JTextArea(15, 60);
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        logPanel.add(logScroll, BorderLayout.CENTER);
        
        centerPanel.add(logPanel, BorderLayout.CENTER);
        
        add(centerPanel, BorderLayout.CENTER);
        
        // Bottom: Action buttons
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        startButton = new JButton("Start Analysis");
        startButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        startButton.setPreferredSize(new Dimension(150, 35));
        startButton.addActionListener(e -> startAnalysis());
        bottomPanel.add(startButton);
        
        cancelButton = new JButton("Cancel");
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(e -> cancelAnalysis());
        bottomPanel.add(cancelButton);
        
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    private void selectOutputDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The dialog opens at whatever path the field currently holds.
        chooser.setCurrentDirectory(new File(outputDirField.getText()));
        
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            outputDirField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
    
    private void setupOutputDirDragAndDrop(JTextField textField) {
        // Constructing the DropTarget attaches it to the text field, so no reference to it is
        // kept.
        new java.awt.dnd.DropTarget(textField, new java.awt.dnd.DropTargetAdapter() {
            @Override
            public void drop(java.awt.dnd.DropTargetDropEvent dtde) {
                // Clears the dragEnter highlight whether or not the drop is accepted.
                textField.setBackground(java.awt.Color.WHITE);
                try {
                    // The drop is accepted as a copy before the data is read, because the transfer
                    // data is read only after acceptance.
                    dtde.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
                    java.awt.datatransfer.Transferable transferable = dtde.getTransferable();
                    
                    if (transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
                        @SuppressWarnings("unchecked")
                        java.util.List<File> files = (java.util.List<File>) transferable.getTransferData(
                            java.awt.datatransfer.DataFlavor.javaFileListFlavor);
                        
                        // Only the first dropped item counts. For example, dropping
                        // /data/run1/counts.csv together with /tmp sets the field to /data/run1.
                        if (!files.isEmpty()) {
                            File droppedFile = files.get(0);
                            File targetDir;
                            
                            // If directory is dropped, use it directly
                            if (droppedFile.isDirectory()) {
                                targetDir = droppedFile;
                            } else {
                                // If file is dropped, use its parent directory
                                targetDir = droppedFile.getParentFile();
                            }
                            
                            // getParentFile returns null for a bare relative name such as
                            // "counts.csv", and that case leads to the warning instead of a
                            // change.
                            if (targetDir != null && targetDir.isDirectory()) {
                                textField.setText(targetDir.getAbsolutePath());
                                dtde.dropComplete(true);
                            } else {
                                dtde.dropComplete(false);
                                JOptionPane.showMessageDialog(AnalysisPanel.this,
                                    "Invalid directory path.",
                                    "Invalid Drop", JOptionPane.WARNING_MESSAGE);
                            }
                        } else {
                            dtde.dropComplete(false);
                        }
                    } else {
                        dtde.dropComplete(false);
                    }
                } catch (Exception ex) {
                    // Each branch reports the outcome to the drag source with dropComplete. A
                    // failed read ends the drop as unsuccessful and shows the exception text.
                    dtde.dropComplete(false);
                    JOptionPane.showMessageDialog(AnalysisPanel.this,
                        "Error processing dropped file: " + ex.getMessage(),
                        "Drop Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            
            @Override
            public void dragEnter(java.awt.dnd.DropTargetDragEvent dtde) {
                // Cleared again by dragExit or by any drop.
                textField.setBackground(new java.awt.Color(230, 240, 255)); // Light blue when dragging
            }
            
            @Override
            public void dragExit(java.awt.dnd.DropTargetEvent dte) {
                textField.setBackground(java.awt.Color.WHITE);
            }
        });
    }
    
    private void startAnalysis() {
        // Validate
        if (!dataModel.hasCountMatrix()) {
            JOptionPane.showMessageDialog(this, "No count matrix loaded!", 
                                        "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (dataModel.getGroupCount() < 2) {
            JOptionPane.showMessageDialog(this, "Need at least 2 sample groups!", 
                                        "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (dataModel.getComparisonCount() == 0) {
            JOptionPane.showMessageDialog(this, "No comparisons configured!", 
                                        "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The directory is never created; it must already exist.
        File outputDir = new File(outputDirField.getText());
        if (!outputDir.exists() || !outputDir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Invalid output directory!", 
                                        "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Confirm
        int result = JOptionPane.showConfirmDialog(this,
            String.format("Start analysis?\n\n" +
                         "Samples: %d\n" +
                         "Genes: %d\n" +
                         "Groups: %d\n" +
                         "Comparisons: %d\n\n" +
                         "This may take several minutes.",
                         dataModel.getSampleCount(),
                         dataModel.getGeneCount(),
                         dataModel.getGroupCount(),
                         dataModel.getComparisonCount()),
            "Confirm Analysis", JOptionPane.YES_NO_OPTION);
        
        // Only Yes proceeds. No, or closing the dialog, leaves everything untouched.
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        
        // Disable controls
        startButton.setEnabled(false);
        // Locked here and released only by resetControls, which is called from cancelAnalysis and
        // from done().
        cancelButton.setEnabled(true);
        browseButton.setEnabled(false);
        rowSumSpinner.setEnabled(false);
        padjSpinner.setEnabled(false);
        log2FCSpinner.setEnabled(false);
        
        // Clear log
        logArea.setText("");
        progressBar.setValue(0);
        
        // Start worker
        worker = new AnalysisWorker(outputDir, true);
        // SwingWorker fires "progress" changes on the event dispatch thread, so the bar can be set
        // directly here.
        worker.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                progressBar.setValue((Integer) evt.getNewValue());
            }
        });
        worker.execute();
    }
    
    private void cancelAnalysis() {
        // Does nothing when no run has started or the last run has already finished.
        if (worker != null && !worker.isDone()) {
            int result = JOptionPane.showConfirmDialog(this,
                "Cancel running analysis?",
                "Confirm", JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                // Passing true interrupts the background thread. done() still runs afterwards,
                // sees isCancelled, skips result handling and calls resetControls a second time.
                worker.cancel(true);
                appendLog("Analysis cancelled by user\n");
                statusLabel.setText("Cancelled");
                resetControls();
            }
        }
    }
    
    private void resetControls() {
        startButton.setEnabled(true);
        cancelButton.setEnabled(false);
        browseButton.setEnabled(true);
        rowSumSpinner.setEnabled(true);
        padjSpinner.setEnabled(true);
        log2FCSpinner.setEnabled(true);
    }
    
    private void appendLog(String message) {
        logArea.append(message);
        // Moving the caret to the end keeps the newest log line in view.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }
    
    /**
     * Background worker to run analysis.
     */
    private class AnalysisWorker extends SwingWorker<List<AnalysisResult>, String> {
        /**
         * Also shown in the success dialog that done() displays.
         */
        private File outputDir;
        /**
         * Passed unchanged to runAnalysis.
         */
        private boolean refAtFirst;
        /**
         * A new API instance is built in each doInBackground call, with callbacks tied to this
         * worker.
         */
        private DiffAnalysisAPI api;
        
        public AnalysisWorker(File outputDir, boolean refAtFirst) {
            this.outputDir = outputDir;
            this.refAtFirst = refAtFirst;
        }
        
        @Override
        protected List<AnalysisResult> doInBackground() throws Exception {
            // Holders for callback results
            final List<AnalysisResult>[] resultsHolder = new List[]{null};
            // The anonymous callback cannot assign local variables, so one-element arrays carry
            // the results and any reported error back out to this method.
            final Exception[] errorHolder = new Exception[]{null};
            
            api = new DiffAnalysisAPI(new DiffAnalysisAPI.ProgressCallback() {
                @Override
                public void onProgress(int percentage, String message) {
                    // setProgress rejects values outside 0–100 with IllegalArgumentException, and
                    // it may merge rapid updates into fewer property events.
                    setProgress(percentage);
                    // process() looks for the "Progress:" prefix to copy this line into the status
                    // label as well as the log.
                    publish("Progress: " + message);
                }
                
                @Override
                public void onLog(String message) {
                    publish(message);
                }
                
                @Override
                public void onComplete(List<AnalysisResult> results) {
                    // Left null if the API never reports completion; done() treats null like an
                    // empty list.
                    resultsHolder[0] = results;
                }
                
                @Override
                public void onError(Exception e) {
                    // Captured rather than thrown at once. It is rethrown after runAnalysis
                    // returns, so an error reported only through the callback still fails the
                    // worker.
                    errorHolder[0] = e;
                }
            });
            // The spinners are disabled while the run lasts, so their values are stable here.
            api.setThresholds(((Number) rowSumSpinner.getValue()).intValue(),
                              ((Number) padjSpinner.getValue()).doubleValue(),
                              ((Number) log2FCSpinner.getValue()).doubleValue());
            
            try {
                api.runAnalysis(dataModel.getCountMatrix(),
                               dataModel.getSampleGroups(),
                               dataModel.getComparisons(),
                               outputDir,
                               refAtFirst);
                
                // Check for errors
                if (errorHolder[0] != null) {
                    // Rethrowing makes get() in done() fail, which routes the run into the error
                    // dialog.
                    throw errorHolder[0];
                }
                
                return resultsHolder[0];
                
            } catch (Exception e) {
                // Sends the failure to the log before rethrowing, so both direct exceptions and
                // callback-reported errors appear there.
                publish("ERROR: " + e.getMessage());
                throw e;
            }
        }
        
        @Override
        protected void process(List<String> chunks) {
            // Runs on the event dispatch thread with messages batched since the last call. Every
            // message goes to the log, and only "Progress:" lines also update the status label.
            for (String message : chunks) {
                appendLog(message + "\n");
                if (message.startsWith("Progress:")) {
                    statusLabel.setText(message);
                }
            }
        }
        
        @Override
        protected void done() {
            try {
                if (!isCancelled()) {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, so the message shown in the catch block is that
                    // wrapper's.
                    List<AnalysisResult> results = get();
                    
                    // A null or empty result list stores nothing and shows no dialog or callback;
                    // the finally block still unlocks the controls.
                    if (results != null && !results.isEmpty()) {
                        // Store results in data model
                        for (AnalysisResult result : results) {
                            // Each result is stored in the model under its comparison name.
                            dataModel.addResult(result.getComparisonName(), result);
                        }
                        
                        progressBar.setValue(100);
                        statusLabel.setText("Analysis complete!");
                        appendLog("\n=== Analysis Complete ===\n");
                        // Reports twice the number of results; for example, 3 results produce
                        // "Generated 6 result files".
                        appendLog(String.format("Generated %d result files\n", results.size() * 2));
                        
                        JOptionPane.showMessageDialog(AnalysisPanel.this,
                            String.format("Analysis completed successfully!\n\n" +
                                         "Results saved to:\n%s\n\n" +
                                         "Click 'Next' to view results.",
                                         outputDir.getAbsolutePath()),
                            "Success", JOptionPane.INFORMATION_MESSAGE);
                        
                        // Notify completion
                        if (onCompleteCallback != null) {
                            onCompleteCallback.run();
                        }
                    }
                }
            } catch (Exception e) {
                appendLog("\nERROR: " + e.getMessage() + "\n");
                statusLabel.setText("Error!");
                
                JOptionPane.showMessageDialog(AnalysisPanel.this,
                    "Analysis failed:\n" + e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs after success, failure and an empty result alike, so the controls never
                // stay locked once the worker is done.
                resetControls();
            }
        }
    }
}
