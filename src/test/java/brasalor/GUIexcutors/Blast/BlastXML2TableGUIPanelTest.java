/*
 * Writes a small blastn XML result with one query, two hits and three HSPs, runs the converter
 * panel from the menu, and compares the tab-separated table line by line: a header, then one row
 * per HSP in file order.
 */
package brasalor.GUIexcutors.Blast;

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

class BlastXML2TableGUIPanelTest {

    @TempDir
    Path dir;

    /**
     * Builds one HSP element with a fixed bit score of 50.1 and e-value of 1e-20; the alignment
     * length is taken from qseq and the midline is left empty.
     */
    static String hsp(int qFrom, int qTo, int hFrom, int hTo, String qseq, String hseq, int ident, int gaps) {
        return "<Hsp><Hsp_bit-score>50.1</Hsp_bit-score><Hsp_evalue>1e-20</Hsp_evalue>"
            + "<Hsp_query-from>" + qFrom + "</Hsp_query-from><Hsp_query-to>" + qTo + "</Hsp_query-to>"
            + "<Hsp_hit-from>" + hFrom + "</Hsp_hit-from><Hsp_hit-to>" + hTo + "</Hsp_hit-to><Hsp_identity>" + ident
            + "</Hsp_identity><Hsp_gaps>" + gaps + "</Hsp_gaps><Hsp_align-len>" + qseq.length() + "</Hsp_align-len>"
            + "<Hsp_qseq>" + qseq + "</Hsp_qseq><Hsp_hseq>" + hseq + "</Hsp_hseq><Hsp_midline></Hsp_midline></Hsp>";
    }

    @Test
    void tableHasOneRowPerHsp() throws Exception {
        // The first hit's id is a local database ordinal, and its expected sseqid s1 is the first
        // word of its definition; the second hit keeps its plain id s2, and the query becomes q1,
        // the first word of "q1 x".
        String xml = "<?xml version=\"1.0\"?>\n<BlastOutput><BlastOutput_program>blastn</BlastOutput_program><BlastOutput_iterations><Iteration>"
            + "<Iteration_query-ID>Query_1</Iteration_query-ID><Iteration_query-def>q1 x</Iteration_query-def><Iteration_hits>"
            + "<Hit><Hit_id>gnl|BL_ORD_ID|0</Hit_id><Hit_def>s1 one</Hit_def><Hit_hsps>"
            + hsp(1, 10, 101, 110, "ACGTACGTAC", "ACGTACGTAC", 10, 0)
            + hsp(20, 29, 60, 52, "ACGT-ACGTA", "ACGTTACCTA", 8, 1) + "</Hit_hsps></Hit>"
            + "<Hit><Hit_id>s2</Hit_id><Hit_def>two</Hit_def><Hit_hsps>" + hsp(5, 12, 1, 8, "ACGTACGT", "ACGTACGA", 7, 0)
            + "</Hit_hsps></Hit></Iteration_hits></Iteration></BlastOutput_iterations></BlastOutput>\n";
        Path in = Files.writeString(dir.resolve("q.xml"), xml);
        Object panel = openFromMenu(BlastXML2TableGUIPanel.class.getName());
        setPath(panel, "inPanel", in);
        setPath(panel, "outPanel", dir.resolve("q.tab"));
        assertEquals(List.of(), clickAndWaitUntilEnabled(field(panel, "startButton"), 60000));

        // pident is identity over length: 10/10 = 100.00, 8/10 = 80.00, 7/8 = 87.50; mismatch
        // equals length minus identity minus gaps (10 − 8 − 1 = 1), and the reverse subject range
        // 60 to 52 is kept as given.
        assertEquals(List.of("qseqid\tsseqid\tpident\tlength\tmismatch\tgapopen\tqstart\tqend\tsstart\tsend\tevalue\tbitscore\tsubject_def",
            "q1\ts1\t100.00\t10\t0\t0\t1\t10\t101\t110\t1e-20\t50.1\ts1 one",
            "q1\ts1\t80.00\t10\t1\t1\t20\t29\t60\t52\t1e-20\t50.1\ts1 one",
            "q1\ts2\t87.50\t8\t1\t0\t5\t12\t1\t8\t1e-20\t50.1\ttwo"), Files.readAllLines(dir.resolve("q.tab")));
    }
}
