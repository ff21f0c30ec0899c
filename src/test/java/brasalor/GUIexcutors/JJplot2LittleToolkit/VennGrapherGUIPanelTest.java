/*
 * Checks VennGrapherGUIPanel's five-list mode. One test fills the five list areas, then checks the
 * SVG graph and the per-region list files written to a folder. The other draws a PNG twice with
 * different titles to show every title lands inside the image. Each Start click runs inside
 * invokeAndWait, and files are read as soon as it returns.
 */
package brasalor.GUIexcutors.JJplot2LittleToolkit;

import static brasalor.GUIexcutors.PanelTestSupport.setPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import brasalor.GUIexcutors.PanelTestSupport;

class VennGrapherGUIPanelTest {

    @TempDir
    Path dir;

    @Test
    void fiveListsGiveTheirExactRegionsAsFilesAndAGraph() throws Exception {
        VennGrapherGUIPanel panel = new VennGrapherGUIPanel();
        // A shares ab with B only and abc with B and C only, all is in all five lists, and d1 and
        // d2 occur only in D.
        String[] lists = {"a1\nab\nabc\nall\n", "ab\nabc\nall\nb1\n", "abc\nall\n", "all\nd1\nd2\n", "all\n"};
        for (int i = 0; i < 5; i++) {
            panel.listAreas[i].setText(lists[i]);
        }
        Path graph = dir.resolve("venn.svg");
        setPath(panel.graphPanel, graph);
        setPath(panel.listsPanel, dir);

        SwingUtilities.invokeAndWait(panel.startButton::doClick);

        assertTrue(Files.readString(graph).contains("<svg"));
        // Region file names list the sets and end with the region's size: ab gives .1, and D's two
        // own items give .2.
        assertEquals(List.of("ab"), Files.readAllLines(dir.resolve("venn5.A.and.B.common.1.txt")));
        assertEquals(List.of("abc"), Files.readAllLines(dir.resolve("venn5.A.and.B.and.C.common.1.txt")));
        assertEquals(List.of("all"), Files.readAllLines(dir.resolve("venn5.A.and.B.and.C.and.D.and.E.common.1.txt")));
        assertEquals(2, Files.readAllLines(dir.resolve("venn5.D.uniq.2.txt")).size());
        // C has no item of its own, yet venn5.C.uniq.0.txt still exists, so all 31 regions, 2^5 -
        // 1, get a file.
        assertTrue(Files.exists(dir.resolve("venn5.C.uniq.0.txt")));
        // 31 regions, one file each, besides the graph.
        assertEquals(32, Files.list(dir).count());
    }

    @Test
    void allFiveSetTitlesLieInsideThePng() throws Exception {
        VennGrapherGUIPanel panel = PanelTestSupport.openFromMenu(VennGrapherGUIPanel.class.getName());
        for (int i = 0; i < 5; i++) {
            panel.listAreas[i].setText("all\nonly" + i);
        }
        setPath(panel.graphPanel, dir.resolve("venn.png"));
        BufferedImage[] png = new BufferedImage[2];
        for (int r = 0; r < 2; r++) {
            for (int i = 0; i < 5; i++) {
                // Titles change from A-E to Set A-Set E between the two drawings, so any pixel
                // that differs is title ink.
                panel.titleFields[i].setText((r == 0 ? "" : "Set ") + (char) ('A' + i));
            }
            SwingUtilities.invokeAndWait(panel.startButton::doClick);
            png[r] = ImageIO.read(dir.resolve("venn.png").toFile());
        }
        // The two drawings differ only in the titles: some of that ink lies in each of the five
        // directions from the centre, and none on the edge.
        int w = png[0].getWidth(), h = png[0].getHeight();
        Set<Integer> sides = new HashSet<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (png[0].getRGB(x, y) != png[1].getRGB(x, y)) {
                    assertTrue(x > 0 && y > 0 && x < w - 1 && y < h - 1, x + "," + y);
                    // atan2 gives the angle anticlockwise from the positive x axis, with y flipped
                    // because image rows run downward. Adding 306 and dividing by 72 splits the
                    // circle into five sectors, sector 0 spanning 54 to 126 degrees around
                    // straight up. A pixel right of centre, at 0 degrees, gives 306 / 72, sector
                    // 4.
                    sides.add((int) ((Math.toDegrees(Math.atan2(h / 2.0 - y, x - w / 2.0)) + 306) % 360) / 72);
                }
            }
        }
        assertEquals(5, sides.size(), sides.toString());
    }
}
