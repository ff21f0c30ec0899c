/*
 * Runs primer design on one fixed template and checks the first selected primer pair against
 * hard-coded reference numbers, which are printed alongside the actual values. main calls
 * runAllTests, which calls testTargetsTest. testTargetsTest fills SeqArgs and P3GlobalSettings and
 * calls makeDetectionPrimerLists to fill retval's fwd and rev candidate lists. It then passes the
 * same retval to choosePairs to fill a PairArray and compares its entry 0. Every check outcome
 * updates the static counters, which main prints as a summary and pass rate. verifyPrimer is a
 * per-primer checker that uses the tolerance constants.
 */
package org.qualetec.verification;

import org.qualetec.dpal.DpalArgs;
import org.qualetec.dpal.DpalScoringMatrix;
import org.qualetec.libprimer3.DpalArgHolder;
import org.qualetec.libprimer3.OutputType;
import org.qualetec.libprimer3.P3GlobalSettings;
import org.qualetec.libprimer3.P3RetVal;
import org.qualetec.libprimer3.PairArray;
import org.qualetec.libprimer3.PrimerGeneration;
import org.qualetec.libprimer3.PrimerPair;
import org.qualetec.libprimer3.PrimerRec;
import org.qualetec.libprimer3.SeqArgs;

/**
 * Verification tests for Primer Generation
 * 
 * <p>Compares C primer3 reference results with Java implementation.
 * Test data extracted from: primer3/test/primer1_*
 */
public class PrimerGenerationVerificationTest {
    
    /**
     * Shared pass/fail tallies, written by testTargetsTest and verifyPrimer and read by main;
     * being static, they start at zero once per JVM run.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int failedTests = 0;
    
    // Tolerance values for floating point comparison
    private static final double TM_TOLERANCE = 0.1;  // 0.1°C
    /**
     * Absolute tolerance in percentage points for the GC comparison in verifyPrimer.
     */
    private static final double GC_TOLERANCE = 0.1;  // 0.1%
    /**
     * Applied in verifyPrimer to both selfAny and selfEnd differences.
     */
    private static final double DG_TOLERANCE = 0.5;  // 0.5 kcal/mol
    private static final double PENALTY_TOLERANCE = 0.01;
    
    /**
     * Prints a banner, runs the checks, then reports the counters that the checks incremented.
     */
    public static void main(String[] args) {
        System.out.println("=================================================");
        System.out.println("  C vs Java Verification - PrimerGeneration");
        System.out.println("  Data source: primer3/test/primer1_*");
        System.out.println("=================================================\n");
        
        runAllTests();
        
        System.out.println("\n=================================================");
        System.out.println("  Test Summary");
        System.out.println("=================================================");
        System.out.println("Total tests:  " + totalTests);
        System.out.println("Passed:       " + passedTests + " ✅");
        System.out.println("Failed:       " + failedTests + " ❌");
        // Skips the pass-rate line when nothing was counted, so there is no 0/0 division; for
        // example, 1 passed of 1 total prints "100.0%".
        if (totalTests > 0) {
            System.out.println("Pass rate:    " + String.format("%.1f%%", 100.0 * passedTests / totalTests));
        }
        System.out.println();
        
        if (failedTests == 0) {
            System.out.println("🎉 All tests PASSED! Java matches C implementation.");
        } else {
            System.out.println("⚠️  Some tests failed. Review discrepancies above.");
        }
    }
    
    /**
     * Only the targets_test case is run; its counter updates feed main's summary.
     */
    private static void runAllTests() {
        System.out.println("Testing basic primer generation...\n");
        
        testTargetsTest();
        
        System.out.println("\nAdditional test cases to be added...");
    }
    
