package org.qualetec.libprimer3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.qualetec.algorithms.thal.ThermalAlignmentAPI;
import org.qualetec.algorithms.thal.ThermalArgs;
import org.qualetec.algorithms.thal.ThermalResults;
import org.qualetec.dpal.Dpal;
import org.qualetec.dpal.DpalArgs;
import org.qualetec.dpal.DpalResults;
import org.qualetec.oligotm.OligoTm;
import org.qualetec.oligotm.TmResult;

/**
 * Primer generation and scoring functions.
 */
public class PrimerGeneration {
    
    public static final int MAX_PRIMER_LENGTH = 36;
    /**
     * Marks an alignment score as not computed; pObjFn adds no penalty for it. Computed scores are
     * clamped to at least 0, so they can never equal this value.
     */
    public static final double ALIGN_SCORE_UNDEF = -100.0;
    
    // Global state
    private static boolean use_end_for_th_template_mispriming = false;
    
    /**
     * Pick primer range - scans candidate oligos and adds the acceptable ones to the array.
     */
    public static int pickPrimerRange(
            int start, int length, int[] extreme,
            OligoArray oligo,
            P3GlobalSettings pa,
            SeqArgs sa,
            DpalArgHolder dpalArgs,
            ThalArgHolder thalArgs,
            P3RetVal retval) {
        
        // Scans positions i from start + length down to start, and lengths ascending at each. For
        // forward and internal oligos i is the 3' end. For right primers i is the leftmost
        // template base. extreme[0] ends as the smallest accepted start for forward and internal
        // oligos and the largest for right primers. Returns 1 when the array is empty, else 0.
        int prMax, prMin;
        
        if (oligo.type == OligoArray.OligoType.INTERNAL) {
            prMin = pa.internalOligoArgs.minSize;
            prMax = pa.internalOligoArgs.maxSize;
        } else {
            prMin = pa.primerArgs.minSize;
            prMax = pa.primerArgs.maxSize;
        }
        
        int j;
        
        // This directive avoids a huge search when there are not
        // enough good primers.
        int prMinAll = Integer.MAX_VALUE;
        for (j = 0; j < pa.numIntervals; j++) {
            if (pa.prMin[j] < prMinAll) {
                prMinAll = pa.prMin[j];
            }
        }
        
        int n = sa.getTrimmedSeqLen();
        
        // Iterate in descending order
        for (int i = start + length; i >= start; i--) {
            for (j = prMin; j <= prMax; j++) {
                PrimerRec h = new PrimerRec();
                h.length = j;
                String oligoSeq;  // Must be declared here for later use
                
                if (oligo.type != OligoArray.OligoType.RIGHT) {
                    // Forward primer
                    if ((i - j) > (n - prMinAll - 1) && 
                            retval.outputType == OutputType.PRIMER_PAIRS && 
                            oligo.type == OligoArray.OligoType.LEFT) {
                        // In pair mode a left primer must leave room for the smallest product. The
                        // skip applies when h.start > n - prMinAll; with n 500 and prMinAll 100,
                        // starts above 400 are skipped, because start 401 to end 499 spans only 99
                        // bases.
                        continue;
                    }
                    if ((i - j) < -1) {
                        // Here h.start would be below 0. j only grows in this loop, so every
                        // longer length is out too and the loop breaks instead of continuing.
                        break;
                    }
                    h.start = i - j + 1;
                    h.revComp = false;
                    // Extract oligo sequence (it's already in 5' to 3' direction for forward primer)
                    oligoSeq = LibPrimer3Utils.substr(sa.trimmedSeq, h.start, j);
                } else {
                    // Reverse primer
                    if ((i + j) < prMinAll && retval.outputType == OutputType.PRIMER_PAIRS) {
                        // In pair mode a right primer whose rightmost base is below prMinAll - 1
                        // cannot close even the smallest product starting at position 0.
                        continue;
                    }
                    if ((i + j) > n) {
                        // The template region i..i+j-1 would run past the last base. Longer
                        // lengths would too, so the loop breaks.
                        break;
                    }
                    // For right primers h.start is the rightmost template base. The primer is the
                    // reverse complement of that region, so this is its 5' end.
                    h.start = i + j - 1;
                    h.revComp = true;
                    // Extract the template region of the reverse primer
                    oligoSeq = LibPrimer3Utils.substr(sa.trimmedSeq, i, j);
                }
                
                // Check internal oligo 5'G
                if (oligo.type == OligoArray.OligoType.INTERNAL) {
                    char fivePrimeG = oligoSeq.charAt(0);
                    
                    if (pa.revCompInternalOligoGC) {
                        int needRevComp = LibPrimer3Utils.moreGasCTest(0, j, oligoSeq);
                        if (needRevComp > 0) {
                            h.revComp = true;
                            // After reverse complement the new 5' base is the complement of the
                            // last base. It is G only when that base is C; any other base is
                            // recorded as 'A', which only means "not G".
                            char lastBase = oligoSeq.charAt(j - 1);
                            if (lastBase == 'C') fivePrimeG = 'G';
                            else fivePrimeG = 'A';
                        }
                    }
                    
                    if (pa.noInternalOligo5G && fivePrimeG == 'G') {
                        continue;
                    }
                }
                
                h.mustUse = false;
                h.overlaps = false;
                // Only candidates that passed the position, length and 5' G filters are counted as
                // considered.
                oligo.stats.considered++;
                
                // Calculate and check features
                boolean isDebugPrimer = false;
                calcAndCheckOligoFeatures(pa, h, oligo.type, dpalArgs, thalArgs,
                        sa, oligo.stats, retval, oligoSeq);
                
                // Quality is computed only for accepted oligos. Rejected ones keep their default
                // quality.
                if (okOrMustUse(h)) {
                    // Primer is good or must use
                    h.quality = pObjFn(pa, h, oligo.type);
                    oligo.add(h);
                    if (h.start < extreme[0] && oligo.type != OligoArray.OligoType.RIGHT) {
                        extreme[0] = h.start;
                    }
                    if (h.start > extreme[0] && oligo.type == OligoArray.OligoType.RIGHT) {
                        extreme[0] = h.start;
                    }
                } else {
                    if (any5PrimeExtensionHasProblem(h)) {
                        break;
                    }
                }
            }
        }
        
        oligo.stats.ok = oligo.countOk();
        // Returns 1 when no oligo was accepted, else 0.
        return oligo.isEmpty() ? 1 : 0;
    }
    
