package brasalor.bioDoer.GarteRoToolkit.Synteny;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;
import sybeLia.GUItools.ShowMessage;

class MultipleSpeciesSytenyClickTest {

    @TempDir
    Path dir;

    /** The highlighted gene's marker opens its info window; a click on a plain gene's place opens nothing. */
    @Test
    void highlightedGeneMarkerAnswersAClick() throws Exception {
        MultipleSpeciesSyteny mss = new MultipleSpeciesSyteny();
        mss.setChrLayoutFile(Files.writeString(dir.resolve("layout.txt"), "G1: chr1\nG2: chrA\n").toFile());
        mss.setInSimplifiedGff(Files.writeString(dir.resolve("pos.txt"),
                "chr1\tg1\t100\t200\nchr1\tg2\t1000\t1200\nchrA\ta1\t300\t400\nchrA\ta2\t900\t1500\n").toFile());
        mss.setGenePairInfoFile(Files.writeString(dir.resolve("pairs.txt"), "g1\ta1\ng2\ta2\n").toFile());
        mss.setHighlightGeneListFile(Files.writeString(dir.resolve("hl.txt"), "g1\t255,0,0\n").toFile());
        JIGSubPanel panel = mss.plot();
        Dimension d = JIGUtils.quickArrange(new JIGSubPanel[]{panel});
        JIGBasePanel base = new JIGBasePanel(d.width, d.height);
        base.addSubPanel(panel);
        Path svgFile = dir.resolve("s.svg");
        base.save2SVG(svgFile.toFile());
        String svg = Files.readString(svgFile);

        // g1's marker is a vertical red line across the G1 bar; g2's plain link starts at g2's place on that bar.
        Matcher marker = Pattern.compile("d=\"M([\\d.]+),([\\d.]+) L\\1,([\\d.]+)\" fill=\"none\" stroke=\"rgb\\(255,0,0\\)\"").matcher(svg);
        assertTrue(marker.find(), svg);
        double x = Double.parseDouble(marker.group(1));
        double y = (Double.parseDouble(marker.group(2)) + Double.parseDouble(marker.group(3))) / 2;
        Matcher plain = Pattern.compile("d=\"M([\\d.]+),[\\d.]+ C[^\"]*\" fill=\"none\" stroke=\"rgb\\(240,240,240\\)\"").matcher(svg);
        assertTrue(plain.find(), svg);

        assertEquals(List.of(), clickAndCollect(base, Double.parseDouble(plain.group(1)), y));
        List<String> opened = clickAndCollect(base, x, y);
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).startsWith("Cur Gene: geneInfo{chr=chr1, name=g1, startPos=100"), opened.get(0));
    }

    /** Clicks the pixel and returns "title: text" of each info window that opened, closing them. */
    static List<String> clickAndCollect(JIGBasePanel base, double x, double y) throws Exception {
        List<Window> before = Arrays.asList(Window.getWindows());
        List<String> opened = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            base.dispatchEvent(new MouseEvent(base, MouseEvent.MOUSE_CLICKED, 0, 0,
                    (int) Math.round(x), (int) Math.round(y), 1, false, MouseEvent.BUTTON1));
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !before.contains(w) && w instanceof ShowMessage) {
                    opened.add(((ShowMessage) w).getTitle() + ": " + text(w));
                    w.dispose();
                }
            }
        });
        return opened;
    }

    static String text(Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JTextArea) {
                return ((JTextArea) k).getText();
            }
            if (k instanceof Container && text((Container) k) != null) {
                return text((Container) k);
            }
        }
        return null;
    }
}