    /**
     * Test Case 1: targets_test
     */
    private static void testTargetsTest() {
        // Each exit path counts exactly one test: early failures increment failedTests and
        // totalTests before returning, the normal path increments totalTests once after the
        // pass/fail decision, and the catch block counts exceptions as failures.
        System.out.println("Test Case 1: targets_test");
        System.out.println("---------------------------");
        
        try {
            // Setup sequence arguments
            SeqArgs sa = new SeqArgs();
            // The first 21 bases (TCCTACAGCTGTGGGAAAATG) are the expected left primer, and the
            // last 18 bases are the reverse complement of the expected right primer
            // CAGTGTGTACATGGCGGC.
            sa.sequence = "TCCTACAGCTGTGGGAAAATGatgcgtacgatccatgctagctagctactatcgattagctatcatctactatcatctactatctactacacatctactatcatctacacacacacacacactaggccgctatatcatctagcGCCGCCATGTACACACTG";
            sa.sequenceName = "targets_test";
            // With inclS at 0 and inclL at the full length, the whole sequence is the included
            // region.
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            
            // Initialize sequence fields
            sa.initializeTrimmedSeq();
            // Fills the derived sequence fields that later code reads, such as getTrimmedSeqLen
            // and trimmedSeq in the debug branch.
            sa.initializeUpcasedSeq();
            
            System.out.println("  Sequence length: " + sa.sequence.length());
            System.out.println("  Trimmed sequence length: " + sa.getTrimmedSeqLen());
            
            // Add target using SeqArgs method
            sa.tar2.add(21, 122);  // position 21, length 122
            System.out.println("  Target: position " + sa.tar2.getStart(0) + 
                             ", length " + sa.tar2.getLength(0));
            // The end is inclusive, start + length - 1, so the target at 21 with length 122 ends
            // at 21 + 122 - 1 = 142.
            System.out.println("  Target end: " + (sa.tar2.getStart(0) + sa.tar2.getLength(0) - 1));
            
            // Setup parameters - PCR primer mode
            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            
            // Disable lowercase masking
            pa.lowercaseMasking = false;
            
            // Primer design parameters
            pa.primerArgs.minSize = 18;
            // Size range 18 to 27 with optimum 20; the expected primers, 21 and 18 bases long,
            // both lie inside it.
            pa.primerArgs.maxSize = 27;
            pa.primerArgs.optSize = 20;
            pa.primerArgs.minTm = 57.0;
            pa.primerArgs.maxTm = 63.0;
            pa.primerArgs.optTm = 60.0;
            pa.primerArgs.minGc = 20.0;
            pa.primerArgs.maxGc = 80.0;
            pa.primerArgs.optGcContent = 50.0;
            // The expected left primer's self-any of 12.00 (printed in the reference block) equals
            // this limit.
            pa.primerArgs.maxSelfAny = 12.0;
            pa.primerArgs.maxSelfEnd = 8.0;
            pa.pairComplAny = 12.0;
            pa.pairComplEnd = 8.0;
            // The poly-X limit of 100 is larger than the 27-base maximum primer size.
            pa.primerArgs.maxPolyX = 100;
            pa.internalOligoArgs.maxPolyX = 100;
            
            // Product size
            pa.numIntervals = 1;
            // numIntervals must agree with the prMin/prMax array lengths; the single interval 100
            // to 300 contains the expected product size of 161.
            pa.prMin = new int[1];
            pa.prMax = new int[1];
            pa.prMin[0] = 100;
            pa.prMax[0] = 300;
            
            // Enable left and right primer design
            pa.pickLeftPrimer = true;
            pa.pickRightPrimer = true;
            // Only the first returned pair is compared against the reference below.
            pa.numReturn = 3;
            
            // Output type
            P3RetVal retval = new P3RetVal();
            // Selects pair output, so the pipeline designs left and right primer lists and pairs
            // them.
            retval.outputType = OutputType.PRIMER_PAIRS;
            
            // DPAL alignment arguments (for pair scoring)
            DpalArgHolder dpalArgs = new DpalArgHolder();
            int[][] matrix = DpalScoringMatrix.NTDPAL_MATRIX;
            // local and end share the same scoring matrix and differ only in their first argument
            // (0 versus 1); the same holder is passed to both generation and pair selection.
            dpalArgs.local = new DpalArgs(0, -200, -200, 1, matrix);
            dpalArgs.end = new DpalArgs(1, -200, -200, 1, matrix);
            
            // makeDetectionPrimerLists reports failure through a nonzero return value and fills
            // retval.fwd and retval.rev with candidates.
            System.out.println("  Generating primers...");
            
            // Run primer generation
            int result = PrimerGeneration.makeDetectionPrimerLists(retval, pa, sa, dpalArgs, null);
            
            // These checks tolerate null lists, since this runs before the result code is checked.
            System.out.println("  Left primers found: " + (retval.fwd != null ? retval.fwd.size() : 0));
            System.out.println("  Right primers found: " + (retval.rev != null ? retval.rev.size() : 0));
            
            // Show how many primers were accepted
            if (retval.fwd != null) {
                System.out.println("  Left primers OK: " + retval.fwd.countOk());
            }
            if (retval.rev != null) {
                System.out.println("  Right primers OK: " + retval.rev.countOk());
            }
            
            // Show first few primers
            if (retval.fwd != null && retval.fwd.size() > 0) {
                System.out.println("\n  First 3 LEFT primers (including rejected):");
                for (int i = 0; i < Math.min(3, retval.fwd.size()); i++) {
                    PrimerRec left = retval.fwd.get(i);
                    System.out.println("    [" + i + "] Position: " + left.start + 
                                     ", Length: " + left.length +
                                     ", Tm: " + String.format("%.3f", left.temp) +
                                     ", GC: " + String.format("%.3f%%", left.gcContent));
                }
            }
            
            if (retval.rev != null && retval.rev.size() > 0) {
                System.out.println("\n  First 3 RIGHT primers (including rejected):");
                for (int i = 0; i < Math.min(3, retval.rev.size()); i++) {
                    PrimerRec right = retval.rev.get(i);
                    System.out.println("    [" + i + "] Position: " + right.start + 
                                     ", Length: " + right.length +
                                     ", Tm: " + String.format("%.3f", right.temp) +
                                     ", GC: " + String.format("%.3f%%", right.gcContent));
                }
            } else {
                // Reached when rev is null or empty. substring(143, 161) takes the 18 bases at
                // indexes 143 to 160, which is where the expected right primer ending at 160 lies;
                // a trimmed sequence shorter than 161 throws here, and the catch block counts that
                // as a failure.
                System.out.println("\n  No RIGHT primers found in retval.rev!");
                // Let's check what should be there
                System.out.println("  Debugging: Let me check the sequence manually:");
                String expectedRightSeq = sa.trimmedSeq.substring(143, 161);
                System.out.println("  Template at 143-160: " + expectedRightSeq);
                System.out.println("  Length: " + expectedRightSeq.length());
            }
            
            // Check result
            if (result != 0) {
                System.out.println("  ❌ FAILED: makeDetectionPrimerLists returned " + result);
                
                // Show error details
                if (retval.hasGlobalErrors()) {
                    System.out.println("  Global error: " + retval.getGlobalErrors());
                }
                if (retval.hasPerSequenceErrors()) {
                    System.out.println("  Per-sequence error: " + retval.getPerSequenceErrors());
                }
                if (retval.hasWarnings()) {
                    System.out.println("  Warnings: " + retval.getWarnings());
                }
                
                // Show detailed statistics
                System.out.println("  Left primers stats:");
                if (retval.fwd != null) {
                    System.out.println("    Considered: " + retval.fwd.stats.considered);
                    System.out.println("    OK: " + retval.fwd.stats.ok);
                    System.out.println("    Rejected (GC): " + retval.fwd.stats.gc);
                    System.out.println("    Rejected (Tm too low): " + retval.fwd.stats.tempMin);
                    System.out.println("    Rejected (Tm too high): " + retval.fwd.stats.tempMax);
                    System.out.println("    Rejected (Poly-X): " + retval.fwd.stats.polyX);
                    System.out.println("    Rejected (Self-any): " + retval.fwd.stats.complAny);
                    System.out.println("    Rejected (Self-end): " + retval.fwd.stats.complEnd);
                }
                
                System.out.println("  Right primers stats:");
                if (retval.rev != null) {
                    System.out.println("    Considered: " + retval.rev.stats.considered);
                    System.out.println("    OK: " + retval.rev.stats.ok);
                    System.out.println("    Rejected (GC): " + retval.rev.stats.gc);
                    System.out.println("    Rejected (Tm too low): " + retval.rev.stats.tempMin);
                    System.out.println("    Rejected (Tm too high): " + retval.rev.stats.tempMax);
                    System.out.println("    Rejected (Poly-X): " + retval.rev.stats.polyX);
                    System.out.println("    Rejected (Self-any): " + retval.rev.stats.complAny);
                    System.out.println("    Rejected (Self-end): " + retval.rev.stats.complEnd);
                }
                
                failedTests++;
                totalTests++;
                return;
            }
            
            // Dereferences fwd and rev without null checks, relying on a zero result leaving both
            // lists non-null; a null would throw and be counted by the catch block.
            System.out.println("  Left primers found: " + retval.fwd.size());
            System.out.println("  Right primers found: " + retval.rev.size());
            System.out.println("  Left primers OK: " + retval.fwd.countOk());
            System.out.println("  Right primers OK: " + retval.rev.countOk());
            
            // Verify we have at least some primers
            if (retval.fwd.countOk() == 0 || retval.rev.countOk() == 0) {
                System.out.println("\n  ❌ FAILED: No valid primers found");
                failedTests++;
                totalTests++;
                return;
            }
            
            // Test pair selection
            System.out.println("\n  Testing primer pair selection...");
            
            // Show all available primers with quality scores before selection
            System.out.println("\n  Available primer candidates:");
            System.out.println("  LEFT primers:");
            // Prints up to three candidates per side with their quality values, as input context
            // for choosePairs.
            for (int i = 0; i < Math.min(3, retval.fwd.size()); i++) {
                PrimerRec p = retval.fwd.get(i);
                System.out.println("    [" + i + "] pos=" + p.start + ", len=" + p.length + 
                                 ", Tm=" + String.format("%.3f", p.temp) + 
                                 ", quality=" + String.format("%.6f", p.quality));
            }
            System.out.println("  RIGHT primers:");
            for (int i = 0; i < Math.min(3, retval.rev.size()); i++) {
                PrimerRec p = retval.rev.get(i);
                System.out.println("    [" + i + "] pos=" + p.start + ", len=" + p.length + 
                                 ", Tm=" + String.format("%.3f", p.temp) + 
                                 ", quality=" + String.format("%.6f", p.quality));
            }
            
            // choosePairs reads the lists that makeDetectionPrimerLists stored in retval, so it
            // must run after that call; selected pairs go into the caller-supplied bestPairs.
            PairArray bestPairs = new PairArray();
            PrimerGeneration.choosePairs(retval, pa, sa, dpalArgs, null, bestPairs);
            
            System.out.println("\n  Pairs selected: " + bestPairs.size());
            
            // Show all selected pairs
            System.out.println("\n  All selected pairs:");
            for (int i = 0; i < bestPairs.size(); i++) {
                PrimerPair p = bestPairs.get(i);
                System.out.println("    [" + i + "] LEFT(pos=" + p.left.start + ",len=" + p.left.length + 
                    "), RIGHT(pos=" + p.right.start + ",len=" + p.right.length + 
                    "), pair_quality=" + String.format("%.6f", p.pairQuality));
            }
            
            // An empty selection counts as a failure before bestPairs.get(0) is reached.
            if (bestPairs.isEmpty()) {
                System.out.println("  ❌ FAILED: No primer pairs selected");
                failedTests++;
                totalTests++;
                return;
            }
            
            // Check the best pair (C expects PRIMER_PAIR_0)
            PrimerPair bestPair = bestPairs.get(0);
            System.out.println("\n  Best pair (PRIMER_PAIR_0):");
            System.out.println("    Product size: " + bestPair.productSize + " bp");
            System.out.println("    Tm difference: " + String.format("%.3f", bestPair.diffTm) + "°C");
            System.out.println("    Pair compl-any: " + String.format("%.2f", bestPair.complAny));
            System.out.println("    Pair compl-end: " + String.format("%.2f", bestPair.complEnd));
            System.out.println("    Pair quality: " + String.format("%.6f", bestPair.pairQuality));
            System.out.println("    LEFT: pos=" + bestPair.left.start + ", len=" + bestPair.left.length + 
                ", Tm=" + String.format("%.3f", bestPair.left.temp) + 
                ", GC=" + String.format("%.3f%%", bestPair.left.gcContent));
            System.out.println("    RIGHT: pos=" + bestPair.right.start + ", len=" + bestPair.right.length + 
                ", Tm=" + String.format("%.3f", bestPair.right.temp) + 
                ", GC=" + String.format("%.3f%%", bestPair.right.gcContent));
            
            // C expected results
            System.out.println("\n  C Expected Results (PRIMER_PAIR_0):");
            System.out.println("    Product size: 161 bp");
            System.out.println("    Pair compl-any: 4.00");
            System.out.println("    Pair compl-end: 1.00");
            // Positions here are 0-based: the left primer starts at 0 and the right primer's
            // listed position 160 is its last base, so the product spans 160 - 0 + 1 = 161 bases.
            System.out.println("    LEFT: pos=0, len=21, Tm=60.118, GC=47.619%");
            System.out.println("    RIGHT: pos=160, len=18, Tm=59.685, GC=61.111%");
            
            // Verify against C results
            boolean productSizeOk = (bestPair.productSize == 161);
            boolean complAnyOk = Math.abs(bestPair.complAny - 4.0) <= 0.5;
            boolean complEndOk = Math.abs(bestPair.complEnd - 1.0) <= 0.5;
            boolean leftPosOk = (bestPair.left.start == 0);
            boolean leftLenOk = (bestPair.left.length == 21);
            boolean rightPosOk = (bestPair.right.start == 160);
            boolean rightLenOk = (bestPair.right.length == 18);
            
            // All seven conditions must hold; otherwise only the mismatching metrics are printed
            // with their expected values.
            if (productSizeOk && complAnyOk && complEndOk && leftPosOk && leftLenOk && rightPosOk && rightLenOk) {
                System.out.println("\n  Pair selection: ✅ PASSED");
                passedTests++;
            } else {
                System.out.println("\n  ❌ FAILED: Pair metrics don't match");
                if (!productSizeOk) System.out.println("    Product size: " + bestPair.productSize + " vs 161");
                if (!complAnyOk) System.out.println("    Compl-any: " + bestPair.complAny + " vs 4.00");
                if (!complEndOk) System.out.println("    Compl-end: " + bestPair.complEnd + " vs 1.00");
                if (!leftPosOk) System.out.println("    LEFT pos: " + bestPair.left.start + " vs 0");
                if (!leftLenOk) System.out.println("    LEFT len: " + bestPair.left.length + " vs 21");
                if (!rightPosOk) System.out.println("    RIGHT pos: " + bestPair.right.start + " vs 160");
                if (!rightLenOk) System.out.println("    RIGHT len: " + bestPair.right.length + " vs 18");
                failedTests++;
            }
            // Counts this case once, whether it passed or failed.
            totalTests++;
            
            // Display selected pair details
            System.out.println("\n  Selected pair details:");
            System.out.println("  LEFT primer:");
            System.out.println("    Position: " + bestPair.left.start);
            System.out.println("    Length: " + bestPair.left.length);
            System.out.println("    Tm: " + String.format("%.3f", bestPair.left.temp));
            System.out.println("    GC: " + String.format("%.3f%%", bestPair.left.gcContent));
            System.out.println("    Self-any: " + String.format("%.2f", bestPair.left.selfAny));
            System.out.println("    Self-end: " + String.format("%.2f", bestPair.left.selfEnd));
            System.out.println("    Quality: " + String.format("%.6f", bestPair.left.quality));
            
            System.out.println("\n  RIGHT primer:");
            System.out.println("    Position: " + bestPair.right.start);
            System.out.println("    Length: " + bestPair.right.length);
            System.out.println("    Tm: " + String.format("%.3f", bestPair.right.temp));
            System.out.println("    GC: " + String.format("%.3f%%", bestPair.right.gcContent));
            System.out.println("    Self-any: " + String.format("%.2f", bestPair.right.selfAny));
            System.out.println("    Self-end: " + String.format("%.2f", bestPair.right.selfEnd));
            System.out.println("    Quality: " + String.format("%.6f", bestPair.right.quality));
            
            System.out.println("\n  C Expected Results (PRIMER_PAIR_0):");
            System.out.println("    LEFT: TCCTACAGCTGTGGGAAAATG");
            // These reference positions are 1-based, so 1 and 161 correspond to the 0-based 0 and
            // 160 checked above.
            System.out.println("      Position: 1, Length: 21");
            System.out.println("      Tm: 60.118, GC: 47.619%");
            System.out.println("      Self-any: 12.00, Self-end: 0.00");
            System.out.println("    RIGHT: CAGTGTGTACATGGCGGC");
            System.out.println("      Position: 161, Length: 18");
            System.out.println("      Tm: 59.685, GC: 61.111%");
            System.out.println("      Self-any: 6.00, Self-end: 3.00");
            System.out.println("    PAIR: Compl-any: 4.00, Compl-end: 1.00");
            System.out.println("    Product size: 161, Penalty: 3.432274");
            
        } catch (Exception e) {
            System.out.println("  ❌ FAILED: Exception - " + e.getMessage());
            e.printStackTrace();
            failedTests++;
            totalTests++;
        }
    }
    
