/*
 * Runs five console checks in a fixed order from main: three local alignments through
 * Dpal.localAlign, a check of DpalArgs and DpalResults, and a check of DEFAULT_NT_MATRIX values.
 * Each test prints its outcome and increments exactly one of two shared static counters, returning
 * early on the first failed step. main then prints the totals and exits with status 1 if any test
 * failed, so a calling script can detect failure from the exit code.
 */
package org.qualetec.dpal;

/**
 * Simple non-JUnit test for Dpal to verify basic functionality
 * 
 * Run with: java org.qualetec.dpal.DpalSimpleTest
 */
public class DpalSimpleTest {
    
    /**
     * Static and never reset, so the totals are meaningful only for a single run of main within
     * one JVM.
     */
    private static int passCount = 0;
    private static int failCount = 0;
    
    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println(" Dpal Simple Tests");
        System.out.println("========================================\n");
        
        testLocalIdentical();
        testLocalDifferent();
        testLocalPartialMatch();
        testDataStructures();
        testScoringMatrix();
        
        System.out.println("\n========================================");
        System.out.println(" RESULTS");
        System.out.println("========================================");
        System.out.printf(" Passed:  %d tests%n", passCount);
        System.out.printf(" Failed:  %d tests%n", failCount);
        System.out.printf(" Total:   %d tests%n", passCount + failCount);
        System.out.println("========================================\n");
        
