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

    /** The second CDS follows 51 bases, so its phase 2 is corrected to 0. */
    @Test
    void commandLineCorrectsAWrongPhase() throws Exception {
        String head = "##gff-version 3\nchr1\tsrc\tgene\t100\t350\t.\t+\t.\tID=g1\nchr1\tsrc\tmRNA\t100\t350\t.\t+\t.\tID=t1;Parent=g1\n"
                + "chr1\tsrc\tCDS\t100\t150\t.\t+\t0\tID=c1;Parent=t1\n";
        Files.writeString(dir.resolve("in.gff3"), head + "chr1\tsrc\tCDS\t300\t350\t.\t+\t2\tID=c2;Parent=t1\n");

        GffCdsPhaseCorrector.main(new String[]{dir.resolve("in.gff3").toString(), dir.resolve("ok.gff3").toString(),
            dir.resolve("bad.gff3").toString(), dir.resolve("report.txt").toString()});

        assertEquals(List.of((head + "chr1\tsrc\tCDS\t300\t350\t.\t+\t0\tID=c2;Parent=t1").split("\n")),
                Files.readAllLines(dir.resolve("ok.gff3")));
        assertEquals(List.of("##gff-version 3"), Files.readAllLines(dir.resolve("bad.gff3")));
    }
}
