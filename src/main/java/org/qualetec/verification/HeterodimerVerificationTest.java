/*
 * Checks two-strand dimer energies from ThermalAlignmentAPI.calculateDimer against reference dG
 * values from the C implementation. main runs runAllTests, which sends each sequence pair and its
 * expected value to test. test tallies the outcome in static counters shared with main, which
 * prints totals, the pass rate and the largest error once all cases have run. The counters are
 * static and never reset within a JVM.
 */
package org.qualetec.verification;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;

/**
 * Complete verification test for Heterodimer algorithm matching C implementation from thal_batch_* files.
 * 
 * All test cases extracted from primer3/test/thal_batch_* files
 */
public class HeterodimerVerificationTest {

    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;
    private static double maxError = 0.0;
    
    /**
     * Absolute tolerance in cal/mol, compared against |result.dg - expected|; for example,
     * -7752.90 against -7752.52 gives 0.38 and passes.
     */
    private static final double DG_TOLERANCE = 0.5; // \u00b10.5 cal/mol

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification Test - Heterodimer (Thal)");
        System.out.println("  Data source: primer3/test/thal_batch_*");
        System.out.println("=================================================\n");

        runAllTests();

        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " \u2705");
        System.out.println("Failed:       " + failedTests + " \u274c");
        // The 100.0 makes the division floating-point, so 3 passes out of 4 prints 75.0%.
        System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));
        System.out.println("Max error:    " + String.format("%.2f cal/mol", maxError));
        
        if (failedTests == 0) {
            System.out.println("\n\ud83c\udf89 All tests PASSED! Java Heterodimer matches C implementation.");
        } else {
            System.out.println("\n\u26a0\ufe0f  Some tests failed. Review discrepancies above.");
        }
    }

    private static void runAllTests() {
        // These two cases share seq1 and the start of seq2 and expect the same -7752.52 cal/mol,
        // so the much longer second seq2 must not change the reported dG.
        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAA", -7752.52);
        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAAAACCCGCTTGCTAGCAAAAAAAAAACCCGCTTGCTAGCAAAAAAAAAACCCGCTTGCTAGCAAAAAAAAAACCCGCTTGCTAGCAA", -7752.52);
        test("GCGCAATTGCGC", "ATGCATGCATGC", -2372.7);
        test("ACGTACGTACGT", "GCGCGCGCGCGC", -1688.23);
    }

    /**
     * seq1 and seq2 are passed to calculateDimer in the given order and echoed in that order when
     * a case fails.
     */
    private static void test(String seq1, String seq2, double expectedDgCal) {
        totalTests++;

        // Configure arguments for heterodimer calculation
        ThermalArgs args = new ThermalArgs();
        // Fixed conditions for every pair, which must match those used to produce the expected
        // values.
        args.mv = 50.0;           // 50 mM Monovalent cations [mM]
        args.dv = 0.0;            // 0 mM Divalent cations [mM] 
        args.dntp = 0.8;          // 0.8 mM dNTP [mM]
        args.dnaConc = 50.0;      // 50 nM DNA concentration [nM]
        args.temp = 37.0;         // 37\u00b0C temperature [\u00b0C]

        // Call Thal (that's what we're testing!)
        ThermalResults result = ThermalAlignmentAPI.calculateDimer(seq1, seq2, args);

        // Compare (both in cal/mol)
        double error = Math.abs(result.dg - expectedDgCal);
        // maxError is updated before the pass check, so it includes failing cases as well as
        // passing ones.
        if (error > maxError) {
            maxError = error;
        }

        // An error of exactly 0.5 still counts as a pass.
        boolean passed = error <= DG_TOLERANCE;

        if (passed) {
            passedTests++;
            // A passing case prints only a dot, and this runner prints no periodic count.
            System.out.print(".");
        } else {
            failedTests++;
            System.out.println("\n\u274c FAILED:");
            System.out.println("   Seq1: " + seq1);
            System.out.println("   Seq2: " + seq2);
            System.out.println("   Expected dG: " + String.format("%.2f cal/mol", expectedDgCal));
            System.out.println("   Got dG:      " + String.format("%.2f cal/mol", result.dg));
            System.out.println("   Error:       " + String.format("%.2f cal/mol", error));
            // Restates both energies divided by 1000 as kcal/mol; for example, -2372.7 cal/mol
            // shows as -2.3727 kcal/mol.
            System.out.println("   (Expected: " + String.format("%.4f kcal/mol", expectedDgCal/1000.0) + 
                             ", Got: " + String.format("%.4f kcal/mol", result.dg/1000.0) + ")");
        }
    }
}
