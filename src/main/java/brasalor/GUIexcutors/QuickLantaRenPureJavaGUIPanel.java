/*
 * Takes a BLAST table, a gene position file, an output folder and a prefix, and passes them to
 * LantaRenPureJavaRunner.run inside BackgroundTask.runJob. The two input files go in as absolute
 * path strings. The folder and prefix go in as chosen. runJob also receives the output folder as
 * its last argument.
 */
package brasalor.GUIexcutors;

import GUIbeans.BackgroundTask;
import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioIO.BioSoftPipeServer.LantaRenPureJavaRunner;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Collinearity of genes from an all-against-all BLAST table and a gene position file
 * ({@link LantaRenPureJavaRunner}): collinearity, duplicate gene types and tandem pairs written
 * to the output folder under the prefix.
 */
public class QuickLantaRenPureJavaGUIPanel extends JPanel {

    final FileInputPanel blastPanel = new FileInputPanel();
    final FileInputPanel gffPanel = new FileInputPanel();
    final DirectorySelectPanel outDirPanel = new DirectorySelectPanel();
    /**
     * Default output prefix.
     */
    final JTextField prefixField = new JTextField("lantaren", 20);
    final JCheckBox htmlBox = new JCheckBox("Write HTML view", false);
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");

    public QuickLantaRenPureJavaGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("BLAST table (outfmt 6, all against all):", blastPanel);
        form.addRow("Gene positions (chr gene start end):", gffPanel);
        form.addRow("Output folder:", outDirPanel);
        form.addRow("Output prefix:", prefixField);
        form.addRow("", htmlBox);
        form.addRow("", startButton);
        form.addRow("", statusLabel);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * Only the two inputs must be existing regular files. The output folder only has to be set; it
     * is neither checked for existence nor created here.
     */
    private void start() {
        File blast = blastPanel.fetchInputFile();
        File gff = gffPanel.fetchInputFile();
        File outDir = outDirPanel.fetchInputFile();
        if (blast == null || !blast.isFile() || gff == null || !gff.isFile() || outDir == null) {
            JOptionPane.showMessageDialog(this, "Please set the BLAST table, the gene position file and the output folder.");
            return;
        }
        // The prefix and the checkbox are read on the event thread before the job starts. The
        // prefix is used as typed, without trimming, and may be empty.
        String prefix = prefixField.getText();
        boolean html = htmlBox.isSelected();
        // The runner receives absolute paths for the two input files, while the folder is passed
        // as a File.
        BackgroundTask.runJob(this, startButton, statusLabel,
                () -> LantaRenPureJavaRunner.run(blast.getAbsolutePath(), gff.getAbsolutePath(), outDir, prefix, html), outDir);
    }
}
