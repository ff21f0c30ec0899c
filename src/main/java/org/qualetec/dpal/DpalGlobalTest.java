package org.qualetec.dpal;

/**
 * Global alignment tests for Dpal
 * 
 * Tests DPAL_GLOBAL and DPAL_GLOBAL_END flags to verify: - Global alignment
 * forces full sequence alignment - Traceback starts from last row or last column
 * (depending on sequence lengths) - Gap penalties are applied correctly
 */
public class DpalGlobalTest {

	/**
	 * Counters are shared by all tests; each test adds exactly one pass or one failure, and the
	 * totals below are their sum.
	 */
	private static int passCount = 0;
	private static int failCount = 0;

	public static void main(String[] args) {
		System.out.println("========================================");
		System.out.println(" Dpal Global Alignment Tests");
		System.out.println("========================================\n");

		testGlobalIdentical();
		testGlobalDifferentLengths();
		testGlobalEnd();
		testLocalEnd();
		testGlobalWithGaps();
		testLocalVsGlobal();

		System.out.println("\n========================================");
		System.out.println(" RESULTS");
		System.out.println("========================================");
		System.out.printf(" Passed:  %d tests%n", passCount);
		System.out.printf(" Failed:  %d tests%n", failCount);
		System.out.printf(" Total:   %d tests%n", passCount + failCount);
		System.out.println("========================================\n");

		// A non-zero exit status lets a build script detect any failure; on success main returns
		// normally with status 0.
		if (failCount > 0) {
			System.exit(1);
		}
	}

