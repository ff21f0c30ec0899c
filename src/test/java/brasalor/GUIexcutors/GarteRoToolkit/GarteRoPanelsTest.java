package brasalor.GUIexcutors.GarteRoToolkit;

import static brasalor.GUIexcutors.PanelTestSupport.clickAndWaitUntilEnabled;
import static brasalor.GUIexcutors.PanelTestSupport.find;
import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static brasalor.GUIexcutors.PanelTestSupport.textYs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gartero.engine.JIGBasePanel;

/** Each panel's start action on small input files, read back from the graph window it opens. */
class GarteRoPanelsTest {

    @TempDir
    Path dir;

    /** Clicks start, waits for the job, and returns the SVG of the graph window it opened (closing it). */
    String runAndSaveGraph(JButton start) throws Exception {
        List<Window> before = Arrays.asList(Window.getWindows());
        clickAndWaitUntilEnabled(start, 30000);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !before.contains(w) && find(w, JIGBasePanel.class) != null) {
                Path svg = dir.resolve("graph.svg");
                find(w, JIGBasePanel.class).save2Graph(svg.toFile());
                SwingUtilities.invokeAndWait(w::dispose);
                return Files.readString(svg);
            }
        }
        throw new AssertionError("no graph window opened");
    }

    static double textY(String svg, String label) {
        List<Double> ys = textYs(svg, label);
        assertTrue(!ys.isEmpty(), label);
        return ys.get(0);
    }

    static int count(String body, String what) {
        Matcher m = Pattern.compile(Pattern.quote(what)).matcher(body);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    void twoGenomeSyntenyPlotLinksPairedGenesAndColoursTheHighlightedOne() throws Exception {
        Path layout = Files.writeString(dir.resolve("layout.txt"), "G1: chr1 chr2\nG2: 0,0,255: chrA\n");
        Path pos = Files.writeString(dir.resolve("pos.txt"),
            "chr1\tg1\t100\t200\nchr1\tg2\t1000\t1200\nchr2\tg3\t50\t800\nchrA\ta1\t300\t400\nchrA\ta2\t900\t1500\n");
        Path pairs = Files.writeString(dir.resolve("pairs.txt"), "g1\ta1\ng2\ta2\n");
        Path highlight = Files.writeString(dir.resolve("hl.txt"), "g1\t255,0,0\n");
        MutilpleSynenyVisualizationGUIPanel panel = new MutilpleSynenyVisualizationGUIPanel();
        setPath(panel.chrLayoutPanel, layout);
        setPath(panel.genePosPanel, pos);
        setPath(panel.genePairPanel, pairs);
        setPath(panel.highlightGenePanel, highlight);

        String svg = runAndSaveGraph(panel.startButton);

        for (String label : new String[]{">G1<", ">G2<", ">chr1<", ">chr2<", ">chrA<"}) {
            assertTrue(svg.contains(label), label);
        }
        // g1-a1 takes the highlight colour, g2-a2 stays a light grey link.
        assertTrue(svg.contains("stroke=\"rgb(255,0,0)\""));
        assertEquals(1, count(svg, "stroke=\"rgb(240,240,240)\""));
        assertTrue(svg.contains("fill=\"rgb(0,0,255)\""));
    }

    @Test
    void gfaGraphDrawsOneNodePerSegmentEndAndALinkBetweenFragments() throws Exception {
        Path gfa = Files.writeString(dir.resolve("g.gfa"), "H\tVN:Z:1.0\nS\ta\t" + "A".repeat(7000) + "\nS\tb\t"
            + "C".repeat(4000) + "\nS\tc\t" + "G".repeat(2500) + "\nS\td\t" + "T".repeat(1000)
            + "\nL\ta\t+\tb\t-\t0M\nL\tc\t-\td\t+\t0M\n");
        GFAVizGUIPanel panel = brasalor.GUIexcutors.PanelTestSupport.openFromMenu(GFAVizGUIPanel.class.getName());
        setPath(panel.gfaPanel, gfa);

        // The layout is random and packing its two components used to fail now and then, so run it
        // a few times. At 3000 bp per node a is 3 pieces, b 2, c and d one each: 11 nodes, 7
        // coloured internal edges and two black links between the fragments.
        for (int i = 0; i < 20; i++) {
            String svg = runAndSaveGraph(panel.startButton);
            assertEquals(11, count(svg, "fill-opacity=\"0\""));
            assertEquals(7, count(svg, "stroke-width=\"5\""));
            assertEquals(2, count(svg, "fill=\"none\" stroke=\"rgb(0,0,0)\" stroke-width=\"1\""));
        }
    }

    @Test
    void heatMapOfASmallMatrixFollowsTheRowTree() throws Exception {
        Path matrix = Files.writeString(dir.resolve("m.tsv"), "id\tS1\tS2\ng1\t1\t8\ng2\t5\t2\ng3\t9\t0\n");
        Path tree = Files.writeString(dir.resolve("rows.nwk"), "((g3:1,g1:1):1,g2:2);\n");
        AmazingHeatMapGUIPanel panel = new AmazingHeatMapGUIPanel();
        setPath(panel.matrixPanel, matrix);
        setPath(panel.rowTreePanel, tree);

        String svg = runAndSaveGraph(panel.startButton);

        // Rows are drawn top to bottom in the order of the tree's leaves.
        assertTrue(textY(svg, "g3") < textY(svg, "g1") && textY(svg, "g1") < textY(svg, "g2"), svg);
        assertTrue(svg.contains("fill=\"rgb(165,0,38)\""));
    }

    /** A layout chromosome absent from the position file is left out and the rest is still drawn. */
    @Test
    void syntenyPlotSkipsALayoutChromosomeWithoutGenes() throws Exception {
        Path layout = Files.writeString(dir.resolve("layout.txt"), "G1: chr9 chr1\nG2: chrA\n");
        Path pos = Files.writeString(dir.resolve("pos.txt"), "chr1\tg1\t100\t200\nchrA\ta1\t300\t400\n");
        Path pairs = Files.writeString(dir.resolve("pairs.txt"), "g1\ta1\n");
        MutilpleSynenyVisualizationGUIPanel panel = new MutilpleSynenyVisualizationGUIPanel();
        setPath(panel.chrLayoutPanel, layout);
        setPath(panel.genePosPanel, pos);
        setPath(panel.genePairPanel, pairs);

        String svg = runAndSaveGraph(panel.startButton);

        assertTrue(svg.contains(">chr1<") && svg.contains(">chrA<") && !svg.contains(">chr9<"), svg);
        // Row 1 (G1) lies below row 2 (G2).
        assertTrue(textY(svg, "G1") > textY(svg, "G2"), svg);
    }
}
