package brasalor.GUIexcutors.Gff3GUI;

import GUIbeans.FileJobPanel;

import brasalor.bioDoer.GXFUtils.GxfIDAppender;

import javax.swing.JTextField;

/**
 * Puts a prefix before the sequence ID and the feature IDs of a GFF3 or GTF file
 * ({@link GxfIDAppender}).
 */
public class GXFIDAppenderGUIPanel extends FileJobPanel {

    final JTextField prefixField = new JTextField(20);

    public GXFIDAppenderGUIPanel() {
        super("Input GFF3/GTF:", "Output GFF3/GTF:", false);
        form.addRow("ID prefix:", prefixField);
        addStart("Please set the input GFF3/GTF and the output.", (in, out) -> {
            String prefix = prefixField.getText();
            return () -> GxfIDAppender.process(in, out, prefix);
        });
    }
}
