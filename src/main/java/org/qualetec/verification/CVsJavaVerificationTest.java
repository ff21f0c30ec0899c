/*
 * Checks the Java melting-temperature calculation against a fixed table of expected values and
 * prints a pass/fail summary. main calls runAllTests once, and runAllTests calls test for each
 * row. test turns the integer model and salt codes into enums, calls OligoTm.oligotm with fixed
 * values for the remaining arguments, and updates the static counters and the running maximum
 * error that main prints at the end.
 */
package org.qualetec.verification;

import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;
import org.qualetec.oligotm.TmResult;

/**
 * Verification test comparing Java OligoTm implementation against C (oligotm).
 *
 * Test data is based on the actual regression tests from primer3/test/oligotm.txt
 */
public class CVsJavaVerificationTest {

    /**
     * Used as an inclusive bound: a case passes when the absolute difference is less than or equal
     * to this value.
     */
    private static final double TM_TOLERANCE = 0.01;  // 0.01°C tolerance
    /**
     * These static counters are shared by every test call and are never reset, so running main
     * twice in one JVM would add to the earlier totals.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;

    /**
     * Starts at zero, so the case text is set only when some error is strictly above zero.
     */
    private static double maxError = 0.0;
    private static String maxErrorCase = "";

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification Test - OligoTm");
        System.out.println("  Data source: primer3/test/oligotm.txt");
        System.out.println("=================================================\n");

