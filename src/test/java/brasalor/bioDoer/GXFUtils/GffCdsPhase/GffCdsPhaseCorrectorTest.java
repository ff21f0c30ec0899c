/*
 * Runs GffCdsPhaseCorrector with input, corrected output, a second output and a report file on one
 * mRNA whose three plus-strand CDS segments share the ID cds1 and all start with phase 0. Each
 * segment gets its own phase, and the second output holds only the header.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GffCdsPhaseCorrectorTest {

    @TempDir
    Path dir;

    /** Three CDS segments of 100, 100 and 103 bases share one ID; each gets its own corrected phase. */
    @Test
    void commandLineCorrectsEachSegmentOfOneCdsId() throws Exception {
        String head = "##gff-version 3\nchr1\tsrc\tmRNA\t1\t600\t.\t+\t.\tID=t1\n";
        String cds = "chr1\tsrc\tCDS\t1\t100\t.\t+\t%d\tID=cds1;Parent=t1\nchr1\tsrc\tCDS\t201\t300\t.\t+\t%d\tID=cds1;Parent=t1\n"
                + "chr1\tsrc\tCDS\t401\t503\t.\t+\t%d\tID=cds1;Parent=t1";
        Files.writeString(dir.resolve("in.gff3"), head + String.format(cds, 0, 0, 0));

        GffCdsPhaseCorrector.main(new String[]{dir.resolve("in.gff3").toString(), dir.resolve("ok.gff3").toString(),
            dir.resolve("bad.gff3").toString(), dir.resolve("report.txt").toString()});

        // 100 bases precede the second segment, so (3 - 100 % 3) % 3 = 2; 200 precede the third,
        // so (3 - 200 % 3) % 3 = 1. The third segment's 103 bases don't affect any phase.
        assertEquals(List.of((head + String.format(cds, 0, 2, 1)).split("\n")), Files.readAllLines(dir.resolve("ok.gff3")));
        assertEquals(List.of("##gff-version 3"), Files.readAllLines(dir.resolve("bad.gff3")));
    }
}
