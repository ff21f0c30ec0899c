package alvaria;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Multi. Ab1 Align": two synthetic Sanger traces aligned to a reference with MUSCLE and drawn as
 * SVG, as the window's preview and export run it.
 */
class SangerAlignmentTest {

    @TempDir
    Path dir;

    @Test
    void alignsTracesToReferenceAndExportsSvg() throws Exception {
        // The alignment runs MUSCLE 3 found as "muscle" on the PATH (the external-programs setup provides it).
        assumeTrue(java.util.Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> new File(p, "muscle").canExecute()), "muscle is not on the PATH");
        Random random = new Random(5);
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            ref.append("ACGT".charAt(random.nextInt(4)));
        }
        Files.writeString(dir.resolve("ref.fa"), ">ref\n" + ref + "\n");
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
    }
}
