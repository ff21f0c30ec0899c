/*
 * Runs the static checks of ViolinPlotTest, then draws a two-group violin plot at 1000 by 700,
 * saves it as SVG and parses the file with DOM to check its size attributes, both labels and the
 * count of paths with the default fill. A second test gives one group a single value and checks
 * that the written axis stays finite.
 */
package gartero.geom.violin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ViolinPlotSvgTest {

    @TempDir
    Path dir;

    @Test
    void violinPlotIsExportedToSvgAtItsSize() throws Exception {
        // ViolinPlotTest's own checks: size 1000 x 700 after generate, and a non-empty SVG.
        assertTrue(ViolinPlotTest.testCustomization());
        assertTrue(ViolinPlotTest.testSVGExport());

        ArrayList<double[]> sets = new ArrayList<>();
        // Nine values per group, with the second group shifted up by three, so both violins have
        // the same shape.
        sets.add(new double[]{1, 2, 2, 3, 3, 3, 4, 4, 5});
        sets.add(new double[]{4, 5, 5, 6, 6, 6, 7, 7, 8});
        ViolinPlot plot = new ViolinPlot(sets, new String[]{"left", "right"});
        plot.setTotalGraphWidth(1000);
        plot.setTotalGraphHeight(700);
        plot.generate();
        File svg = dir.resolve("violin.svg").toFile();
        plot.saveToSVG(svg);

        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg).getDocumentElement();
        assertEquals("1000", root.getAttribute("width"));
        assertEquals("700", root.getAttribute("height"));
        String text = root.getTextContent();
        assertTrue(text.contains("left") && text.contains("right"), text);
        // Two violin outlines in the default fill colour (70,130,180).
        int violins = 0;
        // getElementsByTagName finds paths at any depth, and only those whose fill exactly matches
        // the default colour are counted.
        for (int i = 0; i < root.getElementsByTagName("path").getLength(); i++) {
            if ("rgb(70,130,180)".equals(((Element) root.getElementsByTagName("path").item(i)).getAttribute("fill"))) {
                violins++;
            }
        }
        assertEquals(2, violins);
    }

    @Test
    void equalValuesGiveAFiniteAxis() throws Exception {
        // A single value gives the data a zero range, which is the case this test checks.
        ViolinPlot plot = new ViolinPlot(new ArrayList<>(List.of(new double[]{5})), new String[]{"one"});
        plot.generate();
        File svg = dir.resolve("equal.svg").toFile();
        plot.saveToSVG(svg);
        // The raw SVG text is searched, so '>4.5<' below matches only a text node that is exactly
        // 4.5.
        String text = Files.readString(svg.toPath());
        assertTrue(!text.contains("NaN") && !text.contains("Infinity"), text);
        // The axis runs 0.5 either side of the value.
        assertTrue(text.contains(">4.5<") && text.contains(">5.5<"), text);
    }
}
