/*
 * Runs Dpal.align on fixed sequence pairs under four alignment modes and checks each score against
 * an expected value. runAllTests feeds rows to test. test builds DpalArgs from the flag character,
 * divides the returned score by 100, compares it with the expected value, and updates the static
 * counters that main summarises.
 */
package org.qualetec.verification;

import org.qualetec.dpal.Dpal;
import org.qualetec.dpal.DpalArgs;
import org.qualetec.dpal.DpalResults;
import org.qualetec.dpal.DpalScoringMatrix;

/**
 * Verification test comparing Java Dpal (local/global alignment) against C (dpal).
 *
 * Test data is based on the actual regression tests from primer3/test/dpal_input
 */
public class DpalVerificationTest {

    /**
     * These counters are static and shared by every test call, and they are never reset.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;

    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification Test - Dpal");
        System.out.println("  Data source: primer3/test/dpal_input");
        System.out.println("=================================================\n");

        runAllTests();

        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " ✅");
        System.out.println("Failed:       " + failedTests + " ❌");
        System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));

        if (failedTests == 0) {
            System.out.println("\n🎉 All tests PASSED! Java Dpal matches C implementation.");
        } else {
            System.out.println("\n⚠️  Some tests failed. Review discrepancies above.");
        }
    }

    private static void runAllTests() {
        // Test data from primer3/test/dpal_input
        // Format: seq1, seq2, flag, expected_score
        // Flags: 'l' = LOCAL, 'e' = GLOBAL_END, 'g' = GLOBAL, 'L' = LOCAL_END (maxgap=1)

        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAA", 'l', 14.0);
        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAA", 'e', 12.0);
        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAA", 'g', 12.0);
        test("AAAACCCGCTTTGCTAGCTACG", "AACCCGCTTGCTAGCAAAAAAAA", 'L', 12.0);
        test("AAACACACACACACACT", "TGGGGGTGTTGGGGTTGTGG", 'l', 1.0);
        test("AAACACACACACACACT", "TGGGGGTGTTGGGGTTGTGG", 'e', 1.0);
        test("AAACACACACACACACT", "TGGGGGTGTTGGGGTTGTGG", 'g', 1.0);
        test("AAACACACACACACACT", "TGGGGGTGTTGGGGTTGTGG", 'L', 1.0);
        test("AAACGATCGTAGCGTTTCAGTCT", "AGTCTCTCTCTCTCTCTCTC", 'l', 5.0);
        test("AAACGATCGTAGCGTTTCAGTCT", "AGTCTCTCTCTCTCTCTCTC", 'e', 5.0);
        test("AAACGATCGTAGCGTTTCAGTCT", "AGTCTCTCTCTCTCTCTCTC", 'g', 5.0);
        test("AAACGATCGTAGCGTTTCAGTCT", "AGTCTCTCTCTCTCTCTCTC", 'L', 5.0);
        test("ACGCCGTTGCGCGCTGCTGCG", "TTTTTTTTTTTTTTTTTTA", 'l', 2.0);
        // Expected scores can be negative for the end and global modes, so the check uses only the
        // absolute difference.
        test("ACGCCGTTGCGCGCTGCTGCG", "TTTTTTTTTTTTTTTTTTA", 'e', -1.0);
        test("ACGCCGTTGCGCGCTGCTGCG", "TTTTTTTTTTTTTTTTTTA", 'g', 1.0);
        test("ACGCCGTTGCGCGCTGCTGCG", "TTTTTTTTTTTTTTTTTTA", 'L', 0.0);
        test("TTTTTTTTTTATTTTTTTTT", "GGGGGGGGGAGGGGGGGGG", 'l', 1.0);
        test("TTTTTTTTTTATTTTTTTTT", "GGGGGGGGGAGGGGGGGGG", 'e', -1.0);
        test("TTTTTTTTTTATTTTTTTTT", "GGGGGGGGGAGGGGGGGGG", 'g', -1.0);
        test("TTTTTTTTTTATTTTTTTTT", "GGGGGGGGGAGGGGGGGGG", 'L', 0.0);
        test("AACCGGGTCTTTTTTTAACC", "AACCTTAAAAAAAAACCGG", 'l', 6.0);
        test("AACCGGGTCTTTTTTTAACC", "AACCTTAAAAAAAAACCGG", 'e', 4.0);
        test("AACCGGGTCTTTTTTTAACC", "AACCTTAAAAAAAAACCGG", 'g', 6.0);
        test("AACCGGGTCTTTTTTTAACC", "AACCTTAAAAAAAAACCGG", 'L', 4.0);
        test("AAACGATCGATTTT", "AAACGATCGACCCC", 'l', 10.0);
        test("AAACGATCGATTTT", "AAACGATCGACCCC", 'e', 6.0);
        test("AAACGATCGATTTT", "AAACGATCGACCCC", 'g', 6.0);
        test("AAACGATCGATTTT", "AAACGATCGACCCC", 'L', 6.0);
        test("AAAAAAAAAAAAAAAT", "CCCCCCCCCCCCCT", 'l', 1.0);
        test("AAAAAAAAAAAAAAAT", "CCCCCCCCCCCCCT", 'e', -1.0);
    }

    /**
     * The flag selects the mode through createDpalArgs. An unknown flag throws there, before the
     * counter increment takes effect on any output.
     */
    private static void test(String seq1, String seq2, char flag, double expectedScore) {
        totalTests++;

        // Convert flag character to DpalArgs
        DpalArgs args = createDpalArgs(flag);

        // Run alignment
        DpalResults result = Dpal.align(seq1, seq2, args);

        // Convert Java score (×100 integer) to C score (decimal)
        double javaScore = result.getScore();
        // For example, a raw score of 1400 becomes 14.0, which matches the first local row.
        double javaScoreNormalized = javaScore / 100.0;

        // Compare
        double error = Math.abs(javaScoreNormalized - expectedScore);
        boolean passed = error < 0.01;

        if (passed) {
            passedTests++;
            // Dots are printed only for passing cases, one per pass. The count line needs
            // totalTests to be a multiple of 50, which the 30 rows here never reach.
            System.out.print(".");
            if (totalTests % 50 == 0) {
                System.out.println(" " + totalTests);
            }
        } else {
            // On failure, the align end positions are printed as well, to show where the alignment
            // stopped.
            failedTests++;
            System.out.println("\n❌ FAILED:");
            System.out.println("   Seq1: " + seq1);
            System.out.println("   Seq2: " + seq2);
            System.out.println("   Flag: " + flag + " (" + getFlagName(flag) + ")");
            System.out.println("   Expected: " + expectedScore);
            System.out.println("   Got (raw): " + javaScore);
            System.out.println("   Got (/100): " + String.format("%.2f", javaScoreNormalized));
            System.out.println("   Error:    " + String.format("%.2f", error));
            System.out.println("   AlignEnd1: " + result.getAlignEnd1());
            System.out.println("   AlignEnd2: " + result.getAlignEnd2());
        }
    }

