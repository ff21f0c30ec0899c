package org.zenriria.blat.align;

/**
 * Banded dynamic programming extension around known-good matches.
 * Extends FfAli blocks in one direction by running banded DP
 * from the ends of existing blocks.
 */
public final class BandExt {

    private BandExt() {
        // Utility class
    }

    // Direction bits stored in parents matrix
    private static final int MP_MATCH = 1;   // align a and b
    private static final int MP_UP = 2;      // a is past b
    private static final int MP_LEFT = 3;    // b is past a
    private static final int MP_MASK = 3;    // mask for progress bits
    private static final int UP_EXT = 4;     // up extended from up
    private static final int LP_EXT = 8;     // left pen ext from left

    /**
     * Score info for one cell of dynamic programming.
     */
    private static final class Score {
        int match;  // score ending in match
        int up;     // score ending in insertion in b (normal)
        int left;   // score ending in insertion in a
    }

    /**
     * Result of band extension containing alignment symbols.
     */
    public static final class BandResult {
        public final boolean didExt;
        public final int symCount;
        public final int startA;  // best scoring position in a
        public final int startB;  // best scoring position in b
        public final byte[] symA;  // aligned symbols of a
        public final byte[] symB;  // aligned symbols of b

        BandResult(boolean didExt, int symCount, int startA, int startB, byte[] symA, byte[] symB) {
            this.didExt = didExt;
            this.symCount = symCount;
            this.startA = startA;
            this.startB = startB;
            this.symA = symA;
            this.symB = symB;
        }
    }

