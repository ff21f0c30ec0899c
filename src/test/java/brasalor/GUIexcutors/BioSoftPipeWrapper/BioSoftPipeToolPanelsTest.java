/*
 * Opens each panel by class name from the menu, fills its inputs, presses start and waits up to 60
 * s for the button to re-enable with an empty returned list, then compares the written files or
 * result area with values computed here.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The eggNOG-mapper helper, MD5 and global alignment panels, opened from the menu. */
class BioSoftPipeToolPanelsTest {

    @TempDir
    Path dir;

    @Test
    void emapperHelperWritesTheDescriptionAndGoTables() throws Exception {
        // The '##' line and the '#query' header line frame the input; q2 carries '-' for GOs and
        // KEGG_ko.
        Path anno = Files.writeString(dir.resolve("run.emapper.annotations"), "## eggNOG-mapper\n"
            + "#query\tseed_ortholog\tCOG_category\tDescription\tPreferred_name\tGOs\tKEGG_ko\n"
            + "q1\tx\tK\tNAC domain\tNAC001\tGO:0003677,GO:0005634\tko:K00001\nq2\ty\tS\tARV1\tARV1\t-\t-\n");
        Path out = Files.createDirectory(dir.resolve("out"));
        Object panel = openFromMenu(emapperHelperGUIPanel.class.getName());
        setPath(panel, "inPanel", anno);
        setPath(panel, "outPanel", out);
        assertEquals(List.of(), clickAndWaitUntilEnabled(field(panel, "startButton"), 60000));

        // The description table reorders the columns as Query, Preferred_name, Description,
        // COG_category, one row per query.
        assertEquals("Query\tPreferred_name\tDescription\tCOG_category\nq1\tNAC001\tNAC domain\tK\nq2\tARV1\tARV1\tS\n",
            Files.readString(out.resolve("run.emapper.description.xls")));
        // Only q1 appears, since q2's GO column is '-'.
        assertEquals("q1\tGO:0003677,GO:0005634\n", Files.readString(out.resolve("run.emapper.GO.txt")));
    }

    @Test
    void md5sumListsTheMd5OfEachFileInTheFolder() throws Exception {
        byte[] b = "hello\n".getBytes();
        Files.write(dir.resolve("b.txt"), b);
        Files.write(dir.resolve("a.bin"), new byte[70000]);
        HexFormat hex = HexFormat.of();
        md5sumGUIPanel panel = openFromMenu(md5sumGUIPanel.class.getName());
        setPath(panel, "inPanel", dir);
        assertEquals(List.of(), clickAndWaitUntilEnabled(panel.startButton, 60000));

        // Lines follow md5sum's digest, two spaces, name form in file-name order, so a.bin comes
        // before b.txt though it was written second; digests are lower-case hex.
        assertEquals(hex.formatHex(MessageDigest.getInstance("MD5").digest(new byte[70000])) + "  a.bin\n"
            + hex.formatHex(MessageDigest.getInstance("MD5").digest(b)) + "  b.txt\n", panel.resultArea.getText());
    }

    @Test
    void needlemanWunschAlignsTwoDnaSequencesGlobally() throws Exception {
        NeedlemanWunschGUIPanel panel = openFromMenu(NeedlemanWunschGUIPanel.class.getName());
        // The line break inside the first sequence is dropped, giving 15 bases.
        panel.xSeqArea.setText("ACGTACGTTAGC\nATG");
        // Lower-case input is shown upper-case; this sequence has 14 bases.
        panel.ySeqArea.setText("acgtacgtagcatg");
        assertEquals(List.of(), clickAndWaitUntilEnabled(panel.startButton, 60000));

        String aln = panel.resultArea.getText();
        assertTrue(aln.contains("# Score: 60.0\n"), aln);
        assertTrue(aln.contains("seq1               1 ACGTACGTTAGCATG     15\n"), aln);
        // The end coordinates count residues only: seq2 ends at 14 because its one gap is not
        // counted.
        assertTrue(aln.contains("seq2               1 ACGTACG-TAGCATG     14\n"), aln);
    }
}
