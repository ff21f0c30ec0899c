/*
 * Runs a fixed set of hairpin cases through ThermalAlignmentAPI.calculateHairpin and compares each
 * free energy with a reference value from the C implementation. main calls runAllTests, which
 * passes each sequence and its expected dG to test. test builds the conditions, computes the error
 * and updates the static counters and maxError, and main prints these as a summary once all cases
 * have run. The counters start at zero once per JVM and are never reset, so calling main twice in
 * one JVM would add to the earlier totals.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Complete verification test for Hairpin algorithm matching C implementation from thal_batch_hairpin_* files.
 * 
 * All test cases extracted from primer3/test/thal_batch_hairpin_*
 */
public class HairpinVerificationTest {

    /**
     * Static tallies that only test updates and main reads afterwards, so the summary counts
     * exactly the calls made by runAllTests.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;
    /**
     * Largest absolute difference seen so far in cal/mol; it starts at 0, so the first case with
     * any nonzero error replaces it.
     */
    private static double maxError = 0.0;
    
    /**
     * Absolute tolerance in the same cal/mol units as ThermalResults.dg: a result of -5011.50
     * against -5011.14 differs by 0.36 and passes, while -5011.70 differs by 0.56 and fails.
     */
    private static final double DG_TOLERANCE = 0.5; // \u00b10.5 cal/mol

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification Test - Hairpin (Thal)");
        System.out.println("  Data source: primer3/test/thal_batch_hairpin_*");
        System.out.println("=================================================\n");

        runAllTests();

        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " \u2705");
        System.out.println("Failed:       " + failedTests + " \u274c");
        // The 100.0 forces floating-point division, so 8 passes out of 9 prints 88.9% rather than
        // the 0% that integer division would give.
        System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));
        System.out.println("Max error:    " + String.format("%.2f cal/mol", maxError));
        
        if (failedTests == 0) {
            System.out.println("\n\ud83c\udf89 All tests PASSED! Java Hairpin matches C implementation.");
        } else {
            System.out.println("\n\u26a0\ufe0f  Some tests failed. Review discrepancies above.");
        }
    }

    private static void runAllTests() {
        // Each call counts as its own test, so a sequence listed twice is scored twice and weighs
        // twice in the pass rate; lowercase input is passed unchanged to calculateHairpin.
        test("ccgcagtaagctgcgg", -5011.14);
        
        test("ccgcagtaagctgcgg", -5011.14);
        
        test("AAAACCCGCTTTGCTAGCTACG", -587.432);
        
        test("AACCCGCTTGCTAGCAAAAAAAA", -546.641);
        
        test("AAAACCCGCTTTGCTAGCTACG", -587.432);
        
        test("ACTGGAAAGAGGAAGGACTGGTTGGGACATCTCTATACCTTCCTCT", -4470.27);
        
        test("AGCTATCCGTATAGCA", -1647.22);
        
        test("AGCTATCCGTATAGCA", -1647.22);
        
        test("AAACGATCGTAGCGTTTCAGTCTAGTCTCTCTCTCTCTCTCTC", -1097.4);
    }

    private static void test(String sequence, double expectedDgCal) {
        totalTests++;

        // Configure arguments for hairpin calculation
        ThermalArgs args = new ThermalArgs();
        // The same fixed conditions are used for every case, and they must match those that
        // produced the expected values for the comparison to mean anything.
        args.mv = 50.0;           // 50 mM Monovalent cations [mM]
        args.dv = 0.0;            // 0 mM Divalent cations [mM] 
        args.dntp = 0.8;          // 0.8 mM dNTP [mM]
        args.dnaConc = 50.0;      // 50 nM DNA concentration [nM]
        args.temp = 37.0;         // 37\u00b0C temperature [\u00b0C]

        // Call Thal (that's what we're testing!)
        ThermalResults result = ThermalAlignmentAPI.calculateHairpin(sequence, args);
        double javaDgCal = result.dg;

        // Compare (both in cal/mol)
        double error = Math.abs(javaDgCal - expectedDgCal);
        // The boundary counts as a pass, so an error of exactly 0.5 succeeds.
        boolean passed = error <= DG_TOLERANCE;

        if (passed) {
            passedTests++;
            System.out.print(".");
            // This is checked only on a pass, so a running count is printed when the 50th, 100th,
            // … test passes, and a failure at that position prints no count.
            if (totalTests % 50 == 0) {
                System.out.println(" " + totalTests);
            }
        } else {
            failedTests++;
            System.out.println("\n\u274c FAILED:");
            System.out.println("   Sequence: " + sequence);
            System.out.println("   Expected dG: " + String.format("%.2f cal/mol", expectedDgCal));
            System.out.println("   Got dG:      " + String.format("%.2f cal/mol", javaDgCal));
            System.out.println("   Error:       " + String.format("%.2f cal/mol", error));
            // Repeats both values divided by 1000 in kcal/mol; for example, -5011.14 cal/mol
            // appears as -5.0111 kcal/mol.
            System.out.println("   (Expected: " + String.format("%.4f kcal/mol", expectedDgCal/1000.0) + 
                             ", Got: " + String.format("%.4f kcal/mol", result.dg/1000.0) + ")");
        }

        // Updated for passing and failing cases alike, so the summary shows the worst deviation
        // even when every test passes.
        if (error > maxError) {
            maxError = error;
        }
    }
}
