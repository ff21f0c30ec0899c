/*
 * A Swing panel that takes FASTA input from a file (tab index 0) or pasted text, applies the
 * transformations chosen in its checkboxes, and either shows the result or writes it to a file.
 * Every option control calls runProcess, which checks the input, builds options through
 * buildOptions and picks one of three paths. Pasted text is processed on the spot through the
 * service's string overload. File input with an output file runs on a SwingWorker that waits for
 * the previous one through lastFileWorker. File input without an output file goes to a temporary
 * file that is read back as a truncated preview.
 */
package brasalor.GUIexcutors.FastaExtractor;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import brasalor.GUIexcutors.TBtools;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import sybeLia.GUItools.MyPopupMenu;

public class FastaSeqManipulatorGUI extends JPanel {

    /**
     * Cap on characters shown in the output area when the full result lives in a file; for example
     * a 120000-character result shows its first 50000 plus a note.
     */
    private static final int PREVIEW_MAX_CHARS = 50_000;

    /**
     * Working directory given to both file panels in the constructor and only read there.
     */
    private String curDir = ".";
    private final FastaSeqManipulatorService service = new FastaSeqManipulatorService();
    /**
     * Latest file-to-file worker, read and written on the event thread. Each new worker captures
     * it and waits for it, so background writes run one after another instead of overlapping.
     */
    private SwingWorker<Void, Integer> lastFileWorker;

    private FileAndPasteInputPanel fileAndPasteInputPanel;
    private FileAndPasteOutputPanel fileAndPasteOutputPanel;
    private JLabel jLabel1;
    private JPanel panelInput;
    private JPanel panelControl;
    private JPanel panelOutput;
    private JCheckBox reverseCheckBox;
    private JCheckBox complementCheckBox;
    private JCheckBox RNACheckBox;
    private JCheckBox OnlyIDsCheckBox;
    private JCheckBox OnlySeqsCheckBox;
    private JCheckBox upCaseCheckBox;
    private JCheckBox lowCaseCheckBox;
    private JCheckBox seqInOneLineCheckBox;
    private JLabel jLabel2;
    private JTextField BasesPerLineTextField;
    private JButton cleanButton;
    private JButton refreshButton;

