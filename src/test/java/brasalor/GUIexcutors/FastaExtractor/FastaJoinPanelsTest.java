package brasalor.GUIexcutors.FastaExtractor;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FASTA ID appender and CDS to protein panels, opened from the menu, on two CDS records. */
class FastaJoinPanelsTest {

    @TempDir
    Path dir;

    /** Writes two CDS records, sets them as input and out as output, and runs the panel. */
    Path run(Object panel, Path out) throws Exception {
        Path in = Files.writeString(dir.resolve("in.fa"), ">a desc\nATGAA\nATTTGGGTAA\n>b\nATGTGGTGCTGA\n");
        setPath(panel, "inPanel", in);
        setPath(panel, "outPanel", out);
        assertEquals(List.of(), clickAndWaitUntilEnabled(field(panel, "startButton"), 60000));
        return out;
    }

    @Test
    void idAppenderPutsThePrefixBeforeEveryId() throws Exception {
        FastaIDAppenderGUIPanel panel = openFromMenu(FastaIDAppenderGUIPanel.class.getName());
        panel.prefixField.setText("Sp_");
        assertEquals(">Sp_a desc\nATGAAATTTGGGTAA\n>Sp_b\nATGTGGTGCTGA\n", Files.readString(run(panel, dir.resolve("out.fa"))));
    }

    @Test
    void cdsToProteinTranslatesEachRecordUnderItsId() throws Exception {
        Object panel = openFromMenu(CDS2PEPGUIPanel.class.getName());
        assertEquals(">a\nMKFG*\n>b\nMWC*\n", Files.readString(run(panel, dir.resolve("out.pep"))));
    }
}
