/*
 * Checks primer design and thermodynamic alignment against the oligotm and ntthal command-line
 * programs. oracle runs each program and parses its single number. The design tests build seeded
 * random templates and run the designer through main or designPrimers, or call primer generation
 * on a hand-built SeqArgs. They then check melting temperatures, product-size ranges and an
 * excluded region. cli captures what the alignment command line prints by swapping System.out. A
 * last test checks sequencing primer positions.
 */
package org.qualetec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.qualetec.apps.QrtPcrPrimerDesigner;
import org.qualetec.cli.ThermalAlignmentCLI;
import org.qualetec.libprimer3.OutputType;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.libprimer3.P3RetVal;
import org.qualetec.libprimer3.PrimerGeneration;
import org.qualetec.libprimer3.PrimerRec;
import org.qualetec.libprimer3.SeqArgs;
import org.qualetec.libprimer3.SequencingParameters;

/** Primer design and thermodynamic alignment, checked against Debian primer3's oligotm and ntthal. */
class PrimerDesignTest {

    @TempDir
    Path dir;

    /**
     * The program must be on the search path. Output is read to the end before waitFor, so the
     * child cannot stall on a full pipe. Merged stderr goes into the message when the exit code is
     * non-zero.
     */
    private static double oracle(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return Double.parseDouble(out);
    }

    @Test
    void designsPrimerPairsWithPrimer3Tm() throws Exception {
        // Seed 7 gives the same 400-base template on every run.
        Random random = new Random(7);
        StringBuilder template = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            template.append("ACGT".charAt(random.nextInt(4)));
        }
        Path fasta = dir.resolve("t.fa");
        Path out = dir.resolve("t.txt");
        Files.writeString(fasta, ">t1\n" + template + "\n");

        QrtPcrPrimerDesigner.main(new String[] {fasta.toString(), out.toString()});

        String text = Files.readString(out);
        // Matches every left and right primer sequence line. Group 2 is the primer index and group
        // 3 the bases.
        Matcher m = Pattern.compile("PRIMER_(LEFT|RIGHT)_(\\d)_SEQUENCE=(\\w+)").matcher(text);
        List<String> checked = new ArrayList<>();
        while (m.find()) {
            // Looks up the TM line for the same side and index found by the outer match.
            Matcher tm = Pattern.compile("PRIMER_" + m.group(1) + "_" + m.group(2) + "_TM=([\\d.]+)").matcher(text);
            assertTrue(tm.find());
            // The qPCR settings use 50 mM Na+, 1.5 mM Mg2+, 0.6 mM dNTP and 50 nM primer: oligotm's defaults.
            assertEquals(oracle("oligotm", m.group(3)), Double.parseDouble(tm.group(1)), 0.01, m.group(3));
            checked.add(m.group(3));
        }
        // Needs at least two primers checked against oligotm, which means one left and one right.
        // The product size line shows that a pair was built.
        assertTrue(checked.size() >= 2, text);
        assertTrue(text.contains("PRIMER_PAIR_0_PRODUCT_SIZE="), text);
    }

    @Test
    void cliGivesHairpinAndDimerTm() throws Exception {
        String hairpin = cli("hairpin", "GGGGCGCTTTTGCGCCCC");
        Matcher m = Pattern.compile("Tm: ([\\d.]+)").matcher(hairpin);
        assertTrue(m.find(), hairpin);
        // The CLI's hairpin Tm must agree within 0.01 degrees with ntthal run under these options.
        double ntthal = oracle("ntthal", "-a", "HAIRPIN", "-r", "-dv", "0", "-n", "0", "-s1", "GGGGCGCTTTTGCGCCCC");
        assertEquals(ntthal, Double.parseDouble(m.group(1)), 0.01);

        // --salt 100 matches the -mv 100 given to ntthal below, and --json makes the result appear
        // under a "tm" key.
        String dimer = cli("dimer", "GCATGCATGCAT", "ATGCATGCATGC", "--salt", "100", "--json");
        m = Pattern.compile("\"tm\": ([\\d.]+)").matcher(dimer);
        assertTrue(m.find(), dimer);
        ntthal = oracle("ntthal", "-r", "-mv", "100", "-dv", "0", "-n", "0", "-s1", "GCATGCATGCAT", "-s2", "ATGCATGCATGC");
        assertEquals(ntthal, Double.parseDouble(m.group(1)), 0.01);
    }

    private static String cli(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush sends each print straight to buf. The restore in finally puts the console back
        // even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            ThermalAlignmentCLI.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /**
     * Uses the same seed and draws as the first test, so randomTemplate(250) is the first 250
     * bases of that test's template.
     */
    private static String randomTemplate(int length) {
        Random random = new Random(7);
        StringBuilder template = new StringBuilder();
        for (int i = 0; i < length; i++) {
            template.append("ACGT".charAt(random.nextInt(4)));
        }
        return template.toString();
    }

    @Test
    void secondProductSizeRangeGivesPairs() {
        // The first range cannot fit a 250 bp template; the second can.
        P3GlobalSettings pa = QrtPcrPrimerDesigner.createQrtPcrSettings();
        // Two product-size ranges: 300..350, which a 250-base template cannot hold, then 80..200.
        pa.numIntervals = 2;
        pa.prMin = new int[] {300, 80};
        pa.prMax = new int[] {350, 200};
        assertTrue(QrtPcrPrimerDesigner.designPrimers("t1", randomTemplate(250), pa, null, null).size() > 0);
    }

    @Test
    void rightPrimersAvoidExcludedRegion() {
        SeqArgs sa = new SeqArgs();
        sa.sequence = randomTemplate(250);
        sa.inclS = 0;
        sa.inclL = 250;
        sa.initializeTrimmedSeq();
        sa.initializeUpcasedSeq();
        // Excludes 20 bases from 150, that is 150..169, which gives the 169 bound below.
        sa.excl2.add(150, 20);
        P3RetVal retval = new P3RetVal();
        // Pair output, so right primers are generated into retval.rev.
        retval.outputType = OutputType.PRIMER_PAIRS;
        PrimerGeneration.makeDetectionPrimerLists(retval, QrtPcrPrimerDesigner.createQrtPcrSettings(), sa, null, null);
        assertTrue(retval.rev.size() > 0);
        for (int i = 0; i < retval.rev.size(); i++) {
            // A right primer's start is its rightmost template base.
            PrimerRec h = retval.rev.get(i);
            // A right primer covers start-length+1..start. It passes if it ends before 150 or
            // begins after 169. For example, start 175 with length 20 begins at 156 and would
            // fail.
            assertTrue(h.start < 150 || h.start - h.length + 1 > 169, h.start + "," + h.length);
        }
    }

    /**
     * 100+50 = 150, then 650 and 1150. A fourth primer at 1650 would lie past 1299.
     */
    @Test
    void sequencingPrimersStayInsideTheTarget() {
        // 100..1299 is 1200 bases; with lead 50 and spacing 500 three primers cover 150..1249.
        assertArrayEquals(new int[] {150, 650, 1150}, new SequencingParameters().calculatePrimerPositions(100, 1299));
    }
}
