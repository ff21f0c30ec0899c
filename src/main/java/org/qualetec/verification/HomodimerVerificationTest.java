/*
 * Verifies homodimer free energies by calling ThermalAlignmentAPI.calculateDimer with one sequence
 * as both strands and comparing dG with reference values from the C implementation. main calls
 * runAllTests, which hands each case to test. test updates the static counters and maxError, which
 * main reads for its summary once all cases have run. The counts accumulate for the life of the
 * JVM and are never reset.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Complete verification test for Homodimer algorithm matching C implementation from thal_batch_* files.
 * 
 * All test cases extracted from primer3/test/thal_batch_* files
 */
public class HomodimerVerificationTest {

    /**
     * Static tallies that only test writes; main prints them after runAllTests returns.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;
    private static double maxError = 0.0;
    
    /**
     * Tolerance in cal/mol for |result.dg - expected|; -9227.20 against -9227.63 differs by 0.43
     * and passes.
     */
    private static final double DG_TOLERANCE = 0.5; // \u00b10.5 cal/mol

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification Test - Homodimer (Thal)");
        System.out.println("  Data source: primer3/test/thal_batch_*");
        System.out.println("=================================================\n");

        runAllTests();

        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " \u2705");
        System.out.println("Failed:       " + failedTests + " \u274c");
        // The 100.0 forces floating-point division; with 4 cases and 3 passing, this prints 75.0%.
        System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));
        System.out.println("Max error:    " + String.format("%.2f cal/mol", maxError));
        
        if (failedTests == 0) {
            System.out.println("\n\ud83c\udf89 All tests PASSED! Java Homodimer matches C implementation.");
        } else {
            System.out.println("\n\u26a0\ufe0f  Some tests failed. Review discrepancies above.");
        }
    }

    private static void runAllTests() {
        // The lowercase sequence is passed unchanged, and any case handling is left to
        // calculateDimer.
        test("ccgcagtaagctgcgg", -9227.63);
        test("ACTGGAAAGAGGAAGGACTGGTTGGGACATCTCTATACCTTCCTCT", -5006.55);
        test("AGCTATCCGTATAGCA", -5177.14);
        test("AAACGATCGTAGCGTTTCAGTCTAGTCTCTCTCTCTCTCTCTC", -7346.3);
    }

    /**
     * Scores a self-dimer by passing the same sequence to calculateDimer as both strands.
     */
    private static void test(String sequence, double expectedDgCal) {
        totalTests++;

        // Configure arguments for homodimer calculation
        ThermalArgs args = new ThermalArgs();
        // These conditions match those of the hairpin and heterodimer runners and must match the
        // conditions behind the expected values.
        args.mv = 50.0;           // 50 mM Monovalent cations [mM]
        args.dv = 0.0;            // 0 mM Divalent cations [mM] 
        args.dntp = 0.8;          // 0.8 mM dNTP [mM]
        args.dnaConc = 50.0;      // 50 nM DNA concentration [nM]
        args.temp = 37.0;         // 37\u00b0C temperature [\u00b0C]

        // Call Thal (that's what we're testing!)
        ThermalResults result = ThermalAlignmentAPI.calculateDimer(sequence, sequence, args);

        // Compare (both in cal/mol)
        double error = Math.abs(result.dg - expectedDgCal);
        // Recorded before the pass check, so maxError reflects the worst case whether or not it
        // passed.
        if (error > maxError) {
            maxError = error;
        }

        // The boundary is inclusive, so an error of exactly 0.5 passes.
        boolean passed = error <= DG_TOLERANCE;

        if (passed) {
            passedTests++;
            System.out.print(".");
        } else {
            failedTests++;
            System.out.println("\n\u274c FAILED:");
            System.out.println("   Sequence: " + sequence);
            System.out.println("   Expected dG: " + String.format("%.2f cal/mol", expectedDgCal));
            System.out.println("   Got dG:      " + String.format("%.2f cal/mol", result.dg));
            System.out.println("   Error:       " + String.format("%.2f cal/mol", error));
            // Also shows both values divided by 1000; for example, -7346.3 cal/mol is -7.3463
            // kcal/mol.
            System.out.println("   (Expected: " + String.format("%.4f kcal/mol", expectedDgCal/1000.0) + 
                             ", Got: " + String.format("%.4f kcal/mol", result.dg/1000.0) + ")");
        }
    }
}
