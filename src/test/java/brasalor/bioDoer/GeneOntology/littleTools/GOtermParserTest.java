/*
 * Runs GOtermParser on a four-term biological_process ontology and a two-gene annotation table,
 * then checks two tables written beside the annotation file: the gene-to-GO table propagated to
 * ancestors and the GO-to-gene table for level 2. term and obo are public static so other tests
 * can build the same ontology.
 */
package brasalor.bioDoer.GeneOntology.littleTools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GOtermParserTest {

    @TempDir
    Path dir;

    /**
     * One [Term] stanza with an is_a line per parent, ended by a blank line.
     */
    public static String term(String id, String name, String ns, String... parents) {
        StringBuilder sb = new StringBuilder("[Term]\nid: " + id + "\nname: " + name + "\nnamespace: " + ns + "\n");
        for (String p : parents) {
            sb.append("is_a: ").append(p).append('\n');
        }
        return sb.append('\n').toString();
    }

    /** A small biological_process ontology: root, two level-2 terms and one child of both. */
    public static String obo() {
        // GO:0044237 has two parents, so its ancestors are reached by two paths that meet at the
        // root.
        return "format-version: 1.2\n\n" + term("GO:0008150", "biological_process", "biological_process")
                + term("GO:0009987", "cellular process", "biological_process", "GO:0008150")
                + term("GO:0008152", "metabolic process", "biological_process", "GO:0008150")
                + term("GO:0044237", "cellular metabolic process", "biological_process", "GO:0009987", "GO:0008152");
    }

    /** Annotations are propagated to all ancestors; --level 2 writes the level-2 terms only. */
    @Test
    void commandLineWritesPropagatedTablesAndALevel() throws Exception {
        Files.writeString(dir.resolve("go.obo"), obo());
        Path g2go = dir.resolve("g2go.txt");
        Files.writeString(g2go, "g1\tGO:0044237\ng2\tGO:0009987\n");

        GOtermParser.main(new String[]{"--oboFile", dir.resolve("go.obo").toString(), "--gene2Go", g2go.toString(), "--level", "2"});

        List<String> gene2Go = Files.readAllLines(Path.of(g2go + ".TBtools.Parsed.Gene2Go.xls"));
        // g1's GO:0044237 propagates to 0009987, 0008152 and 0008150, giving 4 rows; g2's
        // GO:0009987 adds 0008150, giving 2; plus the header, 7 lines.
        assertEquals(1 + 4 + 2, gene2Go.size(), gene2Go.toString());
        List<String> level2 = Files.readAllLines(Path.of(g2go + ".TBtools.Parsed.Go2Gene.Level2.xls"));
        assertEquals("GoId\tGoNameSpace\tGoName\tGeneId", level2.get(0));
        // Level 2 holds the root's direct children: g1 reaches both through propagation, g2 only
        // cellular process. Rows are sorted so their written order doesn't matter.
        assertEquals(List.of("GO:0008152\tbiological_process\tmetabolic process\tg1",
                "GO:0009987\tbiological_process\tcellular process\tg1", "GO:0009987\tbiological_process\tcellular process\tg2"),
                level2.stream().skip(1).sorted().toList());
    }
}
