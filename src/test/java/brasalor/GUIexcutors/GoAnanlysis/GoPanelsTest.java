/*
 * Runs the GO enrichment, level counter and BinGO annotation panels on an ontology text taken from
 * GOtermParserTest and on a three-gene query-to-GO table. Both inputs are written fresh before
 * each test. Text fields are filled on the event thread by set, and each Start goes through
 * clickAndWaitForMessage, whose returned message is checked. Result tables are read back from
 * files named after the output path or the input file.
 */
package brasalor.GUIexcutors.GoAnanlysis;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitForMessage;
import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brasalor.GUIexcutors.LevelGrapherGUI.LevelGounterGUIPanel;
import brasalor.bioDoer.GeneOntology.littleTools.GOtermParserTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GO panels on one small ontology (root, two level-2 terms, one child of both). */
class GoPanelsTest {

    @TempDir
    Path dir;
    Path obo, q2go;

    @BeforeEach
    void writeInputs() throws Exception {
        // Tagging metabolic process, GO:0008152, with subset goslim_goa makes it the only term the
        // goslim_goa choice keeps in the enrichment test.
        obo = Files.writeString(dir.resolve("go.obo"),
                GOtermParserTest.obo().replace("name: metabolic process\n", "name: metabolic process\nsubset: goslim_goa\n"));
        // g1 maps to GO:0044237, the term under both level-2 terms, so it counts towards metabolic
        // and cellular process; g2 and g3 map straight to one level-2 term each.
        q2go = Files.writeString(dir.resolve("q2go.txt"), "g1\tGO:0044237\ng2\tGO:0009987\ng3\tGO:0008152\n");
    }

    private static void set(Object panel, String fieldName, String text) throws Exception {
        JTextField f = field(panel, fieldName);
        onEdt(() -> {
            f.setText(text);
            return null;
        });
    }

    /**
     * Drops the header line, keeps the text before the first tab and sorts it, so comparisons
     * ignore row order.
     */
    private static List<String> firstColumn(Path table) throws Exception {
        return Files.readAllLines(table).stream().skip(1).map(l -> l.split("\t")[0]).sorted().toList();
    }

    /**
     * Output "dir/sel" names the result files after "sel". The GO slim choice goslim_goa tests
     * its one term only; an empty selection set is refused.
     */
    @Test
    void enrichmentInFullAndGoSlimMode() throws Exception {
        GoEnrichMentGUIPanel p = create(GoEnrichMentGUIPanel::new);
        JTextArea selection = field(p, "inputQuerySetTextArea");
        JButton start = field(p, "StartButton");
        set(p, "inputOboFileTextField", obo.toString());
        set(p, "inputQuery2GoFileTextField", q2go.toString());
        onEdt(() -> {
            selection.setText("");
            return null;
        });
        assertTrue(clickAndWaitForMessage(start, 10000).startsWith("Please Set Valid SelectionSet"));

        // The output field holds a path prefix, dir/full/sel, so the folder is created first and
        // the result is named sel.GO.Enrichment.final.xls.
        Files.createDirectories(dir.resolve("full"));
        set(p, "OutPutDirTextField", dir.resolve("full/sel").toString());
        onEdt(() -> {
            selection.setText("g1\ng3\n");
            return null;
        });
        assertTrue(clickAndWaitForMessage(start, 30000).startsWith("Congratulation"));
        // Selecting g1 and g3 reaches GO:0044237 and GO:0008152 directly, GO:0009987 as an
        // ancestor of GO:0044237, and the root GO:0008150 above all of them: four terms in total.
        assertEquals(List.of("GO:0008150", "GO:0008152", "GO:0009987", "GO:0044237"),
                firstColumn(dir.resolve("full/sel.GO.Enrichment.final.xls")));

        Files.createDirectories(dir.resolve("slim"));
        set(p, "OutPutDirTextField", dir.resolve("slim/sel").toString());
        onEdt(() -> {
            ((JComboBox<?>) field(p, "GO_slim_ComboBox")).setSelectedItem("goslim_goa");
            return null;
        });
        assertTrue(clickAndWaitForMessage(start, 30000).startsWith("Congratulation"));
        // With goslim_goa selected, only the one term tagged in the ontology remains.
        assertEquals(List.of("GO:0008152"), firstColumn(dir.resolve("slim/sel.GO.Enrichment.final.xls")));
    }

    /** Level 2 holds the two terms below the root; the chart is written beside the table. */
    @Test
    void levelCountTableAndChart() throws Exception {
        LevelGounterGUIPanel p = create(LevelGounterGUIPanel::new);
        set(p, "inputOboFileTextField", obo.toString());
        set(p, "inputQuery2GoFileTextField", q2go.toString());
        set(p, "OutPutDirTextField", dir.toString());
        set(p, "WidthTextField", "600");
        set(p, "heightTextField", "300");

        assertEquals("Level Counter Finished...", clickAndWaitForMessage((JButton) field(p, "StartButton"), 30000));
        // The table is named after the query file plus .Level2.count.xls and lists each level-2
        // term with its gene count and comma-joined genes.
        assertEquals(List.of("NameSpace\tGoName\tGoId\tGeneNumber\tGeneIds",
                "biological_process\tmetabolic process\tGO:0008152\t2\tg1,g3",
                "biological_process\tcellular process\tGO:0009987\t2\tg1,g2"),
                Files.readAllLines(dir.resolve("q2go.txt.Level2.count.xls")));
        // The chart is the table's name with .svg appended, and each bar carries a title holding
        // the ID, the name, a colon and the count.
        assertTrue(Files.readString(dir.resolve("q2go.txt.Level2.count.xls.svg")).contains("<title>GO:0009987 cellular process: 2</title>"));
    }

    @Test
    void binGoAnnotation() throws Exception {
        PrepareGOannotationForBinGOGUI p = create(PrepareGOannotationForBinGOGUI::new);
        set(p, "inputQuery2GoFileTextField", q2go.toString());
        set(p, "OutPutDirTextField", dir.toString());
        onEdt(() -> {
            ((JCheckBox) field(p, "downOboFileCheckBox")).setSelected(false);
            return null;
        });

        assertTrue(clickAndWaitForMessage((JButton) field(p, "StartButton"), 30000).startsWith("Congratulation!"));
        // After a header naming a custom species, each gene's line gives its GO number without the
        // GO: prefix or leading zeros, so GO:0044237 becomes 44237.
        assertEquals(List.of("(species=Custom)(type=Full)(curator=GO)", "g1 = 44237", "g2 = 9987", "g3 = 8152"),
                Files.readAllLines(dir.resolve("GOanotationForBinGO.txt")));
    }

    /** A second Start with the same output directory runs again. */
    @Test
    void levelCountRunsTwice() throws Exception {
        LevelGounterGUIPanel p = create(LevelGounterGUIPanel::new);
        set(p, "inputOboFileTextField", obo.toString());
        set(p, "inputQuery2GoFileTextField", q2go.toString());
        set(p, "OutPutDirTextField", dir.toString());
        JButton start = field(p, "StartButton");

        assertEquals("Level Counter Finished...", clickAndWaitForMessage(start, 30000));
        // Both runs must report the same finish message, so output already in the folder from the
        // first run does not stop the second.
        assertEquals("Level Counter Finished...", clickAndWaitForMessage(start, 30000));
    }
}
