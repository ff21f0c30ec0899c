package brasalor.GUIexcutors;

import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;

import brasalor.bioIO.BioSoftPipeServer.LantaRenPureJavaRunner;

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
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Collinearity of genes from an all-against-all BLAST table and a gene position file
 * ({@link LantaRenPureJavaRunner}): collinearity, duplicate gene types and tandem pairs written
 * to the output folder under the prefix.
 */
public class QuickLantaRenPureJavaGUIPanel extends JPanel {

    final FileInputPanel blastPanel = new FileInputPanel();
    final FileInputPanel gffPanel = new FileInputPanel();
    final DirectorySelectPanel outDirPanel = new DirectorySelectPanel();
    final JTextField prefixField = new JTextField("lantaren", 20);
    final JCheckBox htmlBox = new JCheckBox("Write HTML view", false);
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");

    public QuickLantaRenPureJavaGUIPanel() {
        super(new BorderLayout());
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "BLAST table (outfmt 6, all against all):", blastPanel);
        addRow(form, y++, "Gene positions (chr gene start end):", gffPanel);
        addRow(form, y++, "Output folder:", outDirPanel);
        addRow(form, y++, "Output prefix:", prefixField);
        addRow(form, y++, "", htmlBox);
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
        File blast = blastPanel.fetchInputFile();
        File gff = gffPanel.fetchInputFile();
        File outDir = outDirPanel.fetchInputFile();
        if (blast == null || !blast.isFile() || gff == null || !gff.isFile() || outDir == null) {
            JOptionPane.showMessageDialog(this, "Please set the BLAST table, the gene position file and the output folder.");
            return;
        }
        String prefix = prefixField.getText();
        boolean html = htmlBox.isSelected();
        startButton.setEnabled(false);
        statusLabel.setText("Running...");
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                LantaRenPureJavaRunner.run(blast.getAbsolutePath(), gff.getAbsolutePath(), outDir, prefix, html);
                return null;
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                try {
                    get();
                    statusLabel.setText("Finished: " + outDir.getAbsolutePath());
                } catch (Exception ex) {
                    statusLabel.setText(" ");
                    Logger.getLogger(QuickLantaRenPureJavaGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(QuickLantaRenPureJavaGUIPanel.this, "Error: " + ex.getMessage());
                }
            }
        }.execute();
    }
}
