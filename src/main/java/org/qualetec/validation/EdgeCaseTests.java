/*
 * Runs fixed edge-case checks against OligoTm.oligotm and Dpal.localAlign, printing each case and
 * tallying the outcome in two static counters that main reads for the summary and the exit status.
 * Each helper makes one library call and counts a pass when the value lies inside an inclusive
 * [min, max] range. An exception counts as a pass only when shouldSucceed is false. The OligoTm
 * group runs before the dpal group, and the empty-sequence dpal check is written inline rather
 * than through the helper.
 */
package org.qualetec.validation;

import org.qualetec.dpal.Dpal;
import org.qualetec.dpal.DpalResults;
import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;
import org.qualetec.oligotm.TmResult;

/**
 * Edge case and boundary condition tests for Pure Java Primer3.
 *
 * Tests unusual inputs, extreme conditions, and potential failure points
 * to ensure robust error handling and numerical stability.
 */
public class EdgeCaseTests {

    /**
     * Shared by every check and only ever incremented. Every path through each helper increments
     * exactly one of the two counters, so the summary total equals the number of cases run: 17
     * OligoTm cases plus 12 dpal cases gives 29.
     */
    private static int passCount = 0;
    private static int failCount = 0;

    public static void main(String[] args) {
        System.out.println("=".repeat(70));
        System.out.println(" Edge Case and Boundary Condition Tests");
        System.out.println("=".repeat(70));
        System.out.println();

        testOligoTmEdgeCases();
        testDpalEdgeCases();

        // Summary
        System.out.println("\n" + "=".repeat(70));
        System.out.println(" EDGE CASE TEST SUMMARY");
        System.out.println("=".repeat(70));
        System.out.printf(" Passed:  %d tests%n", passCount);
        System.out.printf(" Failed:  %d tests%n", failCount);
        System.out.printf(" Total:   %d tests%n", passCount + failCount);
        // Because every case increments one counter, the divisor is at least 1 once both groups
        // have run, so the rate never divides by zero.
        System.out.printf(" Rate:    %.1f%%%n", 100.0 * passCount / (passCount + failCount));
        System.out.println("=".repeat(70));

        // A nonzero exit reports any failed case; otherwise main returns normally and the JVM
        // exits with status 0.
        if (failCount > 0) {
            System.exit(1);
        }
    }

