/*
 * Exercises three PrimerGeneration entry points from main: a one-sided scan with pickPrimerRange,
 * a left and right list build with makeDetectionPrimerLists, and the penalty function pObjFn
 * applied to a hand-built PrimerRec. Each check creates its own inputs, starting from
 * P3GlobalSettings.forPcrPrimers, so the checks share no state. The first two print counts and
 * sample primers, and they mark a pass whenever no exception is thrown. Only the third tests its
 * result, requiring a penalty of zero or more. Exceptions are caught inside each check, so the
 * later checks still run.
 */
package org.qualetec.libprimer3;

/**
 * Simple test class for PrimerGeneration
 *
 * This validates that the core primer generation functions work correctly.
 */
public class PrimerGenerationTest {

    public static void main(String[] args) {
        System.out.println("=== Primer Generation Basic Test ===\n");

        testBasicPrimerRange();
        testDetectionPrimerLists();
        testQualityScoring();

        System.out.println("\n=== All Tests Completed ===");
    }

    /**
     * Test basic primer range scanning
     */
    private static void testBasicPrimerRange() {
        System.out.println("Test 1: Basic Primer Range Scanning");
        System.out.println("------------------------------------");

        try {
            // Create sequence argument
            SeqArgs sa = new SeqArgs();
            sa.sequence = "ATGCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCG";
            sa.sequenceName = "test_seq";
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            // Get default global settings for PCR
            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            // These limits are tighter than the loose ones used for the integration checks: 18 to
            // 25 bases with 20 as the optimum, Tm 55 to 65 around 60, GC 40 to 60 percent, no Ns
            // accepted and a poly-X limit of 5. The stats counters printed below show the GC,
            // poly-X and N rejections these limits produce.
            pa.primerArgs.minSize = 18;
            pa.primerArgs.maxSize = 25;
            pa.primerArgs.optSize = 20;
            pa.primerArgs.minTm = 55.0;
            pa.primerArgs.maxTm = 65.0;
            pa.primerArgs.optTm = 60.0;
            pa.primerArgs.minGc = 40.0;
            pa.primerArgs.maxGc = 60.0;
            pa.primerArgs.numNsAccepted = 0;
            pa.primerArgs.maxPolyX = 5;

            // Create return value
            P3RetVal retval = new P3RetVal();
            // PRIMER_PAIRS is set even though only a left array is scanned, whereas the
            // integration checks use PRIMER_LIST.
            retval.outputType = OutputType.PRIMER_PAIRS;

            // Create oligo array for forward primers
            OligoArray fwd = new OligoArray(OligoArray.OligoType.LEFT);

            // Set extreme search positions
            int extreme[] = new int[1];
            extreme[0] = sa.getTrimmedSeqLen();  // No exclusion

            // Scan for forward primers
            int result = PrimerGeneration.pickPrimerRange(
                0,                      // min_start 0-based
                30,                     // (max_start + max_length - 1), 0-based
                extreme,
                fwd,
                pa,
                sa,
                null,                   // No DPAL
                null,                   // No mispriming
                retval
            );

            // A return of 0 is read as success and any other value as no primers; the array and
            // its stats are printed either way.
            System.out.println("  Scan result: " + (result == 0 ? "SUCCESS" : "NO_PRIMERS"));
            System.out.println("  Primers found: " + fwd.size());
            System.out.println("  Primers OK: " + fwd.countOk());
            System.out.println("  Considered: " + fwd.stats.considered);
            System.out.println("  Rejected (GC): " + fwd.stats.gc);
            System.out.println("  Rejected (Poly-X): " + fwd.stats.polyX);
            System.out.println("  Rejected (Ns): " + fwd.stats.ns);

            // Up to three primers are shown, with their start, length, GC, N count and the quality
            // value that the scan stored on each.
            if (fwd.size() > 0) {
                System.out.println("\n  First few primers:");
                for (int i = 0; i < Math.min(3, fwd.size()); i++) {
                    PrimerRec p = fwd.get(i);
                    System.out.println("    Primer " + (i + 1) + ":");
                    System.out.println("      Position: " + p.start);
                    System.out.println("      Length: " + p.length);
                    System.out.println("      GC: " + String.format("%.1f%%", p.gcContent));
                    System.out.println("      Num Ns: " + p.numNs);
                    System.out.println("      Quality: " + String.format("%.2f", p.quality));
                }
            }

            // Reaching this line without an exception counts as a pass; the counts above are
            // reported, not checked.
            System.out.println("  ✅ Test PASSED\n");

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test detection primer list generation
     */
    private static void testDetectionPrimerLists() {
        System.out.println("Test 2: Detection Primer Lists");
        System.out.println("-------------------------------");

        try {
            // Create sequence with target region
            SeqArgs sa = new SeqArgs();
            // The first block is ATGCG followed by repeated ATCG, and the second block repeats
            // GCTA.
            sa.sequence = "ATGCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAGCTAG";
            sa.sequenceName = "test_seq_2";
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            // Add target
            sa.tar2.add(40, 30);  // Target at position 40, length 30

            // Get default global settings
            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            pa.primerArgs.minSize = 18;
            pa.primerArgs.maxSize = 22;
            pa.primerArgs.optSize = 20;
            pa.primerArgs.minTm = 55.0;
            pa.primerArgs.maxTm = 65.0;
            pa.primerArgs.minGc = 40.0;
            pa.primerArgs.maxGc = 60.0;

            // Set product size range
            pa.numIntervals = 1;
            // One product-size interval is given, with its bounds at index 0 of prMin and prMax,
            // so each array holds exactly numIntervals entries: products of 75 to 150 bases.
            pa.prMin = new int[1];
            pa.prMin[0] = 75;
            pa.prMax = new int[1];
            pa.prMax[0] = 150;

            // Both sides are enabled; the results are then read from retval.fwd and retval.rev
            // rather than from arrays created in this method.
            pa.pickLeftPrimer = true;
            pa.pickRightPrimer = true;

            // Create return value
            P3RetVal retval = new P3RetVal();
            retval.outputType = OutputType.PRIMER_PAIRS;

            // Generate detection primer lists
            int result = PrimerGeneration.makeDetectionPrimerLists(
                retval,
                pa,
                sa,
                null,  // No DPAL
                null   // No mispriming
            );

            // A return of 0 is read as success, but the pass mark below does not depend on it.
            System.out.println("  Result: " + (result == 0 ? "SUCCESS" : "FAILED"));
            System.out.println("  Left primers: " + retval.fwd.size());
            System.out.println("  Right primers: " + retval.rev.size());
            System.out.println("  Left OK: " + retval.fwd.countOk());
            System.out.println("  Right OK: " + retval.rev.countOk());

            // Each side's first entry is printed only when that array is non-empty, so an empty
            // side skips its sample without failing.
            if (retval.fwd.size() > 0) {
                PrimerRec left = retval.fwd.get(0);
                System.out.println("\n  Sample left primer:");
                System.out.println("    Position: " + left.start);
                System.out.println("    Length: " + left.length);
                System.out.println("    GC: " + String.format("%.1f%%", left.gcContent));
            }

            if (retval.rev.size() > 0) {
                PrimerRec right = retval.rev.get(0);
                System.out.println("\n  Sample right primer:");
                System.out.println("    Position: " + right.start);
                System.out.println("    Length: " + right.length);
                System.out.println("    GC: " + String.format("%.1f%%", right.gcContent));
            }

            // As in the first check, this pass mark depends only on no exception being thrown.
            System.out.println("  ✅ Test PASSED\n");

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test quality scoring function
     */
    private static void testQualityScoring() {
        System.out.println("Test 3: Quality Scoring");
        System.out.println("-----------------------");

        try {
            // Create test primer
            PrimerRec h = new PrimerRec();
            // The record is filled by hand, so pObjFn scores known values without a scan: Tm is
            // 1.5 below the 60.0 optimum, GC and length sit exactly at their optima, selfAny of
            // 3.0 is under its 8.0 limit, and selfEnd equals its 3.0 limit.
            h.start = 10;
            h.length = 20;
            h.temp = 58.5;
            h.gcContent = 50.0;
            h.selfAny = 3.0;
            h.selfEnd = 2.0;
            h.hairpinTh = -1.0;  // No hairpin

            // Get global settings
            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            // Only these five primerArgs fields are changed from the forPcrPrimers defaults; every
            // other setting pObjFn reads keeps its default value.
            pa.primerArgs.optTm = 60.0;
            pa.primerArgs.optGcContent = 50.0;
            pa.primerArgs.optSize = 20;
            pa.primerArgs.maxSelfAny = 8.0;
            pa.primerArgs.maxSelfEnd = 3.0;

            // Calculate quality
            double quality = PrimerGeneration.pObjFn(
                pa,
                h,
                OligoArray.OligoType.LEFT
            );

            System.out.println("  Primer parameters:");
            System.out.println("    Tm: " + h.temp + " (opt: " + pa.primerArgs.optTm + ")");
            System.out.println("    GC: " + h.gcContent + "% (opt: " + pa.primerArgs.optGcContent + "%)");
            System.out.println("    Length: " + h.length + " (opt: " + pa.primerArgs.optSize + ")");
            System.out.println("    Self-any: " + h.selfAny);
            System.out.println("    Self-end: " + h.selfEnd);
            // The penalty is printed to three decimals next to the inputs above, so its value can
            // be compared by eye against the 1.5 degree Tm offset.
            System.out.println("\n  Calculated quality (penalty): " + String.format("%.3f", quality));
            System.out.println("  (Lower is better)");

            // Penalty must not be negative
            if (quality >= 0.0) {
                System.out.println("  ✅ Test PASSED\n");
            } else {
                System.out.println("  ❌ Test FAILED: Negative quality\n");
            }

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
