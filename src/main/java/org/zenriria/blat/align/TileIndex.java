/*
 * Indexes every run of tileSize consecutive A, C, G or T bases (either case) in a byte range by a
 * 2-bit packed hash, mapping each hash to the start positions where it occurs. Positions come out
 * in ascending order because they are added during one left-to-right scan. computeHash packs a
 * query window the same way, so findMatches looks up exact tile matches.
 */
package org.zenriria.blat.align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TileIndex {
    private static final int DEFAULT_TILE_SIZE = 11;
    private final int tileSize;
    private final int tileMask;
    private final Map<Integer, List<Integer>> index;

    private static final int[] NT_VAL = new int[256];

    static {
        Arrays.fill(NT_VAL, -1);
        NT_VAL['A'] = 0; NT_VAL['a'] = 0;
        NT_VAL['C'] = 1; NT_VAL['c'] = 1;
        NT_VAL['G'] = 2; NT_VAL['g'] = 2;
        NT_VAL['T'] = 3; NT_VAL['t'] = 3;
    }

    public TileIndex(byte[] seq, int start, int end, int tileSize) {
        this.tileSize = tileSize;
        // Keeps the low two bits per base; with the default 11 this is (1 << 22) - 1.
        this.tileMask = (1 << (tileSize * 2)) - 1;
        this.index = new HashMap<>();
        buildIndex(seq, start, end);
    }

    public TileIndex(byte[] seq, int start, int end) {
        this(seq, start, end, DEFAULT_TILE_SIZE);
    }

    private void buildIndex(byte[] seq, int start, int end) {
        int lastPos = end - tileSize;
        int hash = 0;
        int validBases = 0;

        for (int i = start; i < end; i++) {
            int val = NT_VAL[seq[i] & 0xFF];
            // Any other byte, such as N, resets the window so no tile spans it.
            if (val < 0) {
                validBases = 0;
                hash = 0;
                continue;
            }

            hash = ((hash << 2) | val) & tileMask;
            validBases++;

            if (validBases >= tileSize) {
                // Recorded positions are indexes into seq itself, not offsets from start.
                int pos = i - tileSize + 1;
                index.computeIfAbsent(hash, k -> new ArrayList<>()).add(pos);
            }
        }
    }

    public int computeHash(byte[] seq, int pos) {
        // Returns -1 when the window runs past the array or holds a non-ACGT byte; findMatches
        // treats that as no match.
        if (pos + tileSize > seq.length) return -1;

        int hash = 0;
        for (int i = 0; i < tileSize; i++) {
            int val = NT_VAL[seq[pos + i] & 0xFF];
            if (val < 0) return -1;
            hash = (hash << 2) | val;
        }
        return hash & tileMask;
    }

    public List<Integer> findMatches(byte[] query, int queryPos) {
        int hash = computeHash(query, queryPos);
        if (hash < 0) return Collections.emptyList();
        List<Integer> matches = index.get(hash);
        return matches != null ? matches : Collections.emptyList();
    }

    public List<Integer> findMatchesByHash(int hash) {
        if (hash < 0) return Collections.emptyList();
        List<Integer> matches = index.get(hash);
        return matches != null ? matches : Collections.emptyList();
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getIndexSize() {
        return index.size();
    }
}
