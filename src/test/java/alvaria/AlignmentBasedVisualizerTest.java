package alvaria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cysavik.Ab1Reader;
import cysavik.SequenceAligner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlignmentBasedVisualizerTest {

    @TempDir
    Path dir;

    /** The SVG of a 10-base read aligned to an 11-base reference with one gap, bases 0-10. */
    private String render() throws Exception {
        LinkedHashMap<String, String> aligned = new LinkedHashMap<>();
        aligned.put("ref", "ACGTAACGTAC");
        aligned.put("s1", "ACGTA-CGTAC");
        AlignmentBasedVisualizer visualizer = new AlignmentBasedVisualizer(new SequenceAligner.AlignmentResult(aligned, "ref", null),
                List.of(Ab1Reader.readAb1File(Ab1TestFiles.writeAb1(dir, "s1.ab1", "ACGTACGTAC"))));
        visualizer.setDisplayRange(0, 10);
        visualizer.setOutputFileName(dir.resolve("out.svg").toString());
        visualizer.generateVisualization();
        return Files.readString(dir.resolve("out.svg"));
    }

    /** The x of the text element with the given content. */
    private static double textX(String svg, String text) {
        Matcher m = Pattern.compile("<text x=\"([\\d.-]+)\"[^>]*>" + Pattern.quote(text) + "</text>").matcher(svg);
        assertTrue(m.find(), text);
        return Double.parseDouble(m.group(1));
    }

    /** The y of the text element with the given content. */
    private static double textY(String svg, String text) {
        Matcher m = Pattern.compile("<text x=\"[\\d.-]+\" y=\"([\\d.-]+)\"[^>]*>" + Pattern.quote(text) + "</text>").matcher(svg);
        assertTrue(m.find(), text);
        return Double.parseDouble(m.group(1));
    }

    /** Track names sit in the 150-pixel left margin, before the first base. */
    @Test
    void trackLabelsSitInTheLeftMargin() throws Exception {
        String svg = render();
        assertTrue(textX(svg, "Reference") < 150, svg);
        assertTrue(textX(svg, "s1") < 150, svg);
    }

    /**
     * The sample trace spans the same bases as the reference, inside the 1800-pixel canvas, and the
     * layout runs downward: title, reference, then the sample with its base numbers under it.
     */
    @Test
    void sampleTrackLinesUpUnderTheReference() throws Exception {
        String svg = render();
        assertTrue(svg.contains("width=\"1800\""), svg.substring(0, 200));
        double lastBase = textX(svg, "10");
        assertTrue(lastBase > 1500 && lastBase < 1750, svg);
        assertTrue(textY(svg, "Multi-Sample Alignment Visualization (Bases 0-10)") < textY(svg, "Reference"), svg);
        assertTrue(textY(svg, "Reference") < textY(svg, "s1"), svg);
        assertTrue(textY(svg, "s1") < textY(svg, "10"), svg);
    }
}
