/*
 * Finds an approximate alignment of a needle range inside a hay range and returns it as a doubly
 * linked chain of FfAli blocks, or null. ffFind builds a fresh instance that holds both sequences,
 * and findBestAli computes base frequencies from the hay window. It then calls recursiveWeave,
 * which tries an exact hit first, then picks rare needle oligos, finds their exact hay
 * occurrences, groups them by diagonal and keeps the best-scoring group. recursiveWeave then
 * recurses into each remaining gap with a doubled probability limit. findBestAli then refines the
 * chain with merges, two rounds of expansion, trimming, hay-overlap removal, gap reconsideration
 * and good-end counting. The ThreadLocal fields only steer stderr tracing, and none of them
 * changes the result.
 */
package org.zenriria.blat.align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenriria.blat.util.DnaUtil;

/**
 * Fuzzy finder - finds approximate matches between needle and haystack
 *
 * It uses a multi-stage approach:
 * 1. Find improbable oligos (rare subsequences)
 * 2. Find exact matches in haystack
 * 3. Weave matches into alignments
 * 4. Expand alignments
 *
 */
public class FuzzyFinder {

    /**
     * Stringency codes are used directly as indexes into the four tables below, so only the values
     * 0 to 3 are valid. FF_EXACT makes recursiveWeave stop after the whole-window exact search,
     * FF_CDNA enables intron sliding, and FF_TIGHT and FF_CDNA turn on the first-window
     * probability gate.
     */
    public static final int FF_TIGHT = 0;
    public static final int FF_CDNA = 1;
    public static final int FF_LOOSE = 2;
    public static final int FF_EXACT = 3;

    /**
     * Result of an oligo search: offset is relative to the start that the search was given, length
     * is the number of bases, and prob is the product of the hay base frequencies over those
     * bases.
     */
    private static class OligoResult {
        int offset;
        int length;
        double prob;

        OligoResult(int offset, int length, double prob) {
            this.offset = offset;
            this.length = length;
            this.prob = prob;
        }
    }

    /**
     * Initial probMax for the outermost recursiveWeave call, indexed by stringency.
     * rwFindTilesBetween divides it by the number of possible tile positions to get a per-tile
     * limit, and each nested gap window doubles it.
     */
    private static final double[] TILE_STRIN_PROB_MULT = {1e-4, 5e-4, 5e-4, 5e-1};
    /**
     * gapPenalty for the first expandAlis pass, indexed by stringency. The next-match searches add
     * it to the bit length of the diagonal distance to set the required exact match length, so 0
     * for FF_TIGHT allows one-base anchors at distance 1.
     */
    private static final int[] INI_EXP_GAP_PEN = {0, 4, 4, 4};
    /**
     * gapPenalty for the second expandAlis pass. expandAlis recognises the value 3 as the second
     * pass, but only to decide whether to print expansion traces.
     */
    private static final int[] ADD_EXP_GAP_PEN = {0, 3, 3, 3};
    /**
     * Lower bound on matchSize in findBestAli, indexed by stringency. matchSize only feeds the
     * skip limit of the second expansion, as twice its value.
     */
    private static final int[] MID_TILE_MIN_SIZE = {0, 12, 12, 4};

    // Instance state for frequency table and settings
    private double[] rwFreq = new double[4];  // Frequency of each base
    /**
     * Set for each search from the stringency. In the shown code it is only printed in
     * reconsiderAlignedGaps traces.
     */
    private boolean rwIsCdna;
    /**
     * When true, the first window that produces a woven chain must pass the evalExactAli test.
     * rwFindTilesBetween clears it after the first pass, so deeper gap windows are never rejected
     * this way.
     */
    private boolean rwCheckGoodEnough;

    // Per-thread context for debug logging
    private static final ThreadLocal<String> DEBUG_QUERY = new ThreadLocal<>();
    /**
     * Target name for trace filters, paired with DEBUG_QUERY. Both are per-thread, so concurrent
     * searches on different threads keep separate names.
     */
    private static final ThreadLocal<String> DEBUG_TARGET = new ThreadLocal<>();
    private static final String THROWBACK_QUERY = "A530054K11";
    private static final boolean TRACE_FFIND_DEBUG = false;
    /**
     * Read once at class load. Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case. Either of these two flags widens gap-search tracing and enables
     * window tracing.
     */
    private static final boolean TRACE_GAP_SEARCH = Boolean.getBoolean("jblat.traceGapSearch");
    private static final boolean TRACE_OSA_MISMATCH = Boolean.getBoolean("jblat.traceOsaMismatch");
    /**
     * Query names that turn on tracing through isTraceQuery. The shown code adds no names, so the
     * set stays empty unless filled elsewhere.
     */
    private static final Set<String> TRACE_QUERIES = new HashSet<>();

    /**
     * Tags the current thread with query and target names for the trace filters. Callers should
     * pair it with clearDebugContext so that names do not leak into a later job that runs on the
     * same pooled thread.
     */
    public static void setDebugContext(String queryName, String targetName) {
        DEBUG_QUERY.set(queryName);
        DEBUG_TARGET.set(targetName);
    }

    public static void clearDebugContext() {
        DEBUG_QUERY.remove();
        DEBUG_TARGET.remove();
    }

    // Query orientation awareness for debug coordinate display
    private static final ThreadLocal<Integer> DEBUG_QUERY_SIZE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> DEBUG_QUERY_IS_RC = new ThreadLocal<>();

    // Hardcoded debug coordinates for tile tracing
    private static final int TRACE_TILE_FOCUS_T = 30461;
    private static final int TRACE_TILE_FOCUS_LEN = 40;
    private static final int TRACE_TILE_FOCUS_Q_MIN = 2626;
    private static final int TRACE_TILE_FOCUS_Q_MAX = 3189;
    private static final int TRACE_TILE_FOCUS_DIAG = 27835;
    
    /**
     * Set query size and orientation for coordinate display.
     * When displaying debug coordinates, if querySize and isRc are set,
     * coordinates will be converted to forward strand display coordinates.
     *
     * @param querySize The actual query size in bp
     * @param isRc True if currently processing reverse complement
     */
    public static void setQueryOrientation(int querySize, boolean isRc) {
        // Both values must be set for the getDisplay helpers to convert coordinates. If only one
        // is present, positions are shown unchanged.
        DEBUG_QUERY_SIZE.set(querySize);
        DEBUG_QUERY_IS_RC.set(isRc);
    }
    
    /**
     * Clear query orientation context
     */
    public static void clearQueryOrientation() {
        DEBUG_QUERY_SIZE.remove();
        DEBUG_QUERY_IS_RC.remove();
    }
    
    /**
     * Check if we're currently processing reverse complement
     */
    private static boolean isRcContext() {
        // An unset value counts as forward strand.
        Boolean rc = DEBUG_QUERY_IS_RC.get();
        return rc != null && rc;
    }
    
    /**
     * Get display position for query start, converting rc coordinates if needed
     */
    private static int getDisplayQStart(int ns, int ne) {
        // Reverse-complement coordinates are turned into forward ones. For example, with size 1000
        // and an rc range 100-150, the display start is 1000-150 = 850 and the end is 900.
        Integer size = DEBUG_QUERY_SIZE.get();
        if (size != null && isRcContext()) {
            // Convert from rc to forward: forward start = size - rc end
            return size - ne;
        }
        return ns;
    }
    
    /**
     * Get display position for query end, converting rc coordinates if needed
     */
    private static int getDisplayQEnd(int ns, int ne) {
        // Mirror of getDisplayQStart: with size 1000 and rc range 100-150 the display end is
        // 1000-100 = 900.
        Integer size = DEBUG_QUERY_SIZE.get();
        if (size != null && isRcContext()) {
            // Convert from rc to forward: forward end = size - rc start
            return size - ns;
        }
        return ne;
    }
    
    /**
     * Get display position for needle, converting rc coordinates if needed (0-based)
     */
    private static int getDisplayQPos(int pos) {
        // Single positions map as size-(pos+1), so rc position 0 of a 1000-base query displays as
        // 999, the last forward base.
        Integer size = DEBUG_QUERY_SIZE.get();
        if (size != null && isRcContext()) {
            // pos is a 0-based position in rc; forward = size - (rc_pos + 1)
            return size - (pos + 1);
        }
        return pos;
    }
    
    /**
     * Format a query range for display (handles rc conversion)
     */
    private static String formatDisplayRange(int ns, int ne) {
        // Builds the "qSTART-END" label from display coordinates, so reverse-complement ranges
        // print in forward terms.
        return "q" + getDisplayQStart(ns, ne) + "-" + getDisplayQEnd(ns, ne);
    }
    
    /**
     * The diagonal is measured against the display query start. In an rc context it therefore
     * differs from the raw h minus ns that the matching code uses.
     */
    private static int displayDiag(int h, int ns, int ne) {
        return h - getDisplayQStart(ns, ne);
    }
    
    /**
     * Check if the current query is in the trace set
     */
    private boolean isTraceQuery() {
        // A missing query name never matches, so tracing stays off on threads without a debug
        // context.
        String queryName = DEBUG_QUERY.get();
        return queryName != null && TRACE_QUERIES.contains(queryName);
    }

    /**
     * The ns and ne arguments do not affect the decision. Without either property flag only
     * trace-set membership counts; with a flag, a few fixed query and target name pairs also
     * enable gap-search tracing.
     */
    private boolean shouldTraceGapSearch(int ns, int ne) {
        if (!TRACE_GAP_SEARCH && !TRACE_OSA_MISMATCH) return isTraceQuery();
        String queryName = DEBUG_QUERY.get();
        String targetName = DEBUG_TARGET.get();
        if ("Aco018899.1".equals(queryName) && "scaffold_1084".equals(targetName)) {
            return true;
        }
        if ("OsaLOC_Os02g26420.1".equals(queryName) && "OsaChr4".equals(targetName)) {
            return true;
        }
        return isTraceQuery();
    }
    
    /**
     * Check if we should trace the target range for tile search debugging
     */
    private boolean shouldTraceTilesWindow(int ns, int ne, int hs, int he, Integer absHsOverride, Integer absHeOverride, boolean isRcHay) {
        // Returns false unless a property flag is set. If both hay overrides are present it
        // returns true at once. Otherwise it compares display needle coordinates and effective hay
        // coordinates against fixed windows; isRcHay is not consulted.
        if (!TRACE_GAP_SEARCH && !TRACE_OSA_MISMATCH) return false;
        if (absHsOverride != null && absHeOverride != null) return true;
        String queryName = DEBUG_QUERY.get();
        String targetName = DEBUG_TARGET.get();
        int dispNs = getDisplayQStart(ns, ne);
        int dispNe = getDisplayQEnd(ns, ne);
        
        // Hay overrides from setTraceWindowOverride take priority over the local window, so a
        // caller can match on absolute target coordinates.
        int hayStart = absHsOverride != null ? absHsOverride : hs;
        int hayEnd = absHeOverride != null ? absHeOverride : he;
        
        if ("Al_scaffold_0006_3809".equals(queryName) && "6".equals(targetName)
            && dispNs == 308 && dispNe == 1246 && hs == 3011 && he == 3951) {
            return true;
        }
        if ("OsaLOC_Os02g26420.1".equals(queryName) && "OsaChr4".equals(targetName)) {
            return dispNs == 551 && dispNe == 2119 && hayStart == 13324702 && hayEnd == 13687525;
        }
        if (dispNs == 680 && dispNe == 1241 && hayStart == 28377182 && hayEnd == 28377423) return true;
        if ("AMTR_V6_001913.mRNA1".equals(queryName) && "AT_V6_CHR02".equals(targetName)) {
            return dispNs == 680 && dispNe == 1241 && hayStart == 28377182 && hayEnd == 28377423;
        }
        // Fallback window test that applies whatever the query and target names are.
        return dispNs == 2626 && dispNe == 3189 && hayStart == 30069 && hayEnd == 31113;
    }
    
    /**
     * One-shot overrides. recursiveWeave reads them and removes them on its next call, so they
     * affect the trace decision of one window only; nested gap calls see none.
     */
    private static final ThreadLocal<Integer> TRACE_WINDOW_NS_OVERRIDE = new ThreadLocal<>();
    private static final ThreadLocal<Integer> TRACE_WINDOW_NE_OVERRIDE = new ThreadLocal<>();
    private static final ThreadLocal<Integer> TRACE_CHUNK_START = new ThreadLocal<>();
    private static final ThreadLocal<Integer> TRACE_TARGET_START_OVERRIDE = new ThreadLocal<>();
    private static final ThreadLocal<Integer> TRACE_TARGET_END_OVERRIDE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> TRACE_TARGET_IS_RC = new ThreadLocal<>();

    /**
     * If any of the four coordinates is null, all five overrides are cleared together. This keeps
     * a half-set override from surviving to a later call.
     */
    public static void setTraceWindowOverride(Integer ns, Integer ne, Integer targetStart, Integer targetEnd, boolean isRcHay) {
        if (ns == null || ne == null || targetStart == null || targetEnd == null) {
            TRACE_WINDOW_NS_OVERRIDE.remove();
            TRACE_WINDOW_NE_OVERRIDE.remove();
            TRACE_TARGET_START_OVERRIDE.remove();
            TRACE_TARGET_END_OVERRIDE.remove();
            TRACE_TARGET_IS_RC.remove();
            return;
        }
        TRACE_WINDOW_NS_OVERRIDE.set(ns);
        TRACE_WINDOW_NE_OVERRIDE.set(ne);
        TRACE_TARGET_START_OVERRIDE.set(targetStart);
        TRACE_TARGET_END_OVERRIDE.set(targetEnd);
        TRACE_TARGET_IS_RC.set(isRcHay);
    }

    /**
     * Offset added to hay positions in next-match trace lines so they print as absolute target
     * coordinates. A null argument clears it.
     */
    public static void setTraceChunkStart(Integer chunkStart) {
        if (chunkStart == null) {
            TRACE_CHUNK_START.remove();
        } else {
            TRACE_CHUNK_START.set(chunkStart);
        }
    }

    public static void clearTraceChunkStart() {
        TRACE_CHUNK_START.remove();
    }

    /**
     * With no chunk offset set, absolute and local hay positions print as the same number.
     */
    private static int getTraceChunkStartOrZero() {
        Integer start = TRACE_CHUNK_START.get();
        return start != null ? start : 0;
    }

    // Whether to extend alignments through single N bases
    private static final boolean EXTEND_THROUGH_N = false;

    // Per-search state
    private byte[] needle;
    /**
     * Per-search sequences and bounds are written by ffFind before findBestAli runs. Every index
     * into needle and hay is an absolute array position, not an offset from these starts.
     */
    private byte[] hay;
    private int needleStart;
    private int needleEnd;
    /**
     * The outer hay bounds. recursiveWeave clamps each gap window to these, not to the caller's
     * window.
     */
    private int hayStart;
    private int hayEnd;

    /**
     * Trace logging state
     */
    private boolean traceTilesWindow = false;
    /**
     * Stays true while a traced window is being processed. recursiveWeave saves it and restores it
     * on exit, so tracing enabled for a window also covers its nested gap windows but not its
     * siblings.
     */
    private boolean traceTilesWindowActive = false;
    /**
     * These four fields are written in recursiveWeave for trace context only.
     */
    private int traceNs = 0;
    private int traceNe = 0;
    private int traceHs = 0;
    private int traceHe = 0;

