/*
 * Runs three console checks on PrimerGeneration.pickPrimerRange. Each check builds a SeqArgs,
 * tunes a P3GlobalSettings taken from forPcrPrimers and scans into a fresh LEFT OligoArray. It
 * then inspects the PrimerRec values or rejection counters left in that array. main calls the
 * checks in a fixed order, but each builds all of its own inputs, so none depends on another's
 * state. Results are printed as pass or fail marks rather than thrown or returned, and every check
 * catches its own exceptions, so a failing check never stops the ones after it.
 */
package org.qualetec.libprimer3;

import org.qualetec.dpal.DpalArgs;

/**
 * Integration test for actual Tm, self-complementarity, and quality scoring
 *
 * This test verifies that the real implementations are being used
 * instead of placeholder values.
 */
public class PrimerGenerationIntegrationTest {

    public static void main(String[] args) {
        System.out.println("=== Primer Generation Integration Test ===\n");

        testRealTmCalculation();
        testRealSelfComplementarity();
        testTmBasedFiltering();

        System.out.println("\n=== All Integration Tests Completed ===");
    }

    /**
     * Test 1: Verify real Tm calculation is being used
     */
    private static void testRealTmCalculation() {
        System.out.println("Test 1: Real Tm Calculation Verification");
        System.out.println("----------------------------------------");

        try {
            // AT-rich first half, GC-rich second half
            SeqArgs sa = new SeqArgs();
            sa.sequence = "ATGATGATGATGATGATGATGATGGCGGCGGCGGCGGCGGCGGCGGCG";
            sa.sequenceName = "tm_test_seq";
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            // Both initializers run after sequence, inclS and inclL are assigned and before
            // getTrimmedSeqLen is read below; every check here keeps that same order.
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            // Fixing both min and max size at 12 makes every candidate the same length, so Tm
            // differences among them come from base composition alone; the 20 to 90 degree window,
            // the 0 to 100 percent GC range and a poly-X limit equal to the primer length keep the
            // other limits loose.
            pa.primerArgs.minSize = 12;
            pa.primerArgs.maxSize = 12;
            pa.primerArgs.minTm = 20.0;  // Very wide range
            pa.primerArgs.maxTm = 90.0;
            pa.primerArgs.minGc = 0.0;
            pa.primerArgs.maxGc = 100.0;
            pa.primerArgs.numNsAccepted = 0;
            pa.primerArgs.maxPolyX = 12;

            P3RetVal retval = new P3RetVal();
            retval.outputType = OutputType.PRIMER_LIST;

            OligoArray fwd = new OligoArray(OligoArray.OligoType.LEFT);
            // extreme is a one-element array holding the trimmed sequence length, and a new one is
            // made for each scan.
            int extreme[] = new int[1];
            extreme[0] = sa.getTrimmedSeqLen();

            // The two nulls leave out the DPAL holder and the mispriming input, so no
            // self-alignment is requested here; afterwards only fwd is inspected and the return
            // value is ignored.
            PrimerGeneration.pickPrimerRange(0, 30, extreme, fwd, pa, sa, null, null, retval);

            System.out.println("  Primers found: " + fwd.size());

            // An empty array is reported as a failure and the method returns at once, so the min
            // and max sentinels below are never printed unchanged.
            if (fwd.size() == 0) {
                System.out.println("  ❌ Test FAILED: No primers found");
                return;
            }

            // Check a few primers for Tm values
            double minTm = 999.0;
            double maxTm = 0.0;
            int countTm60 = 0;  // Count primers with placeholder Tm

            // At most the first ten primers are sampled; because the array is known to be
            // non-empty here, the first pass always replaces the 999.0 and 0.0 sentinels with real
            // values.
            for (int i = 0; i < Math.min(10, fwd.size()); i++) {
                PrimerRec p = fwd.get(i);
                if (p.temp < minTm) minTm = p.temp;
                if (p.temp > maxTm) maxTm = p.temp;
                // Only exact equality with 60.0 is counted, so a Tm of 60.01 does not add to the
                // count.
                if (p.temp == 60.0) countTm60++;

                if (i < 3) {  // Show first 3
                    System.out.println("  Primer " + (i + 1) + ": Tm=" +
                        String.format("%.2f", p.temp) + "°C, GC=" +
                        String.format("%.1f%%", p.gcContent));
                }
            }

            System.out.println("\n  Tm range: " + String.format("%.2f", minTm) +
                             " - " + String.format("%.2f", maxTm) + "°C");
            System.out.println("  Primers with exactly Tm=60.0: " + countTm60 + "/" +
                             Math.min(10, fwd.size()));

            // Verification: Tm should vary, not all be 60.0
            boolean diverseTm = (maxTm - minTm) > 5.0;  // At least 5°C range
            // The count is compared against the same sample size the loop used, so with ten
            // sampled primers it fails only when all ten are exactly 60.0; the range test before
            // it is strict, so a sample spanning 48.20 to 54.70 (6.50 apart) passes while 48.20 to
            // 53.20 (exactly 5.00) fails.
            boolean notAllPlaceholder = countTm60 < Math.min(10, fwd.size());  // Not all are 60.0
            // These bounds of 15 and 95 are strict and sit wider than the 20 to 90 window given to
            // the scan.
            boolean reasonableRange = minTm > 15.0 && maxTm < 95.0;  // Reasonable bounds

            System.out.println("\n  Verification:");
            System.out.println("    Tm values are diverse: " + (diverseTm ? "✓" : "✗"));
            System.out.println("    Not all placeholder (60.0): " + (notAllPlaceholder ? "✓" : "✗"));
            System.out.println("    Tm range reasonable: " + (reasonableRange ? "✓" : "✗"));

            // A pass needs all three conditions at once; any one failing prints the failure mark.
            if (diverseTm && notAllPlaceholder && reasonableRange) {
                System.out.println("  ✅ Test PASSED\n");
            } else {
                System.out.println("  ❌ Test FAILED\n");
            }

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test 2: Verify real self-complementarity detection is being used
     */
    private static void testRealSelfComplementarity() {
        System.out.println("Test 2: Real Self-Complementarity Detection");
        System.out.println("-------------------------------------------");

        try {
            // Sequence with self-complementary regions
            SeqArgs sa = new SeqArgs();
            // ACGT is its own reverse complement, so windows of this repeat can pair with
            // themselves along their whole length and give the self-alignment a strong case.
            sa.sequence = "ACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGT";
            sa.sequenceName = "selfcomp_test";
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            // Initialize DPAL arguments
            DpalArgHolder dpalArgs = new DpalArgHolder();
            // Unlike the other two checks, a DpalArgHolder is built here with its local and end
            // fields taken from createLocal and createLocalEnd, each given setScoreMax(100), and
            // it is handed to the scan so selfAny and selfEnd can be filled.
            dpalArgs.local = DpalArgs.createLocal(0);
            dpalArgs.local.setScoreMax(100);
            dpalArgs.end = DpalArgs.createLocalEnd(0);
            dpalArgs.end.setScoreMax(100);

            P3GlobalSettings pa = P3GlobalSettings.forPcrPrimers();
            // Size is fixed at 18, and maxSelfAny and maxSelfEnd are raised to 100 so that
            // high-scoring self-complementary windows stay among the results.
            pa.primerArgs.minSize = 18;
            pa.primerArgs.maxSize = 18;
            pa.primerArgs.minTm = 20.0;
            pa.primerArgs.maxTm = 90.0;
            pa.primerArgs.minGc = 0.0;
            pa.primerArgs.maxGc = 100.0;
            pa.primerArgs.maxSelfAny = 100.0;  // Very wide to capture all
            pa.primerArgs.maxSelfEnd = 100.0;
            pa.primerArgs.numNsAccepted = 0;
            pa.primerArgs.maxPolyX = 18;

            P3RetVal retval = new P3RetVal();
            retval.outputType = OutputType.PRIMER_LIST;

            OligoArray fwd = new OligoArray(OligoArray.OligoType.LEFT);
            int extreme[] = new int[1];
            extreme[0] = sa.getTrimmedSeqLen();

            // dpalArgs is passed as the seventh argument, where the other checks pass null; the
            // scan runs over 0 to 20.
            PrimerGeneration.pickPrimerRange(0, 20, extreme, fwd, pa, sa, dpalArgs, null, retval);

            System.out.println("  Primers found: " + fwd.size());

            if (fwd.size() == 0) {
                System.out.println("  ❌ Test FAILED: No primers found");
                return;
            }

            // Check self-complementarity values
            // Note: -100.0 is treated as the "undefined" value
            boolean hasRealScores = false;
            // Both maxima start at 0.0 and are raised only by defined scores, so they stay at 0.0
            // when no sampled primer has one.
            double maxSelfAny = 0.0;
            double maxSelfEnd = 0.0;

            // Up to five primers are sampled; hasRealScores is set only from selfAny, while
            // selfEnd only feeds maxSelfEnd.
            for (int i = 0; i < Math.min(5, fwd.size()); i++) {
                PrimerRec p = fwd.get(i);

                // If self-alignment was calculated, values should be != -100.0 (undefined)
                if (p.selfAny != PrimerGeneration.ALIGN_SCORE_UNDEF) {
                    hasRealScores = true;
                    if (p.selfAny > maxSelfAny) maxSelfAny = p.selfAny;
                }
                if (p.selfEnd != PrimerGeneration.ALIGN_SCORE_UNDEF) {
                    if (p.selfEnd > maxSelfEnd) maxSelfEnd = p.selfEnd;
                }

                if (i < 3) {  // Show first 3
                    System.out.println("  Primer " + (i + 1) + ":");
                    System.out.println("    Self-any: " + String.format("%.2f", p.selfAny));
                    System.out.println("    Self-end: " + String.format("%.2f", p.selfEnd));
                }
            }

            System.out.println("\n  Max self-any: " + String.format("%.2f", maxSelfAny));
            System.out.println("  Max self-end: " + String.format("%.2f", maxSelfEnd));

            // Verification
            boolean scoresNotUndef = hasRealScores;  // At least some scores calculated
            boolean scoresReasonable = maxSelfAny >= 0.0 && maxSelfEnd >= 0.0;

            System.out.println("\n  Verification:");
            System.out.println("    Has real complementarity scores: " + (scoresNotUndef ? "✓" : "✗"));
            System.out.println("    Scores are reasonable (>= 0): " + (scoresReasonable ? "✓" : "✗"));

            // A pass needs at least one defined selfAny among the sampled primers.
            if (scoresNotUndef && scoresReasonable) {
                System.out.println("  ✅ Test PASSED\n");
            } else {
                System.out.println("  ❌ Test FAILED\n");
            }

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test 3: Verify Tm-based filtering actually rejects primers outside range
     */
    private static void testTmBasedFiltering() {
        System.out.println("Test 3: Tm-Based Primer Filtering");
        System.out.println("----------------------------------");

        try {
            SeqArgs sa = new SeqArgs();
            sa.sequence = "ATGCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCGATCG";
            sa.sequenceName = "tm_filter_test";
            sa.inclS = 0;
            sa.inclL = sa.sequence.length();
            sa.initializeTrimmedSeq();
            sa.initializeUpcasedSeq();

            // First test: wide Tm range
            P3GlobalSettings paWide = P3GlobalSettings.forPcrPrimers();
            // The two settings objects both start from forPcrPrimers and share size 18 to 22 and
            // GC 30 to 70 percent, differing only in the Tm window (30 to 80 here, 58 to 62
            // below); any difference between the two scans therefore comes from the Tm limits.
            paWide.primerArgs.minSize = 18;
            paWide.primerArgs.maxSize = 22;
            paWide.primerArgs.minTm = 30.0;   // Wide range
            paWide.primerArgs.maxTm = 80.0;
            paWide.primerArgs.minGc = 30.0;
            paWide.primerArgs.maxGc = 70.0;

            P3RetVal retvalWide = new P3RetVal();
            retvalWide.outputType = OutputType.PRIMER_LIST;

            OligoArray fwdWide = new OligoArray(OligoArray.OligoType.LEFT);
            int extremeWide[] = new int[1];
            extremeWide[0] = sa.getTrimmedSeqLen();

            // Each scan gets its own settings, return value, array and extreme holder, and the two
            // share only sa, scanned over the same 0 to 30 range.
            PrimerGeneration.pickPrimerRange(0, 30, extremeWide, fwdWide, paWide, sa, null, null, retvalWide);

            // Second test: narrow Tm range
            P3GlobalSettings paNarrow = P3GlobalSettings.forPcrPrimers();
            paNarrow.primerArgs.minSize = 18;
            paNarrow.primerArgs.maxSize = 22;
            paNarrow.primerArgs.minTm = 58.0;   // Narrow range
            paNarrow.primerArgs.maxTm = 62.0;
            paNarrow.primerArgs.minGc = 30.0;
            paNarrow.primerArgs.maxGc = 70.0;

            P3RetVal retvalNarrow = new P3RetVal();
            retvalNarrow.outputType = OutputType.PRIMER_LIST;

            OligoArray fwdNarrow = new OligoArray(OligoArray.OligoType.LEFT);
            int extremeNarrow[] = new int[1];
            extremeNarrow[0] = sa.getTrimmedSeqLen();

            PrimerGeneration.pickPrimerRange(0, 30, extremeNarrow, fwdNarrow, paNarrow, sa, null, null, retvalNarrow);

            System.out.println("  Wide Tm range (30-80°C):");
            System.out.println("    Primers found: " + fwdWide.size());
            // Tm rejections are counted as the sum of the tempMin and tempMax counters on the
            // array's stats.
            System.out.println("    Rejected (Tm): " + (fwdWide.stats.tempMin + fwdWide.stats.tempMax));

            System.out.println("\n  Narrow Tm range (58-62°C):");
            System.out.println("    Primers found: " + fwdNarrow.size());
            System.out.println("    Rejected (Tm): " + (fwdNarrow.stats.tempMin + fwdNarrow.stats.tempMax));

            // Verification: Narrow range should find fewer primers
            boolean wideFindMore = fwdWide.size() > fwdNarrow.size();
            // Both comparisons are strict, so equal counts fail; for example, 40 found against 6
            // and 37 rejected against 3 satisfy both.
            boolean narrowRejectsMore = (fwdNarrow.stats.tempMin + fwdNarrow.stats.tempMax) >
                                        (fwdWide.stats.tempMin + fwdWide.stats.tempMax);

            System.out.println("\n  Verification:");
            System.out.println("    Wide range finds more primers: " + (wideFindMore ? "✓" : "✗") +
                             " (" + fwdWide.size() + " vs " + fwdNarrow.size() + ")");
            System.out.println("    Narrow range rejects more for Tm: " + (narrowRejectsMore ? "✓" : "✗") +
                             " (" + (fwdNarrow.stats.tempMin + fwdNarrow.stats.tempMax) +
                             " vs " + (fwdWide.stats.tempMin + fwdWide.stats.tempMax) + ")");

            // A pass needs the wide window to keep more primers and the narrow window to reject
            // more for Tm.
            if (wideFindMore && narrowRejectsMore) {
                System.out.println("  ✅ Test PASSED\n");
            } else {
                System.out.println("  ❌ Test FAILED\n");
            }

        } catch (Exception e) {
            System.out.println("  ❌ Test FAILED: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