    public FastaSeqManipulatorGUI() {
        // Must run first: every component field is null until initComponents creates it.
        initComponents();
        fileAndPasteInputPanel.setWorkingDir(curDir);
        fileAndPasteOutputPanel.setWorkingDir(curDir);

        Locale locale = TBtools.locale;
        // Bundle texts replace the default labels set in initComponents; ResourceBundle.getString
        // throws MissingResourceException for an absent key.
        ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/FastaSeqManipulatorGUI", locale);
        jLabel1.setText(rb.getString("jLabel1"));
        panelInput.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel1")));
        panelOutput.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel2")));
        panelControl.setBorder(BorderFactory.createTitledBorder(rb.getString("jPanel3")));
        reverseCheckBox.setText(rb.getString("reverseCheckBox"));
        complementCheckBox.setText(rb.getString("complementCheckBox"));
        RNACheckBox.setText(rb.getString("RNACheckBox"));
        jLabel2.setText(rb.getString("jLabel2"));
        // This bundle text replaces the "60" default, so it must parse as a positive integer for
        // per-line output to work without the user editing the field.
        BasesPerLineTextField.setText(rb.getString("BasesPerLineTextField"));
        refreshButton.setText(rb.getString("refreshButton"));
        upCaseCheckBox.setText(rb.getString("upCaseCheckBox"));
        lowCaseCheckBox.setText(rb.getString("lowCaseCheckBox"));
        seqInOneLineCheckBox.setText(rb.getString("seqInOneLineCheckBox"));
        cleanButton.setText(rb.getString("cleanButton"));
        OnlyIDsCheckBox.setText(rb.getString("OnlyIDsCheckBox"));
        OnlySeqsCheckBox.setText(rb.getString("OnlySeqsCheckBox"));

        refreshButton.setBackground(TBtools.blueColor);
        // One-line mode is the default, so buildOptions sends 0 and ignores the field until this
        // box is unchecked.
        seqInOneLineCheckBox.setSelected(true);

        fileAndPasteInputPanel.getPasteTextArea().setLineWrap(true);
        // Fixed-width font keeps wrapped sequence lines aligned in the output.
        fileAndPasteOutputPanel.getPasteTextArea().setFont(new Font(
                "Monospaced", Font.PLAIN, 12));

        // Selecting upper case clears lower case before reprocessing, so the options never carry
        // both; unselecting only reprocesses.
        upCaseCheckBox.addActionListener((ae) -> {
            if (upCaseCheckBox.isSelected()) {
                lowCaseCheckBox.setSelected(false);
            }
            runProcess();
        });
        lowCaseCheckBox.addActionListener((ae) -> {
            if (lowCaseCheckBox.isSelected()) {
                upCaseCheckBox.setSelected(false);
            }
            runProcess();
        });
        // Clears the output without reprocessing.
        cleanButton.addActionListener((ae) -> {
            fileAndPasteOutputPanel.getPasteTextArea().setText("");
        });

        // Shared listener that reruns the whole pipeline on the current control state. With empty
        // input, every toggle therefore shows the missing-input dialog.
        ActionListener al = (ae) -> {
            runProcess();
        };
        // Same exclusivity as the case boxes: only one of Only Seqs and Only IDs can be selected,
        // which keeps the service from writing nothing for a record.
        OnlySeqsCheckBox.addActionListener((ae) -> {
            if (OnlySeqsCheckBox.isSelected()) {
                OnlyIDsCheckBox.setSelected(false);
            }
            al.actionPerformed(ae);
        });
        OnlyIDsCheckBox.addActionListener((ae) -> {
            if (OnlyIDsCheckBox.isSelected()) {
                OnlySeqsCheckBox.setSelected(false);
            }
            al.actionPerformed(ae);
        });

        complementCheckBox.addActionListener(al);
        reverseCheckBox.addActionListener(al);
        refreshButton.addActionListener(al);
        // A JTextField fires its action on Enter, so pressing Enter after typing a width
        // reprocesses.
        BasesPerLineTextField.addActionListener(al);
        RNACheckBox.addActionListener(al);
        seqInOneLineCheckBox.addActionListener(al);

        MyPopupMenu.installToTextComponent(BasesPerLineTextField);
    }

