/*
 * Builds an in-memory index of fixed-length tiles over a list of DNA or protein sequences laid end
 * to end in one coordinate space, then finds query tiles in it and groups the hits into clumps.
 * indexSeq has to run its steps in order: optional ooc and repeat masking, tile counting, list
 * allocation, then filling in positions. listSizes is shared by all of these steps, serving first
 * as a count, then as a fill cursor, and finally as each tile's list length. A query goes to one
 * of five hit finders, chosen by segSize, isPep and allowOneMismatch. Its hits then pass through
 * clumpHits, clumpNear and targetClump, which group them by diagonal, by target gap and by source
 * sequence. makeOoc writes the file of overused tiles that applyOocMask reads back.
 */
package org.zenriria.blat.index;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenriria.blat.core.Bits;
import org.zenriria.blat.core.DnaSeq;

public class GenoFind {
    /**
     * Per-thread query name; fastFindDnaHits, findClumpsWithQmask and clumpHits read it to decide
     * whether to print diagnostics to standard error.
     */
    private static final ThreadLocal<String> DEBUG_QUERY_NAME = new ThreadLocal<>();

    /**
     * Public defaults; makeOoc passes GF_MIN_MATCH and GF_MAX_GAP to the constructor, where they
     * play no part in the tile counts it writes.
     */
    public static final int GF_MIN_MATCH = 2;
    public static final int GF_MAX_GAP = 2;
    public static final int GF_TILE_SIZE = 11;
    public static final int GF_MAX_TILE_USE = 1024;

    /**
     * Replaces maxPat when segSize > 0, so in segmented mode countSeq's cap is never reached in
     * practice and no tile is treated as overused.
     */
    private static final int BIGNUM = 0x3fffffff;
    /**
     * Expected first int of an ooc file; applyOocMask accepts it in either byte order, and makeOoc
     * writes it byte-reversed.
     */
    private static final int OOC_SIG = 1480676850;
    /**
     * Second accepted signature; when it matches, the byte order is taken from whichever reading
     * of the int equals it.
     */
    private static final int OOC_SIG_SWAPPED = -229293736;
    /**
     * Largest target gap that clumpNear keeps inside one DNA clump (protein uses 100); clumpHits
     * also uses it as the margin before a bucket's end.
     */
    private static final int GF_NEAR_ENOUGH = 300;
    private static final boolean DEBUG = false;

    /**
     * Count at or above which a tile is overused and gets no position list; effectively
     * unreachable when segSize > 0.
     */
    private int maxPat;

    private int minMatch;
    private int maxGap;
    private int tileSize;
    /**
     * Distance between indexed tile starts in the target; a constructor argument of 0 becomes
     * tileSize, so tiles do not overlap.
     */
    private int stepSize;
    /**
     * Number of possible head-tile values and the length of listSizes, lists and endLists:
     * 4^(tileSize - segSize) for DNA, 20^(tileSize - segSize) for protein; for example DNA
     * tileSize 11 gives 4^11 = 4194304.
     */
    private int tileSpaceSize;
    /**
     * Set only for DNA; fastFindDnaHits ANDs its rolling tile with this to keep the low 2 *
     * (tileSize - segSize) bits.
     */
    private int tileMask;
    private boolean isPep;
    private boolean allowOneMismatch;

    /**
     * Letters beyond a head of at most 12 DNA bases or 5 amino acids, stored as a separate tail;
     * zero when the whole tile fits the head. For example DNA tileSize 16 gives segSize 4 and a
     * 12-base head.
     */
    private int segSize;

    /**
     * Sum of all indexed sequence sizes, that is, the end of the concatenated coordinate space;
     * clumpHits sizes its bucket array from it.
     */
    private int totalSeqSize;
    private int sourceCount;
    /**
     * One entry per input sequence in list order, with ascending, back-to-back [start, end)
     * ranges; findSource's binary search depends on that order.
     */
    private GfSeqSource[] sources;

    /**
     * Per head tile: the capped occurrence count during counting, then the fill cursor during
     * addSeq, and finally the number of stored positions; overused tiles end at 0 so queries skip
     * them.
     */
    private int[] listSizes;
    /**
     * Per head tile, the absolute target positions of that tile's starts; null for tiles that
     * never occur or are overused.
     */
    private int[][] lists;
    /**
     * Allocated only when segSize > 0; parallel to lists, with three shorts per list entry.
     */
    private short[][] endLists;

    /**
     * Maps only the four lowercase bases to 0..3 (t, c, a, g); every other byte, uppercase
     * included, is -1, and makeDnaTile rejects -1.
     */
    private static final int[] ntLookup = new int[256];
    /**
     * Covers both cases plus U/u; every other byte maps to 0, the same value as t, so
     * fastFindDnaHits reads an n or any other letter as t instead of skipping the tile.
     */
    private static final int[] ntValNoN = new int[256];
    /**
     * Maps the 20 amino acids in both cases to 0..19 and x/X to 20; all other bytes are -1.
     * makePepTile rejects anything outside 0..19, so an X breaks a tile.
     */
    private static final int[] aaVal = new int[256];

    static {
        Arrays.fill(ntLookup, -1);
        ntLookup['a'] = 2;
        ntLookup['c'] = 1;
        ntLookup['t'] = 0;
        ntLookup['g'] = 3;

        Arrays.fill(ntValNoN, 0);
        ntValNoN['A'] = 2;
        ntValNoN['a'] = 2;
        ntValNoN['C'] = 1;
        ntValNoN['c'] = 1;
        ntValNoN['T'] = 0;
        ntValNoN['t'] = 0;
        ntValNoN['U'] = 0;
        ntValNoN['u'] = 0;
        ntValNoN['G'] = 3;
        ntValNoN['g'] = 3;

        Arrays.fill(aaVal, -1);
        aaVal['a'] = 0; aaVal['A'] = 0;
        aaVal['c'] = 1; aaVal['C'] = 1;
        aaVal['d'] = 2; aaVal['D'] = 2;
        aaVal['e'] = 3; aaVal['E'] = 3;
        aaVal['f'] = 4; aaVal['F'] = 4;
        aaVal['g'] = 5; aaVal['G'] = 5;
        aaVal['h'] = 6; aaVal['H'] = 6;
        aaVal['i'] = 7; aaVal['I'] = 7;
        aaVal['k'] = 8; aaVal['K'] = 8;
        aaVal['l'] = 9; aaVal['L'] = 9;
        aaVal['m'] = 10; aaVal['M'] = 10;
        aaVal['n'] = 11; aaVal['N'] = 11;
        aaVal['p'] = 12; aaVal['P'] = 12;
        aaVal['q'] = 13; aaVal['Q'] = 13;
        aaVal['r'] = 14; aaVal['R'] = 14;
        aaVal['s'] = 15; aaVal['S'] = 15;
        aaVal['t'] = 16; aaVal['T'] = 16;
        aaVal['v'] = 17; aaVal['V'] = 17;
        aaVal['w'] = 18; aaVal['W'] = 18;
        aaVal['y'] = 19; aaVal['Y'] = 19;
        aaVal['x'] = 20; aaVal['X'] = 20;
    }

    /**
     * The name stays set on this thread until clearDebugQueryName is called on the same thread.
     */
    public static void setDebugQueryName(String name) {
        DEBUG_QUERY_NAME.set(name);
    }

    public static void clearDebugQueryName() {
        DEBUG_QUERY_NAME.remove();
    }

    /**
     * Query names for which findClumpsWithQmask and clumpHits print clump diagnostics.
     */
    private static boolean shouldTraceClumps(String queryName) {
        return "Aco019995.1".equals(queryName) ||
                "Aco018910.1".equals(queryName) ||
                "Aco020017.1".equals(queryName) ||
                "Aco006681.1".equals(queryName) ||
                "fgenesh2_kg.1__3668__AT1G36180.1".equals(queryName);
    }

    /**
     * Reads an int as unsigned (0 to 2^32 - 1), so that concatenated target positions at or beyond
     * 2^31 still compare and bound correctly.
     */
    private static long u32(int value) {
        return Integer.toUnsignedLong(value);
    }

