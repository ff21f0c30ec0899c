/*
 * Reads every record of an aligned FASTA file into an insertion-ordered map and takes the first ID
 * as the reference. It wraps the map, the reference and the file in a
 * SequenceAligner.AlignmentResult. The AlignmentVisualizer output is shown through
 * JIGUtils.quickShow. Reading and drawing both run inside BackgroundTask.run.
 */
package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

import java.awt.BorderLayout;
import java.io.File;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import cysavik.AlignmentVisualizer;
import cysavik.SequenceAligner;
import gartero.OtherTools.JIGUtils;

/**
 * View of an aligned FASTA file ({@link AlignmentVisualizer}) in a graph window with a save button;
 * the first sequence is the reference the others are shaded against.
 */
public class SimpleMSAViewerGUIPanel extends JPanel {

    final FileInputPanel alignmentPanel = new FileInputPanel();
    final JButton startButton = new JButton("Start");

    public SimpleMSAViewerGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("Aligned FASTA:", alignmentPanel);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private void start() {
        File aln = alignmentPanel.fetchInputFile();
        if (aln == null || !aln.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set an aligned FASTA file.");
            return;
        }
        BackgroundTask.run(this, startButton, null, () -> {
            // LinkedHashMap keeps the file order, so its first key is the first record. A repeated
            // ID replaces the earlier sequence but keeps the earlier position.
            LinkedHashMap<String, String> aligned = new LinkedHashMap<>();
            FastaReader fr = new FastaReader(aln);
            try {
                while (fr.hasNext()) {
                    Fasta fa = fr.getNext();
                    aligned.put(fa.getId(), fa.getSeq());
                }
            } finally {
                // Closes the reader even when reading throws.
                fr.close();
            }
            // An empty file gives a null reference. For example, records s1 then s2 give s1.
            String reference = aligned.isEmpty() ? null : aligned.keySet().iterator().next();
            return new AlignmentVisualizer(new SequenceAligner.AlignmentResult(aligned, reference, aln)).createVisualization();
        }, msa -> JIGUtils.quickShow(msa));
    }
}
