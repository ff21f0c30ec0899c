/*
 * Chains scattered alignment blocks into larger alignments; each block is an FfAli that pairs a
 * query (needle) range with a target (hay) range on one diagonal. ssStitch flattens a bundle's
 * block lists, sorts them by query start and fuses close same-diagonal blocks. It then loops:
 * ssFindBest picks the best-scoring chain and returns it with the unused blocks as leftovers,
 * using an explicit edge graph for fewer than ten blocks and the 2-d tree search in chainBlocks
 * for more. Each chain is cleaned up by trimming overlaps, dropping empty blocks, forcing
 * monotonic order and optional gap searches, then pushed onto the bundle, and the leftovers feed
 * the next pass until maxToReturn chains exist or a pass yields no usable chain. Blocks are scored
 * by base matches minus a stringency-dependent gap penalty; a thread-local flag, set only for the
 * duration of ssStitch, switches match scoring to amino-acid rules, and a static intron limit
 * controls optional cutting at long target gaps.
 */
package org.zenriria.blat.align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.zenriria.blat.core.DnaSeq;

/**
 * Stitch together multiple FfAli structures to form a super-alignment.
 * 
 * This is the KD-tree based algorithm for scattered alignment pieces.
 */
public class SupStitch {
    
    /**
     * Stringency codes for calcGapPenalty: FF_CDNA, FF_TIGHT and FF_LOOSE each select their own
     * formula, and every other value, FF_EXACT included, falls to the generic bit-length penalty.
     * FF_CDNA on the first pass also enables the small-middle-exon search in ssStitch.
     */
    public static final int FF_TIGHT = 0;
    public static final int FF_CDNA = 1;
    public static final int FF_LOOSE = 2;
    public static final int FF_EXACT = 3;
    
    // limit on the number of ali-s that we'll look at in any local region.
    private static final int SS_ALI_COUNT = 16;
    
    /**
     * Default maximum intron length (in target coordinates) before allowing gap to "lapse".
     */
    public static final int FF_INTRON_MAX_DEFAULT = 750000;
    
    /** Runtime-configurable maximum intron length for splitting alignment lists. */
    private static int ffIntronMax = FF_INTRON_MAX_DEFAULT;
    
    /** Enable debug output to stderr for comparing with C */
    private static boolean DEBUG = Boolean.getBoolean("jblat.supstitch.debug");
    /**
     * Compile-time switch for pair-by-pair tracing inside ffMergeClose; unlike DEBUG it is not
     * read from a system property.
     */
    private static boolean DEBUG_MERGE = false;  // Very verbose merge debugging
    
    // JBlat protein alignments are scored using protein-protein relationships, not DNA/DNA.
    // Use a ThreadLocal so repeated calls don't need to pass an explicit flag everywhere.
    private static final ThreadLocal<Boolean> SCORE_AS_PROTEIN = new ThreadLocal<>();

    /**
     * Fixed labels printed in the chainBlocks trace line for traced queries; nothing in the
     * chaining reads them.
     */
    private static final String CHAIN_LEAF_ADD = "tail";
    private static final String CHAIN_Q_ORDER = "desc";

    /**
     * Query names from the comma-separated jblat.supstitch.traceQueries property; a listed query
     * turns on per-stage stderr dumps in ssStitch, chainBlocks and forceMonotonic. Without the
     * property the set is empty and isTraceQuery is false for every name.
     */
    private static final Set<String> TRACE_CHAIN_QUERIES = parseCsvSet(cfg("traceQueries", ""));
    /**
     * These three flags are read from jblat.-prefixed properties without the supstitch segment
     * that cfg adds, and they only gate stderr traces for a fixed set of query and target names.
     */
    private static final boolean TRACE_OSA_MISMATCH = Boolean.getBoolean("jblat.traceOsaMismatch");
    private static final boolean TRACE_OSA_CHAIN_CMPS = Boolean.getBoolean("jblat.traceOsaChainComparators");
    private static final boolean TRACE_OSA_CHAIN_BLOCKS = Boolean.getBoolean("jblat.traceOsaChainBlocks");

    /**
     * Set the maximum intron length used to split FfAli chains.
     */
    public static void setIntronMax(int value) {
        // Static, so the value holds for every later call in the process. Any value other than
        // FF_INTRON_MAX_DEFAULT enables cutAtBigIntrons in ssStitch, and the value is also the
        // second threshold in calcCdnaGapPenalty.
        ffIntronMax = value;
    }

    /**
     * Reads jblat.supstitch.<key>; a missing or whitespace-only value gives defaultValue, and
     * anything else comes back trimmed.
     */
    private static String cfg(String key, String defaultValue) {
        String val = System.getProperty("jblat.supstitch." + key);
        if (val == null || val.trim().isEmpty()) return defaultValue;
        return val.trim();
    }

