package alvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cysavik.BaseTraceMapper.BaseTraceSegment;
import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGConstants;
import gartero.engine.JIGSubPanel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiTrackRendererTest {

    @TempDir
    Path dir;

    /** The x values of each path drawn in the given stroke colour and width. */
    private static List<double[]> paths(String svg, String rgb, String width) {
        List<double[]> xs = new ArrayList<>();
        Matcher m = Pattern.compile("d=\"M([\\d.-]+),[\\d.-]+ L([\\d.-]+),[^\"]*\" fill=\"none\" stroke=\"rgb\\(" + rgb
                + "\\)\" stroke-width=\"" + width + "\"").matcher(svg);
        while (m.find()) {
            xs.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
        }
        return xs;
    }

    /**
     * Bases A, gap, C, T with markers on the gap column and on T: each marker sits in the middle of
     * the slot its column is drawn in, the gap slot being half a base wide.
     */
    @Test
    void gapMarkersSitOnTheSlotsOfTheirColumns() throws Exception {
        List<BaseTraceSegment> segments = List.of(new BaseTraceSegment('A', 0, 0), new BaseTraceSegment('-', 1, 1),
                new BaseTraceSegment('C', 2, 2), new BaseTraceSegment('T', 3, 3));
        JIGSubPanel panel = new JIGSubPanel();
        panel.setComponentType(JIGConstants.ComponentType.Panel);
        new MultiTrackRenderer().renderTrackSegments(panel, segments, null, 50, 200, 0, 3, List.of(1, 3));
        File svg = dir.resolve("out.svg").toFile();
        JIGUtils.quickSave(svg, panel);
        String text = Files.readString(svg.toPath());

        // Baselines of the empty A channel: A over 0..20, then C and T over 30..70 after the gap.
        List<double[]> green = paths(text, "0,255,0", "1");
        assertEquals(4, green.size(), text);
        double x0 = green.get(0)[0];
        assertEquals(20, green.get(0)[1] - x0, 1e-6);
        assertEquals(30, green.get(1)[0] - x0, 1e-6);
        List<double[]> markers = paths(text, "255,0,0", "2");
        assertEquals(2, markers.size(), text);
        assertEquals(25, markers.get(0)[0] - x0, 1e-6);
        assertEquals(60, markers.get(1)[0] - x0, 1e-6);
    }
}