    private static void testOligoTmEdgeCases() {
        System.out.println("=".repeat(70));
        System.out.println(" OligoTm Edge Cases");
        System.out.println("=".repeat(70));
        System.out.println();

        // Edge Case 1: Very short sequence (3 bp)
        testOligoTmCase("Very short sequence (3bp)",
            "ATG", 50.0, 50.0, 0.0, 0.0,
            true, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

        // Edge Case 2: Homopolymer A (10 bp)
        testOligoTmCase("Homopolymer A",
            "AAAAAAAAAA", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 3: Homopolymer G (10 bp)
        testOligoTmCase("Homopolymer G",
            "GGGGGGGGGG", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 4: Homopolymer C (10 bp)
        testOligoTmCase("Homopolymer C",
            "CCCCCCCCCC", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 5: Homopolymer T (10 bp)
        testOligoTmCase("Homopolymer T",
            "TTTTTTTTTT", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 6: Alternating AT
        testOligoTmCase("Alternating AT",
            "ATATATATATAT", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 7: Alternating GC
        testOligoTmCase("Alternating GC",
            "GCGCGCGCGCGC", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 100.0);

        // Edge Case 8: Very low salt (1 mM)
        testOligoTmCase("Very low salt",
            "ATCGATCGATCG", 50.0, 1.0, 0.0, 0.0,
            true, -50.0, 150.0);

        // Edge Case 9: Very high salt (1000 mM)
        testOligoTmCase("Very high salt",
            "ATCGATCGATCG", 50.0, 1000.0, 0.0, 0.0,
            true, -50.0, 150.0);

        // Edge Case 10: Very low DNA concentration (0.1 nM)
        testOligoTmCase("Very low DNA conc",
            "ATCGATCGATCG", 0.1, 50.0, 0.0, 0.0,
            true, -50.0, 150.0);

        // Edge Case 11: Very high DNA concentration (10 μM)
        testOligoTmCase("Very high DNA conc",
            "ATCGATCGATCG", 10000.0, 50.0, 0.0, 0.0,
            true, -50.0, 150.0);

        // Edge Case 12: Mg2+ (1.5 mM)
        testOligoTmCase("With 1.5mM Mg2+",
            "ATCGATCGATCG", 50.0, 50.0, 1.5, 0.8,
            true, -50.0, 150.0);

        // Edge Case 13: Very high Mg2+ (10 mM)
        testOligoTmCase("With 10mM Mg2+",
            "ATCGATCGATCG", 50.0, 50.0, 10.0, 0.8,
            true, -50.0, 150.0);

        // Edge Case 14: 100% GC content
        testOligoTmCase("100% GC",
            "GCGCGCGCGCGCGCGC", 50.0, 50.0, 0.0, 0.0,
            true, 0.0, 150.0);

        // Edge Case 15: 100% AT content
        testOligoTmCase("100% AT",
            "ATATATATATAT", 50.0, 50.0, 0.0, 0.0,
            true, -50.0, 100.0);

        // Edge Case 16: Very long sequence (100 bp)
        String longSeq = "ATCGATCGATCG".repeat(8) + "ATCG";
        // The 12-character unit repeated 8 times gives 96 bases, and the extra "ATCG" brings the
        // sequence to 100 bp.
        testOligoTmCase("Long sequence (100bp)",
            longSeq, 50.0, 50.0, 0.0, 0.0,
            true, -50.0, 150.0);

        // Edge Case 17: Perfect palindrome
        testOligoTmCase("Perfect palindrome",
            "CGCGCGCGCGCG", 50.0, 50.0, 0.0, 0.0,
            true, -50.0, 150.0);
    }

    /**
     * The four concentrations are passed to oligotm in the order given. The range check includes
     * both minTm and maxTm, and passing infinite bounds turns a case into a check that the call
     * returns without throwing.
     */
    private static void testOligoTmCase(String testName, String seq,
                                        double dnaConc, double mvConc,
                                        double dvConc, double dntpConc,
                                        boolean shouldSucceed,
                                        double minTm, double maxTm) {
        System.out.printf("Testing: %s%n", testName);
        System.out.printf("  Sequence: %s (length=%d)%n", seq, seq.length());

        try {
            // Every argument after dntpConc is the same constant for every case, so only the
            // sequence and the four concentrations differ between cases.
            TmResult result = OligoTm.oligotm(seq, dnaConc, mvConc, dvConc, dntpConc, 0.0, 0.6, 0.0,
                TmMethod.SANTALUCIA_AUTO, SaltCorrectionType.SANTALUCIA, -1000.0);

            // With shouldSucceed false, a normal return is itself the failure, and the Tm is never
            // examined.
            if (!shouldSucceed) {
                System.out.println("  ✗ FAILED - Should have thrown exception");
                failCount++;
                return;
            }

            System.out.printf("  Tm: %.2f°C%n", result.tm);

            // A NaN Tm fails both comparisons and so counts as a failure, even when the bounds are
            // infinite.
            if (result.tm >= minTm && result.tm <= maxTm) {
                System.out.println("  ✓ PASSED");
                passCount++;
            } else {
                System.out.printf("  ✗ FAILED - Tm out of expected range [%.1f, %.1f]%n",
                    minTm, maxTm);
                failCount++;
            }

        } catch (Exception e) {
            // Any Exception is caught, including runtime ones thrown inside oligotm, and is scored
            // according to shouldSucceed. A null exception message prints as "null".
            if (shouldSucceed) {
                System.out.printf("  ✗ FAILED - Unexpected exception: %s%n", e.getMessage());
                failCount++;
            } else {
                System.out.println("  ✓ PASSED - Exception expected");
                passCount++;
            }
        }
        System.out.println();
    }

    private static void testDpalEdgeCases() {
        System.out.println("=".repeat(70));
        System.out.println(" Dpal Edge Cases");
        System.out.println("=".repeat(70));
        System.out.println();

        // Edge Case 1: Identical sequences
        testDpalCase("Identical sequences",
            "ATCGATCG", "ATCGATCG",
            true, 400.0, Double.POSITIVE_INFINITY);

        // Edge Case 2: Completely different sequences
        testDpalCase("Completely different",
            "AAAAAAAAAA", "CCCCCCCCCC",
            true, Double.NEGATIVE_INFINITY, 0.0);

        // Edge Case 3: Very short sequences (2 bp)
        testDpalCase("Very short (2bp)",
            "AT", "AT",
            true, 0.0, 500.0);

        // Edge Case 4: Very long sequences (200 bp)
        String longSeq1 = "ATCG".repeat(50);
        // Each of the two sequences is 4 × 50 = 200 bases long.
        String longSeq2 = "GCTA".repeat(50);
        // The bounds are infinite, so this case passes whenever localAlign returns a valid result
        // and does not throw.
        testDpalCase("Very long (200bp each)",
            longSeq1, longSeq2,
            true, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

        // Edge Case 5: Extreme length difference
        testDpalCase("Length mismatch (20bp vs 5bp)",
            "ATCGATCGATCGATCGATCG", "ATCGA",
            true, -1000.0, 1000.0);

        // Edge Case 6: Single base
        testDpalCase("Single base",
            "A", "T",
            true, -500.0, 500.0);

        // Edge Case 7: All same palindromic
        testDpalCase("Palindromic",
            "CGCGCGCG", "CGCGCGCG",
            true, 0.0, Double.POSITIVE_INFINITY);

        // Edge Case 8: One mismatch
        testDpalCase("One mismatch",
            "ATCGATCG", "ATCGTTCG",
            true, -1000.0, 1000.0);

        // Edge Case 9: Reverse complement
        testDpalCase("Reverse complement",
            "ATCGATCG", "CGATCGAT",
            true, 0.0, Double.POSITIVE_INFINITY);

        // Edge Case 10: Repeated pattern
        testDpalCase("Homopolymer A vs T",
            "AAAAAAAAAA", "TTTTTTTTTT",
            true, -1000.0, 1000.0);

        // Edge Case 11: Mixed case (should handle)
        testDpalCase("Mixed case",
            "ATCGatcg", "ATCGatcg",
            true, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

        // Edge Case 12: Empty sequences (should fail gracefully)
        try {
            System.out.println("Testing: Empty sequences");
            // Uses the same third argument, -100, as testDpalCase, so the only thing that differs
            // from the helper cases is the empty input.
            DpalResults result = Dpal.localAlign("", "", -100);
            // An invalid result counts as the expected outcome here, which is the reverse of the
            // rule in testDpalCase.
            if (!result.isValid()) {
                System.out.println("  ✓ PASSED - Handled empty sequence gracefully");
                passCount++;
            } else {
                System.out.println("  ✗ FAILED - Should reject empty sequences");
                failCount++;
            }
        } catch (Exception e) {
            // Unlike in the helper, an exception of any type counts as a pass for this case.
            System.out.println("  ✓ PASSED - Exception on empty sequence (expected)");
            passCount++;
        }

        System.out.println();
    }

    /**
     * Aligns the two sequences with -100 as the third argument. An invalid result counts as a
     * failure and its message is printed. A valid result has its raw score divided by 100 and
     * checked against the inclusive [minScore, maxScore] range.
     */
    private static void testDpalCase(String testName, String seq1, String seq2,
                                     boolean shouldSucceed,
                                     double minScore, double maxScore) {
        System.out.printf("Testing: %s%n", testName);
        // Sequences longer than 30 characters are shown as their first 30 characters plus "..."
        // while still printing the full length. A 200 bp input therefore shows 30 bases and
        // len=200.
        System.out.printf("  Seq1: %s (len=%d)%n",
            seq1.length() > 30 ? seq1.substring(0, 30) + "..." : seq1, seq1.length());
        System.out.printf("  Seq2: %s (len=%d)%n",
            seq2.length() > 30 ? seq2.substring(0, 30) + "..." : seq2, seq2.length());

        try {
            DpalResults result = Dpal.localAlign(seq1, seq2, -100);

            if (!shouldSucceed) {
                System.out.println("  ✗ FAILED - Should have failed");
                failCount++;
                return;
            }

            // The validity check comes before the score is read, so the score of an invalid result
            // is never compared with the range.
            if (!result.isValid()) {
                System.out.printf("  ✗ FAILED - Invalid result: %s%n", result.getMsg());
                failCount++;
                return;
            }

            // Score is scaled by 100
            double score = result.getScore() / 100.0;
            System.out.printf("  Score: %.2f%n", score);

            // Both bounds are inclusive after scaling. For example, the identical-sequence case
            // needs a raw score of at least 40000, which becomes 400.00 here. A raw score of 39999
            // gives 399.99 and fails.
            if (score >= minScore && score <= maxScore) {
                System.out.println("  ✓ PASSED");
                passCount++;
            } else {
                System.out.printf("  ✗ FAILED - Score out of expected range [%.1f, %.1f]%n",
                    minScore, maxScore);
                failCount++;
            }

        } catch (Exception e) {
            // A thrown exception skips the validity and range checks and is scored only by
            // shouldSucceed.
            if (shouldSucceed) {
                System.out.printf("  ✗ FAILED - Unexpected exception: %s%n", e.getMessage());
                failCount++;
            } else {
                System.out.println("  ✓ PASSED - Exception expected");
                passCount++;
            }
        }
        System.out.println();
    }
}
