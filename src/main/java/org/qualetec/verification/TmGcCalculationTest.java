/*
 * Checks GC percentage and melting temperature for two fixed primer sequences against stored
 * expected values and prints the comparison. main runs the two primer cases in turn; each supplies
 * a sequence and its expected figures to testPrimer. testPrimer computes GC locally with
 * calculateGC and Tm through OligoTm.oligotm, using a default OligoArgs and
 * P3GlobalSettings.forPcrPrimers(). It then prints each difference and a match or mismatch line,
 * using a tolerance of 0.01.
 */
package org.qualetec.verification;

import org.qualetec.libprimer3.OligoArgs;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.TmResult;

/**
 * Verify Tm and GC% calculations against C version results
 * Tests with exact parameters used in PrimerGeneration
 */
public class TmGcCalculationTest {

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  Tm and GC% Calculation Verification");
        System.out.println("  Using PrimerGeneration default parameters");
        System.out.println("=================================================\n");

        // Test LEFT_0 primer
        testLeftPrimer0();

        // Test RIGHT_0 primer
        testRightPrimer0();

        System.out.println("\n=================================================");
        System.out.println("  Analysis Complete");
        System.out.println("=================================================");
    }

    private static void testLeftPrimer0() {
        System.out.println("Test 1: LEFT_0 Primer");
        System.out.println("---------------------");

        String seq = "TCCTACAGCTGTGGGAAAATG";
        double expectedTm = 60.118;
        // The sequence has 21 bases, of which 10 are G or C, so the expected GC is 100 × 10 / 21 =
        // 47.619.
        double expectedGc = 47.619;

        testPrimer(seq, expectedTm, expectedGc);
    }

    private static void testRightPrimer0() {
        System.out.println("\n\nTest 2: RIGHT_0 Primer");
        System.out.println("----------------------");

        String seq = "CAGTGTGTACATGGCGGC";
        double expectedTm = 59.685;
        // The sequence has 18 bases, of which 11 are G or C (7 G and 4 C), so the expected GC is
        // 100 × 11 / 18 = 61.111.
        double expectedGc = 61.111;

        testPrimer(seq, expectedTm, expectedGc);
    }

    private static void testPrimer(String seq, double expectedTm, double expectedGc) {
        System.out.println("  Sequence: " + seq);
        System.out.println("  Length: " + seq.length());

        // Calculate GC%
        double gcPercent = calculateGC(seq);
        System.out.println("\n  GC% Calculation:");
        System.out.println("    Java GC%: " + String.format("%.3f", gcPercent) + "%");
        System.out.println("    C expected: " + String.format("%.3f", expectedGc) + "%");
        System.out.println("    Difference: " + String.format("%.3f", Math.abs(gcPercent - expectedGc)) + "%");

        System.out.println("\n  Tm Calculation:");

        // Calculate Tm with PrimerGeneration parameters
        // Based on P3GlobalSettings and OligoArgs defaults
        P3GlobalSettings globalSettings = P3GlobalSettings.forPcrPrimers();
        OligoArgs oligoArgs = new OligoArgs();
        
        System.out.println("    Parameters (from OligoArgs + P3GlobalSettings):");
        System.out.println("      DNA concentration: " + oligoArgs.dnaConc + " nM");
        System.out.println("      Salt (monovalent): " + oligoArgs.saltConc + " mM");
        System.out.println("      Divalent (Mg2+): " + oligoArgs.divalentConc + " mM");
        System.out.println("      dNTP: " + oligoArgs.dntpConc + " mM");
        System.out.println("      DMSO: " + oligoArgs.dmsoConc + "%");
        System.out.println("      DMSO factor: " + oligoArgs.dmsoFact);
        System.out.println("      Formamide: " + oligoArgs.formamideConc + " mol/L");
        System.out.println("      Tm method: " + globalSettings.tmMethod);
        System.out.println("      Salt correction: " + oligoArgs.saltCorrectionMethod);
        System.out.println("      Annealing temp: " + globalSettings.annealingTemp);
        
        // Use the actual oligotm library with proper parameters
        TmResult result = OligoTm.oligotm(
            seq,
            oligoArgs.dnaConc,           // DNA concentration (nM)
            oligoArgs.saltConc,          // Salt concentration (mM)
            oligoArgs.divalentConc,      // Divalent concentration (mM)
            oligoArgs.dntpConc,          // dNTP concentration (mM)
            oligoArgs.dmsoConc,          // DMSO concentration (%)
            oligoArgs.dmsoFact,          // DMSO factor
            oligoArgs.formamideConc,     // Formamide concentration (mol/L)
            globalSettings.tmMethod,     // Tm method
            oligoArgs.saltCorrectionMethod,  // Salt correction
            globalSettings.annealingTemp // Annealing temperature
        );
        
        // Only the tm field of the result is used; any other fields of TmResult are ignored here.
        double tm = result.tm;

        System.out.println("\n    Results:");
        System.out.println("      Java Tm: " + String.format("%.3f", tm) + "°C");
        System.out.println("      C expected: " + String.format("%.3f", expectedTm) + "°C");
        System.out.println("      Difference: " + String.format("%.3f", Math.abs(tm - expectedTm)) + "°C");

        // Check if values match (within 0.01 tolerance)
        if (Math.abs(tm - expectedTm) < 0.01) {
            System.out.println("      ✅ Tm MATCH");
        } else {
            System.out.println("      ❌ Tm MISMATCH");
        }

        if (Math.abs(gcPercent - expectedGc) < 0.01) {
            System.out.println("      ✅ GC MATCH");
        } else {
            System.out.println("      ❌ GC MISMATCH");
        }
    }

    /**
     * Calculate GC percentage
     * Formula: GC% = (G+C)/length × 100
     */
    private static double calculateGC(String seq) {
        // A null or empty sequence returns 0.0, so the division below never divides by zero.
        if (seq == null || seq.isEmpty()) {
            return 0.0;
        }

        int gcCount = 0;
        // Uppercasing lets lowercase g and c count as well; any other character counts toward the
        // length but not toward GC.
        String upperSeq = seq.toUpperCase();

        for (int i = 0; i < upperSeq.length(); i++) {
            char c = upperSeq.charAt(i);
            if (c == 'G' || c == 'C') {
                gcCount++;
            }
        }

        // Writing 100.0 first forces floating-point division. For example, 10 GC bases in 21 give
        // 1000.0 / 21 = 47.619, whereas integer division would truncate the result.
        return 100.0 * gcCount / seq.length();
    }

}