	/**
	 * Test 1: Global alignment with identical sequences - Should have perfect
	 * score with no gaps
	 */
	private static void testGlobalIdentical() {
		System.out.println("Test 1 - Global alignment (identical sequences):");

		String seq = "ATCG";
		// The expected 1000 uses the per-base scores of DpalScoringMatrix.DEFAULT_NT_MATRIX: A and
		// T match for 200 each, C and G for 300 each.
		DpalResults result = Dpal.globalAlign(seq, seq, -3, -3);

		if (!result.isValid()) {
			System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
			failCount++;
			return;
		}

		// Perfect match: A-A=200, T-T=200, C-C=300, G-G=300
		// Total for ATCG: (200+200+300+300)
		double expected = 1000.0;
		// Scores are doubles, so they are compared within 1.0 rather than for exact equality.
		if (Math.abs(result.getScore() - expected) < 1.0) {
			System.out.printf("  ✓ PASSED - Score: %.1f (expected: %.1f)%n", result.getScore(), expected);
			System.out.printf("    Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());
			passCount++;
		} else {
			System.out.printf("  ✗ FAILED - Score: %.1f (expected: %.1f)%n", result.getScore(), expected);
			failCount++;
		}
	}

	/**
	 * Test 2: Global alignment with different lengths - Alignment should end
	 * at LAST row or LAST column (not necessarily corner)
	 */
	private static void testGlobalDifferentLengths() {
		System.out.println("\nTest 2 - Global alignment (different lengths):");

		String seq1 = "ATCG"; // 4 bases
		String seq2 = "ATCGAA"; // 6 bases

		// Use large gap penalty
		DpalResults result = Dpal.globalAlign(seq1, seq2, -100, -100);

		if (!result.isValid()) {
			System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
			failCount++;
			return;
		}

		System.out.printf("  ✓ Score: %.1f%n", result.getScore());
		System.out.printf("    Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());

		// For global alignment with different lengths, alignment ends at
		// EITHER last row OR last column
		boolean endsAtLastRow = (result.getAlignEnd1() == 3); // seq1 length - 1
		boolean endsAtLastCol = (result.getAlignEnd2() == 5); // seq2 length - 1

		if (endsAtLastRow || endsAtLastCol) {
			System.out.println("  ✓ PASSED - Alignment ends at last row or last column");
			passCount++;
		} else {
			System.out.printf("  ✗ FAILED - Expected alignment to end at last row (i=3) or last column (j=5)%n");
			failCount++;
		}
	}

	/**
	 * Test 3: Global alignment with DPAL_GLOBAL_END - Free end gaps - Gaps at
	 * ends should be free
	 */
	private static void testGlobalEnd() {
		System.out.println("\nTest 3 - Global end alignment (free end gaps):");

		String seq1 = "ATCG";
		String seq2 = "AAATCGAA";

		// A gap of -100 is larger than any single base's match score (at most 300) divided by
		// three, so gaps cost far more than they could gain.
		DpalArgs args = DpalArgs.createGlobalEnd(-100);
		DpalResults result = Dpal.align(seq1, seq2, args);

		if (!result.isValid()) {
			System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
			failCount++;
			return;
		}

		System.out.printf("  ✓ Score: %.1f%n", result.getScore());
		System.out.printf("    Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());

		// The alignment should end at the end of seq1 (position 3)
		if (result.getAlignEnd1() == 3) { // Last row of seq1
			System.out.println("  ✓ PASSED - Alignment ends at last row of seq1");
			passCount++;
		} else {
			System.out.printf("  ✗ FAILED - Expected alignEnd1=3, got %d%n", result.getAlignEnd1());
			failCount++;
		}
	}

	/**
	 * Test 4: Local end alignment (for comparison) - Should find best partial
	 * match
	 */
	private static void testLocalEnd() {
		System.out.println("\nTest 4 - Local end alignment:");

		String seq1 = "ATCG";
		// ATCG occurs in seq2 at indices 2..5, so the best local match covers all of seq1 and ends
		// at index 3.
		String seq2 = "AAATCG";

		DpalArgs args = DpalArgs.createLocalEnd(-100);
		DpalResults result = Dpal.align(seq1, seq2, args);

		if (!result.isValid()) {
			System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
			failCount++;
			return;
		}

		System.out.printf("  ✓ Score: %.1f%n", result.getScore());
		System.out.printf("    Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());

		// Should end at the last base of seq1 with a positive score
		if (result.getAlignEnd1() == 3 && result.getScore() > 0) {
			System.out.println("  ✓ PASSED - Local end alignment works");
			passCount++;
		} else {
			System.out.println("  ✗ FAILED - Local end alignment incorrect");
			failCount++;
		}
	}

	/**
	 * Test 5: Global alignment with gap penalties - Verify gap penalties are
	 * applied
	 */
	private static void testGlobalWithGaps() {
		System.out.println("\nTest 5 - Global alignment with gap penalties:");

		String seq1 = "AATCG";
		String seq2 = "ATCG";

		// seq1 has one extra leading A. Global mode, as in primer3, lets the alignment start
		// anywhere, so that A costs no gap: ntdpal gives 1000, as for ATCG against itself.
		DpalResults result = Dpal.globalAlign(seq1, seq2, -100, -50);

		if (!result.isValid()) {
			System.out.println("  ✗ FAILED - returned error: " + result.getMsg());
			failCount++;
			return;
		}

		System.out.printf("  ✓ Score: %.1f (with gap penalties)%n", result.getScore());
		System.out.printf("    Gap opening: -100, Gap extension: -50%n");
		System.out.printf("    Alignment ends: [%d, %d]%n", result.getAlignEnd1(), result.getAlignEnd2());

		if (result.getScore() == 1000.0) {
			System.out.println("  ✓ PASSED - Leading gap is free, as in primer3");
			passCount++;
		} else {
			System.out.printf("  ✗ FAILED - Score %.1f, expected 1000.0%n", result.getScore());
			failCount++;
		}
	}

	/**
	 * Test 6: Verify that local and global give different results - Local
	 * should find best match, global should force full length
	 */
	private static void testLocalVsGlobal() {
		System.out.println("\nTest 6 - Compare local vs global alignment:");

		// seq1 has length 12, and ATCG sits at indices 4..7.
		String seq1 = "AAAAATCGAAAA"; // ATCG hidden in middle
		String seq2 = "ATCG";

		DpalResults localResult = Dpal.localAlign(seq1, seq2, -100);
		DpalResults globalResult = Dpal.globalAlign(seq1, seq2, -100, -100);

		if (!localResult.isValid() || !globalResult.isValid()) {
			System.out.println("  ✗ FAILED - one or both alignments returned error");
			failCount++;
			return;
		}

		System.out.printf("  Local score:  %.1f at [%d, %d]%n", localResult.getScore(), localResult.getAlignEnd1(),
				localResult.getAlignEnd2());
		System.out.printf("  Global score: %.1f at [%d, %d]%n", globalResult.getScore(), globalResult.getAlignEnd1(),
				globalResult.getAlignEnd2());

		// Global should reach a boundary (last row or last column)
		// Local should find the match and have positive score
		boolean globalEndsCorrectly = (globalResult.getAlignEnd1() == 11 || globalResult.getAlignEnd2() == 3);
		// The local check tests only for a positive score, not where the match lies.
		boolean localWorksCorrectly = localResult.getScore() > 0;

		if (globalEndsCorrectly && localWorksCorrectly) {
			System.out.println("  ✓ PASSED - Global ends at boundary, local finds match");
			passCount++;
		} else {
			System.out.printf("  ✗ FAILED - Global ends at [%d, %d], expected last row (11) or last col (3)%n",
					globalResult.getAlignEnd1(), globalResult.getAlignEnd2());
			failCount++;
		}
	}
}
