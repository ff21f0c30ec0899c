package org.qualetec.libprimer3;

/**
 * Represents similarity scores to a repeat sequence library.
 * It stores alignment scores against each repeat sequence in the library.
 */
public class RepSim {
    
    /** Name of the repeat sequence */
    public String name;
    
    /** Index into arrays of the repeat with the least similarity to this primer */
    public int minIndex;
    
    /** Index into arrays of the repeat with the most similarity to this primer */
    public int maxIndex;
    
    /** Array of scores for each repeat in the library (length is the library size) */
    public double[] scores;
    
    /** 
     * Default constructor
     */
    public RepSim() {
        // An index of -1 marks no index yet; getMinScore and getMaxScore then return their
        // sentinels.
        this.name = null;
        this.minIndex = -1;
        this.maxIndex = -1;
        this.scores = null;
    }
    
    /**
     * Constructor with library size
     * @param librarySize Size of the repeat library
     */
    public RepSim(int librarySize) {
        this.name = null;
        this.minIndex = -1;
        this.maxIndex = -1;
        // A size of zero or less leaves scores null, so isInitialized stays false and no empty
        // array is made.
        if (librarySize > 0) {
            this.scores = new double[librarySize];
        } else {
            this.scores = null;
        }
    }
    
    /**
     * Copy constructor
     * @param other RepSim to copy from
     */
    public RepSim(RepSim other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null RepSim");
        }
        
        this.name = other.name;
        this.minIndex = other.minIndex;
        this.maxIndex = other.maxIndex;
        
        // Scores go into a fresh array; name is shared, which is enough for an immutable String.
        if (other.scores != null) {
            this.scores = new double[other.scores.length];
            System.arraycopy(other.scores, 0, this.scores, 0, other.scores.length);
        } else {
            this.scores = null;
        }
    }
    
    /**
     * Check if this RepSim has been initialized
     * @return true if scores array has been allocated
     */
    public boolean isInitialized() {
        return scores != null;
    }
    
    /**
     * Get the minimum score
     * @return Minimum score, or Double.MAX_VALUE if not initialized
     */
    public double getMinScore() {
        // An unset or out-of-range index yields Double.MAX_VALUE, which sorts above any real score
        // when taking a minimum.
        if (scores == null || minIndex < 0 || minIndex >= scores.length) {
            return Double.MAX_VALUE;
        }
        return scores[minIndex];
    }
    
    /**
     * Get the maximum score
     * @return Maximum score, or -Double.MAX_VALUE if not initialized
     */
    public double getMaxScore() {
        // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE would be positive
        // and is not used here.
        if (scores == null || maxIndex < 0 || maxIndex >= scores.length) {
            return -Double.MAX_VALUE;
        }
        return scores[maxIndex];
    }
    
    /**
     * Update min and max indices by scanning the scores array
     */
    public void updateMinMaxIndices() {
        // An empty array is treated like no array: both indices go back to -1.
        if (scores == null || scores.length == 0) {
            minIndex = -1;
            maxIndex = -1;
            return;
        }
        
        minIndex = 0;
        maxIndex = 0;
        double minScore = scores[0];
        double maxScore = scores[0];
        
        for (int i = 1; i < scores.length; i++) {
            // Strict comparisons keep the first index on ties: {3, 1, 1, 5} gives minIndex 1 and
            // maxIndex 3. A NaN after index 0 never compares true, so it is never chosen.
            if (scores[i] < minScore) {
                minScore = scores[i];
                minIndex = i;
            }
            if (scores[i] > maxScore) {
                maxScore = scores[i];
                maxIndex = i;
            }
        }
    }
    
    /**
     * Reset all fields to default values
     */
    public void reset() {
        name = null;
        minIndex = -1;
        maxIndex = -1;
        scores = null;
    }
    
    /**
     * Get string representation
     * @return String describing the RepSim
     */
    @Override
    public String toString() {
        if (!isInitialized()) {
            return "RepSim[uninitialized]";
        }
        return String.format(
            "RepSim[name=%s, max=%.2f at %d, min=%.2f at %d, lib_size=%d]",
            name != null ? name : "null",
            getMaxScore(), maxIndex,
            getMinScore(), minIndex,
            scores != null ? scores.length : 0
        );
    }
}
