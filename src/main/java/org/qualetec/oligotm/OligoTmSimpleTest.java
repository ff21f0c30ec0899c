/*
 * Runs eleven quick checks of the OligoTm calculators on short built-in sequences, with no input
 * file. main calls each test in a fixed order, and each test records exactly one verdict in the
 * shared static counters through pass or fail; tests 4 and 10 first roll several sub-checks into
 * one verdict. Most checks only confirm that a result is valid, has the expected sign or range, or
 * orders correctly against another result; few compare exact numbers. After the summary, the
 * process exits with status 1 if any test failed.
 */
package org.qualetec.oligotm;

/**
 * Simple test suite for OligoTm - tests against known values
 *
 * This is a lightweight smoke test without external file dependency
 */
public class OligoTmSimpleTest {

    /**
     * Shared by every test; each test bumps exactly one of these two counters, so their sum equals
     * the number of tests run.
     */
    private static int passCount = 0;
    private static int failCount = 0;

    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println(" OligoTm Function Tests");
        System.out.println("========================================\n");

        testOligotm_Simple();
        testOligotm_ATRich();
        testOligotm_GCRich();
        testSymmetry();
        testDivalentToMonovalent();
        testOligodg();
        testEndOligodg();
        testLongSeqTm();
        testSeqtm();
        testInvalidSequence();
        testDifferentSaltCorrections();

        System.out.println("\n========================================");
        System.out.printf(" Results: %d passed, %d failed%n", passCount, failCount);
        System.out.println("========================================\n");

