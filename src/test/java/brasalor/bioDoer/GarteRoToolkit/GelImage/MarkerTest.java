package brasalor.bioDoer.GarteRoToolkit.GelImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

class MarkerTest {

    @TempDir
    Path dir;

    /** Top rows of the bright bands crossing column x. */
    private static List<Integer> bands(BufferedImage img, int x) {
        List<Integer> tops = new ArrayList<>();
        boolean inBand = false;
        for (int y = 60; y < img.getHeight(); y++) {
            boolean bright = (img.getRGB(x, y) & 0xFF) > 200 && ((img.getRGB(x, y) >> 16) & 0xFF) > 200;
            if (bright && !inBand) {
                tops.add(y);
            }
            inBand = bright;
        }
        return tops;
    }

    @Test
    void twoLanesSideBySideWithBandsByLogSize() throws Exception {
        // As e-GelImage does: one Marker, "Auto" minimum over all lanes, lanes shifted by 149 px.
        Marker mk = new Marker();
        mk.setShowSize(true);
        double[][] lanes = {{2000, 1000, 500, 100}, {1000, 300}};
        List<JIGSubPanel> panels = new ArrayList<>();
        for (int i = 0; i < lanes.length; i++) {
            mk.setLaneLabel("Lane" + i);
            panels.add(mk.run(lanes[i], 100));
        }
        int start = 0;
        for (JIGSubPanel p : panels) {
            Point2D[] pts = p.getPoints();
            pts[0].setLocation(pts[0].getX() + start, pts[0].getY());
            pts[1].setLocation(pts[1].getX() + start, pts[1].getY());
            start += 149;
        }
        JIGSubPanel[] arr = panels.toArray(new JIGSubPanel[0]);
        java.awt.Dimension d = JIGUtils.quickArrange(arr);
        JIGBasePanel base = new JIGBasePanel(d.width, d.height);
        for (JIGSubPanel p : arr) {
            base.addSubPanel(p);
        }
        File png = dir.resolve("gel.png").toFile();
        base.save2Graph(png);

        BufferedImage img = ImageIO.read(png);
        assertTrue(img.getWidth() >= 298);
        List<Integer> first = bands(img, 70), second = bands(img, 149 + 70);
        assertEquals(4, first.size(), first.toString());
        assertEquals(2, second.size(), second.toString());
        // The same size runs equally far in both lanes; smaller fragments run further, by log size.
        assertEquals(first.get(1), second.get(0), 1);
        assertTrue(second.get(1) > first.get(2) && second.get(1) < first.get(3));
        assertEquals(first.get(1) - first.get(0), first.get(2) - first.get(1), 1);
    }
}
