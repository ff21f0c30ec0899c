/*
 * Aligns two DNA sequences typed into the form and shows the alignment text. start checks that
 * both sequence areas hold more than white space. It then configures a DNA-mode
 * NeedleManWunschAlign from the four fields and passes BackgroundTask a supplier that calls align
 * and takes alnText. BackgroundTask gives that text to resultArea.setText.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.BackgroundTask;
import GUIbeans.FormPanel;

import brasalor.bioDoer.Aligner.NeedleMan.NeedleManWunschAlign;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Global alignment of two DNA sequences ({@link NeedleManWunschAlign}), shown as EMBOSS needle
 * text with its score.
 */
public class NeedlemanWunschGUIPanel extends JPanel {

    final JTextField xIdField = new JTextField("seq1", 20);
    final JTextArea xSeqArea = new JTextArea(4, 60);
    final JTextField yIdField = new JTextField("seq2", 20);
    final JTextArea ySeqArea = new JTextArea(4, 60);
    final JButton startButton = new JButton("Start");
    final JTextArea resultArea = new JTextArea(15, 60);

    public NeedlemanWunschGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("Sequence 1 ID:", xIdField);
        form.addRow("Sequence 1 (DNA):", new JScrollPane(xSeqArea));
        form.addRow("Sequence 2 ID:", yIdField);
        form.addRow("Sequence 2 (DNA):", new JScrollPane(ySeqArea));
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        // A monospaced font keeps matched columns of the two sequences aligned in the output text.
        resultArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(resultArea));
        startButton.addActionListener(e -> start());
    }

    private void start() {
        // trim makes a field holding only spaces or newlines count as empty, so no aligner is
        // built for it.
        if (xSeqArea.getText().trim().isEmpty() || ySeqArea.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please set both sequences.");
            return;
        }
        NeedleManWunschAlign nwa = new NeedleManWunschAlign(NeedleManWunschAlign.SeqType.DNA);
        // The IDs are trimmed, but the sequences below are passed as typed; any cleanup of white
        // space in them is left to the aligner.
        nwa.setxId(xIdField.getText().trim());
        nwa.setyId(yIdField.getText().trim());
        nwa.setxSeq(xSeqArea.getText());
        nwa.setySeq(ySeqArea.getText());
        // The startButton and a null status argument are passed with the work; the supplier's
        // alnText is what ends up in resultArea.
        BackgroundTask.run(this, startButton, null, () -> nwa.align().alnText, resultArea::setText);
    }
}
