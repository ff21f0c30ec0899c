/*
 * Calls OligoTm.oligotm directly for two primer sequences with one fixed set of reaction
 * conditions. It compares the returned Tm, and a GC percentage computed locally, against expected
 * values. testPrimer prints the parameters, the results and a pass/fail status for each. Nothing
 * is counted or returned, so a failure shows up only in the printed output.
 */
package org.qualetec.verification;

import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;
import org.qualetec.oligotm.TmResult;

/**
 * Direct OligoTm verification test
 * 直接调用 OligoTm.oligotm() 进行测试（不依赖 PrimerTask）
 */
public class DirectOligoTmTest {

    /**
     * The two calls are independent, and neither one stops the other from running.
     */
    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  Direct OligoTm Test");
        System.out.println("  Calling OligoTm.oligotm() directly");
        System.out.println("=================================================\n");

        // Test two primers against expected C results
        testPrimer("LEFT_0", "TCCTACAGCTGTGGGAAAATG", 60.118, 47.619);
        testPrimer("RIGHT_0", "CAGTGTGTACATGGCGGC", 59.685, 61.111);

        System.out.println("\n=================================================");
        System.out.println("  Test Complete");
        System.out.println("=================================================");
    }

    /**
     * Both expected values are passed in by the caller. Only the Tm depends on OligoTm, because GC
     * is computed by calculateGC in this class.
     */
    private static void testPrimer(String name, String seq, double expectedTm, double expectedGc) {
        System.out.println("Testing " + name + " primer:");
        System.out.println("  Sequence: " + seq);
        System.out.println("  Length: " + seq.length());

        // OligoTm parameters
        double dnaConc = 50.0;              // PRIMER_DNA_CONC
        double saltConc = 50.0;             // PRIMER_SALT_MONOVALENT
        double divalentConc = 1.5;          // PRIMER_SALT_DIVALENT
        double dntpConc = 0.6;              // PRIMER_DNTP_CONC
        double dmsoConc = 0.0;              // PRIMER_DMSO_CONC
        double dmsoFact = 0.6;              // PRIMER_DMSO_FACTOR
        double formamideConc = 0.0;         // PRIMER_FORMAMIDE_CONC
        // The method and correction are fixed here instead of taken from arguments, so every
        // primer is tested under the same model.
        TmMethod tmMethod = TmMethod.SANTALUCIA_AUTO;  // PRIMER_TM_FORMULA=1
        SaltCorrectionType saltCorrection = SaltCorrectionType.SANTALUCIA;  // PRIMER_SALT_CORRECTIONS=1
        double annealingTemp = -10.0;       // PRIMER_ANNEALING_TEMP

        System.out.println("\n  Parameters:");
        System.out.println("    DNA concentration: " + dnaConc + " nM");
        System.out.println("    Monovalent salt: " + saltConc + " mM");
        System.out.println("    Divalent salt: " + divalentConc + " mM");
        System.out.println("    dNTP: " + dntpConc + " mM");
        System.out.println("    DMSO: " + dmsoConc + "%");
        System.out.println("    DMSO factor: " + dmsoFact);
        System.out.println("    Formamide: " + formamideConc + " mol/L");
        System.out.println("    Tm method: " + tmMethod);
        System.out.println("    Salt correction: " + saltCorrection);
        System.out.println("    Annealing temp: " + annealingTemp);

        // Call OligoTm directly
        TmResult result = OligoTm.oligotm(
            seq,
            dnaConc,
            saltConc,
            divalentConc,
            dntpConc,
            dmsoConc,
            dmsoFact,
            formamideConc,
            tmMethod,
            saltCorrection,
            annealingTemp
        );

        // Calculate GC content
        double gcPercent = calculateGC(seq);

        // Compare with expected
        double tmError = Math.abs(result.tm - expectedTm);
        // GC is compared in percent, so an error of 0.01 means one hundredth of a percentage
        // point.
        double gcError = Math.abs(gcPercent - expectedGc);

        System.out.println("\n  Results:");
        System.out.println("    Java Tm: " + String.format("%.3f", result.tm) + "°C");
        System.out.println("    C expected: " + String.format("%.3f", expectedTm) + "°C");
        System.out.println("    Tm error: " + String.format("%.3f", tmError) + "°C");

        System.out.println("\n    Java GC%: " + String.format("%.3f", gcPercent) + "%");
        System.out.println("    C expected: " + String.format("%.3f", expectedGc) + "%");
        System.out.println("    GC error: " + String.format("%.3f", gcError) + "%");

        // The check is strictly less than 0.01, while CVsJavaVerificationTest accepts an error
        // equal to its 0.01 tolerance.
        boolean tmPass = tmError < 0.01;
        boolean gcPass = gcError < 0.01;

        System.out.println("\n  Status:");
        System.out.println("    Tm: " + (tmPass ? "✅ PASS" : "❌ FAIL"));
        System.out.println("    GC: " + (gcPass ? "✅ PASS" : "❌ FAIL"));

        // The diagnostic text appears only for a Tm failure. A GC failure shows only as FAIL in
        // the status lines.
        if (!tmPass) {
            System.out.println("\n  ⚠️  WARNING: Direct oligotm call produces wrong Tm!");
            System.out.println("  This contradicts previous OligoTm verification (25/25 tests passed).");
            System.out.println("  Possible causes:");
            System.out.println("  1. Different test conditions (need to check what parameters");
            System.out.println("     were used in previous verification)");
            System.out.println("  2. Bug in OligoTm that previous tests didn't catch");
            System.out.println("  3. Parameter interpretation difference");
        }

        System.out.println();
    }

    private static double calculateGC(String seq) {
        // Returning early avoids dividing by a zero length below.
        if (seq == null || seq.isEmpty()) {
            return 0.0;
        }

        int gcCount = 0;
        // Uppercasing lets lowercase g and c count. Any other character still counts toward the
        // length.
        String upperSeq = seq.toUpperCase();
        for (int i = 0; i < upperSeq.length(); i++) {
            char c = upperSeq.charAt(i);
            if (c == 'G' || c == 'C') {
                gcCount++;
            }
        }

        // For TCCTACAGCTGTGGGAAAATG, 4 C plus 6 G over 21 bases gives 100 * 10 / 21 = 47.619. For
        // CAGTGTGTACATGGCGGC, 11 of 18 gives 61.111, which matches both expected values.
        return 100.0 * gcCount / seq.length();
    }
}