        // The exit status is the only failure signal a caller gets; with no failures main simply
        // returns.
        if (failCount > 0) {
            System.exit(1);
        }
    }
    
    /**
     * Test 1: Local alignment with identical sequences - Should have perfect score
     */
    private static void testLocalIdentical() {
        System.out.println("Test 1 - Local alignment (identical sequences):");
        
        String seq = "ATCG";
        DpalResults result = Dpal.localAlign(seq, seq, -3);
        
        // isValid is false when a message is set or the score is still Integer.MIN_VALUE, so an
        // error result counts as one failure and the score check is skipped.
        if (!result.isValid()) {
            System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
            failCount++;
            return;
        }
        
        // A-A=200, T-T=200, C-C=300, G-G=300 → total = 1000
        double expected = 1000.0;
        // A tolerance of 1.0 is used on the double score; 999.5 would still pass, 998.9 would not.
        if (Math.abs(result.getScore() - expected) < 1.0) {
            System.out.printf("  ✓ PASSED - Score: %.1f (expected: %.1f)%n", 
                              result.getScore(), expected);
            passCount++;
        } else {
            System.out.printf("  ✗ FAILED - Score: %.1f (expected: %.1f)%n", 
                              result.getScore(), expected);
            failCount++;
        }
    }
    
    /**
     * Test 2: Local alignment with completely different sequences - Should have score 0
     */
    private static void testLocalDifferent() {
        System.out.println("\nTest 2 - Local alignment (completely different):");
        
        String seq1 = "AAAA";
        String seq2 = "TTTT";
        DpalResults result = Dpal.localAlign(seq1, seq2, -3);
        
        if (!result.isValid()) {
            System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
            failCount++;
            return;
        }
        
        double expected = 0.0;
        // Exact comparison, unlike the tolerance checks in tests 1 and 3: any nonzero score fails.
        // In DEFAULT_NT_MATRIX every A-T pair scores -50, so no pairing of these two sequences
        // adds a positive amount there.
        if (result.getScore() == expected) {
            System.out.printf("  ✓ PASSED - Score: %.1f (expected: %.1f - no match)%n", 
                              result.getScore(), expected);
            passCount++;
        } else {
            System.out.printf("  ✗ FAILED - Score: %.1f (expected: %.1f)%n", 
                              result.getScore(), expected);
            failCount++;
        }
    }
    
    /**
     * Test 3: Local alignment with partial match - Should find the matching portion
     */
    private static void testLocalPartialMatch() {
        System.out.println("\nTest 3 - Local alignment (partial match):");
        
        String seq1 = "ATCGATCG";
        // ATCG occurs twice in seq1, at 0-3 and 4-7; both copies give the same 1000, and only the
        // score is checked, so the test passes whichever copy is reported.
        String seq2 = "ATCG";  // Matches positions 0-3
        DpalResults result = Dpal.localAlign(seq1, seq2, -3);
        
        if (!result.isValid()) {
            System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
            failCount++;
            return;
        }
        
        // ATCG → 200+200+300+300 = 1000
        double expected = 1000.0;
        if (Math.abs(result.getScore() - expected) < 1.0) {
            System.out.printf("  ✓ PASSED - Score: %.1f (expected: %.1f)%n", 
                              result.getScore(), expected);
            passCount++;
        } else {
            System.out.printf("  ✗ FAILED - Score: %.1f (expected: %.1f)%n", 
                              result.getScore(), expected);
            failCount++;
        }
    }
    
    /**
     * Test 4: Data structures are working
     */
    private static void testDataStructures() {
        System.out.println("\nTest 4 - Data structures:");

        // Each check below returns on failure before reaching passCount++, so the four checks
        // together count as one test.
        DpalArgs args = DpalArgs.createLocal(-3);
        if (args.getFlag() == 0 && args.getGap() == -3) {
            System.out.println("  ✓ DpalArgs.createLocal() works");
        } else {
            System.out.println("  ✗ DpalArgs.createLocal() failed");
            failCount++;
            return;
        }
        
        if (args.isValid()) {
            System.out.println("  ✓ DpalArgs.isValid() works");
        } else {
            System.out.println("  ✗ DpalArgs.isValid() failed");
            failCount++;
            return;
        }
        
        // A new DpalResults starts with score Integer.MIN_VALUE and is therefore not valid;
        // setScore(100.0) is what makes isValid true here.
        DpalResults result = new DpalResults();
        result.setScore(100.0);
        if (result.isValid() && result.getScore() == 100.0) {
            System.out.println("  ✓ DpalResults works");
        } else {
            System.out.println("  ✗ DpalResults failed");
            failCount++;
            return;
        }
        
        // createError sets a message, which alone makes hasError true; getMsg() is then non-null,
        // so equals cannot throw.
        DpalResults error = DpalResults.createError("Test error");
        if (error.hasError() && error.getMsg().equals("Test error")) {
            System.out.println("  ✓ DpalResults.createError() works");
        } else {
            System.out.println("  ✗ DpalResults.createError() failed");
            failCount++;
            return;
        }
        
        passCount++;
    }
    
    /**
     * Test 5: Scoring matrix has the expected values
     */
    private static void testScoringMatrix() {
        System.out.println("\nTest 5 - Scoring matrix:");
        
        // The shared static matrix is read, not copied; getScore indexes it by character code, so
        // 'G','G' reads the cell filled from the 300 constant.
        int[][] matrix = DpalScoringMatrix.DEFAULT_NT_MATRIX;
        
        // Test specific values
        int gcScore = DpalScoringMatrix.getScore(matrix, 'G', 'G');
        if (gcScore == 300) {
            System.out.println("  ✓ G-G match score = 300");
        } else {
            System.out.printf("  ✗ G-G match score = %d (expected 300)%n", gcScore);
            failCount++;
            return;
        }
        
        int atScore = DpalScoringMatrix.getScore(matrix, 'A', 'A');
        if (atScore == 200) {
            System.out.println("  ✓ A-A match score = 200");
        } else {
            System.out.printf("  ✗ A-A match score = %d (expected 200)%n", atScore);
            failCount++;
            return;
        }
        
        int mismatch = DpalScoringMatrix.getScore(matrix, 'A', 'C');
        if (mismatch == -50) {
            System.out.println("  ✓ A-C mismatch score = -50");
        } else {
            System.out.printf("  ✗ A-C mismatch score = %d (expected -50)%n", mismatch);
            failCount++;
            return;
        }
        
        // validateMatrix checks only shape, 256 non-null rows of 256 entries each, not the scores,
        // so this step passes for any full-size matrix.
        if (DpalScoringMatrix.validateMatrix(matrix)) {
            System.out.println("  ✓ Matrix validation works");
            passCount++;
        } else {
            System.out.println("  ✗ Matrix validation failed");
            failCount++;
        }
    }
}