        // A non-zero exit status lets a build script detect failure; with no failures main returns
        // normally and the status is 0.
        if (failCount > 0) {
            System.exit(1);
        }
    }

    private static void pass(String testName) {
        passCount++;
        System.out.println("✓ " + testName);
    }

    private static void fail(String testName, String reason) {
        failCount++;
        System.out.println("✗ " + testName + ": " + reason);
    }

    /**
     * Test 1: Simple GC-rich sequence with oligotm()
     */
    private static void testOligotm_Simple() {
        System.out.println("\n[Test 1] oligotm() - Simple sequence");

        String sequence = "GCGCGCGC";
        // This five-argument form is reused throughout; in the long form used later, the third to
        // fifth arguments are salt, divalent and dNTP concentrations, so here salt is 50.0 with no
        // divalent ions or dNTPs.
        TmResult result = OligoTm.oligotm(sequence, 50.0, 50.0, 0.0, 0.0);

        if (!result.isValid()) {
            fail("oligotm_Simple", "Tm should be valid");
            return;
        }

        // Rejects both non-positive and implausibly high temperatures; the range is (0, 100], so
        // exactly 100.0 still passes.
        if (result.tm <= 0.0 || result.tm > 100.0) {
            fail("oligotm_Simple", String.format("Tm %.2f out of range [0-100]", result.tm));
            return;
        }

        System.out.printf("  Sequence: %s%n", sequence);
        System.out.printf("  Tm = %.2f°C%n", result.tm);

        pass("oligotm_Simple");
    }

    /**
     * Test 2: AT-rich sequence
     */
    private static void testOligotm_ATRich() {
        System.out.println("\n[Test 2] oligotm() - AT-rich sequence");

        String sequence = "ATATATATAT";
        TmResult result = OligoTm.oligotm(sequence, 50.0, 50.0, 0.0, 0.0);

        // Only validity is checked here; the AT-rich value is compared against a GC-rich value in
        // the next test.
        if (!result.isValid()) {
            fail("oligotm_ATRich", "Tm should be valid");
            return;
        }

        System.out.printf("  Sequence: %s%n", sequence);
        System.out.printf("  Tm = %.2f°C%n", result.tm);

        pass("oligotm_ATRich");
    }

    /**
     * Test 3: GC content comparison
     */
    private static void testOligotm_GCRich() {
        System.out.println("\n[Test 3] oligotm() - GC vs AT comparison");

        // Both sequences are 10 bases long, so any difference in Tm comes from composition, not
        // length.
        String gc_seq = "GCGCGCGCGC";
        String at_seq = "ATATATATAT";

        TmResult gc_result = OligoTm.oligotm(gc_seq, 50.0, 50.0, 0.0, 0.0);
        TmResult at_result = OligoTm.oligotm(at_seq, 50.0, 50.0, 0.0, 0.0);

        if (!gc_result.isValid() || !at_result.isValid()) {
            fail("oligotm_GCRich", "Both Tm values should be valid");
            return;
        }

        System.out.printf("  GC-rich: %s -> Tm = %.2f°C%n", gc_seq, gc_result.tm);
        System.out.printf("  AT-rich: %s -> Tm = %.2f°C%n", at_seq, at_result.tm);

        // Equal temperatures also fail, because the GC-rich sequence must be strictly hotter.
        if (gc_result.tm <= at_result.tm) {
            fail("oligotm_GCRich", "GC-rich should have higher Tm than AT-rich");
            return;
        }

        System.out.printf("  ✓ GC-rich Tm (%.2f) > AT-rich Tm (%.2f)%n", gc_result.tm, at_result.tm);
        pass("oligotm_GCRich");
    }

    /**
     * Test 4: Symmetry detection
     */
    private static void testSymmetry() {
        System.out.println("\n[Test 4] symmetry() function");

        // Counts failing sub-checks so the four symmetry cases produce a single pass or fail
        // verdict.
        int failures = 0;

        // Test symmetric sequences
        if (OligoTm.symmetry("ATGCAT") != 1) {
            System.out.println("  ✗ ATGCAT should be symmetric");
            failures++;
        } else {
            System.out.println("  ✓ ATGCAT is symmetric");
        }

        // ATCGAT reads the same as its reverse complement, like ATGCAT above, and so is expected
        // to return 1.
        if (OligoTm.symmetry("ATCGAT") != 1) {
            System.out.println("  ✗ ATCGAT should be symmetric");
            failures++;
        } else {
            System.out.println("  ✓ ATCGAT is symmetric");
        }

        // Test asymmetric sequences
        if (OligoTm.symmetry("ATGC") != 0) {
            System.out.println("  ✗ ATGC should NOT be symmetric");
            failures++;
        } else {
            System.out.println("  ✓ ATGC is not symmetric");
        }

        // An odd-length sequence has a middle base that cannot pair with itself, so it is expected
        // to return 0 even though it reads almost palindromic.
        if (OligoTm.symmetry("ATCGA") != 0) { // Odd length
            System.out.println("  ✗ ATCGA (odd-length) should NOT be symmetric");
            failures++;
        } else {
            System.out.println("  ✓ ATCGA (odd) is not symmetric");
        }

        if (failures > 0) {
            fail("symmetry", failures + " subtests failed");
        } else {
            pass("symmetry");
        }
    }

    /**
     * Test 5: Divalent to monovalent conversion
     */
    private static void testDivalentToMonovalent() {
        System.out.println("\n[Test 5] divalentToMonovalent() function");

        // Example: 1.5 mM Mg2+, 0.2 mM dNTP -> 120*sqrt(1.3) = 136.82...
        double result = OligoTm.divalentToMonovalent(1.5, 0.2);
        // The expected value matches 1.5 minus 0.2 = 1.3 mM taken under the square root and
        // multiplied by 120.
        double expected = 120.0 * Math.sqrt(1.3);
        // The absolute tolerance of 0.1 absorbs rounding; 120 times the square root of 1.3 is
        // about 136.82, so anything from 136.72 to 136.92 passes.
        double tolerance = 0.1;

        if (Math.abs(result - expected) > tolerance) {
            fail("divalentToMonovalent", String.format("Expected %.2f, got %.2f", expected, result));
            return;
        }

        System.out.printf("  Mg2+ = 1.5 mM, dNTP = 0.2 mM%n");
        System.out.printf("  Equivalent Na+ = %.2f mM%n", result);

        // Test edge cases
        double zero = OligoTm.divalentToMonovalent(0.0, 0.0);
        // Exact equality is used because zero inputs are expected to give exactly 0.0, not a small
        // rounded value.
        if (zero != 0.0) {
            fail("divalentToMonovalent", "Zero divalent should give zero");
            return;
        }

        double error = OligoTm.divalentToMonovalent(-1.0, 0.0);
        // -999999.9999 is the sentinel these tests treat as an error result, compared exactly with
        // != rather than with a tolerance.
        if (error != -999999.9999) {
            fail("divalentToMonovalent", "Negative should return error");
            return;
        }

        pass("divalentToMonovalent");
    }

    /**
     * Test 6: oligodg (thermodynamic free energy)
     */
    private static void testOligodg() {
        System.out.println("\n[Test 6] oligodg() function");

        String sequence = "GCGCGCGC";
        double dg = OligoTm.oligodg(sequence, TmMethod.SANTALUCIA_AUTO);

        // Compared with == against the same error sentinel, so only that exact value counts as an
        // error.
        if (dg == -999999.9999) {
            fail("oligodg", "ΔG should not be error");
            return;
        }

        // ΔG should be negative (stable) for GC-rich
        if (dg >= 0.0) {
            fail("oligodg", "ΔG should be negative (stable)");
            return;
        }

        System.out.printf("  Sequence: %s%n", sequence);
        System.out.printf("  ΔG = %.2f cal/mol%n", dg);

        pass("oligodg");
    }

    /**
     * Test 7: endOligodg (terminal stability)
     */
    private static void testEndOligodg() {
        System.out.println("\n[Test 7] endOligodg() function");

        // Six AT bases followed by eight GC bases, so the last eight bases equal the GCGCGCGC
        // string used for comparison below.
        String sequence = "ATATATGCGCGCGC";

        // Full sequence ΔG
        double dg_full = OligoTm.oligodg(sequence, TmMethod.SANTALUCIA_AUTO);

        // Last 8 bases ΔG
        double dg_end8 = OligoTm.endOligodg(sequence, 8, TmMethod.SANTALUCIA_AUTO);

        // oligodg on just the suffix (GCGCGCGC) for comparison
        double dg_gc = OligoTm.oligodg("GCGCGCGC", TmMethod.SANTALUCIA_AUTO);

        // Only the absence of the error sentinel is checked; whether dg_end8 equals dg_gc is
        // printed for inspection but never asserted.
        if (dg_full == -999999.9999 || dg_end8 == -999999.9999 || dg_gc == -999999.9999) {
            fail("endOligodg", "All ΔG values should be valid");
            return;
        }

        System.out.printf("  Full sequence: %s -> ΔG = %.2f cal/mol%n", sequence, dg_full);
        System.out.printf("  Last 8 bases: GCGCGCGC -> ΔG = %.2f cal/mol%n", dg_end8);
        System.out.printf("  Direct GC-8:  GCGCGCGC -> ΔG = %.2f cal/mol%n", dg_gc);

        pass("endOligodg");
    }

    /**
     * Test 8: longSeqTm (G+C% based Tm)
     */
    private static void testLongSeqTm() {
        System.out.println("\n[Test 8] longSeqTm() function");

        // 100-bp sequence with 50% GC
        StringBuilder sb = new StringBuilder();
        // Fifty repetitions of the two-character unit give exactly 100 characters, matching the
        // len argument below.
        for (int i = 0; i < 50; i++) {
            sb.append("GC");
        }
        String sequence = sb.toString();

        // Start 0 with length 100 covers the whole string, so no base is left out of the
        // calculation.
        TmResult result = OligoTm.longSeqTm(
            sequence,
            0,                             // start
            100,                           // len
            50.0,                          // salt
            0.0,
            0.0,
            0.0,
            0.6,
            0.0);

        if (!result.isValid()) {
            fail("longSeqTm", "Tm should be valid");
            return;
        }

        System.out.printf("  100-bp sequence (50%% GC)%n");
        System.out.printf("  Tm = %.2f°C (using Bolton-McCarthy formula)%n", result.tm);

        pass("longSeqTm");
    }

    /**
     * Test 9: seqtm (adaptive Tm calculation)
     */
    private static void testSeqtm() {
        System.out.println("\n[Test 9] seqtm() - Adaptive Tm");

        // Short sequence -> uses nearest-neighbor
        String short_seq = "GCGCGCGC"; // 8 bp
        // Eight bases is below the max_nn_length of 60 passed here; seqtm is expected to choose
        // its method by comparing length with that limit.
        TmResult short_result = OligoTm.seqtm(
            short_seq,
            50.0,
            50.0,
            0.0,
            0.0,
            0.0,
            0.6,
            0.0,
            60,                            // max_nn_length
            TmMethod.SANTALUCIA_AUTO,      // method
            SaltCorrectionType.SANTALUCIA, // salt_corrections
            0.0);

        // Long sequence -> uses G+C%
        StringBuilder sb = new StringBuilder();
        // Forty repetitions of "GC" give 80 characters, which is above the limit of 60.
        for (int i = 0; i < 40; i++) {
            sb.append("GC");
        }
        String long_seq = sb.toString(); // 80 bp > 60 threshold

        TmResult long_result = OligoTm.seqtm(
            long_seq,
            50.0,
            50.0,
            0.0,
            0.0,
            0.0,
            0.6,
            0.0,
            60,                            // max_nn_length
            TmMethod.SANTALUCIA_AUTO,      // method
            SaltCorrectionType.SANTALUCIA, // salt_corrections
            0.0);

        // Only validity is asserted; which calculation path each call took is shown in the
        // printout but not checked.
        if (!short_result.isValid() || !long_result.isValid()) {
            fail("seqtm", "Both Tm values should be valid");
            return;
        }

        System.out.printf("  Short (8bp):  Tm = %.2f°C (nearest-neighbor)%n", short_result.tm);
        System.out.printf("  Long (80bp):  Tm = %.2f°C (GC%%-based)%n", long_result.tm);

        pass("seqtm");
    }

    /**
     * Test 10: Invalid sequence handling
     */
    private static void testInvalidSequence() {
        System.out.println("\n[Test 10] Invalid sequence handling");

        // Collects the three bad-input cases into one verdict, as testSymmetry does.
        int failures = 0;

        // Empty sequence
        TmResult result1 = OligoTm.oligotm("", 50.0, 50.0, 0.0, 0.0);
        // An empty sequence must come back as an invalid result rather than a temperature.
        if (result1.isValid()) {
            System.out.println("  ✗ Empty sequence should return error");
            failures++;
        } else {
            System.out.println("  ✓ Empty sequence returns error");
        }

        // Null sequence
        TmResult result2 = OligoTm.oligotm(null, 50.0, 50.0, 0.0, 0.0);
        // Expects a null sequence to come back as an invalid result; if the call threw instead,
        // main would stop before printing the summary.
        if (result2.isValid()) {
            System.out.println("  ✗ Null sequence should return error");
            failures++;
        } else {
            System.out.println("  ✓ Null sequence returns error");
        }

        // Invalid characters
        TmResult result3 = OligoTm.oligotm("ATGCX", 50.0, 50.0, 0.0, 0.0);
        // X is outside the A, C, G, T alphabet, so the whole five-base sequence must be rejected.
        if (result3.isValid()) {
            System.out.println("  ✗ Invalid character should return error");
            failures++;
        } else {
            System.out.println("  ✓ Invalid character returns error");
        }

        if (failures > 0) {
            fail("InvalidSequence", failures + " subtests failed");
        } else {
            pass("InvalidSequence");
        }
    }

    /**
     * Test 11: Different salt correction methods
     */
    private static void testDifferentSaltCorrections() {
        System.out.println("\n[Test 11] Different salt correction methods");

        String sequence = "GCGCGCGC";

        // All three calls share every argument except the salt correction type, so any difference
        // in the printed Tm comes from the correction alone.
        TmResult schildkraut = OligoTm.oligotm(sequence, 50.0, 50.0, 0.0, 0.0,
                                                0.0, 0.6, 0.0,
                                                TmMethod.SANTALUCIA_AUTO,
                                                SaltCorrectionType.SCHILDKRAUT, 0.0);

        TmResult santalucia = OligoTm.oligotm(sequence, 50.0, 50.0, 0.0, 0.0,
                                               0.0, 0.6, 0.0,
                                               TmMethod.SANTALUCIA_AUTO,
                                               SaltCorrectionType.SANTALUCIA, 0.0);

        TmResult owczarzy = OligoTm.oligotm(sequence, 50.0, 50.0, 0.0, 0.0,
                                             0.0, 0.6, 0.0,
                                             TmMethod.SANTALUCIA_AUTO,
                                             SaltCorrectionType.OWCZARZY, 0.0);

        // The three temperatures are printed but never compared with each other; only their
        // validity decides the verdict.
        if (!schildkraut.isValid() || !santalucia.isValid() || !owczarzy.isValid()) {
            fail("SaltCorrections", "All salt correction methods should work");
            return;
        }

        System.out.printf("  Schildkraut: Tm = %.2f°C%n", schildkraut.tm);
        System.out.printf("  SantaLucia:  Tm = %.2f°C%n", santalucia.tm);
        System.out.printf("  Owczarzy:    Tm = %.2f°C%n", owczarzy.tm);

        pass("SaltCorrections");
    }
}