    private void initComponents() {
        // Four stacked rows share one constraints object that is adjusted per row. The input and
        // output rows get weighty 1 and split the extra height, while the title and control rows
        // keep their preferred height.
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0;

        jLabel1 = new JLabel("Fasta Sequence Manipulator");
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | Font.BOLD,
                jLabel1.getFont().getSize() + 9));
        add(jLabel1, gbc);

        panelInput = new JPanel(new GridBagLayout());
        fileAndPasteInputPanel = new FileAndPasteInputPanel();
        // runProcess treats index 0 as the file tab and any other index as pasted text, so
        // selecting 1 starts the panel in paste mode.
        fileAndPasteInputPanel.setSelectedIndex(1);

        GridBagConstraints gbcInput = new GridBagConstraints();
        gbcInput.gridx = 0;
        gbcInput.gridy = 0;
        gbcInput.weightx = 1.0;
        gbcInput.weighty = 1.0;
        gbcInput.fill = GridBagConstraints.BOTH;
        gbcInput.insets = new Insets(2, 2, 2, 2);
        panelInput.add(fileAndPasteInputPanel, gbcInput);

        gbc.gridy = 1;
        gbc.weighty = 1.0;
        add(panelInput, gbc);

        panelControl = new JPanel(new GridBagLayout());
        reverseCheckBox = new JCheckBox("Reverse");
        complementCheckBox = new JCheckBox("Complement");
        RNACheckBox = new JCheckBox("RNA");
        OnlyIDsCheckBox = new JCheckBox("Only IDs");
        OnlySeqsCheckBox = new JCheckBox("Only Seqs");
        upCaseCheckBox = new JCheckBox("UpperCase");
        lowCaseCheckBox = new JCheckBox("LowerCase");
        seqInOneLineCheckBox = new JCheckBox("Seq In One Line");
        jLabel2 = new JLabel("Bases per Line:");
        BasesPerLineTextField = new JTextField("60", 5);
        cleanButton = new JButton("Clean");
        refreshButton = new JButton("Refresh");

        // Eight checkboxes fill row 0 in columns 0 to 7; the width label, width field and both
        // buttons fill row 1.
        GridBagConstraints gbcC = new GridBagConstraints();
        gbcC.insets = new Insets(2, 2, 2, 2);
        gbcC.anchor = GridBagConstraints.WEST;
        gbcC.gridy = 0;
        gbcC.gridx = 0;
        panelControl.add(reverseCheckBox, gbcC);
        gbcC.gridx = 1;
        panelControl.add(complementCheckBox, gbcC);
        gbcC.gridx = 2;
        panelControl.add(RNACheckBox, gbcC);
        gbcC.gridx = 3;
        panelControl.add(OnlyIDsCheckBox, gbcC);
        gbcC.gridx = 4;
        panelControl.add(OnlySeqsCheckBox, gbcC);
        gbcC.gridx = 5;
        panelControl.add(upCaseCheckBox, gbcC);
        gbcC.gridx = 6;
        panelControl.add(lowCaseCheckBox, gbcC);
        gbcC.gridx = 7;
        panelControl.add(seqInOneLineCheckBox, gbcC);
        gbcC.gridy = 1;
        gbcC.gridx = 0;
        panelControl.add(jLabel2, gbcC);
        gbcC.gridx = 1;
        panelControl.add(BasesPerLineTextField, gbcC);
        gbcC.gridx = 2;
        panelControl.add(cleanButton, gbcC);
        gbcC.gridx = 3;
        panelControl.add(refreshButton, gbcC);

        gbc.gridy = 2;
        gbc.weighty = 0;
        add(panelControl, gbc);

        panelOutput = new JPanel(new GridBagLayout());
        fileAndPasteOutputPanel = new FileAndPasteOutputPanel();
        // Index 1 means results go to the text area until the user switches to the file tab.
        fileAndPasteOutputPanel.setSelectedIndex(1);

        GridBagConstraints gbcOutput = new GridBagConstraints();
        gbcOutput.gridx = 0;
        gbcOutput.gridy = 0;
        gbcOutput.weightx = 1.0;
        gbcOutput.weighty = 1.0;
        gbcOutput.fill = GridBagConstraints.BOTH;
        gbcOutput.insets = new Insets(2, 2, 2, 2);
        panelOutput.add(fileAndPasteOutputPanel, gbcOutput);

        gbc.gridy = 3;
        gbc.weighty = 1.0;
        add(panelOutput, gbc);
    }

    /**
     * Copies the checkbox states and returns null when a line width is needed but invalid. With
     * one-line mode off, " 80 " gives 80, while "0", "-5" or "abc" all give null; with one-line
     * mode on, the field is ignored and 0 is used.
     */
    private FastaSeqManipulatorOptions buildOptions() {
        FastaSeqManipulatorOptions opts = new FastaSeqManipulatorOptions();
        opts.setReverse(reverseCheckBox.isSelected());
        opts.setComplement(complementCheckBox.isSelected());
        opts.setRna(RNACheckBox.isSelected());
        opts.setUpperCase(upCaseCheckBox.isSelected());
        opts.setLowerCase(lowCaseCheckBox.isSelected());
        opts.setOnlyIds(OnlyIDsCheckBox.isSelected());
        opts.setOnlySeqs(OnlySeqsCheckBox.isSelected());

        if (seqInOneLineCheckBox.isSelected()) {
            opts.setBasesPerLine(0);
        } else {
            try {
                int n = Integer.parseInt(BasesPerLineTextField.getText().trim());
                if (n <= 0) {
                    return null;
                }
                opts.setBasesPerLine(n);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return opts;
    }

    private void runProcess() {
        // Only the active tab counts: a file path typed while in paste mode is ignored, and
        // whitespace-only pasted text counts as empty.
        boolean inputIsFileTab = fileAndPasteInputPanel.getSelectedIndex() == 0;
        String inputFilePath = getInputFilePathTrimmed();
        String inputText = fileAndPasteInputPanel.getPasteTextArea().getText();

        boolean hasInputFile = inputIsFileTab && inputFilePath != null && !inputFilePath.isEmpty();
        boolean hasInputText = !inputIsFileTab && inputText != null && !inputText.trim().isEmpty();
        if (!hasInputFile && !hasInputText) {
            JOptionPane.showMessageDialog(this,
                    "Please set input sequence or choose an input FASTA file.");
            return;
        }

        FastaSeqManipulatorOptions opts = buildOptions();
        if (opts == null) {
            JOptionPane.showMessageDialog(this,
                    "Bases per line must be a positive integer when \"Seq in One Line\" is unchecked.");
            return;
        }

        // Output wraps only in one-line mode, where each sequence is a single long line; in
        // per-line mode the service inserts the breaks itself.
        fileAndPasteOutputPanel.getPasteTextArea().setLineWrap(
                seqInOneLineCheckBox.isSelected());

        boolean outputIsFileTab = fileAndPasteOutputPanel.getSelectedIndex() == 0;
        String outputFilePath = getOutputFilePathTrimmed();
        // Saving needs both the output file tab and a non-blank path; otherwise results go to the
        // text area.
        boolean saveToFile = outputIsFileTab && outputFilePath != null && !outputFilePath.isEmpty();

        if (hasInputFile) {
            File inFile = new File(inputFilePath);
            if (!(inFile.exists() && inFile.isFile())) {
                JOptionPane.showMessageDialog(this,
                        "Input file does not exist or is not a file.");
                return;
            }
            if (saveToFile) {
                try {
                    // fetchOutputFile may throw IOException, which is logged and reported without
                    // starting a worker.
                    File outFile = fileAndPasteOutputPanel.fetchOutputFile();
                    runProcessFileToFileInBackground(inFile, outFile, opts);
                } catch (IOException ex) {
                    Logger.getLogger(FastaSeqManipulatorGUI.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
                }
                return;
            }
            // Despite its name, this overload runs on the calling thread, here the event thread.
            runProcessFileToFileInBackground(inFile, opts);
            return;
        }

        // The path is passed only when saving; runProcessFromTextArea fetches the file itself and
        // uses this string for its null check and message.
        runProcessFromTextArea(opts, saveToFile ? outputFilePath : null);
    }

    /**
     * Trims the text and returns null when it is null or blank. Text without a header gets
     * ">Query\n" prepended, so "ATGC" becomes ">Query\nATGC". The service drops the header of any
     * record whose ID starts with "Query", so a bare pasted sequence comes back without one.
     */
    private String normalizeTextAreaInputForFasta(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (!trimmed.startsWith(">")) {
            return ">Query\n" + trimmed;
        }
        return trimmed;
    }

    /**
     * Runs synchronously on the event thread; the service's string overload goes through temporary
     * files.
     */
    private void runProcessFromTextArea(FastaSeqManipulatorOptions opts, String outputFilePath) {
        String rawInput = fileAndPasteInputPanel.getPasteTextArea().getText();
        String normalizedInput = normalizeTextAreaInputForFasta(rawInput);
        if (normalizedInput == null) {
            JOptionPane.showMessageDialog(this,
                    "Please enter sequence in the input area (content is empty or only whitespace).");
            return;
        }
        try {
            String result = service.process(normalizedInput, opts);
            // With a path, the full result is written in UTF-8 to the panel's output file and only
            // a preview is shown.
            if (outputFilePath != null && !outputFilePath.isEmpty()) {
                try {
                    File outFile = fileAndPasteOutputPanel.fetchOutputFile();
                    Files.writeString(outFile.toPath(), result, StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Error writing file: " + ex.getMessage());
                    // A failed write returns before touching the output area, so the previous
                    // output stays visible.
                    return;
                }
                // For example, a 60000-character result shows its first 50000 characters plus the
                // truncation note.
                String preview = result.length() > PREVIEW_MAX_CHARS
                        ? result.substring(0, PREVIEW_MAX_CHARS)
                        + "\n\n... (truncated, full result saved to file)"
                        : result;
                fileAndPasteOutputPanel.getPasteTextArea().setText(preview);
                JOptionPane.showMessageDialog(this, "Saved to " + outputFilePath);
            } else {
                fileAndPasteOutputPanel.getPasteTextArea().setText(result);
            }
        } catch (IOException ex) {
            Logger.getLogger(FastaSeqManipulatorGUI.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        }
    }

    /**
     * Runs the file-to-file job on a SwingWorker thread and reports the result on the event thread
     * in done().
     */
    private void runProcessFileToFileInBackground(File inFile, File outFile, FastaSeqManipulatorOptions opts) {
        SwingWorker<Void, Integer> worker = new SwingWorker<>() {
            private SwingWorker<Void, Integer> previous = lastFileWorker;

            @Override
            protected Void doInBackground() throws Exception {
                if (previous != null) {
                    try {
                        // Blocks this background thread until the earlier job ends. Other
                        // exceptions from the wait end this run and are reported by its own
                        // done().
                        previous.get();
                    } catch (ExecutionException ignored) {
                        // The earlier run reports its own error.
                    }
                    // Drops the reference once waited on, so this worker no longer holds the
                    // earlier one.
                    previous = null;
                }
                service.process(inFile, outFile, opts);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    fileAndPasteOutputPanel.getPasteTextArea().setText("");
                    JOptionPane.showMessageDialog(FastaSeqManipulatorGUI.this,
                            "Done. Result saved to:\n" + outFile.getAbsolutePath());
                } catch (Exception ex) {
                    Logger.getLogger(FastaSeqManipulatorGUI.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(FastaSeqManipulatorGUI.this, "Error: " + ex.getMessage());
                }
            }
        };
        // Set before execute on the event thread, so the next call chains behind this worker.
        lastFileWorker = worker;
        worker.execute();
    }

    /**
     * 从输入区获取文件路径（单文件输入）。由 FileAndPasteInputPanel 的 getFileTextField 提供。
     */
    private String getInputFilePathTrimmed() {
        // A whitespace-only path becomes empty, which runProcess treats as no input file.
        return fileAndPasteInputPanel.getFileTextField().getText().trim();
    }

    /**
     * 从输出区获取输出文件路径。由 FileAndPasteOutputPanel 的 getFileTextField 提供。
     */
    private String getOutputFilePathTrimmed() {
        // An empty result means no output file, so runProcess sends results to the text area.
        return fileAndPasteOutputPanel.getFileTextField().getText().trim();
    }

    /**
     * Processes the whole file on the calling thread into a temporary file, reads it all back and
     * shows a truncated preview; large inputs hold the thread for the full run.
     */
    private void runProcessFileToFileInBackground(File inFile, FastaSeqManipulatorOptions opts) {
        try {
            File tmpOut = File.createTempFile("TBtools", ".fasta");
            // The temporary file is removed only when the JVM exits, so each run leaves one on
            // disk until then.
            tmpOut.deleteOnExit();
            service.process(inFile, tmpOut, opts);
            String full = Files.readString(tmpOut.toPath(), StandardCharsets.UTF_8);
            // The truncation note points the user to the output file tab, which routes through the
            // background writer instead.
            String preview = full.length() > PREVIEW_MAX_CHARS
                    ? full.substring(0, PREVIEW_MAX_CHARS)
                    + "\n\n... (preview truncated, use \"Output file\" to save full result)"
                    : full;
            fileAndPasteOutputPanel.getPasteTextArea().setText(preview);
        } catch (IOException ex) {
            Logger.getLogger(FastaSeqManipulatorGUI.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        }
    }
}
