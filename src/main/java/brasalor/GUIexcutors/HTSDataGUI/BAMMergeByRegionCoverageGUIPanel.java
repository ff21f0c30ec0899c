/*
 * Builds a Swing panel that collects a GFF file, a folder of BAM files, an output directory and
 * numeric options, then runs a BAMMergeByRegionCoverage job with them. Pressing Start disables the
 * button and moves the work to a new background thread, which validates the inputs, parses the
 * option fields and passes everything to the merger's setters before calling process(). Every
 * dialog and every button change from that thread goes back to the event dispatch thread through
 * SwingUtilities.invokeLater. The button is re-enabled and relabelled "Start" on each early return
 * and in each catch branch, so the panel can be run again after a failure.
 */
package brasalor.GUIexcutors.HTSDataGUI;

import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;
import GUIbeans.TrayNotification;

import brasalor.GUIexcutors.TBtools;
import brasalor.bioDoer.GenomeAnnotation.BAMMergeByRegionCoverage;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BAMMergeByRegionCoverageGUIPanel extends javax.swing.JPanel {

    /**
     * Builds the widgets first, because the listener below reads startButton and the input panels,
     * which initComponents creates.
     */
    public BAMMergeByRegionCoverageGUIPanel() {
        initComponents();
        startButton.setBackground(TBtools.blueColor);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs on the event dispatch thread, so the button is disabled before the worker
                // starts and a second click cannot launch an overlapping job.
                startButton.setEnabled(false);
                startButton.setText("Running...");
                // The merge runs on its own thread so the window stays responsive; nothing on this
                // thread touches Swing directly, and all UI changes are posted with invokeLater.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File gffFile = gffFilePanel.fetchInputFile();
                            File dir = bamFolderPanel.fetchInputFile();
                            // Rejects a missing selection or a path that is not an existing
                            // directory; the message and the button reset are posted to the event
                            // thread, and the return ends the worker with nothing run.
                            if (dir == null || !dir.isDirectory() || !dir.exists()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this, "Please select a folder containing BAM files.");
                                        startButton.setEnabled(true);
                                        startButton.setText("Start");
                                    }
                                });
                                return;
                            }
                            // The suffix test lowercases the name first, so "Sample.BAM" and
                            // "sample.bam" are both accepted, while "sample.bam.bai" is not.
                            File[] bams = dir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File d, String name) {
                                    return name != null && name.toLowerCase().endsWith(".bam");
                                }
                            });
                            java.util.List<File> bamList = new java.util.ArrayList<File>();
                            // listFiles returns null when the directory cannot be read, so that
                            // case leaves bamList empty and is then reported by the size check
                            // below.
                            if (bams != null) {
                                for (File b : bams) {
                                    bamList.add(b);
                                }
                            }
                            // A merge needs at least two inputs: a folder holding one BAM, or
                            // none, gets a message and ends the run here.
                            if (bamList.size() < 2) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this, "At least two BAM files are required in the folder.");
                                        startButton.setEnabled(true);
                                        startButton.setText("Start");
                                    }
                                });
                                return;
                            }
                            // When no usable output directory is chosen, the relative path
                            // "output" is used, which resolves against the process's working
                            // directory.
                            File outputDir = outputDirPanel.fetchInputFile();
                            if (outputDir == null || !outputDir.isDirectory()) {
                                outputDir = new File("output");
                            }
                            // A final copy is needed because the completion Runnable below
                            // captures it, and outputDir itself is reassigned above.
                            final File outDir = outputDir;
                            // Any non-integer text, including an empty field, throws
                            // NumberFormatException here, before the merger is built, and that is
                            // reported as "Invalid number in options."
                            int interval = Integer.parseInt(intervalField.getText().trim());
                            int threads = Integer.parseInt(threadsField.getText().trim());
                            int maxIntron = Integer.parseInt(maxIntronField.getText().trim());

                            BAMMergeByRegionCoverage merger = new BAMMergeByRegionCoverage();
                            merger.setGffFile(gffFile);
                            merger.setBamFiles(bamList);
                            merger.setOutputDir(outputDir);
                            merger.setInterval(interval);
                            merger.setSortAndIndexInput(sortAndIndexCheckBox.isSelected());
                            merger.setThreads(threads);
                            merger.setMaxIntronLength(maxIntron);
                            // The combo's indices 0 to 2 become modes 1 to 3; with the default
                            // index 2 the mode is 3, and an index of -1 (nothing selected) falls
                            // back to mode 1.
                            int modeIndex = selectionModeCombo.getSelectedIndex();
                            merger.setSelectionMode(modeIndex >= 0 && modeIndex <= 2 ? modeIndex + 1 : 1);

                            // Blocks this worker thread until the merge finishes; an IOException
                            // or RuntimeException thrown from it is handled by the catch branches
                            // below.
                            merger.process();

                            // Runs after process() returns: it shows a tray notice, then asks
                            // whether to open the output folder.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    TrayNotification.displayTray("TBtools Task", "Merge BAM by Region Coverage Running Finished");
                                    int choice = JOptionPane.showConfirmDialog(BAMMergeByRegionCoverageGUIPanel.this,
                                            "Finished! Jump to the resultant directory?", "Finished",
                                            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                                    // The folder is opened only on a Yes answer and only if outDir
                                    // is a directory at that moment; when the "output" fallback
                                    // was used, this depends on whether that folder exists once
                                    // the job has run.
                                    if (choice == JOptionPane.YES_OPTION && outDir != null && outDir.isDirectory()) {
                                        try {
                                            Desktop.getDesktop().open(outDir);
                                        } catch (IOException ex) {
                                            JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this,
                                                    "Cannot open directory: " + ex.getMessage());
                                        }
                                    }
                                    // Restores the button only after the dialog is closed, because
                                    // showConfirmDialog blocks until the user answers.
                                    startButton.setEnabled(true);
                                    startButton.setText("Start");
                                }
                            });
                        } catch (IOException ex) {
                            // Reached when an input panel or the merger throws an IOException; the
                            // exception is logged and its message is shown to the user.
                            Logger.getLogger(BAMMergeByRegionCoverageGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this, "Error: " + ex.getMessage());
                                    startButton.setEnabled(true);
                                    startButton.setText("Start");
                                }
                            });
                        } catch (NumberFormatException ex) {
                            // Reached when an option field holds text that does not parse as an
                            // integer.
                            Logger.getLogger(BAMMergeByRegionCoverageGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this, "Invalid number in options.");
                                    startButton.setEnabled(true);
                                    startButton.setText("Start");
                                }
                            });
                        } catch (HeadlessException ex) {
                            // Logs the failure and restores the button without showing a dialog.
                            Logger.getLogger(BAMMergeByRegionCoverageGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    startButton.setEnabled(true);
                                    startButton.setText("Start");
                                }
                            });
                        } catch (RuntimeException ex) {
                            // Catches any other unchecked exception from validation or from the
                            // merger, so the button is never left disabled by one; the dialog
                            // shows the exception's toString, which includes its class name.
                            Logger.getLogger(BAMMergeByRegionCoverageGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(BAMMergeByRegionCoverageGUIPanel.this, "Error: " + ex);
                                    startButton.setEnabled(true);
                                    startButton.setText("Start");
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Creates and lays out every widget. It must run before the constructor adds the start
     * listener, because that listener uses these fields.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        startButton = new javax.swing.JButton();
        jPanelGff = new javax.swing.JPanel();
        gffFilePanel = new GUIbeans.FileInputPanel();
        jPanelBam = new javax.swing.JPanel();
        bamFolderPanel = new GUIbeans.DirectorySelectPanel();
        jPanelOut = new javax.swing.JPanel();
        outputDirPanel = new GUIbeans.DirectorySelectPanel();
        jPanelOpts = new javax.swing.JPanel();
        // Default option values are 5000 bp interval, 4 threads, 100000 bp maximum intron length,
        // with sorting and indexing off; the worker re-parses this text on each run.
        intervalField = new javax.swing.JTextField("5000", 8);
        sortAndIndexCheckBox = new javax.swing.JCheckBox("Sort and index input BAMs", false);
        threadsField = new javax.swing.JTextField("4", 4);
        maxIntronField = new javax.swing.JTextField("100000", 8);
        selectionModeCombo = new javax.swing.JComboBox<String>(new String[]{
            "1. By read count (most reads)",
            "2. Pareto (reads + coverage), select one",
            "3. Merge two: best reads + best coverage"
        });
        // Preselects the third entry, which the worker maps to selection mode 3.
        selectionModeCombo.setSelectedIndex(2);

        // Keeps the font's current style, adds bold, and makes the title 14 points larger than the
        // default label font.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD, jLabel1.getFont().getSize() + 14));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Merge BAM by Region Coverage");

        startButton.setText("Start");

        // Each of the three input sections wraps one input component in a titled panel, using a
        // GroupLayout that lets the component stretch to the panel's full width and height.
        jPanelGff.setBorder(javax.swing.BorderFactory.createTitledBorder("GFF File (.gff, .gff3, .gtf)"));
        javax.swing.GroupLayout gffLayout = new javax.swing.GroupLayout(jPanelGff);
        jPanelGff.setLayout(gffLayout);
        gffLayout.setHorizontalGroup(
            gffLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(gffLayout.createSequentialGroup().addContainerGap()
                .addComponent(gffFilePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
        gffLayout.setVerticalGroup(
            gffLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(gffLayout.createSequentialGroup().addContainerGap()
                .addComponent(gffFilePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));

        jPanelBam.setBorder(javax.swing.BorderFactory.createTitledBorder("BAM Folder (select folder containing .bam files)"));
        javax.swing.GroupLayout bamLayout = new javax.swing.GroupLayout(jPanelBam);
        jPanelBam.setLayout(bamLayout);
        bamLayout.setHorizontalGroup(
            bamLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(bamLayout.createSequentialGroup().addContainerGap()
                .addComponent(bamFolderPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
        bamLayout.setVerticalGroup(
            bamLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(bamLayout.createSequentialGroup().addContainerGap()
                .addComponent(bamFolderPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));

        jPanelOut.setBorder(javax.swing.BorderFactory.createTitledBorder("Output Directory"));
        javax.swing.GroupLayout outLayout = new javax.swing.GroupLayout(jPanelOut);
        jPanelOut.setLayout(outLayout);
        outLayout.setHorizontalGroup(
            outLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(outLayout.createSequentialGroup().addContainerGap()
                .addComponent(outputDirPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
        outLayout.setVerticalGroup(
            outLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(outLayout.createSequentialGroup().addContainerGap()
                .addComponent(outputDirPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));

        jPanelOpts.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
        // The options form a two-row grid: interval, threads and the checkbox on row 0, then max
        // intron and selection mode on row 1.
        jPanelOpts.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.insets = new java.awt.Insets(2, 4, 2, 4);
        c.anchor = java.awt.GridBagConstraints.LINE_START;
        c.fill = java.awt.GridBagConstraints.NONE;
        c.gridy = 0;
        c.gridx = 0;
        jPanelOpts.add(new javax.swing.JLabel("Interval (bp):"), c);
        c.gridx = 1;
        jPanelOpts.add(intervalField, c);
        c.gridx = 2;
        jPanelOpts.add(new javax.swing.JLabel("Threads:"), c);
        c.gridx = 3;
        jPanelOpts.add(threadsField, c);
        c.gridx = 4;
        // Widens the left inset so the checkbox stands apart from the threads field; the next line
        // sets it back for the second row.
        c.insets = new java.awt.Insets(2, 12, 2, 4);
        jPanelOpts.add(sortAndIndexCheckBox, c);
        c.insets = new java.awt.Insets(2, 4, 2, 4);
        c.gridy = 1;
        c.gridx = 0;
        jPanelOpts.add(new javax.swing.JLabel("Max intron (bp):"), c);
        c.gridx = 1;
        jPanelOpts.add(maxIntronField, c);
        c.gridx = 2;
        jPanelOpts.add(new javax.swing.JLabel("Selection mode:"), c);
        c.gridx = 3;
        // The combo spans columns 3 and 4, under the threads field and the checkbox, and takes all
        // extra width through weightx 1.0.
        c.gridwidth = 2;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        jPanelOpts.add(selectionModeCombo, c);
        // Resets the shared constraints, so any component added later does not inherit the span,
        // weight or fill.
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = java.awt.GridBagConstraints.NONE;

        // The outer layout stacks six rows in one column, sharing a single constraints object that
        // is changed between add calls.
        setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints main = new java.awt.GridBagConstraints();
        main.gridx = 0;
        main.weightx = 1.0;
        main.insets = new java.awt.Insets(4, 8, 4, 8);
        main.anchor = java.awt.GridBagConstraints.NORTH;
        main.fill = java.awt.GridBagConstraints.HORIZONTAL;
        main.weighty = 0;
        main.gridy = 0;
        add(jLabel1, main);
        main.gridy = 1;
        // The GFF, BAM and output sections all have weighty 1.0, so they split any extra height
        // equally.
        main.fill = java.awt.GridBagConstraints.BOTH;
        main.weighty = 1.0;
        add(jPanelGff, main);
        main.gridy = 2;
        add(jPanelBam, main);
        main.gridy = 3;
        add(jPanelOut, main);
        main.gridy = 4;
        // The options panel and start button keep their preferred height and stretch only in
        // width.
        main.fill = java.awt.GridBagConstraints.HORIZONTAL;
        main.weighty = 0;
        add(jPanelOpts, main);
        main.gridy = 5;
        add(startButton, main);
    }

    // Variables declaration
    private JLabel jLabel1;
    /**
     * Also serves as the busy indicator: disabled and labelled "Running..." while a job runs, and
     * set back to "Start" when the job ends.
     */
    private JButton startButton;
    private JPanel jPanelGff;
    /**
     * Read on the worker thread: its file goes to the merger with no local check.
     */
    private FileInputPanel gffFilePanel;
    private JPanel jPanelBam;
    /**
     * Must point to an existing directory with at least two files ending in .bam, ignoring case,
     * or the run stops before the merger is created.
     */
    private DirectorySelectPanel bamFolderPanel;
    private JPanel jPanelOut;
    /**
     * Optional: if it does not resolve to a directory, the worker writes to "output" instead.
     */
    private DirectorySelectPanel outputDirPanel;
    private JPanel jPanelOpts;
    private JTextField intervalField;
    private JCheckBox sortAndIndexCheckBox;
    private JTextField threadsField;
    private JTextField maxIntronField;
    private JComboBox<String> selectionModeCombo;
}
