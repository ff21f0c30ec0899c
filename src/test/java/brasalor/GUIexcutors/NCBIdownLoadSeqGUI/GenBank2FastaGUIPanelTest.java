/*
 * Converts a one-record GenBank file to FASTA through the panel's file-input and file-output tabs,
 * and checks the success message and the exact output lines. The panel's private fields are
 * reached by name, and the start button is pressed through PanelTestSupport.
 */
package brasalor.GUIexcutors.NCBIdownLoadSeqGUI;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenBank2FastaGUIPanelTest {

    @TempDir
    Path dir;

    @Test
    void convertsAGenBankFileToFasta() throws Exception {
        // A 24-base record: after its position number, the ORIGIN line holds 10+10+4 bases in
        // spaced groups.
        Files.writeString(dir.resolve("in.gb"), "LOCUS       AB000001                  24 bp    DNA     linear   PLN 01-JAN-2000\n"
                + "DEFINITION  Test sequence.\nACCESSION   AB000001\nVERSION     AB000001.1\nFEATURES             Location/Qualifiers\n"
                + "ORIGIN\n        1 acgtacgtac gtacgtacgt tttt\n//\n");
        GenBank2FastaGUIPanel p = create(GenBank2FastaGUIPanel::new);
        JTabbedPane inTabs = field(p, "InputTabbedPane1"), outTabs = field(p, "OutputFileTabbedPane");
        JTextField in = field(p, "InFilePathTextField"), out = field(p, "OutputFilePathTextField");
        onEdt(() -> {
            inTabs.setSelectedComponent((JPanel) field(p, "FileInputPanel"));
            outTabs.setSelectedComponent((JPanel) field(p, "FileOutputPanel"));
            in.setText(dir.resolve("in.gb").toString());
            out.setText(dir.resolve("out.fa").toString());
            return null;
        });

        assertTrue(clickAndWaitForMessage((JButton) field(p, "StartButton"), 30000).startsWith("Congratulation!"));
        // The header is expected as VERSION followed by DEFINITION, and the sequence as one
        // lowercase line without spaces or position number.
        assertEquals(List.of(">AB000001.1 Test sequence.", "acgtacgtacgtacgtacgttttt"), Files.readAllLines(dir.resolve("out.fa")));
    }
}
