package org.zenriria.blat.align;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * FuzzyFind - finds an approximate match of "needle" in "haystack".
 */
public class FuzzyFind {

    /**
     * In this class only FF_CDNA is tested, and every other value takes the default branch.
     */
    public static final int FF_TIGHT = 0;
    public static final int FF_CDNA = 1;
    public static final int FF_LOOSE = 2;
    public static final int FF_EXACT = 3;

    public static final int FF_INTRON_MAX_DEFAULT = 750000;
    /**
     * This static is shared by all callers, and it caps the hay gap allowed between chained tiles
     * in weaveTiles.
     */
    public static int ffIntronMax = FF_INTRON_MAX_DEFAULT;
    public static void setIntronMax(int value) {
        ffIntronMax = value;
    }
    private static final int DEFAULT_TILE_SIZE = 11;
    private static boolean ffExtendThroughN = false;
    public static void setExtendThroughN(boolean val) {
        ffExtendThroughN = val;
    }

    /**
     * Returns how many points 'a' is better than 'b' where every
     * match is worth 1 point, every mismatch is -1 points and N counts nothing.
     */
    public static int scoreMatch(byte[] a, int aOffset, byte[] b, int bOffset, int size) {
        int score = 0;
        for (int i = 0; i < size; i++) {
            byte aa = a[aOffset + i];
            byte bb = b[bOffset + i];
            // An N on either side neither adds nor subtracts, so the result ranges from -size to
            // size. Example: acgt against acct scores 3 - 1 = 2.
            if (aa == 'n' || aa == 'N' || bb == 'n' || bb == 'N') {
                // N does not contribute
            } else if (aa == bb) {
                score++;
            } else {
                score--;
            }
        }
        return score;
    }