    /**
     * Run banded dynamic programming around known good match.
     * Extends in one direction, locally or in global mode.
     *
     * @param global if true, do global alignment to ends of sequences
     * @param ss score scheme (gap penalties and match/mismatch scores)
     * @param maxInsert maximum insert size (band width / 2)
     * @param aSrc query sequence (complete sequence)
     * @param aOffset start offset in aSrc
     * @param aSize number of bases to extend
     * @param bSrc target sequence (complete sequence)
     * @param bOffset start offset in bSrc
     * @param bSize number of bases to extend
     * @param dir direction: positive = extend right, negative = extend left.
     *            Left extension reverses sequences internally.
     * @param symAlloc maximum output alignment size
     * @return result containing extension flag, symbol count, best positions, and alignment symbols
     */
    public static BandResult bandExt(boolean global, AxtScoreScheme ss, int maxInsert,
                                      byte[] aSrc, int aOffset, int aSize,
                                      byte[] bSrc, int bOffset, int bSize,
                                      int dir, int symAlloc) {
        // Extract and potentially reverse sequences
        byte[] a = new byte[aSize];
        // These are working copies, so reversing for left extension never touches aSrc or bSrc.
        // arraycopy throws if offset plus size runs past either source.
        byte[] b = new byte[bSize];
        System.arraycopy(aSrc, aOffset, a, 0, aSize);
        System.arraycopy(bSrc, bOffset, b, 0, bSize);

        if (dir < 0) {
            reverseBytes(a, aSize);
            reverseBytes(b, bSize);
        }

        // Band dimensions
        final int bandSize = 2 * maxInsert + 1;
        // With maxInsert 3, bandSize is 7 cells per row, maxIns1 is 4 and each score ring holds
        // bandPlus 15 cells. The extra cells are slack for the shifted previous row and for the
        // boundary cell above the band.
        final int maxIns1 = maxInsert + 1;
        final int bandPlus = bandSize + 2 * maxIns1;

        // Allocate parents matrix and bOffsets array
        final int[][] parents = new int[bandSize][aSize];
        // parents holds one cell per band slot per base of a. bOffsets records each row's band
        // centre so the traceback can map bPos back to a band slot.
        final int[] bOffsets = new int[aSize];

        Score[] curScores = new Score[bandPlus];
        Score[] prevScores = new Score[bandPlus];
        for (int i = 0; i < bandPlus; i++) {
            curScores[i] = new Score();
            prevScores[i] = new Score();
        }

        // Gap penalties
        final int gapOpen = ss.getGapOpen();
        final int gapExtend = ss.getGapExtend();

        // Bad score for out-of-band positions
        final int badScore = -gapOpen * 100;

        // Largest allowed drop below the best score before stopping
        final int maxDrop = gapOpen + gapExtend * maxInsert;

        // Track best score for X-drop pruning
        int bestScore = 0;
        // With rnaDefault, badScore is -30000, and with maxInsert 3 maxDrop is 300 + 300 × 3 =
        // 1200. The best score starts at 0, so a local extension must score above 0 to count.
        int aBestPos = -1;
        int bBestPos = -1;
        int bandCenter = 0;
        // A colShift of 1 moves the centre one column per row, along the diagonal, until a new
        // best column recentres it.
        int colShift = 1;  // colShift is 1 for aStart,bStart;

        // Cleanse scores area
        for (int i = 0; i < bandPlus; i++) {
            // Every cell of both rings starts at badScore, so cells never written for a row lose
            // every comparison.
            Score curCell = curScores[i];
            Score curAlias = curScores[i];
            curScores[i].left = badScore;
            curAlias.up = badScore;
            curCell.match = badScore;
            Score prevCell = prevScores[i];
            Score prevAlias = prevScores[i];
            prevScores[i].left = badScore;
            prevAlias.up = badScore;
            prevCell.match = badScore;
        }

        // Initialize column 0 in score ring
        final int midScoreOff = 1 + 2 * maxInsert;
        // The origin cell scores 0 for an empty alignment. The maxInsert cells below it get
        // leading-gap scores of -gapOpen, then one gapExtend less per cell.
        prevScores[midScoreOff].match = 0;

        int score = -gapOpen;
        for (int i = 0; i < maxInsert; i++) {
            prevScores[midScoreOff + i + 1].up = score;
            score -= gapExtend;
        }

        // Main loop: one iteration per row (base in a)
        int initGapScore = -gapOpen;

        // Only rows before maxInsert may start after a leading gap, costing -gapOpen and then one
        // gapExtend more per row. Later rows get badScore on that boundary cell.
        for (int aPos = 0; aPos < aSize; aPos++) {
            final int[] matRow = ss.getMatrix()[a[aPos] & 0xFF];

            // Reset column score maximum
            int bestColScore = badScore;
            int bestColPos = -1;

            // Calc valid region based on target sequence size
            int colTop = bandCenter - maxInsert;
            // The band spans maxInsert columns on each side of bandCenter, clipped to 0..bSize-1.
            // Once bandCenter passes bSize the range is empty and the row writes nothing.
            int colBottom = bandCenter + maxIns1;

            if (colTop < 0) colTop = 0;
            if (colBottom > bSize) colBottom = bSize;

            // Maps bPos to a ring index: unclipped, colTop sits at maxIns1, and clipping raises it
            // by the same amount. The previous row is read colShift cells further on because its
            // centre lay colShift columns lower.
            int curScoreOffset = maxIns1 + colTop - (bandCenter - maxInsert);
            int prevScoreOffset = curScoreOffset + colShift;

            // Give gap penalty if out of band to left
            // Sets the up score of the boundary cell above the band
            if (aPos < maxInsert) {
                curScores[curScoreOffset - 1].up = initGapScore;
                initGapScore -= gapExtend;
            } else {
                curScores[curScoreOffset - 1].up = badScore;
            }

            // In loop
            for (int bPos = colTop; bPos < colBottom; bPos++) {
                final Score cur = curScores[curScoreOffset];
                final int match = matRow[b[bPos] & 0xFF];

                // Calc best score ending in diagonal (match or mismatch)
                final Score d = prevScores[prevScoreOffset - 1];
                int diagScore = d.match;
                int leftScore = d.left;
                int upScore = d.up;
                int matchScore;
                int parent;
                // Ties prefer the diagonal, then up over left, because the left test is strict.
                // Changing this order changes which path the traceback picks among equal scores.
                if (diagScore >= leftScore && diagScore >= upScore) {
                    matchScore = diagScore + match;
                    parent = MP_MATCH;
                } else if (leftScore > upScore) {
                    matchScore = leftScore + match;
                    parent = MP_LEFT;
                } else {
                    matchScore = upScore + match;
                    parent = MP_UP;
                }
                cur.match = matchScore;

                // Track best score for this column
                if (matchScore > bestColScore) {
                    bestColScore = matchScore;
                    bestColPos = bPos;
                }

                // Figure best score ending with A gap (left) and B gap (up)
                final Score s = prevScores[prevScoreOffset];
                final int extScore = s.left - gapExtend;
                final int openScore = s.match - gapOpen;
                // On a tie both gap states prefer extending an existing gap, which sets LP_EXT or
                // UP_EXT for the traceback.
                if (extScore >= openScore) {
                    parent |= LP_EXT;
                    cur.left = extScore;
                } else {
                    cur.left = openScore;
                }
                final Score s1 = curScores[curScoreOffset - 1];
                final int extScore1 = s1.up - gapExtend;
                final int openScore1 = s1.match - gapOpen;
                if (extScore1 >= openScore1) {
                    parent |= UP_EXT;
                    cur.up = extScore1;
                } else {
                    cur.up = openScore1;
                }

                // Store parent: MATRIX offset = curScoreOff - maxIns1
                parents[curScoreOffset - maxIns1][aPos] = parent;

                // Step to next column
                curScoreOffset++;
                prevScoreOffset++;
            }

            // Figure next center column and adjust for best column region found
            if (bestScore < bestColScore) {
                // A new best score recentres the band on the best column of this row.
                bestScore = bestColScore;
                aBestPos = aPos;
                bBestPos = bestColPos;
                colShift = bestColPos + 1 - bandCenter;
            } else if (bestColScore < bestScore - maxDrop) {
                // Local mode stops once a row falls more than maxDrop below the best. Global mode
                // keeps going with the previous colShift.
                if (!global) break;
            } else {
                colShift = 1;
            }
            // After a local break, later rows keep bOffsets 0. The traceback starts at aBestPos
            // and only walks to smaller rows.
            bOffsets[aPos] = bandCenter;
            bandCenter += colShift;

            // Swap current and previous score vectors
            final Score[] swap = curScores;
            curScores = prevScores;
            prevScores = swap;
        }

        // Back-track best local or end to beginning of global
        byte[] retSymA = new byte[symAlloc + 1];
        byte[] retSymB = new byte[symAlloc + 1];
        int symCount = 0;
        boolean didExt = false;

        // A local run that never scored above 0 reports no extension, with symCount 0. Global mode
        // always traces back from the last base of both sequences.
        if (global || bestScore > 0) {
            didExt = true;
            int aPos = global ? aSize - 1 : aBestPos;
            int bPos = global ? bSize - 1 : bBestPos;
            boolean upState = false;
            boolean leftState = false;

            do {
                // This is the inverse of the band mapping used when filling parents. A traceback
                // that leaves the band below returns a failed result with empty symbol arrays.
                int pOffset = bPos - bOffsets[aPos] + maxInsert;
                if (pOffset < 0) pOffset = 0;
                if (pOffset >= bandSize) {
                    // Out of band - extension failed
                    return new BandResult(false, 0, aBestPos, bBestPos, new byte[0], new byte[0]);
                }
                int parent = parents[pOffset][aPos];

                // In a gap state, the flag of the current cell decides whether the gap run
                // continues.
                if (upState) {
                    retSymA[symCount] = '-';
                    retSymB[symCount] = b[bPos--];
                    upState = (parent & UP_EXT) != 0;
                } else if (leftState) {
                    retSymA[symCount] = a[aPos--];
                    retSymB[symCount] = '-';
                    leftState = (parent & LP_EXT) != 0;
                } else {
                    retSymA[symCount] = a[aPos--];
                    retSymB[symCount] = b[bPos--];
                    // UP_EXT and LP_EXT sit above the two direction bits, so they must be masked
                    // off before comparing with MP_UP or MP_LEFT.
                    parent &= MP_MASK;
                    if (parent == MP_UP) {
                        upState = true;
                    } else if (parent == MP_LEFT) {
                        leftState = true;
                    }
                }
                // The result arrays have symAlloc + 1 slots and the count stays below symAlloc, so
                // a trailing slot stays 0. ffAliFromSym relies on that zero to close its last
                // block.
                if (++symCount >= symAlloc) {
                    throw new IllegalStateException("insufficient symAlloc in bandExt");
                }
            } while (aPos >= 0 && bPos >= 0);

            // Pad to left edge of larger dimension (for prefix alignments)
            while (aPos >= 0) {
                // Padding makes the alignment reach index 0 of both copies, so its first symbol
                // sits at the region start used by bandExtFf.
                retSymA[symCount] = a[aPos--];
                retSymB[symCount] = '-';
                if (++symCount >= symAlloc) {
                    throw new IllegalStateException("insufficient symAlloc in bandExt");
                }
            }
            while (bPos >= 0) {
                retSymA[symCount] = '-';
                retSymB[symCount] = b[bPos--];
                if (++symCount >= symAlloc) {
                    throw new IllegalStateException("insufficient symAlloc in bandExt");
                }
            }

            // Right extension: symbols were backtracked end-to-start, must reverse
            if (dir > 0) {
                // Left extension needs no reversal here: backtracking the reversed copies down to
                // index 0 already yields original left-to-right order.
                reverseBytes(retSymA, symCount);
                reverseBytes(retSymB, symCount);
            }
        }

        // Un-reverse original sequences
        if (dir < 0) {
            reverseBytes(a, aSize);
            reverseBytes(b, bSize);
        }

        // aBestPos and bBestPos stay -1 when no row beat the starting score of 0.
        return new BandResult(didExt, symCount, aBestPos, bBestPos, retSymA, retSymB);
    }

