package velranex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import velranex.engine.VelraNexPanelNew;
import velranex.layout.EqualDaylightLayout;
import velranex.layout.FigTreeRadialLayout;
import velranex.parser.NewickParser;
import velranex.parser.VelraNexNode;

class VelraNexTreeViewTest {

    @TempDir
    Path dir;

    @Test
    void newickTreeIsDrawnWithOneLabelPerLeaf() throws Exception {
        StringBuilder nwk = new StringBuilder("(");
        for (int i = 0; i < 8; i++) {
            nwk.append(i > 0 ? "," : "").append("(L").append(2 * i).append(":1,L").append(2 * i + 1).append(":2):").append(i % 3 + 1);
        }
        File tree = dir.resolve("tree.nwk").toFile();
        Files.writeString(tree.toPath(), nwk.append(");").toString());

        // Eight cherries under the root.
        VelraNexNode parsed = NewickParser.parseNewickFile(tree);
        assertEquals(8, parsed.getChildren().size());
        for (VelraNexNode cherry : parsed.getChildren()) {
            assertEquals(2, cherry.getChildren().size());
        }

        VelraNexPanelNew view = new VelraNexPanelNew();
        view.loadNewickFile(tree);
        view.setLayoutType("Equal Angle");
        File svg = dir.resolve("tree.svg").toFile();
        view.getJIGPanel().save2Graph(svg);

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg).getDocumentElement();
        int w = Integer.parseInt(root.getAttribute("width")), h = Integer.parseInt(root.getAttribute("height"));
        NodeList texts = root.getElementsByTagName("text");
        for (int leaf = 0; leaf < 16; leaf++) {
            int found = 0;
            for (int i = 0; i < texts.getLength(); i++) {
                Element t = (Element) texts.item(i);
                if (t.getTextContent().equals("L" + leaf)) {
                    found++;
                    double x = Double.parseDouble(t.getAttribute("x")), y = Double.parseDouble(t.getAttribute("y"));
                    assertTrue(x > 0 && x < w && y > 0 && y < h, "label L" + leaf + " at " + x + "," + y);
                }
            }
            // The relayout cleared the first layout's elements.
            assertEquals(1, found, "labels of L" + leaf);
        }
        // 25 nodes and 24 branches.
        assertTrue(root.getElementsByTagName("path").getLength() >= 49);
    }

    @Test
    void figTreeRadialKeepsDeepLeavesWithinTheRadius() {
        VelraNexNode root = NewickParser.parseNewickString("((A:1,B:1):1,C:2);");
        // 800x600 with margin 50: centre (400, 300), radius 250; every leaf is at the full depth.
        new FigTreeRadialLayout(800, 600, 50).layoutTree(root);
        for (VelraNexNode leaf : root.getLeaves()) {
            double r = Math.hypot(leaf.getX() - 400, leaf.getY() - 300);
            assertTrue(r <= 250 + 1e-6, leaf.getName() + " at radius " + r);
        }
    }

    @Test
    void equalDaylightKeepsAStarEvenlySpaced() {
        VelraNexNode root = NewickParser.parseNewickString("(A:1,B:1,C:1,D:1);");
        // Centre (400, 300); the four leaves start a quarter turn apart, which is already even.
        new EqualDaylightLayout(800, 600, 50).layoutTree(root);
        double[] a = root.getLeaves().stream().mapToDouble(l -> Math.atan2(l.getY() - 300, l.getX() - 400)).sorted().toArray();
        for (int i = 0; i < a.length; i++) {
            double gap = (i + 1 < a.length ? a[i + 1] : a[0] + 2 * Math.PI) - a[i];
            assertEquals(Math.PI / 2, gap, 1e-6, "gap after leaf angle " + a[i]);
        }
    }
}