    /**
     * Make detection primer lists - picks left and right primer candidates.
     */
    public static int makeDetectionPrimerLists(
            P3RetVal retval,
            P3GlobalSettings pa,
            SeqArgs sa,
            DpalArgHolder dpalArgs,
            ThalArgHolder thalArgs) {
        
        int[] left = new int[]{0};
        int[] right = new int[]{0};
        
        // Find minimum product size from all intervals
        int prMinAll = Integer.MAX_VALUE;
        for (int i = 0; i < pa.numIntervals; i++) {
            if (pa.prMin[i] < prMinAll) {
                prMinAll = pa.prMin[i];
            }
        }
        
        int n = sa.getTrimmedSeqLen();
        
        // Find overlap target range to prevent candidate primers in the ranges
        int tarR = 0;
        // tarR becomes the largest target start and tarL the smallest target end. With no targets
        // they stay 0 and n, which the next block resets.
        int tarL = n;
        
        for (int i = 0; i < sa.tar2.getCount(); i++) {
            int targetStart = sa.tar2.getStart(i);
            int targetEnd = targetStart + sa.tar2.getLength(i) - 1;
            if (targetStart > tarR) tarR = targetStart;
            if (targetEnd < tarL) tarL = targetEnd;
        }
        
        // With non-default position penalties the targets put no limit on where primers are
        // searched; the penalty scores their position instead.
        if (defaultPositionPenalties(pa)) {
            if (tarR == 0) tarR = n;
            if (tarL == n) tarL = 0;
        } else {
            tarR = n;
            tarL = 0;
        }
        
        int fB;
        if (retval.outputType == OutputType.PRIMER_LIST && pa.pickLeftPrimer) {
            fB = n - 1;
        } else {
            // fB is the largest 3' end a left primer may have: just before tarR, or the last end
            // that still leaves room for the smallest product. The target limit is dropped when
            // pickAnyway is set and a left primer is supplied.
            if (((tarR - 1) < (n - prMinAll + pa.primerArgs.maxSize - 1)) && 
                    (!pa.pickAnyway || (sa.leftInput == null))) {
                fB = tarR - 1;
            } else {
                fB = n - prMinAll + pa.primerArgs.maxSize - 1;
            }
        }
        
        // Left primers
        if (pa.pickLeftPrimer) {
            left[0] = n;
            right[0] = 0;
            // The 3' ends run from minSize - 1 to fB. With minSize 18 and fB 99 that is 17..99,
            // and scanLength is 82.
            int startPos = pa.primerArgs.minSize - 1;
            int scanLength = fB - pa.primerArgs.minSize + 1;
            
            // No scan is made when a left primer is supplied or a forced start or end is set. The
            // list is still sorted below.
            if (sa.leftInput == null && sa.forceLeftStart <= -1 && sa.forceLeftEnd <= -1) {
                pickPrimerRange(startPos, scanLength, left, retval.fwd,
                        pa, sa, dpalArgs, thalArgs, retval);
            }
            
            retval.fwd.sortByQuality();
        }
        
        int rB;
        
        if (retval.outputType == OutputType.PRIMER_LIST && pa.pickRightPrimer) {
            rB = 0;
        } else {
            // rB is the smallest template position a right primer may start at: just after tarL,
            // or prMinAll - maxSize. The same pickAnyway rule applies.
            if ((tarL + 1 > prMinAll - pa.primerArgs.maxSize) && 
                    (!pa.pickAnyway || (sa.rightInput == null))) {
                rB = tarL + 1;
            } else {
                rB = prMinAll - pa.primerArgs.maxSize;
            }
        }
        
        // Right primers
        if (pa.pickRightPrimer) {
            int startPos = rB;
            int scanLength = n - pa.primerArgs.minSize - rB + 1;
            
            if (sa.rightInput == null && sa.forceRightStart <= -1 && sa.forceRightEnd <= -1) {
                pickPrimerRange(startPos, scanLength, right, retval.rev,
                        pa, sa, dpalArgs, thalArgs, retval);
            }
            
            retval.rev.sortByQuality();
        }
        
        PairStats pairStats = retval.bestPairs.stats;
        
        // Check if no primers left (only if we were trying to pick that type)
        if ((pa.pickLeftPrimer && retval.fwd.isEmpty()) ||
            (pa.pickRightPrimer && retval.rev.isEmpty())) {
            // Returns 1 if any requested list came out empty.
            return 1;
        }
        
        // Special case for insufficient product size
        if ((sa.rightInput == null) && (sa.leftInput == null) &&
                sa.forceLeftStart <= -1 && sa.forceLeftEnd <= -1 &&
                sa.forceRightStart <= -1 && sa.forceRightEnd <= -1 &&
                (pa.pickLeftPrimer) && (pa.pickRightPrimer) &&
                ((right[0] - left[0]) < (prMinAll - 1))) {
            // The leftmost left start and rightmost right end cannot hold the smallest product, so
            // no pair can succeed. This is recorded as one pair considered and rejected for
            // product size.
            pairStats.product = 1;
            pairStats.considered = 1;
            return 1;
        }
        
        return 0;
    }
    
