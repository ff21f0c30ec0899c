package brasalor.GUIexcutors.FastaExtractor;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.FastX.FastaIndex.FastaIDAppender;

import javax.swing.JTextField;

/**
 * Writes a FASTA file with a prefix put before every sequence ID ({@link FastaIDAppender}).
 */
public class FastaIDAppenderGUIPanel extends FileJobPanel {

    final JTextField prefixField = new JTextField(20);

    public FastaIDAppenderGUIPanel() {
        super("Input FASTA:", "Output FASTA:", false);
        form.addRow("ID prefix:", prefixField);
        addStart("Please set the input FASTA and the output.", (in, out) -> {
            String prefix = prefixField.getText();
            return () -> FastaIDAppender.process(in, out, prefix);
        });
    }
}
