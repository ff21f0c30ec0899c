/*
 * Keeps an ordered, growable list of primer pairs next to a PairStats counter object, and gives
 * index-based access where out-of-range reads and removals return null instead of throwing. Slots
 * may hold null: set pads the list with nulls to reach an index, and countOk, getBest and
 * sortByQuality each skip such slots or move them to the end. getBest scans for the valid pair
 * with the lowest pairQuality and does not need the list to be sorted first. The stats field is
 * public and only the constructors assign it.
 */
package org.qualetec.libprimer3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PairArray {
    /**
     * Backing list; it can contain null entries, either from padding in set or from add or set
     * being passed null.
     */
    private List<PrimerPair> pairs;
    /**
     * Public and mutable; the copy constructor builds a separate PairStats from the source's
     * counters instead of sharing this reference.
     */
    public PairStats stats;
    
    public PairArray() {
        pairs = new ArrayList<>();
        stats = new PairStats();
    }
    
    /**
     * The capacity only presizes the ArrayList; size() still starts at 0.
     */
    public PairArray(int initialCapacity) {
        pairs = new ArrayList<>(initialCapacity);
        stats = new PairStats();
    }
    
    public PairArray(PairArray other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null PairArray");
        }
        // Null slots stay null at the same index and every other pair is rebuilt through the
        // PrimerPair copy constructor, so indices line up with the source.
        pairs = new ArrayList<>(other.pairs.size());
        for (PrimerPair pair : other.pairs) {
            pairs.add(pair != null ? new PrimerPair(pair) : null);
        }
        stats = new PairStats(other.stats);
    }
    
    public int size() {
        return pairs.size();
    }
    
    public boolean isEmpty() {
        return pairs.isEmpty();
    }
    
    public PrimerPair get(int index) {
        // A null result can mean either a bad index or a stored null slot.
        if (index < 0 || index >= pairs.size()) {
            return null;
        }
        return pairs.get(index);
    }
    
    public void set(int index, PrimerPair pair) {
        // Negative indices are ignored silently; an index past the end grows the list with nulls,
        // e.g. size 2 and set(5, p) appends nulls at 2, 3 and 4, then stores p at 5, leaving size
        // 6.
        if (index < 0) return;
        
        while (pairs.size() <= index) {
            pairs.add(null);
        }
        pairs.set(index, pair);
    }
    
    public int add(PrimerPair pair) {
        pairs.add(pair);
        return pairs.size() - 1;  // Return the index where it was added
    }
    
    public PrimerPair remove(int index) {
        // Out-of-range removal changes nothing; a real removal shifts every later pair down one
        // index.
        if (index < 0 || index >= pairs.size()) {
            return null;
        }
        return pairs.remove(index);
    }
    
    public void clear() {
        pairs.clear();
    }
    
    public PrimerPair[] toArray() {
        // A fresh array snapshot that includes any null slots.
        return pairs.toArray(new PrimerPair[0]);
    }
    
    public List<PrimerPair> getPairs() {
        // Read-only view over the live list, so later add, set or remove calls show through it.
        return Collections.unmodifiableList(pairs);
    }
    
    public int countOk() {
        int count = 0;
        for (PrimerPair pair : pairs) {
            if (pair != null && pair.isOk()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Lower pairQuality counts as better; on equal quality the earliest pair wins, and an empty
     * list or one with no valid pair yields null.
     */
    public PrimerPair getBest() {
        PrimerPair best = null;
        double bestQuality = Double.MAX_VALUE;
        
        for (PrimerPair pair : pairs) {
            if (pair != null && pair.isValid()) {
                // The best == null test makes the first valid pair count even when its quality is
                // not below Double.MAX_VALUE.
                if (best == null || pair.pairQuality < bestQuality) {
                    best = pair;
                    bestQuality = pair.pairQuality;
                }
            }
        }
        
        return best;
    }
    
    public void sortByQuality() {
        // Qualities within 1e-6 of each other compare as equal and fall through to the tie-breaks,
        // e.g. 1.0000004 against 1.0.
        final double EPSILON = 1e-6;
        
        pairs.sort((p1, p2) -> {
            // Null slots sort after every pair.
            if (p1 == null && p2 == null) return 0;
            if (p1 == null) return 1;
            if (p2 == null) return -1;
            
            // Sort by quality with epsilon comparison
            if (p1.pairQuality + EPSILON < p2.pairQuality) return -1;
            if (p1.pairQuality > p2.pairQuality + EPSILON) return 1;
            
            // If quality is same, sort by position
            int y1 = p1.left.start;
            int y2 = p2.left.start;
            // Left start is ranked descending: a pair whose left.start is 40 sorts before one at
            // 25.
            if (y1 > y2) return -1;
            if (y1 < y2) return 1;
            
            y1 = p1.right.start;
            y2 = p2.right.start;
            // Right start, in contrast, is ranked ascending.
            if (y1 < y2) return -1;
            if (y1 > y2) return 1;
            
            // If all else is same, sort by oligo length
            y1 = p1.left.length;
            y2 = p2.left.length;
            // Shorter left oligo first, then shorter right oligo.
            if (y1 < y2) return -1;
            if (y1 > y2) return 1;
            
            y1 = p1.right.length;
            y2 = p2.right.length;
            if (y1 < y2) return -1;
            if (y1 > y2) return 1;
            
            return 0;
        });
    }
    
    
    @Override
    public String toString() {
        // countOk rescans the whole list on every call.
        return String.format("PairArray[size=%d, ok=%d, stats=%s]", 
            size(), countOk(), stats);
    }
}