    /**
     * Calculate and check oligo features, recording any problems on the oligo.
     */
    public static void calcAndCheckOligoFeatures(
            P3GlobalSettings pa,
            PrimerRec h,
            OligoArray.OligoType otype,
            DpalArgHolder dpalArgs,
            ThalArgHolder thalArgs,
            SeqArgs sa,
            OligoStats stats,
            P3RetVal retval,
            String inputOligoSeq) {  // Actual oligo sequence already extracted
        
        // Every field is reset before the checks run, so an early return never leaves values from
        // an earlier candidate behind.
        h.problems = new OligoProblems();
        h.gcContent = 0.0;
        h.numNs = 0;
        h.temp = 0.0;
        h.selfAny = ALIGN_SCORE_UNDEF;
        h.selfEnd = ALIGN_SCORE_UNDEF;
        h.hairpinTh = ALIGN_SCORE_UNDEF;
        h.templateMispriming = ALIGN_SCORE_UNDEF;
        
        // Use the input sequence
        String revcOligoSeq;
        String oligoSeq;
        if (otype == OligoArray.OligoType.RIGHT) {
            // For reverse primer
            revcOligoSeq = inputOligoSeq;
            // The primer is the reverse complement of the template region
            oligoSeq = LibPrimer3Utils.reverseComplement(inputOligoSeq);
        } else {
            // For forward primer
            oligoSeq = inputOligoSeq;
            revcOligoSeq = LibPrimer3Utils.reverseComplement(inputOligoSeq);
        }
        
        OligoArgs poArgs = (otype == OligoArray.OligoType.INTERNAL) ? 
                pa.internalOligoArgs : pa.primerArgs;
        
        int j, threePrimePos;
        if (otype == OligoArray.OligoType.LEFT || otype == OligoArray.OligoType.INTERNAL) {
            j = h.start;
            threePrimePos = h.start + h.length - 1;
        } else {
            // Right primer - start is its 3' end, so the region begins length - 1 earlier
            threePrimePos = j = h.start - h.length + 1;
            int k = h.start;
        }
        
        // Count Ns and GC
        LibPrimer3Utils.gcAndNContent(j, h.length, sa.trimmedSeq, h);
        
        // Check Ns
        if (h.numNs > poArgs.numNsAccepted) {
            // Each check sets its problem bit and returns at once unless the oligo is must-use.
            // Rejected oligos therefore keep the reset defaults for every later field, while
            // must-use oligos collect all bits and all values.
            stats.ns++;
            h.problems.setProblem(1L);
            if (!h.mustUse) return;
        }
        
        // Check GC content min
        if (h.gcContent < poArgs.minGc) {
            stats.gc++;
            h.problems.setProblem(8L);
            if (!h.mustUse) return;
        }
        
        // Check GC content max
        if (h.gcContent > poArgs.maxGc) {
            stats.gc++;
            h.problems.setProblem(16L);
            if (!h.mustUse) return;
        }
        
        // Check poly-X (use forward sequence internally)
        int maxPolyX = LibPrimer3Utils.findPolyX(oligoSeq);
        if (maxPolyX > poArgs.maxPolyX) {
            stats.polyX++;
            h.problems.setProblem(256L);
            if (!h.mustUse) return;
        }
        
        // Lowercase masking check
        if (pa.lowercaseMasking && 
                LibPrimer3Utils.isLowercaseMasked(threePrimePos, sa.trimmedOrigSeq)) {
            h.problems.setProblem(16384L);
            if (!h.mustUse) return;
        }
        
        // Excluded region check
        if (!sa.excl2.isEmpty() && 
                LibPrimer3Utils.oligoOverlapsInterval(j, h.length, sa.excl2, 1)) {
            stats.excluded++;
            h.problems.setProblem(65536L);
            if (!h.mustUse) return;
        }
        
        // Excluded region for internal oligo check
        if (otype == OligoArray.OligoType.INTERNAL && !sa.exclInternal2.isEmpty() && 
                LibPrimer3Utils.oligoOverlapsInterval(h.start, h.length, sa.exclInternal2, 1)) {
            stats.excluded++;
            h.problems.setProblem(65536L);
            if (!h.mustUse) return;
        }
        
        // OK region check
        if (!sa.okRegions.isEmpty()) {
            boolean inOkRegion = false;
            
            if (otype == OligoArray.OligoType.LEFT) {
                inOkRegion = sa.okRegions.leftContains(h.start);
            } else if (otype == OligoArray.OligoType.RIGHT) {
                inOkRegion = sa.okRegions.rightContains(h.start);
            }
            
            // Unlike the other checks, a must-use oligo outside the OK regions gets no flag here,
            // and nothing is counted.
            if (!inOkRegion && !h.mustUse) {
                stats.excluded++;
                h.problems.setProblem(32768L);
                return;
            }
        }
        
        // Calculate Tm
        if (pa.tmMethod != null) {
            try {
                h.temp = calculateTm(oligoSeq, pa, poArgs);
                boolean isDebug = false;  // Set to true for debugging
                if (isDebug) {
                    System.err.println("DEBUG Tm: pos=" + h.start + " seq=" + oligoSeq + 
                        " Tm=" + h.temp + " range=[" + poArgs.minTm + "-" + poArgs.maxTm + "]");
                }
                
                if (h.temp < poArgs.minTm) {
                    stats.tempMin++;
                    h.problems.setProblem(2L);
                    if (!h.mustUse) return;
                }
                
                if (h.temp > poArgs.maxTm) {
                    stats.tempMax++;
                    h.problems.setProblem(4L);
                    if (isDebug) {
                        System.err.println("DEBUG: Tm too high! " + h.temp + " > " + poArgs.maxTm);
                    }
                    if (!h.mustUse) return;
                }
            } catch (Exception e) {
                // Tm calculation failed
                stats.tempMin++;
                h.problems.setProblem(2L);
                if (!h.mustUse) return;
            }
        }
        
        // Self-complementarity
        if (!pa.thermodynamicOligoAlignment) {
            // Use dpal for self-complementarity
            if (dpalArgs != null && dpalArgs.local != null) {
                // If dpal throws, the exception is dropped and the score stays ALIGN_SCORE_UNDEF,
                // so it adds no penalty later.
                try {
                    h.selfAny = calculateSelfComplementarity(oligoSeq, dpalArgs.local);
                    if (h.selfAny > poArgs.maxSelfAny) {
                        stats.complAny++;
                        h.problems.setProblem(32L);
                        if (!h.mustUse) return;
                    }
                } catch (Exception e) {
                    // Skip if calculation fails
                }
            }
            
            if (dpalArgs != null && dpalArgs.end != null) {
                try {
                    h.selfEnd = calculateSelfComplementarity(oligoSeq, dpalArgs.end);
                    if (h.selfEnd > poArgs.maxSelfEnd) {
                        stats.complEnd++;
                        h.problems.setProblem(64L);
                        if (!h.mustUse) return;
                    }
                } catch (Exception e) {
                    // Skip if calculation fails
                }
            }
        } else {
            // Use thermodynamic alignment (thal)
            if (thalArgs != null && thalArgs.any != null) {
                try {
                    ThermalResults result = ThermalAlignmentAPI.calculateDimer(
                        oligoSeq, oligoSeq, thalArgs.any);
                    // Negative thermodynamic results are clamped to 0.
                    h.selfAny = result.temp < 0 ? 0.0 : result.temp;
                    
                    if (h.selfAny > poArgs.maxSelfAnyTh) {
                        stats.complAny++;
                        h.problems.setProblem(32L);
                        if (!h.mustUse) return;
                    }
                } catch (Exception e) {
                    // continue
                }
            }
            
            if (thalArgs != null && thalArgs.end1 != null) {
                try {
                    ThermalResults result = ThermalAlignmentAPI.calculate3PrimeEnd(
                        oligoSeq, oligoSeq, thalArgs.end1);
                    h.selfEnd = result.temp < 0 ? 0.0 : result.temp;
                    
                    if (h.selfEnd > poArgs.maxSelfEndTh) {
                        stats.complEnd++;
                        h.problems.setProblem(64L);
                        if (!h.mustUse) return;
                    }
                } catch (Exception e) {
                    // continue
                }
            }
        }
        
        // Hairpin check
        if (thalArgs != null && thalArgs.hairpinTh != null) {
            try {
                h.hairpinTh = calculateHairpin(oligoSeq, thalArgs.hairpinTh);
                if (h.hairpinTh > poArgs.maxHairpinTh) {
                    stats.hairpinTh++;
                    h.problems.setProblem(128L);
                    if (!h.mustUse) return;
                }
            } catch (Exception e) {
                // continue
            }
        }
    }
    
