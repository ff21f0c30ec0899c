package brasalor.GUIexcutors.JJplot2LittleToolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VennGrapherGUIPanelTest {

    @TempDir
    Path dir;

    static void setPath(JPanel chooser, Path p) {
        for (Component c : chooser.getComponents()) {
            if (c instanceof JTextField) {
                ((JTextField) c).setText(p.toString());
            }
        }
    }

    @Test
    void fiveListsGiveTheirExactRegionsAsFilesAndAGraph() throws Exception {
        VennGrapherGUIPanel panel = new VennGrapherGUIPanel();
        String[] lists = {"a1\nab\nabc\nall\n", "ab\nabc\nall\nb1\n", "abc\nall\n", "all\nd1\nd2\n", "all\n"};
        for (int i = 0; i < 5; i++) {
            panel.listAreas[i].setText(lists[i]);
        }
        Path graph = dir.resolve("venn.svg");
        setPath(panel.graphPanel, graph);
        setPath(panel.listsPanel, dir);

        SwingUtilities.invokeAndWait(panel.startButton::doClick);

        assertTrue(Files.readString(graph).contains("<svg"));
        assertEquals(List.of("ab"), Files.readAllLines(dir.resolve("venn5.A.and.B.common.1.txt")));
        assertEquals(List.of("abc"), Files.readAllLines(dir.resolve("venn5.A.and.B.and.C.common.1.txt")));
        assertEquals(List.of("all"), Files.readAllLines(dir.resolve("venn5.A.and.B.and.C.and.D.and.E.common.1.txt")));
        assertEquals(2, Files.readAllLines(dir.resolve("venn5.D.uniq.2.txt")).size());
        assertTrue(Files.exists(dir.resolve("venn5.C.uniq.0.txt")));
        // 31 regions, one file each, besides the graph.
        assertEquals(32, Files.list(dir).count());
    }
}
