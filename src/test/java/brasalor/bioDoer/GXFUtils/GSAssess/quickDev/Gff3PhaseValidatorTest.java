/*
 * Checks Gff3PhaseValidator on a three-segment minus-strand CDS: main prints only the OK line when
 * the phases fit, and validateCdsPhase reports a wrong phase with its line, parent, expected phase
 * and the length before it. main's output is caught by swapping System.out and restoring it in
 * finally.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.quickDev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Gff3PhaseValidatorTest {

    @TempDir
    Path dir;

    /**
     * One CDS line with score "." and parent t1; the phase is written as given so consistent and
     * wrong values can be built.
     */
    private static String cds(int start, int end, String strand, int phase) {
        return "chr1\tsrc\tCDS\t" + start + "\t" + end + "\t.\t" + strand + "\t" + phase + "\tParent=t1\n";
    }

    /**
     * On the minus strand the last segment comes first: 200-300 (101 bp, phase 0), then 100-150
     * needs phase 1 (3 - 101 % 3 = 1), and the 1 bp at 50 after 152 bases again phase 1, which
     * completes 153 bases.
     */
    @Test
    void mainAcceptsConsistentPhasesAndTheCheckFindsAWrongOne() throws Exception {
        Path ok = dir.resolve("ok.gff3");
        Files.writeString(ok, "##gff-version 3\n" + cds(200, 300, "-", 0) + cds(100, 150, "-", 1) + cds(50, 50, "-", 1));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Gff3PhaseValidator.main(new String[]{ok.toString()});
        } finally {
            System.setOut(old);
        }
        assertEquals("OK: All CDS phases valid.", out.toString().trim());

        Path bad = dir.resolve("bad.gff3");
        Files.writeString(bad, cds(200, 300, "-", 0) + cds(100, 150, "-", 0) + cds(50, 50, "-", 1));
        Gff3PhaseValidator.Result r = Gff3PhaseValidator.validateCdsPhase(bad);
        assertEquals("line 2, parent=t1: Phase=0 but expected=1, cumLen=101", r.issues.get(0).toString());
    }
}