    /**
     * Main entry point - fuzzy find between needle and haystack
     *
     * @param needle the query DNA sequence
     * @param needleStart start position in needle
     * @param needleEnd end position in needle
     * @param hay the target haystack DNA sequence
     * @param hayStart start position in haystack
     * @param hayEnd end position in haystack
     * @param stringency stringency level (FF_TIGHT, FF_CDNA, FF_LOOSE, FF_EXACT)
     * @return FfAli structure containing alignment results
     */
    public static FfAli ffFind(byte[] needle, int needleStart, int needleEnd,
                                byte[] hay, int hayStart, int hayEnd,
                                int stringency) {
        // A new instance per call gives each search its own frequency table, good-enough flag and
        // trace flags. Nothing carries over between ffFind calls.
        FuzzyFinder ff = new FuzzyFinder();
        ff.needle = needle;
        ff.hay = hay;
        ff.needleStart = needleStart;
        ff.needleEnd = needleEnd;
        ff.hayStart = hayStart;
        ff.hayEnd = hayEnd;

        // findBestAli receives the same bounds it was stored with, which makes them the outermost
        // window.
        return ff.findBestAli(needleStart, needleEnd, hayStart, hayEnd, stringency);
    }

    private static boolean DEBUG_EXPAND = false; // Enables verbose expansion logging

    /**
     * Find the best alignment between needle and haystack
     */
    private FfAli findBestAli(int ns, int ne, int hs, int he, int stringency) {
        // Sizes are end minus start, so ends are exclusive.
        int haySize = he - hs;
        int needleSize = ne - ns;

        // Windows of fewer than two bases on either side give null before any tables are built.
        if (needleSize < 2 || haySize < 2) {
            return null;
        }

        // Debug logging for specific queries
        boolean isFirstCall = false;
        boolean isQ772Region = false;
        boolean isQ713Region = false;
        if (isFirstCall) {
            System.err.println("DEBUG Java FIRST ffFind q0-518 t0-712: Starting processing");
        }
        if (isQ772Region) {
            System.err.println("DEBUG Java ffFind q772-1471: Starting processing (t" + hs + "-" + he + ")");
        }
        if (isQ713Region) {
            System.err.println("DEBUG Java ffFind q713-1366: Starting processing (t" + hs + "-" + he + ")");
        }

        // Calculate tile size
        int matchSize = nextPowerOfFour(haySize) + 1;
        // matchSize is nextPowerOfFour(haySize)+1. For haySize 1000, x is shifted 1000, 250, 62,
        // 15, 3, which gives 5 and so matchSize 6. FF_CDNA raises it to 12, making the second
        // expansion skip limit 24.
        if (matchSize < MID_TILE_MIN_SIZE[stringency]) {
            matchSize = MID_TILE_MIN_SIZE[stringency];
        }

        // Make frequency table (updates rwFreq in-place)
        makeFreqTable(hay, hs, he, rwFreq);

        // The base frequency table for the hay window has been filled in place by this point. All
        // oligo probabilities in the tile search use it, so it must be built before weaving.
        rwIsCdna = (stringency == FF_CDNA);
        // Only tight and cDNA searches apply the probability gate to the first woven window.
        rwCheckGoodEnough = (stringency == FF_TIGHT || stringency == FF_CDNA);

        boolean traceStages = false;

        // Find the woven tiles
        FfAli bestAli = findWovenTiles(ns, ne, hs, he, stringency);
        // Null means that the outermost window produced neither an exact hit nor an accepted woven
        // chain. In that case none of the refinement steps run.
        if (bestAli == null) {
            if (isFirstCall) {
                System.err.println("DEBUG Java FIRST ffFind: findWovenTiles returned NULL");
            }
            if (isQ772Region) {
                System.err.println("DEBUG Java ffFind q772-1471: findWovenTiles returned NULL");
            }
            if (isQ713Region) {
                System.err.println("DEBUG Java ffFind q713-1366: findWovenTiles returned NULL");
            }
            return null;
        }

        if (isFirstCall) {
            System.err.println("DEBUG Java FIRST ffFind: After findWovenTiles:");
            int count = 0;
            for (FfAli a = bestAli; a != null; a = a.getRight()) {
                int diag = a.getHStart() - a.getNStart();
                int size = a.getNEnd() - a.getNStart();
                System.err.println("  [" + count + "] n" + a.getNStart() + "-" + a.getNEnd() +
                                 " h" + a.getHStart() + "-" + a.getHEnd() +
                                 " diag=" + diag + " size=" + size);

                // Debug the gap between first and second block
                if (count == 0 && a.getRight() != null) {
                    FfAli next = a.getRight();
                    int gapN = next.getNStart() - a.getNEnd();
                    int gapH = next.getHStart() - a.getHEnd();
                    System.err.println("    Gap to next block: needle=" + gapN + "bp hay=" + gapH + "bp");

                    // Show DNA sequences in this gap region
                    System.err.println("    DNA from n" + a.getNEnd() + " to n" + next.getNStart() + ":");

                    // Show needle sequence in gap
                    StringBuilder nSeq = new StringBuilder();
                    for (int i = a.getNEnd(); i < Math.min(next.getNStart(), a.getNEnd() + 20); i++) {
                        if (i < needle.length) {
                            nSeq.append((char)needle[i]);
                        }
                    }
                    System.err.println("      needle: " + nSeq);

                    // Show hay sequence in gap
                    StringBuilder hSeq = new StringBuilder();
                    for (int i = a.getHEnd(); i < Math.min(next.getHStart(), a.getHEnd() + 20); i++) {
                        if (i < hay.length) {
                            hSeq.append((char)hay[i]);
                        }
                    }
                    System.err.println("      hay:    " + hSeq);

                    // Count matches in gap
                    int matches = 0;
                    int len = Math.min(gapN, gapH);
                    for (int i = 0; i < len; i++) {
                        int ni = a.getNEnd() + i;
                        int hi = a.getHEnd() + i;
                        if (ni < needle.length && hi < hay.length && needle[ni] == hay[hi]) {
                            matches++;
                        }
                    }
                    System.err.println("      Matches: " + matches + "/" + len + " (" + (100.0*matches/len) + "%)");
                }
                count++;
            }
        }

        if (isQ772Region) {
            System.err.println("DEBUG Java ffFind q772-1471: After findWovenTiles:");
            printAliChain(bestAli, ns);
        }
        if (isQ713Region) {
            System.err.println("DEBUG Java ffFind q713-1366: After findWovenTiles:");
            printAliChain(bestAli, ns);
        }

        // Extension and refinement over the whole query-target region

        boolean traceWindow = traceTilesWindow || traceTilesWindowActive || traceStages;
        boolean traceLoggingWindow = false;
        // Intermediate chain dumps are printed only when window tracing was active. traceStages
        // and traceLoggingWindow are fixed false here.
        boolean debugThis = traceWindow || traceLoggingWindow;
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: findBestAli ns=" + ns + " ne=" + ne + " hs=" + hs + " he=" + he);
            System.err.println("DEBUG FuzzyFinder: after findWovenTiles:");
            dumpAlis(bestAli, "  ");
        }