    /**
     * Create DpalArgs based on flag character
     *
     * Flags:
     *   'l' = LOCAL (0)
     *   'e' = GLOBAL_END (1)
     *   'g' = GLOBAL (2)
     *   'L' = LOCAL_END (3), maxgap=1
     */
    private static DpalArgs createDpalArgs(char flag) {
        // Every mode uses the same scoring matrix.
        int[][] matrix = DpalScoringMatrix.NTDPAL_MATRIX;

        // Gap penalties
        int gap = -100;
        // Both gap penalties are -100 in every mode. Only 'L' changes maxGap, from 3 to 1.
        int gapl = -100;
        int maxGap = 3;

        int dpalFlag;
        // The switch is case-sensitive, so 'l' and 'L' select different modes.
        switch (flag) {
            case 'l':
                // -l: -local
                dpalFlag = 0;
                break;
            case 'e':
                // -e: -end
                dpalFlag = 1;
                break;
            case 'g':
                // -g: -global
                dpalFlag = 2;
                break;
            case 'L':
                // -L: -local -end (maxgap=1)
                dpalFlag = 3;
                maxGap = 1;
                break;
            default:
                throw new IllegalArgumentException("Unknown flag: " + flag);
        }

        // The arguments are passed in the order mode, gap, gapl, maxGap, matrix.
        return new DpalArgs(dpalFlag, gap, gapl, maxGap, matrix);
    }

    /**
     * This is called only from the failure output of test. Any flag that reaches it has already
     * passed createDpalArgs, so UNKNOWN does not appear from that path.
     */
    private static String getFlagName(char flag) {
        switch (flag) {
            case 'l': return "LOCAL";
            case 'e': return "GLOBAL_END";
            case 'g': return "GLOBAL";
            case 'L': return "LOCAL_END (maxgap=1)";
            default: return "UNKNOWN";
        }
    }
}