    /**
     * Helper: calculate Tm using OligoTm
     */
    private static double calculateTm(String seq, P3GlobalSettings pa, OligoArgs poArgs) {
        TmResult result = OligoTm.oligotm(
            seq,
            poArgs.dnaConc,
            poArgs.saltConc,
            poArgs.divalentConc,
            poArgs.dntpConc,
            poArgs.dmsoConc,
            poArgs.dmsoFact,
            poArgs.formamideConc,
            pa.tmMethod,
            poArgs.saltCorrectionMethod,
            pa.annealingTemp
        );
        return result.tm;
    }
    
    /**
     * Helper: calculate self-complementarity using dpal
     */
    private static double calculateSelfComplementarity(String seq, DpalArgs args) {
        // Align oligo to its reverse complement
        String reverseComp = LibPrimer3Utils.reverseComplement(seq);
        DpalResults result = Dpal.align(seq, reverseComp, args);
        
        // Scale the raw alignment score; negative scores count as zero
        double score = result.getScore();
        // The raw dpal score is divided by 100, so 800 gives 8.0. Negative scores give 0.
        return score < 0 ? 0.0 : score / 100.0;
    }
    
    /**
     * Helper: calculate hairpin structure
     */
    private static double calculateHairpin(String seq, ThermalArgs args) {
        ThermalResults result = ThermalAlignmentAPI.calculateHairpin(seq, args);
        return result.temp < 0 ? 0.0 : result.temp;
    }
    
    /**
     * Helper: 3' end stability - returns a fixed placeholder value
     */
    private static double calculate3PrimeStability(String seq, int length) {
        return -5.0;
    }
    
