/*
 * Checks the gel drawing panel: band sizes are typed one lane per line and lane labels one per
 * line, then the start button is clicked. The test waits for the new frame titled Graph, counts
 * the lanes of its JIGBasePanel, checks their spacing and SVG text, and disposes the frame.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import static brasalor.GUIexcutors.PanelTestSupport.create;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.find;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class eGelImagePanelTest {

    @TempDir
    Path dir;

    /** Two lanes with their labels and band sizes, side by side 149 px apart. */
    @Test
    void drawsOneLanePerLine() throws Exception {
        eGelImagePanel p = create(eGelImagePanel::new);
        // Frames open before the click are remembered so the wait matches only the new Graph
        // frame.
        List<Frame> before = new ArrayList<>(List.of(Frame.getFrames()));
        onEdt(() -> {
            ((JTextArea) field(p, "jTextArea2")).setText("1000,500\n750\n");
            ((JTextArea) field(p, "laneLabelTextArea")).setText("M\nS1");
            return null;
        });
        // The click is queued rather than awaited, leaving this thread free to poll for the window
        // the click opens.
        SwingUtilities.invokeLater(((JButton) field(p, "StartButton"))::doClick);

        JFrame graph = waitForWindow(w -> !before.contains(w) && w instanceof Frame && "Graph".equals(((Frame) w).getTitle()));
        assertNotNull(graph);
        JIGBasePanel base = find(graph.getContentPane(), JIGBasePanel.class);
        // One sub-panel per lane; their order in the map is taken as lane order for the spacing
        // check.
        List<JIGSubPanel> lanes = new ArrayList<>(base.getSubPanelMap().values());
        assertEquals(2, lanes.size());
        // The first point of lane 2 lies 149 px right of that of lane 1, within 1e-9.
        assertEquals(149, lanes.get(1).getPoints()[0].getX() - lanes.get(0).getPoints()[0].getX(), 1e-9);
        base.save2SVG(dir.resolve("gel.svg").toFile());
        String svg = Files.readString(dir.resolve("gel.svg"));
        // Labels and each band size must appear as whole SVG text elements.
        for (String text : List.of(">M<", ">S1<", ">1000<", ">500<", ">750<")) {
            assertTrue(svg.contains(text), text);
        }
        // Disposing the frame keeps it from matching the next test's wait.
        SwingUtilities.invokeAndWait(graph::dispose);
    }

    /** Lanes beyond the last typed label are drawn without a label. */
    @Test
    void drawsLanesBeyondTheLabels() throws Exception {
        eGelImagePanel p = create(eGelImagePanel::new);
        List<Frame> before = new ArrayList<>(List.of(Frame.getFrames()));
        // Only one label for two lanes; the second lane must still be drawn.
        onEdt(() -> {
            ((JTextArea) field(p, "jTextArea2")).setText("1000,500\n750\n");
            ((JTextArea) field(p, "laneLabelTextArea")).setText("M");
            return null;
        });
        SwingUtilities.invokeLater(((JButton) field(p, "StartButton"))::doClick);

        JFrame graph = waitForWindow(w -> !before.contains(w) && w instanceof Frame && "Graph".equals(((Frame) w).getTitle()));
        assertEquals(2, find(graph.getContentPane(), JIGBasePanel.class).getSubPanelMap().size());
        SwingUtilities.invokeAndWait(graph::dispose);
    }
}
