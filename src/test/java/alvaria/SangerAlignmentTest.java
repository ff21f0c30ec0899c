package alvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Multi. Ab1 Align": two synthetic Sanger traces aligned to a reference with MUSCLE and drawn as
 * SVG, as the window's preview and export run it.
 */
class SangerAlignmentTest {

    @TempDir
    Path dir;

    /** The coverage rows of two 100-base reads, on reference bases 10-109 and 40-139. */
    private static final List<String> COVERED_10_AND_40 = List.of("-".repeat(10) + "+".repeat(100) + "-".repeat(40),
            "-".repeat(40) + "+".repeat(100) + "-".repeat(10));

    /** A random 150-base reference, written to ref.fa. */
    private String reference() throws Exception {
        Random random = new Random(5);
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            ref.append("ACGT".charAt(random.nextInt(4)));
        }
        Files.writeString(dir.resolve("ref.fa"), ">ref\n" + ref + "\n");
        return ref.toString();
    }

    /**
     * One row per track, top to bottom, over the 150 reference columns: each track greys the columns
     * its read does not cover ('-'), the rest are '+'.
     */
    private static List<String> coverage(String svg) {
        TreeMap<Double, char[]> tracks = new TreeMap<>();
        Matcher gap = Pattern.compile("d=\"M([\\d.]+),([\\d.]+) L([\\d.]+),[^\"]*\" fill=\"rgb\\(240,240,240\\)\"").matcher(svg);
        while (gap.find()) {
            double x = Double.parseDouble(gap.group(1));
            char[] row = tracks.computeIfAbsent(Double.parseDouble(gap.group(2)), y -> "+".repeat(150).toCharArray());
            row[(int) Math.round((x - 300) / (Double.parseDouble(gap.group(3)) - x))] = '-';
        }
        return tracks.values().stream().map(String::new).toList();
    }

    @Test
    void alignsTracesToReferenceAndExportsSvg() throws Exception {
        // The alignment runs MUSCLE 3 found as "muscle" on the PATH (the external-programs setup provides it).
        String ref = reference();
        String sample2 = ref.substring(40, 140);
        sample2 = sample2.substring(0, 30) + (sample2.charAt(30) == 'A' ? 'C' : 'A') + sample2.substring(31);
        List<String> ab1 = List.of(Ab1TestFiles.writeAb1(dir, "s1.ab1", ref.substring(10, 110)).getPath(), Ab1TestFiles.writeAb1(dir, "s2.ab1", sample2).getPath());

        UnifiedMultiTrackVisualizer visualizer = new UnifiedMultiTrackVisualizer();
        visualizer.setReferenceFile(dir.resolve("ref.fa").toString());
        visualizer.setAb1Files(ab1);
        assertTrue(visualizer.generateGlobalVisualization().getElementList().size() > 100);

        File svg = dir.resolve("out.svg").toFile();
        visualizer.exportToSVG(svg.getPath());
        String text = Files.readString(svg.toPath());
        assertTrue(text.contains("<svg") && text.contains("s1") && text.contains("s2"), text.substring(0, Math.min(300, text.length())));
        // s1 lies on 10-109, s2 on 40-139.
        assertEquals(COVERED_10_AND_40, coverage(text));
    }

    /** Samples named "s1" and "s10" are each drawn against their own aligned read. */
    @Test
    void prefixNamedSamplesKeepTheirOwnReads() throws Exception {
        String ref = reference();
        List<String> ab1 = List.of(Ab1TestFiles.writeAb1(dir, "s1.ab1", ref.substring(10, 110)).getPath(),
                Ab1TestFiles.writeAb1(dir, "s10.ab1", ref.substring(40, 140)).getPath());

        UnifiedMultiTrackVisualizer visualizer = new UnifiedMultiTrackVisualizer();
        visualizer.setReferenceFile(dir.resolve("ref.fa").toString());
        visualizer.setAb1Files(ab1);
        visualizer.generateGlobalVisualization();
        File svg = dir.resolve("out.svg").toFile();
        visualizer.exportToSVG(svg.getPath());
        assertEquals(COVERED_10_AND_40, coverage(Files.readString(svg.toPath())));
    }
}