    /**
     * Helper: count GC in 3' region
     */
    private static int count3PrimeGC(String seq, int numBases) {
        if (seq == null || seq.isEmpty()) return 0;
        int count = 0;
        int start = Math.max(0, seq.length() - numBases);
        for (int i = start; i < seq.length(); i++) {
            char c = Character.toUpperCase(seq.charAt(i));
            if (c == 'G' || c == 'C') {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Check if 5' extension has problem - always reports no problem.
     */
    private static boolean any5PrimeExtensionHasProblem(PrimerRec h) {
        // Returning false lets iteration continue for all primer lengths
        return false;
    }
    
    /**
     * Compute primer objective function (penalty)
     */
    public static double pObjFn(P3GlobalSettings pa, PrimerRec h, 
                                 OligoArray.OligoType otype) {
        double penalty = 0.0;
        OligoWeights weights;
        OligoArgs args;
        
        if (otype == OligoArray.OligoType.INTERNAL) {
            weights = pa.internalOligoArgs.weights;
            args = pa.internalOligoArgs;
        } else {
            weights = pa.primerArgs.weights;
            args = pa.primerArgs;
        }
        
        // Tm penalty
        if (h.temp > args.optTm) {
            // Example: optTm 60, Tm 62 and tempGt 1.0 add 2.0.
            penalty += weights.tempGt * (h.temp - args.optTm);
        } else if (h.temp < args.optTm) {
            penalty += weights.tempLt * (args.optTm - h.temp);
        }
        
        // GC content penalty
        if (h.gcContent > args.optGcContent) {
            penalty += weights.gcContentGt * (h.gcContent - args.optGcContent);
        } else if (h.gcContent < args.optGcContent) {
            penalty += weights.gcContentLt * (args.optGcContent - h.gcContent);
        }
        
        // Length penalty
        if (h.length < args.optSize) {
            penalty += weights.lengthLt * (args.optSize - h.length);
        } else if (h.length > args.optSize) {
            penalty += weights.lengthGt * (h.length - args.optSize);
        }
        
        // Self-complementarity
        if (!pa.thermodynamicOligoAlignment) {
            // dpal scoring
            if (h.selfAny != ALIGN_SCORE_UNDEF) {
                penalty += weights.complAny * h.selfAny;
            }
            if (h.selfEnd != ALIGN_SCORE_UNDEF) {
                penalty += weights.complEnd * h.selfEnd;
            }
        } else {
            // thermodynamic alignment scoring
            double tempCutoff = weights.tempCutoff;
            
            if (h.selfAny != ALIGN_SCORE_UNDEF) {
                // The thermodynamic penalty has two branches that meet at 1 when the score equals
                // temp - tempCutoff. At or above that point it grows linearly: temp 60, cutoff 10,
                // selfAny 52 gives 52 - 49 = 3. Below it, it shrinks as a reciprocal: selfAny 45
                // gives 1 / (51 - 45), about 0.167. The denominator there is always above 1, so it
                // never divides by zero.
                if ((h.temp - tempCutoff) <= h.selfAny) {
                    penalty += weights.complAnyTh * (h.selfAny - (h.temp - tempCutoff - 1));
                } else {
                    penalty += weights.complAnyTh * (1 / ((h.temp - tempCutoff + 1) - h.selfAny));
                }
            }
            
            if (h.selfEnd != ALIGN_SCORE_UNDEF) {
                if ((h.temp - tempCutoff) <= h.selfEnd) {
                    penalty += weights.complEndTh * (h.selfEnd - (h.temp - tempCutoff - 1));
                } else {
                    penalty += weights.complEndTh * (1 / ((h.temp - tempCutoff + 1) - h.selfEnd));
                }
            }
            
            if (h.hairpinTh != ALIGN_SCORE_UNDEF) {
                if ((h.temp - tempCutoff) <= h.hairpinTh) {
                    penalty += weights.hairpinTh * (h.hairpinTh - (h.temp - tempCutoff - 1));
                } else {
                    penalty += weights.hairpinTh * (1 / ((h.temp - tempCutoff + 1) - h.hairpinTh));
                }
            }
        }
        
        // Ns accepted
        if (weights.numNs > 0.0 && h.numNs > 0) {
            penalty += weights.numNs * h.numNs;
        }
        
        // Repeat similarity
        if (weights.repeatSim > 0.0 && h.repeatSim != null && h.repeatSim.maxIndex >= 0) {
            penalty += weights.repeatSim * h.repeatSim.scores[h.repeatSim.maxIndex];
        }
        
        // Position penalty (skipped for oligos outside the OK regions)
        if (weights.posPenalty > 0.0 && !h.problems.hasProblem(32768L)) {
            // Oligos flagged outside the OK regions get no position penalty.
            penalty += weights.posPenalty * h.positionPenalty;
        }
        
        // End stability
        if (weights.endStability > 0.0) {
            penalty += weights.endStability * h.endStability;
        }
        
        // Sequence quality
        if (weights.seqQuality > 0.0) {
            // The penalty grows as quality falls below qualityRangeMax.
            penalty += weights.seqQuality * (pa.qualityRangeMax - h.seqQuality);
        }
        
        // Template mispriming (not for thermodynamic alignment)
        if (!pa.thermodynamicTemplateAlignment &&
            weights.templateMispriming > 0.0 && h.templateMispriming != ALIGN_SCORE_UNDEF) {
            penalty += weights.templateMispriming * h.templateMispriming;
        }
        
        // Failure rate
        if (weights.failureRate > 0.0) {
            penalty += weights.failureRate * h.failureRate;
        }
        
        return penalty;
    }
    
    /**
     * Choose primer pairs - the main pair selection algorithm.
     */
    public static void choosePairs(
            P3RetVal retval,
            P3GlobalSettings pa,
            SeqArgs sa,
            DpalArgHolder dpalArgs,
            ThalArgHolder thalArgs,
            PairArray bestPairs) {
        
        // Initialization
        int numToReturn = pa.numReturn;
        
        // Product size bounds over all intervals
        int minProduct = (pa.prMin != null && pa.prMin.length > 0) ? pa.prMin[0] : 0;
        // This pre-filter spans all product size intervals; characterizePair checks each
        // interval on its own.
        int maxProduct = (pa.prMax != null && pa.prMax.length > 0) ? pa.prMax[0] : Integer.MAX_VALUE;
        for (int k = 1; k < pa.numIntervals; k++) {
            minProduct = Math.min(minProduct, pa.prMin[k]);
            maxProduct = Math.max(maxProduct, pa.prMax[k]);
        }
        
        // Collect usable primers (ok or must-use, not already used)
        List<PrimerRec> validLeft = new ArrayList<>();
        List<PrimerRec> validRight = new ArrayList<>();
        
        // Collect forward primers that can be used for pairing
        for (int j = 0; j < retval.fwd.size(); j++) {
            PrimerRec left = retval.fwd.get(j);
            // Skip primers with problems and primers already used in a pair
            if (okOrMustUse(left) && !left.overlaps) {
                validLeft.add(left);
            }
        }
        
        // Collect reverse primers that can be used for pairing
        for (int i = 0; i < retval.rev.size(); i++) {
            PrimerRec right = retval.rev.get(i);
            // Skip primers with problems and primers already used in a pair
            if (okOrMustUse(right) && !right.overlaps) {
                validRight.add(right);
            }
        }
        
        // Sort by quality (ascending - best first)
        Comparator<PrimerRec> primerComparator = (a, b) -> {
            // Sort order: lower quality first, then later start, then shorter length.
            if (a.quality < b.quality) return -1;
            if (a.quality > b.quality) return 1;
            if (a.start > b.start) return -1;
            if (a.start < b.start) return 1;
            if (a.length < b.length) return -1;
            return 1;
        };
        
        validLeft.sort(primerComparator);
        validRight.sort(primerComparator);
        
        // Main pairing loop with early termination
        double worstAcceptedQuality = Double.MAX_VALUE;
        boolean foundPerfectPair = false;
        
        // Try all pairs
        for (PrimerRec right : validRight) {
            // Early exit if already have enough slots
            if (bestPairs.size() >= numToReturn && right.quality > worstAcceptedQuality) {
                // validRight is sorted best first, so once the array is full and this right primer
                // alone is worse than the worst kept pair, every later one is too.
                break;
            }
            
            for (PrimerRec left : validLeft) {
                int productSize = right.start - left.start + 1;
                
                // Check product size
                if (productSize < minProduct || productSize > maxProduct) {
                    continue;
                }
                
                // Skip this pair if it cannot beat the worst accepted pair
                double minPossibleQuality = left.quality + right.quality;
                // This pruning assumes a pair's penalty is at least left.quality + right.quality.
                // pairObjFn gives that only when pairWeights.primerQuality is at least 1 and the
                // other pair weights are not negative.
                if (bestPairs.size() >= numToReturn && minPossibleQuality > worstAcceptedQuality) {
                    continue;
                }
                
                // Characterize this pair
                PrimerPair pair = new PrimerPair();
                boolean pairOk = characterizePair(left, right, pa, sa, dpalArgs, thalArgs, pair);
                
                if (pairOk) {
                    // Try to add to best pairs
                    addPairIfGood(pair, bestPairs, numToReturn);
                    
                    // Update worst accepted quality when array is full
                    if (bestPairs.size() >= numToReturn) {
                        worstAcceptedQuality = getWorstQuality(bestPairs);
                    }
                    // With one pair requested, a pair with penalty 0 cannot be beaten, so the
                    // whole search stops.
                    if (pair.pairQuality == 0.0 && numToReturn == 1) {
                        foundPerfectPair = true;
                        break;
                    }
                }
            }
            
            if (foundPerfectPair) {
                break;
            }
        }
        
        // Sort and trim to numToReturn
        bestPairs.sortByQuality();
        
        // Ensure we don't return more than numToReturn pairs
        while (bestPairs.size() > numToReturn) {
            // Sorting comes before the trim, so only the worst pairs are dropped.
            bestPairs.remove(bestPairs.size() - 1);
        }
        
        // Mark pairs as used
        markPrimersAsUsed(bestPairs);
    }
    
    /**
     * Get worst quality in bestPairs array
     */
    private static double getWorstQuality(PairArray bestPairs) {
        // Starts at 0, so the result is never below 0.
        double worst = 0.0;
        for (int i = 0; i < bestPairs.size(); i++) {
            PrimerPair p = bestPairs.get(i);
            if (p != null && p.pairQuality > worst) {
                worst = p.pairQuality;
            }
        }
        return worst;
    }
    
    /**
     * Try to add pair to bestPairs
     */
    private static void addPairIfGood(PrimerPair pair, PairArray bestPairs, int maxPairs) {
        // A new PrimerPair built from pair is stored, because the caller creates a fresh pair for
        // every candidate.
        if (bestPairs.size() < maxPairs) {
            // Room available - just add
            bestPairs.add(new PrimerPair(pair));
            return;
        }
        
        // Array is full - check if this pair is better than the worst one
        PrimerPair worst = null;
        int worstIndex = -1;
        
        for (int i = 0; i < bestPairs.size(); i++) {
            PrimerPair p = bestPairs.get(i);
            // The pair that compares greatest under comparePairs is the worst one; it is replaced
            // only if the new pair compares strictly better.
            if (p != null && (worst == null || comparePairs(p, worst) > 0)) {
                worst = p;
                worstIndex = i;
            }
        }
        
        // Compare pairs with epsilon for floating point
        if (worst != null && comparePairs(pair, worst) < 0) {
            // New pair is better - replace worst
            bestPairs.set(worstIndex, new PrimerPair(pair));
        }
    }
    
    /**
     * Compare two pairs with epsilon on quality.
     * Returns negative if a < b, positive if a > b
     */
    private static int comparePairs(PrimerPair a, PrimerPair b) {
        // Qualities within 1e-6 count as equal; 1.0000005 and 1.0 tie. Ties prefer a later left
        // start, then an earlier right start, then a shorter left, then a shorter right primer.
        final double EPSILON = 1.0e-6;
        
        // Compare by quality (with epsilon)
        if (a.pairQuality + EPSILON < b.pairQuality) return -1;
        if (a.pairQuality > b.pairQuality + EPSILON) return 1;
        
        // When equal, use position as tiebreaker
        if (a.left.start > b.left.start) return -1;  // Later left positions preferred
        if (a.left.start < b.left.start) return 1;
        if (a.right.start < b.right.start) return -1;  // Earlier right positions preferred
        if (a.right.start > b.right.start) return 1;
        
        // Then by length
        if (a.left.length < b.left.length) return -1;
        if (a.left.length > b.left.length) return 1;
        if (a.right.length < b.right.length) return -1;
        if (a.right.length > b.right.length) return 1;
        return 0;
    }
    
    /**
     * Mark primers as used in bestPairs
     */
    private static void markPrimersAsUsed(PairArray bestPairs) {
        for (int i = 0; i < bestPairs.size(); i++) {
            PrimerPair pair = bestPairs.get(i);
            if (pair != null && pair.isValid()) {
                pair.left.overlaps = true;
                pair.right.overlaps = true;
            }
        }
    }
    
    /**
     * Characterize a primer pair; returns false if the pair is unacceptable.
     */
    public static boolean characterizePair(
            PrimerRec left, PrimerRec right,
            P3GlobalSettings pa,
            SeqArgs sa,
            DpalArgHolder dpalArgs,
            ThalArgHolder thalArgs,
            PrimerPair pair) {
        
        // Checks run cheapest first: product size, target, interval, Tm difference, then
        // complementarity. pairQuality is set only when the pair is accepted.
        pair.left = left;
        pair.right = right;
        pair.complAny = 0.0;
        pair.complEnd = 0.0;
        
        // Always calculate product size
        pair.productSize = right.start - left.start + 1;
        
        // Product size must be >= 1
        if (pair.productSize < 1) {
            return false;
        }
        
        // Target overlap check
        if (!sa.tar2.isEmpty()) {
            pair.target = pairSpansTarget(pair, sa);
            if (!pair.target) {
                return false;
            }
        } else {
            pair.target = true;
        }
        
        // Product size range check
        boolean productSizeOk = false;
        // Any one of the intervals is enough.
        for (int i = 0; i < pa.numIntervals; i++) {
            if ((pair.productSize >= pa.prMin[i]) && (pair.productSize <= pa.prMax[i])) {
                productSizeOk = true;
                break;
            }
        }
        
        if (!productSizeOk) {
            return false;
        }
        
        // Tm difference check
        pair.diffTm = Math.abs(left.temp - right.temp);
        if (pair.diffTm > pa.maxDiffTm) {
            return false;
        }
        
        // Primer-primer complementarity
        // Extract primer sequences in template orientation
        String s1 = LibPrimer3Utils.substr(sa.trimmedSeq, left.start, left.length);
        // Both strings are in template orientation. s1 is the left primer itself; s2 is the
        // top-strand region the right primer binds, so its reverse complement is the right primer.
        String s2 = LibPrimer3Utils.substr(sa.trimmedSeq, 
            right.start - right.length + 1, right.length);
        
        // Unlike the single-oligo checks, any exception in the pair alignments rejects the pair.
        if (pa.thermodynamicOligoAlignment && thalArgs != null && thalArgs.any != null) {
            // Use thermodynamic alignment for primer-primer complementarity
            try {
                // For thermodynamic alignment, we need the reverse complement of s2
                String s2Rev = LibPrimer3Utils.reverseComplement(s2);
                
                // Calculate complementarity using "any" type alignment
                ThermalResults resultAny = ThermalAlignmentAPI.calculateDimer(s1, s2Rev, thalArgs.any);
                // Negative thermodynamic results are clamped to 0.
                pair.complAny = resultAny.temp < 0 ? 0.0 : resultAny.temp;
                
                if (pair.complAny > pa.pairComplAnyTh) {
                    return false;
                }
                
                // Calculate complementarity using "end" type alignment
                ThermalResults resultEnd1 = ThermalAlignmentAPI.calculateDimer(s1, s2Rev, thalArgs.end1);
                pair.complEnd = resultEnd1.temp < 0 ? 0.0 : resultEnd1.temp;
                
                // Also try end2 when it is given
                if (thalArgs.end2 != null) {
                    ThermalResults resultEnd2 = ThermalAlignmentAPI.calculateDimer(s1, s2Rev, thalArgs.end2);
                    double complEnd2 = resultEnd2.temp < 0 ? 0.0 : resultEnd2.temp;
                    if (complEnd2 > pair.complEnd) {
                        pair.complEnd = complEnd2;
                    }
                }
                
                if (pair.complEnd > pa.pairComplEndTh) {
                    return false;
                }
                
                // Check reverse complementarity as well
                String s1Rev = LibPrimer3Utils.reverseComplement(s1);
                // The end score is also taken with the strands swapped. pair.complEnd keeps the
                // highest of end1, end2 and the swapped values before the limit check.
                ThermalResults resultRevEnd1 = ThermalAlignmentAPI.calculateDimer(s2, s1Rev, thalArgs.end1);
                double complEndRev = resultRevEnd1.temp < 0 ? 0.0 : resultRevEnd1.temp;
                
                if (thalArgs.end2 != null) {
                    ThermalResults resultRevEnd2 = ThermalAlignmentAPI.calculateDimer(s2, s1Rev, thalArgs.end2);
                    double complEndRev2 = resultRevEnd2.temp < 0 ? 0.0 : resultRevEnd2.temp;
                    if (complEndRev2 > complEndRev) {
                        complEndRev = complEndRev2;
                    }
                }
                
                if (complEndRev > pair.complEnd) {
                    pair.complEnd = complEndRev;
                }
                if (pair.complEnd > pa.pairComplEndTh) {
                    return false;
                }
            } catch (Exception e) {
                // Reject the pair if the thermodynamic calculation fails
                return false;
            }
        } else if (dpalArgs != null && dpalArgs.local != null && dpalArgs.end != null) {
            // Use dpal
            try {
                pair.complAny = calculatePairComplementarity(s1, s2, dpalArgs.local);
                pair.complEnd = calculatePairComplementarity(s1, s2, dpalArgs.end);
                
                if (pair.complAny > pa.pairComplAny) {
                    return false;
                }
                if (pair.complEnd > pa.pairComplEnd) {
                    return false;
                }
                
                // Try the reverse orientation too
                String s1Rev = LibPrimer3Utils.reverseComplement(s1);
                String s2Rev = LibPrimer3Utils.reverseComplement(s2);
                
                double complEndRev = calculatePairComplementarity(s2Rev, s1Rev, dpalArgs.end);
                if (complEndRev > pair.complEnd) {
                    pair.complEnd = complEndRev;
                }
                if (pair.complEnd > pa.pairComplEnd) {
                    return false;
                }
            } catch (Exception e) {
                // Reject the pair if the dpal calculation fails
                return false;
            }
        }
        
        // Calculate pair objective function
        pair.pairQuality = pairObjFn(pa, pair);
        
        // When neither alignment method is set up, complAny and complEnd stay 0 and the pair is
        // judged on Tm difference and product size alone.
        return true;
    }
    
    /**
     * Calculate complementarity between two primers
     * Based on dpal scoring system
     */
    private static double calculatePairComplementarity(String s1, String s2, DpalArgs args) {
        // calculate complementarity between two primers
        DpalResults result = Dpal.align(s1, s2, args);
        
        // Get the score from the align direction
        double score = result.getScore();
        
        // Scale the raw score the same way as for self-complementarity
        double kcalPerMole = score < 0 ? 0.0 : score / 100.0;
        
        return kcalPerMole;
    }
    
    /**
     * Check if primer pair spans a target interval
     */
    private static boolean pairSpansTarget(PrimerPair pair, SeqArgs sa) {
        // leftEnd is the left primer's last base; rightStart is the leftmost base of the right
        // primer's region.
        int leftEnd = pair.left.start + pair.left.length - 1;
        int rightStart = pair.right.start - pair.right.length + 1;
        
        // One target is enough. The primers may touch the target's first and last bases: leftEnd
        // may equal targetStart and rightStart may equal targetEnd.
        for (int i = 0; i < sa.tar2.getCount(); i++) {
            int targetStart = sa.tar2.getStart(i);
            int targetEnd = targetStart + sa.tar2.getLength(i) - 1;
            
            // Check if primer pair completely spans this target region
            // Left primer must be before target start AND right primer must be after target end
            if (leftEnd <= targetStart && rightStart >= targetEnd) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compute pair objective function (penalty)
     */
    public static double pairObjFn(P3GlobalSettings pa, PrimerPair pair) {
        // The penalty starts with both primer qualities scaled by primerQuality; the other terms
        // only add to it.
        double penalty = 0.0;
        
        // Primer quality contribution
        penalty += pa.pairWeights.primerQuality * pair.left.quality;
        penalty += pa.pairWeights.primerQuality * pair.right.quality;
        
        // Temperature difference penalty
        if (pair.diffTm > 0) {
            penalty += pa.pairWeights.diffTm * pair.diffTm;
        }
        
        // Complementarity penalties
        double complAnyLimit = pa.thermodynamicOligoAlignment ? pa.pairComplAnyTh : pa.pairComplAny;
        double complEndLimit = pa.thermodynamicOligoAlignment ? pa.pairComplEndTh : pa.pairComplEnd;
        if (pair.complAny > complAnyLimit) {
            // Only the excess over the limit is penalised: complAny 10, limit 8 and weight 0.5 add
            // 1.0.
            penalty += (pair.complAny - complAnyLimit) * pa.pairWeights.complAny;
        }
        if (pair.complEnd > complEndLimit) {
            penalty += (pair.complEnd - complEndLimit) * pa.pairWeights.complEnd;
        }
        
        // Product size penalty (prefer optimal size)
        if (pa.productOptSize > 0) {
            // With productOptSize 0 or less, product size adds nothing. Example: opt 200, size 180
            // and productSizeLt 0.1 add 2.0.
            int sizeDiff = Math.abs(pair.productSize - pa.productOptSize);
            if (pair.productSize < pa.productOptSize) {
                penalty += sizeDiff * pa.pairWeights.productSizeLt;
            } else if (pair.productSize > pa.productOptSize) {
                penalty += sizeDiff * pa.pairWeights.productSizeGt;
            }
        }
        
        return penalty;
    }
    
    // Helper functions
    private static boolean okOrMustUse(PrimerRec h) {
        // Must-use oligos pass no matter what problems are flagged.
        return h.mustUse || !h.problems.hasProblems();
    }
    
    private static boolean defaultPositionPenalties(P3GlobalSettings pa) {
        // Position penalties count as default only when both the inside and the outside penalty
        // are 0.
        return pa.insidePenalty == 0.0 && pa.outsidePenalty == 0.0;
    }
}
