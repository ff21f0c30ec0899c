package brasalor.GUIexcutors;

import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;

import brasalor.bioIO.BioSoftPipeServer.OneStepLantaRenPureJava;
import brasalor.bioIO.BioSoftPipeServer.OneStepMCScanDemoMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

/**
 * Synteny of two genomes in one step ({@link OneStepLantaRenPureJava}): gene models, protein
 * search and collinearity, with the result files in the work folder and, if chosen, the synteny
 * plot of the two genomes.
 */
public class OneStepLantaRenPureJavaGUIPanel extends JPanel {

    final FileInputPanel genome1Panel = new FileInputPanel();
    final FileInputPanel gxf1Panel = new FileInputPanel();
    final FileInputPanel genome2Panel = new FileInputPanel();
    final FileInputPanel gxf2Panel = new FileInputPanel();
    final DirectorySelectPanel wkDirPanel = new DirectorySelectPanel();
    final JSpinner threadSpinner = new JSpinner(new SpinnerNumberModel(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2), 1, 1024, 1));
    final JCheckBox showPlotBox = new JCheckBox("Show the synteny plot when done", true);
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");

    public OneStepLantaRenPureJavaGUIPanel() {
        super(new BorderLayout());
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "Genome 1 (FASTA):", genome1Panel);
        addRow(form, y++, "Genome 1 annotation (GFF3/GTF):", gxf1Panel);
        addRow(form, y++, "Genome 2 (FASTA):", genome2Panel);
        addRow(form, y++, "Genome 2 annotation (GFF3/GTF):", gxf2Panel);
        addRow(form, y++, "Work folder:", wkDirPanel);
        addRow(form, y++, "Threads:", threadSpinner);
        addRow(form, y++, "", showPlotBox);
        addRow(form, y++, "", startButton);
        addRow(form, y, "", statusLabel);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private static void addRow(JPanel form, int y, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = field instanceof JPanel ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, c);
    }

    private void start() {
        File g1 = genome1Panel.fetchInputFile();
        File g2 = genome2Panel.fetchInputFile();
        File gx1 = gxf1Panel.fetchInputFile();
        File gx2 = gxf2Panel.fetchInputFile();
        File wkDir = wkDirPanel.fetchInputFile();
        for (File f : new File[]{g1, gx1, g2, gx2}) {
            if (f == null || !f.isFile()) {
                JOptionPane.showMessageDialog(this, "Please set both genomes and both annotation files.");
                return;
            }
        }
        if (wkDir == null || (!wkDir.isDirectory() && !wkDir.mkdirs())) {
            JOptionPane.showMessageDialog(this, "Please set a valid work folder.");
            return;
        }
        OneStepLantaRenPureJava step = new OneStepLantaRenPureJava();
        step.setWkDirectory(wkDir);
        step.setInGenome_1(g1);
        step.setInGenome_2(g2);
        step.setInGxf_1(gx1);
        step.setInGxf_2(gx2);
        step.setNumberOfThread((Integer) threadSpinner.getValue());
        boolean showPlot = showPlotBox.isSelected();
        startButton.setEnabled(false);
        statusLabel.setText("Running...");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                step.process();
                return null;
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                try {
                    get();
                    statusLabel.setText("Finished: " + wkDir.getAbsolutePath());
                    if (showPlot) {
                        OneStepMCScanDemoMain.showMultipleSpeciesSynteny(wkDir, g1, g2);
                    }
                } catch (Exception ex) {
                    statusLabel.setText(" ");
                    Logger.getLogger(OneStepLantaRenPureJavaGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(OneStepLantaRenPureJavaGUIPanel.this, "Error: " + ex.getMessage());
                }
            }
        }.execute();
    }
}