    private static int cmpU32(int a, int b) {
        return Integer.compareUnsigned(a, b);
    }

    /**
     * Checks the tile size, turns stepSize 0 into tileSize and sizes the tile space. For example
     * protein tileSize 7 gives segSize 2 and tileSpaceSize 20^5 = 3200000, and DNA tileSize 18
     * gives segSize 6 and 2^24 = 16777216 head tiles.
     */
    private GenoFind(int minMatch, int maxGap, int tileSize, int stepSize, int maxPat,
                     boolean isPep, boolean allowOneMismatch) {
        checkTileSize(tileSize, isPep);
        if (stepSize == 0) stepSize = tileSize;
        this.minMatch = minMatch;
        this.maxGap = maxGap;
        this.tileSize = tileSize;
        this.stepSize = stepSize;
        int effectiveMaxPat = maxPat;
        this.isPep = isPep;
        this.allowOneMismatch = allowOneMismatch;
        if (isPep) {
            // Limiting the head to 5 amino acids keeps listSizes at no more than 20^5 entries.
            if (tileSize > 5) this.segSize = tileSize - 5;
            this.tileSpaceSize = powerOf20(tileSize - this.segSize);
        } else {
            // Limiting the head to 12 bases keeps the head space at no more than 2^24 entries.
            if (tileSize > 12) this.segSize = tileSize - 12;
            int seedBitSize = (tileSize - this.segSize) * 2;
            this.tileSpaceSize = 1 << seedBitSize;
            this.tileMask = this.tileSpaceSize - 1;
        }
        this.listSizes = new int[this.tileSpaceSize];
        // Only segmented mode needs the tail arrays, and there maxPat is also lifted to BIGNUM.
        if (this.segSize > 0) {
            this.endLists = new short[this.tileSpaceSize][];
            effectiveMaxPat = BIGNUM;
        }
        this.maxPat = effectiveMaxPat;
    }

    /**
     * Both bounds are inclusive; a value out of range throws IllegalArgumentException before any
     * array is allocated.
     */
    public static void checkTileSize(int tileSize, boolean isPep) {
        if (isPep) {
            if (tileSize < 3 || tileSize > 8)
                throw new IllegalArgumentException("Protein tileSize must be between 3 and 8");
        } else {
            if (tileSize < 6 || tileSize > 18)
                throw new IllegalArgumentException("DNA tileSize must be between 6 and 18");
        }
    }

    /**
     * Returns 20^n for n >= 1; for example n = 3 gives 8000. For n <= 1 the pre-decrement ends the
     * loop at once and 20 is returned.
     */
    private static int powerOf20(final int n) {
        int n2 = n;
        int res = 20;
        while (--n2 > 0) {
            res *= 20;
        }
        return res;
    }

    /**
     * Packs n bases at two bits each, first base in the high bits, and returns -1 at the first
     * byte ntLookup rejects. For example "ac" gives (2 << 2) + 1 = 9. Callers pass at most 12
     * bases, which use 24 bits.
     */
    public static int makeDnaTile(byte[] dna, int offset, int n) {
        int tile = 0;
        for (int i = 0; i < n; ++i) {
            tile <<= 2;
            int c = ntLookup[dna[offset + i] & 0xff];
            if (c < 0) {
                return -1;
            }
            tile += c;
        }
        return tile;
    }

    /**
     * Base-20 encoding with the first letter most significant, returning -1 on any letter outside
     * 0..19. For example "ca" gives 1 * 20 + 0 = 20; five letters reach at most 3199999.
     */
    public static int makePepTile(byte[] pep, int offset, int n) {
        int tile = 0;
        for (int i = 0; i < n; ++i) {
            tile *= 20;
            int aa = aaVal[pep[offset + i] & 0xff];
            if (aa < 0 || aa > 19) {
                return -1;
            }
            tile += aa;
        }
        return tile;
    }

    /**
     * Same as the full overload with no ooc file.
     */
    public static GenoFind indexSeq(List<DnaSeq> seqList, int minMatch, int maxGap, int tileSize,
                                    int maxPat, boolean isPep, boolean allowOneMismatch,
                                    boolean maskUpper, int stepSize) {
        return indexSeq(seqList, minMatch, maxGap, tileSize, maxPat, null, isPep,
                allowOneMismatch, maskUpper, stepSize);
    }

    /**
     * The order of these steps matters. Masking sets listSizes entries to maxPat before counting,
     * and countSeq never lowers a count, so masked tiles stay overused. allocLists sizes arrays
     * for counts from 1 to maxPat - 1. zeroNonOverused turns those counts into fill cursors, and
     * addSeq fills them. zeroOverused hides the rest from queries. For example, sequences of sizes
     * 100 and 50 get sources [0,100) and [100,150) and totalSeqSize 150.
     */
    public static GenoFind indexSeq(List<DnaSeq> seqList, int minMatch, int maxGap, int tileSize,
                                    int maxPat, String oocFile, boolean isPep,
                                    boolean allowOneMismatch, boolean maskUpper, int stepSize) {
        checkUniqueNames(seqList);
        GenoFind gf = new GenoFind(minMatch, maxGap, tileSize, stepSize, maxPat, isPep,
                allowOneMismatch);
        gf.applyOocMask(oocFile);
        if (stepSize == 0) stepSize = tileSize;
        // Repeat masking for protein runs only in unsegmented mode, because it writes straight
        // into listSizes by full-tile value.
        if (isPep && gf.segSize == 0) {
            gf.maskSimplePepRepeat();
        }
        for (DnaSeq seq : seqList) {
            gf.countSeq(seq);
        }
        gf.allocLists();
        gf.zeroNonOverused();
        int seqCount = seqList.size();
        gf.sources = new GfSeqSource[seqCount];
        gf.sourceCount = seqCount;
        int offset = 0;
        int i = 0;
        for (DnaSeq seq : seqList) {
            gf.addSeq(seq, offset);
            GfSeqSource ss = new GfSeqSource(seq, offset, offset + seq.getSize());
            // The mask has one bit set for each uppercase position of the sequence.
            if (maskUpper) {
                ss.setMaskedBits(maskFromUpperCase(seq));
            }
            gf.sources[i] = ss;
            offset += seq.getSize();
            ++i;
        }
        gf.totalSeqSize = offset;
        gf.zeroOverused();
        return gf;
    }

    /**
     * Throws on the first name already seen; two null names also count as a repeat, since HashSet
     * holds one null.
     */
    private static void checkUniqueNames(List<DnaSeq> seqList) {
        Set<String> seen = new HashSet<>();
        for (DnaSeq seq : seqList) {
            String name = seq.getName();
            if (!seen.add(name)) {
                throw new IllegalArgumentException(
                        "Error: sequence name " + name + " is repeated in the database, all names must be unique.");
            }
        }
    }

