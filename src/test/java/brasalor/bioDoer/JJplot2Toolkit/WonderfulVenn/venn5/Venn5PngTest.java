package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Venn5PngTest {

    @TempDir
    Path dir;

    /** Five ID sets drawn to PNG; each region's list is written with its count in the file name. */
    @Test
    void fiveSetsToPngWithRegionCounts() throws Exception {
        Venn5 v = new Venn5();
        v.setTitleA("root");
        v.setTitleB("leaf");
        v.setTitleC("stem");
        v.setTitleD("flower");
        v.setTitleE("seed");
        v.setInArrA(new HashSet<>(Set.of("r1", "r2", "rl", "rls", "all")));
        v.setInArrB(new HashSet<>(Set.of("l1", "rl", "rls", "all")));
        v.setInArrC(new HashSet<>(Set.of("rls", "se", "all")));
        v.setInArrD(new HashSet<>(Set.of("f1", "f2", "f3", "all")));
        v.setInArrE(new HashSet<>(Set.of("se", "all")));
        v.setOutPutFile(dir.toFile());
        v.setOutGraph(dir.resolve("venn.png").toFile());
        v.getOverlap();
        v.getVennGraph();

        Map<String, Set<String>> expected = Map.of(
                "venn5.root.uniq.2.txt", Set.of("r1", "r2"),
                "venn5.leaf.uniq.1.txt", Set.of("l1"),
                "venn5.flower.uniq.3.txt", Set.of("f1", "f2", "f3"),
                "venn5.root.and.leaf.common.1.txt", Set.of("rl"),
                "venn5.root.and.leaf.and.stem.common.1.txt", Set.of("rls"),
                "venn5.stem.and.seed.common.1.txt", Set.of("se"),
                "venn5.root.and.leaf.and.stem.and.flower.and.seed.common.1.txt", Set.of("all"));
        try (Stream<Path> s = Files.list(dir)) {
            Set<String> written = s.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("venn5.")).collect(Collectors.toSet());
            assertEquals(31, written.size());
            assertEquals(expected.keySet(), written.stream().filter(n -> !n.endsWith(".0.txt")).collect(Collectors.toSet()));
        }
        for (Map.Entry<String, Set<String>> e : expected.entrySet()) {
            assertEquals(e.getValue(), new HashSet<>(Files.readAllLines(dir.resolve(e.getKey()))), e.getKey());
        }

        BufferedImage png = ImageIO.read(dir.resolve("venn.png").toFile());
        assertEquals(600, png.getWidth());
        assertEquals(600, png.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < png.getHeight(); y += 3) {
            for (int x = 0; x < png.getWidth(); x += 3) {
                colours.add(png.getRGB(x, y));
            }
        }
        assertTrue(colours.size() > 5, "blank image: " + colours.size() + " colours");
    }
}