    /**
     * Helper method to verify primer attributes
     */
    private static boolean verifyPrimer(String name, PrimerRec primer, 
                                       int expectedPos, int expectedLen,
                                       double expectedTm, double expectedGc,
                                       double expectedSelfAny, double expectedSelfEnd) {
        // totalTests is incremented before the checks, and exactly one of passedTests or
        // failedTests afterwards, so each call counts once.
        totalTests++;
        
        boolean posOk = (primer.start == expectedPos);
        boolean lenOk = (primer.length == expectedLen);
        // Tm passes when within 0.1 of the expected value; for example, 60.05 against 60.118
        // differs by 0.068 and passes.
        boolean tmOk = Math.abs(primer.temp - expectedTm) <= TM_TOLERANCE;
        boolean gcOk = Math.abs(primer.gcContent - expectedGc) <= GC_TOLERANCE;
        boolean selfAnyOk = Math.abs(primer.selfAny - expectedSelfAny) <= DG_TOLERANCE;
        boolean selfEndOk = Math.abs(primer.selfEnd - expectedSelfEnd) <= DG_TOLERANCE;
        
        // Position and length must match exactly; every other field passes within its tolerance
        // constant.
        boolean passed = posOk && lenOk && tmOk && gcOk && selfAnyOk && selfEndOk;
        
        if (passed) {
            System.out.println("  " + name + ": ✅ PASSED");
            passedTests++;
        } else {
            System.out.println("  " + name + ": ❌ FAILED");
            if (!posOk) System.out.println("    Position: " + primer.start + " vs " + expectedPos);
            if (!lenOk) System.out.println("    Length: " + primer.length + " vs " + expectedLen);
            if (!tmOk) System.out.println("    Tm: " + primer.temp + " vs " + expectedTm);
            if (!gcOk) System.out.println("    GC: " + primer.gcContent + " vs " + expectedGc);
            if (!selfAnyOk) System.out.println("    Self-any: " + primer.selfAny + " vs " + expectedSelfAny);
            if (!selfEndOk) System.out.println("    Self-end: " + primer.selfEnd + " vs " + expectedSelfEnd);
            failedTests++;
        }
        
        return passed;
    }
}
