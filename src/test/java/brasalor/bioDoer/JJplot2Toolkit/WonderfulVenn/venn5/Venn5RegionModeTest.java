/*
 * Checks Venn5 in region mode, where the inputs are genomic intervals and each output file holds
 * the pieces covered by exactly one combination of titles. The test sets five titles and sets,
 * writes into the temporary folder, and compares both the names of the venn5 files with pieces and
 * their contents; each name ends with its piece count.
 */
package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Venn5RegionModeTest {

    @TempDir
    Path dir;

    /**
     * In region mode the sets are cut into the pieces covered by exactly the same titles: A
     * 1-100 and B 51-150 share 51-100 except 91-95, which E covers too.
     */
    @Test
    void regionListsPerOverlap() throws Exception {
        Venn5 v = new Venn5();
        v.setTitleA("A");
        v.setTitleB("B");
        v.setTitleC("C");
        v.setTitleD("D");
        v.setTitleE("E");
        v.setInArrA(new HashSet<>(Set.of("chr1:1-100")));
        v.setInArrB(new HashSet<>(Set.of("chr1:51-150")));
        // C is given as tab-separated chromosome, start and end, yet its output is written as
        // chr2:1-10.
        v.setInArrC(new HashSet<>(Set.of("chr2\t1\t10")));
        // D is empty, so no D file with pieces is expected.
        v.setInArrD(new HashSet<>());
        v.setInArrE(new HashSet<>(Set.of("chr1:91-95")));
        v.setRegionMode(true);
        v.setOutPutFile(dir.toFile());
        v.setOutGraph(dir.resolve("venn.svg").toFile());
        v.getOverlap();
        v.getVennGraph();

        try (Stream<Path> s = Files.list(dir)) {
            // Combinations with no pieces are left out through their ".0.txt" ending.
            assertEquals(Set.of("venn5.A.uniq.1.txt", "venn5.A.and.B.common.2.txt", "venn5.A.and.B.and.E.common.1.txt",
                    "venn5.B.uniq.1.txt", "venn5.C.uniq.1.txt"), s.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("venn5.") && !n.endsWith(".0.txt")).collect(Collectors.toSet()));
        }
        assertEquals(Set.of("chr1:1-50"), lines("venn5.A.uniq.1.txt"));
        // A and B share 51-100, but 91-95 is also covered by E, so that span is cut out and two
        // pieces remain, hence ".2.txt".
        assertEquals(Set.of("chr1:51-90", "chr1:96-100"), lines("venn5.A.and.B.common.2.txt"));
        assertEquals(Set.of("chr1:91-95"), lines("venn5.A.and.B.and.E.common.1.txt"));
        assertEquals(Set.of("chr1:101-150"), lines("venn5.B.uniq.1.txt"));
        assertEquals(Set.of("chr2:1-10"), lines("venn5.C.uniq.1.txt"));
    }

    /**
     * Read into a set so the line order in the file doesn't matter.
     */
    private Set<String> lines(String name) throws Exception {
        return new HashSet<>(Files.readAllLines(new File(dir.toFile(), name).toPath()));
    }
}