        runAllTests();

        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " ✅");
        System.out.println("Failed:       " + failedTests + " ❌");
        System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));
        System.out.println("\nMax error:    " + String.format("%.6f°C", maxError));
        System.out.println("Max error at: " + maxErrorCase);

        if (failedTests == 0) {
            System.out.println("\n🎉 All tests PASSED! Java matches C implementation.");
        } else {
            System.out.println("\n⚠️  Some tests failed. Review discrepancies above.");
        }
    }

    private static void runAllTests() {
        // Test cases from primer3/test/oligotm.txt
        // Format: sequence, tm_model, salt_correction, monovalent, divalent, dntp, out_tm

        test("AAGGCGAGTCAGGCTCAGTG", 1, 2, 5.0, 1.5, 0.0, 63.257974);
        // With model 1 and correction 2, the expected Tm is the same for monovalent 5.0 and 0.0,
        // but it drops at 10.0.
        test("AAGGCGAGTCAGGCTCAGTG", 1, 2, 0.0, 1.5, 0.0, 63.257974);
        test("AAGGCGAGTCAGGCTCAGTG", 1, 2, 10.0, 1.5, 0.0, 62.346915);
        test("AAAGAAAGACCCAGTGATATGCTGTCT", 0, 0, 50.0, 0.0, 0.0, 63.684650);
        test("ACAACCCAGGCCCTGTGGAC", 0, 0, 50.0, 0.0, 0.8, 66.783376);
        test("ACTGGGATGACAGCAAGGCCC", 0, 0, 50.0, 0.0, 1.0, 67.947254);
        test("ACTTTCCTGTTGGACAAGCCCTTT", 0, 0, 50.0, 0.0, 10.0, 65.349952);
        test("AGCCTGGCCAACATGGTGAA", 0, 0, 50.0, 1.0, 0.0, 74.932401);
        test("AGGCTGAGGCGGGAGAATCA", 0, 0, 50.0, 1.0, 0.8, 71.934895);
        test("ATCTTGCCCGCCTCCACTTC", 0, 0, 50.0, 1.0, 1.0, 65.948961);
        test("GAAACCTCACCCGGAGCCAGTA", 1, 0, 50.0, 0.0, 2.0, 51.910898);
        test("GATCCTCGGGCAGGCAGTTG", 1, 0, 50.0, 1.0, 0.0, 59.683669);
        test("GCAAGACAAAGGCATGCTTACAAGA", 1, 0, 50.0, 1.5, 1.0, 57.513748);
        test("GCAGCCTGGACATAGCCCTGTA", 1, 1, 50.0, 0.0, 0.0, 58.108426);
        test("GCGACCCAAGCGAGTTACCA", 1, 1, 50.0, 1.0, 0.0, 62.957534);
        test("GAAACCTCACCCGGAGCCAGTA", 2, 0, 50.0, 0.0, 2.0, 51.889195);
        test("GATCCTCGGGCAGGCAGTTG", 2, 0, 50.0, 1.0, 0.0, 59.632470);
        test("GCAAGACAAAGGCATGCTTACAAGA", 2, 0, 50.0, 1.5, 1.0, 57.546566);
        test("GCAGCCTGGACATAGCCCTGTA", 2, 1, 50.0, 0.0, 0.0, 58.044193);
        test("GCGACCCAAGCGAGTTACCA", 2, 1, 50.0, 1.0, 0.0, 62.897052);
        test("AAGGCGAGTCAGGCTCAGTG", 1, 2, 5.5, 1.5, 0.0, 63.257974);
        test("AAGGCGAGTCAGGCTCAGTG", 1, 2, 0.5, 1.5, 0.0, 63.257974);
        test("AAGGCGAGTCAGGCTCAGTG", 2, 2, 10.5, 1.5, 0.0, 62.270853);
        test("AAGGCGAGTCAGGCTCAGTG", 2, 2, 5.5, 1.5, 0.0, 63.207179);
        test("AAGGCGAGTCAGGCTCAGTG", 2, 2, 0.5, 1.5, 0.0, 63.207179);
    }

    private static void test(String seq, int tmModel, int saltCorrection,
                            double saltConc, double divalentConc, double dntpConc, double expectedTm) {
        totalTests++;

        // Convert to Java types
        TmMethod method = convertTmModel(tmModel);
        SaltCorrectionType correction = convertSaltCorrection(saltCorrection);

        // Calculate Tm
        TmResult result = OligoTm.oligotm(
            seq, 50.0, saltConc, divalentConc, dntpConc, 0.0, 0.6, 0.0, method, correction, 0.0
        );

        // The fixed arguments follow the order labelled in DirectOligoTmTest: DNA 50, DMSO 0, DMSO
        // factor 0.6, formamide 0 and annealing temperature 0.0. Only the sequence, the salts,
        // dNTP, the method and the correction vary by row.
        double javaTm = result.tm;

        // Compare
        double error = Math.abs(javaTm - expectedTm);
        // For example, an expected 63.257974 with a result of 63.267 gives an error of 0.009026,
        // which passes.
        boolean passed = error <= TM_TOLERANCE;

        if (passed) {
            passedTests++;
        } else {
            failedTests++;
            System.out.println("❌ FAILED:");
            System.out.println("   Sequence: " + seq);
            System.out.println("   Method: " + method + ", Salt: " + correction);
            System.out.println("   Expected: " + String.format("%.6f°C", expectedTm));
            System.out.println("   Got:      " + String.format("%.6f°C", javaTm));
            System.out.println("   Error:    " + String.format("%.6f°C", error));
            System.out.println();
        }

        // Track max error
        if (error > maxError) {
            // Because the comparison is strict, when errors tie the first case that reached the
            // maximum stays recorded.
            maxError = error;
            maxErrorCase = seq + " (" + method + ", " + correction + ")";
        }

        // Progress indicator
        if (totalTests % 5 == 0) {
            // A dot is printed after every fifth test, and the count after every fiftieth. With
            // the 25 rows here, that gives five dots and no count line.
            System.out.print(".");
            if (totalTests % 50 == 0) {
                System.out.println(" " + totalTests);
            }
        }
    }

    /**
     * Convert tm_model integer to TmMethod enum:
     * 0 = BRESLAUER_AUTO
     * 1 = SANTALUCIA_AUTO
     * 2 = SANTALUCIA_2004
     */
    private static TmMethod convertTmModel(int model) {
        // An unknown code throws, and nothing catches the exception, so one bad row stops the
        // whole run before the summary.
        return switch (model) {
            case 0 -> TmMethod.BRESLAUER_AUTO;
            case 1 -> TmMethod.SANTALUCIA_AUTO;
            case 2 -> TmMethod.SANTALUCIA_2004;
            default -> throw new IllegalArgumentException("Unknown Tm model: " + model);
        };
    }

    /**
     * Convert salt_correction integer to SaltCorrectionType enum:
     * 0 = SCHILDKRAUT
     * 1 = SANTALUCIA
     * 2 = OWCZARZY
     */
    private static SaltCorrectionType convertSaltCorrection(int correction) {
        // This is case-for-case the same pattern as convertTmModel, so an unknown code also ends
        // the run.
        return switch (correction) {
            case 0 -> SaltCorrectionType.SCHILDKRAUT;
            case 1 -> SaltCorrectionType.SANTALUCIA;
            case 2 -> SaltCorrectionType.OWCZARZY;
            default -> throw new IllegalArgumentException("Unknown salt correction: " + correction);
        };
    }
}
