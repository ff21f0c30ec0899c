/*
 * Keeps the candidate PrimerRec records for one oligo role (left, right or internal) together with
 * an OligoStats, counts those without problems and sorts them by quality. The copy constructor
 * makes a new list and a new OligoStats, but the PrimerRec objects are shared between both arrays.
 */
package org.qualetec.libprimer3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OligoArray {
    
    public enum OligoType {
        LEFT,      // Forward primer
        RIGHT,     // Reverse primer
        INTERNAL   // Internal oligo (probe)
    }
    
    /**
     * May hold nulls: countOk skips them and sortByQuality moves them to the end.
     */
    private List<PrimerRec> oligoList;
    public OligoType type;
    public OligoStats stats;
    
    public OligoArray(OligoType type) {
        this.type = type;
        this.oligoList = new ArrayList<>();
        this.stats = new OligoStats();
    }
    
    public OligoArray(OligoArray other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null OligoArray");
        }
        
        this.type = other.type;
        this.oligoList = new ArrayList<>(other.oligoList.size());
        
        for (PrimerRec primer : other.oligoList) {
            this.oligoList.add(primer);
        }
        
        this.stats = new OligoStats(other.stats);
    }
    
    public void add(PrimerRec primer) {
        oligoList.add(primer);
    }
    
    public PrimerRec get(int index) {
        return oligoList.get(index);
    }
    
    public int size() {
        return oligoList.size();
    }
    
    public boolean isEmpty() {
        return oligoList.isEmpty();
    }
    
    /**
     * Counts non-null records whose problems report none; problems must be non-null on each
     * non-null record.
     */
    public int countOk() {
        int count = 0;
        for (PrimerRec primer : oligoList) {
            if (primer != null && !primer.problems.hasProblems()) {
                count++;
            }
        }
        return count;
    }
    
    public void clear() {
        oligoList.clear();
    }
    
    /**
     * Sorts by ascending quality, so 1.5 comes before 2.0. Ties put the larger start first, then
     * the shorter length.
     */
    public void sortByQuality() {
        oligoList.sort(new Comparator<PrimerRec>() {
            @Override
            public int compare(PrimerRec a, PrimerRec b) {
                if (a == null && b == null) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                
                if (a.quality < b.quality) return -1;
                if (a.quality > b.quality) return 1;
                
                if (a.start > b.start) return -1;
                if (a.start < b.start) return 1;
                
                if (a.length < b.length) return -1;
                if (a.length > b.length) return 1;
                return 0;
            }
        });
    }
    
    @Override
    public String toString() {
        return String.format("OligoArray[type=%s, size=%d, ok=%d]", 
                           type, size(), countOk());
    }
}