    /**
     * Marks all 400 tiles that alternate two letters i, j, i, j as overused; i == j covers
     * single-letter runs. For example, with tile length 4, i = 2 and j = 5, the loop builds ((2 *
     * 20 + 5) * 20 + 2) * 20 + 5 = 18045.
     */
    private void maskSimplePepRepeat() {
        int repeatTileSize = this.tileSize - this.segSize;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 20; ++j) {
                int tile = 0;
                for (int k = 0; k < repeatTileSize; ++k) {
                    tile *= 20;
                    tile += (k & 1) != 0 ? j : i;
                }
                this.listSizes[tile] = this.maxPat;
            }
        }
    }

    /**
     * Reads an int signature, an int tile size and then tile numbers until end of file, in
     * whichever byte order the signature shows. Every listed tile is marked overused, and tile
     * numbers outside listSizes are ignored. A missing file and other I/O errors become
     * RuntimeException, while a bad signature or a tile size mismatch throws
     * IllegalArgumentException.
     */
    private void applyOocMask(String oocFile) {
        if (oocFile == null) return;
        if (this.segSize > 0) {
            throw new IllegalArgumentException("Don't yet support ooc on large tile sizes");
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(oocFile)))) {
            int sigRaw = in.readInt();
            // DataInputStream reads big-endian, so reversing the bytes gives the little-endian
            // reading of the same four bytes.
            int sigLe = Integer.reverseBytes(sigRaw);
            boolean littleEndian;
            if (sigLe == OOC_SIG) {
                littleEndian = true;
            } else if (sigRaw == OOC_SIG) {
                littleEndian = false;
            } else if (sigRaw == OOC_SIG_SWAPPED || sigLe == OOC_SIG_SWAPPED) {
                littleEndian = sigLe == OOC_SIG_SWAPPED;
            } else {
                throw new IllegalArgumentException("Bad signature on " + oocFile);
            }
            int pszRaw = in.readInt();
            int psz = littleEndian ? Integer.reverseBytes(pszRaw) : pszRaw;
            if (psz != this.tileSize) {
                throw new IllegalArgumentException("Oligo size mismatch in " + oocFile + ". Expecting " + this.tileSize + " got " + psz);
            }
            // The loop ends only when readInt throws EOFException, which also happens for a final
            // 1 to 3 leftover bytes; those bytes are dropped.
            while (true) {
                int tileRaw;
                try {
                    tileRaw = in.readInt();
                } catch (EOFException eof) {
                    break;
                }
                int tile = littleEndian ? Integer.reverseBytes(tileRaw) : tileRaw;
                if (tile >= 0 && tile < this.listSizes.length) {
                    this.listSizes[tile] = this.maxPat;
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Can't open " + oocFile + " to read: No such file or directory", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read ooc file " + oocFile + ": " + e.getMessage(), e);
        }
        // Two-base repeats are masked after the file, whether or not the file lists them.
        oocMaskSimpleRepeats(this.listSizes, this.tileSize, this.maxPat);
    }

    /**
     * Builds a 16-base pattern i, j, i, j, ... and keeps its last seedSize bases through the mask,
     * marking all 16 periodic tiles, single-base runs included, as overused. For example seedSize
     * 11 with i = a (2) and j = c (1) keeps pattern positions 5..15, which read "cacacacacac".
     */
    private static void oocMaskSimpleRepeats(int[] tileCounts, int seedSize, int maxPat) {
        int tileMask = (1 << (seedSize + seedSize)) - 1;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                int repeat = 0;
                for (int k = 0; k < 8; k++) {
                    repeat <<= 2;
                    repeat |= i;
                    repeat <<= 2;
                    repeat |= j;
                }
                repeat &= tileMask;
                if (repeat >= 0 && repeat < tileCounts.length) {
                    tileCounts[repeat] = maxPat;
                }
            }
        }
    }

    /**
     * Sets one bit for each position whose byte is an uppercase letter; negative bytes widen to
     * negative code points and are never uppercase.
     */
    private static Bits maskFromUpperCase(DnaSeq seq) {
        Bits mask = new Bits(seq.getSize());
        byte[] dna = seq.getDna();
        for (int i = 0; i < seq.getSize(); ++i) {
            if (Character.isUpperCase(dna[i])) {
                mask.setBit(i);
            }
        }
        return mask;
    }

    /**
     * Counts the head tile at each stepSize-spaced start whose whole tile fits, even though only
     * the head is encoded; counts stop rising at maxPat. For example size 30, tileSize 11 and step
     * 11 give starts 0 and 11 only, since 22 > 19. A sequence shorter than tileSize adds nothing.
     */
    private void countSeq(DnaSeq seq) {
        byte[] poly = seq.getDna();
        int tileHeadSize = this.tileSize - this.segSize;
        int lastTile = seq.getSize() - this.tileSize;
        for (int i = 0; i <= lastTile; i += this.stepSize) {
            int tile = this.isPep ? makePepTile(poly, i, tileHeadSize) : makeDnaTile(poly, i, tileHeadSize);
            if (tile >= 0 && this.listSizes[tile] < this.maxPat) {
                this.listSizes[tile]++;
            }
        }
    }

    /**
     * Tiles with a count from 1 to maxPat - 1 get a position array, plus a tail array three times
     * as long in segmented mode; absent and overused tiles stay null.
     */
    private void allocLists() {
        int count = 0;
        for (int i = 0; i < this.tileSpaceSize; ++i) {
            if (this.listSizes[i] < this.maxPat) {
                count += this.listSizes[i];
            }
        }
        this.lists = new int[this.tileSpaceSize][];
        for (int i = 0; i < this.tileSpaceSize; ++i) {
            int size = this.listSizes[i];
            if (size > 0 && size < this.maxPat) {
                this.lists[i] = new int[size];
                if (this.segSize > 0) {
                    this.endLists[i] = new short[size * 3];
                }
            }
        }
    }

    /**
     * Runs after filling, so tiles still at maxPat read as having no hits.
     */
    private void zeroOverused() {
        for (int i = 0; i < this.tileSpaceSize; ++i) {
            if (this.listSizes[i] >= this.maxPat) {
                this.listSizes[i] = 0;
            }
        }
    }

    /**
     * Runs after allocLists; non-overused counts restart at 0 so addSeq can use them as write
     * cursors, while overused tiles stay at maxPat and addSeq skips them, since their lists are
     * null.
     */
    private void zeroNonOverused() {
        for (int i = 0; i < this.tileSpaceSize; ++i) {
            if (this.listSizes[i] < this.maxPat) {
                this.listSizes[i] = 0;
            }
        }
    }

    /**
     * Walks the same starts as countSeq, advancing the absolute offset in step with i, so each
     * stored value is the tile's position in concatenated coordinates. The length check stops a
     * list from overflowing its counted size.
     */
    private void addSeq(DnaSeq seq, int offset) {
        byte[] poly = seq.getDna();
        int lastTile = seq.getSize() - this.tileSize;
        if (this.segSize == 0) {
            for (int i = 0; i <= lastTile; i += this.stepSize) {
                int tile = this.isPep ? makePepTile(poly, i, this.tileSize) : makeDnaTile(poly, i, this.tileSize);
                if (tile >= 0 && this.lists[tile] != null && this.listSizes[tile] < this.lists[tile].length) {
                    this.lists[tile][this.listSizes[tile]++] = offset;
                }
                offset += this.stepSize;
            }
            return;
        }
        // A tail has at most 6 DNA bases (12 bits) or 3 amino acids (at most 7999), so it fits in
        // 16 bits.
        int tileTailSize = this.segSize;
        int tileHeadSize = this.tileSize - tileTailSize;
        for (int i = 0; i <= lastTile; i += this.stepSize) {
            int tileHead = this.isPep ? makePepTile(poly, i, tileHeadSize) : makeDnaTile(poly, i, tileHeadSize);
            int tileTail = this.isPep ? makePepTile(poly, i + tileHeadSize, tileTailSize) : makeDnaTile(poly, i + tileHeadSize, tileTailSize);
            // countSeq checked only the head, so a rejected tail leaves an unfilled slot, and
            // listSizes ends up counting only the entries actually written.
            if (tileHead >= 0 && tileTail >= 0) {
                int[] headList = this.lists[tileHead];
                short[] endList = this.endLists[tileHead];
                if (headList != null && endList != null && this.listSizes[tileHead] < headList.length) {
                    int headCount = this.listSizes[tileHead]++;
                    headList[headCount] = offset;
                    // Each entry holds the tail tile followed by the high and low halves of the target offset.
                    int base = headCount * 3;
                    endList[base] = (short) (tileTail & 0xffff);
                    endList[base + 1] = (short) ((offset >>> 16) & 0xffff);
                    endList[base + 2] = (short) (offset & 0xffff);
                }
            }
            offset += this.stepSize;
        }
    }

    /**
     * Keeps a rolling tile: the first tileSize - 1 bases prime it, then each new base shifts in
     * and the mask drops the oldest, giving the tile that ends at i. For example, with tileSize 3,
     * "acg" gives ((2 << 2) + 1) << 2 + 3 = 39. Each target position on that tile's list becomes
     * one hit, and the list is reversed at the end.
     */
    private List<GfHit> fastFindDnaHits(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        List<GfHit> hitList = new ArrayList<>();
        int size = seq.getSize();
        if (size < this.tileSize) return hitList;
        int tileSizeMinusOne = this.tileSize - 1;
        byte[] dna = seq.getDna();
        int bits = 0;
        String debugQuery = DEBUG_QUERY_NAME.get();
        boolean traceHits = "Aco019995.1".equals(debugQuery);
        int debugLg16Start = -1;
        int debugLg16AbsStart = -1;
        int debugLg16AbsEnd = -1;
        int debugHitLogged = 0;
        Map<Integer, Integer> debugDiagCounts = null;
        if (traceHits) {
            for (GfSeqSource source : this.sources) {
                if (source != null && source.getSeq() != null && "LG16".equals(source.getSeq().getName())) {
                    debugLg16Start = source.getStart();
                    break;
                }
            }
            if (debugLg16Start >= 0) {
                // These offsets are added to the start of the sequence named LG16 to get
                // concatenated bounds for the trace filter.
                debugLg16AbsStart = debugLg16Start + 10286356;
                debugLg16AbsEnd = debugLg16Start + 10286752;
                debugDiagCounts = new HashMap<>();
            }
        }

        for (int i = 0; i < tileSizeMinusOne; ++i) {
            int bVal = ntValNoN[dna[i] & 0xff];
            bits <<= 2;
            bits += bVal;
        }

        for (int i = tileSizeMinusOne; i < size; ++i) {
            int bVal = ntValNoN[dna[i] & 0xff];
            bits <<= 2;
            bits += bVal;
            bits &= this.tileMask;
            int listSize = this.listSizes[bits];
            if (listSize > 0) {
                int qStart = i - tileSizeMinusOne;
                // If any masked query position falls inside the tile, all its hits are skipped.
                if (qMaskBits != null && qMaskBits.countRange(qStart + qMaskOffset, this.tileSize) != 0) continue;
                int[] tList = this.lists[bits];
                for (int j = 0; j < listSize; ++j) {
                    int tStart = tList[j];
                    GfHit hit = new GfHit(qStart, tStart, size);
                    hitList.add(hit);
                    if (traceHits && debugLg16Start >= 0 && debugHitLogged < 20
                            && qStart <= 250 && tStart >= debugLg16AbsStart && tStart <= debugLg16AbsEnd) {
                        System.err.println("DEBUG JAVA hit: q=" + qStart + " tAbs=" + tStart
                                + " tLocal=" + (tStart - debugLg16Start));
                        ++debugHitLogged;
                    }
                    if (traceHits && debugDiagCounts != null && qStart <= 250
                            && tStart >= debugLg16AbsStart && tStart <= debugLg16AbsEnd) {
                        int diag = tStart + size - qStart;
                        debugDiagCounts.put(diag, debugDiagCounts.getOrDefault(diag, 0) + 1);
                    }
                }
            }
        }

        if (traceHits && debugDiagCounts != null) {
            for (Map.Entry<Integer, Integer> entry : debugDiagCounts.entrySet()) {
                if (entry.getValue() >= 2) {
                    System.err.println("DEBUG JAVA hitDiag: diag=" + entry.getKey()
                            + " count=" + entry.getValue());
                }
            }
        }

        // Reversed so the hit added last comes first.
        Collections.reverse(hitList);
        return hitList;
    }

    public List<GfClump> findClumps(DnaSeq seq) {
        return findClumpsWithQmask(seq, null, 0);
    }

    /**
     * Clamps [tMin, tMax), given relative to the target, to the target's [start, end) in
     * concatenated coordinates, then runs the same full search as findClumpsWithQmask and keeps
     * only hits inside the range. The kept hits come back in target-local coordinates. For example
     * start 1000, end 2000, tMin -50 and tMax 500 give [1000, 1500). A null target or an empty
     * range returns an immutable empty list.
     */
    public List<GfHit> findHitsInRegion(DnaSeq seq, Bits qMaskBits, int qMaskOffset,
                                        GfSeqSource target, int tMin, int tMax) {
        if (target == null) {
            return Collections.emptyList();
        }
        int targetStart = target.getStart();
        int targetEnd = target.getEnd();
        int absMin = targetStart + tMin;
        int absMax = targetStart + tMax;
        if (absMin < targetStart) absMin = targetStart;
        if (absMax > targetEnd) absMax = targetEnd;
        if (absMin >= absMax) {
            return Collections.emptyList();
        }

        List<GfHit> rawHits;
        if (this.segSize == 0 && !this.isPep && !this.allowOneMismatch) {
            rawHits = fastFindDnaHits(seq, qMaskBits, qMaskOffset);
        } else if (this.segSize == 0) {
            rawHits = this.allowOneMismatch
                    ? straightFindNearHits(seq, qMaskBits, qMaskOffset)
                    : straightFindHits(seq, qMaskBits, qMaskOffset);
        } else {
            rawHits = this.allowOneMismatch
                    ? segmentedFindNearHits(seq, qMaskBits, qMaskOffset)
                    : segmentedFindHits(seq, qMaskBits, qMaskOffset);
        }

        List<GfHit> filtered = new ArrayList<>();
        for (GfHit hit : rawHits) {
            int tAbs = hit.getTStart();
            // Unsigned comparison keeps positions at or beyond 2^31 in order.
            if (Integer.compareUnsigned(tAbs, absMin) >= 0
                    && Integer.compareUnsigned(tAbs, absMax) < 0) {
                filtered.add(new GfHit(hit.getQStart(), tAbs - targetStart, seq.getSize()));
            }
        }
        return filtered;
    }

    /**
     * Picks the same hit finder as findHitsInRegion and hands all hits to clumpHits. In trace mode
     * it also runs straightFindHits, only to print how many hits that finder gives.
     */
    public List<GfClump> findClumpsWithQmask(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        String traceQuery = DEBUG_QUERY_NAME.get();
        boolean traceClumps = traceQuery != null && shouldTraceClumps(traceQuery);
        boolean tracePep1160 = "Cyed0A0G0001160.v1.119".equals(seq.getName());
        List<GfHit> hitList;
        if (this.segSize == 0 && !this.isPep && !this.allowOneMismatch) {
            hitList = fastFindDnaHits(seq, qMaskBits, qMaskOffset);
            if (traceClumps) {
                int straightCount = straightFindHits(seq, qMaskBits, qMaskOffset).size();
                System.err.println("DEBUG JAVA clumpHits: fastHits=" + hitList.size()
                        + " straightHits=" + straightCount);
            }
        } else if (this.segSize == 0) {
            if (this.allowOneMismatch) {
                hitList = straightFindNearHits(seq, qMaskBits, qMaskOffset);
            } else {
                hitList = straightFindHits(seq, qMaskBits, qMaskOffset);
            }
        } else if (this.allowOneMismatch) {
            hitList = segmentedFindNearHits(seq, qMaskBits, qMaskOffset);
        } else {
            hitList = segmentedFindHits(seq, qMaskBits, qMaskOffset);
        }
        if (tracePep1160) {
            System.err.println("DEBUG JAVA pepHits: q=" + seq.getName() + " hits=" + hitList.size());
        }
        return clumpHits(hitList, this.minMatch, seq.getSize());
    }

    /**
     * Tries every query start, step 1, against the stepped target index; tiles with a rejected
     * letter are skipped before the mask check.
     */
    private List<GfHit> straightFindHits(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        List<GfHit> hitList = new ArrayList<>();
        int size = seq.getSize();
        int lastStart = size - this.tileSize;
        byte[] poly = seq.getDna();
        boolean tracePep1160 = "Cyed0A0G0001160.v1.119".equals(seq.getName());
        for (int i = 0; i <= lastStart; ++i) {
            int tile = this.isPep ? makePepTile(poly, i, this.tileSize) : makeDnaTile(poly, i, this.tileSize);
            if (tile < 0) continue;
            int listSize = this.listSizes[tile];
            if (listSize <= 0) continue;
            if (qMaskBits != null && qMaskBits.countRange(i + qMaskOffset, this.tileSize) != 0) continue;
            int[] tList = this.lists[tile];
            for (int j = 0; j < listSize; ++j) {
                GfHit hit = new GfHit(i, tList[j], size);
                hitList.add(hit);
                if (tracePep1160) {
                    System.err.println("DEBUG JAVA rawHit: q=" + i + " t=" + tList[j]
                            + " diag=" + hit.getDiagonal());
                }
            }
        }
        Collections.reverse(hitList);
        return hitList;
    }

    /**
     * For each position, the letter is swapped for the zero-valued one and the tile encoded, then
     * varVal runs through the alphabet, adding posMul (alphabetSize to the power tileSize - 1 -
     * varPos) each time. For example DNA "acg" at varPos 1 becomes "atg" = 35, and the loop visits
     * 35, 39, 43 and 47, skipping 39, the original c.
     */
    private List<GfHit> straightFindNearHits(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        List<GfHit> hitList = new ArrayList<>();
        int size = seq.getSize();
        int lastStart = size - this.tileSize;
        byte[] poly = seq.getDna();
        int alphabetSize = this.isPep ? 20 : 4;
        byte zeroChar = this.isPep ? (byte) 'A' : (byte) 't';
        int[] seqValLookup = this.isPep ? aaVal : ntLookup;
        for (int i = 0; i <= lastStart; ++i) {
            if (qMaskBits != null && qMaskBits.countRange(i + qMaskOffset, this.tileSize) != 0) continue;
            int posMul = 1;
            for (int varPos = this.tileSize - 1; varPos >= 0; --varPos) {
                // Temporarily set this position to the zero-valued letter so every variant can be reached by adding posMul.
                byte oldChar = poly[i + varPos];
                poly[i + varPos] = zeroChar;
                int tile = this.isPep ? makePepTile(poly, i, this.tileSize) : makeDnaTile(poly, i, this.tileSize);
                // Restoring before the next position keeps every later tile built from the
                // original letters, and leaves the query array as it was on return.
                poly[i + varPos] = oldChar;

                // At varPos 0 nothing is skipped, so the exact tile is looked up there, and only
                // there. A letter ntLookup or aaVal rejects also yields -1, so every substitution
                // for it is tried.
                int avoid = (varPos == 0) ? -1 : seqValLookup[oldChar & 0xff];
                if (tile >= 0) {
                    for (int varVal = 0; varVal < alphabetSize; ++varVal) {
                        if (varVal != avoid) {
                            int listSize = this.listSizes[tile];
                            if (listSize > 0) {
                                int[] tList = this.lists[tile];
                                if (tList != null) {
                                    for (int j = 0; j < listSize; ++j) {
                                        hitList.add(new GfHit(i, tList[j], size));
                                    }
                                }
                            }
                        }
                        // The tile advances even for the skipped value, so it stays equal to the
                        // encoding with varVal in place.
                        tile += posMul;
                    }
                }
                posMul *= alphabetSize;
            }
        }
        Collections.reverse(hitList);
        return hitList;
    }

    /**
     * Finds the head tile's list and keeps entries whose stored tail equals the query tail,
     * rebuilding the 32-bit target position from its two stored halves. Hits come out in query
     * order, not reversed.
     */
    private List<GfHit> segmentedFindHits(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        List<GfHit> hitList = new ArrayList<>();
        int size = seq.getSize();
        int tileTailSize = this.segSize;
        int tileHeadSize = this.tileSize - tileTailSize;
        int lastStart = size - this.tileSize;
        byte[] poly = seq.getDna();
        for (int i = 0; i <= lastStart; ++i) {
            if (qMaskBits != null && qMaskBits.countRange(i + qMaskOffset, this.tileSize) != 0) continue;
            int tileHead = this.isPep ? makePepTile(poly, i, tileHeadSize) : makeDnaTile(poly, i, tileHeadSize);
            if (tileHead < 0) continue;
            int tileTail = this.isPep ? makePepTile(poly, i + tileHeadSize, tileTailSize) : makeDnaTile(poly, i + tileHeadSize, tileTailSize);
            if (tileTail < 0) continue;
            int listSize = this.listSizes[tileHead];
            if (listSize <= 0) continue;
            short[] endList = this.endLists[tileHead];
            if (endList == null) continue;
            for (int j = 0; j < listSize; ++j) {
                int base = j * 3;
                if ((endList[base] & 0xffff) != tileTail) continue;
                int tStart = ((endList[base + 1] & 0xffff) << 16) | (endList[base + 2] & 0xffff);
                hitList.add(new GfHit(i, tStart, size));
            }
        }
        return hitList;
    }

    /**
     * Uses the same substitution scheme as straightFindNearHits, but head and tail are encoded
     * separately, each with its own multiplier. Because varPos counts down from the last letter,
     * tail positions come first. For example, with a 12-base DNA head and a 2-base tail, varPos 13
     * steps the tail by 1, varPos 12 by 4, and varPos 11 steps the head by 1.
     */
    private List<GfHit> segmentedFindNearHits(DnaSeq seq, Bits qMaskBits, int qMaskOffset) {
        List<GfHit> hitList = new ArrayList<>();
        int size = seq.getSize();
        int tileTailSize = this.segSize;
        int tileHeadSize = this.tileSize - tileTailSize;
        int lastStart = size - this.tileSize;
        byte[] poly = seq.getDna();
        int alphabetSize = this.isPep ? 20 : 4;
        byte zeroChar = this.isPep ? (byte) 'A' : (byte) 't';
        int[] seqValLookup = this.isPep ? aaVal : ntLookup;
        for (int i = 0; i <= lastStart; ++i) {
            if (qMaskBits != null && qMaskBits.countRange(i + qMaskOffset, this.tileSize) != 0) continue;
            int headPosMul = 1;
            int tailPosMul = 1;
            for (int varPos = this.tileSize - 1; varPos >= 0; --varPos) {
                boolean modTail = varPos >= tileHeadSize;
                byte oldChar = poly[i + varPos];
                poly[i + varPos] = zeroChar;
                int tileHead = this.isPep ? makePepTile(poly, i, tileHeadSize) : makeDnaTile(poly, i, tileHeadSize);
                int tileTail = this.isPep ? makePepTile(poly, i + tileHeadSize, tileTailSize) : makeDnaTile(poly, i + tileHeadSize, tileTailSize);
                poly[i + varPos] = oldChar;
                int avoid = (varPos == 0) ? -1 : seqValLookup[oldChar & 0xff];
                if (tileHead >= 0 && tileTail >= 0) {
                    for (int varVal = 0; varVal < alphabetSize; ++varVal) {
                        if (varVal != avoid) {
                            int listSize = this.listSizes[tileHead];
                            short[] endList = this.endLists[tileHead];
                            if (listSize > 0 && endList != null) {
                                for (int j = 0; j < listSize; ++j) {
                                    int base = j * 3;
                                    if ((endList[base] & 0xffff) != tileTail) continue;
                                    int tStart = ((endList[base + 1] & 0xffff) << 16) | (endList[base + 2] & 0xffff);
                                    hitList.add(new GfHit(i, tStart, size));
                                }
                            }
                        }
                        if (modTail) {
                            tileTail += tailPosMul;
                        } else {
                            tileHead += headPosMul;
                        }
                    }
                }
                if (modTail) {
                    tailPosMul *= alphabetSize;
                } else {
                    headPosMul *= alphabetSize;
                }
            }
        }
        Collections.reverse(hitList);
        return hitList;
    }

    /**
     * Puts hits into buckets of 65536 target positions, sorts each bucket by diagonal and cuts it
     * into runs whose neighbouring diagonals differ by at most maxGap. A run is kept as a clump if
     * it has at least minMatch hits. The clumps then pass through clumpNear and
     * computeQueryCoverage and are returned by descending coverage.
     */
    private List<GfClump> clumpHits(List<GfHit> hitList, int minMatch, int querySize) {
        String traceQuery = DEBUG_QUERY_NAME.get();
        boolean traceClumps = traceQuery != null && shouldTraceClumps(traceQuery);
        if (traceClumps) {
            System.err.println("DEBUG JAVA clumpHits: inputHits=" + hitList.size());
        }
        if (hitList.isEmpty()) return new ArrayList<>();
        int totalHits = 0;
        int usedHits = 0;
        int clumpCountBeforeNear = 0;
        int bucketShift = 16;
        int bucketSize = 1 << bucketShift;
        // For example, totalSeqSize 200000 gives (200000 >>> 16) + 1 = 4 buckets.
        int bucketCount = (int) ((u32(this.totalSeqSize) >>> bucketShift) + 1);
        int nearEnough = this.isPep ? 100 : GF_NEAR_ENOUGH;
        // For bucket 0 the carry boundary is 65536 - 300 = 65236 for DNA; it grows by bucketSize
        // for each bucket, empty ones included, and is a long so it cannot overflow.
        long boundary = bucketSize - (long) nearEnough;
        GfHit[] buckets = new GfHit[bucketCount];
        for (GfHit hit : hitList) {
            int bucketIdx = hit.getTStart() >>> bucketShift;
            // Hits past the last bucket are dropped.
            if (bucketIdx >= bucketCount) continue;
            // Pushing onto the head reverses arrival order; sortHitsByDiagonal restores a defined
            // order.
            hit.setNext(buckets[bucketIdx]);
            buckets[bucketIdx] = hit;
        }
        GfClump clumpHead = null;
        for (int i = 0; i < bucketCount; ++i) {
            GfHit bucket = buckets[i];
            if (bucket == null) {
                boundary += bucketSize;
                continue;
            }
            bucket = sortHitsByDiagonal(bucket);
            GfHit hit = bucket;
            while (hit != null) {
                GfClump clump = null;
                int clumpSize = 0;
                int maxT = 0;
                GfHit clumpHits = null;
                GfHit lastHit = null;
                while (hit != null) {
                    GfHit nextHit = hit.getNext();
                    // The bucket is sorted ascending, so the difference is never negative. For
                    // example, with maxGap 2, diagonals 10, 11, 13 and 20 give the run {10, 11,
                    // 13}, and 20 starts the next run.
                    if (lastHit != null && hit.getDiagonal() - lastHit.getDiagonal() > this.maxGap) {
                        break;
                    }
                    if (cmpU32(hit.getTStart(), maxT) > 0) {
                        maxT = hit.getTStart();
                    }
                    hit.setNext(clumpHits);
                    clumpHits = hit;
                    ++clumpSize;
                    ++totalHits;
                    lastHit = hit;
                    hit = nextHit;
                }
                // Clumps reaching near the bucket end are carried into the next bucket.
                if (u32(maxT) > boundary && i < bucketCount - 1) {
                    buckets[i + 1] = appendHitLists(clumpHits, buckets[i + 1]);
                } else if (clumpSize >= minMatch) {
                    clump = new GfClump();
                    clump.setHitList(clumpHits);
                    clump.setHitCount(clumpSize);
                    clump.setNext(clumpHead);
                    clumpHead = clump;
                    usedHits += clumpSize;
                    ++clumpCountBeforeNear;
                }
            }
            // The bucket's hits now all belong to clumps, were carried on, or were dropped.
            buckets[i] = null;
            boundary += bucketSize;
        }
        GfClump refinedHead = clumpNear(clumpHead, minMatch);
        List<GfClump> clumpList = toClumpList(refinedHead);
        computeQueryCoverage(clumpList);
        if (traceClumps) {
            for (GfClump clump : clumpList) {
                GfSeqSource target = clump.getTarget();
                if (target == null || target.getSeq() == null) continue;
                String targetName = target.getSeq().getName();
                int tStart = clump.getTStart();
                int tEnd = clump.getTEnd();
                int localTStart = tStart - target.getStart();
                int localTEnd = tEnd - target.getStart();
                boolean trace = false;
                if ("Aco019995.1".equals(traceQuery) && "LG22".equals(targetName)) {
                    trace = localTStart <= 6489131 && localTEnd >= 6488933;
                } else if ("Aco019995.1".equals(traceQuery) && "LG16".equals(targetName)) {
                    trace = localTStart <= 10286752 && localTEnd >= 10286356;
                } else if ("Aco006681.1".equals(traceQuery) && "LG05".equals(targetName)) {
                    trace = (localTStart <= 5387762 && localTEnd >= 5387558) ||
                            (localTStart <= 12274285 && localTEnd >= 12274070);
                } else if ("Aco018910.1".equals(traceQuery) && "LG16".equals(targetName)) {
                    trace = localTStart <= 10628574 && localTEnd >= 10628530;
                } else if ("Aco020017.1".equals(traceQuery) && "scaffold_934".equals(targetName)) {
                    trace = localTStart <= 15548 && localTEnd >= 14504;
                }
                if (trace) {
                    System.err.println("DEBUG JAVA clump: q=" + clump.getQStart() + "-" + clump.getQEnd()
                            + " tAbs=" + tStart + "-" + tEnd
                            + " tLocal=" + localTStart + "-" + localTEnd
                            + " target=" + targetName
                            + " hits=" + clump.getHitCount()
                            + " qcov=" + clump.getQueryCoverage());
                    if ("Aco006681.1".equals(traceQuery) && "LG05".equals(targetName)) {
                        int hi = 0;
                        GfHit hit = clump.getHitList();
                        while (hit != null) {
                            System.err.println("  HIT " + hi
                                    + ": q=" + hit.getQStart()
                                    + " tLocal=" + (hit.getTStart() - target.getStart())
                                    + " diag=" + hit.getDiagonal());
                            hit = hit.getNext();
                            ++hi;
                        }
                    }
                }
            }
        }
        // List.sort is stable, so clumps with equal coverage keep their order from toClumpList.
        clumpList.sort((a, b) -> b.getQueryCoverage() - a.getQueryCoverage());
        if (traceClumps) {
            System.err.println("DEBUG JAVA clumpHits: totalHits=" + totalHits
                    + " usedHits=" + usedHits
                    + " clumpCountBeforeNear=" + clumpCountBeforeNear
                    + " clumpCountAfterNear=" + clumpList.size());
        }
        return clumpList;
    }

    /**
     * Compares each pair of clumps on the same target whose query and target ranges both overlap.
     * One of them is dropped only when it scores lower by compareClumpQuality and either contains
     * the other in both ranges or has exactly the same target range. Equal quality keeps both, and
     * once clump i is dropped, its inner loop stops.
     */
    private List<GfClump> filterRedundantClumps(List<GfClump> clumps) {
        int n = clumps.size();
        if (n < 2) return clumps;

        boolean[] drop = new boolean[n];
        for (int i = 0; i < n; ++i) {
            if (drop[i]) continue;
            GfClump a = clumps.get(i);
            GfSeqSource aTarget = a.getTarget();
            if (aTarget == null) continue;
            for (int j = i + 1; j < n; ++j) {
                if (drop[j]) continue;
                GfClump b = clumps.get(j);
                GfSeqSource bTarget = b.getTarget();
                if (bTarget == null || aTarget != bTarget) continue;
                if (!rangesOverlap(a.getQStart(), a.getQEnd(), b.getQStart(), b.getQEnd())) continue;
                if (!rangesOverlap(a.getTStart(), a.getTEnd(), b.getTStart(), b.getTEnd())) continue;

                boolean aContainsB = rangeContains(a.getQStart(), a.getQEnd(), b.getQStart(), b.getQEnd())
                        && rangeContains(a.getTStart(), a.getTEnd(), b.getTStart(), b.getTEnd());
                boolean bContainsA = rangeContains(b.getQStart(), b.getQEnd(), a.getQStart(), a.getQEnd())
                        && rangeContains(b.getTStart(), b.getTEnd(), a.getTStart(), a.getTEnd());
                boolean sameTRange = a.getTStart() == b.getTStart() && a.getTEnd() == b.getTEnd();
                if (!aContainsB && !bContainsA && !sameTRange) continue;

                int cmp = compareClumpQuality(a, b);
                if (cmp > 0 && (bContainsA || sameTRange)) {
                    drop[j] = true;
                } else if (cmp < 0 && (aContainsB || sameTRange)) {
                    drop[i] = true;
                    break;
                }
            }
        }

        List<GfClump> filtered = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            if (!drop[i]) {
                filtered.add(clumps.get(i));
            }
        }
        return filtered;
    }

    /**
     * Half-open ranges: [0,10) and [10,20) do not overlap.
     */
    private static boolean rangesOverlap(int aStart, int aEnd, int bStart, int bEnd) {
        return aStart < bEnd && bStart < aEnd;
    }

    /**
     * Inclusive at both ends, so a range contains itself.
     */
    private static boolean rangeContains(int outerStart, int outerEnd, int innerStart, int innerEnd) {
        return outerStart <= innerStart && outerEnd >= innerEnd;
    }

    /**
     * Ranks by hit count, then query coverage, then query span, then query start, where a later
     * start ranks higher; a positive result means a ranks above b.
     */
    private static int compareClumpQuality(GfClump a, GfClump b) {
        int diff = a.getHitCount() - b.getHitCount();
        if (diff != 0) return diff;

        diff = a.getQueryCoverage() - b.getQueryCoverage();
        if (diff != 0) return diff;

        diff = (a.getQEnd() - a.getQStart()) - (b.getQEnd() - b.getQStart());
        if (diff != 0) return diff;

        return a.getQStart() - b.getQStart();
    }

    /**
     * Takes min and max over the hits, signed for query and unsigned for target, and extends both
     * ends by tileSize because hits record tile starts. For example hits at q 5 and 40 with
     * tileSize 11 give qStart 5 and qEnd 51.
     */
    private void findClumpBounds(GfClump clump) {
        GfHit hit = clump.getHitList();
        if (hit == null) return;
        int qStart = hit.getQStart();
        int qEnd = hit.getQStart();
        int tStart = hit.getTStart();
        int tEnd = hit.getTStart();
        hit = hit.getNext();
        while (hit != null) {
            int q = hit.getQStart();
            int t = hit.getTStart();
            if (q < qStart) qStart = q;
            if (q > qEnd) qEnd = q;
            if (cmpU32(t, tStart) < 0) tStart = t;
            if (cmpU32(t, tEnd) > 0) tEnd = t;
            hit = hit.getNext();
        }
        clump.setQStart(qStart);
        clump.setQEnd(qEnd + this.tileSize);
        clump.setTStart(tStart);
        clump.setTEnd(tEnd + this.tileSize);
    }

    /**
     * Binary search over the ascending sources for the one with start <= targetPos < end, compared
     * unsigned. For example, with [0,100) and [100,150), position 120 gives the second source and
     * 150 gives null.
     */
    public GfSeqSource findSource(int targetPos) {
        int low = 0;
        int high = this.sourceCount - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            GfSeqSource ss = this.sources[mid];
            if (cmpU32(targetPos, ss.getStart()) < 0) {
                high = mid - 1;
            } else if (cmpU32(targetPos, ss.getEnd()) < 0) {
                return ss;
            } else {
                low = mid + 1;
            }
        }
        return null;
    }

    /**
     * Sorts each clump's hits by target and cuts wherever a start lies more than nearEnough past
     * the previous one. Pieces with at least minMatch hits get bounds, then targetClump splits
     * them by source. For example, with nearEnough 300, starts 100, 350 and 700 split into {100,
     * 350} and {700}, and with minMatch 2 only the first is kept.
     */
    private GfClump clumpNear(GfClump oldClumps, int minMatch) {
        int nearEnough = this.isPep ? 100 : GF_NEAR_ENOUGH;
        GfClump newHead = null;
        GfClump clump = oldClumps;
        while (clump != null) {
            GfClump nextClump = clump.getNext();
            GfHit oldHits = clump.getHitList();
            if (oldHits == null) {
                clump = nextClump;
                continue;
            }
            oldHits = sortHitsByTarget(oldHits);
            GfHit newHits = null;
            int clumpSize = 0;
            int lastT = oldHits.getTStart();
            GfHit hit = oldHits;
            while (hit != null) {
                GfHit nextHit = hit.getNext();
                if (u32(hit.getTStart()) > u32(lastT) + nearEnough) {
                    if (clumpSize >= minMatch) {
                        GfClump newClump = new GfClump();
                        newClump.setHitList(reverseHits(newHits));
                        newClump.setHitCount(clumpSize);
                        findClumpBounds(newClump);
                        newHead = targetClump(newClump, minMatch, newHead);
                    }
                    newHits = null;
                    clumpSize = 0;
                }
                lastT = hit.getTStart();
                // Pieces are built in reverse; reverseHits restores ascending target order before
                // bounding.
                hit.setNext(newHits);
                newHits = hit;
                ++clumpSize;
                hit = nextHit;
            }
            if (clumpSize >= minMatch) {
                GfClump newClump = new GfClump();
                newClump.setHitList(reverseHits(newHits));
                newClump.setHitCount(clumpSize);
                findClumpBounds(newClump);
                newHead = targetClump(newClump, minMatch, newHead);
            }
            clump = nextClump;
        }
        return newHead;
    }

    /**
     * Copies the list out, sorts it stably and relinks it by prepending from the end, so the new
     * head has the smallest diagonal.
     */
    private GfHit sortHitsByDiagonal(GfHit head) {
        List<GfHit> hits = new ArrayList<>();
        GfHit h = head;
        while (h != null) {
            hits.add(h);
            h = h.getNext();
        }
        hits.sort(Comparator.comparingInt(GfHit::getDiagonal));
        GfHit newHead = null;
        for (int i = hits.size() - 1; i >= 0; --i) {
            GfHit hit = hits.get(i);
            hit.setNext(newHead);
            newHead = hit;
        }
        return newHead;
    }

    /**
     * Same relinking as sortHitsByDiagonal, ordered by unsigned target start.
     */
    private GfHit sortHitsByTarget(GfHit head) {
        List<GfHit> hits = new ArrayList<>();
        GfHit h = head;
        while (h != null) {
            hits.add(h);
            h = h.getNext();
        }
        hits.sort((a, b) -> cmpU32(a.getTStart(), b.getTStart()));
        GfHit newHead = null;
        for (int i = hits.size() - 1; i >= 0; --i) {
            GfHit hit = hits.get(i);
            hit.setNext(newHead);
            newHead = hit;
        }
        return newHead;
    }

    /**
     * Reverses in place by turning each next link around; returns the new head, or null for an
     * empty list.
     */
    private GfHit reverseHits(GfHit head) {
        GfHit prev = null;
        GfHit curr = head;
        while (curr != null) {
            GfHit next = curr.getNext();
            curr.setNext(prev);
            prev = curr;
            curr = next;
        }
        return prev;
    }

    /**
     * Walks first to its tail and links second after it; a null first returns second unchanged.
     */
    private GfHit appendHitLists(GfHit first, GfHit second) {
        if (first == null) return second;
        GfHit tail = first;
        while (tail.getNext() != null) {
            tail = tail.getNext();
        }
        tail.setNext(second);
        return first;
    }

    /**
     * Needs findClumpBounds to have run, since it starts from the clump's tStart. It splits the
     * hits into those inside that position's source and the rest, then repeats with the source of
     * the first leftover hit. Each part with at least minMatch hits becomes a new clump with its
     * own target, pushed onto head. Hits outside every source stop the loop and are dropped.
     */
    private GfClump targetClump(GfClump clump, int minMatch, GfClump head) {
        GfHit oldList = clump.getHitList();
        if (oldList == null) return head;
        GfSeqSource ss = findSource(clump.getTStart());
        while (oldList != null && ss != null) {
            GfHit inList = null;
            GfHit outList = null;
            int hitCount = 0;
            GfHit hit = oldList;
            while (hit != null) {
                GfHit nextHit = hit.getNext();
                if (cmpU32(hit.getTStart(), ss.getStart()) >= 0 &&
                        cmpU32(hit.getTStart(), ss.getEnd()) < 0) {
                    hit.setNext(inList);
                    inList = hit;
                    ++hitCount;
                } else {
                    hit.setNext(outList);
                    outList = hit;
                }
                hit = nextHit;
            }
            if (hitCount >= minMatch) {
                GfClump newClump = new GfClump();
                newClump.setHitList(reverseHits(inList));
                newClump.setHitCount(hitCount);
                newClump.setTarget(ss);
                findClumpBounds(newClump);
                newClump.setNext(head);
                head = newClump;
            }
            oldList = outList;
            if (oldList != null) {
                ss = findSource(oldList.getTStart());
            }
        }
        return head;
    }

    /**
     * Clears each next link so entries in the returned list no longer chain to one another.
     */
    private List<GfClump> toClumpList(GfClump head) {
        List<GfClump> list = new ArrayList<>();
        GfClump curr = head;
        while (curr != null) {
            GfClump next = curr.getNext();
            curr.setNext(null);
            list.add(curr);
            curr = next;
        }
        return list;
    }

    /**
     * Computes the length of the union of the [qStart, qStart + tileSize) intervals. For example
     * tileSize 11 with starts 0, 5 and 30 gives blocks [0,16) and [30,41), so coverage is 16 + 11
     * = 27. A hit starting exactly at blockEnd joins the current block.
     */
    private void computeQueryCoverage(List<GfClump> clumps) {
        for (GfClump clump : clumps) {
            List<GfHit> hits = new ArrayList<>();
            GfHit h = clump.getHitList();
            while (h != null) {
                hits.add(h);
                h = h.getNext();
            }
            hits.sort(Comparator.comparingInt(GfHit::getQStart));
            int qcov = 0;
            int blockStart = hits.get(0).getQStart();
            int blockEnd = blockStart + this.tileSize;
            for (GfHit hit : hits) {
                if (hit.getQStart() > blockEnd) {
                    qcov += blockEnd - blockStart;
                    blockStart = hit.getQStart();
                    blockEnd = blockStart + this.tileSize;
                } else if (hit.getQStart() + this.tileSize > blockEnd) {
                    blockEnd = hit.getQStart() + this.tileSize;
                }
            }
            qcov += blockEnd - blockStart;
            clump.setQueryCoverage(qcov);
        }
    }

    /**
     * Returns X when the codon runs past the array or holds a byte ntLookup rejects. Otherwise the
     * index is b1 * 16 + b2 * 4 + b3 with bases renumbered a, c, g, t as 0..3, in 0..63.
     */
    private static byte translateCodon(byte[] dna, int offset) {
        if (offset + 2 >= dna.length) {
            return 'X';
        }
        int b1 = ntLookup[dna[offset] & 0xff];
        int b2 = ntLookup[dna[offset + 1] & 0xff];
        int b3 = ntLookup[dna[offset + 2] & 0xff];
        if (b1 < 0 || b2 < 0 || b3 < 0) {
            return 'X';
        }
        int[] acgtOrder = {3, 1, 0, 2};
        // For example "atg" gives 0 * 16 + 3 * 4 + 2 = 14.
        int idx = (acgtOrder[b1] << 4) | (acgtOrder[b2] << 2) | acgtOrder[b3];
        byte[] codonTable = {
                'K', 'N', 'K', 'N',
                'T', 'T', 'T', 'T',
                'R', 'S', 'R', 'S',
                'I', 'I', 'M', 'I',
                'Q', 'H', 'Q', 'H',
                'P', 'P', 'P', 'P',
                'R', 'R', 'R', 'R',
                'L', 'L', 'L', 'L',
                'E', 'D', 'E', 'D',
                'A', 'A', 'A', 'A',
                'G', 'G', 'G', 'G',
                'V', 'V', 'V', 'V',
                '*', 'Y', '*', 'Y',
                'S', 'S', 'S', 'S',
                '*', 'C', 'W', 'C',
                'L', 'F', 'L', 'F'
        };
        return codonTable[idx];
    }

    /**
     * Translates the codons starting at frame; for example size 10 and frame 1 give codons at 1, 4
     * and 7. The result keeps the input's name.
     */
    private static DnaSeq translateFrameForOoc(DnaSeq seq, int frame) {
        int aaLen = Math.max(0, (seq.getSize() - frame) / 3);
        byte[] aa = new byte[aaLen];
        int out = 0;
        for (int i = frame; i + 2 < seq.getSize(); i += 3) {
            aa[out++] = translateCodon(seq.getDna(), i);
        }
        return new DnaSeq(seq.getName(), aa, out);
    }

    /**
     * makeOoc reverse-complements this copy in place, so the caller's sequence is left unchanged.
     */
    private static DnaSeq copySeq(DnaSeq seq) {
        return new DnaSeq(seq.getName(), Arrays.copyOf(seq.getDna(), seq.getSize()), seq.getSize());
    }

    /**
     * Builds a counting-only index with step equal to tileSize. It counts protein targets as
     * given, DNA on both strands, tIsDnaX in six translated frames and tIsRnaX in the three
     * forward frames. It then writes the signature, the tile size and every tile number whose
     * count reached maxPat, in ascending order and byte-reversed, which is the little-endian
     * layout applyOocMask recognises. Returns how many tiles were written.
     */
    public static int makeOoc(String outName, List<DnaSeq> seqList, int tileSize, int maxPat,
                              boolean tIsProt, boolean tIsDnaX, boolean tIsRnaX) {
        boolean dbIsPep = tIsProt || tIsDnaX || tIsRnaX;
        GenoFind gf = new GenoFind(GF_MIN_MATCH, GF_MAX_GAP, tileSize, tileSize, maxPat, dbIsPep, false);
        if (gf.segSize > 0) {
            throw new IllegalArgumentException("Don't yet know how to make ooc files for large tile sizes.");
        }
        for (DnaSeq source : seqList) {
            if (tIsDnaX || tIsRnaX) {
                DnaSeq working = copySeq(source);
                for (int isRc = 0; isRc <= 1; ++isRc) {
                    for (int frame = 0; frame < 3; ++frame) {
                        gf.countSeq(translateFrameForOoc(working, frame));
                    }
                    // RNA translation stops after the forward frames, so the reverse complement is
                    // never taken.
                    if (tIsRnaX) {
                        break;
                    }
                    working.reverseComplement();
                }
                continue;
            }
            if (tIsProt) {
                gf.countSeq(source);
                continue;
            }
            DnaSeq working = copySeq(source);
            for (int isRc = 0; isRc <= 1; ++isRc) {
                gf.countSeq(working);
                working.reverseComplement();
            }
        }
        int oocCount = 0;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outName)))) {
            out.writeInt(Integer.reverseBytes(OOC_SIG));
            out.writeInt(Integer.reverseBytes(tileSize));
            for (int i = 0; i < gf.tileSpaceSize; ++i) {
                if (gf.listSizes[i] >= maxPat) {
                    out.writeInt(Integer.reverseBytes(i));
                    ++oocCount;
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Can't open " + outName + " to write: No such file or directory", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write ooc file " + outName + ": " + e.getMessage(), e);
        }
        return oocCount;
    }

    public int getTileSize() {
        return this.tileSize;
    }

    /**
     * Returns tileSize if the constructor was given 0.
     */
    public int getStepSize() {
        return this.stepSize;
    }

    public int getMinMatch() {
        return this.minMatch;
    }

    public int getMaxGap() {
        return this.maxGap;
    }

    /**
     * Returns BIGNUM in segmented mode rather than the value passed in.
     */
    public int getMaxPat() {
        return this.maxPat;
    }

    public boolean isPep() {
        return this.isPep;
    }

    public int getTotalSeqSize() {
        return this.totalSeqSize;
    }

    public int getSourceCount() {
        return this.sourceCount;
    }

    /**
     * Returns the internal array itself, so changes to it affect findSource and targetClump.
     */
    public GfSeqSource[] getSources() {
        return this.sources;
    }

    /**
     * An index outside 0 to sourceCount - 1 throws ArrayIndexOutOfBoundsException.
     */
    public GfSeqSource getSource(int idx) {
        return this.sources[idx];
    }
}