    /**
     * Splits on commas and trims each piece, skipping blank ones, so " a,,b " yields {a, b}. Null
     * or blank input gives an empty, modifiable set.
     */
    private static Set<String> parseCsvSet(String csv) {
        Set<String> out = new HashSet<>();
        if (csv == null || csv.isBlank()) return out;
        for (String s : csv.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    private static boolean isTraceQuery(String qName) {
        return TRACE_CHAIN_QUERIES.contains(qName);
    }

    /**
     * True only when TRACE_OSA_MISMATCH is on and the query and target names form one of the fixed
     * pairs below. ssFindBest, smallMiddleExons and forceMonotonic use it to gate extra traces,
     * never to change results.
     */
    private static boolean isOsaMismatchTraceTarget(String qName, String tName) {
        if (!TRACE_OSA_MISMATCH || qName == null || tName == null) return false;
        if (qName.equals("OsaLOC_Os05g23210.1")) {
            return tName.equals("OsaChr2") || tName.equals("OsaChr9");
        }
        if (qName.equals("OsaLOC_Os06g42900.1")) {
            return tName.equals("OsaChr4");
        }
        if (qName.equals("OsaLOC_Os07g18090.1")) {
            return tName.equals("OsaChr4") || tName.equals("OsaChr10");
        }
        if (qName.equals("OsaLOC_Os01g14730.1")) {
            return tName.equals("OsaChr2") || tName.equals("OsaChr4");
        }
        if (qName.equals("OsaLOC_Os02g26420.1")) {
            return tName.equals("OsaChr4");
        }
        return false;
    }

    /**
     * Java's List.sort (TimSort) is stable and may preserve input order on ties.
     * C BLAT's ssStitch relies on dlSort/slSort over the doubly-linked ffList, whose
     * behavior resembles quicksort (not stable). To mimic this on duplicate-tie cases,
     * we implement a simple quicksort-style unstable sort for comparators.
     */
    private static <T> void unstableQsort(List<T> list, Comparator<T> cmp) {
        if (list == null || list.size() < 2) return;
        unstableQsort(list, 0, list.size() - 1, cmp);
    }

    /**
     * Hoare-style partition around the middle element: i skips elements below the pivot, j skips
     * elements above it, and each out-of-place pair is swapped. Elements equal to the pivot stop
     * both scans and get swapped too, which is what reorders equal keys. Afterwards [lo, j] holds
     * values at or below the pivot and [i, hi] values at or above it.
     */
    private static <T> void unstableQsort(List<T> list, int lo, int hi, Comparator<T> cmp) {
        int i = lo, j = hi;
        // Worked case [3, 1, 2]: the pivot is 1, i stops at 3, j moves from 2 to 1, and the swap
        // gives [1, 3, 2] with i=1, j=0. Only the right part [3, 2] recurses, with pivot 3, and
        // its swap gives [1, 2, 3].
        T pivot = list.get(lo + ((hi - lo) >>> 1));
        while (i <= j) {
            while (cmp.compare(list.get(i), pivot) < 0) i++;
            while (cmp.compare(list.get(j), pivot) > 0) j--;
            if (i <= j) {
                // When i and j meet on one element no swap is needed, but both still step past it
                // so the loop ends.
                if (i != j) Collections.swap(list, i, j);
                i++;
                j--;
            }
        }
        // Each side recurses only if it still holds two or more elements; elements strictly
        // between j and i equal the pivot and are already in place.
        if (lo < j) unstableQsort(list, lo, j, cmp);
        if (i < hi) unstableQsort(list, i, hi, cmp);
    }
    
    /**
     * Node of the small-list graph in ssFindBest. Index 0 is a start node with no block and
     * cumScore 0. Every other node wraps one block: nodeScore is its own match score, cumScore the
     * best path score ending at it, and bestWayIn the incoming edge that achieves that score.
     */
    private static class SsNode {
        List<SsEdge> waysIn = new ArrayList<>();
        /**
         * Set to null once the block is placed in the best path, which also keeps it out of the
         * leftovers.
         */
        FfAli ff;
        SsEdge bestWayIn;
        int cumScore;
        int nodeScore;
    }
    
    /**
     * Incoming edge to a node: score is the gain of appending the node after nodeIn, already net
     * of the gap penalty; overlap is the number of query bases the two blocks share (0 or less
     * when they share none); crossover is how many of those bases the earlier block keeps.
     */
    private static class SsEdge {
        SsNode nodeIn;
        int score;
        int overlap;
        int crossover;
    }
    
    /**
     * Calculate the base gap penalty to use for connecting two blocks 
     * in cDNA alignments.
     *
     */
    public static int calcCdnaGapPenalty(int hGap, int nGap) {
        // Base cost 2, plus terms for extreme target gaps, target overlaps, query overlaps and the
        // bit lengths of the remaining gaps. Worked totals: hGap=0, nGap=0 gives 2; hGap=1000,
        // nGap=0 gives 6.
        int acc = 2;

        // Very long target gaps add a linear term: one point per 3000 bases past 400000, and one
        // more per 2000 bases past ffIntronMax, a check made only inside this branch. With the
        // default limit, hGap=500000 adds 100000/3000 = 33.
        if (hGap > 400000) {  // values taken from C code
            acc += (hGap - 400000) / 3000;
            if (hGap > ffIntronMax) {
                acc += (hGap - ffIntronMax) / 2000;
            }
        }
        if (hGap < 0) {
            // Negative target gaps (overlaps) are penalized heavily,
            // quadratically once they grow beyond a few bases.
            int absHGap = -8 * hGap;
            // A scaled overlap up to 48 (hGap down to -6) stays linear, and anything beyond is
            // squared: hGap=-2 becomes 16, while hGap=-7 gives 56, which is squared to 3136.
            if (absHGap > 48)
                absHGap = absHGap * absHGap;
            hGap = absHGap;
        }
        // Each base of query overlap costs one point, after which the query gap counts as zero for
        // the bit-length terms below.
        if (nGap < 0) {
            acc += -nGap;
            nGap = 0;
        }
        // The target gap adds half its bit length. Worked case hGap=1000, nGap=0: 2, plus 10/2 =
        // 5, minus the one-point discount for hGap above 30, gives 6.
        acc += digitsBaseTwo(hGap)/2; // rounds down
        // A nonzero query gap adds its full bit length and forgoes the discount: the overlap
        // hGap=-2 (scaled to 16) with nGap=5 gives 2 + 2 + 3 = 7.
        if (nGap != 0)
            acc += digitsBaseTwo(nGap); // digitsBaseTwo rounds down
        else if (hGap > 30)
            acc--;
        return acc;
    }
    
    /**
     * Calculate the base gap penalty to use for connecting two blocks.
     *
     */
    public static int calcGapPenalty(int hGap, int nGap, int stringency) {
        // Dispatches on stringency. Arguments are the target gap first and the query gap second; a
        // negative value means the blocks overlap on that axis.
        if (stringency == FF_CDNA) {
            return calcCdnaGapPenalty(hGap, nGap);
        } else if (stringency == FF_TIGHT) {
            return calcTightGap(hGap, nGap);
        } else if (stringency == FF_LOOSE) {
            return calcLooseGap(hGap, nGap);
        } else {
            // Generic penalty for FF_EXACT and any unknown code: a negative gap costs its absolute
            // size, a positive gap its bit length, and zero costs nothing. hGap=100, nGap=-3 gives
            // 7 + 3 = 10.
            int penalty = 0;
            if (hGap < 0)
                penalty = -hGap;
            else if (hGap > 0) {
                penalty = digitsBaseTwo(hGap);
            }
            if (nGap < 0)
                penalty += -nGap;
            else if (nGap > 0) {
                penalty += digitsBaseTwo(nGap);
            }
	    return penalty;
	}
    }
    
    /**
     * The overlap here is the part both gaps share: the smaller of the two, floored at 0, taken
     * from the raw values before negative gaps are scaled (target by 8, query by 2). The sum works
     * out to 8 + hGap + nGap - overlap. hGap=10, nGap=4 gives 8 + 6 + 0 + 4 = 18, and hGap=-1,
     * nGap=5 gives overlap 0 and 8 + 8 + 5 = 21.
     */
    private static int calcTightGap(int hGap, int nGap) {
        if (hGap == 0 && nGap == 0) return 0;
        int overlap = Math.min(hGap, nGap);
        int penalty = 8;
        if (overlap < 0) overlap = 0;
        if (hGap < 0) hGap = -8 * hGap;
        if (nGap < 0) nGap = -2 * nGap;
        penalty = penalty + (hGap - overlap) + (nGap - overlap) + overlap;
        return penalty;
    }
    
    /**
     * Same gap scaling and shared-overlap rule as calcTightGap, but each excess enters through its
     * natural log and the sum is truncated. hGap=100, nGap=0 gives 8 + (int)(ln 101 + ln 1) = 8 +
     * 4 = 12. Zero gaps on both axes cost nothing.
     */
    private static int calcLooseGap(int hGap, int nGap) {
        if (hGap == 0 && nGap == 0) return 0;
        int overlap = Math.min(hGap, nGap);
        int penalty = 8;
        if (overlap < 0) overlap = 0;
        if (hGap < 0) hGap = -8 * hGap;
        if (nGap < 0) nGap = -2 * nGap;
        penalty += (int) (Math.log(hGap - overlap + 1) + Math.log(nGap - overlap + 1));
        return penalty;
    }
    
    /**
     * Bit length of x: 0 gives 0, 1 gives 1, 16 gives 5 and 1000 gives 10. A negative int is
     * sign-extended to long before the unsigned shifts, so it counts 64.
     */
    private static int digitsBaseTwo(int x) {
        long num = x;
        int digits = 0;
        while (num != 0) {
            num = num >>> 1;
            digits++;
        }
        return digits;
    }

    /**
     * Floor of log2 for positive n: 8 gives 3, 9 gives 3 and 1 gives 0; zero and negative inputs
     * give 0.
     */
    private static int intLog2(int n) {
        if (n <= 0) return 0;
        int ll = 0;
        while (n > 1) {
            n >>= 1;
            ll++;
        }
        return ll;
    }
    
    /**
     * Score match between two sequences from given offsets up to given size.
     *
     */
    public static int dnaScoreMatch(byte[] a, int aOffset, byte[] b, int bOffset, int size) {
	// While ssStitch has flagged the current thread as protein, this routes to amino-acid scoring.
	// Block scores, crossover costs and scoreAlignment all go through here, so they change scale
	// together.
	if (Boolean.TRUE.equals(SCORE_AS_PROTEIN.get())) {
	    return aaScoreMatch(a, aOffset, b, bOffset, size);
	}
	int score = 0;
	for (int i = 0; i < size; ++i) {
	    // Positions where either base is 'n'/'N' are skipped entirely.
	    byte aa = seqByteOrZero(a, aOffset + i);
	    byte bb = seqByteOrZero(b, bOffset + i);
	    if (aa == 'n' || aa == 'N' || bb == 'n' || bb == 'N') {
		continue;
	    }
	    // Comparison is byte-exact, so 'a' against 'A' is a mismatch. Example: ACGT against ACNA
	    // scores +1 +1, skips the N, then -1, for a total of 1.
	    if (aa == bb) {
		score += 1;
	    } else {
		score -= 1;
	    }
	}
	return score;
    }

    /**
     * Simple 2-score for amino acids: 'x'/'X' scores 0, match 2, mismatch -1.
     */
    private static int aaScore2(byte a, byte b) {
	if (a == 'x' || a == 'X' || b == 'x' || b == 'X') return 0;
	if (a == b) return 2;
	return -1;
    }

    /**
     * Unlike the DNA scorer nothing is skipped; an 'X' just adds 0. MKV against MRV scores 2 - 1 +
     * 2 = 3.
     */
    private static int aaScoreMatch(byte[] a, int aOffset, byte[] b, int bOffset, int size) {
	int score = 0;
	for (int i = 0; i < size; ++i) {
	    byte aa = seqByteOrZero(a, aOffset + i);
	    byte bb = seqByteOrZero(b, bOffset + i);
	    score += aaScore2(aa, bb);
	}
	return score;
    }

    /**
     * Lets the caller choose the scorer explicitly. With isProt false it still goes through
     * dnaScoreMatch, which switches to amino-acid scoring anyway when the thread's protein flag is
     * set.
     */
    public static int bioScoreMatch(byte[] a, int aOffset, byte[] b, int bOffset, int size, boolean isProt) {
	return isProt ? aaScoreMatch(a, aOffset, b, bOffset, size) : dnaScoreMatch(a, aOffset, b, bOffset, size);
    }

    /**
     * Find crossover point between two aligned blocks.
     * This is called when blocks overlap (negative gap).
     * Returns the position within the overlap where the crossover occurs.
     */
    private static int findCrossover(FfAli left, FfAli right, int overlap, byte[] needle, byte[] hay) {
        // Try all crossover points within the overlap and keep the best scoring one.
        // n is the start of the overlap in the query.
        int crossover = 0;
        // The scan starts from crossover 0, where the right block owns the whole overlap, so score
        // begins as the right block's match over query bases n to n+overlap.
        int n = right.getNStart();
        // Target position where the left block's diagonal places query base n, assuming the
        // overlap runs up to the left block's ends. Query base n+i then lies at hCenter+i for the
        // left block and at h+i for the right one.
        int hCenter = left.getHEnd() - overlap;
        int h = right.getHStart();
        int score = dnaScoreMatch(needle, n, hay, h, overlap);
        int bestScore = score;
        
        // Debug for specific case
        boolean debug = DEBUG && overlap == 1;
        if (debug) {
            System.err.println("DEBUG findCrossover: left q" + left.getNStart() + "-" + left.getNEnd() 
                + " t" + left.getHStart() + "-" + left.getHEnd() 
                + ", right q" + right.getNStart() + "-" + right.getNEnd()
                + " t" + right.getHStart() + "-" + right.getHEnd() + ", overlap=" + overlap);
            System.err.println("  nStart=" + n + " lhStart=" + hCenter + " rhStart=" + h + " initialScore=" + score);
        }
        
        // Step i moves query base n+i from the right block to the left one, adjusting the running
        // score by the left score minus the right score. Strict > keeps the earliest of equally
        // good cut points, and the result ranges from 0 to overlap.
        for (int i = 0; i < overlap; ++i) {
            // Calculate score for left block at position (hCenter + i)
            byte nByte = seqByteOrZero(needle, n + i);
            byte leftHayByte = seqByteOrZero(hay, hCenter + i);
            byte rightHayByte = seqByteOrZero(hay, h + i);
            int leftScore = Boolean.TRUE.equals(SCORE_AS_PROTEIN.get()) ? aaScore2(leftHayByte, nByte) : dnaScore2(leftHayByte, nByte);
            int rightScore = Boolean.TRUE.equals(SCORE_AS_PROTEIN.get()) ? aaScore2(rightHayByte, nByte) : dnaScore2(rightHayByte, nByte);
            score += leftScore - rightScore;
            
            if (debug && i < 5) {
                System.err.println("  i=" + i + " n=" + (char)nByte 
                    + " lHay=" + (char)leftHayByte + " rHay=" + (char)rightHayByte
                    + " lScore=" + leftScore + " rScore=" + rightScore 
                    + " score=" + score + " bestScore=" + bestScore);
            }
            
            // Example: overlap 3, query ACG, left target ACT, right target TCG. The start score is
            // 1 (A/T -1, C +1, G +1). i=0 adds 1 - (-1) = 2 for 3, the new best, with crossover 1;
            // i=1 adds 0; i=2 adds -1 - 1 for 1. The result is 1.
            if (score > bestScore) {
                bestScore = score;
                crossover = i + 1;
                if (debug) {
                    System.err.println("  NEW BEST at i=" + i + " bestPos=" + crossover + " bestScore=" + bestScore);
                }
            }
        }
        
        if (debug) {
            System.err.println("  FINAL bestPos=" + crossover + " bestScore=" + bestScore);
        }
        // The count of overlap bases kept by the left block; the right block gives up that many
        // bases from its start, and the left block gives up overlap minus that many from its end.
        return crossover;
    }

    /**
     * Out-of-range indexes, negative or past the end, read as 0 instead of throwing, so scoring
     * windows that run off a sequence end still produce a score.
     */
    private static byte seqByteOrZero(byte[] seq, int idx) {
	if (idx < 0 || idx >= seq.length) return 0;
	return seq[idx];
    }

    /**
     * Per-base DNA score used by findCrossover, with the same rules as the dnaScoreMatch loop: N
     * on either side scores 0, equal bytes score +1 and anything else scores -1.
     */
    private static int dnaScore2(byte a, byte b) {
	if (a == 'n' || a == 'N' || b == 'n' || b == 'N') return 0;
	if (a == b) return 1;
	return -1;
    }

    /**
     * A block's own score: its query range against its target range along its diagonal, over
     * nSize() positions.
     */
    private static int scoreBlock(FfAli ff, byte[] needle, byte[] hay) {
        return dnaScoreMatch(needle, ff.getNStart(), hay, ff.getHStart(), ff.nSize());
    }
    
    /**
     * Try to stitch together a list of nearly colinear-ffAli's into a larger
     * alignment.
     *
     * @param bundle holds the query, target and the list of ffAli to stitch;
     *               the list is replaced by the stitched alignments
     * @param minScore If you can't get at least this score don't return.
     * @param stringency FF_CDNA, FF_TIGHT, FF_LOOSE, or FF_EXACT
     * @param maxToReturn maximum number of stitched alignments to return.
     */
    public static void ssStitch(SsBundle bundle, int stringency, int minScore, int maxToReturn) {
	// The previous value is kept and restored in the finally block, so a call made while the flag
	// is already set on this thread sees its own setting and leaves the outer one intact.
	Boolean prevScoreAsProtein = SCORE_AS_PROTEIN.get();
	SCORE_AS_PROTEIN.set(bundle != null && bundle.isProt());
	try {
	DnaSeq qSeq = bundle.getQSeq();
	DnaSeq genoSeq = bundle.getGenoSeq();
	boolean debugThisQuery = isTraceQuery(qSeq.getName());
	// Target names containing this fixed substring only switch on extra stderr dumps; results are
	// unaffected.
	boolean debugScaffold934 = genoSeq.getName().contains("scaffold_934");
	if (debugScaffold934) {
	    System.err.println("DEBUG Java ssStitch: Query=" + qSeq.getName() + " Target=" + genoSeq.getName());
	}

	// A null list leaves the bundle as it is.
	if (bundle.getFfList() == null) {
	    if (DEBUG) System.err.println("DEBUG ssStitch: bundle.ffList is null");
	    return;
	}
	
	// Requests above 20 are lowered to 20; lower ones pass unchanged.
	if (minScore > 20)
	    minScore = 20;  // 20 = exonScore + some reasonable intron score

	// Collect alis into a list for processing (iterate doubly-linked list left to right).
	List<FfAli> allAlis = new ArrayList<>();
	// Each bundle item holds one left-to-right FfAli chain. All chains are flattened into one
	// list, so blocks from different items compete in the same search.
	for (SsFfItem ffi = bundle.getFfList(); ffi != null; ffi = ffi.getNext()) {
	    for (FfAli ali = ffi.getFf(); ali != null; ali = ali.getRight()) {
		allAlis.add(ali);
	    }
	}
	if (DEBUG) System.err.println("DEBUG ssStitch: " + allAlis.size() + " alis collected, minScore=" + minScore);
	// With no blocks the bundle list is left as it was; the list is only cleared further down.
	if (allAlis.isEmpty())
	    return;
	byte[] needle = qSeq.getDna();
	byte[] hay = genoSeq.getDna();
	// Sort by needle start, then by haystack start
        allAlis.sort(
           (a, b) -> {
              // Ties on query start fall back to target start. ffMergeClose below relies on this
              // query-start order when it compares each block with the earlier ones.
              int nCmp = Integer.compare(a.getNStart(), b.getNStart());
              if (nCmp != 0) return nCmp;
              return Integer.compare(a.getHStart(), b.getHStart());
           }
	);
	
	// collapse together cases where query exons abut or overlap slightly
	// C: ffMergeClose() is called immediately after sorting
	if (DEBUG || debugThisQuery || debugScaffold934) {
	    System.err.println("DEBUG Java ssStitch: " + allAlis.size() + " blocks before ffMergeClose");
	}
	if (debugThisQuery) {
	    System.err.println("DEBUG Java Aco009729.1: All " + allAlis.size() + " blocks before ffMergeClose:");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		System.err.println(String.format("  [%d] q%d-%d t%d-%d size=%d", 
		    i, a.getNStart(), a.getNEnd(), a.getHStart(), a.getHEnd(), a.nSize()));
	    }
	}
	
	if (DEBUG) {
	    System.err.println("Java ssStitch: All " + allAlis.size() + " blocks BEFORE ffMergeClose:");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		int diag = a.getHStart() - a.getNStart();
		System.err.println(String.format("  [%d] q%d-%d t%d-%d diag=%d", i, a.getNStart(), a.getNEnd(), 
		    a.getHStart(), a.getHEnd(), diag));
	    }
	}
	
	// Debug: track which alis are present before ffMergeClose
	if (DEBUG) {
	    for (FfAli a : allAlis) {
		if (a.getNStart() == 772 && a.getNEnd() == 779) {
		    System.err.println("DEBUG: Found q772-779 t" + a.getHStart() + "-" + a.getHEnd() + " BEFORE ffMergeClose");
		}
	    }
	}
	// Same-diagonal blocks at most 3 query bases apart are fused. The merge edits the FfAli
	// objects in place and returns a new list holding only the survivors.
	allAlis = ffMergeClose(allAlis, needle, hay);
	if (debugScaffold934) {
	    if (DEBUG || debugThisQuery || debugScaffold934) {
	        System.err.println("DEBUG Java ssStitch: " + allAlis.size() + " blocks after ffMergeClose");
	    }
	    System.err.println("Java ssStitch: All " + allAlis.size() + " blocks AFTER ffMergeClose:");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		int diag = a.getHStart() - a.getNStart();
		System.err.println(String.format("  [%d] q%d-%d t%d-%d diag=%d", i, a.getNStart(), a.getNEnd(), 
		    a.getHStart(), a.getHEnd(), diag));
	    }
	}
	
	if (DEBUG || debugThisQuery || debugScaffold934) {
	    System.err.println("DEBUG Java ssStitch: " + allAlis.size() + " blocks after ffMergeClose");
	}
	if (DEBUG) {
	    System.err.println("Java ssStitch: All " + allAlis.size() + " blocks AFTER ffMergeClose:");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		int diag = a.getHStart() - a.getNStart();
		System.err.println(String.format("  [%d] q%d-%d t%d-%d diag=%d", i, a.getNStart(), a.getNEnd(), 
		    a.getHStart(), a.getHEnd(), diag));
	    }
	}
	if (debugThisQuery) {
	    System.err.println("DEBUG Java Aco009729.1: All " + allAlis.size() + " blocks after ffMergeClose:");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		System.err.println(String.format("  [%d] q%d-%d t%d-%d size=%d", 
		    i, a.getNStart(), a.getNEnd(), a.getHStart(), a.getHEnd(), a.nSize()));
	    }
	}
	
	// Debug: check if q772-779 survived ffMergeClose
	if (DEBUG) {
	    for (FfAli a : allAlis) {
		if (a.getNStart() == 772 && a.getNEnd() == 779) {
		    System.err.println("DEBUG: Found q772-779 t" + a.getHStart() + "-" + a.getHEnd() + " AFTER ffMergeClose");
		}
	    }
	}
	
	// Debug: print updated order after sort and ffMergeClose
	if (DEBUG) {
	    System.err.println("All blocks (after sort and ffMergeClose):");
	    for (int i = 0; i < allAlis.size(); ++i) {
		FfAli a = allAlis.get(i);
		int diag = a.getHStart() - a.getNStart();
		System.err.println("  [" + i + "] q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd() + " diag=" + diag);
	    }
	}

	// The bundle's list is rebuilt from scratch. Each accepted chain is pushed on the front, so
	// until the reversal at the end the list runs in reverse acceptance order.
	bundle.setFfList(null);
	int returnCount = 0;
	// Only the first accepted pass may run smallMiddleExons.
	boolean firstTime = true;
	
	// Find the best path.  If non-empty return it and get the leftovers to be
	// processed again.  Keep doing this until we either can't find a path that's
	// big enough to return.
	while (!allAlis.isEmpty() && returnCount < maxToReturn) {
	    if (DEBUG) System.err.println("DEBUG ssStitch loop: " + allAlis.size() + " alis remaining");
	    // Each pass hands every remaining block to ssFindBest. It returns the chosen chain linked
	    // left to right, the unused blocks as a separate linked list, and the chain's raw score;
	    // rawScore, not finalScore, is what minScore is tested against.
	    BestPathResult result = ssFindBest(allAlis, qSeq, genoSeq, stringency, needle, hay, bundle);
	    FfAli bestPath = result.bestPath;
	    FfAli leftovers = result.leftovers;
	    int rawScore = result.rawScore;
	    
	    if (DEBUG) System.err.println("DEBUG ssFindBest returned: bestPath=" + (bestPath != null) + " leftovers=" + (leftovers != null) + " rawScore=" + rawScore);
	    if (debugThisQuery && bestPath != null) {
		System.err.println("DEBUG Java Aco024526.1: bestPath after ssFindBest (loop " + returnCount + "):");
		FfAli a = bestPath;
		int idx = 0;
		while (a != null) {
		    System.err.println(String.format("  [%d] q%d-%d t%d-%d size=%d", 
			idx++, a.getNStart(), a.getNEnd(), a.getHStart(), a.getHEnd(), a.nSize()));
		    a = a.getRight();
		}
		System.err.println("  Total blocks in bestPath: " + idx);
	    }
            
	    if (bestPath == null) {
		if (DEBUG) System.err.println("DEBUG: bestPath is null, breaking");
		break;
	    }
            
	    // Blocks that overlap their left neighbour in the query are trimmed or absorbed into it
	    // before target overlaps are handled.
	    bestPath = mergeNeedleAlis(bestPath);
	    if (DEBUG || debugThisQuery) printFfAliChain("After 1st mergeNeedleAlis:", bestPath, debugThisQuery);
            
            bestPath = removeEmptyAlis(bestPath);  // We make empties with mergeNeedleAlis
	    if (DEBUG || debugThisQuery) printFfAliChain("After 1st removeEmptyAlis:", bestPath, debugThisQuery);
	    // Breaking here ends the whole stitching loop, so the leftovers from this pass are not
	    // searched again.
	    if (bestPath == null) {
		if (DEBUG || debugThisQuery) System.err.println("DEBUG: bestPath became null after removeEmptyAlis, continuing with leftovers");
		break;
	    }
            
	    // Pairs that overlap only in the target have the right block's start moved past the
	    // overlap on both axes.
	    bestPath = ffMergeHayOverlaps(bestPath);
	    if (DEBUG || debugThisQuery) printFfAliChain("After ffMergeHayOverlaps:", bestPath, debugThisQuery);
            
            bestPath = removeEmptyAlis(bestPath);  // We may make more empties with ffMergeHayOverlaps
	    if (DEBUG || debugThisQuery) printFfAliChain("After 2nd removeEmptyAlis:", bestPath, debugThisQuery);
	    if (bestPath == null) {
		if (DEBUG || debugThisQuery) System.err.println("DEBUG: bestPath became null after second removeEmptyAlis");
		break;
	    }

	    // A path that is out of order on either axis is re-chained; the result can be shorter than
	    // the input, or null.
	    bestPath = forceMonotonic(bestPath, qSeq, genoSeq, stringency);
	    if (DEBUG || debugThisQuery) printFfAliChain("After forceMonotonic:", bestPath, debugThisQuery);
	    if (bestPath == null) {
		if (DEBUG || debugThisQuery) System.err.println("DEBUG: bestPath became null after forceMonotonic");
		break;
	    }
            
	    // The gap search runs only on the first accepted chain and only for cDNA stringency. It is
	    // skipped when the bundle asks to avoid it or carries a translated frame map.
	    if (firstTime && stringency == FF_CDNA && !bundle.isAvoidFuzzyFindKludge() &&
		!bundle.hasTranslatedFrameMap()) {
		// Looks for more alignments inside every gap of at least 3 on both axes and splices them
		// in. Those new blocks can overlap their neighbours, so a second mergeNeedleAlis follows.
		bestPath = smallMiddleExons(bestPath, qSeq, genoSeq, stringency);
		// Debug: after smallMiddleExons
		if (DEBUG || debugThisQuery) printFfAliChain("After smallMiddleExons:", bestPath, debugThisQuery);
	    }

	    bestPath = mergeNeedleAlis(bestPath);
	    if (DEBUG || debugThisQuery) printFfAliChain("After 2nd mergeNeedleAlis:", bestPath, debugThisQuery);

            // Runs only after setIntronMax has changed the limit. The path is cut at its first
            // target gap longer than the limit, the tail joins the leftovers, and rawScore is
            // recomputed for what remains.
            if (ffIntronMax != FF_INTRON_MAX_DEFAULT) {
                CutAtBigIntronsResult cutResult = cutAtBigIntrons(bestPath, ffIntronMax, rawScore, stringency, leftovers, needle, hay);
                bestPath = cutResult.bestPath;
                leftovers = cutResult.leftovers;
                rawScore = cutResult.rawScore;
                if (DEBUG || debugThisQuery) {
                    printFfAliChain("After cutAtBigIntrons:", bestPath, debugThisQuery);
                    System.err.println("DEBUG: raw score after cutAtBigIntrons=" + rawScore);
                }
            }

	    // Slide intron positions (nucleotide alignments only)
	    if (!bundle.isProt()) {
		// Adjusts intron boundaries for nucleotide alignments. Its return value is not used, so
		// any change comes through the linked blocks themselves.
		FuzzyFind.slideIntrons(bestPath, needle, hay);
		if (DEBUG || debugThisQuery) printFfAliChain("After slideIntrons:", bestPath, debugThisQuery);
	    }

            bestPath = removeEmptyAlis(bestPath);  // We may have introduced some new empties
	    if (DEBUG || debugThisQuery) printFfAliChain("After 3rd removeEmptyAlis (FINAL):", bestPath, debugThisQuery);

	    // Debug: final result
	    int finalScore = scoreAlignment(bestPath, stringency, needle, hay);
	    if (DEBUG || debugThisQuery) System.err.println("DEBUG: raw score=" + rawScore + " final score=" + finalScore + " minScore=" + minScore);

	    // The first chain below minScore ends the loop: it is not added, and the remaining
	    // leftovers are not tried.
	    if (rawScore < minScore) {
		// The alignment is really too small.
		if (DEBUG || debugThisQuery) System.err.println("DEBUG: score too low, breaking");
		break;
	    }
            
	    // Pushed on the front of the bundle's list with rawScore as its score.
	    SsFfItem ffi = new SsFfItem();
	    ffi.setFf(bestPath);
	    ffi.setScore(rawScore);
	    ffi.setNext(bundle.getFfList());
	    bundle.setFfList(ffi);
	    returnCount++;

	    if (DEBUG || debugThisQuery) System.err.println("DEBUG: added bestPath, returnCount=" + returnCount);

	    firstTime = false;
	    // The leftovers become the next pass's input as they are linked, without the sort and
	    // merge applied on the first pass.
	    allAlis = ffAliToList(leftovers);
	}
        
	// Flip back so that high scoring item is first
	SsFfItem newList = null;
	// In-place reversal of the singly linked item list: chains accepted as A then B are stored as
	// B, A and come out as A, B.
	for (SsFfItem item = bundle.getFfList(); item != null; ) {
	    SsFfItem next = item.getNext();
	    item.setNext(newList);
	    newList = item;
	    item = next;
	}
	bundle.setFfList(newList);
	} finally {
	    // Restores the thread's flag whether the method returned normally, broke out early or
	    // threw. remove() is used when there was no earlier value, so nothing lingers on the
	    // thread.
	    if (prevScoreAsProtein == null) SCORE_AS_PROTEIN.remove();
	    else SCORE_AS_PROTEIN.set(prevScoreAsProtein);
	}
    }

    /**
     * Chaining copy of one block: query range, target range (possibly shifted, or mapped to
     * genomic coordinates for translated searches), match score, and the FfAli it came from, which
     * is where crossover scoring reads sequence positions. totalScore and bestPred hold DP state
     * for buildChainFromAnchor and buildOptimalChain; the tree search keeps its state on KdLeaf.
     */
    private static class CBlock {
	int qStart;
	int qEnd;
	int tStart; // Actually hStart in C
	int tEnd;   // Actually hEnd in C
	int score;
	FfAli data;
	CBlock next; // C-like linked list structure
	
	double totalScore;  // Match C structure
	CBlock bestPred;    // Match C structure
	boolean hit;
    }
    
    /**
     * A chain's blocks, ordered from first to last, and its score: block scores minus connection
     * costs.
     */
    private static class Chain {
	List<CBlock> blockList = new ArrayList<>();
	double score;
	Chain next;
    }
    
    /**
     * bestPath and leftovers are heads of two separate left-to-right linked lists, and either may
     * be null. rawScore is the search's own score for bestPath.
     */
    private static class BestPathResult {
        final FfAli bestPath;
        final FfAli leftovers;
        final int rawScore;
        
        BestPathResult(FfAli bestPath, FfAli leftovers, int rawScore) {
            this.bestPath = bestPath;
            this.leftovers = leftovers;
            this.rawScore = rawScore;
        }
    }
    
    /**
     * Both gaps are floored at 0 before pricing, so overlapping blocks pay nothing here for the
     * overlap itself; ssConnectCost charges that separately. The arguments swap order because
     * calcGapPenalty takes the target gap first.
     */
    private static int ssGapCost(int dq, int dt, int stringency) {
	int nGap = dq;
	int hGap = dt;
	if (hGap < 0) hGap = 0;
	if (nGap < 0) nGap = 0;
	return calcGapPenalty(hGap, nGap, stringency);
    }
    
    /**
     * Cost of putting b right after a in a chain; overlap is the size of the more negative of the
     * two gaps. If that overlap is shorter than both blocks, it is split at findCrossover's best
     * point and the cost is what each block gives up there. Otherwise both blocks' full scores are
     * charged. The remaining gaps are priced by ssGapCost.
     */
    private static int ssConnectCost(CBlock a, CBlock b, int stringency, byte[] needle, byte[] hay) {
	int overlapAdjustment = 0;
	int dq = b.qStart - a.qEnd;
	int dt = b.tStart - a.tEnd;
	int overlap = -Math.min(dq, dt);
	// DEBUG: log diagonal shift between consecutive blocks
	int diagShift = Math.abs((b.tStart - b.qStart) - (a.tStart - a.qStart));
	boolean debugThis = DEBUG && (diagShift > 500 || (a.qStart == 203 && b.qStart == 359));
	if (overlap > 0) {
	    int aSize = a.qEnd - a.qStart;
	    int bSize = b.qEnd - b.qStart;
	    // The split applies only while each block keeps at least one base outside the overlap.
	    if (overlap < bSize && overlap < aSize) {
		int crossover = 0;
		// Compute crossover using BOTH blocks with diagonal alignment
		if (a.data != null && b.data != null) {
		    crossover = findCrossover(a.data, b.data, overlap, needle, hay);
		}
		// remain is how many overlap bases a gives up at its end; crossover is how many b gives up
		// at its start.
		int remain = overlap - crossover;
		// If no ff data, crossover stays 0 - can't compute scores  
		int aLoss = 0;
		int bLoss = 0;
		if (remain > 0 && a.data != null) {
		    aLoss = dnaScoreMatch(needle, a.data.getNEnd() - remain, hay, a.data.getHEnd() - remain, remain);
		}
		if (crossover > 0 && b.data != null) {
		    bLoss = dnaScoreMatch(needle, b.data.getNStart(), hay, b.data.getHStart(), crossover);
		}
		overlapAdjustment = aLoss + bLoss;
		// The overlap is subtracted from both gaps, and ssGapCost floors negatives at 0. Example
		// dq=-5, dt=20: overlap 5, the gaps become -10 and 15, and they are priced as target 15
		// and query 0.
		dq -= overlap;
		dt -= overlap;
	    } else {
		overlapAdjustment = a.score + b.score;
	    }
	}
	int gapCost = ssGapCost(dq, dt, stringency);
	int totalCost = overlapAdjustment + gapCost;
	if (debugThis) {
	    System.err.println(String.format(
	        "JAVA ssConnectCost: a[q%d-%d t%d-%d diag=%d] -> b[q%d-%d t%d-%d diag=%d], diagShift=%d, dq=%d dt=%d overlap=%d gapCost=%d totalCost=%d",
	        a.qStart, a.qEnd, a.tStart, a.tEnd, (a.tStart - a.qStart),
	        b.qStart, b.qEnd, b.tStart, b.tEnd, (b.tStart - b.qStart),
	        diagShift, dq, dt, overlap, gapCost, totalCost));
	}
	return totalCost;
    }

    /**
     * Orders leaves by target start. List.sort is stable, so leaves with equal target starts keep
     * their incoming order.
     */
    private static void unstableSortByTStart(List<KdLeaf> list) {
	if (list.size() < 2) return;
	// Ascending by tStart
	list.sort((a, b) -> Integer.compare(a.cb.tStart, b.cb.tStart));
    }

    /**
     * Sorts ascending by qStart, then tStart, then tEnd. Entries equal on all three keys end up
     * in an order that depends on the pivot choices.
     */
    private static void unstableSortByQStart(List<KdLeaf> list) {
	// Example: (q5,t9), (q5,t3), (q1,t7) sorts to (q1,t7), (q5,t3), (q5,t9).
	if (list.size() < 2) return;
	// ASCENDING order: index [0] = block with lowest qStart, index [n-1] = highest qStart.
	// Tie-breakers (tStart, then tEnd) are ascending too.
	unstableQsort(list, (a, b) -> {
	    // Natural ascending order
	    int c = Integer.compare(a.cb.qStart, b.cb.qStart);
	    if (c != 0) return c;
	    c = Integer.compare(a.cb.tStart, b.cb.tStart);
	    if (c != 0) return c;
	    return Integer.compare(a.cb.tEnd, b.cb.tEnd);
	});
    }

    /**
     * Chains blocks using a 2-d tree over query and target starts. Blocks are visited in
     * target-start order; each finds its best predecessor through bestPredecessor and then pushes
     * its own total into the tree for later blocks. Chains are then peeled from the highest totals
     * back along the predecessor links, with each block used once, rescored with ssConnectCost and
     * sorted best-first. tMin appears only in trace output.
     */
    private static List<Chain> chainBlocks(List<CBlock> blocks, int stringency, byte[] needle, byte[] hay,
	    String qName, String tName, int tMin) {
	if (blocks.isEmpty()) return new ArrayList<>();
	
	boolean traceQuery = qName != null && isTraceQuery(qName);

	if (DEBUG) {
	    System.err.println("DEBUG chainBlocks: input blocks (" + blocks.size() + " blocks):");
	    for (int i = 0; i < blocks.size(); ++i) {
		CBlock b = blocks.get(i);
		int diag = b.tStart - b.qStart;
		System.err.println("  [" + i + "] q" + b.qStart + "-" + b.qEnd + " t" + b.tStart + "-" + b.tEnd + " diag=" + diag + " score=" + b.score);
	    }
	}

	// Create Leaf list
	List<KdLeaf> leafList = new ArrayList<>();
	for (CBlock b : blocks) {
	    leafList.add(new KdLeaf(b));
	}
	
	// This sets the DP's visiting order. A predecessor must start strictly earlier in the target,
	// so every valid candidate has been visited, and holds its final totalScore, before the block
	// that searches for it.
	unstableSortByTStart(leafList);
	if (TRACE_OSA_CHAIN_CMPS && "OsaLOC_Os05g23210.1".equals(qName)
		&& "OsaChr9".equals(tName) && blocks.size() >= 450) {
	    for (int i = 0; i < Math.min(32, leafList.size()); ++i) {
		KdLeaf lf = leafList.get(i);
		System.err.println("DEBUG JAVA Osa05 leafList[" + i + "]: q" + lf.cb.qStart + "-" + lf.cb.qEnd
			+ " t" + lf.cb.tStart + "-" + lf.cb.tEnd + " score=" + lf.cb.score);
	    }
	}

	// The Q list is sorted ascending by qStart; the T list keeps the ascending tStart order.
	// This affects how blocks with identical values are ordered in the tree!
	List<KdLeaf> qSortedList = new ArrayList<>(leafList);
	List<KdLeaf> tSortedList = new ArrayList<>(leafList);
	
	// Unstable to mimic dlSort/slSort comparator tie patterns
	unstableSortByQStart(qSortedList);
	if (TRACE_OSA_CHAIN_CMPS && "OsaLOC_Os05g23210.1".equals(qName)
		&& "OsaChr9".equals(tName) && blocks.size() >= 450) {
	    for (int i = 0; i < Math.min(32, qSortedList.size()); ++i) {
		KdLeaf lf = qSortedList.get(i);
		System.err.println("DEBUG JAVA Osa05 qSorted[" + i + "]: q" + lf.cb.qStart + "-" + lf.cb.qEnd
			+ " t" + lf.cb.tStart + "-" + lf.cb.tEnd + " score=" + lf.cb.score);
	    }
	    for (int i = 0; i < Math.min(32, tSortedList.size()); ++i) {
		KdLeaf lf = tSortedList.get(i);
		System.err.println("DEBUG JAVA Osa05 tSorted[" + i + "]: q" + lf.cb.qStart + "-" + lf.cb.qEnd
			+ " t" + lf.cb.tStart + "-" + lf.cb.tEnd + " score=" + lf.cb.score);
	    }
	}
	
	if (DEBUG && qSortedList.size() == 16) {
	    System.err.println("DEBUG Java qSortedList (ASCENDING order to match C's dlSort) - ALL 16 elements:");
	    for (int i = 0; i < qSortedList.size(); ++i) {
		KdLeaf leaf = qSortedList.get(i);
		System.err.println("  [" + i + "] q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd + " score=" + leaf.cb.score);
	    }
	    System.err.println("DEBUG Java tSortedList (ASCENDING order to match C's slSort) - ALL 16 elements:");
	    for (int i = 0; i < tSortedList.size(); ++i) {
		KdLeaf leaf = tSortedList.get(i);
		System.err.println("  [" + i + "] q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd + " score=" + leaf.cb.score);
	    }
	}
	
	// Build Kd-tree from pre-sorted lists, splitting first on the Q dimension
	KdBranch root = kdTreeFromSortedLists(qSortedList, tSortedList, 0, leafList.size(), 0);
	KdTree tree = new KdTree(root);
	
	// Reset hit flags
	for (KdLeaf leaf : leafList) {
	    // The flags must be cleared here because peeling below reads hit as "already placed in a
	    // chain".
	    leaf.hit = false;
	}
	
	if (DEBUG) System.err.println("DEBUG: Tree built, root.maxScore=" + root.maxScore + " (should be 0!)");

	// Process blocks in tStart order; find each block's best predecessor and
	// update the tree scores immediately, which affects later predecessor searches.
	for (KdLeaf lonely : leafList) {
	    // noBest starts at 0 with no predecessor, so only a link scoring above 0 can be returned,
	    // and the update below also needs it to beat the block's standalone total, its own score.
	    // Example: predecessor total 50, own score 30 and connection cost 12 give 68, which beats
	    // 30, so totalScore becomes 68.
	    PredScore noBest = new PredScore(0.0, null);
	    PredScore bestScore = bestPredecessor(lonely, stringency, needle, hay, 0, tree.root, noBest);
	    // Whether or not a predecessor was found, the block's total is pushed into the tree next,
	    // so the branch maxima used for pruning cover every visited block.
	    if (bestScore.score > lonely.totalScore) {
		lonely.totalScore = bestScore.score;
		lonely.bestPred = bestScore.pred;
		if (DEBUG && (lonely.cb.qStart == 1347 || lonely.cb.qStart == 359 || lonely.cb.qStart == 1086 || lonely.cb.qStart == 1521 || lonely.cb.qStart == 1560)) {
		    if (bestScore.pred != null && bestScore.pred.leaf != null) {
			System.err.println("DEBUG findBestPred: q" + lonely.cb.qStart + "-" + lonely.cb.qEnd + " found bestPred q" + bestScore.pred.leaf.cb.qStart + "-" + bestScore.pred.leaf.cb.qEnd + ", totalScore " + (int)lonely.totalScore);
		    }
		}
	    }
	    
	    // Propagate totalScore into the tree's branch maxima
	    updateScoresOnWay(tree.root, 0, lonely);
	}

	boolean debugThis = false;
	if (DEBUG) {
	    System.err.println("DEBUG chainBlocks DP results:");
	    for (int i = 0; i < leafList.size(); ++i) {
		KdLeaf leaf = leafList.get(i);
		CBlock b = leaf.cb;
		int diag = b.tStart - b.qStart;
		int predIdx = -1;
		if (leaf.bestPred != null && leaf.bestPred.leaf != null) {
		    predIdx = leafList.indexOf(leaf.bestPred.leaf);
		}
		System.err.println("  [" + i + "] q" + b.qStart + "-" + b.qEnd + " t" + b.tStart + "-" + b.tEnd + " diag=" + diag + " score=" + b.score + " total=" + (int)leaf.totalScore + " pred=" + predIdx);
	    }
	}

	// Sort blocks by totalScore, then peel chains starting from the highest scoring ends
	List<KdLeaf> sortedByScore = new ArrayList<>(leafList);
	// Highest total first. List.sort is stable, so equal totals keep target-start order.
	sortedByScore.sort((a, b) -> Double.compare(b.totalScore, a.totalScore));
	if (TRACE_OSA_CHAIN_CMPS && "OsaLOC_Os05g23210.1".equals(qName)
		&& "OsaChr9".equals(tName) && blocks.size() >= 450) {
	    for (KdLeaf lf : leafList) {
		CBlock cb = lf.cb;
		boolean focus =
		    (cb.qStart == 1530 && cb.qEnd >= 2250 && cb.qEnd <= 2258)
		    || (cb.qStart == 3174 && cb.qEnd >= 3474 && cb.qEnd <= 3475)
		    || (cb.qStart == 3555 && cb.qEnd == 3813)
		    || (cb.qStart == 3972 && cb.qEnd == 4242)
		    || (cb.qStart == 4296 && cb.qEnd == 4355)
		    || (cb.qStart == 4355 && cb.qEnd == 4430)
		    || (cb.qStart == 4436 && cb.qEnd == 4453)
		    || (cb.qStart == 4453 && cb.qEnd == 4552);
		if (!focus) continue;
		String pred = "none";
		if (lf.bestPred != null && lf.bestPred.leaf != null) {
		    CBlock pb = lf.bestPred.leaf.cb;
		    pred = "q" + pb.qStart + "-" + pb.qEnd + " t" + pb.tStart + "-" + pb.tEnd;
		}
		System.err.println("DEBUG JAVA Osa05 focusDP: q" + cb.qStart + "-" + cb.qEnd
		    + " t" + cb.tStart + "-" + cb.tEnd
		    + " score=" + cb.score + " total=" + (int) lf.totalScore + " pred=" + pred);
	    }
	    for (int i = 0; i < Math.min(32, sortedByScore.size()); ++i) {
		KdLeaf lf = sortedByScore.get(i);
		System.err.println("DEBUG JAVA Osa05 sortedByTotal[" + i + "]: q" + lf.cb.qStart + "-" + lf.cb.qEnd
			+ " t" + lf.cb.tStart + "-" + lf.cb.tEnd + " total=" + (int) lf.totalScore);
	    }
	}
	List<Chain> chainList = new ArrayList<>();
	
	if (DEBUG) {
	    for (int i = 0; i < sortedByScore.size(); ++i) {
		KdLeaf leaf = sortedByScore.get(i);
		int idx = leafList.indexOf(leaf);
		System.err.println("  rank " + i + ": block[" + idx + "] totalScore=" + (int)leaf.totalScore);
	    }
	}
	
	// Peel chains from highest scoring blocks
	for (KdLeaf leaf : sortedByScore) {
	    if (DEBUG) {
		int idx = leafList.indexOf(leaf);
		System.err.println("DEBUG peelChains: Processing block[" + idx + "] q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + 
		    " totalScore=" + (int)leaf.totalScore + " hit=" + leaf.hit);
	    }
	    // A block already claimed by an earlier, higher-scoring chain starts no chain of its own.
	    if (!leaf.hit) {
		// Start peeling a new chain
		Chain chain = new Chain();
		chainList.add(chain);
		if (DEBUG) System.err.println("  Creating chain " + (chainList.size()-1) + " starting from this block");
		KdLeaf lf = leaf;
		// Add blocks to chain until we hit a predecessor that's already used
		while (true) {
			lf.hit = true;
			chain.blockList.add(0, lf.cb); // Add to front to maintain sorted order
			if (DEBUG) {
				int idx = leafList.indexOf(lf);
				System.err.println("    Added block[" + idx + "] q" + lf.cb.qStart + "-" + lf.cb.qEnd + " to chain");
			}
			// Move to next predecessor
			if (lf.bestPred == null) {
				// No more predecessors, chain ends here
				if (DEBUG) System.err.println("    Chain ends (no more predecessors)");
				break;
			}
			// bestPred is the predecessor's tree node, and its leaf field is the predecessor
			// block.
			KdLeaf predLeaf = lf.bestPred.leaf;
			if (predLeaf == null || predLeaf.hit) {
				// Predecessor already hit, chain ends here
				if (DEBUG) System.err.println("    Chain ends (predecessor " + (predLeaf == null ? "null" : "already hit") + ")");
				break;
			}
			// Continue chain with next predecessor
			lf = predLeaf;
		}
	    } else {
		if (DEBUG) System.err.println("  Skipping (already hit)");
	    }
	}
	
	// Calculate chain scores
	for (Chain chain : chainList) {
	    // Scores are recomputed from the blocks: each block's score minus ssConnectCost to the
	    // block before it. A chain cut short during peeling therefore scores less than its end
	    // block's totalScore. Example: blocks scoring 40 and 30 joined at cost 6 give 64.
	    chain.score = 0;
	    CBlock lastBlock = null;
	    for (CBlock b : chain.blockList) {
		chain.score += b.score;
		if (lastBlock != null) {
		    chain.score -= ssConnectCost(lastBlock, b, stringency, needle, hay);
		}
		lastBlock = b;
	    }
	}
        
        // Sort chains by score (descending)
        chainList.sort((a, b) -> Double.compare(b.score, a.score));
	if (TRACE_OSA_CHAIN_CMPS && "OsaLOC_Os05g23210.1".equals(qName)
		&& "OsaChr9".equals(tName) && blocks.size() >= 450) {
	    for (int i = 0; i < Math.min(20, chainList.size()); ++i) {
		Chain c = chainList.get(i);
		if (c.blockList.isEmpty()) continue;
		CBlock first = c.blockList.get(0);
		CBlock last = c.blockList.get(c.blockList.size() - 1);
		System.err.println("DEBUG JAVA Osa05 chain[" + i + "]: score=" + (int) c.score
			+ " blocks=" + c.blockList.size()
			+ " q" + first.qStart + "-" + last.qEnd
			+ " tLocal=" + first.tStart + "-" + last.tEnd
			+ " tAbs=" + (first.tStart + tMin) + "-" + (last.tEnd + tMin)
			+ " tMin=" + tMin);
		if (TRACE_OSA_CHAIN_BLOCKS && i < 4) {
		    for (int bi = 0; bi < c.blockList.size(); ++bi) {
			CBlock cb = c.blockList.get(bi);
			System.err.println("    block[" + bi + "]: q" + cb.qStart + "-" + cb.qEnd
				+ " tLocal=" + cb.tStart + "-" + cb.tEnd
				+ " tAbs=" + (cb.tStart + tMin) + "-" + (cb.tEnd + tMin)
				+ " score=" + cb.score);
		    }
		}
	    }
	}
        
	if (traceQuery) {
	    int tieCount = 0;
	    double topScore = 0.0;
	    if (!chainList.isEmpty()) {
		topScore = chainList.get(0).score;
		tieCount = 1;
		for (int i = 1; i < chainList.size(); ++i) {
		    if (Double.compare(chainList.get(i).score, topScore) == 0) tieCount++;
		    else break;
		}
	    }
	    System.err.println(String.format(
		"DEBUG JAVA chainCfg q=%s t=%s blocks=%d tMin=%d leafAdd=%s qSortOrder=%s topScore=%.0f tieCount=%d",
		qName, tName, blocks.size(), tMin, CHAIN_LEAF_ADD, CHAIN_Q_ORDER, topScore, tieCount));
	    if (!chainList.isEmpty() && !chainList.get(0).blockList.isEmpty()) {
		Chain top = chainList.get(0);
		CBlock first = top.blockList.get(0);
		CBlock last = top.blockList.get(top.blockList.size() - 1);
		System.err.println(String.format("  topChain score=%.0f blocks=%d q%d-%d tAbs=%d-%d",
		    top.score, top.blockList.size(), first.qStart, last.qEnd,
		    first.tStart + tMin, last.tEnd + tMin));
	    }
	}

	if (DEBUG) {
	    System.err.println("DEBUG chainBlocks: " + chainList.size() + " chains");
	    for (int i = 0; i < chainList.size(); ++i) {
		Chain c = chainList.get(i);
		if (!c.blockList.isEmpty()) {
		    CBlock first = c.blockList.get(0);
		    CBlock last = c.blockList.get(c.blockList.size()-1);
		    System.err.println("  Chain " + i + ": " + c.blockList.size() + " blocks, q" + first.qStart + "-" + last.qEnd + ", score=" + c.score);
		}
	    }
	}
	
	// Returned best-first by the recomputed score, with ties kept in peel order by the stable
	// sort; ssFindBestBig takes index 0.
	return chainList;
    }

    /**
     * Chains through a given anchor with a plain quadratic DP instead of the tree. Blocks are
     * sorted by target start. A block may follow any earlier one that starts strictly before it on
     * both axes, ends no later on both and leaves a target gap of at most 50000. Every block's
     * totalScore and bestPred are overwritten, and an out-of-range anchor index returns null.
     */
    private static Chain buildChainFromAnchor(List<CBlock> blocks, int anchorIdx, int stringency, byte[] needle, byte[] hay) {
        if (anchorIdx >= blocks.size()) return null;
        CBlock anchor = blocks.get(anchorIdx);
        List<CBlock> sortedBlocks = new ArrayList<>(blocks);
        sortedBlocks.sort(Comparator.comparingInt(b -> b.tStart));
        
        int anchorSortedIdx = sortedBlocks.indexOf(anchor);
        
        // Initialize DP for all blocks
        for (CBlock b : sortedBlocks) {
            b.totalScore = b.score;
            b.bestPred = null;
        }
        
        // Run DP on all blocks (predecessors to anchor will be computed)
        for (int i = 0; i < sortedBlocks.size(); ++i) {
            CBlock cur = sortedBlocks.get(i);
            double bestScore = cur.totalScore;
            CBlock bestPred = null;
            
            // Check all previous blocks (simplified - no tree)
            for (int j = 0; j < i; ++j) {
                CBlock pred = sortedBlocks.get(j);
                if (pred.qStart < cur.qStart && pred.qEnd <= cur.qEnd &&
                    pred.tStart < cur.tStart && pred.tEnd <= cur.tEnd) {
                    int dq = cur.qStart - pred.qEnd;
                    int dt = cur.tStart - pred.tEnd;
                    // A target gap above 50000 rules the link out entirely rather than just making
                    // it costly.
                    if (dt > 50000) continue;
                    
                    int overlap = -Math.min(dq, dt);
                    double connectCost = 0;
                    
                    if (overlap > 0) {
                        int aSize = pred.qEnd - pred.qStart;
                        int bSize = cur.qEnd - cur.qStart;
                        if (overlap < bSize && overlap < aSize) {
                            int crossover = 0;
                            if (pred.data != null && cur.data != null) {
                                crossover = findCrossover(pred.data, cur.data, overlap, needle, hay);
                            }
                            int remain = overlap - crossover;
                            int aLoss = 0;
                            int bLoss = 0;
                            if (remain > 0 && pred.data != null) {
                                int nStart = pred.qEnd - remain;
                                int hStart = pred.tEnd - remain;
                                if (nStart >= 0 && hStart >= 0) {
                                    aLoss = dnaScoreMatch(needle, nStart, hay, hStart, remain);
                                }
                            }
                            if (crossover > 0 && cur.data != null) {
                                bLoss = dnaScoreMatch(needle, cur.qStart, hay, cur.tStart, crossover);
                            }
                            connectCost = aLoss + bLoss;
                            // Here the overlap is added back, which zeroes the overlapping axis
                            // and widens the other: dq=-5, dt=20 becomes 0 and 25.
                            dq = Math.max(0, dq + overlap);
                            dt = Math.max(0, dt + overlap);
                        } else {
                            connectCost = pred.score + cur.score;
                        }
                    }
                    // calcGapPenalty takes the target gap first; any crossover losses are added on
                    // top.
                    connectCost += calcGapPenalty(dt, dq, stringency);
                    
                    double score = pred.totalScore + cur.score - connectCost;
                    if (score > bestScore) {
                        bestScore = score;
                        bestPred = pred;
                    }
                }
            }
            cur.totalScore = bestScore;
            cur.bestPred = bestPred;
        }
        
        // Find end: block with highest DP score reachable from anchor
        CBlock bestEnd = null;
        double bestScore = 0;
        // bestPred always points to an earlier block in target order, so only the anchor and the
        // blocks after it can have the anchor on their trail.
        for (int i = anchorSortedIdx; i < sortedBlocks.size(); ++i) {
            CBlock b = sortedBlocks.get(i);
            boolean hasAnchor = false;
            CBlock cur = b;
            while (cur != null) {
                if (cur == anchor) {
                    hasAnchor = true;
                    break;
                }
                cur = cur.bestPred;
            }
            if (hasAnchor && b.totalScore > bestScore) {
                bestScore = b.totalScore;
                bestEnd = b;
            }
        }
        
        // If no block on the anchor's trail scores above 0, the chain is the anchor's own trail.
        if (bestEnd == null) bestEnd = anchor;
        
        // Build chain by following bestPred back from bestEnd
        Chain chain = new Chain();
        CBlock cur = bestEnd;
        while (cur != null) {
            chain.blockList.add(0, cur);
            cur = cur.bestPred;
        }
        
        // Calculate chain score
        chain.score = 0;
        CBlock last = null;
        for (CBlock b : chain.blockList) {
            // The returned score prices each link with calcGapPenalty on the raw gaps only,
            // without the crossover losses used during the DP.
            chain.score += b.score;
            if (last != null) {
                int dt = b.tStart - last.tEnd;
                int dq = b.qStart - last.qEnd;
                chain.score -= calcGapPenalty(dt, dq, stringency);
            }
            last = b;
        }
        return chain;
    }

    /**
     * Same DP as buildChainFromAnchor, over the window [startIdx, endIdx) of blocks taken in list
     * order without sorting. The chain ends at the block with the highest total above 0, and if
     * none is above 0 the result is null.
     */
    private static Chain buildOptimalChain(List<CBlock> blocks, int startIdx, int endIdx, int stringency, byte[] needle, byte[] hay) {
        if (startIdx >= endIdx) return null;
        // subList is a view, so the DP state is written onto the caller's blocks.
        List<CBlock> subBlocks = blocks.subList(startIdx, endIdx);
        if (subBlocks.isEmpty()) return null;
        
        // Initialize DP
        for (CBlock b : subBlocks) {
            b.totalScore = b.score;
            b.bestPred = null;
        }
        
        // Run DP on sub-problem
        for (int i = 0; i < subBlocks.size(); ++i) {
            CBlock cur = subBlocks.get(i);
            double bestScore = cur.score; // Score starting at this block
            CBlock bestPred = null;
            
            for (int j = 0; j < i; ++j) {
                CBlock pred = subBlocks.get(j);
                if (pred.qStart < cur.qStart && pred.qEnd <= cur.qEnd &&
                    pred.tStart < cur.tStart && pred.tEnd <= cur.tEnd) {
                    
                    int dq = cur.qStart - pred.qEnd;
                    int dt = cur.tStart - pred.tEnd;
                    if (dt > 50000) continue;
                    int overlap = -Math.min(dq, dt);
                    double connectCost = 0;
                    
                    if (overlap > 0) {
                        int aSize = pred.qEnd - pred.qStart;
                        int bSize = cur.qEnd - cur.qStart;
                        if (overlap < bSize && overlap < aSize) {
                            int crossover = 0;
                            if (pred.data != null && cur.data != null) {
                                crossover = findCrossover(pred.data, cur.data, overlap, needle, hay);
                            }
                            int remain = overlap - crossover;
                            int aLoss = 0;
                            int bLoss = 0;
                            if (remain > 0 && pred.data != null) {
                                int nStart = pred.qEnd - remain;
                                int hStart = pred.tEnd - remain;
                                if (nStart >= 0 && hStart >= 0) {
                                    aLoss = dnaScoreMatch(needle, nStart, hay, hStart, remain);
                                }
                            }
                            if (crossover > 0 && cur.data != null) {
                                bLoss = dnaScoreMatch(needle, cur.qStart, hay, cur.tStart, crossover);
                            }
                            connectCost = aLoss + bLoss;
                            dq = Math.max(0, dq + overlap);
                            dt = Math.max(0, dt + overlap);
                        } else {
                            connectCost = pred.score + cur.score;
                        }
                    }
                    connectCost += calcGapPenalty(dt, dq, stringency);
                    
                    double score = pred.totalScore + cur.score - connectCost;
                    if (score > bestScore) {
                        bestScore = score;
                        bestPred = pred;
                    }
                }
            }
            cur.totalScore = bestScore;
            cur.bestPred = bestPred;
        }
        
        // Backtrack
        CBlock bestEnd = null;
        double bestScore = 0;
        for (CBlock b : subBlocks) {
            if (b.totalScore > bestScore) {
                bestScore = b.totalScore;
                bestEnd = b;
            }
        }
        
        if (bestEnd == null) return null;
        
        Chain chain = new Chain();
        CBlock cur = bestEnd;
        while (cur != null) {
            chain.blockList.add(0, cur);
            cur = cur.bestPred;
        }
        
        // Calculate chain score
        chain.score = 0;
        CBlock last = null;
        for (CBlock b : chain.blockList) {
            chain.score += b.score;
            if (last != null) {
                int dt = b.tStart - last.tEnd;
                int dq = b.qStart - last.qEnd;
                chain.score -= calcGapPenalty(dt, dq, stringency);
            }
            last = b;
        }
        return chain;
    }

    /**
     * Turns every chain from chainBlocks into its own freshly built linked FfAli list, trimmed at
     * each overlap: the earlier copy gives up remain bases at its end and the later copy starts
     * crossover bases in. The source FfAli objects are left unchanged, and target coordinates are
     * used unshifted (tMin 0).
     */
    private static List<FfAli> ssFindBestBigAllChains(List<FfAli> ffList, DnaSeq qSeq, DnaSeq genoSeq, int stringency, byte[] needle, byte[] hay) {
        List<CBlock> blocks = new ArrayList<>();
        for (FfAli ff : ffList) {
            int size = ff.nSize();
            int score = dnaScoreMatch(needle, ff.getNStart(), hay, ff.getHStart(), size);
            // Zero-size blocks are dropped before chaining.
            if (size > 0) {
                CBlock b = new CBlock();
                b.qStart = ff.getNStart();
                b.qEnd = ff.getNEnd();
                b.tStart = ff.getHStart();
                b.tEnd = ff.getHEnd();
                b.score = score;
                b.data = ff;
                blocks.add(b);
            }
        }
        
        if (DEBUG) {
        }
        
        List<Chain> chains = chainBlocks(blocks, stringency, needle, hay, qSeq.getName(), genoSeq.getName(), 0);
        
        if (DEBUG) {
        }
        
        List<FfAli> result = new ArrayList<>();
        for (Chain chain : chains) {
            // Build a new linked list of FfAli for this chain, trimming overlaps at the crossover
            FfAli chainHead = null;
            FfAli lastAli = null;
            CBlock prevBlock = null;
            
            for (CBlock b : chain.blockList) {
                // Crossover logic
                int nStart = b.qStart;
                int nEnd = b.qEnd;
                int hStart = b.tStart;
                int hEnd = b.tEnd;
                
                if (prevBlock != null) {
                    int dq = b.qStart - prevBlock.qEnd;
                    int dt = b.tStart - prevBlock.tEnd;
                    int overlap = -Math.min(dq, dt);
                    if (overlap > 0) {
                        int crossover = findCrossover(prevBlock.data, b.data, overlap, needle, hay);
                        int remain = overlap - crossover;
                        if (lastAli != null) {
                            // lastAli is the copy built for prevBlock, so only the new list is
                            // edited.
                            lastAli.setNEnd(lastAli.getNEnd() - remain);
                            lastAli.setHEnd(lastAli.getHEnd() - remain);
                        }
                        nStart += crossover;
                        hStart += crossover;
                    }
                }
                FfAli newFf = new FfAli(nStart, nEnd, hStart, hEnd);
                if (lastAli != null) {
                    lastAli.setRight(newFf);
                    newFf.setLeft(lastAli);
                } else {
                    chainHead = newFf;
                }
                lastAli = newFf;
                prevBlock = b;
            }
            if (chainHead != null) result.add(chainHead);
        }
        return result;
    }

    /**
     * Chains ten or more blocks for ssFindBest and re-chains non-monotonic paths for
     * forceMonotonic. Non-empty blocks become CBlocks, target starts are shifted so the smallest
     * is 0, and chainBlocks ranks the chains. Overlaps along the best chain are trimmed in place
     * on the original FfAli objects, that chain is relinked as bestPath, and the blocks of all
     * lower chains are linked into leftovers. rawScore is the best chain's score truncated to int.
     */
    private static BestPathResult ssFindBestBig(List<FfAli> ffList, DnaSeq qSeq, DnaSeq genoSeq, int stringency, byte[] needle, byte[] hay, SsBundle bundle) {
        isTraceQuery(qSeq.getName());
        // Convert ffAli list to cBlock list
        List<CBlock> blocks = new ArrayList<>();
        int tMin = Integer.MAX_VALUE;
        int tMax = 0;
        for (FfAli ff : ffList) {
            int size = ff.nSize();
            int score = dnaScoreMatch(needle, ff.getNStart(), hay, ff.getHStart(), size);
            if (size > 0) {
                CBlock b = new CBlock();
                b.qStart = ff.getNStart();
                b.qEnd = ff.getNEnd();
                // For translated searches only the chaining copy moves to genomic nucleotide
                // coordinates, with end positions mapped as ends. The FfAli keeps its own
                // coordinates, and the trimming below works on those.
                if (bundle != null && bundle.hasTranslatedFrameMap()) {
                    b.tStart = bundle.mapPseudoAaToGenomicNt(ff.getHStart(), false);
                    b.tEnd = bundle.mapPseudoAaToGenomicNt(ff.getHEnd(), true);
                } else {
                    b.tStart = ff.getHStart();
                    b.tEnd = ff.getHEnd();
                }
                b.score = score;
                b.data = ff;
                blocks.add(b);
                if (b.tStart < tMin) tMin = b.tStart;
                if (b.tEnd > tMax) tMax = b.tEnd;
            }
        }
        
        if (DEBUG) {
            System.err.println("DEBUG ssFindBestBig: input " + blocks.size() + " blocks");
            for (int i = 0; i < blocks.size(); ++i) {
                CBlock b = blocks.get(i);
                int diag = b.tStart - b.qStart;
                System.err.println("  [" + i + "] q" + b.qStart + "-" + b.qEnd + " t" + b.tStart + "-" + b.tEnd + " diag=" + diag + " score=" + b.score);
            }
        }
        boolean traceOsa05Big = TRACE_OSA_MISMATCH
            && qSeq.getName().equals("OsaLOC_Os05g23210.1")
            && genoSeq.getName().equals("OsaChr9")
            && blocks.size() >= 450;
        if (traceOsa05Big) {
            System.err.println("DEBUG JAVA ssFindBestBig blocks before chainBlocks:");
            for (int i = 0; i < blocks.size(); ++i) {
                CBlock b = blocks.get(i);
                int diag = b.tStart - b.qStart;
                System.err.println("  [" + i + "] q" + b.qStart + "-" + b.qEnd
                    + " t" + b.tStart + "-" + b.tEnd
                    + " diag=" + diag + " score=" + b.score);
            }
        }

        // Normalize coordinates
        if (tMin > 0) {
            // Subtracting the same tMin from every target coordinate leaves all gaps, and so all
            // costs, unchanged. Sequence lookups during chaining go through each block's FfAli,
            // not these fields.
            for (CBlock b : blocks) {
                b.tStart -= tMin;
                b.tEnd -= tMin;
            }
            tMax -= tMin;
            if (DEBUG) {
                System.err.println("DEBUG ssFindBestBig: blocks after tMin adjustment (tMin=" + tMin + "):");
                for (int i = 0; i < blocks.size(); ++i) {
                    CBlock b = blocks.get(i);
                    int diag = b.tStart - b.qStart;
                    System.err.println("  [" + i + "] q" + b.qStart + "-" + b.qEnd + " t" + b.tStart + "-" + b.tEnd + " diag=" + diag + " score=" + b.score);
                }
            }
        }
        
        List<Chain> chains = chainBlocks(blocks, stringency, needle, hay, qSeq.getName(), genoSeq.getName(), tMin);

        if (DEBUG) {
            // Show top 3 chains with ALL block coordinates for Java-C comparison
            for (int ci = 0; ci < chains.size() && ci < 3; ++ci) {
                Chain c = chains.get(ci);
                System.err.println("  Chain " + ci + ": score=" + c.score + " blocks=" + c.blockList.size());
                for (int bi = 0; bi < c.blockList.size() && bi < 20; ++bi) {
                    CBlock b = c.blockList.get(bi);
                    int diag = b.tStart + tMin - b.qStart;
                    System.err.println("    [" + bi + "] q" + b.qStart + "-" + b.qEnd 
                        + " t" + (b.tStart + tMin) + "-" + (b.tEnd + tMin) 
                        + " diag=" + diag + " score=" + b.score);
                }
            }
        }

        // No chains means every block was empty, so there is no path and no leftovers.
        if (chains.isEmpty()) return new BestPathResult(null, null, 0);

        // Pick first chain. 
        Chain bestChain = chains.get(0);

        // Convert back to ffAlis
        // Have crossover adjustment logic as in C
        CBlock prevBlock = null;
        
        // Debug for specific block range
        boolean debugScaffold934 = qSeq.getName().equals("Aco023221.1") && 
            genoSeq.getName().contains("scaffold_934");
        
        // Trims each overlapping neighbour pair on the FfAli objects: the earlier block loses its
        // last remain bases and the later one starts crossover bases in, on both axes. Example:
        // overlap 5 with crossover 2 makes the left block end 3 earlier and the right block start
        // 2 later. The overlap itself is measured on the untouched CBlock coordinates.
        for (CBlock block : bestChain.blockList) {
            if (prevBlock != null) {
                int dq = block.qStart - prevBlock.qEnd;
                int dt = block.tStart - prevBlock.tEnd;
                int overlap = -Math.min(dq, dt);
                
                if (overlap > 0 && prevBlock.data != null && block.data != null) {
                    // fix the crossover point
                    int crossover = findCrossover(prevBlock.data, block.data, overlap, needle, hay);
                    int remain = overlap - crossover;
                    
                    if (debugScaffold934) {
                        System.err.println("Java crossover: left q" + prevBlock.data.getNStart() + "-" + prevBlock.data.getNEnd() +
                            " t" + prevBlock.data.getHStart() + "-" + prevBlock.data.getHEnd() +
                            ", right q" + block.data.getNStart() + "-" + block.data.getNEnd() +
                            " t" + block.data.getHStart() + "-" + block.data.getHEnd() +
                            ", overlap=" + overlap + " crossover=" + crossover + " remain=" + remain);
                    }
                    
                    prevBlock.data.setNEnd(prevBlock.data.getNEnd() - remain);
                    prevBlock.data.setHEnd(prevBlock.data.getHEnd() - remain);
                    
                    block.data.setNStart(block.data.getNStart() + crossover);
                    block.data.setHStart(block.data.getHStart() + crossover);
                    
                    if (debugScaffold934) {
                        System.err.println("  After adjustment: left q" + prevBlock.data.getNStart() + "-" + prevBlock.data.getNEnd() +
                            " t" + prevBlock.data.getHStart() + "-" + prevBlock.data.getHEnd() +
                            ", right q" + block.data.getNStart() + "-" + block.data.getNEnd() +
                            " t" + block.data.getHStart() + "-" + block.data.getHEnd());
                    }
                }
            }
            prevBlock = block;
        }
        
        // Link final chain
        FfAli bestAli = null;
        FfAli farRight = null;
        // Only left links are set while walking the chain; ffMakeRightLinks then rebuilds right
        // links from the last block. Relinking detaches the blocks from whatever list held them
        // before.
        for (CBlock block : bestChain.blockList) {
            FfAli ff = block.data;
            ff.setLeft(farRight);
            ff.setRight(null);
            farRight = ff;
        }
        bestAli = ffMakeRightLinks(farRight);
        
        // Link leftovers
        farRight = null;
        // Leftovers are the blocks of every other chain, in chain rank order and in block order
        // within each chain. Empty blocks never entered a chain, so they appear in neither list.
        for (int i = 1; i < chains.size(); ++i) {
            Chain chain = chains.get(i);
            for (CBlock block : chain.blockList) {
                FfAli ff = block.data;
                ff.setLeft(farRight);
                ff.setRight(null);
                farRight = ff;
            }
        }
        FfAli leftovers = ffMakeRightLinks(farRight);
        
        return new BestPathResult(bestAli, leftovers, (int)bestChain.score);
    }

    /**
     * Takes the rightmost block of a list held together only by left links, walks left setting
     * right links, and returns the leftmost block with its left link cleared. Example: Z.left=Y
     * and Y.left=X give X, Y, Z with X returned. A null input returns null.
     */
    private static FfAli ffMakeRightLinks(FfAli farRight) {
        if (farRight == null) return null;
        FfAli head = null;
        FfAli prev = null;
        FfAli cur = farRight;
        while (cur != null) {
            FfAli left = cur.getLeft();
            cur.setRight(prev);
            if (prev != null) prev.setLeft(cur);
            prev = cur;
            head = cur;
            cur = left;
        }
        if (head != null) head.setLeft(null);
        return head;
    }

        /**
         * Finds the best chain among the blocks, in list order. For fewer than ten blocks it
         * builds an explicit graph. Node 0 is a start node; each block gets an edge from it worth
         * its own score, plus one from every earlier block that precedes it on all four
         * coordinates, worth the join gain minus a gap penalty. One pass in index order settles
         * each node's best score, the best end node's trail becomes the path, and the rest are
         * returned as leftovers.
         */
        private static BestPathResult ssFindBest(List<FfAli> ffList, DnaSeq qSeq, DnaSeq genoSeq, int stringency, byte[] needle, byte[] hay, SsBundle bundle) {
        int nodeCount = ffList.size();
        if (nodeCount == 0) return new BestPathResult(null, null, 0);

        boolean traceOsaMismatch = isOsaMismatchTraceTarget(qSeq.getName(), genoSeq.getName());
	// Small lists use the exhaustive graph search below; large lists go through ssFindBestBig
	if (nodeCount >= 10) {
            if (traceOsaMismatch) {
                System.err.println("DEBUG JAVA OsaMismatch ssFindBest: count=" + nodeCount + " using BIG path");
            }
            // Ten or more blocks go to the tree-based search instead.
            return ssFindBestBig(ffList, qSeq, genoSeq, stringency, needle, hay, bundle);
        }
        if (traceOsaMismatch) {
            System.err.println("DEBUG JAVA OsaMismatch ssFindBest: count=" + nodeCount + " using SMALL path");
        }
        
        // Initialize nodes (1-based index like C)
        SsNode[] nodes = new SsNode[nodeCount + 1];
        // Index 0 is the start node; its cumScore stays 0 because the DP loop begins at index 1.
        for (int i = 0; i <= nodeCount; ++i) nodes[i] = new SsNode();
        
        boolean[] usedIndices = new boolean[nodeCount];
        
	// Node i wraps list entry i-1, so graph order is list order, and only earlier entries can
	// become predecessors.
	for (int i = 1; i <= nodeCount; ++i) {
	    FfAli ff = ffList.get(i - 1);
	    nodes[i].ff = ff;
            nodes[i].nodeScore = scoreBlock(ff, needle, hay);
	}
        
        // Build graph
	for (int midIx = 1; midIx <= nodeCount; ++midIx) {
	    SsNode midNode = nodes[midIx];
	    FfAli mid = midNode.ff;
	    int midScore = midNode.nodeScore;
	    
	    // Edge from start to mid
	    SsEdge startEdge = new SsEdge();
	    // Every block may start a path, worth just its own score.
	    startEdge.nodeIn = nodes[0];
            startEdge.score = midScore;
	    midNode.waysIn.add(startEdge);
	    
	    for (int i = 1; i < midIx; ++i) {
		FfAli ff = nodes[i].ff;
                int ffHStartForOrder = ff.getHStart();
                int ffHEndForOrder = ff.getHEnd();
                int midHStartForOrder = mid.getHStart();
                int midHEndForOrder = mid.getHEnd();
                // For translated searches the order test and the target gap use genomic nucleotide
                // positions, with ends mapped as ends, while sequence scoring still uses the
                // stored coordinates.
                if (bundle != null && bundle.hasTranslatedFrameMap()) {
                    // For tblat chaining, order in target must be in genomic coordinates.
                    ffHStartForOrder = bundle.mapPseudoAaToGenomicNt(ff.getHStart());
                    ffHEndForOrder = bundle.mapPseudoAaToGenomicNt(ff.getHEnd(), true);
                    midHStartForOrder = bundle.mapPseudoAaToGenomicNt(mid.getHStart());
                    midHEndForOrder = bundle.mapPseudoAaToGenomicNt(mid.getHEnd(), true);
                }
		// Strict on all four coordinates: ff must start and end before mid on both axes. Blocks
		// that share a start or an end do not link.
		boolean canFollow = ff.getNStart() < mid.getNStart() 
		    && ff.getNEnd() < mid.getNEnd()
		    && ffHStartForOrder < midHStartForOrder 
		    && ffHEndForOrder < midHEndForOrder;
		
		if (canFollow) {
                    SsEdge edge = new SsEdge();
		    SsNode ffNode = nodes[i];
                    edge.nodeIn = ffNode;
		    
                    int nGap = mid.getNStart() - ff.getNEnd();
                    int hGap = mid.getHStart() - ff.getHEnd();
                    if (bundle != null && bundle.hasTranslatedFrameMap()) {
                        // Evaluate target gap in genomic-nucleotide space so
                        // intron includes codon-to-exon boundary distance.
                        int mhStart = bundle.mapPseudoAaToGenomicNt(mid.getHStart());
                        int fhEnd = bundle.mapPseudoAaToGenomicNt(ff.getHEnd(), true);
                        hGap = mhStart - fhEnd;
                    }
                    // The overlap counts shared query bases only. A target overlap leaves hGap
                    // negative, and the penalty formula prices it instead.
                    int overlap = -nGap;
                    edge.overlap = overlap;
		    
                    if (overlap > 0) {
			int midSize = mid.nSize();
			int ffSize = ff.nSize();
			
			// The overlap is split at findCrossover's best point, which is stored on the edge so
			// the same split is applied when the path is rebuilt.
			int crossover = findCrossover(ff, mid, overlap, needle, hay);
                        edge.crossover = crossover;
			
                        // Recalculate scores with the overlap split at the crossover
			int newMidScore = dnaScoreMatch(needle, mid.getNStart() + crossover, hay, mid.getHStart() + crossover, midSize - crossover);
			int newFfScore = dnaScoreMatch(needle, ff.getNStart(), hay, ff.getHStart(), ffSize - overlap + crossover);
                        
                        // The predecessor's cumScore already counts its full nodeScore, so the
                        // edge swaps that for the trimmed score and adds mid's trimmed score.
                        // Example: nodeScore 50, overlap 4, crossover 1. If ff without its last 3
                        // bases scores 47 and mid without its first base scores 29, the edge is 29
                        // - 50 + 47 = 26.
                        edge.score = newMidScore - ffNode.nodeScore + newFfScore;
			// After the split the query gap is 0 and the target gap shrinks by the overlap: hGap
			// 200 with overlap 4 becomes 196.
			nGap = 0;
			hGap -= overlap;
		    } else {
                        edge.score = midScore;
                    }
		    
                    // Each edge is charged calcGapPenalty(target gap, query gap) on the gaps left
                    // after any split.
                    edge.score -= calcGapPenalty(hGap, nGap, stringency);
		    midNode.waysIn.add(edge);
		}
	    }
	}
	
	// Dynamic programming
	// C code sets veryBestScore to -BIGNUM (-1073741823)
	int veryBestScore = -1073741823;
	// veryBestScore starts at a large negative sentinel. Because the comparison below uses >=, the
	// highest-index node wins ties.
	SsNode veryBestNode = null;
	
	for (int nodeIx = 1; nodeIx <= nodeCount; ++nodeIx) {
	    SsNode curNode = nodes[nodeIx];
	    // Every node has at least the start edge, so bestEdge is always set.
	    int bestScore = Integer.MIN_VALUE;
	    SsEdge bestEdge = null;
	    
	    for (SsEdge edge : curNode.waysIn) {
                // Every edge comes from a lower index and nodes are settled in index order, so
                // nodeIn.cumScore is final here.
                int score = edge.score + edge.nodeIn.cumScore;
		if (score > bestScore) {
		    bestScore = score;
		    bestEdge = edge;
		}
	    }
            
            curNode.bestWayIn = bestEdge;
            curNode.cumScore = bestScore;
            
	    // The best end can be any node, so the path may stop before the last block.
	    if (bestScore >= veryBestScore) {
		veryBestScore = bestScore;
		veryBestNode = curNode;
	    }
	}
	if (veryBestNode == null)
	    return new BestPathResult(null, null, 0);
        
        // Reconstruct path
        // C builds path "back to front"
	FfAli bestAli = null;
	SsNode startNode = nodes[0];
        SsNode node = veryBestNode;
	// Walks bestWayIn back to the start node, pushing each block on the front so bestAli ends up
	// ordered left to right.
	while (node != startNode) {
            FfAli ff = node.ff;
            if (ff == null) {
                // Should not happen in valid path
                break;
            }
            
            if (node.bestWayIn == null) break;
            
            // Push to list (right-left)
            ff.setRight(bestAli);
            // Clearing node.ff marks the block as used, which keeps it out of the leftover scan.
            bestAli = ff;
            
            // Clear ff to mark as used
            node.ff = null;
            
            // Handle crossover
            SsEdge edge = node.bestWayIn;
            // The stored crossover is applied now: the predecessor loses overlap minus crossover
            // bases at its end and this block starts crossover bases later, matching the trimmed
            // scores priced into the edge.
            if (edge.overlap > 0) {
                // The predecessor's ff is still set here, because it is cleared only when the walk
                // reaches it on the next step.
                FfAli left = edge.nodeIn.ff; // This is valid because nodeIn is previous in list (0 is start)
                if (left != null) {
                    // Apply crossover
                    int crossover = edge.crossover;
                    int crossDif = edge.overlap - crossover;
                    left.setHEnd(left.getHEnd() - crossDif);
                    left.setNEnd(left.getNEnd() - crossDif);
                    ff.setHStart(ff.getHStart() + crossover);
                    ff.setNStart(ff.getNStart() + crossover);
                }
            }
            
            node = edge.nodeIn;
	}
        
        // Make left links
        FfAli left = null;
        // Only right links were set while building, so this pass sets each block's left link to
        // the block before it.
        FfAli current = bestAli;
        while (current != null) {
            current.setLeft(left);
            left = current;
            current = current.getRight();
        }
        
	FfAli leftovers = null;
	// Unused blocks are strung together by left links in index order, and ffMakeRightLinks then
	// turns that into a list headed by the lowest-index block.
	for (int i = 1; i <= nodeCount; ++i) {
	    FfAli ff = nodes[i].ff;
	    if (ff != null) {
                ff.setLeft(leftovers);
                ff.setRight(null);
		leftovers = ff;
            }
	}
        
        leftovers = ffMakeRightLinks(leftovers);
	
	// Force monotonic
	bestAli = forceMonotonic(bestAli, qSeq, genoSeq, stringency);
	
	// The path passes through forceMonotonic before returning, while rawScore stays the graph
	// score veryBestScore.
	return new BestPathResult(bestAli, leftovers, veryBestScore);
    }
    
    /**
     * Follows right links from ali; blocks to its left are not included.
     */
    private static List<FfAli> ffAliToList(FfAli ali) {
	List<FfAli> list = new ArrayList<>();
	while (ali != null) {
	    list.add(ali);
	    ali = ali.getRight();
	}
	return list;
    }
    
    /**
     * Appends list b after the last block of a by walking a to its end. Returns the head of the
     * combined list, or whichever side is non-null.
     */
    private static FfAli ffCat(FfAli a, FfAli b) {
        if (b == null) return a;
        if (a == null) return b;
        FfAli tail = a;
        while (tail.getRight() != null) {
            tail = tail.getRight();
        }
        tail.setRight(b);
        b.setLeft(tail);
        return a;
    }

    private static class CutAtBigIntronsResult {
        final FfAli bestPath;
        final FfAli leftovers;
        final int rawScore;
        
        CutAtBigIntronsResult(FfAli bestPath, FfAli leftovers, int rawScore) {
            this.bestPath = bestPath;
            this.leftovers = leftovers;
            this.rawScore = rawScore;
        }
    }

    /**
     * Split list where it skips too far in the haystack (target) because very
     * distant regions of genome are unlikely to have anything to do with this
     * sequence.  Puts remainders on the leftover list, and if any splits
     * were made the rawScore is recomputed.
     */
    private static CutAtBigIntronsResult cutAtBigIntrons(FfAli ffList, int maxIntron, int rawScore, 
            int stringency, FfAli leftovers, byte[] needle, byte[] hay) {
        // A null path returns the leftovers and the score unchanged.
        if (ffList == null) return new CutAtBigIntronsResult(null, leftovers, rawScore);
        
        FfAli prev = ffList;
        FfAli next = prev.getRight();
        FfAli cutPrev = null;
        
        while (next != null) {
            // Only the first gap over maxIntron is cut, and the whole tail moves to the leftovers,
            // later big gaps included. Example with maxIntron 10000: a block ending at t5000
            // followed by one starting at t20000 gives dt 15000, so the cut falls between them.
            int dt = next.getHStart() - prev.getHEnd();
            if (dt > maxIntron) {
                cutPrev = prev;
                break;
            }
            prev = next;
            next = next.getRight();
        }
        
        if (cutPrev != null) {
            next = cutPrev.getRight();
            cutPrev.setRight(null);
            if (next != null) next.setLeft(null);
            leftovers = ffCat(leftovers, next);
            // The score is recomputed with scoreAlignment, block matches minus calcGapPenalty over
            // the kept part, rather than kept as the search's chain score.
            rawScore = scoreAlignment(ffList, stringency, needle, hay);
        }
        
        return new CutAtBigIntronsResult(ffList, leftovers, rawScore);
    }

    /**
     * Merge consecutive alis that lie on the same diagonal and are at most
     * 5 bases apart in the needle. Returns new FfAli objects; the inputs are
     * left untouched.
     */
    private static List<FfAli> mergeCloseAlis(List<FfAli> alis, byte[] needle, byte[] hay) {
	// Expects input sorted by query start. Example: current q10-20 t110-120 and ali q24-30
	// t124-130 share diagonal 100, and 24 is within 20 + 5, so they merge to q10-30 t110-130.
	if (alis.size() < 2) return alis;
	List<FfAli> result = new ArrayList<>();
	FfAli current = null;
	
	for (FfAli ali : alis) {
	    if (current == null) {
		current = new FfAli(ali.getNStart(), ali.getNEnd(), ali.getHStart(), ali.getHEnd());
		continue;
	    }
	    
	    // Check if on same diagonal
	    int currentDiag = current.getHStart() - current.getNStart();
	    int aliDiag = ali.getHStart() - ali.getNStart();
	    
	    // An ali that ends inside current is absorbed without extending it.
	    if (currentDiag == aliDiag) {
		// Merge when the needle gap is small (overlap or within 5 bases)
		if (ali.getNStart() <= current.getNEnd() + 5) {
		    // Merge
		    if (ali.getNEnd() > current.getNEnd()) {
			current.setNEnd(ali.getNEnd());
			current.setHEnd(ali.getHEnd());
		    }
		    continue;
		}
	    }
	    
	    // Not mergeable, add current to result and start new
	    result.add(current);
	    current = new FfAli(ali.getNStart(), ali.getNEnd(), ali.getHStart(), ali.getHEnd());
	}
	
	if (current != null) result.add(current);
	return result;
    }

    /**
     * Merge ali's that are both on the same diagonal and are pretty close
     * in the needle (at most 3 apart, or overlapping).
     */
    private static List<FfAli> ffMergeClose(List<FfAli> list, byte[] needle, byte[] hay) {
	if (DEBUG_MERGE) System.err.println("ffMergeClose: input=" + list.size() + " blocks");

	if (list.size() < 2) return list;
    
	// Threshold for nOverlap: a query gap of up to 3 bases still counts as close.
	final int closeEnough = -3;
    
	// A copy of the list; the FfAli objects themselves are shared and edited in place.
	List<FfAli> blocks = new ArrayList<>(list);
    
	// Compare each ali with all earlier ones; a mergeable earlier ali is
	// absorbed into the later one and left empty.
	for (int i = 1; i < blocks.size(); i++) {
	    FfAli ali = blocks.get(i);
	    for (int j = 0; j < i; j++) {
		FfAli tb = blocks.get(j);
		
		// While tb starts no later than ali, this equals min(tb end - ali start, 0): 0 when they
		// touch or overlap, and minus the query gap otherwise. tb q10-20 and ali q22-30 give -2,
		// which passes.
		int nOverlap = Math.min(tb.getNEnd(), ali.getNStart()) - Math.max(tb.getNStart(), ali.getNStart());
		if (DEBUG_MERGE && i == 1 && j == 0) {
		    System.err.println("  First pair: ali[0] q" + tb.getNStart() + "-" + tb.getNEnd() + 
			" vs mid[1] q" + ali.getNStart() + "-" + ali.getNEnd() + 
			" nOverlap=" + nOverlap + " closeEnough=" + closeEnough);
		}
		
		if (nOverlap >= closeEnough) {
		    // Diagonals are compared as query start minus target start, so only blocks on the very
		    // same diagonal merge.
		    int diagAli = ali.getNStart() - ali.getHStart();
		    int diagTb = tb.getNStart() - tb.getHStart();
		    if (DEBUG_MERGE) {
			System.err.println("  Checking merge: ali[" + j + "] q" + tb.getNStart() + "-" + tb.getNEnd() + 
			    " vs mid[" + i + "] q" + ali.getNStart() + "-" + ali.getNEnd() + 
			    " nOverlap=" + nOverlap + " aliDiag=" + diagTb + " midDiag=" + diagAli);
		    }
		    // ali keeps being compared with later blocks, so a run of close blocks collapses into
		    // the last of them: q0-10, q12-20 and q22-30 on one diagonal end as a single q0-30.
		    if (diagAli == diagTb) {
			if (DEBUG_MERGE) System.err.println("    -> MERGING!");
			
			// Grow ali to cover both
			ali.setNStart(Math.min(tb.getNStart(), ali.getNStart()));
			// ali grows to the union of both ranges; with equal diagonals the union stays on that
			// diagonal.
			ali.setNEnd(Math.max(tb.getNEnd(), ali.getNEnd()));
			ali.setHStart(Math.min(tb.getHStart(), ali.getHStart()));
			ali.setHEnd(Math.max(tb.getHEnd(), ali.getHEnd()));
			
			// Make tb empty; it is dropped below
			tb.setNStart(ali.getNStart());
			tb.setNEnd(ali.getNStart());
			tb.setHStart(ali.getHStart());
			tb.setHEnd(ali.getHStart());
		    }
		}
	    }
	}
    
	// Remove empty alis
	List<FfAli> result = new ArrayList<>();
	for (FfAli ali : blocks) {
	    // Blocks emptied by merging are dropped here.
	    if (!ali.isEmpty()) {
		result.add(ali);
	    }
	}
	return result;
    }

    /**
     * Seed/extension variant of ffMergeClose working on a linked FfAli list.
     */
    public static FfAli ffMergeCloseForSeedExt(FfAli ali, byte[] needle, byte[] hay) {
	// Flattens the list from ali rightward, merges, and relinks the survivors in order, returning
	// the new head or null when none remain. Blocks to the left of ali are not included and the
	// list is not re-sorted, so ffMergeClose's query-start order has to hold already.
	if (ali == null) return null;
	List<FfAli> blocks = new ArrayList<>();
	for (FfAli a = ali; a != null; a = a.getRight()) blocks.add(a);
	blocks = ffMergeClose(blocks, needle, hay);
	if (blocks.isEmpty()) return null;

	for (int i = 0; i < blocks.size(); ++i) {
	    FfAli cur = blocks.get(i);
	    cur.setLeft(i == 0 ? null : blocks.get(i - 1));
	    cur.setRight(i + 1 < blocks.size() ? blocks.get(i + 1) : null);
	}
	return blocks.get(0);
    }

    /**
     * Merge Hay overlaps.
     */
    private static FfAli ffMergeHayOverlaps(FfAli ali) {
	// Works left to right on neighbour pairs. Example: left q10-60 t100-150 and right q70-120
	// t140-190 overlap by 10 in the target but not in the query (nOverlap -10), so right becomes
	// q80-120 t150-190.
	if (ali == null) return null;
	FfAli leftA = ali;
	FfAli a = ali.getRight();
	while (a != null) {
	    int nOverlap = leftA.getNEnd() - a.getNStart();
	    int hOverlap = leftA.getHEnd() - a.getHStart();
	    int aSize = a.getNEnd() - a.getNStart();
	    // The right block is moved only when the target overlap is shorter than it, and the shift
	    // applies to both axes so the block keeps its diagonal.
	    if (hOverlap > 0 && hOverlap < aSize && nOverlap <= 0) {
		a.setHStart(a.getHStart() + hOverlap);
		a.setNStart(a.getNStart() + hOverlap);
	    }
	    leftA = a;
	    a = a.getRight();
	}
	return ali;
    }

    /**
     * Merge together all ali's that overlap query sequence.
     */
    private static FfAli mergeNeedleAlis(FfAli ali) {
	// Walks neighbour pairs left to right, with leftA the last block kept. The head is never
	// removed, so the input head is returned.
	if (ali == null) return null;
	FfAli leftA = null;
	FfAli a = ali;
	while (a != null) {
	    FfAli rightA = a.getRight();
	    if (leftA != null) {
		int overlap = leftA.getNEnd() - a.getNStart();
		if (overlap > 0) {
		    // A block lying wholly inside leftA's query range is unlinked; resetting a to leftA
		    // keeps leftA as the left neighbour for the next block.
		    if (leftA.getNStart() <= a.getNStart() && leftA.getNEnd() >= a.getNEnd()) {
			leftA.setRight(rightA);
			if (rightA != null) rightA.setLeft(leftA);
			a = leftA;
		    } else {
			// Otherwise a is trimmed at its front on both axes: with leftA at q0-50, a at q45-90
			// t545-590 becomes q50-90 t550-590.
			a.setHStart(a.getHStart() + overlap);
			a.setNStart(a.getNStart() + overlap);
		    }
		} else if (overlap == 0) {
		    // Blocks that touch exactly in both query and target are fused into leftA: q0-50 t0-50
		    // and q50-80 t50-80 become q0-80 t0-80.
		    if (leftA.getHEnd() == a.getHStart()) {
			leftA.setRight(rightA);
			if (rightA != null) rightA.setLeft(leftA);
			leftA.setNEnd(a.getNEnd());
			leftA.setHEnd(a.getHEnd());
			a = leftA;
		    }
		}
	    }
	    leftA = a;
	    a = rightA;
	}
	return ali;
    }

    /**
     * This removes any zero-length alis on the list
     */
    private static FfAli removeEmptyAlis(FfAli ali) {
	// Rewinds through left links to the real head first, so it can be handed any block of a list.
	if (ali == null) return null;
	// find start of list
	while (ali.getLeft() != null) ali = ali.getLeft();
	
	// skip empty alis after start of list
	while (ali != null && ali.isEmpty()) {
	    ali = ali.getRight();
	}
	
	// Every block was empty.
	if (ali == null) return null;
	
	// clear left link
	ali.setLeft(null);
	
	FfAli startAli = ali;
	FfAli leftAli = ali;
	ali = ali.getRight();
	
	while (ali != null) {
	    FfAli rightAli = ali.getRight();
	    // Unlinks an empty block; leftAli stays put so consecutive empties are all skipped.
	    if (ali.isEmpty()) {
		leftAli.setRight(rightAli);
		if (rightAli != null) rightAli.setLeft(leftAli);
	    } else {
		leftAli = ali;
	    }
	    ali = rightAli;
	}
	
	return startAli;
    }

    /**
     * Total up score of all blocks in ffAli's minus score for exon/intron
     * splice junctions
     */
    public static int scoreAlignment(FfAli ali, int stringency, byte[] needle, byte[] hay) {
	// Used for the rescoring in cutAtBigIntrons and for the trace score in ssStitch. Gaps are raw,
	// so an overlap enters calcGapPenalty as a negative gap. Example under FF_CDNA: blocks scoring
	// 40 and 30 separated by target 1000 and query 0 give 70 - 6 = 64.
	int score = 0;
	FfAli prev = null;
	while (ali != null) {
	    score += dnaScoreMatch(needle, ali.getNStart(), hay, ali.getHStart(), ali.nSize());
	    if (prev != null) {
		int hGap = ali.getHStart() - prev.getHEnd();
		int nGap = ali.getNStart() - prev.getNEnd();
		score -= calcGapPenalty(hGap, nGap, stringency);
	    }
	    prev = ali;
	    ali = ali.getRight();
	}
	return score;
    }

    /**
     * Searches the gaps between neighbouring blocks for more alignments and splices them in. Lists
     * of zero or one block come back unchanged.
     */
    private static FfAli smallMiddleExons(FfAli aliList, DnaSeq qSeq, DnaSeq genoSeq, int stringency) {
	if (aliList == null || aliList.getRight() == null) return aliList;
	byte[] needle = qSeq.getDna();
	byte[] hay = genoSeq.getDna();
	boolean traceOsaSmallMiddle = isOsaMismatchTraceTarget(qSeq.getName(), genoSeq.getName());
	
	FfAli left = aliList;
	FfAli right = aliList.getRight();
	while (right != null) {
	    int hGap = right.getHStart() - left.getHEnd();
	    int nGap = right.getNStart() - left.getNEnd();
	    // Only gaps of at least 3 on both axes are searched, and the search covers exactly the
	    // query and target stretch between the two blocks.
	    if (hGap >= 3 && nGap >= 3) {
		FfAli newLeft = FuzzyFinder.ffFind(needle, left.getNEnd(), right.getNStart(), hay, left.getHEnd(), right.getHStart(), stringency);
		if (newLeft != null) {
		    if (traceOsaSmallMiddle) {
			System.err.println("DEBUG JAVA OsaMismatch smallMiddleExons gap q" + left.getNEnd() + "-" + right.getNStart() + " t" + left.getHEnd() + "-" + right.getHStart() + " -> ffFind hit:");
			FfAli a = newLeft;
			while (a != null) {
			    System.err.println("  raw q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd());
			    a = a.getRight();
			}
		    }
		    
		    if (DEBUG) {
			System.err.println("DEBUG smallMiddleExons: found exons in gap q" + left.getNEnd() + "-" + right.getNStart() + " t" + left.getHEnd() + "-" + right.getHStart());
		    }
		    newLeft = forceMonotonic(newLeft, qSeq, genoSeq, stringency);
		    if (traceOsaSmallMiddle && newLeft != null) {
			System.err.println("DEBUG JAVA OsaMismatch smallMiddleExons after forceMonotonic:");
			FfAli a = newLeft;
			while (a != null) {
			    System.err.println("  mono q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd());
			    a = a.getRight();
			}
		    }
		    // The new blocks are spliced between left and right. The walk then resumes from the
		    // old right, so inserted blocks are never searched again.
		    if (newLeft != null) {
			FfAli newRight = ffRightmost(newLeft);
			left.setRight(newLeft); newLeft.setLeft(left);
			newRight.setRight(right); right.setLeft(newRight);
		    }
		} else if (traceOsaSmallMiddle) {
		    System.err.println("DEBUG JAVA OsaMismatch smallMiddleExons gap q" + left.getNEnd() + "-" + right.getNStart() + " t" + left.getHEnd() + "-" + right.getHStart() + " -> ffFind miss");
		}
	    }
	    left = right;
	    right = right.getRight();
	}
	return aliList;
    }

    private static FfAli ffRightmost(FfAli ff) {
	if (ff == null) return null;
	while (ff.getRight() != null) ff = ff.getRight();
	return ff;
    }

    /**
     * Given a ffAliList that may not be monotonic, return a list of ffAli's 
     * that is monotonic in both needle and haystack coordinates.
     * Safe to call one ali at a time too.
     *
     * @param aliList target ali-s to correct
     * @return a monotonic list of ffAli-s
     */
    private static FfAli forceMonotonic(FfAli aliList, DnaSeq qSeq, DnaSeq genoSeq, int stringency) {
	if (aliList == null) return null;
	if (Boolean.TRUE.equals(SCORE_AS_PROTEIN.get())) return aliList; // protein lists are returned unchanged

	boolean debugThis = isTraceQuery(qSeq.getName());
	boolean traceOsaMonotonic = isOsaMismatchTraceTarget(qSeq.getName(), genoSeq.getName());
	int blockCount = 0;
	// The block count and bounds only feed the trace output.
	int qStart = Integer.MAX_VALUE;
	int qEnd = Integer.MIN_VALUE;
	int tStart = Integer.MAX_VALUE;
	int tEnd = Integer.MIN_VALUE;
	for (FfAli a = aliList; a != null; a = a.getRight()) {
	    blockCount++;
	    if (a.getNStart() < qStart) qStart = a.getNStart();
	    if (a.getNEnd() > qEnd) qEnd = a.getNEnd();
	    if (a.getHStart() < tStart) tStart = a.getHStart();
	    if (a.getHEnd() > tEnd) tEnd = a.getHEnd();
	}
	boolean monotonic = isMonotonic(aliList);
	if (traceOsaMonotonic) {
	    System.err.println("DEBUG JAVA OsaMismatch forceMonotonic input: q=" + qSeq.getName()
		+ " t=" + genoSeq.getName()
		+ " blocks=" + blockCount
		+ " q" + qStart + "-" + qEnd
		+ " t" + tStart + "-" + tEnd
		+ " monotonic=" + monotonic);
	}
	
	if (debugThis) {
	    System.err.println("DEBUG forceMonotonic: checking if chain is monotonic...");
	    int count = 0;
	    FfAli a = aliList;
	    while (a != null) {
		System.err.println("  [" + count++ + "] q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd());
		a = a.getRight();
	    }
	}
	
	// If the list is not monotonic re-do it using exon chaining.
	if (!monotonic) {
	    if (debugThis) System.err.println("DEBUG forceMonotonic: chain is NOT monotonic, re-chaining...");
	    // Extract all alis from the list
	    List<FfAli> allAlis = ffAliToList(aliList);
	    if (allAlis.isEmpty()) return null;
	    
	    byte[] needle = qSeq.getDna();
	    byte[] hay = genoSeq.getDna();
	    
	    // Use ssFindBestBig to chain them
	    BestPathResult result = ssFindBestBig(allAlis, qSeq, genoSeq, stringency, needle, hay, null /* bundle not passed for forceMonotonic */);
	    if (traceOsaMonotonic) {
		int outCount = 0;
		for (FfAli a = result.bestPath; a != null; a = a.getRight()) outCount++;
		System.err.println("DEBUG JAVA OsaMismatch forceMonotonic rechain result: blocks=" + outCount);
	    }
	    
	    if (debugThis && result.bestPath != null) {
		System.err.println("DEBUG forceMonotonic: after re-chaining, got:");
		int count = 0;
		FfAli a = result.bestPath;
		while (a != null) {
		    System.err.println("  [" + count++ + "] q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd());
		    a = a.getRight();
		}
	    }
	    
	    // Only the best chain is kept. result.leftovers is dropped, so blocks outside that chain
	    // leave the path and do not return to ssStitch's leftovers. No bundle is passed, so target
	    // coordinates are not mapped for translated searches.
	    return result.bestPath;
	}
	
	if (debugThis) System.err.println("DEBUG forceMonotonic: chain IS monotonic, returning as-is");
	// If hay-wise list is all ordered just return it.
	return aliList;
    }

    /**
     * Prints nothing unless DEBUG or forceDebug is set.
     */
    private static void printFfAliChain(String label, FfAli ali, boolean forceDebug) {
	if (!DEBUG && !forceDebug) return;
	
	System.err.println(label);
	int count = 0;
	FfAli a = ali;
	while (a != null) {
	    System.err.println("  [" + count++ + "] q" + a.getNStart() + "-" + a.getNEnd() + " t" + a.getHStart() + "-" + a.getHEnd());
	    a = a.getRight();
	}
    }

    /**
     * Return TRUE if list is ordered in both query and target.
     */
    private static boolean isMonotonic(FfAli aliList) {
	// Each block must start at or after the previous block's end on both axes: touching counts as
	// ordered, but a one-base overlap does not. Null and single-block lists pass.
	if (aliList == null) return true;
	FfAli prev = aliList;
	FfAli cur = aliList.getRight();
	while (cur != null) {
	    if (cur.getNStart() < prev.getNEnd() || cur.getHStart() < prev.getHEnd()) {
		return false;
	    }
	    prev = cur;
	    cur = cur.getRight();
	}
	return true;
    }

    // ---------- KD data structures and operations (C model) ----------
    
    private static class KdLeaf {
	CBlock cb;          // The block (set once at creation)
	double totalScore;  // Best cumulative chain score (mutated by the predecessor search)
	KdBranch bestPred;  // Best predecessor branch
        KdLeaf next;
	/**
	 * Scratch flag with two uses: lo/hi membership while the tree is built, then "already in a
	 * chain" while chains are peeled. chainBlocks clears it between the two.
	 */
	boolean hit;

	KdLeaf(CBlock cb) {
	    this.cb = cb;
	    // Starts at the block's own score, the total of a chain holding just this block.
	    this.totalScore = cb.score;
	    this.bestPred = null;
            this.next = null;
	    this.hit = false;
	}
    }
    
    /**
     * Tree node: a leaf wrapper when leaf is set, otherwise an inner node split at cutCoord with
     * lo and hi children.
     */
    private static class KdBranch {
	KdLeaf leaf = null;
	KdBranch lo = null;
	KdBranch hi = null;
	/**
	 * Largest coordinate, in this node's split dimension, among the leaves sent to lo; hi leaves
	 * have values at or above it.
	 */
	int cutCoord = 0;  // C's kdCoor (int)
	/**
	 * maxQ and maxT are the largest query and target ends under this node, fixed at build time;
	 * bestPredecessor uses them to bound the gap from any leaf below.
	 */
	int maxQ = 0;
	int maxT = 0;
	/**
	 * Largest totalScore pushed through this node so far; it starts at 0 and only rises, via
	 * updateScoresOnWay.
	 */
	double maxScore = 0;
    }
    
    private static class KdTree {
	KdBranch root;
	KdTree(KdBranch root) {
	    this.root = root;
	}
    }
    
    /**
     * Builds a 2-d tree over one set of leaves, given twice: qList sorted by qStart ascending and
     * tList sorted by tStart ascending. Both windows must hold the same leaves. In the Q dimension
     * lo gets the lowest-qStart half and cutCoord is the largest qStart in it. In the T dimension
     * lo gets the lowest-tStart half and cutCoord
     * is the largest tStart in it. Dimensions alternate by level, starting with Q at the root.
     */
    private static KdBranch kdTreeFromSortedLists(List<KdLeaf> qList, List<KdLeaf> tList, int start, int end, int dim) {
	if (start >= end) return null;
	// A window of one leaf becomes a leaf branch, which takes its bounds from that block's ends.
	if (end - start == 1) {
	    // Single element case - return the leaf itself
	    KdLeaf leaf = tList.get(start);
	    KdBranch branch = new KdBranch();
	    branch.leaf = leaf;
            branch.maxQ = leaf.cb.qEnd;
            branch.maxT = leaf.cb.tEnd;
	    return branch;
	}
	
	int nodeCount = end - start;
	KdBranch branch = new KdBranch();
	branch.leaf = null;

	// Debug/invariant check: the current qList/tList windows must contain the same leaves.
        if (DEBUG_KD_BUILD_FOCUS && nodeCount <= 32) {
	    // Identity sets are used because KdLeaf does not override equals; the check only prints a
	    // message.
	    Set<KdLeaf> qSet = Collections.newSetFromMap(new IdentityHashMap<KdLeaf, Boolean>());
	    Set<KdLeaf> tSet = Collections.newSetFromMap(new IdentityHashMap<KdLeaf, Boolean>());
	    for (int i = start; i < end; ++i) {
		qSet.add(qList.get(i));
		tSet.add(tList.get(i));
	    }
	    if (qSet.size() != tSet.size() || !qSet.equals(tSet)) {
		System.err.println("DEBUG JAVA kdBuildFocus invariant mismatch: nodeCount=" + nodeCount
			+ " qSet=" + qSet.size() + " tSet=" + tSet.size());
	    }
	}
	
	// Cut at the element just below the median (0-based index medianIx-1)
	List<KdLeaf> currentDimList = (dim == 0) ? qList : tList;
	// floor(n/2) leaves go to lo. Example at the query level with qStarts 1, 3, 3, 8, 9: medianIx
	// is 2 and cutCoord 3, lo gets 1 and 3, and hi gets 3, 8 and 9. Equal coordinates can thus
	// fall on both sides of a cut.
	int medianIx = nodeCount / 2;
	int cutIndex = start + medianIx - 1;
	if (cutIndex < start) cutIndex = start;
	KdLeaf cutLeaf = currentDimList.get(cutIndex);
	branch.cutCoord = (dim == 0) ? cutLeaf.cb.qStart : cutLeaf.cb.tStart;

        if (DEBUG_KD_BUILD_FOCUS && dim == 1 &&
                branch.cutCoord >= DEBUG_KD_BUILD_FOCUS_MIN &&
                branch.cutCoord <= DEBUG_KD_BUILD_FOCUS_MAX) {
	    System.err.println("DEBUG JAVA kdBuildFocus: dim=" + dim + " nodeCount=" + nodeCount
		    + " medianIx=" + medianIx + " cutIndex=" + cutIndex + " cutCoord=" + branch.cutCoord);
	    for (int ix = start; ix < end; ++ix) {
		KdLeaf leaf = tList.get(ix);
		System.err.println("  tList[" + ix + "]: q" + leaf.cb.qStart + "-" + leaf.cb.qEnd
			+ " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd
			+ " hit=" + leaf.hit);
	    }
	    for (int ix = start; ix < end; ++ix) {
		KdLeaf leaf = qList.get(ix);
		if ((leaf.cb.qStart >= 4429 && leaf.cb.qStart <= 4455)
			|| (leaf.cb.qStart == 66 && leaf.cb.qEnd >= 1080 && leaf.cb.qEnd <= 1090)
			|| (leaf.cb.qStart >= 3970 && leaf.cb.qStart <= 4355)) {
		    System.err.println("  qList[" + ix + "]: q" + leaf.cb.qStart + "-" + leaf.cb.qEnd
			    + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd
			    + " hit=" + leaf.hit);
		}
	    }
	}
		
	if (DEBUG && nodeCount == 16 && dim == 0) {
	    System.err.println("JAVA kdBuild: nodeCount=" + nodeCount + " dim=" + dim + " calling medianVal with medianIx=" + medianIx);
	    System.err.println("JAVA medianVal: nodeCount=" + nodeCount + " dim=" + dim + " medianIx=" + medianIx + " cutIndex=" + cutIndex + ", selected leaf q" + cutLeaf.cb.qStart + "-" + cutLeaf.cb.qEnd + " t" + cutLeaf.cb.tStart + "-" + cutLeaf.cb.tEnd + ", returning " + branch.cutCoord);
	}
	if (DEBUG && nodeCount == 16 && dim == 1) {
	    System.err.println("DEBUG JAVA kdTree: nodeCount=" + nodeCount + " dim=" + dim + " medianIx=" + medianIx + " cutIndex=" + cutIndex + " cutCoord=" + branch.cutCoord + " cutLeaf=q" + cutLeaf.cb.qStart + "-" + cutLeaf.cb.qEnd + " t" + cutLeaf.cb.tStart + "-" + cutLeaf.cb.tEnd);
	}
	if (DEBUG && (nodeCount > 10 || dim == 0)) {
	    System.err.println("DEBUG kdTree: nodeCount=" + nodeCount + " dim=" + dim + " medianIx=" + medianIx + " cutIndex=" + cutIndex + " cutCoord=" + branch.cutCoord + " cutLeaf=q" + cutLeaf.cb.qStart + "-" + cutLeaf.cb.qEnd);
	}
	if (DEBUG && nodeCount == 8 && dim == 1) {
	    System.err.println("DEBUG Java kdTree: nodeCount=8 dim=1, showing tList elements:");
	    for (int i = start; i < end && i < tList.size(); ++i) {
		KdLeaf leaf = tList.get(i);
		System.err.println("  tList[" + i + "]: q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd + " hit=" + leaf.hit);
	    }
	    System.err.println("  Selected cutIndex=" + cutIndex + ": q" + cutLeaf.cb.qStart + "-" + cutLeaf.cb.qEnd + " t" + cutLeaf.cb.tStart + "-" + cutLeaf.cb.tEnd + " returning cutCoord=" + branch.cutCoord);
	}
	
	// Mark the first medianIx items of the current dimension as hit (they go to lo)
	for (int i = start; i < end; ++i) {
	    KdLeaf leaf = currentDimList.get(i);
	    leaf.hit = false;
	}
	// The hit flag marks lo membership: it is cleared across the window, then set on the first
	// medianIx leaves of the dimension being split. Filtering both lists by that flag below gives
	// two sublists with the same leaves, each still sorted in its own dimension.
	for (int i = start; i < start + medianIx; ++i) {
	    KdLeaf leaf = currentDimList.get(i);
	    leaf.hit = true;
	}
	
	// Build sub-lists maintaining sorted order
	List<KdLeaf> qListLo = new ArrayList<>();
	List<KdLeaf> qListHi = new ArrayList<>();
	List<KdLeaf> tListLo = new ArrayList<>();
	List<KdLeaf> tListHi = new ArrayList<>();
	
	for (int i = start; i < end; ++i) {
	    KdLeaf qLeaf = qList.get(i);
	    if (qLeaf.hit) {
		qListLo.add(qLeaf);
	    } else {
		qListHi.add(qLeaf);
	    }
	}
	for (int i = start; i < end; ++i) {
	    KdLeaf tLeaf = tList.get(i);
	    if (tLeaf.hit) {
		tListLo.add(tLeaf);
	    } else {
		tListHi.add(tLeaf);
	    }
	}
	
	int loCount = qListLo.size();
	int hiCount = qListHi.size();
	
	// Children split on the other dimension and are built from the new lists, starting at index 0.
	int newDim = 1 - dim;
	branch.lo = kdTreeFromSortedLists(qListLo, tListLo, 0, loCount, newDim);
	branch.hi = kdTreeFromSortedLists(qListHi, tListHi, 0, hiCount, newDim);
	
	// Debug: show which blocks went to lo vs hi
	if (DEBUG && nodeCount >= 4) {
	    System.err.println("  JAVA kdTree split: dim=" + dim + " nodeCount=" + nodeCount + " cutCoord=" + branch.cutCoord + " → lo=" + loCount + " hi=" + hiCount);
	    System.err.println("    Lo blocks:");
	    for (int i = 0; i < Math.min(qListLo.size(), 10); i++) {
		KdLeaf leaf = qListLo.get(i);
		System.err.println("      [" + i + "] q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd);
	    }
	    System.err.println("    Hi blocks:");
	    for (int i = 0; i < Math.min(qListHi.size(), 10); i++) {
		KdLeaf leaf = qListHi.get(i);
		System.err.println("      [" + i + "] q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd);
	    }
	    if (branch.lo != null) System.err.println("    lo: maxQ=" + branch.lo.maxQ + " maxT=" + branch.lo.maxT);
	    if (branch.hi != null) System.err.println("    hi: maxQ=" + branch.hi.maxQ + " maxT=" + branch.hi.maxT);
	}
	// The bounds take the larger of the children's.
	if (branch.lo != null && branch.hi != null) {
	    branch.maxQ = Math.max(branch.lo.maxQ, branch.hi.maxQ);
	    branch.maxT = Math.max(branch.lo.maxT, branch.hi.maxT);
	} else if (branch.lo != null) {
            branch.maxQ = branch.lo.maxQ;
            branch.maxT = branch.lo.maxT;
	} else if (branch.hi != null) {
            branch.maxQ = branch.hi.maxQ;
            branch.maxT = branch.hi.maxT;
	} else {
            branch.maxQ = 0;
            branch.maxT = 0;
        }
	
	return branch;
    }
    
    /**
     * Candidate predecessor: score is the chain total if lonely follows pred, and pred is the leaf
     * branch it came from; a null pred means none was found.
     */
    private static class PredScore {
	double score;
	KdBranch pred;
	PredScore(double score, KdBranch pred) {
	    this.score = score;
	    this.pred = pred;
	}
    }

    // Debug mode for KD-tree traversal
    private static final boolean DEBUG_KDTREE = Boolean.getBoolean("jblat.supstitch.debugKdTree");
    /**
     * Query start of the block whose tree search is traced when DEBUG_KDTREE is on, set through
     * jblat.supstitch.debugBlockQ.
     */
    private static final int DEBUG_BLOCK_Q = Integer.getInteger("jblat.supstitch.debugBlockQ", 105);
    /**
     * Build-time trace switch; the two values below bound the target cut coordinates that get
     * dumped.
     */
    private static final boolean DEBUG_KD_BUILD_FOCUS = Boolean.getBoolean("jblat.supstitch.debugKdBuildFocus");
    private static final int DEBUG_KD_BUILD_FOCUS_MIN = Integer.getInteger("jblat.supstitch.debugKdBuildFocusMin", 7635700);
    private static final int DEBUG_KD_BUILD_FOCUS_MAX = Integer.getInteger("jblat.supstitch.debugKdBuildFocusMax", 7635900);
    
    /**
     * Find best predecessor for lonely (C: findBestPred).
     * Traverses tree to find block with highest totalScore that is compatible with lonely.
     * Only updates bestSoFar if a better score is found.
     * Branches are pruned when branch.maxScore + lonely score (minus the gap penalty) cannot beat bestSoFar.
     */
    private static PredScore bestPredecessor(KdLeaf lonely, int stringency, byte[] needle, byte[] hay, int dim, KdBranch branch, PredScore bestSoFar) {
	if (branch == null) return bestSoFar;
	
	// PRUNE1: maxScore + lonelyScore < bestSoFar → skip entire subtree
	boolean debugThis = DEBUG_KDTREE && (lonely.cb.qStart == DEBUG_BLOCK_Q || lonely.cb.qStart == 359);
	// First bound: the best total anywhere below plus lonely's own score, with no connection cost
	// taken off.
	double maxScore = branch.maxScore + lonely.cb.score;
	if (debugThis) {
	    System.err.println("  JAVA checking branch: maxScore=" + (int)branch.maxScore + 
		" + lonely.score=" + lonely.cb.score + " = " + (int)maxScore + ", bestSoFar=" + (int)bestSoFar.score + 
		", branch.maxQ=" + branch.maxQ + ", branch.maxT=" + branch.maxT);
	}
	// Strict <, so a subtree that can only tie the current best is still searched, though a tie
	// never replaces it.
	if (maxScore < bestSoFar.score) {
	    if (debugThis) System.err.println("  PRUNE1: maxScore=" + (int)maxScore + " < bestSoFar=" + (int)bestSoFar.score);
	    if (DEBUG_KDTREE && (lonely.cb.qStart == 1086 || lonely.cb.qStart == DEBUG_BLOCK_Q)) {
		System.err.println("  [q" + lonely.cb.qStart + "] PRUNE1 at branch: maxScore=" + maxScore + 
		    " (branch.maxScore=" + branch.maxScore + " + lonely.score=" + lonely.cb.score + 
		    ") < bestSoFar=" + bestSoFar.score + 
		    " branch.maxQ=" + branch.maxQ + " branch.maxT=" + branch.maxT);
	    }
	    return bestSoFar;
	}
	
	// PRUNE2: maxScore + lonelyScore - gapPenalty < bestSoFar
	// Negative gaps (overlap or adjacency) are clamped to zero.
	int dq = lonely.cb.qStart - branch.maxQ;
	// Second bound: subtract the gap penalty measured from the corner maxQ, maxT, the nearest any
	// block below can end. Example: lonely at q500 t9000 with branch maxQ 480 and maxT 8000 gives
	// gaps 20 and 1000, priced as calcGapPenalty(1000, 20, stringency).
	int dt = lonely.cb.tStart - branch.maxT;
	if (dq < 0) dq = 0;  // overlap or adjacency
	if (dt < 0) dt = 0;
	int gapCost = calcGapPenalty(dt, dq, stringency);
	maxScore -= (double)gapCost;
	
	if (maxScore < bestSoFar.score) {
	    if (debugThis) System.err.println("  PRUNE2: maxScore=" + maxScore + " (after gap=" + gapCost + ") < bestSoFar=" + bestSoFar.score);
	    if (DEBUG_KDTREE && (lonely.cb.qStart == 1086 || lonely.cb.qStart == DEBUG_BLOCK_Q)) {
		System.err.println("  [q" + lonely.cb.qStart + "] PRUNE2 at branch: maxScore=" + maxScore + 
		    " (gap=" + gapCost + ") < bestSoFar=" + bestSoFar.score);
	    }
	    return bestSoFar;
	}
	
	// Leaf node
	if (branch.leaf != null) {
	    KdLeaf leaf = branch.leaf;
	    if (debugThis) System.err.println("  JAVA evaluating LEAF candidate: q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd + 
		" (qStart=" + leaf.cb.qStart + " < lonely.qStart=" + lonely.cb.qStart + "? tStart=" + leaf.cb.tStart + " < lonely.tStart=" + lonely.cb.tStart + "?)");
	    // Only consider leaves that start before lonely in both query and target
	    if (leaf.cb.qStart < lonely.cb.qStart && leaf.cb.tStart < lonely.cb.tStart) {
		// Both starts must be strictly earlier. Ends are not checked, so overlaps reach
		// ssConnectCost, which prices them.
		int connectCost = ssConnectCost(leaf.cb, lonely.cb, stringency, needle, hay);
		// Chain total up to and including leaf, plus lonely's own score, minus the connection cost
                double score = leaf.totalScore + lonely.cb.score - connectCost;
		boolean debugConnect = DEBUG && lonely.cb.qStart <= 400 && leaf.cb.qStart <= 400;
		if (debugConnect || debugThis) {
		    System.err.println("  JAVA LEAF q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd +
			" totalScore=" + (int)leaf.totalScore + " → q" + lonely.cb.qStart + "-" + lonely.cb.qEnd + " connectCost=" + connectCost +
			" newScore=" + (int)score + " bestSoFar=" + (int)bestSoFar.score);
		}
		if (score > bestSoFar.score) {
                    if (debugThis) System.err.println("    -> NEW BEST!");
                    // A fresh object, so the caller's starting PredScore keeps its values.
                    bestSoFar = new PredScore(score, branch);
		}
	    } else if (debugThis) {
		System.err.println("  JAVA LEAF REJECTED q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " t" + leaf.cb.tStart + "-" + leaf.cb.tEnd +
		    ": qStart check=" + (leaf.cb.qStart < lonely.cb.qStart ? "PASS" : "FAIL") +
		    " tStart check=" + (leaf.cb.tStart < lonely.cb.tStart ? "PASS" : "FAIL"));
	    }
	    return bestSoFar;
	}
	
	// Internal node - explore hi first when lonely lies above the cut, then always lo
	int newDim = 1 - dim;
	// Coordinate of lonely in the dimension this node splits.
	int dimCoord = (dim == 0) ? lonely.cb.qStart : lonely.cb.tStart;
	if (debugThis) {
	    String willExplore = (dimCoord > branch.cutCoord) ? "HI first" : "LO only";
	    System.err.println("  JAVA [q" + lonely.cb.qStart + "] exploring branch: dim=" + dim + " dimCoord=" + dimCoord + " cutCoord=" + branch.cutCoord + ", will explore " + willExplore);
	}
	// Hi leaves have coordinates at or above cutCoord, so when lonely's coordinate is at or below
	// the cut none of them starts strictly before it, and hi is skipped. Lo is always searched.
	if (dimCoord > branch.cutCoord) {
	    if (debugThis) System.err.println("  -> Exploring HI branch first (dimCoord > cutCoord)");
	    bestSoFar = bestPredecessor(lonely, stringency, needle, hay, newDim, branch.hi, bestSoFar);
	}
	if (debugThis) System.err.println("  -> Exploring LO branch");
	bestSoFar = bestPredecessor(lonely, stringency, needle, hay, newDim, branch.lo, bestSoFar);
	return bestSoFar;
    }
    
    /**
     * Update scores on the way to a leaf (C: updateScoresOnWay).
     */
    private static void updateScoresOnWay(KdBranch branch, int dim, KdLeaf leaf) {
	// Raises maxScore on every node on the way down to the leaf's position.
	if (branch == null) return;
	int dimCoord = (dim == 0) ? leaf.cb.qStart : leaf.cb.tStart;
	
	boolean debugThis = DEBUG && (leaf.cb.qStart == 359 || leaf.cb.qStart == 560 || leaf.cb.qStart == 659 || leaf.cb.qStart == 1086 || leaf.cb.qStart == 1347);
	if (debugThis) {
	    System.err.println("DEBUG JAVA updateScoresOnWay: q" + leaf.cb.qStart + "-" + leaf.cb.qEnd + " dim=" + dim + 
		" dimCoord=" + dimCoord + " cutCoord=" + branch.cutCoord + " totalScore=" + (int)leaf.totalScore + 
		", branch.maxScore before=" + (int)branch.maxScore);
	}
	
	// Update maxScore with leaf's totalScore if larger
	if (branch.maxScore < leaf.totalScore) {
            // maxScore only grows, so it stays an upper bound on the totals of every leaf pushed
            // through the node.
            branch.maxScore = leaf.totalScore;
	}
	
	if (debugThis) {
	    System.err.println("  -> branch.maxScore after=" + (int)branch.maxScore);
	    if (branch.leaf == null) {
		if (dimCoord <= branch.cutCoord) {
		    System.err.println("  -> will update lo branch (dimCoord " + dimCoord + " <= cutCoord " + branch.cutCoord + ")");
		}
		if (dimCoord >= branch.cutCoord) {
		    System.err.println("  -> will update hi branch (dimCoord " + dimCoord + " >= cutCoord " + branch.cutCoord + ")");
		}
	    } else {
		System.err.println("  -> reached LEAF node");
	    }
	}
	
	// Stop at leaf
	if (branch.leaf != null) return;
	
	int newDim = 1 - dim;
	// Equality with the cut coordinate updates both sides.
	if (dimCoord <= branch.cutCoord) updateScoresOnWay(branch.lo, newDim, leaf);
	// A leaf whose coordinate equals the cut may sit in either child, so both are updated; raising
	// a child that does not hold the leaf only loosens that child's bound.
	if (dimCoord >= branch.cutCoord) updateScoresOnWay(branch.hi, newDim, leaf);
    }

}
