/*
 * Opens tree files through TreeTreeTreeControl as the menu item does, saves the drawn panel as SVG
 * and reads the text labels' x positions to check the layout; a third test drives PhyloTreeMan
 * directly. openTreeWindow runs the control on the Swing event thread, finds the showing frame
 * titled with the file name, checks it disposes on close, saves the JIGBasePanel inside it,
 * disposes the frame and parses the SVG. Tab tree files give a child and its parent per line, up
 * to a parent named basenode.
 */
package brasalor.bioDoer.GarteRoToolkit.newickParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import brasalor.bioDoer.GarteRoToolkit.newickParser.TreeTreeTree.TreeTreeTreeControl;
import gartero.engine.JIGBasePanel;

class TreeViewTest {

    @TempDir
    Path dir;

    /**
     * Depth-first search of the component tree; returns the first JIGBasePanel found, or null if
     * there is none.
     */
    private static JIGBasePanel find(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JIGBasePanel) {
                return (JIGBasePanel) k;
            }
            if (k instanceof Container) {
                JIGBasePanel p = find((Container) k);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Opens the tree window as the "treetreetree" menu item does; returns text to x attribute. */
    private Map<String, Double> openTreeWindow(File tree) throws Exception {
        // invokeAndWait makes the window exist before the frames are scanned; a checked exception
        // is wrapped so it can leave the Runnable, and invokeAndWait rethrows it as an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                TreeTreeTreeControl tttc = new TreeTreeTreeControl();
                tttc.setInFile(tree);
                tttc.process();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Map<String, Double> labels = new HashMap<>();
        for (Frame f : Frame.getFrames()) {
            // Frame.getFrames also returns frames disposed by earlier tests, so only a showing
            // frame with this file's name is used.
            if (f.isShowing() && tree.getName().equals(f.getTitle())) {
                assertEquals(JFrame.DISPOSE_ON_CLOSE, ((JFrame) f).getDefaultCloseOperation());
                JIGBasePanel panel = find(f);
                assertNotNull(panel);
                File svg = dir.resolve(tree.getName() + ".svg").toFile();
                panel.save2Graph(svg);
                // Disposed on the event thread right after saving so the window doesn't stay open
                // for later tests.
                SwingUtilities.invokeAndWait(f::dispose);
                NodeList texts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg)
                    .getElementsByTagName("text");
                for (int i = 0; i < texts.getLength(); i++) {
                    Element t = (Element) texts.item(i);
                    // Keyed by label text; a repeated label keeps the last x read.
                    labels.put(t.getTextContent(), Double.parseDouble(t.getAttribute("x")));
                }
            }
        }
        return labels;
    }

    @Test
    void tabTreeFileOpensATreeWindowWithLeavesAndInnerNames() throws Exception {
        Path tab = dir.resolve("taxa.tab");
        // Leaves are the three species; oryza, zea, poaceae and brassicaceae are inner names that
        // must also be drawn.
        Files.writeString(tab, "Oryza sativa\toryza\nZea mays\tzea\noryza\tpoaceae\nzea\tpoaceae\n"
            + "Arabidopsis thaliana\tbrassicaceae\npoaceae\tplants\nbrassicaceae\tplants\nplants\tbasenode\n");
        Map<String, Double> labels = openTreeWindow(tab.toFile());
        assertTrue(labels.keySet().containsAll(java.util.List.of("Oryza sativa", "Zea mays", "Arabidopsis thaliana",
            "oryza", "zea", "poaceae", "brassicaceae")), labels.toString());
        // A cladogram: all leaves aligned.
        assertEquals(labels.get("Oryza sativa"), labels.get("Arabidopsis thaliana"), 0.01);
    }

    @Test
    void newickFileOpensATreeWindowWithBranchLengths() throws Exception {
        Path nwk = dir.resolve("tree.nwk");
        Files.writeString(nwk, "((A:0.1,B:0.3):0.2,C:0.7);\n");
        Map<String, Double> labels = openTreeWindow(nwk.toFile());
        // With branch lengths the label x follows distance from the root: A at 0.2 + 0.1 = 0.3, B
        // at 0.2 + 0.3 = 0.5, C at 0.7.
        assertTrue(labels.get("A") < labels.get("B") && labels.get("B") < labels.get("C"), labels.toString());
    }

    @Test
    void tabTreeIsPrunedAndWrittenAsNewick() throws Exception {
        Path tab = dir.resolve("t.tab");
        Files.writeString(tab, "a\tg1\nb\tg1\nc\tg2\ng1\tf\ng2\tf\nf\to\no\tbasenode\n");
        PhyloTreeMan ptm = new PhyloTreeMan();
        PhyloTreeNode root = ptm.readTreeTabFile(tab.toFile());
        // The result is f's subtree without inner names, with c still wrapped as g2's only child;
        // the o and basenode levels above f are gone.
        ptm.filterOneChildNode(root);
        assertEquals("((a,b),(c))", ptm.nodeToNwk(root));
        // After pruning, g2 is collapsed so c sits directly under f, and nodeToComplexNwk writes
        // the remaining inner names g1 and f.
        ptm.pruneSingleChildNode(root);
        assertEquals("((a,b)g1,c)f", ptm.nodeToComplexNwk(root));
    }
}
