/*
 * Runs five checks on the traceback path in Dpal alignment results, using short DNA-like strings,
 * and prints a pass or fail line for each. Each check calls Dpal.localAlign or Dpal.globalAlign
 * and counts an invalid result as a failure first. It then inspects the DpalResults path length,
 * path entries, alignment text or match counts. All checks add to the shared static counters, so
 * main runs them before printing the summary, and the process exits with status 1 when any check
 * failed.
 */
package org.qualetec.dpal;

/**
 * Test the traceback functionality
 * To check if path information is correctly stored
 */
public class DpalTracebackTest {

    /**
     * Every test method shares these counters; being static, they accumulate for the life of the
     * JVM and nothing resets them.
     */
    private static int passCount = 0;
    private static int failCount = 0;

    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println(" Dpal Traceback Tests");
        System.out.println("========================================\n");

        // Test cases
        testIdenticalAlignment();
        testPathLength();
        testAlignmentString();
        testMatchCounting();
        testLocalAlignmentPath();

        // Summary
        System.out.println("\n========================================");
        System.out.println(" RESULTS");
        System.out.println("========================================");
        System.out.printf(" Passed:  %d tests%n", passCount);
        System.out.printf(" Failed:  %d tests%n", failCount);
        System.out.printf(" Total:   %d tests%n", passCount + failCount);
        System.out.println("========================================\n");

        // Only failures change the exit status; with none, main returns normally and the JVM exits
        // with 0, so scripts can detect failures.
        if (failCount > 0) {
            System.exit(1);
        }
    }

    private static void testIdenticalAlignment() {
        System.out.println("Test 1 - Identical sequence alignment:");
        String seq = "ATCG";
        DpalResults result = Dpal.localAlign(seq, seq, -3);

        // An invalid result counts as a failure and returns early, so getPathLength and getPath
        // are never read from it.
        if (!result.isValid()) {
            System.out.println("  ✗ FAILED - alignment error: " + result.getMsg());
            failCount++;
            return;
        }

        int pathLen = result.getPathLength();
        System.out.printf("  Path length: %d%n", pathLen);

        if (pathLen > 0) {
            System.out.println("  ✓ PASSED - Path generated");
            System.out.print("  Path: ");
            // Print first few positions
            int printLen = Math.min(pathLen, 5);
            for (int i = 0; i < printLen; i++) {
                System.out.printf("[%d,%d] ", result.getPath()[i][0], result.getPath()[i][1]);
            }
            if (pathLen > 5) {
                System.out.printf("... (total %d steps)", pathLen);
            }
            System.out.println();
            passCount++;
        } else {
            System.out.println("  ✗ FAILED - No path generated");
            failCount++;
        }
    }

    private static void testPathLength() {
        System.out.println("\nTest 2 - Path length verification:");
        String seq1 = "ATCG";
        String seq2 = "ATCG";
        DpalResults result = Dpal.globalAlign(seq1, seq2, -3, -3);

        if (!result.isValid()) {
            System.out.println("  ✗ FAILED - alignment error: " + result.getMsg());
            failCount++;
            return;
        }

        int pathLen = result.getPathLength();
        // The lower bound is the longer input length, here max(4, 4) = 4; the check rejects only
        // paths that are too short, not ones that are too long.
        int expectedMinLen = Math.max(seq1.length(), seq2.length());
        System.out.printf("  Path length: %d (expected >= %d)%n", pathLen, expectedMinLen);

        if (pathLen >= expectedMinLen) {
            System.out.println("  ✓ PASSED - Path length reasonable");
            passCount++;
        } else {
            System.out.println("  ✗ FAILED - Path too short");
            failCount++;
        }
    }

    private static void testAlignmentString() {
        System.out.println("\nTest 3 - Alignment string generation:");
        String seq1 = "ATCG";
        String seq2 = "ATCG";
        DpalResults result = Dpal.localAlign(seq1, seq2, -3);

        // Formatting needs both a valid result and a non-empty path, and either problem produces
        // the same failure message.
        if (result.isValid() && result.getPathLength() != 0) {
            String alignStr = result.getAlignmentString(seq1, seq2);
            System.out.println("  Alignment:");
            for (String line : alignStr.split("\n")) {
                System.out.println("    " + line);
            }

            // Simple validation: contains score
            if (alignStr.contains("Score:")) {
                System.out.println("  ✓ PASSED - Alignment string generated");
                passCount++;
            } else {
                System.out.println("  ✗ FAILED - Invalid alignment string");
                failCount++;
            }
        } else {
            System.out.println("  ✗ FAILED - no valid alignment");
            failCount++;
        }
    }

    private static void testMatchCounting() {
        System.out.println("\nTest 4 - Match/mismatch counting:");
        String seq1 = "ATCGATCG";
        String seq2 = "ATCGATCG";
        DpalResults result = Dpal.localAlign(seq1, seq2, -3);

        if (result.isValid() && result.getPathLength() != 0) {
            // Both counts are checked together below, so an alignment that covers every base but
            // miscounts one of them still fails.
            int matches = result.countMatches(seq1, seq2);
            int mismatches = result.countMismatches(seq1, seq2);

            System.out.printf("  Matches:    %d%n", matches);
            System.out.printf("  Mismatches: %d%n", mismatches);

            // Passing needs matches equal to seq1's length, here 8, and zero mismatches.
            if (matches == seq1.length() && mismatches == 0) {
                System.out.println("  ✓ PASSED - All bases matched");
                passCount++;
            } else {
                System.out.println("  ✗ FAILED - Match count incorrect");
                failCount++;
            }
        } else {
            System.out.println("  ✗ FAILED - no valid alignment");
            failCount++;
        }
    }

    private static void testLocalAlignmentPath() {
        System.out.println("\nTest 5 - Local alignment partial match:");
        // Create sequence where match is in the middle
        String seq1 = "AAAAATCGAAAA";
        String seq2 = "ATCG";
        DpalResults result = Dpal.localAlign(seq1, seq2, -3);

        // Passing depends only on the path being at least as long as seq2, here 4 steps; the
        // score, ends and alignment text are printed but not checked.
        if (result.isValid() && result.getPathLength() != 0) {
            System.out.printf("  Score: %.1f%n", result.getScore());
            System.out.printf("  Path length: %d%n", result.getPathLength());
            System.out.printf("  Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());

            String alignStr = result.getAlignmentString(seq1, seq2);
            System.out.println("  Alignment:");
            for (String line : alignStr.split("\n")) {
                System.out.println("    " + line);
            }

            // Local alignment should find the "ATCG" match
            if (result.getPathLength() >= seq2.length()) {
                System.out.println("  ✓ PASSED - Local alignment found match");
                passCount++;
            } else {
                System.out.println("  ✗ FAILED - Path too short for match");
                failCount++;
            }
        } else {
            System.out.println("  ✗ FAILED - no valid alignment");
            failCount++;
        }
    }
}
