/*
 * Feeds a blastn XML result with one query of length 200 and two hits to the alignment viewer and
 * clicks start on the event thread. It then saves each shown dialog holding a JIGBasePanel as SVG,
 * disposes it, and checks the titles, the query label and how many dashed shapes each drawing has.
 */
package brasalor.GUIexcutors.Blast;

import static brasalor.GUIexcutors.PanelTestSupport.find;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gartero.engine.JIGBasePanel;

class BlastXmlAlignmentShowerGUIPanelTest {

    @TempDir
    Path dir;

    /**
     * One HSP with the given ranges and bit score; identity, length and the 8-base sequences are
     * the same in every HSP.
     */
    static String hsp(int qFrom, int qTo, int hFrom, int hTo, String bits) {
        return "<Hsp><Hsp_bit-score>" + bits + "</Hsp_bit-score><Hsp_evalue>1e-20</Hsp_evalue>"
            + "<Hsp_query-from>" + qFrom + "</Hsp_query-from><Hsp_query-to>" + qTo + "</Hsp_query-to>"
            + "<Hsp_hit-from>" + hFrom + "</Hsp_hit-from><Hsp_hit-to>" + hTo + "</Hsp_hit-to>"
            + "<Hsp_identity>8</Hsp_identity><Hsp_align-len>8</Hsp_align-len>"
            + "<Hsp_qseq>ACGTACGT</Hsp_qseq><Hsp_hseq>ACGTACGT</Hsp_hseq><Hsp_midline>||||||||</Hsp_midline></Hsp>";
    }

    @Test
    void alignmentViewOpensOneWindowPerHitWithItsHsps() throws Exception {
        // The XML carries a DOCTYPE line; hit s1 has two HSPs, the second on the reverse strand
        // (280 to 220), and hit s2 has one.
        String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE BlastOutput PUBLIC \"-//NCBI//NCBI BlastOutput/EN\" \"NCBI_BlastOutput.dtd\">\n"
            + "<BlastOutput><BlastOutput_program>blastn</BlastOutput_program><BlastOutput_iterations><Iteration>"
            + "<Iteration_query-ID>Query_1</Iteration_query-ID><Iteration_query-def>q1</Iteration_query-def>"
            + "<Iteration_query-len>200</Iteration_query-len><Iteration_hits>"
            + "<Hit><Hit_id>s1</Hit_id><Hit_def>s1</Hit_def><Hit_accession>s1</Hit_accession><Hit_len>300</Hit_len><Hit_hsps>"
            + hsp(1, 100, 101, 200, "150") + hsp(120, 180, 280, 220, "80") + "</Hit_hsps></Hit>"
            + "<Hit><Hit_id>s2</Hit_id><Hit_def>s2</Hit_def><Hit_accession>s2</Hit_accession><Hit_len>150</Hit_len><Hit_hsps>"
            + hsp(10, 60, 1, 51, "60") + "</Hit_hsps></Hit>"
            + "</Iteration_hits></Iteration></BlastOutput_iterations></BlastOutput>\n";
        Path file = Files.writeString(dir.resolve("q.xml"), xml);
        BlastXmlAlignmentShowerGUIPanel panel = new BlastXmlAlignmentShowerGUIPanel();
        setPath(panel.blastXmlPanel, file);

        // invokeAndWait returns only after the click's handler has run on the event thread, before
        // the windows are listed.
        SwingUtilities.invokeAndWait(panel.startButton::doClick);

        // A TreeMap sorts the drawings by window title, so the check does not depend on the order
        // Window.getWindows lists them.
        Map<String, String> svgByTitle = new TreeMap<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Dialog && find(w, JIGBasePanel.class) != null) {
                Path svg = dir.resolve(svgByTitle.size() + ".svg");
                find(w, JIGBasePanel.class).save2Graph(svg.toFile());
                svgByTitle.put(((Dialog) w).getTitle(), Files.readString(svg));
                SwingUtilities.invokeAndWait(w::dispose);
            }
        }
        assertEquals("[q1 to s1, q1 to s2]", svgByTitle.keySet().toString());
        // The query label shows its definition and its length.
        assertTrue(svgByTitle.get("q1 to s1").contains(">q1 (200)<"));
        // Each HSP is a box on the query, a box on the subject and the band between them.
        assertEquals(6, svgByTitle.get("q1 to s1").split("stroke-dasharray=\"1,3,1\"", -1).length - 1);
        // split with limit -1 keeps trailing empty parts, so parts minus one counts every match,
        // even one at the very end; one HSP gives 3.
        assertEquals(3, svgByTitle.get("q1 to s2").split("stroke-dasharray=\"1,3,1\"", -1).length - 1);
    }
}
