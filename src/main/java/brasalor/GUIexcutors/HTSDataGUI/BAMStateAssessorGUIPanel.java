/*
 * Builds a Swing panel that takes a GFF file, a BAM file or folder, an output report file and
 * three numeric thresholds, then runs a BAMStateAssessor on them. The constructor lays the
 * sections out top to bottom and attaches a Start listener that starts a new thread for each
 * click. That thread disables the button, gathers every .bam file from the chosen folder, or from
 * the folder of a chosen file, parses the options, passes them to the assessor's setters and calls
 * process(). A finally block re-enables the button however the run ends.
 */
package brasalor.GUIexcutors.HTSDataGUI;

import brasalor.bioDoer.GenomeAnnotation.BAMStateAssessor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI panel for BAM State Assessor: inputs GFF file, a BAM folder (or single
 * BAM), options, and output file.
 */
public class BAMStateAssessorGUIPanel extends JPanel {

    /**
     * Created in the constructor and read later by the worker thread when Start is pressed.
     */
    private GUIbeans.FileInputPanel gffFileInputPanel;
    private GUIbeans.FileInputPanel bamFolderInputPanel;
    private GUIbeans.FileOutputPanel outputFilePanel;
    private JTextField coverageThresholdField;
    private JTextField depthThresholdField;
    private JTextField threadsField;
    private JButton startButton;

    public BAMStateAssessorGUIPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = 1;
        // Counts the rows of the single column, so each section lands directly under the one
        // before it.
        int row = 0;

        JLabel title = new JLabel("BAM State Assessor");
        title.setFont(title.getFont().deriveFont(title.getFont().getStyle() | java.awt.Font.BOLD, title.getFont().getSize() + 6.0F));
        c.gridy = row++;
        c.gridx = 0;
        add(title, c);

        JPanel gffPanel = new JPanel();
        gffPanel.setBorder(BorderFactory.createTitledBorder("GFF File (.gff, .gff3, .gtf)"));
        gffFileInputPanel = new GUIbeans.FileInputPanel();
        gffPanel.add(gffFileInputPanel);
        c.gridy = row++;
        add(gffPanel, c);

        JPanel bamPanel = new JPanel();
        bamPanel.setBorder(BorderFactory.createTitledBorder("BAM Folder or BAM File (folder will be scanned for *.bam)"));
        bamFolderInputPanel = new GUIbeans.FileInputPanel();
        bamPanel.add(bamFolderInputPanel);
        c.gridy = row++;
        add(bamPanel, c);

        JPanel outPanel = new JPanel();
        outPanel.setBorder(BorderFactory.createTitledBorder("Output Report File"));
        outputFilePanel = new GUIbeans.FileOutputPanel();
        outPanel.add(outputFilePanel);
        c.gridy = row++;
        add(outPanel, c);

        JPanel optPanel = new JPanel();
        optPanel.setBorder(BorderFactory.createTitledBorder("Options"));
        optPanel.add(new JLabel("Coverage threshold (%):"));
        coverageThresholdField = new JTextField("70", 6);
        optPanel.add(coverageThresholdField);
        optPanel.add(new JLabel("Depth threshold:"));
        depthThresholdField = new JTextField("10", 6);
        optPanel.add(depthThresholdField);
        optPanel.add(new JLabel("Threads:"));
        threadsField = new JTextField("1", 4);
        optPanel.add(threadsField);
        c.gridy = row++;
        add(optPanel, c);

        startButton = new JButton("Start");
        startButton.setBackground(brasalor.GUIexcutors.TBtools.blueColor);
        c.gridy = row++;
        add(startButton, c);

        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            startButton.setEnabled(false);
                            File gffFile = gffFileInputPanel.fetchInputFile();
                            File bamPath = bamFolderInputPanel.fetchInputFile();
                            File outFile = outputFilePanel.fetchOutputFile();
                            // A selected file is treated as a pointer to its folder, so picking
                            // one BAM still processes every BAM beside it.
                            File bamDir = bamPath.isDirectory() ? bamPath : bamPath.getParentFile();
                            List<File> bamFiles = new ArrayList<>();
                            // This suffix test is case-sensitive: "a.bam" matches, but "a.BAM"
                            // does not; listFiles returns null when the folder cannot be read, and
                            // that leaves the list empty.
                            File[] files = bamDir.listFiles((d, name) -> name != null && name.endsWith(".bam"));
                            if (files != null) for (File f : files) bamFiles.add(f);
                            // An empty list stops the run before any option is parsed; the finally
                            // block still re-enables the button.
                            if (bamFiles.isEmpty()) {
                                JOptionPane.showMessageDialog(BAMStateAssessorGUIPanel.this, "No BAM files found in folder.");
                                return;
                            }
                            // Thresholds are parsed as doubles and passed as typed, so the default
                            // "70" becomes 70.0 and is not turned into a fraction; non-numeric
                            // text goes to the NumberFormatException branch.
                            double coverageTh = Double.parseDouble(coverageThresholdField.getText().trim());
                            double depthTh = Double.parseDouble(depthThresholdField.getText().trim());
                            int threads = Integer.parseInt(threadsField.getText().trim());

                            BAMStateAssessor assessor = new BAMStateAssessor();
                            assessor.setBamFiles(bamFiles);
                            assessor.setGffFile(gffFile);
                            assessor.setOutputFile(outFile);
                            assessor.setCoverageThreshold(coverageTh);
                            assessor.setDepthThreshold(depthTh);
                            assessor.setThreads(threads);
                            // Blocks the worker until the assessment finishes; the success message
                            // below appears only if process() returns normally.
                            assessor.process();
                            JOptionPane.showMessageDialog(BAMStateAssessorGUIPanel.this, "BAM State Assessor finished.");
                        } catch (IOException ex) {
                            Logger.getLogger(BAMStateAssessorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(BAMStateAssessorGUIPanel.this, "Error: " + ex.getMessage());
                        } catch (NumberFormatException ex) {
                            // Logs the bad option text and tells the user; the assessor has not
                            // been created yet at this point.
                            Logger.getLogger(BAMStateAssessorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(BAMStateAssessorGUIPanel.this, "Invalid number in options.");
                        } catch (HeadlessException ex) {
                            // Only logs; no dialog is shown for this case.
                            Logger.getLogger(BAMStateAssessorGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            // Runs on every exit from the try, including the early return for an
                            // empty folder, so the button never stays disabled after a handled
                            // failure.
                            startButton.setEnabled(true);
                        }
                    }
                }.start();
            }
        });
    }
}