    /**
     * count number of characters that match between two base strings
     * of equal size. N matches anything
     */
    public static int countMatches(byte[] a, int aOffset, byte[] b, int bOffset, int size) {
        int matches = 0;
        for (int i = 0; i < size; i++) {
            byte aa = a[aOffset + i];
            byte bb = b[bOffset + i];
            // Unlike scoreMatch, N counts as a match here, so an all-N window gives size.
            if (aa == 'n' || aa == 'N' || bb == 'n' || bb == 'N') {
                matches++;
            } else if (aa == bb) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * Expand exact match to the right (optionally also through N bases).
     */
    public static void expandExactRight(FfAli ali, byte[] needle, int needleEnd, byte[] hay, int hayEnd) {
        int nPos = ali.getNEnd();
        int hPos = ali.getHEnd();
        while (nPos < needleEnd && hPos < hayEnd) {
            byte n = needle[nPos];
            byte h = hay[hPos];
            if (n == h) {
                nPos++;
                hPos++;
                continue;
            }
            // Because the flag is a shared static, setting it changes this behaviour for every
            // caller.
            if (ffExtendThroughN && (n == 'n' || n == 'N' || h == 'n' || h == 'N')) {
                nPos++;
                hPos++;
                continue;
            }
            break;
        }
        ali.setNEnd(nPos);
        ali.setHEnd(hPos);
    }

    /**
     * Expand exact match left. No expansion is done; the bounds stay unchanged.
     */
    public static void expandExactLeft(FfAli ali, int needleStart, int hayStart) {
        ali.getNStart();
        ali.getHStart();
    }

    /**
     * Return score of alignment.
     */
    public static int score(FfAli ali, int stringency) {
        int total = 0;
        FfAli prev = null;

        while (ali != null) {
            int size = ali.nSize();
            // The total is the sum of the needle sizes minus the penalty for each gap between
            // neighbours. Example: blocks of 100 and 50 with hGap 1000 and nGap 0 score 150 - 9 =
            // 141 outside FF_CDNA.
            total += size;
            if (prev != null) {
                int hGap = ali.getHStart() - prev.getHEnd();
                int nGap = ali.getNStart() - prev.getNEnd();
                total -= calcGapPenalty(hGap, nGap, stringency);
            }
            prev = ali;
            ali = ali.getRight();
        }
        return total;
    }

    /**
     * Penalty for a gap
     */
    public static int calcGapPenalty(int hGap, int nGap, int stringency) {
        int penalty = 0;

        // Negative gaps are overlaps and are charged linearly, three times over under FF_CDNA.
        // Under FF_CDNA a needle gap is also linear, and elsewhere it is logarithmic. Example:
        // hGap 1000 and nGap 5 cost 9 + 5 = 14 under FF_CDNA and 9 + 2 = 11 otherwise. A gap of 1
        // costs nothing on the log scale.
        if (stringency == FF_CDNA) {
            if (hGap < 0) {
                penalty = -hGap * 3;
            } else if (hGap > 0) {
                penalty = intLog2(hGap);
            }

            if (nGap < 0) {
                penalty += -nGap * 3;
            } else if (nGap > 0) {
                penalty += nGap;       // linear gap penalty
            }
        } else {
            if (hGap < 0) {
                penalty = -hGap;
            } else if (hGap > 0) {
                penalty = intLog2(hGap);
            }

            if (nGap < 0) {
                penalty += -nGap;
            } else if (nGap > 0) {
                penalty += intLog2(nGap);  // log penalty
            }
        }
        return penalty;
    }

    /**
     * Integer log2
     */
    private static int intLog2(int n) {
        // This is the floor of log2, with 0 for zero or negative input. For example, 8 and 9 both
        // give 3, and 1000 gives 9.
        if (n <= 0) return 0;
        int log = 0;
        while (n > 1) {
            n >>= 1;
            log++;
        }
        return log;
    }

    /**
     * Determine intron orientation for single intron
     */
    public static int oneIntronOrientation(byte[] hay, int leftEnd, int rightStart) {
        // The caller must keep leftEnd + 1 and rightStart - 1 inside hay, since no length check is
        // made here. gt...ag gives 1, ct...ac gives -1, and anything else gives 0.
        if (rightStart - leftEnd < 4) return 0;

        byte a = hay[leftEnd];
        byte b = hay[leftEnd + 1];
        byte y = hay[rightStart - 2];
        byte z = hay[rightStart - 1];

        if ((a == 'g' || a == 'G') && (b == 't' || b == 'T') &&
            (y == 'a' || y == 'A') && (z == 'g' || z == 'G')) {
            return 1;
        } else if ((a == 'c' || a == 'C') && (b == 't' || b == 'T') &&
                   (y == 'a' || y == 'A') && (z == 'c' || z == 'C')) {
            return -1;
        }
        return 0;
    }

    /**
     * Return orientation of the intron from iStart to iEnd, or 0 if it is
     * out of range, smaller than minIntronSize or not a known splice site.
     */
    private static int intronOrientationMinSize(byte[] hay, int iStart, int iEnd, int minIntronSize) {
        // This rejects ranges outside hay or too short to hold both end pairs.
        if (iStart < 0 || iEnd > hay.length || iStart + 1 >= iEnd) return 0;
        if (iEnd - iStart < minIntronSize) return 0;

        byte a = hay[iStart];
        byte b = hay[iStart + 1];
        byte y = hay[iEnd - 2];
        byte z = hay[iEnd - 1];

        if ((a == 'g' || a == 'G') && (b == 't' || b == 'T') &&
            (y == 'a' || y == 'A') && (z == 'g' || z == 'G')) {
            return 1;
        } else if ((a == 'c' || a == 'C') && (b == 't' || b == 'T') &&
                   (y == 'a' || y == 'A') && (z == 'c' || z == 'C')) {
            return -1;
        }
        return 0;
    }

    /**
     * Count favoriteEnds in a ffAli. (Classic gt/ag splice sites.)
     */
    public static int ffIntronOrientation(FfAli ali, byte[] hay) {
        if (ali == null || hay == null) return 0;

        int iFavorites = 0;
        FfAli right;
        for (FfAli left = ali; left != null && (right = left.getRight()) != null; left = right) {
            // Each intron adds +1 or -1, so the sign gives the dominant strand, and 0 means a tie
            // or no recognised introns. Hay gaps shorter than 32 bases are not counted.
            iFavorites += intronOrientationMinSize(hay, left.getHEnd(), right.getHStart(), 32);
        }
        return iFavorites;
    }

    /**
     * Score intron at a position
     */
    private static int ffScoreIntron(byte a, byte b, byte y, byte z, int orientation) {
        int score = 0;
        int revScore = 0;

        // The result runs from 0 to 4. An orientation of 0 scores both strands and takes the
        // higher. For example, g,t,a,g gives 4 when the orientation is 0 or more.
        if (orientation >= 0) {
            if (a == 'g' || a == 'G') score++;
            if (b == 't' || b == 'T') score++;
            if (y == 'a' || y == 'A') score++;
            if (z == 'g' || z == 'G') score++;
        }
        if (orientation <= 0) {
            if (a == 'c' || a == 'C') revScore++;
            if (b == 't' || b == 'T') revScore++;
            if (y == 'a' || y == 'A') revScore++;
            if (z == 'c' || z == 'C') revScore++;
        }
        return Math.max(score, revScore);
    }

    /**
     * Slide introns so that they align at a known splice site.
     * Return TRUE if any slid.
     */
    public static boolean slideIntrons(FfAli ali, byte[] needle, byte[] hay) {
        boolean slid = false;
        // The orientation is fixed once before any intron is moved. ali must not be null.
        int orientation = ffIntronOrientation(ali, hay);

        FfAli left = ali;
        FfAli right;
        while ((right = left.getRight()) != null) {
            int offset = slideIntron(left, right, needle, hay, orientation);
            if (offset != 0) {
                slid = true;
            }
            left = right;
        }
        return slid;
    }

    /**
     * Give small blocks of exons a chance to move around a bit.
     * This helps later when extending near exact alignments.
     */
    public static FfAli refineSmallExons(FfAli ali, byte[] needle, byte[] hay) {
        if (ali == null) return null;
        if (needle == null || hay == null) return ali;

        // Empty blocks are dropped only when some exon actually crept.
        if (jiggleSmallExons(ali, needle, hay)) {
            ali = removeEmptyAlis(ali);
        }
        return ali;
    }

    /**
     * Search for a smaller memory segment within another.
     */
    private static int memMatch(byte[] pat, int patLen, byte[] hay, int hayStart, int hayLen) {
        // The result is the absolute hay index of the first exact, case-sensitive copy, or -1. The
        // search end is clamped to hay.length. Example: patLen 9, hayStart 100 and hayLen 50 give
        // a last start of 141.
        if (patLen <= 0 || hayLen < patLen || hayStart < 0) return -1;

        int hayEnd = hayStart + hayLen;
        if (hayEnd > hay.length) hayEnd = hay.length;
        int lastStart = hayEnd - patLen;

        for (int pos = hayStart; pos <= lastStart; pos++) {
            if (hay[pos] == pat[0]) {
                boolean ok = true;
                for (int index = 1; index < patLen; index++) {
                    if (hay[pos + index] != pat[index]) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return pos;
            }
        }
        return -1;
    }

    /**
     * Experiment with small movements to smaller exons.
     * Search for weak repetitive splice sites.
     */
    private static boolean jiggleSmallExons(FfAli ali, byte[] needle, byte[] hay) {
        // Fewer than 3 blocks leave no middle block to move.
        if (ali == null || ali.countBlocks() < 3) return false;

        int orient = ffIntronOrientation(ali, hay);
        boolean creeped = false;

        FfAli left = ali;
        FfAli mid = left.getRight();
        FfAli right = (mid != null) ? mid.getRight() : null;

        while (right != null && mid != null) {
            int midSizeN = mid.getNEnd() - mid.getNStart();
            final int CREEP_MAX = 10;
            // Only middle blocks shorter than 10 needle bases are tried.
            if (midSizeN >= CREEP_MAX) {
                left = mid;
                mid = right;
                right = right.getRight();
                continue;
            }
            // A hay gap of 1 or less on either side leaves no room for an intron, so the exon is
            // not moved.
            if (mid.getHStart() - left.getHEnd() <= 1 || right.getHStart() - mid.getHEnd() <= 1) {
                left = mid;
                mid = right;
                right = right.getRight();
                continue;
            }

            // spLeft holds the acceptor pair that should come before the exon and spRight the
            // donor pair that should follow it. The reverse-strand pairs are used only when the
            // orientation sum is negative.
            byte[] spLeft = (orient >= 0) ? new byte[]{'a','g'} : new byte[]{'a','c'};
            byte[] spRight = (orient >= 0) ? new byte[]{'g','t'} : new byte[]{'c','t'};
            int[][] creeps = new int[][]{
                    {2,2},{2,1},{1,2},{1,1}
            };

            int hs = mid.getHStart();
            int he = mid.getHEnd();
            int hMin = left.getHEnd();
            int hMax = right.getHStart();
            int midWidthH = he - hs;

            for (int ci = 0; ci < creeps.length; ci++) {
                int creepL = creeps[ci][0];
                int creepR = creeps[ci][1];
                // If the exon's hay flanks already show the splice bases for this creep pair, the
                // exon stays where it is. Only one base is checked on a side whose creep is 1.
                if (hs - 1 >= 0 && he < hay.length &&
                    hay[hs - 1] == spLeft[1] && hay[he] == spRight[0]) {
                    boolean leftOk = (creepL == 1) || (hs - 2 >= 0 && hay[hs - 2] == spLeft[0]);
                    boolean rightOk = (creepR == 1) || (he + 1 < hay.length && hay[he + 1] == spRight[1]);
                    if (leftOk && rightOk) break;
                }
                // Example: creepL 2, creepR 1 and midSizeN 6 give an exonX of 9 bases, made of the
                // last 2 bytes of spLeft, the 6 needle bases, and the first byte of spRight.
                int exonLen = creepL + midSizeN + creepR;
                byte[] exonX = new byte[exonLen];
                System.arraycopy(spLeft, 2 - creepL, exonX, 0, creepL);
                System.arraycopy(needle, mid.getNStart(), exonX, creepL, midSizeN);
                System.arraycopy(spRight, 0, exonX, creepL + midSizeN, creepR);
                // This takes the first exact copy of exonX lying between the left block's hay end
                // and the right block's hay start.
                int match = memMatch(exonX, exonLen, hay, hMin, hMax - hMin);
                if (match >= 0) {
                    // Only the hay coordinates move. The hay width is kept and the needle
                    // coordinates stay the same, so the block's diagonal changes.
                    mid.setHStart(match + creepL);
                    mid.setHEnd(mid.getHStart() + midWidthH);
                    creeped = true;
                    break;
                }
            }
            left = mid;
            mid = right;
            right = right.getRight();
        }
        // Exons that crept get their boundaries re-slid against splice sites.
        if (creeped) {
            slideIntrons(ali, needle, hay);
        }
        return creeped;
    }

    /**
     * Return offset from original position.
     */
    private static int slideIntron(FfAli left, FfAli right, byte[] needle, byte[] hay, int orientation) {
        int nLeft = left.getNEnd();
        int hLeft = left.getHEnd();
        int nRight = right.getNStart();
        int hRight = right.getHStart();
        int nLeftEnd = left.getNStart();
        int nRightEnd = right.getNEnd();

        // The hay gap needs at least 4 bases to hold both splice dinucleotides, and the needle gap
        // may be at most 2 bases. Otherwise the boundary is not moved.
        if (hRight - hLeft < 4) return 0;
        if (nRight - nLeft > 2) return 0;

        int nBestLeft = -1;
        int bestScore = Integer.MIN_VALUE;

        while (nLeft > nLeftEnd) {
            byte nl = needle[nLeft - 1];
            byte hl = hay[hLeft - 1];
            byte nr = needle[nRight - 1];
            byte hr = hay[hRight - 1];
            // This walks the boundary left. A base may pass from the end of the left block to the
            // start of the right block when the needle base just before the right block matches
            // the hay there, or when both needle bases are N. It never goes past the left block's
            // needle start.
            if (((nl == 'n' || nl == 'N') && (nr == 'n' || nr == 'N')) || nr == hr) {
                nLeft--;
                hLeft--;
                nRight--;
                hRight--;
            } else {
                break;
            }
        }

        // This walks the boundary right while the left block's next base still matches. Every
        // position visited is scored as an intron, and because only a strictly higher score
        // replaces bestScore, ties go to the leftmost position.
        while (nRight < nRightEnd) {
            if (hLeft + 1 < hay.length && hRight - 2 >= 0) {
                int curScore = ffScoreIntron(hay[hLeft], hay[hLeft + 1], hay[hRight - 2], hay[hRight - 1], orientation);
                if (curScore > bestScore) {
                    bestScore = curScore;
                    nBestLeft = nLeft;
                }
            }
            byte nl = needle[nLeft];
            byte hl = hay[hLeft];
            if ((nl == 'n' || nl == 'N') || nl == hl) {
                nLeft++;
                hLeft++;
                nRight++;
                hRight++;
            } else {
                break;
            }
        }
        if (nBestLeft == -1) return 0;

        int offset = nBestLeft - left.getNEnd();
        if (offset == 0) return 0;

        left.setNEnd(left.getNEnd() + offset);
        left.setHEnd(left.getHEnd() + offset);
        // The left block's end and the right block's start move by the same offset in both needle
        // and hay, so the needle gap and the hay gap between the two blocks keep their sizes.
        right.setNStart(right.getNStart() + offset);
        right.setHStart(right.getHStart() + offset);

        return offset;
    }

    /**
     * Count how many of the ends of all alis match exactly
     */
    public static void countGoodEnds(FfAli ali, byte[] needle, byte[] hay) {
        for (; ali != null; ali = ali.getRight()) {
            int nStart = ali.getNStart();
            int nEnd = ali.getNEnd();
            int hStart = ali.getHStart();
            int hEnd = ali.getHEnd();

            int startGood = 0;
            // startGood counts the leading exact matches and endGood the trailing ones. An exact
            // block gets nSize for both.
            for (int i = 0; i < ali.nSize() && nStart + i < needle.length && hStart + i < hay.length; i++) {
                if (needle[nStart + i] != hay[hStart + i]) break;
                startGood++;
            }

            int endGood = 0;
            for (int i = 0; i < ali.nSize(); i++) {
                int nPos = nEnd - 1 - i;
                int hPos = hEnd - 1 - i;
                if (nPos < nStart || hPos < hStart) break;
                if (needle[nPos] != hay[hPos]) break;
                endGood++;
            }

            ali.setStartGood(startGood);
            ali.setEndGood(endGood);
        }
    }

    /**
     * Remove empty alis
     */
    public static FfAli removeEmptyAlis(FfAli ali) {
        FfAli head = null;
        FfAli tail = null;
        FfAli next;

        while (ali != null) {
            next = ali.getRight();
            // Kept blocks are relinked in their original order, and the head's left link is null.
            // If every block is empty the result is null.
            if (!ali.isEmpty()) {
                ali.setLeft(tail);
                ali.setRight(null);
                if (tail != null) {
                    tail.setRight(ali);
                } else {
                    head = ali;
                }
                tail = ali;
            }
            ali = next;
        }
        return head;
    }

    /**
     * Simple tile represents a short match of size tileSize
     */
    private static class Tile {
        int nStart, nEnd, hStart, hEnd;
        int score;
        boolean used;

        Tile(int nStart, int nEnd, int hStart, int hEnd) {
            this.nStart = nStart;
            this.nEnd = nEnd;
            this.hStart = hStart;
            this.hEnd = hEnd;
            this.score = nEnd - nStart;
        }
    }

    /**
     * This will find an approximate match of "needle" in "haystack".
     */
    public static FfAli ffFind(byte[] needle, int nStart, int nEnd,
                               byte[] hay, int hStart, int hEnd, int stringency) {
        return FuzzyFinder.ffFind(needle, nStart, nEnd, hay, hStart, hEnd, stringency);
    }

    /**
     * Build a hash-based index of tiles in haystack, then match needle tiles against it.
     */
    private static List<Tile> findTiles(byte[] needle, int nStart, int nEnd,
                                        byte[] hay, int hStart, int hEnd) {
        List<Tile> tiles = new ArrayList<>();
        int needleSize = nEnd - nStart;
        int haySize = hEnd - hStart;

        // Fixed tile size
        int tileSize = DEFAULT_TILE_SIZE;

        boolean DEBUG = false;  // Debug output
        if (DEBUG && needleSize > 200 && haySize > 200) {
            System.err.println("  findTiles (hash-based): needleSize=" + needleSize + " haySize=" + haySize +
                " tileSize=" + tileSize + " nStart=" + nStart + " nEnd=" + nEnd +
                " hStart=" + hStart + " hEnd=" + hEnd);
        }

        // Build tile index for haystack
        TileIndex hayIndex = new TileIndex(hay, hStart, hEnd, tileSize);

        if (DEBUG) {
            System.err.println("  Built tile index with " + hayIndex.getIndexSize() + " unique tiles");
        }

        // Match needle tiles against index
        int lastTilePos = nEnd - tileSize;
        int totalHits = 0;
        // Only needle positions where a whole tile fits are used. Example: nStart 0, nEnd 100 and
        // tileSize 11 give positions 0 to 89.
        for (int qPos = nStart; qPos <= lastTilePos; qPos++) {
            List<Integer> hits = hayIndex.findMatches(needle, qPos);
            for (int hPos : hits) {
                // Only include hits in haystack range
                if (hPos >= hStart && hPos + tileSize <= hEnd) {
                    Tile tile = new Tile(qPos, qPos + tileSize, hPos, hPos + tileSize);
                    // Each hit is grown to its full exact run, so the tile's score is the length
                    // of that run.
                    extendTileExact(tile, needle, nStart, nEnd, hay, hStart, hEnd);
                    tiles.add(tile);
                    totalHits++;
                    if (DEBUG && totalHits <= 20) {
                        System.err.println("    tile at q" + qPos + " -> t" + hPos +
                            " extended to q" + tile.nStart + "-" + tile.nEnd + " t" + tile.hStart + "-" + tile.hEnd);
                    }
                }
            }
        }

        if (DEBUG) {
            System.err.println("  Total tiles found: " + tiles.size());
        }
        return tiles;
    }

    /**
     * Find positions in haystack that match the tile at needle[tileStart..tileStart+tileSize].
     * Returns list of haystack positions where match was found.
     */
    private static List<Integer> findTileHitsLinear(byte[] needle, int tileStart, int tileSize,
                                                     byte[] hay, int hStart, int hEnd) {
        List<Integer> hits = new ArrayList<>();
        int haySize = hEnd - hStart;

        // Cap each tile at 50 hits for large seqs, 200 for small ones
        int maxHits = (haySize > 100000) ? 50 : 200;

        // Linear scan; N matches anything
        for (int h = hStart; h <= hEnd - tileSize && hits.size() < maxHits; h++) {
            boolean match = true;
            for (int i = 0; i < tileSize && match; i++) {
                byte n = needle[tileStart + i];
                byte hb = hay[h + i];
                if ((n != 'n' && n != 'N' && hb != 'n' && hb != 'N') && n != hb) {
                    match = false;
                }
            }

            if (match) {
                hits.add(h);
            }
        }

        return hits;
    }

    /**
     * Extend tile exactly left and right (match exact bases, stop at first mismatch).
     */
    private static void extendTileExact(Tile tile, byte[] needle, int nStart, int nEnd,
                                        byte[] hay, int hStart, int hEnd) {
        // Right extension from tile.nEnd, hEnd
        int nPos = tile.nEnd;
        int hPos = tile.hEnd;
        while (nPos < nEnd && hPos < hEnd) {
            byte n = needle[nPos];
            byte h = hay[hPos];
            // This is a case-sensitive exact comparison, with no wildcard for N.
            if (n != h) break;
            nPos++;
            hPos++;
        }

        // Record where right extension stopped
        int rightEndN = nPos;
        int rightEndH = hPos;

        // Left extension from tile.nStart, hStart
        nPos = tile.nStart;
        hPos = tile.hStart;
        while (nPos > nStart && hPos > hStart) {
            byte n = needle[nPos - 1];
            byte h = hay[hPos - 1];
            if (n != h) break;
            nPos--;
            hPos--;
        }

        // Set tile bounds: left extension determines start, right extension determines end
        tile.nStart = nPos;
        tile.nEnd = rightEndN;
        tile.hStart = hPos;
        tile.hEnd = rightEndH;
        tile.score = tile.nEnd - tile.nStart;  // Score = tile length
    }

    /**
     * Drop tiles dominated by larger overlapping tiles and link the rest,
     * in needle order, into an alignment list. Chain scores are computed
     * with dynamic programming for the debug output.
     */
    private static FfAli weaveTiles(List<Tile> tiles, byte[] needle, int nStart, int nEnd,
                                    byte[] hay, int hStart, int hEnd, int stringency) {
        if (tiles.isEmpty()) return null;

        // Sort by needle position, then by haystack position
        tiles.sort((a, b) -> {
            int cmp = Integer.compare(a.nStart, b.nStart);
            if (cmp != 0) return cmp;
            return Integer.compare(a.hStart, b.hStart);
        });

        // Debug: print tiles near one diagonal before filtering
        boolean DEBUG_ALL_TILES = false;
        if (DEBUG_ALL_TILES) {
            System.err.println("  All tiles BEFORE filtering (" + tiles.size() + " total):");
            for (Tile t : tiles) {
                int diag = t.hStart - t.nStart;
                if (diag >= 1500 && diag <= 1520) {
                    System.err.println("    ** DIAG 1513 ** tile q" + t.nStart + "-" + t.nEnd +
                        " t" + t.hStart + "-" + t.hEnd + " diag=" + diag + " score=" + t.score);
                }
            }
        }

        // Keep only non-dominated tiles (remove smaller tiles overlapping with larger ones)
        List<Tile> uniqueTiles = new ArrayList<>();
        for (Tile tile : tiles) {
            boolean dominated = false;

            // The loop runs backwards so that remove(i) cannot shift entries not yet visited. A
            // tile must overlap a kept tile in both needle and hay to be dropped. Tiles with
            // overlapping needle ranges but disjoint hay ranges both stay.
            for (int i = uniqueTiles.size() - 1; i >= 0; i--) {
                Tile other = uniqueTiles.get(i);

                int nOverlap = Math.min(tile.nEnd, other.nEnd) - Math.max(tile.nStart, other.nStart);
                int hOverlap = Math.min(tile.hEnd, other.hEnd) - Math.max(tile.hStart, other.hStart);

                if (nOverlap > 0 && hOverlap > 0) {
                    // On equal scores the tile already kept wins. Every hit inside one exact run
                    // extends to the same tile, so all but the first copy are dropped here.
                    if (tile.score <= other.score) {
                        dominated = true;
                        break;
                    } else {
                        uniqueTiles.remove(i);
                    }
                }
            }

            if (!dominated) {
                uniqueTiles.add(tile);
            }
        }

        if (uniqueTiles.isEmpty()) return null;

        // Sort by needle start for DP
        uniqueTiles.sort(Comparator.comparingInt(t -> t.nStart));

        // Debug: print uniqueTiles after filtering
        boolean DEBUG_WEAVE = false;
        if (DEBUG_WEAVE) {
            System.err.println("  uniqueTiles after filtering: " + uniqueTiles.size());
            for (Tile t : uniqueTiles) {
                int diag = t.hStart - t.nStart;
                System.err.println("    tile q" + t.nStart + "-" + t.nEnd + " t" + t.hStart + "-" + t.hEnd + " diag=" + diag + " score=" + t.score);
            }
        }

        // DP chaining scores
        int n = uniqueTiles.size();
        int[] dp = new int[n];        // Best score ending at tile i
        int[] prev = new int[n];      // Previous tile in best chain

        // Initialize: single tile scores
        for (int i = 0; i < n; i++) {
            dp[i] = uniqueTiles.get(i).score;
            prev[i] = -1;
        }

        // DP: for each tile, find best predecessor
        for (int i = 1; i < n; i++) {
            Tile cur = uniqueTiles.get(i);

            for (int j = 0; j < i; j++) {
                Tile predTile = uniqueTiles.get(j);

                // Predecessor may overlap current tile by at most 19 in needle
                int nOverlap = predTile.nEnd - cur.nStart;
                int hOverlap = predTile.hEnd - cur.hStart;

                // Must move forward in haystack and overlap less than 20 in needle
                if (hOverlap >= 0 || nOverlap >= 20) {
                    continue;  // Cannot chain: no forward movement or too much overlap
                }

                // Needle overlap is clamped to a gap of 0 here, and it is charged separately as
                // overlapPenalty.
                int nGap = Math.max(0, cur.nStart - predTile.nEnd);
                int hGap = cur.hStart - predTile.hEnd;

                if (stringency == FF_CDNA) {
                    // cDNA: needle gap up to 500
                    if (nGap > 500 || hGap > ffIntronMax) continue;
                } else {
                    // other stringencies: needle gap up to 100
                    if (nGap > 100 || hGap > ffIntronMax) continue;
                }

                int overlapPenalty = Math.max(0, nOverlap);  // Penalize overlapping matches
                int gapPenalty = calcGapPenalty(hGap, nGap, stringency);
                // Example: dp[j] 30, cur.score 20, hGap 1000, nGap 0 and no overlap give 50 - 9 =
                // 41. An overlap of 5 needle bases would take off another 10.
                int score = dp[j] + cur.score - gapPenalty - (overlapPenalty * 2);

                if (score > dp[i]) {
                    dp[i] = score;
                    prev[i] = j;
                }
            }
        }

        // Best ending tile
        int bestEnd = 0;
        for (int i = 1; i < n; i++) {
            // A strict comparison means that among equal scores the lowest-index tile ends the
            // best chain.
            if (dp[i] > dp[bestEnd]) {
                bestEnd = i;
            }
        }

        // Debug: print DP scores
        if (DEBUG_WEAVE) {
            System.err.println("  DP scores:");
            for (int i = 0; i < n; i++) {
                Tile t = uniqueTiles.get(i);
                int diag = t.hStart - t.nStart;
                System.err.println("    [" + i + "] q" + t.nStart + "-" + t.nEnd + " diag=" + diag + " dp=" + dp[i] + " prev=" + prev[i]);
            }
            System.err.println("  bestEnd=" + bestEnd);
        }

        // Link all unique tiles into the alignment list
        FfAli head = null;
        FfAli tail = null;

        // Every surviving tile is linked in needle order. Neighbouring blocks may overlap in hay
        // or go backwards in hay.
        for (Tile t : uniqueTiles) {
            FfAli ali = new FfAli(t.nStart, t.nEnd, t.hStart, t.hEnd);
            ali.setLeft(tail);
            if (tail != null) {
                tail.setRight(ali);
            } else {
                head = ali;
            }
            tail = ali;
        }

        return head;
    }

    /**
     * Expand alignments with inexact matching (allowing mismatches).
     */
    private static FfAli expandAlis(FfAli ali, byte[] needle, int nStart, int nEnd,
                                    byte[] hay, int hStart, int hEnd, int stringency,
                                    int gapPenalty, int lookingFor) {
        return expandAlisBasic(ali, needle, nStart, nEnd, hay, hStart, hEnd, stringency);
    }

    /**
     * Basic expansion: keep expanding until no improvement possible
     * (at most 10 rounds).
     */
    private static FfAli expandAlisBasic(FfAli ali, byte[] needle, int nStart, int nEnd,
                                         byte[] hay, int hStart, int hEnd, int stringency) {
        if (ali == null) return ali;

        boolean DEBUG_EXPAND = false;

        // Iteratively expand alignments until no improvement
        boolean expanded = true;
        int iteration = 0;
        // At most 10 passes are made. A pass that moves no block ends the loop early.
        while (expanded && iteration < 10) {
            expanded = false;
            iteration++;

            FfAli cur = ali;
            while (cur != null) {
                FfAli left = cur.getLeft();
                FfAli right = cur.getRight();

                int curDiag = cur.getHStart() - cur.getNStart();

                // Expand within boundaries allowed by neighbors.
                // If a neighbor is on a different diagonal, bound by the current diagonal instead
                int ns, hs;
                if (left != null) {
                    int leftDiag = left.getHStart() - left.getNStart();
                    int diagDiff = Math.abs(curDiag - leftDiag);
                    // A neighbour whose diagonal is within 50 bases bounds the block at the
                    // neighbour's end. Otherwise the hay bound is derived from cur's own diagonal.
                    // Example: left ends at needle 100 and cur's diagonal is 500, so hs =
                    // max(hStart, 600).
                    if (diagDiff <= 50) {
                        // Neighbor is on same/nearby diagonal, use as constraint
                        ns = left.getNEnd();
                        hs = left.getHEnd();
                    } else {
                        // Neighbor is on different diagonal, expand based on cur's diagonal
                        ns = Math.max(nStart, left.getNEnd());
                        // Calculate hs based on current diagonal
                        hs = Math.max(hStart, ns + curDiag);
                    }
                } else {
                    // No left neighbor, expand to boundaries
                    ns = nStart;
                    hs = hStart;
                }

                int ne, he;
                if (right != null) {
                    int rightDiag = right.getHStart() - right.getNStart();
                    int diagDiff = Math.abs(rightDiag - curDiag);
                    if (diagDiff <= 50) {
                        // Neighbor is on same/nearby diagonal, use as constraint
                        ne = right.getNStart();
                        he = right.getHStart();
                    } else {
                        // Neighbor is on different diagonal, expand based on cur's diagonal
                        ne = Math.min(nEnd, right.getNStart());
                        // Calculate he based on current diagonal
                        he = Math.min(hEnd, ne + curDiag);
                    }
                } else {
                    // No right neighbor, expand to boundaries
                    ne = nEnd;
                    he = hEnd;
                }

                if (DEBUG_EXPAND) {
                    System.err.println("    Expanding q" + cur.getNStart() + "-" + cur.getNEnd() +
                        " t" + cur.getHStart() + "-" + cur.getHEnd() + " diag=" + curDiag +
                        " limits: ns=" + ns + " ne=" + ne + " hs=" + hs + " he=" + he);
                }

                // Try to expand in each direction
                int oldNStart = cur.getNStart();
                expandInexactLeft(cur, needle, ns, hay, hs);
                // Needle and hay ends always move together, so checking the needle end is enough.
                if (cur.getNStart() != oldNStart) {
                    expanded = true;
                    if (DEBUG_EXPAND) System.err.println("      Left expanded from " + oldNStart + " to " + cur.getNStart());
                }

                int oldNEnd = cur.getNEnd();
                expandInexactRight(cur, needle, ne, hay, he);
                if (cur.getNEnd() != oldNEnd) {
                    expanded = true;
                    if (DEBUG_EXPAND) System.err.println("      Right expanded from " + oldNEnd + " to " + cur.getNEnd());
                }

                cur = right;
            }
        }

        return ali;
    }

    /**
     * Expand alignment block to the right with inexact match.
     */
    private static void expandInexactRight(FfAli ali, byte[] needle, int needleLimit,
                                           byte[] hay, int hayLimit) {
        int nPos = ali.getNEnd();
        int hPos = ali.getHEnd();

        while (true) {
            // Check exact match
            if (nPos < needleLimit && hPos < hayLimit &&
                nPos < needle.length && hPos < hay.length &&
                needle[nPos] == hay[hPos]) {
                nPos++;
                hPos++;
                continue;
            }

            // Try mismatched extension (5 char window)
            int windowSize = 5;
            if (nPos < needleLimit && hPos < hayLimit &&
                nPos < needle.length && hPos < hay.length) {
                int nRemain = Math.min(needleLimit - nPos, needle.length - nPos);
                int hRemain = Math.min(hayLimit - hPos, hay.length - hPos);
                if (windowSize > nRemain) windowSize = nRemain;
                if (windowSize > hRemain) windowSize = hRemain;
                if (windowSize <= 0) break;

                int score = scoreMatch(needle, nPos, hay, hPos, windowSize);
                // For a 5-base window the score must be at least 3, so it may hold one mismatch,
                // or several N bases and no mismatch. The window shrinks near a limit, but the
                // score must also stay above 0, so a short window of mismatches is not accepted.
                if (score >= windowSize - 2 && score > 0) {  // Allow a few mismatches
                    nPos += windowSize;
                    hPos += windowSize;
                    continue;
                }
            }
            break;
        }

        ali.setNEnd(nPos);
        ali.setHEnd(hPos);
    }

    /**
     * Expand alignment block to the left with inexact match.
     */
    private static void expandInexactLeft(FfAli ali, byte[] needle, int needleLimit,
                                          byte[] hay, int hayLimit) {
        int nPos = ali.getNStart();
        int hPos = ali.getHStart();

        while (true) {
            // Check exact match
            if (nPos > needleLimit && hPos > hayLimit &&
                nPos > 0 && hPos > 0 &&
                needle[nPos - 1] == hay[hPos - 1]) {
                nPos--;
                hPos--;
                continue;
            }

            // Try mismatched extension (5 char window)
            int windowSize = 5;
            if (nPos > needleLimit && hPos > hayLimit &&
                nPos > 0 && hPos > 0) {
                int nRemain = nPos - needleLimit;
                int hRemain = hPos - hayLimit;
                if (windowSize > nRemain) windowSize = nRemain;
                if (windowSize > hRemain) windowSize = hRemain;
                if (windowSize <= 0) break;

                int score = scoreMatch(needle, nPos - windowSize, hay, hPos - windowSize, windowSize);
                // This uses the same rule as the right side, applied to the window just before the
                // block.
                if (score >= windowSize - 2 && score > 0) {  // Allow a few mismatches
                    nPos -= windowSize;
                    hPos -= windowSize;
                    continue;
                }
            }
            break;
        }

        ali.setNStart(nPos);
        ali.setHStart(hPos);
    }

    /**
     * Merge alignments that overlap in both sequences, or that lie on the
     * same diagonal separated by a small needle gap.
     */
    private static FfAli mergeNeedleAlis(FfAli ali) {
        if (ali == null) return null;

        // Largest needle gap bridged between blocks on the same diagonal
        final int MAX_SAME_DIAG_GAP = 200;

        FfAli cur = ali;
        while (cur != null && cur.getRight() != null) {
            FfAli next = cur.getRight();

            int curDiag = cur.getHStart() - cur.getNStart();
            int nextDiag = next.getHStart() - next.getNStart();
            int nGap = next.getNStart() - cur.getNEnd();
            int hGap = next.getHStart() - cur.getHEnd();

            // Only merge if:
            // 1. Direct overlap in both dimensions, OR
            // 2. Same diagonal AND reasonable gaps (not separated by large unmapped region)
            boolean shouldMerge = false;

            // Touching blocks count as overlapping, since the test uses >=. The bases in the gap
            // are taken in without being checked.
            if (cur.getNEnd() >= next.getNStart() && cur.getHEnd() >= next.getHStart()) {
                // Direct overlap
                shouldMerge = true;
            } else if (curDiag == nextDiag && nGap >= 0 && nGap < MAX_SAME_DIAG_GAP && hGap >= 0) {
                // Same diagonal, gaps within limit
                shouldMerge = true;
            }

            if (shouldMerge) {
                // Merge by expanding cur
                if (next.getNEnd() > cur.getNEnd()) {
                    cur.setNEnd(next.getNEnd());
                }
                if (next.getHEnd() > cur.getHEnd()) {
                    cur.setHEnd(next.getHEnd());
                }
                // Remove next from list
                cur.setRight(next.getRight());
                if (next.getRight() != null) {
                    next.getRight().setLeft(cur);
                }
            } else {
                cur = next;
            }
        }

        return ali;
    }

    /**
     * Trim alignments. No trimming is done; the alignments are returned unchanged.
     */
    private static FfAli trimAlis(FfAli ali) {
        FfAli a = ali;
        while (a != null) {
            if (a.nSize() > 0) {
                a.getNStart();
                a.getHStart();
            }
            a = a.getRight();
        }
        return ali;
    }

    /**
     * Remove overlaps in haystack, while not overlapping in needle.
     */
    private static FfAli mergeHayOverlaps(FfAli ali) {
        if (ali == null) return null;

        FfAli leftA = ali;
        FfAli a = ali.getRight();
        while (a != null) {
            int nOverlap = leftA.getNEnd() - a.getNStart();  // will be negative if no overlap
            int hOverlap = leftA.getHEnd() - a.getHStart();  // will be negative if no overlap
            int aSize = a.nSize();

            // Both starts of a move by the hay overlap, which keeps its diagonal. Example: leftA
            // ends at hay 520 and a starts at 510 with size 40, so a starts 10 later in both and
            // has size 30.
            if (hOverlap > 0 && hOverlap < aSize && nOverlap <= 0) {
                // Shorten 'a' to not overlap leftA
                a.setHStart(a.getHStart() + hOverlap);
                a.setNStart(a.getNStart() + hOverlap);
            }

            leftA = a;
            a = a.getRight();
        }
        return ali;
    }

}
