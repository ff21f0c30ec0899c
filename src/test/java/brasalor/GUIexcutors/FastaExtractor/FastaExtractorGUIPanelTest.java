/*
 * Pastes three FASTA records and an id list into the extractor panel, runs it, and checks the
 * reported message and the pasted output.
 */
package brasalor.GUIexcutors.FastaExtractor;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import GUIbeans.FileAndPasteInputPanel;
import GUIbeans.FileAndPasteOutputPanel;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class FastaExtractorGUIPanelTest {

    @Test
    void extractsPastedRecordsById() throws Exception {
        FastaExtractorGUIPanel p = create(FastaExtractorGUIPanel::new);
        FileAndPasteInputPanel in = field(p, "fastaPanel");
        FileAndPasteOutputPanel out = field(p, "outputPanel");
        onEdt(() -> {
            // The input and output panels are both switched to index 1 and used through their
            // paste text areas.
            in.setSelectedIndex(1);
            // The ids are matched against the first word of each header, so a1 matches ">a1
            // first".
            in.getPasteTextArea().setText(">a1 first\nACGT\n>a2\nTTTT\n>a3\nGG\n");
            ((JTextArea) field(p, "idTextArea")).setText("a3\na1\nzz\n");
            out.setSelectedIndex(1);
            return null;
        });

        // Two of the three ids are found, and the missing zz is named in the message.
        assertEquals("Extracted 2 sequence(s).\nNot found: zz", clickAndWaitForMessage((JButton) field(p, "startButton"), 30000));
        // Records come out in input order, not id-list order, with their full headers.
        assertEquals(">a1 first\nACGT\n>a3\nGG\n", onEdt(() -> out.getPasteTextArea().getText()));
    }
}