        // Merge alignments that overlap in needle space
        bestAli = mergeNeedleAlis(bestAli);
        // The woven chain has just been passed through mergeNeedleAlis. That step drops blocks
        // contained in their left neighbour and trims needle overlaps, so the expansion steps see
        // neighbours that do not overlap in the needle.
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after first mergeNeedleAlis:");
            dumpAlis(bestAli, "  ");
        }

        // Expand alis to include non-exact matches
        bestAli = expandAlis(bestAli, ns, ne, hs, he, INI_EXP_GAP_PEN[stringency], 1);
        // The first expansion uses the initial gap penalty and maxSkip 1. The next-match searches
        // then look only at the single anti-diagonal next to a block, so only immediate one-base
        // offsets are bridged.
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after first expandAlis:");
            dumpAlis(bestAli, "  ");
        }
        // Merge adjacent alignments again
        bestAli = mergeNeedleAlis(bestAli);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after merge between two expandAlis:");
            dumpAlis(bestAli, "  ");
        }
        // Expand again allowing longer skips
        int secondExpandMaxSkip = 2 * matchSize;
        // The chain was merged once more before this step. The second expansion allows skips up to
        // 2*matchSize, for example 24 for cDNA on a 1000-base hay window, with the additional gap
        // penalty.
        bestAli = expandAlis(bestAli, ns, ne, hs, he, ADD_EXP_GAP_PEN[stringency], secondExpandMaxSkip);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after second expandAlis:");
            dumpAlis(bestAli, "  ");
        }

        // Trim edges
        bestAli = trimAlis(bestAli);
        // trimAlis has moved block edges inward to matching bases, and those edges can now touch
        // or overlap. The merge that follows handles both cases.
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after trimAlis:");
            dumpAlis(bestAli, "  ");
        }
        // Merge again
        bestAli = mergeNeedleAlis(bestAli);
        // Blocks that became contiguous on both axes after trimming are fused, and those that
        // overlap in the needle are cut back.
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after mergeNeedleAlis (post-trim):");
            dumpAlis(bestAli, "  ");
        }

        // Removes partial hay overlaps that remain between needle-disjoint neighbours, so a hay
        // base is not used by two blocks.
        bestAli = mergeHayOverlaps(bestAli);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after mergeHayOverlaps:");
            dumpAlis(bestAli, "  ");
        }
        // Same-diagonal gaps whose bases score better than the cDNA gap penalty are absorbed into
        // the right block, which leaves the left block empty.
        bestAli = reconsiderAlignedGaps(bestAli);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after reconsiderAlignedGaps:");
            dumpAlis(bestAli, "  ");
        }
        // Drops blocks emptied by reconsiderAlignedGaps or by trimming before the last needle
        // merge.
        bestAli = removeEmptyAlis(bestAli);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after removeEmptyAlis:");
            dumpAlis(bestAli, "  ");
        }
        // A final needle merge joins blocks that became adjacent after empty blocks were removed.
        bestAli = mergeNeedleAlis(bestAli);
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: after final mergeNeedleAlis:");
            dumpAlis(bestAli, "  ");
        }

        // Intron sliding applies only to cDNA stringency. Empty blocks are removed again
        // afterwards and good ends are counted last, so startGood and endGood reflect the final
        // coordinates.
        if (stringency == FF_CDNA) {
            FuzzyFind.slideIntrons(bestAli, needle, hay);
        }

        // Remove empties
        bestAli = removeEmptyAlis(bestAli);

        // Count good ends
        countGoodEnds(bestAli);

        // The result may be null if every block ended up empty.
        if (debugThis) {
            System.err.println("DEBUG FuzzyFinder: final result:");
            dumpAlis(bestAli, "  ");
        }

        if (isQ772Region) {
            // Count and show final blocks
            int blockCount = 0;
            for (FfAli a = bestAli; a != null; a = a.getRight()) {
                blockCount++;
            }
            System.err.println("DEBUG Java ffFind q772-1471: Generated " + blockCount + " blocks:");
            printAliChain(bestAli, ns);
        }

        if (isQ713Region) {
            // Count and show final blocks for investigation
            int blockCount = 0;
            for (FfAli a = bestAli; a != null; a = a.getRight()) {
                blockCount++;
            }
            System.err.println("DEBUG Java ffFind q713-1366: Generated " + blockCount + " blocks:");
            printAliChain(bestAli, ns);
        }

        // The head of the refined chain; its left link is null after removeEmptyAlis.
        return bestAli;
    }

    /**
     * Debug helper: print alignment list
     */
    private void dumpAlis(FfAli ali, String prefix) {
        // Prints each block with its diagonal, hay start minus needle start.
        int count = 0;
        for (FfAli a = ali; a != null; a = a.getRight()) {
            int diag = a.getHStart() - a.getNStart();
            System.err.println(prefix + "[" + count + "] n" + a.getNStart() + "-" + a.getNEnd() +
                             " h" + a.getHStart() + "-" + a.getHEnd() +
                             " diag=" + diag + " size=" + a.nSize());
            count++;
        }
    }

    /**
     * Print the chain of alignment blocks with relative query coordinates
     */
    private void printAliChain(FfAli ali, int baseOffset) {
        for (FfAli a = ali; a != null; a = a.getRight()) {
            // Needle coordinates are shown relative to baseOffset, while hay coordinates are shown
            // raw.
            int relNStart = a.getNStart() - baseOffset;
            int relNEnd = a.getNEnd() - baseOffset;
            System.err.println("  q" + relNStart + "-" + relNEnd +
                             " t" + a.getHStart() + "-" + a.getHEnd());
        }
    }

    /**
     * Find woven tiles - the core alignment building algorithm
     */
    private FfAli findWovenTiles(int ns, int ne, int hs, int he, int stringency) {
        // The outermost weave starts at level 1 with orientation 0, meaning not yet determined,
        // and with the stringency's initial probability limit.
        return recursiveWeave(ns, ne, hs, he, stringency, TILE_STRIN_PROB_MULT[stringency], 1, 0);
    }

    /**
     * Recursively weave tiles to find alignments
     *
     * @param ns needle start
     * @param ne needle end
     * @param hs hay start
     * @param he hay end
     * @param stringency stringency level
     * @param probMax maximum probability threshold
     * @param level recursion level
     * @param orientation intron orientation (0 if not yet determined)
     * @return linked list of alignments (or null if no alignment found)
     */
    @SuppressWarnings("unused")
    private FfAli recursiveWeave(int ns, int ne, int hs, int he, int stringency,
                                  double probMax, int level, int orientation) {
        // recursiveWeave first tries an exact hit for the whole window. Failing that it tiles the
        // window, then walks the resulting chain and recurses into every sufficiently large gap,
        // splicing the returned blocks in place.
        if (isTraceQuery()) {
            System.err.println("DEBUG JAVA recursiveWeave entry: level=" + level +
                " ns=" + ns + " ne=" + ne + " hs=" + hs + " he=" + he + " isRc=" + isRcContext());
        }

        // Debug for specific failing query
        boolean isQ713Region = false;
        boolean debugThisCall = isQ713Region && ns == 713 && ne == 772;
        if (debugThisCall) {
            System.err.println("DEBUG recursiveWeave: ns=713 ne=772 hs=" + hs + " he=" + he + " level=" + level + " - THIS IS THE PROBLEMATIC CALL");
        }

        if (isQ713Region && ((ns >= 772 && ns <= 779) || (ne >= 772 && ne <= 779))) {
            System.err.println("DEBUG recursiveWeave [level=" + level + "] ns=" + ns + " ne=" + ne +
                             " hs=" + hs + " he=" + he + " probMax=" + probMax);
        }

        // Try exact alignment first
        FfAli exactAli = exactAli(ns, ne, hs, he);
        // An exact occurrence of the whole needle window is returned as a single block, with no
        // tiling or gap recursion. It is the leftmost occurrence in the hay window.
        if (exactAli != null) {
            if (debugThisCall) {
                System.err.println("  → exactAli found: n" + exactAli.getNStart() + "-" + exactAli.getNEnd() +
                                 " h" + exactAli.getHStart() + "-" + exactAli.getHEnd());
            }
            if (isQ713Region && exactAli.getNStart() >= 772 && exactAli.getNStart() <= 779) {
                System.err.println("  → exactAli returned: n" + exactAli.getNStart() + "-" + exactAli.getNEnd() +
                                 " h" + exactAli.getHStart() + "-" + exactAli.getHEnd());
            }
            return exactAli;
        }

        // FF_EXACT does not search any further
        if (stringency == FF_EXACT) {
            // Exact stringency never falls back to tiles, so a window without an exact hit
            // contributes nothing.
            return null;
        }

        FfAli aliList;

        // Trace overrides set by a caller are read here for this window's trace decision only.
        Integer overrideNs = TRACE_WINDOW_NS_OVERRIDE.get();
        Integer overrideNe = TRACE_WINDOW_NE_OVERRIDE.get();
        Integer overrideHs = TRACE_TARGET_START_OVERRIDE.get();
        Integer overrideHe = TRACE_TARGET_END_OVERRIDE.get();
        Boolean overrideRc = TRACE_TARGET_IS_RC.get();
        int traceNsEffective = overrideNs != null ? overrideNs : ns;
        int traceNeEffective = overrideNe != null ? overrideNe : ne;
        // Decides whether this window is traced, using overridden coordinates where present.
        traceTilesWindow = shouldTraceTilesWindow(
            traceNsEffective, traceNeEffective, hs, he,
            overrideHs, overrideHe, overrideRc != null && overrideRc);
        traceNs = traceNsEffective;
        traceNe = traceNeEffective;
        traceHs = overrideHs != null ? overrideHs : hs;
        traceHe = overrideHe != null ? overrideHe : he;
        // The overrides are consumed so that nested gap calls fall back to their own coordinates.
        if (overrideNs != null) TRACE_WINDOW_NS_OVERRIDE.remove();
        if (overrideNe != null) TRACE_WINDOW_NE_OVERRIDE.remove();
        if (overrideHs != null) TRACE_TARGET_START_OVERRIDE.remove();
        if (overrideHe != null) TRACE_TARGET_END_OVERRIDE.remove();
        if (overrideRc != null) TRACE_TARGET_IS_RC.remove();
        // The active trace flag is saved and restored before returning, so tracing turned on for
        // this window does not leak to later sibling windows.
        boolean prevTraceActive = traceTilesWindowActive;
        if (traceTilesWindow) {
            traceTilesWindowActive = true;
        }

        // Find the improbable tiles in this window
        aliList = rwFindTilesBetween(ns, ne, hs, he, stringency, probMax);

        // Debug specific failing query
        if (debugThisCall) {
            if (aliList == null) {
                System.err.println("  → rwFindTilesBetween returned NULL");
            } else {
                System.err.println("  → rwFindTilesBetween returned blocks:");
                for (FfAli a = aliList; a != null; a = a.getRight()) {
                    System.err.println("      n" + a.getNStart() + "-" + a.getNEnd() +
                                     " h" + a.getHStart() + "-" + a.getHEnd());
                }
            }
        }

        if (isQ713Region && aliList != null) {
            // Check if any block is in our problem region
            for (FfAli a = aliList; a != null; a = a.getRight()) {
                if (a.getNStart() >= 772 && a.getNStart() <= 779) {
                    System.err.println("  → rwFindTilesBetween returned block in q772-779 region: n" + a.getNStart() + "-" + a.getNEnd() +
                                     " h" + a.getHStart() + "-" + a.getHEnd());
                }
            }
        }

        // When no tiles were found, aliList stays null and is returned after the trace flag is
        // restored.
        if (aliList != null) {
            if (traceTilesWindow) {
                System.err.println("DEBUG JAVA rwFindTilesBetween returned blocks:");
                FfAli tmp = aliList;
                int idx = 0;
                while (tmp != null) {
                    int diag = tmp.getHStart() - tmp.getNStart();
                    System.err.println("  [" + idx + "] n" + tmp.getNStart() + "-" + tmp.getNEnd() +
                        " h" + tmp.getHStart() + "-" + tmp.getHEnd() +
                        " diag=" + diag +
                        " size=" + tmp.nSize());
                    tmp = tmp.getRight();
                    idx++;
                }
            }
            // Determine intron orientation if not already set
            if (orientation == 0) {
                // Orientation is worked out once, from the first window that yields blocks, and
                // the same value is passed to every nested call.
                orientation = ffIntronOrientation(aliList);
            }

            // Fill in gaps between the alis in the chain
            FfAli left = null;
            // The walk visits each gap between consecutive blocks. A null left stands for the
            // window start and a null right for the window end, so the gap before the first block
            // and the gap after the last are covered too.
            FfAli right = aliList;
            while (true) {
                int lne, lhe;
                if (left != null) {
                    lne = left.getNEnd();
                    lhe = left.getHEnd();
                } else {
                    lne = ns;
                    lhe = hs;
                }
                int rns, rhs;
                if (right != null) {
                    rns = right.getNStart();
                    rhs = right.getHStart();
                } else {
                    rns = ne;
                    rhs = he;
                }

                // Gap sizes are measured from the left block's end to the right block's start on
                // each axis.
                int ndif = rns - lne;
                int hdif = rhs - lhe;
                // Only gaps of at least 5 bases in both needle and hay are searched. For example,
                // a block ending at n100/h500 followed by one starting at n103/h520 has ndif 3 and
                // is skipped.
                if (ndif >= 5 && hdif >= 5) {
                    int gapHayStart = lhe;
                    int gapHayEnd = rhs;
                    if (gapHayStart > gapHayEnd) {
                        gapHayEnd = gapHayStart;
                    }
                    // The gap's hay range is clamped to the outer search bounds held in the
                    // fields, not to this window's hs and he.
                    int expandedHayStart = Math.max(hayStart, gapHayStart);
                    int expandedHayEnd = Math.min(hayEnd, gapHayEnd);
                    int gapRawStart = lne;
                    int gapRawEnd = rns;
                    int gapNs = gapRawStart;
                    int gapNe = gapRawEnd;
                    int displayGapStart = getDisplayQStart(gapRawStart, gapRawEnd);
                    int displayGapEnd = getDisplayQEnd(gapRawStart, gapRawEnd);
                    boolean shouldTraceGap = traceTilesWindowActive || isTraceQuery();
                    if (shouldTraceGap) {
                        StringBuilder gapMsg = new StringBuilder();
                        gapMsg.append("DEBUG JAVA recursiveWeave gap call: ");
                        gapMsg.append("raw=").append(gapRawStart).append("-").append(gapRawEnd);
                        gapMsg.append(" display=").append(displayGapStart).append("-").append(displayGapEnd);
                        gapMsg.append(" hs=").append(expandedHayStart).append(" he=").append(expandedHayEnd);
                        gapMsg.append(" level=").append(level + 1);
                        System.err.println(gapMsg.toString());
                    }

                    if (isQ713Region && ((lne >= 772 && lne <= 779) || (rns >= 772 && rns <= 779))) {
                        System.err.println("  Recursing into gap: lne=" + lne + " rns=" + rns +
                                         " lhe=" + expandedHayStart + " rhs=" + expandedHayEnd +
                                         " level=" + (level + 1));
                    }
                    // A nested call doubles the probability limit, for example 1e-4 at level 1,
                    // 2e-4 at level 2 and 4e-4 at level 3. This lets the shorter tiles that small
                    // gap windows need still pass.
                    FfAli newLeft = recursiveWeave(gapNs, gapNe, expandedHayStart, expandedHayEnd,
                                                   stringency, probMax * 2, level + 1, orientation);
                    if (newLeft != null) {
                        if (shouldTraceGap) {
                            System.err.println("DEBUG JAVA recursiveWeave gap produced blocks:");
                            for (FfAli a = newLeft; a != null; a = a.getRight()) {
                                int diag = a.getHStart() - a.getNStart();
                                System.err.println("  gapBlock n" + a.getNStart() + "-" + a.getNEnd() +
                                    " h" + a.getHStart() + "-" + a.getHEnd() +
                                    " diag=" + diag);
                            }
                        }

                        // Check if we got any new blocks in our problem region
                        if (isQ713Region) {
                            for (FfAli a = newLeft; a != null; a = a.getRight()) {
                                if (a.getNStart() >= 772 && a.getNStart() <= 779) {
                                    System.err.println("  ← Recursive call returned block in q772-779: n" + a.getNStart() + "-" + a.getNEnd() +
                                                     " h" + a.getHStart() + "-" + a.getHEnd() +
                                                     " from gap lne=" + lne + " rns=" + rns);
                                }
                            }
                        }

                        // Link the new ali chain onto aliList
                        FfAli newRight = newLeft;
                        // Finds the tail of the returned chain so that it can be linked to the
                        // right-hand block.
                        while (newRight.getRight() != null) {
                            newRight = newRight.getRight();
                        }

                        // The nested chain is spliced between left and right. When the gap is the
                        // leading one, the nested chain's head becomes the new head of aliList.
                        if (left != null) {
                            left.setRight(newLeft);
                            newLeft.setLeft(left);
                        } else {
                            aliList = newLeft;
                        }

                        // If right is null the gap was the trailing one, and the tail of the
                        // nested chain stays the end of the list.
                        if (right != null) {
                            right.setLeft(newRight);
                            newRight.setRight(right);
                        }
                    }
                }

                // Advancing to the old right block rather than the inserted tail means freshly
                // inserted blocks are not revisited. The loop ends after the trailing gap, when
                // right was null.
                left = right;
                if (left == null) break;
                right = right.getRight();
            }
        }

        // Restores the trace state saved on entry.
        traceTilesWindowActive = prevTraceActive;
        return aliList;
    }

    /**
     * Find improbable tiles between two points
     */
    private FfAli rwFindTilesBetween(int ns, int ne, int hs, int he,
                                      int stringency, double probMax) {
        // Tiles are taken left to right along the needle window without overlapping. Every exact
        // hay occurrence of each tile becomes a hit, the hits are extended exactly, and weaveAli
        // picks the best diagonal group.
        int haySize = he - hs;
        int needleSize = ne - ns;

        int numTiles = 0;
        List<FfAli> hitList = new ArrayList<>();

        // Number of tile positions used to split probMax. With haySize 1000 and needleSize 500,
        // nextPowerOfFour(500) is 5, so possibleTiles is 995; small windows are floored at 1.
        int possibleTiles = haySize - nextPowerOfFour(needleSize);
        if (possibleTiles < 1) possibleTiles = 1;

        // With FF_TIGHT and the example above, tileProbOne is 1e-4/995, about 1.005e-7. At equal
        // base frequencies of 0.25 this requires 12-base tiles, since 0.25^11 is about 2.38e-7 and
        // 0.25^12 about 5.96e-8.
        double tileProbOne = probMax / possibleTiles;
        int displayWindowStart = getDisplayQStart(ns, ne);
        int displayWindowEnd = getDisplayQEnd(ns, ne);
        boolean traceQueryWindow = isTraceQuery() && displayWindowStart >= TRACE_TILE_FOCUS_Q_MIN && displayWindowEnd <= TRACE_TILE_FOCUS_Q_MAX;
        // Tile tracing runs either inside an active traced window or for a trace-set query whose
        // display range lies inside the fixed focus range.
        boolean traceTilePromotion = traceTilesWindowActive || traceQueryWindow;
        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion window: " +
                formatDisplayRange(ns, ne) + " t" + hs + "-" + he +
                " stringency=" + stringency +
                " probMax=" + String.format("%e", probMax) +
                " tileProbOne=" + String.format("%e", tileProbOne));
            int snippetLen = Math.min(40, he - hs);
            if (snippetLen > 0) {
                System.err.println("DEBUG JAVA tilePromotion hayHead: t" + hs + " seq=" + formatSeqSnippet(hay, hs, snippetLen));
                int tailStart = Math.max(hs, he - 40);
                int tailLen = Math.min(40, he - tailStart);
                if (tailLen > 0 && tailStart > hs) {
                    System.err.println("DEBUG JAVA tilePromotion hayTail: t" + tailStart + " seq=" + formatSeqSnippet(hay, tailStart, tailLen));
                }
            }
            int focusStart = TRACE_TILE_FOCUS_T;
            if (focusStart >= hs && focusStart < he) {
                int focusLen = Math.min(TRACE_TILE_FOCUS_LEN, he - focusStart);
                System.err.println("DEBUG JAVA tilePromotion hayFocus: t" + focusStart +
                    " seq=" + formatSeqSnippet(hay, focusStart, focusLen));
            } else {
                System.err.println("DEBUG JAVA tilePromotion hayFocus: t" + focusStart +
                    " (outside current hay window)");
            }
        }

        // Debug for tracing gap search regression
        boolean isQ713Region = false;
        if (isQ713Region) {
            System.err.println("DEBUG Java rwFindTilesBetween (within q713-1366 ffFind): ns=" + ns + " ne=" + ne + " hs=" + hs + " he=" + he + " probMax=" + probMax + " tileProbOne=" + tileProbOne);
        }

        // Debug logging for specific queries
        boolean debugThis = DEBUG_EXPAND && ((ns == 0 && ne == 518) || (ns == 110 && ne == 808));

        // searchOffset is measured from ns and moves past each accepted tile, so later tiles never
        // overlap earlier ones.
        int searchOffset = 0;
        int endTileOffset = 0;
        int tileNum = 0;
        OligoResult oligo;
        // The loop ends when no further improbable, non-repeat oligo exists in the rest of the
        // window. The oligo's offset is relative to ns+searchOffset.
        while ((oligo = findGoodOligo(ns + searchOffset, needleSize - searchOffset, tileProbOne, rwFreq)) != null) {
            // Absolute needle start of the tile.
            int tileStart = oligo.offset + ns + searchOffset;
            int tileSize = oligo.length;
            int currentTileIdx = tileNum;
            int displayTileStart = getDisplayQStart(tileStart, tileStart + tileSize);
            int displayTileEnd = getDisplayQEnd(tileStart, tileStart + tileSize);
            if (traceTilePromotion) {
                System.err.println("DEBUG JAVA tilePromotion candidate[" + currentTileIdx + "]: q" +
                    displayTileStart + "-" + displayTileEnd +
                    " (actual=" + tileStart + "-" + (tileStart + tileSize) + ")" +
                    " len=" + tileSize +
                    " prob=" + String.format("%e", oligo.prob) +
                    " searchOffset=" + searchOffset);
            }

            if (isQ713Region) {
                System.err.println("  Tile #" + tileNum + ": n" + displayTileStart + "-" + displayTileEnd +
                                 " size=" + tileSize + " prob=" + oligo.prob);
            }

            // Find all matches of this oligo in the haystack
            int h = hs;
            // Every exact occurrence in the hay window is collected. After a hit, the search
            // resumes at match+tileSize, so occurrences that overlap a previous hit of the same
            // tile are not found.
            int tileMatchCount = 0;
            int diagMin = Integer.MAX_VALUE;
            int diagMax = Integer.MIN_VALUE;
            int diagMinDisplay = Integer.MAX_VALUE;
            int diagMaxDisplay = Integer.MIN_VALUE;
            int match;
            while ((match = matchInMem(tileStart, tileStart + tileSize, h, he)) >= 0) {
                // The diagonal is hay position minus needle position. Hits on the same diagonal
                // lie on one ungapped alignment, which lumpHits groups on.
                int diag = match - tileStart;
                if (diag < diagMin) diagMin = diag;
                if (diag > diagMax) diagMax = diag;
                int diagDisplay = match - displayTileStart;
                if (diagDisplay < diagMinDisplay) diagMinDisplay = diagDisplay;
                if (diagDisplay > diagMaxDisplay) diagMaxDisplay = diagDisplay;
                // The raw range records the tile's original needle span before any expansion.
                FfAli ali = new FfAli();
                int nStart = tileStart;
                int nEnd = tileStart + tileSize;
                ali.setNStart(nStart);
                ali.setNEnd(nEnd);
                ali.setRawRange(nStart, nEnd);
                ali.setHStart(match);
                ali.setHEnd(match + tileSize);
                hitList.add(ali);
                tileMatchCount++;

                if (isQ713Region) {
                    System.err.println("    Match: tile n" + displayTileStart + "-" + displayTileEnd +
                                     " → h" + match + "-" + (match + tileSize) +
                                     " [hitList size now=" + hitList.size() + "]");
                }

                if (debugThis) {
                    System.err.println("  match #" + (tileMatchCount-1) + ": h" + match + "-" + (match + tileSize) +
                                     " diag=" + diagDisplay);
                }

                // Skips past the whole matched tile before searching again.
                h = match + tileSize;
            }

            if (isQ713Region) {
                System.err.println("    Found " + tileMatchCount + " matches for this tile");
            }

            if (debugThis) {
                System.err.println("  Total matches for this tile: " + tileMatchCount);
            }

            if (traceTilePromotion) {
                if (tileMatchCount == 0) {
                    System.err.println("DEBUG JAVA tilePromotion discard[" + currentTileIdx + "]: q" +
                        displayTileStart + "-" + displayTileEnd +
                        " reason=no_genome_matches");
                } else {
                    String diagRange = diagMinDisplay == diagMaxDisplay
                        ? Integer.toString(diagMinDisplay)
                        : (diagMinDisplay + ".." + diagMaxDisplay);
                    System.err.println("DEBUG JAVA tilePromotion keep[" + currentTileIdx + "]: q" +
                        displayTileStart + "-" + displayTileEnd +
                        " matches=" + tileMatchCount +
                        " diagRange=" + diagRange);
                }
            }

            // For example, with ns 100 and a tile at 130 of length 12, endTileOffset becomes 42,
            // so the next search starts at needle 142.
            endTileOffset = tileStart + tileSize - ns;
            searchOffset = endTileOffset;
            // numTiles counts tiles, whether or not they had hits. evalExactAli multiplies by it
            // as the number of independent chances.
            numTiles++;
            tileNum++;
        }

        // A window without any hay hit yields null, and the caller's gap stays unfilled.
        if (hitList.isEmpty()) {
            if (isQ713Region) {
                System.err.println("  hitList is EMPTY, returning NULL");
            }
            if (traceTilePromotion) {
                System.err.println("DEBUG JAVA tilePromotion abort: hitList is empty");
            }
            return null;
        }

        if (isQ713Region) {
            System.err.println("  hitList has " + hitList.size() + " hits BEFORE expansion:");
            for (int i = 0; i < Math.min(5, hitList.size()); i++) {
                FfAli h = hitList.get(i);
                System.err.println("    hit[" + i + "]: n" + h.getNStart() + "-" + h.getNEnd() +
                                 " h" + h.getHStart() + "-" + h.getHEnd());
            }
        }

        if (debugThis) {
            System.err.println("DEBUG rwFindTilesBetween: found " + hitList.size() + " hits before expansion");
        }

        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion hitsBeforeExpansion=" + hitList.size());
        }
        // Link hits into chain
        FfAli head = linkHits(hitList);
        // linkHits has chained the hits in discovery order, grouped by tile and then by hay
        // position.
        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion hitsAfterLink=" + countHits(head));
        }

        // Expand each hit with exact matches only (no N exceptions)
        for (FfAli ali = head; ali != null; ali = ali.getRight()) {
            // Each hit is extended base by base while both sequences agree, within the window.
            // Hits from neighbouring tiles on one diagonal can grow into the same block, which
            // removeDuplicates later collapses.
            expandExactLeft(ali, ns, hs);
            expandExactRight(ali, ne, he);
        }

        if (debugThis) {
            System.err.println("DEBUG rwFindTilesBetween: after exact expansion:");
            int count = 0;
            for (FfAli ali = head; ali != null; ali = ali.getRight()) {
                int diag = ali.getHStart() - ali.getNStart();
                System.err.println("  hit[" + count + "] n" + ali.getNStart() + "-" + ali.getNEnd() +
                                 " h" + ali.getHStart() + "-" + ali.getHEnd() +
                                 " diag=" + diag);
                count++;
            }
        }

        // Weave the hits together
        int[] bestVal = new int[1];
        // bestVal receives the winning group's score. weaveAli returns null if no group survives.
        FfAli bestAli = weaveAli(head, ns, ne, hs, he, rwFreq, bestVal, stringency);

        if (debugThis) {
            System.err.println("DEBUG rwFindTilesBetween: after weaveAli (bestVal=" + bestVal[0] + "):");
            dumpAlis(bestAli, "  ");
        }

        // Check if good enough
        double previewProb = Double.NaN;
        // The probability is computed early only when tracing, and is reused below so that
        // evalExactAli is not called twice.
        if (bestAli != null && traceTilesWindowActive) {
            previewProb = evalExactAli(bestAli, ns, ne, hs, he, numTiles, rwFreq);
            System.err.println("DEBUG JAVA evalExactAliPreview: " +
                formatDisplayRange(ns, ne) + " t" + hs + "-" + he +
                " numTiles=" + numTiles +
                " prob=" + previewProb +
                " gateActive=" + rwCheckGoodEnough +
                " rejectIfActive=" + (previewProb > 0.1));
        }
        // The gate applies while rwCheckGoodEnough is set. A chain whose chance-hit estimate
        // exceeds 0.1 is discarded and the window gives null.
        if (rwCheckGoodEnough && bestAli != null) {
            double prob = Double.isNaN(previewProb)
                ? evalExactAli(bestAli, ns, ne, hs, he, numTiles, rwFreq)
                : previewProb;
            if (traceTilesWindowActive) {
                System.err.println("DEBUG JAVA evalExactAli: " +
                    formatDisplayRange(ns, ne) + " t" + hs + "-" + he +
                    " numTiles=" + numTiles +
                    " prob=" + prob +
                    " reject=" + (prob > 0.1));
            }
            if (prob > 0.1) {
                return null;
            }
            // After the first chain passes, the gate is switched off, so no later window of this
            // search is tested.
            rwCheckGoodEnough = false;
        }

        // The chain may contain blocks on several diagonals when lumpProtoGenes merged groups.
        return bestAli;
    }

    /**
     * Weave matched tiles together into best alignment
     */
    private FfAli weaveAli(FfAli hitList, int ns, int ne, int hs, int he,
                            double[] freq, int[] rBestVal, int stringency) {
        // Debug logging for problematic query
        boolean debugThis = DEBUG_EXPAND && ((ns == 0 && ne == 518) || (ns == 110 && ne == 808));

        // Collect all hits - need to rebuild the list from the linked list
        // because lumpHits removes items from the list
        List<FfAli> hits = collectHits(hitList);

        // Hits are copied into a list, sorted by hay start then needle start, and deduplicated.
        // Sorting first is required because removeDuplicates compares neighbours only.
        boolean traceTilePromotion = traceTilesWindowActive;
        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion hitsCollected=" + hits.size());
        }
        // Sort hits by (hStart, nStart)
        hits.sort(Comparator.comparingInt(FfAli::getHStart)
                            .thenComparingInt(FfAli::getNStart));

        // Remove duplicates
        hits = removeDuplicates(hits);
        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion hitsAfterDedup=" + hits.size());
            for (int i = 0; i < hits.size(); i++) {
                FfAli ali = hits.get(i);
                int diag = ali.getHStart() - ali.getNStart();
                System.err.println("  hit[" + i + "] n" + ali.getNStart() + "-" + ali.getNEnd() +
                    " h" + ali.getHStart() + "-" + ali.getHEnd() +
                    " diag=" + diag);
            }
        }

        // With no hits left the score is 0 and the window produces no chain.
        if (hits.isEmpty()) {
            rBestVal[0] = 0;
            return null;
        }

        // Lump hits into proto-genes (alignments with continuous diagonal)
        List<ProtoGene> protoList = new ArrayList<>();
        // lumpHits removes every hit it takes, and always takes at least the first, so this loop
        // ends after at most one pass per hit.
        List<FfAli> remaining = new ArrayList<>(hits);
        int protoIdCounter = 0;
        while (!remaining.isEmpty()) {
            ProtoGene proto = lumpHits(remaining, ns, hs);
            if (proto != null) {
                proto.id = protoIdCounter++;  // Assign ID for minimal tracing
                // New groups are inserted at the front, which reverses creation order. The reverse
                // below restores it unless the list was thinned.
                protoList.add(0, proto);  // Add to front of list
            }
        }
        if (traceTilePromotion) {
            System.err.println("DEBUG JAVA tilePromotion protoCount=" + protoList.size());
        }

        if (debugThis) {
            System.err.println("DEBUG weaveAli: created " + protoList.size() + " proto-genes after lumpHits:");
            for (int i = 0; i < protoList.size(); i++) {
                ProtoGene p = protoList.get(i);
                int diag = p.hStart - p.nStart;
                System.err.println("  proto[" + i + "] n" + p.nStart + "-" + p.nEnd +
                                 " h" + p.hStart + "-" + p.hEnd +
                                 " diag=" + diag + " hits=" + p.hits.size());

                // For the diag=795 group, show the individual hits
                if (p.nStart <= 359 && p.nEnd >= 593 && diag >= 790 && diag <= 800) {
                    System.err.println("    Detailed hits for this proto:");
                    for (FfAli hit : p.hits) {
                        int hitDiag = hit.getHStart() - hit.getNStart();
                        System.err.println("      n" + hit.getNStart() + "-" + hit.getNEnd() +
                                         " h" + hit.getHStart() + "-" + hit.getHEnd() +
                                         " diag=" + hitDiag);
                    }
                }
            }
        }

        // If there are more than 200 proto-genes, keep the 200 best-scoring ones
        boolean thinned = false;
        // When there are more than 200 groups, they are sorted by their score field, highest
        // first, and the list is cut to the first 200.
        if (protoList.size() > 200) {
            // Sort in descending order by score
            protoList.sort((a, b) -> Integer.compare(b.score, a.score));
            protoList = new ArrayList<>(protoList.subList(0, Math.min(200, protoList.size())));
            thinned = true;
        }

        // Restore creation order (only if NOT thinned)
        if (!thinned) {
            // Creation order follows the hay-sorted seeds of lumpHits, so restoring it makes
            // tie-breaking by position meaningful below.
            Collections.reverse(protoList);
        }

        // Sort by nStart; ties end up in the reverse of their current order
        Map<ProtoGene, Integer> protoNeedleOrder = new IdentityHashMap<>();
        // Map keyed by object identity from each group to its current index. It is used to break
        // ties in the needle-start sort by reversing the current order.
        for (int i = 0; i < protoList.size(); i++) {
            protoNeedleOrder.put(protoList.get(i), i);
        }

        // The result is ordered by needle start for lumpProtoGenes. Groups with equal starts
        // appear in the reverse of their current order.
        protoList.sort((a, b) -> {
            int diff = Integer.compare(a.nStart, b.nStart);
            if (diff != 0) return diff;
            return Integer.compare(protoNeedleOrder.get(b), protoNeedleOrder.get(a));
        });

        // Lump proto lists that don't overlap much in needle space
        lumpProtoGenes(protoList, ns, hs, stringency);

        if (debugThis) {
            System.err.println("DEBUG weaveAli: after lumpProtoGenes: " + protoList.size() + " proto-genes:");
            for (int i = 0; i < protoList.size(); i++) {
                ProtoGene p = protoList.get(i);
                int diag = p.hStart - p.nStart;
                System.err.println("  proto[" + i + "] n" + p.nStart + "-" + p.nEnd +
                                 " h" + p.hStart + "-" + p.hEnd +
                                 " diag=" + diag + " hits=" + p.hits.size());
            }
        }

        // Score each proto-gene; hits are linked via both left and right pointers
        for (ProtoGene proto : protoList) {
            // Sort hits by (nStart, hStart)
            proto.hits.sort(Comparator.comparingInt(FfAli::getNStart)
                                      .thenComparingInt(FfAli::getHStart));

            // Each group's hits, sorted by needle then hay start, are relinked into their own
            // chain, so ffScore walks only that group's blocks.
            FfAli linked = linkHits(proto.hits);  // Sets both left and right pointers
            // The score is the match score of the blocks minus the gap penalties between
            // consecutive blocks.
            proto.score = ffScore(linked, stringency);
        }

        if (traceTilesWindowActive) {
            System.err.println("DEBUG JAVA tilePromotion protoScores BEFORE sort:");
            for (int i = 0; i < protoList.size(); i++) {
                ProtoGene p = protoList.get(i);
                int diag = p.hStart - p.nStart;
                System.err.println("  proto[" + i + "] n" + p.nStart + "-" + p.nEnd +
                    " h" + p.hStart + "-" + p.hEnd +
                    " diag=" + diag +
                    " score=" + p.score +
                    " hits=" + p.hits.size());
            }
        }

        // Sort by score, highest to lowest; ties end up in the reverse of their current order
        Map<ProtoGene, Integer> protoOrder = new IdentityHashMap<>();
        // Index map for breaking score ties, again in reverse of the current order.
        for (int i = 0; i < protoList.size(); i++) {
            protoOrder.put(protoList.get(i), i);
        }

        // After this sort the best-scoring group is first. Among equal scores, the one later in
        // needle order comes first.
        protoList.sort((a, b) -> {
            int diff = Integer.compare(b.score, a.score);  // Reversed: higher scores first
            if (diff != 0) return diff;
            // For ties: reverse insertion order
            return Integer.compare(protoOrder.get(b), protoOrder.get(a));
        });

        if (traceTilesWindowActive) {
            System.err.println("DEBUG JAVA tilePromotion protoScores AFTER sort:");
            for (int i = 0; i < protoList.size(); i++) {
                ProtoGene p = protoList.get(i);
                int diag = p.hStart - p.nStart;
                System.err.println("  proto[" + i + "] n" + p.nStart + "-" + p.nEnd +
                    " h" + p.hStart + "-" + p.hEnd +
                    " diag=" + diag +
                    " score=" + p.score +
                    " hits=" + p.hits.size());
            }
        }

        if (debugThis) {
            System.err.println("DEBUG weaveAli: after scoring, sorted by score:");
            for (int i = 0; i < Math.min(3, protoList.size()); i++) {
                ProtoGene p = protoList.get(i);
                int diag = p.hStart - p.nStart;
                System.err.println("  proto[" + i + "] score=" + p.score +
                                 " n" + p.nStart + "-" + p.nEnd +
                                 " h" + p.hStart + "-" + p.hEnd +
                                 " diag=" + diag);
            }
        }

        // With at least one hit there is always at least one group, so this branch covers only an
        // empty list.
        if (protoList.isEmpty()) {
            rBestVal[0] = 0;
            return null;
        }

        // The first group after sorting has the highest score.
        ProtoGene best = protoList.get(0);
        rBestVal[0] = best.score;

        // Relinks the winning group's hits into the returned chain, ordered by needle start.
        return linkHits(best.hits);
    }

    /**
     * Expand alignments until no more expansion is possible
     */
    private FfAli expandAlis(FfAli ali, int nStart, int nEnd, int hStart, int hEnd,
                              int gapPenalty, int maxSkip) {
        // A null chain is returned as null without any work.
        if (ali == null) return null;

        // The value 3 marks the second expansion, but only for deciding whether to print traces.
        boolean isSecondExpandAlis = (gapPenalty == 3);
        boolean traceExpand = isSecondExpandAlis && (DEBUG_EXPAND || traceTilesWindowActive);

        // Loop until no more expansion is possible
        boolean expanded;
        // All three passes repeat until a full round grows nothing. Each block's growth is limited
        // by its neighbours, so the loop ends once blocks touch or can grow no further.
        do {
            expanded = false;

            // First pass: Expand through N matches
            for (FfAli a = ali; a != null; a = a.getRight()) {
                // A block's bounds are its neighbours' inner edges, or the search window at the
                // ends of the chain, so expansion never crosses into another block.
                int ns = (a.getLeft() != null) ? a.getLeft().getNEnd() : nStart;
                int hs = (a.getLeft() != null) ? a.getLeft().getHEnd() : hStart;
                int ne = (a.getRight() != null) ? a.getRight().getNStart() : nEnd;
                int he = (a.getRight() != null) ? a.getRight().getHStart() : hEnd;

                // The first pass extends through equal bases and through isolated Ns. Runs of four
                // or more Ns stop it.
                expanded |= expandThroughNLeft(a, ns, hs);
                expanded |= expandThroughNRight(a, ne, he);
            }

            // Second pass: expand left and right with NO skips
            for (FfAli a = ali; a != null; a = a.getRight()) {
                int ns = (a.getLeft() != null) ? a.getLeft().getNEnd() : nStart;
                int hs = (a.getLeft() != null) ? a.getLeft().getHEnd() : hStart;
                int ne = (a.getRight() != null) ? a.getRight().getNStart() : nEnd;
                int he = (a.getRight() != null) ? a.getRight().getHStart() : hEnd;

                // With no skips, a side only grows through 5-base windows that score at least 3.
                // Blocks inserted during this pass are reached later in the same walk because the
                // walk follows right links.
                expanded |= expandLeft(a, ns, ne, hs, he, 0, gapPenalty, maxSkip);
                expanded |= expandRight(a, ns, ne, hs, he, 0, gapPenalty, maxSkip);
            }

            // Third pass: expand allowing one skip per side (numSkips = 1)

            if (traceExpand) {
                System.err.println("DEBUG Java expandAlis: About to do third pass (numSkips=1) with gapPenalty=" + gapPenalty + " maxSkip=" + maxSkip);
                int blocksBefore = 0;
                for (FfAli a = ali; a != null; a = a.getRight()) {
                    blocksBefore++;
                }
                System.err.println("  Blocks before third pass: " + blocksBefore);
            }

            for (FfAli a = ali; a != null; a = a.getRight()) {
                int ns = (a.getLeft() != null) ? a.getLeft().getNEnd() : nStart;
                int hs = (a.getLeft() != null) ? a.getLeft().getHEnd() : hStart;
                int ne = (a.getRight() != null) ? a.getRight().getNStart() : nEnd;
                int he = (a.getRight() != null) ? a.getRight().getHStart() : hEnd;

                if (traceExpand && a.getRight() != null) {
                    System.err.println("  Block n" + (a.getNStart() - nStart) + "-" + (a.getNEnd() - nStart) +
                        " bounds for expansion: ns=" + (ns - nStart) + " ne=" + (ne - nStart) + " gap=" + (ne - a.getNEnd()) + "bp");
                }

                // With one skip per side, a failing window triggers a single next-match search
                // that can insert one new block on each side of the current block.
                expanded |= expandLeft(a, ns, ne, hs, he, 1, gapPenalty, maxSkip);
                expanded |= expandRight(a, ns, ne, hs, he, 1, gapPenalty, maxSkip);
            }

            if (traceExpand) {
                int blocksAfter = 0;
                for (FfAli a = ali; a != null; a = a.getRight()) {
                    blocksAfter++;
                }
                System.err.println("  Blocks after third pass: " + blocksAfter);
            }

            // Move back to the leftmost block for next iteration
            while (ali.getLeft() != null) {
                ali = ali.getLeft();
            }

        } while (expanded);

        // Returns the head of the chain, which may differ from the block passed in.
        return ali;
    }

    /**
     * Expand an alignment to the left, optionally skipping over mismatching stretches
     */
    private boolean expandLeft(FfAli ali, int needleStart, int needleEnd,
                                int hayStart, int hayEnd, int numSkips,
                                int gapPenalty, int maxSkip) {
        // The block's start is pulled left through exact runs and tolerant windows. With a skip
        // available, a new anchor block can be spliced in to its left and expansion continues from
        // that block.
        int ns = ali.getNStart();
        int hs = ali.getHStart();
        int oldNs = ns;

        // Each round is an exact scan, then one window test, so the loop alternates between exact
        // runs and short tolerant steps.
        while (true) {
            // Scan back as far as they are equal
            while (ns > needleStart && hs > hayStart &&
                   needle[ns - 1] == hay[hs - 1]) {
                ns--;
                hs--;
            }

            // Find # of preceding letters that match well
            if (ns <= needleStart || hs <= hayStart) {
                // Reaching either lower bound ends the expansion.
                break;
            }

            // The window is 5 bases, shortened to the room left. For example, with 3 bases to the
            // bound the window is 3 and must score at least 1.
            int windowSize = 5;
            int nSize = ns - needleStart;
            int hSize = hs - hayStart;
            if (windowSize > nSize) windowSize = nSize;
            if (windowSize > hSize) windowSize = hSize;

            // N in either sequence is skipped, so "ACNGT" against "ACTGT" scores 4 and passes a
            // 5-base window.
            int score = (windowSize > 0) ?
                dnaScoreMatch(needle, ns - windowSize, hay, hs - windowSize, windowSize) : -1;

            // If more than 2 errors, try to skip over hitch
            if (score >= windowSize - 2) {
                // A passing window is taken whole even if it contains one mismatch. For 5 bases, 4
                // matches and 1 mismatch give 3, which passes, while two mismatches give 1, which
                // fails.
                hs -= windowSize;
                ns -= windowSize;
            } else {
                // The progress made so far is written to the current block before searching, so it
                // is kept even if no anchor is found.
                if (numSkips > 0) {
                    --numSkips;
                    ali.setNStart(ns);
                    ali.setHStart(hs);
                    // Fewer than 3 needle bases left before the bound is too little room to
                    // search.
                    if (ns - needleStart < 3) {
                        if (DEBUG_EXPAND) {
                            System.err.println("DEBUG expandLeft: ns-needleStart=" + (ns - needleStart) + " < 3, returning");
                        }
                        return (ns != oldNs);
                    }
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG expandLeft: calling leftNextMatch needleStart=" + needleStart + " ns=" + ns +
                            " hayStart=" + hayStart + " hs=" + hs + " gapPenalty=" + gapPenalty + " maxSkip=" + maxSkip);
                    }
                    // The search covers only the region between the bounds and the current block
                    // start, nearest diagonals first.
                    FfAli newAli = leftNextMatch(needleStart, ns, hayStart, hs, gapPenalty, maxSkip);
                    if (newAli == null) {
                        if (DEBUG_EXPAND) {
                            System.err.println("DEBUG expandLeft: leftNextMatch returned null");
                        }
                        return (ns != oldNs);
                    }
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG expandLeft: leftNextMatch returned n" + newAli.getNStart() + "-" + newAli.getNEnd() +
                            " h" + newAli.getHStart() + "-" + newAli.getHEnd() +
                            " size=" + newAli.nSize() + " (will be inserted to LEFT of current block)");
                    }
                    // Link in between
                    newAli.setRight(ali);
                    // The new block is linked between ali and its former left neighbour.
                    newAli.setLeft(ali.getLeft());
                    if (ali.getLeft() != null) {
                        ali.getLeft().setRight(newAli);
                    }
                    ali.setLeft(newAli);
                    // Expand the new alignment to the right before continuing left
                    expandRight(newAli, needleStart, ns, hayStart, hs, 0, gapPenalty, maxSkip);
                    // Update search bounds
                    ns = newAli.getNStart();
                    // The inserted block has already been grown rightward up to the old block's
                    // start, without skips. Expansion now continues left from the inserted block,
                    // and the used skip means at most one insertion per call when numSkips starts
                    // at 1.
                    hs = newAli.getHStart();
                    // Continue expanding left with the new alignment as the current ali
                    ali = newAli;
                } else {
                    break;
                }
            }
        }

        // The final start is written to the current block, which may be the inserted one. The
        // return value is true whenever the start moved or a block was inserted.
        ali.setNStart(ns);
        ali.setHStart(hs);
        return (ns != oldNs);
    }

    /**
     * Expand an alignment to the right, optionally skipping over mismatching stretches
     */
    private boolean expandRight(FfAli ali, int needleStart, int needleEnd,
                                 int hayStart, int hayEnd, int numSkips,
                                 int gapPenalty, int maxSkip) {
        // Mirror of expandLeft: the block end is pushed right, and a new block can be spliced in
        // to its right.
        int ne = ali.getNEnd();
        int he = ali.getHEnd();
        int oldNe = ne;

        while (true) {
            // Scan forward as far as they are equal
            while (ne < needleEnd && he < hayEnd &&
                   needle[ne] == hay[he]) {
                ne++;
                he++;
            }

            // Find # of follow-on letters that match well
            if (ne >= needleEnd || he >= hayEnd) {
                break;
            }

            int windowSize = 5;
            int nSize = needleEnd - ne;
            int hSize = hayEnd - he;
            if (windowSize > nSize) windowSize = nSize;
            if (windowSize > hSize) windowSize = hSize;

            // The window starts at the current end, so it covers the next bases to the right.
            int score = (windowSize > 0) ?
                dnaScoreMatch(needle, ne, hay, he, windowSize) : -1;

            // Same rule as expandLeft: at most one mismatch in a 5-base window, N positions not
            // counted.
            if (score >= windowSize - 2) {
                he += windowSize;
                ne += windowSize;
            } else {
                if (numSkips > 0) {
                    --numSkips;
                    // Progress so far is stored before the next-match search.
                    ali.setNEnd(ne);
                    ali.setHEnd(he);
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG Java expandRight: numSkips was >0, now=" + numSkips + " ne=" + ne + " needleEnd=" + needleEnd + " gap=" + (needleEnd - ne));
                    }
                    // Stops when fewer than 3 needle bases remain before needleEnd.
                    if (needleEnd - ne < 3) {
                        if (DEBUG_EXPAND) {
                            System.err.println("DEBUG Java expandRight: needleEnd-ne=" + (needleEnd - ne) + " < 3, returning");
                        }
                        return (ne != oldNe);
                    }
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG Java expandRight: calling rightNextMatch ne=" + ne + " needleEnd=" + needleEnd +
                                         " he=" + he + " hayEnd=" + hayEnd + " gapPenalty=" + gapPenalty + " maxSkip=" + maxSkip);
                    }
                    // Searches between the current end and the right bounds for the nearest exact
                    // anchor.
                    FfAli newAli = rightNextMatch(ne, needleEnd, he, hayEnd, gapPenalty, maxSkip);
                    if (newAli == null) {
                        if (DEBUG_EXPAND) {
                            System.err.println("DEBUG Java expandRight: rightNextMatch returned null");
                        }
                        return (ne != oldNe);
                    }
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG Java expandRight: rightNextMatch returned n" + newAli.getNStart() + "-" + newAli.getNEnd() +
                                         " h" + newAli.getHStart() + "-" + newAli.getHEnd() + " size=" + newAli.nSize());
                    }
                    // Link in between
                    newAli.setLeft(ali);
                    // The new block is linked between ali and its former right neighbour.
                    newAli.setRight(ali.getRight());
                    if (ali.getRight() != null) {
                        ali.getRight().setLeft(newAli);
                    }
                    ali.setRight(newAli);
                    // Expand the new alignment to the left
                    if (DEBUG_EXPAND) {
                        System.err.println("DEBUG Java expandRight: Inserted new block, now expanding it");
                    }
                    // The new block grows left only as far as the old block's end, so the two
                    // cannot overlap.
                    expandLeft(newAli, ne, needleEnd, he, hayEnd, 0, gapPenalty, maxSkip);
                    // Update search bounds
                    ne = newAli.getNEnd();
                    he = newAli.getHEnd();
                    // Continue expanding right with the new alignment as the current ali
                    ali = newAli;
                } else {
                    break;
                }
            }
        }

        // Writes the final end to the current block, which may be the inserted one.
        ali.setNEnd(ne);
        ali.setHEnd(he);
        return (ne != oldNe);
    }

    /**
     * Find next matching oligo to the left using a diagonal search.
     * Returns FfAli for the match found, or null if none found
     */
    private FfAli leftNextMatch(int ns, int ne, int hs, int he, int gapPenalty, int maxSkip) {
        // Searches backward from the corner (ne, he) for the nearest exact match whose length
        // grows with distance from the corner.
        int haySize = he - hs;
        int needleSize = ne - ns;
        // The number of anti-diagonals searched is capped by maxSkip. With maxSkip 1, only offsets
        // summing to 1 are tried.
        int diagSize = Math.min(haySize + needleSize, maxSkip);
        boolean traceGap = shouldTraceGapSearch(ns, ne);

        if (traceGap) {
            System.err.println("DEBUG JAVA leftNextMatch context: " +
                formatDisplayRange(ns, ne) + " (actual=" + ns + "-" + ne + ")" +
                " hayLocal=" + hs + "-" + he +
                " gapPenalty=" + gapPenalty +
                " maxSkip=" + maxSkip);
        }

        // Step along diagonal
        for (int i = 1; i <= diagSize; i++) {
            // On anti-diagonal i, hOff+nOff stays equal to i. The walk starts with all offset in
            // the hay and moves it one step at a time to the needle.
            int hOff = i;
            int nOff = 0;

            // Go back to reference side of diagonal
            int hDiff = hOff - haySize;
            // Longer jumps demand longer matches. With gapPenalty 4 and i=1 the match needs 5
            // bases, and with gapPenalty 3 and i=24, which is five binary digits, it needs 8.
            int matchSize = gapPenalty + digitsBaseTwo(i);

            // When i exceeds the hay size, the excess is moved to the needle offset so that the
            // hay offset stays in range.
            if (hDiff > 0) {
                nOff += hDiff;
                hOff -= hDiff;
            }

            // Step along diagonal
            while (hOff >= 0) {
                // Room left on each side once the offsets are taken from the window.
                int needleLeft = needleSize - nOff;
                int hayLeft = haySize - hOff;
                // nOff only grows along the walk, so once the needle cannot hold the match no
                // later point on this anti-diagonal can.
                if (matchSize > needleLeft) {
                    break;
                }
                // Points where the hay cannot hold the match are skipped, but the walk continues
                // because hOff shrinks.
                if (matchSize <= hayLeft) {
                    // Check if last letter matches
                    if (ne - nOff - 1 >= ns && he - hOff - 1 >= hs &&
                        needle[ne - nOff - 1] == hay[he - hOff - 1]) {
                        // Verify that all letters match
                        int candQStart = ne - nOff - matchSize;
                        // The candidate ends at ne-nOff and he-hOff and is matchSize long, so it
                        // lies left of the block being extended.
                        int candQEnd = candQStart + matchSize;
                        int candHStart = he - hOff - matchSize;
                        int candHEnd = candHStart + matchSize;
                        boolean matches = true;
                        int mismatchAt = -1;
                        // Every base must match exactly, and a base below either start counts as a
                        // failure.
                        for (int j = 0; j < matchSize && matches; j++) {
                            if (candQStart + j >= ns && candHStart + j >= hs) {
                                if (needle[candQStart + j] != hay[candHStart + j]) {
                                    matches = false;
                                    mismatchAt = j;
                                }
                            } else {
                                matches = false;  // Out of bounds
                                mismatchAt = j;
                            }
                        }
                        // Chunk and diagonal values are computed for trace output only.
                        int chunkAbs = getTraceChunkStartOrZero();
                        int diagActual = candHStart - candQStart;
                        int absDiag = candHStart + chunkAbs - candQStart;
                        boolean logCandidate = traceGap;
                        if (logCandidate) {
                            int diagDisplay = candHStart - getDisplayQStart(candQStart, candQEnd);
                            System.err.println("DEBUG JAVA leftNextMatch candidate: " +
                                formatDisplayRange(candQStart, candQEnd) +
                                " h" + candHStart + "-" + candHEnd +
                                " absH=" + (candHStart + chunkAbs) + "-" + (candHEnd + chunkAbs) +
                                " matchSize=" + matchSize +
                                " diagDisplay=" + diagDisplay +
                                " diagActual=" + diagActual +
                                " absDiag=" + absDiag);
                            if (!matches && mismatchAt >= 0) {
                                int qPos = candQStart + mismatchAt;
                                int hPos = candHStart + mismatchAt;
                                char qBase = (char) needle[qPos];
                                char hBase = (char) hay[hPos];
                                System.err.println("DEBUG JAVA leftNextMatch mismatch: q" +
                                    getDisplayQPos(qPos) + "=" + qBase +
                                    " (actual=" + qPos + ") vs t" + hPos + "=" + hBase +
                                    " offset=" + mismatchAt);
                            }
                        }
                        // The first fully matching candidate is returned. Because offsets are
                        // searched in increasing order, it is the one nearest the block.
                        if (matches) {
                            FfAli ali = new FfAli();
                            ali.setNStart(candQStart);
                            ali.setNEnd(candQEnd);
                            ali.setRawRange(candQStart, candQEnd);
                            ali.setHStart(candHStart);
                            ali.setHEnd(candHEnd);
                            if (logCandidate) {
                                System.err.println("DEBUG JAVA leftNextMatch hit: " +
                                    formatDisplayRange(candQStart, candQEnd) +
                                    " h" + candHStart + "-" + candHEnd);
                            }
                            return ali;
                        }
                    }
                }
                // Moves one step along the anti-diagonal, shifting one base of offset from hay to
                // needle.
                hOff--;
                nOff++;
            }
        }
        if (traceGap) {
            System.err.println("DEBUG JAVA leftNextMatch: no match found");
        }
        // Null means that no exact anchor exists within maxSkip anti-diagonals.
        return null;
    }

    /**
     * Find next matching oligo to the right using a diagonal search.
     * Returns FfAli for the match found, or null if none found
     */
    private FfAli rightNextMatch(int ns, int ne, int hs, int he, int gapPenalty, int maxSkip) {
        // Mirror of leftNextMatch: candidates start at ns+nOff and hs+hOff and extend right from
        // the block end.
        int haySize = he - hs;
        int needleSize = ne - ns;
        // Same cap on anti-diagonals as the left search.
        int diagSize = Math.min(haySize + needleSize, maxSkip);
        boolean traceGap = shouldTraceGapSearch(ns, ne);
        if (traceGap) {
            System.err.println("DEBUG JAVA rightNextMatch context: " +
                formatDisplayRange(ns, ne) + " (actual=" + ns + "-" + ne + ")" +
                " hayLocal=" + hs + "-" + he +
                " gapPenalty=" + gapPenalty +
                " maxSkip=" + maxSkip);
        }

        // Step along diagonal
        for (int i = 1; i <= diagSize; i++) {
            // The total offset from the corner (ns, hs) is i on this anti-diagonal.
            int hOff = i;
            int nOff = 0;

            // Go back to reference side of diagonal
            int hDiff = hOff - haySize;
            // The required match length grows with the bit length of i, as in leftNextMatch.
            int matchSize = gapPenalty + digitsBaseTwo(i);

            if (hDiff > 0) {
                nOff += hDiff;
                hOff -= hDiff;
            }

            // Step along diagonal
            while (hOff >= 0) {
                // The walk stops when the needle cannot hold the match and skips points where the
                // hay cannot.
                int needleLeft = needleSize - nOff;
                int hayLeft = haySize - hOff;
                if (matchSize > needleLeft) {
                    break;
                }
                if (matchSize <= hayLeft) {
                    // Check if first letter matches
                    if (ns + nOff < ne && hs + hOff < he && needle[ns + nOff] == hay[hs + hOff]) {
                        // Verify that all letters match
                        int candQStart = ns + nOff;
                        // The candidate must end before ne and he, and every base is checked.
                        int candQEnd = candQStart + matchSize;
                        int candHStart = hs + hOff;
                        int candHEnd = candHStart + matchSize;
                        boolean matches = true;
                        int mismatchAt = -1;
                        for (int j = 0; j < matchSize && matches; j++) {
                            if (candQStart + j < ne && candHStart + j < he) {
                                if (needle[candQStart + j] != hay[candHStart + j]) {
                                    matches = false;
                                    mismatchAt = j;
                                }
                            } else {
                                matches = false;  // Out of bounds
                                mismatchAt = j;
                            }
                        }
                        int chunkAbs = getTraceChunkStartOrZero();
                        int diagActual = candHStart - candQStart;
                        int absDiag = candHStart + chunkAbs - candQStart;
                        boolean logCandidate = traceGap;
                        if (logCandidate) {
                            int diagDisplay = candHStart - getDisplayQStart(candQStart, candQEnd);
                            System.err.println("DEBUG JAVA rightNextMatch candidate: " +
                                formatDisplayRange(candQStart, candQEnd) +
                                " h" + candHStart + "-" + candHEnd +
                                " absH=" + (candHStart + chunkAbs) + "-" + (candHEnd + chunkAbs) +
                                " matchSize=" + matchSize +
                                " diagDisplay=" + diagDisplay +
                                " diagActual=" + diagActual +
                                " absDiag=" + absDiag);
                            if (!matches && mismatchAt >= 0) {
                                int qPos = candQStart + mismatchAt;
                                int hPos = candHStart + mismatchAt;
                                char qBase = (char) needle[qPos];
                                char hBase = (char) hay[hPos];
                                System.err.println("DEBUG JAVA rightNextMatch mismatch: q" +
                                    getDisplayQPos(qPos) + "=" + qBase +
                                    " (actual=" + qPos + ") vs t" + hPos + "=" + hBase +
                                    " offset=" + mismatchAt);
                            }
                        }
                        // The nearest full match becomes a new block with its raw range set to its
                        // own span.
                        if (matches) {
                            FfAli ali = new FfAli();
                            ali.setNStart(candQStart);
                            ali.setNEnd(candQEnd);
                            ali.setRawRange(candQStart, candQEnd);
                            ali.setHStart(candHStart);
                            ali.setHEnd(candHEnd);
                            if (logCandidate) {
                                System.err.println("DEBUG JAVA rightNextMatch hit: " +
                                    formatDisplayRange(candQStart, candQEnd) +
                                    " h" + candHStart + "-" + candHEnd);
                            }
                            return ali;
                        }
                    }
                }
                hOff--;
                nOff++;
            }
        }
        if (traceGap) {
            System.err.println("DEBUG JAVA rightNextMatch: no match found");
        }
        return null;
    }

    /**
     * Try to find the whole needle range exactly in the hay range
     */
    private FfAli exactAli(int ns, int ne, int hs, int he) {
        // Exact search of the whole needle window within the hay window.
        int needleSize = ne - ns;
        int haySize = he - hs;

        // A needle longer than the hay, or an empty needle, gives null.
        if (needleSize > haySize || needleSize <= 0) {
            return null;
        }

        boolean isQ713Region = false;

        // Try to find exact match in haystack
        int endIx = haySize - needleSize;
        // The first base is compared before the full check to skip most start positions cheaply.
        byte firstC = needle[ns];

        // Start positions 0 through endIx inclusive. For haySize 10 and needleSize 4 that is 7
        // positions.
        for (int i = 0; i <= endIx; i++) {
            if (hay[hs + i] == firstC) {
                // Check if the rest matches
                boolean match = true;
                for (int j = 1; j < needleSize && match; j++) {
                    if (needle[ns + j] != hay[hs + i + j]) {
                        match = false;
                    }
                }

                // The leftmost full match wins and becomes one block spanning the whole needle
                // window.
                if (match) {
                    FfAli ali = new FfAli();
                    ali.setNStart(ns);
                    ali.setNEnd(ne);
                    ali.setRawRange(ns, ne);
                    ali.setHStart(hs + i);
                    ali.setHEnd(hs + i + needleSize);

                    if (isQ713Region && ns >= 772 && ns <= 779) {
                        System.err.println("DEBUG exactAli found match in q772-779 region: n" + ns + "-" + ne +
                                         " h" + (hs+i) + "-" + (hs+i+needleSize) + " size=" + needleSize);
                    }

                    return ali;
                }
            }
        }

        return null;
    }

    /**
     * Find exact match of needle[ns..ne] in hay[hs..he], return hay position or -1
     */
    private int matchInMem(int ns, int ne, int hs, int he) {
        // Returns the absolute hay index of the leftmost exact occurrence of needle[ns..ne) in
        // hay[hs..he), or -1.
        int nLen = ne - ns;
        // An empty pattern or a window shorter than the pattern gives -1 at once.
        if (nLen <= 0 || he - hs < nLen) {
            return -1;
        }

        byte firstC = needle[ns];
        // endH is the last start position at which the whole pattern still fits, and the loop
        // includes it.
        int endH = he - nLen;
        int displayNs = getDisplayQStart(ns, ne);
        int displayNe = getDisplayQEnd(ns, ne);
        boolean traceQueryWindow = isTraceQuery() && displayNs >= TRACE_TILE_FOCUS_Q_MIN && displayNe <= TRACE_TILE_FOCUS_Q_MAX;
        boolean traceMatchSearch = traceTilesWindowActive || traceQueryWindow;

        if (traceMatchSearch) {
            System.err.println("DEBUG JAVA tilePromotion matchSearch start: " +
                formatDisplayRange(ns, ne) + " (actual=" + ns + "-" + ne + ") len=" + nLen +
                " hay=" + hs + "-" + he +
                " firstBase=" + (char) firstC);
            if (displayNs >= TRACE_TILE_FOCUS_Q_MIN && displayNs <= TRACE_TILE_FOCUS_Q_MAX) {
                int focusDiag = TRACE_TILE_FOCUS_T - displayNs;
                int needleSnippetLen = Math.min(nLen, TRACE_TILE_FOCUS_LEN);
                String needleSnippet = formatSeqSnippet(needle, ns, needleSnippetLen);
                String haySnippet = formatSeqSnippet(hay, TRACE_TILE_FOCUS_T, Math.min(needleSnippetLen, TRACE_TILE_FOCUS_LEN));
                System.err.println("DEBUG JAVA tilePromotion diagCheck: " +
                    formatDisplayRange(ns, ne) +
                    " needle=" + needleSnippet +
                    " hayFocus=" + haySnippet +
                    " focusDiag=" + focusDiag);
            }
        }

        int mismatchReports = 0;
        boolean loggedComparison = false;
        // The scan filters on the first base and then checks the remaining bases.
        for (int h = hs; h <= endH; h++) {
            if (hay[h] == firstC) {
                if (traceMatchSearch && !loggedComparison) {
                    int snippetLen = Math.min(nLen, TRACE_TILE_FOCUS_LEN);
                    String needleSnippet = formatSeqSnippet(needle, ns, snippetLen);
                    String haySnippet = formatSeqSnippet(hay, h, snippetLen);
                    System.err.println("DEBUG JAVA tilePromotion compare: needle=" + needleSnippet +
                        " hayLocal=" + haySnippet);
                    loggedComparison = true;
                }
                boolean match = true;
                int mismatchAt = -1;
                for (int j = 1; j < nLen && match; j++) {
                    if (needle[ns + j] != hay[h + j]) {
                        match = false;
                        mismatchAt = j;
                    }
                }
                if (match) {
                    if (traceMatchSearch) {
                        int diag = displayDiag(h, ns, ne);
                        int diagActual = h - ns;
                        System.err.println("DEBUG JAVA tilePromotion matchSearch hit: " +
                            formatDisplayRange(ns, ne) + " h=" + h + "-" + (h + nLen) +
                            " diagDisplay=" + diag + " diagActual=" + diagActual);
                    }
                    // Returning the first hit lets the caller resume the search past it.
                    return h;
                }
                if (traceMatchSearch && mismatchReports < 3) {
                    mismatchReports++;
                    char needleChar = (char) needle[ns + mismatchAt];
                    char hayChar = (char) hay[h + mismatchAt];
                    int diag = h - getDisplayQStart(ns, ne);
                    int displayQPos = getDisplayQPos(ns + mismatchAt);
                    int diagActual = h - ns;
                    System.err.println("DEBUG JAVA tilePromotion mismatch: q" +
                        displayQPos + "=" + needleChar +
                        " (actual=" + (ns + mismatchAt) + ") vs t" + (h + mismatchAt) + "=" + hayChar +
                        " diagDisplay=" + diag + " diagActual=" + diagActual +
                        " offset=" + mismatchAt);
                }
            }
        }
        if (traceMatchSearch) {
            System.err.println("DEBUG JAVA tilePromotion matchSearch: no hits in hay=" + hs + "-" + he);
        }

        return -1;
    }


    /**
     * Copies bases as characters for trace output, stopping early at either array bound.
     */
    private String formatSeqSnippet(byte[] seq, int start, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int idx = start + i;
            if (idx < 0 || idx >= seq.length) {
                break;
            }
            sb.append((char) seq[idx]);
        }
        return sb.toString();
    }

    /**
     * Find first oligo whose probability is less than maxProb
     * Returns OligoResult with oligo details, or null if none found
     */
    private OligoResult findImprobableOligo(int start, int length, double maxProb, double[] freq) {
        // A running product of base frequencies is built from startIx. The result is the shortest
        // run starting there whose product falls to maxProb or below. For example, at equal
        // frequencies 0.25 and maxProb 1e-7, 12 bases are needed.
        double totalProb = 1.0;
        int startIx = 0;
        boolean debugOligoScan = false;

        for (int i = 0; i < length; ++i) {
            // Bases are coded 0 to 3 by DnaUtil.getNtVal, and any other code breaks the run.
            int base = DnaUtil.getNtVal(needle[start + i]);
            if (base >= 0 && base < 4) {
                totalProb *= freq[base];
                if (debugOligoScan && i < 15) {
                    System.err.println("  i=" + i + " base=" + base + " freq=" + freq[base] + " totalProb=" + totalProb + " maxProb=" + maxProb);
                }
                // The offset is relative to the start argument, and the length counts from startIx
                // to the current base inclusive.
                if (totalProb <= maxProb) {
                    if (debugOligoScan) {
                        System.err.println("  FOUND at i=" + i + " startIx=" + startIx + " len=" + (i-startIx+1) + " prob=" + totalProb);
                    }
                    return new OligoResult(startIx, i - startIx + 1, totalProb);
                }
            } else {
                // Not a valid DNA base, start over
                totalProb = 1.0;
                // A non-base restarts the product just after it, so no oligo spans an N or other
                // symbol.
                startIx = i + 1;
                if (debugOligoScan) {
                    System.err.println("  i=" + i + " invalid base, reset startIx=" + startIx);
                }
            }
        }
        // Null means that no run in the range reaches the probability limit.
        return null;
    }

    /**
     * Like findImprobableOligo but skips oligos that are simple repeats
     * Returns OligoResult with oligo details, or null if none found
     */
    private OligoResult findGoodOligo(int start, int length, double maxProb, double[] freq) {
        // An empty or negative length gives null.
        if (length <= 0) {
            return null;
        }

        int currentStart = start;
        int currentLength = length;
        boolean debugGoodOligo = false;

        while (true) {
            // Each round finds the next improbable oligo, and simple repeats are passed over.
            OligoResult oligo = findImprobableOligo(currentStart, currentLength, maxProb, freq);
            if (oligo == null) {
                return null;
            }

            // Converted to an absolute needle position for the repeat test.
            int oligoStart = currentStart + oligo.offset;
            int oligoLen = oligo.length;

            if (debugGoodOligo) {
                System.err.println("DEBUG Java findGoodOligo: start=" + start + " currentStart=" + currentStart +
                                 " found oligo at " + oligoStart + "-" + (oligoStart + oligoLen) +
                                 " len=" + oligoLen + " prob=" + oligo.prob + " hasRepeat=" + hasRepeat(oligoStart, oligoLen));
            }

            // Accept the oligo if it is not a simple repeat
            if (!hasRepeat(oligoStart, oligoLen)) {
                // The accepted oligo's offset is restated relative to the original start, which is
                // what rwFindTilesBetween adds to its search position.
                return new OligoResult(oligoStart - start, oligoLen, oligo.prob);
            }

            // Continue looking after this repeated oligo
            int newStart = oligoStart + oligoLen;
            // The search resumes just after the rejected repeat. For example, with start 100,
            // length 50 and a repeat at 110 of length 12, it continues at 122 with 28 bases left.
            currentLength = length - (newStart - start);
            if (currentLength <= 0) {
                return null;
            }
            currentStart = newStart;
        }
    }

    /**
     * Return true if the oligo is made up of a short unit repeated throughout
     * (or is shorter than 2 bases).
     */
    private boolean hasRepeat(int start, int length) {
        // Oligos shorter than two bases always count as repeats and are never used as tiles.
        if (length < 2) {
            return true;
        }

        // Check if all bases are the same
        byte b = needle[start];
        // First test: every base equal to the first, as in a single-base run.
        boolean gotRepeat = true;
        for (int i = 1; i < length; ++i) {
            if (needle[start + i] != b) {
                gotRepeat = false;
                break;
            }
        }

        if (gotRepeat) {
            return true;
        }

        // Check if repeated 2 chars
        gotRepeat = true;
        // Period 2: each base must equal the first or second base according to parity, so "ACACA"
        // is a repeat.
        for (int i = 2; i < length; ++i) {
            if (needle[start + (i & 1)] != needle[start + i]) {
                gotRepeat = false;
                break;
            }
        }

        if (gotRepeat) {
            return true;
        }

        // Check if repeated n chars
        int maxRep = (length + 1) / 2;
        // Periods from 3 up to half the length, rounded up, are tested. A 12-base oligo checks
        // periods 3 to 6, and "ACGACGACGACG" matches period 3.
        for (int repSize = 3; repSize <= maxRep; ++repSize) {
            gotRepeat = true;
            int mod = 0;
            // mod cycles through the first repSize bases while i walks the rest of the oligo.
            for (int i = repSize; i < length; ++i) {
                if (needle[start + mod] != needle[start + i]) {
                    gotRepeat = false;
                    break;
                }
                ++mod;
                if (mod == repSize) {
                    mod = 0;
                }
            }
            if (gotRepeat) {
                return true;
            }
        }

        return false;
    }

    /**
     * Make frequency table for bases in range
     * Updates the freq array in-place
     */
    private void makeFreqTable(byte[] dna, int start, int end, double[] freq) {
        // Counts of the four base codes in the range. Other symbols are ignored and do not dilute
        // the frequencies.
        int[] histo = new int[4];
        for (int i = start; i < end; ++i) {
            int val = DnaUtil.getNtVal(dna[i]);
            if (val >= 0 && val < 4) {
                histo[val]++;
            }
        }

        // The total includes only coded bases, so the four frequencies sum to 1 when any are
        // present.
        double total = histo[0] + histo[1] + histo[2] + histo[3];
        // A range with no coded bases uses a total of 1, which leaves every frequency at 0 instead
        // of dividing by zero.
        if (total == 0) {
            total = 1;
        }

        for (int i = 0; i < 4; ++i) {
            // For example, counts 30, 20, 20 and 30 out of 100 give frequencies 0.3, 0.2, 0.2 and
            // 0.3.
            freq[i] = histo[i] / total;
        }
    }


    /**
     * Evaluate exact alignment probability
     */
    private double evalExactAli(FfAli ali, int ns, int ne, int hs, int he,
                                 int numTiles, double[] freq) {
        // Estimates how likely the chain is by chance: for each block, the chance of that oligo
        // times the number of hay positions times the number of tiles.
        int haySize = he - hs;
        double prob = 1.0;
        // haySize*numTiles is the number of placements a random tile could have had in this
        // window.
        double allPossibles = haySize * numTiles;

        for (FfAli a = ali; a != null; a = a.getRight()) {
            double p = oligoProb(a.getNStart(), a.getNEnd() - a.getNStart(), freq) * allPossibles;
            // Only factors below 1 are multiplied in, so blocks expected by chance do not raise
            // the product. For example, p 1e-9 with 1000 positions and 5 tiles gives 5e-6.
            if (p < 1.0) {
                prob *= p;
            }
        }

        return prob;
    }

    /**
     * Calculate probability of an oligo using the frequency table
     */
    private double oligoProb(int start, int size, double[] freq) {
        // Product of frequencies over the block. Non-base symbols contribute a factor of 1.
        double prob = 1.0;
        for (int i = 0; i < size; ++i) {
            int baseVal = DnaUtil.getNtVal(needle[start + i]);
            if (baseVal >= 0 && baseVal < 4) {
                prob *= freq[baseVal];
            }
        }
        return prob;
    }

    /**
     * Score DNA match between two sequences
     * Skip N's in either sequence
     */
    private int dnaScoreMatch(byte[] a, int aStart, byte[] b, int bStart, int size) {
        // Scores +1 per equal pair and -1 per unequal pair. Bytes are compared directly, so case
        // matters.
        int score = 0;
        for (int i = 0; i < size; ++i) {
            byte aa = a[aStart + i];
            byte bb = b[bStart + i];
            // Skip N's
            if (aa == 'n' || aa == 'N' || bb == 'n' || bb == 'N') {
                // A pair with N on either side counts neither way. For example, "ACGTN" against
                // "ACCTA" scores 1+1-1+1 = 2.
                continue;
            }
            if (aa == bb) {
                score += 1;
            } else {
                score -= 1;
            }
        }
        return score;
    }

    // Helper methods

    private void expandExactLeft(FfAli ali, int needleStart, int hayStart) {
        // Expand alignment to the left with exact matches only (no N exceptions)
        int ns = ali.getNStart();
        // Pulls the start left while bases agree exactly, within the given lower bounds.
        int hs = ali.getHStart();
        while (ns > needleStart && hs > hayStart && needle[ns - 1] == hay[hs - 1]) {
            ns--;
            hs--;
        }
        ali.setNStart(ns);
        ali.setHStart(hs);
    }

    private void expandExactRight(FfAli ali, int needleEnd, int hayEnd) {
        // Expand alignment to the right with exact matches only (no N exceptions)
        int ne = ali.getNEnd();
        // Pushes the end right while bases agree exactly, within the given upper bounds.
        int he = ali.getHEnd();
        while (ne < needleEnd && he < hayEnd && needle[ne] == hay[he]) {
            ne++;
            he++;
        }
        ali.setNEnd(ne);
        ali.setHEnd(he);
    }

    private boolean expandThroughNLeft(FfAli ali, int needleStart, int hayStart) {
        // Scanning starts at the base just before the block, and the block start ends one past the
        // last base scanned.
        int ns = ali.getNStart() - 1;
        int hs = ali.getHStart() - 1;
        boolean expanded = false;
        int origNs = ali.getNStart();
        while (ns >= needleStart && hs >= hayStart) {
            byte n = needle[ns];
            byte h = hay[hs];
            // Equal bases always extend. A mismatch is allowed only when one side is an N that
            // does not start a run of four Ns looking leftward.
            if (n != h) {
                if (!(isN(n) && allowThroughNLeft(ns, needleStart, needle))
                    && !(isN(h) && allowThroughNLeft(hs, hayStart, hay))) {
                    break;
                }
            }
            ns--;
            hs--;
            expanded = true;
        }
        // Ends one past the last accepted position. expanded is true even when only exact matches
        // were added.
        ali.setNStart(ns + 1);
        ali.setHStart(hs + 1);
        if (DEBUG_EXPAND && expanded) {
            System.err.println("DEBUG expandThroughNLeft: expanded n" + origNs + " to n" + (ns + 1) + " (delta=" + (origNs - ns - 1) + ")");
        }
        return expanded;
    }

    private boolean expandThroughNRight(FfAli ali, int needleEnd, int hayEnd) {
        // Mirror of expandThroughNLeft, working from the block end.
        int ne = ali.getNEnd();
        int he = ali.getHEnd();
        boolean expanded = false;
        while (ne < needleEnd && he < hayEnd) {
            byte n = needle[ne];
            byte h = hay[he];
            // A mismatch passes when the needle or hay base is an N not followed by three more Ns.
            if (n != h) {
                if (!(isN(n) && allowThroughNRight(ne, needleEnd, needle))
                    && !(isN(h) && allowThroughNRight(he, hayEnd, hay))) {
                    break;
                }
            }
            ne++;
            he++;
            expanded = true;
        }
        // The end stops at the first base that failed, or at the bound.
        ali.setNEnd(ne);
        ali.setHEnd(he);
        return expanded;
    }

    /**
     * Only upper and lower case N are treated as unknown bases.
     */
    private static boolean isN(byte base) {
        return base == 'n' || base == 'N';
    }

    private static boolean allowThroughNRight(int pos, int end, byte[] seq) {
        // Near the end of the range there is no room to see a run of four, so the N is allowed.
        // Otherwise the N is refused if the next three bases are all N.
        if (pos + 3 >= end) {
            return true;
        }
        return !(isN(seq[pos + 1]) && isN(seq[pos + 2]) && isN(seq[pos + 3]));
    }

    private static boolean allowThroughNLeft(int pos, int start, byte[] seq) {
        // Mirror of allowThroughNRight, looking at the three bases before pos.
        if (pos - 3 < start) {
            return true;
        }
        return !(isN(seq[pos - 1]) && isN(seq[pos - 2]) && isN(seq[pos - 3]));
    }

    /**
     * Walks adjacent pairs of the chain, which must be in needle order. The head is never removed,
     * so it is returned as passed.
     */
    private FfAli mergeNeedleAlis(FfAli ali) {
        if (ali == null) return null;

        FfAli a = ali;
        while (a != null && a.getRight() != null) {
            FfAli right = a.getRight();
            // There are three cases: needle overlap, exact contiguity on both axes, and a gap. A
            // gap just advances the walk.
            int overlap = a.getNEnd() - right.getNStart();
            if (overlap > 0) {
                // A right block lying wholly inside a is unlinked and a stays put to test its new
                // neighbour. Otherwise right is trimmed by the overlap on both axes, so a n10-60
                // with right n50-90 h1050-1090 leaves right at n60-90 h1060-1090.
                if (a.getNStart() <= right.getNStart() && a.getNEnd() >= right.getNEnd()) {
                    // Delete right alignment
                    a.setRight(right.getRight());
                    if (right.getRight() != null) {
                        right.getRight().setLeft(a);
                    }
                } else {
                    // Trim right
                    right.setHStart(right.getHStart() + overlap);
                    right.setNStart(right.getNStart() + overlap);
                    // Reprocess from right
                    a = right;
                }
            } else if (overlap == 0 && a.getHEnd() == right.getHStart()) {
                // Merge contiguous alignments
                a.setNEnd(right.getNEnd());
                // Blocks that touch on both axes are fused into a and the right block is unlinked.
                // a is then checked again against its new neighbour.
                a.setHEnd(right.getHEnd());
                a.setRight(right.getRight());
                if (right.getRight() != null) {
                    right.getRight().setLeft(a);
                }
            } else {
                a = right;
            }
        }

        // Returns the same head it was given.
        return ali;
    }

    private FfAli mergeHayOverlaps(FfAli ali) {
        if (ali == null) {
            return null;
        }
        // Each block is compared with the block before it in the chain.
        FfAli leftA = ali;
        for (FfAli a = ali.getRight(); a != null; a = a.getRight()) {
            int nOverlap = leftA.getNEnd() - a.getNStart();
            int hOverlap = leftA.getHEnd() - a.getHStart();
            int aSize = a.getNEnd() - a.getNStart();
            // Only partial hay overlaps between blocks that do not overlap in the needle are cut.
            // For example, with leftA at h100-150 and a at h140-200 n60-120, a becomes h150-200
            // n70-120, and its raw start moves by the same amount.
            if (hOverlap > 0 && hOverlap < aSize && nOverlap <= 0) {
                int hStart = a.getHStart();
                int nStart = a.getNStart();
                a.setHStart(hStart + hOverlap);
                a.setNStart(nStart + hOverlap);
                a.setRawRange(a.getRawNStart() + hOverlap, a.getRawNEnd());
            }
            // The predecessor always advances, whether or not a was adjusted.
            leftA = a;
        }
        return ali;
    }

    private FfAli reconsiderAlignedGaps(FfAli ali) {
        if (ali == null) {
            return null;
        }
        // A same-diagonal gap, equal on both axes, may be filled in by joining its two blocks.
        FfAli a = ali;
        while (a != null && a.getRight() != null) {
            FfAli right = a.getRight();
            int gapSize = right.getNStart() - a.getNEnd();
            // Gaps that differ between needle and hay are left alone.
            if (gapSize != right.getHStart() - a.getHEnd()) {
                a = right;
                continue;
            }
            // gapScore is the negated cDNA gap penalty for this gap, and matchScore scores the gap
            // bases directly on the shared diagonal.
            int gapScore = -SupStitch.calcCdnaGapPenalty(right.getHStart() - a.getHEnd(), gapSize);
            int matchScore = dnaScoreMatch(needle, a.getNEnd(), hay, a.getHEnd(), gapSize);
            if (DEBUG_EXPAND) {
                System.err.println("DEBUG reconsiderAlignedGaps: left n" + a.getNStart() + "-" + a.getNEnd() +
                    " h" + a.getHStart() + "-" + a.getHEnd() +
                    " right n" + right.getNStart() + "-" + right.getNEnd() +
                    " h" + right.getHStart() + "-" + right.getHEnd());
                System.err.println("  gapSize=" + gapSize + " gapScore=" + gapScore + " matchScore=" + matchScore + " (rwIsCdna=" + rwIsCdna + ") -> " + (matchScore > gapScore ? "MERGE" : "KEEP"));

                // Show actual DNA in the gap
                StringBuilder needleGap = new StringBuilder();
                StringBuilder hayGap = new StringBuilder();
                for (int i = 0; i < gapSize && i < 20; i++) {
                    needleGap.append((char)needle[a.getNEnd() + i]);
                    hayGap.append((char)hay[a.getHEnd() + i]);
                }
                System.err.println("  needle gap: " + needleGap.toString());
                System.err.println("  hay gap:    " + hayGap.toString());
            }
            // When the gap bases score better than the penalty, the right block absorbs the left
            // block's range and the left block is collapsed to zero length, to be dropped by
            // removeEmptyAlis.
            if (matchScore > gapScore) {
                right.setHStart(a.getHStart());
                right.setNStart(a.getNStart());
                a.setHEnd(a.getHStart());
                a.setNEnd(a.getNStart());
            }
            a = right;
        }
        return ali;
    }

    private FfAli removeEmptyAlis(FfAli ali) {
        // Rebuilds the chain from the non-empty blocks in their original order, resetting every
        // left and right link. An all-empty input gives null.
        FfAli head = null;
        FfAli tail = null;
        FfAli next;
        while (ali != null) {
            next = ali.getRight();
            // Emptiness is decided by FfAli.isEmpty.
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

    private FfAli trimAlis(FfAli ali) {
        // Trim matches from each alignment so they start and end with same base
        for (FfAli a = ali; a != null; a = a.getRight()) {
            // Moves the start inward until the first needle and hay bases agree. A block with no
            // agreeing base shrinks to zero length.
            while (a.getNStart() < a.getNEnd() &&
                   needle[a.getNStart()] != hay[a.getHStart()]) {
                a.setNStart(a.getNStart() + 1);
                a.setHStart(a.getHStart() + 1);
            }
            // Moves the end inward in the same way, never past the start.
            while (a.getNEnd() > a.getNStart() &&
                   needle[a.getNEnd() - 1] != hay[a.getHEnd() - 1]) {
                a.setNEnd(a.getNEnd() - 1);
                a.setHEnd(a.getHEnd() - 1);
            }
        }
        return ali;
    }

    private void countGoodEnds(FfAli ali) {
        for (FfAli a = ali; a != null; a = a.getRight()) {
            // startGood counts leading exact matches and endGood counts trailing ones. In a block
            // that matches throughout, both equal its size.
            int startGood = 0;
            for (int i = 0; i < a.nSize(); ++i) {
                if (needle[a.getNStart() + i] == hay[a.getHStart() + i]) {
                    startGood++;
                } else {
                    break;
                }
            }
            int endGood = 0;
            for (int i = 0; i < a.nSize(); ++i) {
                if (needle[a.getNEnd() - 1 - i] == hay[a.getHEnd() - 1 - i]) {
                    endGood++;
                } else {
                    break;
                }
            }
            a.setStartGood(startGood);
            a.setEndGood(endGood);
        }
    }

    /**
     * Asks FuzzyFind.oneIntronOrientation about the hay between each pair of adjacent blocks and
     * takes the majority sign. Ties, or a single block, give 0.
     */
    private int ffIntronOrientation(FfAli ali) {
        int forwardCount = 0;
        int reverseCount = 0;
        FfAli left = ali;
        for (FfAli right = ali.getRight(); right != null; right = right.getRight()) {
            int orientation = FuzzyFind.oneIntronOrientation(hay, left.getHEnd(), right.getHStart());
            if (orientation > 0) {
                forwardCount++;
            } else if (orientation < 0) {
                reverseCount++;
            }
            left = right;
        }
        if (forwardCount > reverseCount) {
            return 1;
        }
        if (reverseCount > forwardCount) {
            return -1;
        }
        return 0;
    }

    private int ffScore(FfAli ali, int stringency) {
        // The score is the sum of block match scores minus the SupStitch gap penalty between each
        // pair of consecutive blocks. Each block is scored over its hay length.
        int score = 0;
        FfAli prev = null;
        for (FfAli a = ali; a != null; a = a.getRight()) {
            int len = a.getHEnd() - a.getHStart();
            score += dnaScoreMatch(needle, a.getNStart(), hay, a.getHStart(), len);
            if (prev != null) {
                int hGap = a.getHStart() - prev.getHEnd();
                int nGap = a.getNStart() - prev.getNEnd();
                score -= SupStitch.calcGapPenalty(hGap, nGap, stringency);
            }
            prev = a;
        }
        return score;
    }

    /**
     * Calculate gap penalty: negative gaps cost their length,
     * positive gaps cost their number of binary digits.
     */
    @SuppressWarnings("unused")
    private int calcGapPenalty(int hGap, int nGap) {
        // Overlaps cost their full length, while gaps cost their bit length. For example, hGap -3
        // and nGap 10 give 3 + 4 = 7.
        int penalty = 0;

        if (hGap < 0) {
            penalty = -hGap;
        } else if (hGap > 0) {
            penalty = digitsBaseTwo(hGap);
        }

        if (nGap < 0) {
            penalty += -nGap;
        } else if (nGap > 0) {
            penalty += digitsBaseTwo(nGap);
        }

        return penalty;
    }

    /**
     * Return the number of binary digits in n
     */
    private static int digitsBaseTwo(int n) {
        // The int is widened to long before the unsigned shift, so a negative argument is
        // sign-extended and counts 64 digits. For example, 24 gives 5, 1 gives 1 and 0 gives 0.
        long value = n;
        int digits = 0;
        while (value != 0) {
            value >>>= 1;  // unsigned right shift
            digits++;
        }
        return digits;
    }

    private static int nextPowerOfFour(int x) {
        // Counts divisions by 4 until the value is at most 4, plus one. For example, 4 gives 1, 16
        // gives 2, 20 gives 3 and 1000 gives 5.
        int count = 1;
        while (x > 4) {
            count++;
            x >>= 2;
        }
        return count;
    }

    private FfAli linkHits(List<FfAli> hits) {
        // An empty list gives null.
        if (hits.isEmpty()) return null;

        // Links follow list order and overwrite earlier links on these objects, so a block can
        // only be in one chain at a time.
        for (int i = 0; i < hits.size() - 1; i++) {
            hits.get(i).setRight(hits.get(i + 1));
            hits.get(i + 1).setLeft(hits.get(i));
        }
        // Clears the outer links so that the chain has clean ends.
        hits.get(0).setLeft(null);
        hits.get(hits.size() - 1).setRight(null);

        return hits.get(0);
    }

    private List<FfAli> collectHits(FfAli head) {
        // Snapshots the chain into a list, so sorting the list does not disturb traversal.
        List<FfAli> result = new ArrayList<>();
        for (FfAli a = head; a != null; a = a.getRight()) {
            result.add(a);
        }
        return result;
    }

    private int countHits(FfAli head) {
        // Counts the blocks reached by following right links.
        int count = 0;
        for (FfAli ali = head; ali != null; ali = ali.getRight()) {
            count++;
        }
        return count;
    }

    private List<FfAli> removeDuplicates(List<FfAli> hits) {
        // Only neighbours are compared, so the input must already be sorted for equal blocks to be
        // adjacent. The first of each equal run is kept.
        List<FfAli> result = new ArrayList<>();
        FfAli last = null;
        for (FfAli ali : hits) {
            // Blocks are equal when all four coordinates agree.
            if (last == null ||
                (ali.getHStart() != last.getHStart() || ali.getHEnd() != last.getHEnd() ||
                 ali.getNStart() != last.getNStart() || ali.getNEnd() != last.getNEnd())) {
                result.add(ali);
                last = ali;
            }
        }
        return result;
    }

    private ProtoGene lumpHits(List<FfAli> hits, int ns, int hs) {
        // Pulls one diagonal group out of the hay-sorted remaining hits and removes its members
        // from the list.
        if (hits.isEmpty()) return null;

        // Simplified lumpHits - just group by diagonal
        FfAli first = hits.remove(0);
        // The group is seeded with the first remaining hit, which has the lowest hay start.
        ProtoGene proto = new ProtoGene();
        proto.hits.add(first);
        proto.hStart = first.getHStart();
        proto.hEnd = first.getHEnd();
        proto.nStart = first.getNStart();
        proto.nEnd = first.getNEnd();

        // lastDif tracks the diagonal of the most recently accepted hit.
        int lastDif = first.getHStart() - first.getNStart();

        // Use iterator to allow removal during iteration
        Iterator<FfAli> iter = hits.iterator();
        while (iter.hasNext()) {
            FfAli ali = iter.next();
            int dif = ali.getHStart() - ali.getNStart();
            // Hits within 2 of the last accepted diagonal join the group, so the group can drift.
            // For example, diagonals 100, 102 and 104 all join in turn.
            if (dif >= lastDif - 2 && dif <= lastDif + 2) {
                lastDif = dif;
                iter.remove();
                proto.hits.add(ali);
                // The group's end is the end of the last hit taken in hay order, not a maximum.
                proto.hEnd = ali.getHEnd();
                proto.nEnd = ali.getNEnd();
            }
        }

        if (traceTilesWindowActive) {
            int diag = proto.hStart - proto.nStart;
            System.err.println("DEBUG JAVA tilePromotion proto: q" +
                proto.nStart + "-" + proto.nEnd +
                " h" + proto.hStart + "-" + proto.hEnd +
                " diag=" + diag +
                " hits=" + proto.hits.size());
        }

        return proto;
    }

    private void lumpProtoGenes(List<ProtoGene> protoList, int ns, int hs, int stringency) {
        // Lump proto lists that don't overlap much in needle or hay space
        boolean isCdna = (stringency == FF_CDNA);

        // Repeatedly merges the best-scoring pair of compatible groups until no pair can merge.
        // The list must be in needle-start order so that the later group of each pair starts at or
        // after the earlier one in the needle.
        boolean debugThis = DEBUG_EXPAND && protoList.size() > 30;  // Large number of protos triggers debugging
        boolean traceMerge = traceTilesWindowActive;

        int mergeCount = 0;
        // Each round rescans every pair and merges one, so the list shrinks by one group per
        // round.
        while (true) {
            // Find best pair to merge
            int bestScore = Integer.MIN_VALUE;
            int bestI = -1, bestJ = -1;

            // Only pairs with i before j are tried, so a is the earlier group in needle order.
            for (int i = 0; i < protoList.size(); i++) {
                for (int j = i + 1; j < protoList.size(); j++) {
                    ProtoGene a = protoList.get(i);
                    ProtoGene b = protoList.get(j);

                    // Check if they can be merged (little overlap)
                    if (canMerge(a, b)) {
                        // Calculate score (penalize large gaps)
                        int hGap = b.hStart - a.hEnd;
                        int nGap = b.nStart - a.nEnd;

                        // A negative hay gap is scaled by 8 and squared, except for cDNA overlaps
                        // under 32 after scaling, which stay linear. Thus an overlap of 2 costs
                        // 256 normally and 16 for cDNA.
                        if (hGap < 0) {
                            hGap = -8 * hGap;
                            if (!isCdna || hGap < 32) {
                                hGap *= hGap;
                            }
                        }
                        if (nGap < 0) {
                            nGap = -8 * nGap;
                        }

                        // The needle gap is squared, so hGap 100 with nGap 10 scores -100-100 =
                        // -200. The highest score means the closest fit.
                        int score = -hGap - nGap * nGap;
                        if (score > bestScore) {
                            bestScore = score;
                            bestI = i;
                            bestJ = j;
                        }
                    }
                }
            }

            // If no more merges possible, done
            if (bestI < 0) break;

            // Merge best pair
            ProtoGene a = protoList.get(bestI);
            ProtoGene b = protoList.get(bestJ);

            if (debugThis) {
                int diagA = a.hStart - a.nStart;
                int diagB = b.hStart - b.nStart;
                System.err.println("DEBUG lumpProtoGenes merge #" + mergeCount + ": score=" + bestScore);
                System.err.println("  A: n" + a.nStart + "-" + a.nEnd + " h" + a.hStart + "-" + a.hEnd + " diag=" + diagA + " hits=" + a.hits.size());
                System.err.println("  B: n" + b.nStart + "-" + b.nEnd + " h" + b.hStart + "-" + b.hEnd + " diag=" + diagB + " hits=" + b.hits.size());
            }

            if (traceMerge) {
                int diagA = a.hStart - a.nStart;
                int diagB = b.hStart - b.nStart;
                System.err.println("DEBUG JAVA tilePromotion merge #" + mergeCount + ": score=" + bestScore);
                System.err.println("  A: n" + a.nStart + "-" + a.nEnd + " h" + a.hStart + "-" + a.hEnd + " diag=" + diagA + " hits=" + a.hits.size());
                System.err.println("  B: n" + b.nStart + "-" + b.nEnd + " h" + b.hStart + "-" + b.hEnd + " diag=" + diagB + " hits=" + b.hits.size());
            }

            // b's hits are appended to a and the spans are widened to cover both groups.
            a.hits.addAll(b.hits);
            a.hStart = Math.min(a.hStart, b.hStart);
            a.hEnd = Math.max(a.hEnd, b.hEnd);
            a.nStart = Math.min(a.nStart, b.nStart);
            a.nEnd = Math.max(a.nEnd, b.nEnd);

            // bestJ is after bestI, so removing it leaves a at its index.
            protoList.remove(bestJ);
            mergeCount++;
        }
    }

    /**
     * Check if two proto-genes can be merged (don't overlap too much in needle or hay space)
     */
    private boolean canMerge(ProtoGene a, ProtoGene b) {
        // Check if any pair of alignments overlap too much
        int bSize = b.nEnd - b.nStart;

        // Each hit of a is tested against b's overall span. A hit that overlaps too much in needle
        // or hay blocks the merge.
        for (FfAli ali : a.hits) {
            int aSize = ali.getNEnd() - ali.getNStart();

            // Check needle overlap
            int nStart = Math.max(b.nStart, ali.getNStart());
            int nEnd = Math.min(b.nEnd, ali.getNEnd());
            // The allowed overlap is a quarter of the smaller size, with a minimum of 2. A 20-base
            // hit against a 100-base span may overlap 4 bases but not 5.
            int maxOverlap = Math.min(aSize, bSize) / 4;
            if (maxOverlap < 2) maxOverlap = 2;

            if (nEnd - nStart >= maxOverlap) {
                return false;
            }

            // Check hay overlap
            int hStart = Math.max(b.hStart, ali.getHStart());
            int hEnd = Math.min(b.hEnd, ali.getHEnd());
            // The hay overlap uses the same limit as the needle.
            if (hEnd - hStart >= maxOverlap) {
                return false;
            }
        }

        // True when no hit of a overlaps b's span too much on either axis.
        return true;
    }

    /**
     * A group of hits on nearby diagonals. The spans are set by lumpHits and widened by
     * lumpProtoGenes, and the score is set during weaving.
     */
    private static class ProtoGene {
        List<FfAli> hits = new ArrayList<>();
        int hStart, hEnd;
        int nStart, nEnd;
        int score;
        /**
         * Creation index, assigned in weaveAli.
         */
        int id;  // For minimal tracing
    }
}
