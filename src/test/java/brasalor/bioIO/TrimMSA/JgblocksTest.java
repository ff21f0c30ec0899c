/*
 * Trims small FASTA alignments with Jgblocks and checks which columns survive in the output file.
 * One test drives it through main with command-line flags, the other through setters followed by
 * process. Each writes its alignment into a JUnit temporary folder and reads the trimmed FASTA
 * back line by line.
 */
package brasalor.bioIO.TrimMSA;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gblocks trimming run from the command line on a small alignment. */
class JgblocksTest {

    @TempDir
    Path dir;

    @Test
    void commandLineTrimsTheGivenAlignmentIntoTheGivenOutput() throws Exception {
        Path in = dir.resolve("in.fa");
        Path out = dir.resolve("out.fa");
        // All 24 columns are identical in every sequence except column 13, which holds A, A, -, -
        // and C. Only 3 of the 5 sequences have a residue there.
        Files.writeString(in, ">s1\nACGTACGTACGTAMKLVFWYPQRS\n>s2\nACGTACGTACGTAMKLVFWYPQRS\n"
                + ">s3\nACGTACGTACGT-MKLVFWYPQRS\n>s4\nACGTACGTACGT-MKLVFWYPQRS\n"
                + ">s5\nACGTACGTACGTCMKLVFWYPQRS\n");

        Jgblocks.main(new String[]{"--inMSAfa", in.toString(), "--outMSAfa", out.toString()});

        // the conserved blocks stay, the gappy 13th column goes
        String kept = "ACGTACGTACGTMKLVFWYPQRS";
        assertEquals(List.of(">s1", kept, ">s2", kept, ">s3", kept, ">s4", kept, ">s5", kept),
                Files.readAllLines(out));
    }

    @Test
    void columnAtTheMinimumNonGapRatioIsKept() throws Exception {
        Path in = dir.resolve("in.fa");
        Path out = dir.resolve("out.fa");
        StringBuilder fa = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            // s1 to s9 carry A in column 13 and s10 a gap, a non-gap ratio of exactly 0.9.
            fa.append(">s").append(i).append("\nACGTACGTACGT").append(i == 10 ? "-" : "A").append("MKLVFWYPQRS\n");
        }
        Files.writeString(in, fa.toString());
        Jgblocks jg = new Jgblocks();
        jg.setInMSAfa(in.toFile());
        jg.setOutMSAfa(out.toFile());
        // 9 of 10 sequences non-gapped in the 13th column, exactly the minimum ratio
        jg.setNonGapRatio(0.9);
        jg.process();

        assertEquals("ACGTACGTACGTAMKLVFWYPQRS", Files.readAllLines(out).get(1));
    }
}