    /**
     * Reverse array in place for left extension support.
     */
    private static void reverseBytes(byte[] a, int size) {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Create linked list of FfAli structures from alignment stream.
     *
     * Converts gap-annotated alignment symbols into FfAli blocks.
     * Each block represents a contiguous run of aligned bases without gaps.
     *
     * @param symCount number of alignment columns
     * @param nSym n (query) sequence with gaps
     * @param hSym h (target) sequence with gaps
     * @param nStart starting position in n sequence
     * @param hStart starting position in h sequence
     * @return linked list of FfAli blocks (doubly-linked: left=nearer origin, right=farther)
     */
    public static FfAli ffAliFromSym(int symCount, byte[] nSym, byte[] hSym,
                                      int nStart, int hStart) {
        FfAli ffList = null;
        FfAli ff = null;
        int nPos = nStart;
        int hPos = hStart;

        // Reads one slot past symCount. That slot must hold 0, as bandExt leaves it, so that a
        // block running to the end is closed.
        for (int i = 0; i <= symCount; i++) {
            byte n = nSym[i];
            byte h = hSym[i];

            if (n == '-' || n == 0 || h == '-' || h == 0) {
                if (ff != null) {
                    ff.setNEnd(nPos);
                    ff.setHEnd(hPos);
                    // Blocks are chained through left in order of creation. makeRightLinks then
                    // fills the right links and returns the first block, or null when no column
                    // held two bases.
                    ff.setLeft(ffList);
                    ffList = ff;
                    ff = null;
                }
            } else {
                if (ff == null) {
                    ff = new FfAli();
                    ff.setNStart(nPos);
                    ff.setHStart(hPos);
                }
            }

            // A position advances only for a base, so a gap column moves just the other sequence.
            if (n != '-') nPos++;
            if (h != '-') hPos++;
        }

        return FfAli.makeRightLinks(ffList);
    }

    /**
     * Extend a particular feature on one side.
     *
     * @param ss score scheme for affine gap alignment
     * @param maxInsert maximum insertion (band size)
     * @param origFf original feature to extend from (nStart/nEnd/hStart/hEnd used)
     * @param needle query sequence
     * @param nStart start of valid region in needle
     * @param nEnd end of valid region in needle
     * @param hay target sequence
     * @param hStart start of valid region in hay
     * @param hEnd end of valid region in hay
     * @param dir extension direction: +1 = right, -1 = left
     * @param maxExt maximum bases to extend
     * @return linked list of FfAli block(s), or null on failure
     */
    public static FfAli bandExtFf(AxtScoreScheme ss, int maxInsert, FfAli origFf,
                                   byte[] needle, int nStart, int nEnd,
                                   byte[] hay, int hStart, int hEnd,
                                   int dir, int maxExt) {
        // Allow for lots of gaps
        int symAlloc = 2 * maxExt;
        // Each alignment column consumes at least one base of a or b, and each side holds at most
        // maxExt bases.
        int nSize, hSize, ns, hs;

        if (dir > 0) {
            // Takes the region right of the block, up to nEnd and hEnd, capped at maxExt. A
            // negative size fails when bandExt allocates its copy.
            nSize = nEnd - origFf.getNEnd();
            hSize = hEnd - origFf.getHEnd();
            if (nSize > maxExt) nSize = maxExt;
            if (hSize > maxExt) hSize = maxExt;
            ns = origFf.getNEnd();
            hs = origFf.getHEnd();
        } else {
            // Takes the maxExt bases nearest the block on its left. With nStart 100, block start
            // 150 and maxExt 30, nSize is 30 and ns is 120.
            nSize = origFf.getNStart() - nStart;
            hSize = origFf.getHStart() - hStart;
            if (nSize > maxExt) nSize = maxExt;
            if (hSize > maxExt) hSize = maxExt;
            ns = origFf.getNStart() - nSize;
            hs = origFf.getHStart() - hSize;
        }

        BandResult r = bandExt(false, ss, maxInsert,
                              needle, ns, nSize, hay, hs, hSize, dir,
                              symAlloc);
        // Null when the local extension found no positive score or left the band.
        if (!r.didExt) return null;

        // Calculate start positions of the extension
        int nExtStart, hExtStart;

        if (dir > 0) {
            // Right extension: symbols are in forward order
            nExtStart = ns;
            hExtStart = hs;
        } else {
            // Left extension: best positions were found on the reversed sequences,
            // so step back from the original block start by that distance
            nExtStart = origFf.getNStart() - r.startA - 1;
            hExtStart = origFf.getHStart() - r.startB - 1;
        }

        return ffAliFromSym(r.symCount, r.symA, r.symB,
                           nExtStart, hExtStart);
    }
}
