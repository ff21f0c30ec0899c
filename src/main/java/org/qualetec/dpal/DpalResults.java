package org.qualetec.dpal;

/**
 * Stores the results of a Dpal alignment operation.
 * 
 * This class contains the endpoint coordinates, score, optional secondary structure annotation,
 * and the actual alignment path through the dynamic programming matrix.
 * 
 */
public class DpalResults {
    
    /** Maximum alignment path length */
    private static final int MAX_ALIGN_LEN = 1600;
    
    /** Negative infinity representation for scores */
    private static final double NEG_INF = Integer.MIN_VALUE;
    
    /** Error message if alignment failed (null on success) */
    private String msg = null;
    
    /** Alignment path coordinates [position_in_seq1, position_in_seq2] */
    private int[][] path;
    
    /** Length of the alignment path */
    private int pathLength = 0;
    
    /** Ending position in sequence 1 */
    private int alignEnd1 = 0;
    
    /** Ending position in sequence 2 */
    private int alignEnd2 = 0;
    
    /** Alignment score */
    private double score = NEG_INF;
    
    /** Optional secondary structure annotation */
    private String secStruct = null;
    
    /**
     * Default constructor
     */
    public DpalResults() {
        // Every result preallocates 1600 path rows. Only the first pathLength rows are meaningful,
        // and pathLength starts at 0.
        this.path = new int[MAX_ALIGN_LEN][2];
    }
    
    /**
     * Constructor with initial score
     * 
     * @param score Initial alignment score
     */
    public DpalResults(double score) {
        // Delegating to this() ensures the path array is allocated before the score is set.
        this();
        this.score = score;
    }
    
    /**
     * Factory method to create an error result
     * 
     * @param errorMsg Error message describing the failure
     * @return DpalResults instance with error set
     */
    public static DpalResults createError(String errorMsg) {
        DpalResults result = new DpalResults();
        result.msg = errorMsg;
        // The score is set to NEG_INF explicitly, so isValid and hasError both report an error
        // regardless of the default.
        result.score = NEG_INF;
        return result;
    }
    
    // =========================================================================
    // Getters and Setters
    // =========================================================================
    
    /**
     * Gets the error message
     * 
     * @return Error message, or null if successful
     */
    public String getMsg() {
        return msg;
    }
    
    /**
     * Sets the error message
     * 
     * @param msg Error message to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    /**
     * Gets the alignment path
     * 
     * @return 2D array where each row is [position_seq1, position_seq2]
     */
    public int[][] getPath() {
        // Returns the internal array itself; writes by the caller change this result.
        return path;
    }
    
    /**
     * Sets the alignment path
     * 
     * @param path Alignment path coordinates
     */
    public void setPath(int[][] path) {
        // Stores the given array as is and leaves pathLength unchanged; set both together, or the
        // counting methods read stale or missing rows.
        this.path = path;
    }
    
    /**
     * Gets the length of the alignment path
     * 
     * @return Number of positions in the alignment path
     */
    public int getPathLength() {
        return pathLength;
    }
    
    /**
     * Sets the path length
     * 
     * @param pathLength Length of alignment path
     */
    public void setPathLength(int pathLength) {
        this.pathLength = pathLength;
    }
    
    /**
     * Gets the ending position in sequence 1
     * 
     * @return Alignment end position in sequence 1
     */
    public int getAlignEnd1() {
        return alignEnd1;
    }
    
    /**
     * Sets the ending position in sequence 1
     * 
     * @param alignEnd1 End position in sequence 1
     */
    public void setAlignEnd1(int alignEnd1) {
        this.alignEnd1 = alignEnd1;
    }
    
    /**
     * Gets the ending position in sequence 2
     * 
     * @return Alignment end position in sequence 2
     */
    public int getAlignEnd2() {
        return alignEnd2;
    }
    
    /**
     * Sets the ending position in sequence 2
     * 
     * @param alignEnd2 End position in sequence 2
     */
    public void setAlignEnd2(int alignEnd2) {
        this.alignEnd2 = alignEnd2;
    }
    
    /**
     * Gets the alignment score
     * 
     * @return Alignment score (NEG_INF if no valid alignment found)
     */
    public double getScore() {
        return score;
    }
    
    /**
     * Sets the alignment score
     * 
     * @param score Alignment score
     */
    public void setScore(double score) {
        this.score = score;
    }
    
    /**
     * Gets the optional secondary structure annotation
     * 
     * @return Secondary structure string, or null if not computed
     */
    public String getSecStruct() {
        return secStruct;
    }
    
    /**
     * Sets the secondary structure annotation
     * 
     * @param secStruct Secondary structure string
     */
    public void setSecStruct(String secStruct) {
        this.secStruct = secStruct;
    }
    
    // =========================================================================
    // Additional Helper Methods
    // =========================================================================
    
    /**
     * Checks if the alignment was successful
     * 
     * @return true if alignment completed without errors
     */
    public boolean isValid() {
        // Both conditions are required. A score exactly equal to NEG_INF (-2147483648.0) cannot be
        // told apart from "no alignment"; it is exactly representable as a double, so == is
        // reliable.
        return score != NEG_INF && msg == null;
    }
    
    /**
     * Checks if an error occurred
     * 
     * @return true if error message is set or the score is NEG_INF
     */
    public boolean hasError() {
        // This is the exact negation of isValid.
        return msg != null || score == NEG_INF;
    }
    
    /**
     * Gets the alignment start position in sequence 1
     * (the position where alignment actually starts, not just a boundary)
     * 
     * @return Start position in sequence 1 (0-based)
     */
    public int getAlignStart1() {
        // An empty path returns 0, the same as a path that really starts at position 0; check
        // pathLength to tell them apart.
        if (pathLength == 0) {
            return 0;
        }
        return path[0][0];
    }
    
    /**
     * Gets the alignment start position in sequence 2
     * (the position where alignment actually starts, not just a boundary)
     * 
     * @return Start position in sequence 2 (0-based)
     */
    public int getAlignStart2() {
        if (pathLength == 0) {
            return 0;
        }
        return path[0][1];
    }
    
    /**
     * Counts matches in the alignment path
     * A match is when both sequences have the same character at that position
     * 
     * @param seq1 First sequence
     * @param seq2 Second sequence
     * @return Number of matching positions in the alignment
     */
    public int countMatches(String seq1, String seq2) {
        // Invalid or empty results count 0 rather than reading unused path rows.
        if (!isValid() || pathLength == 0) {
            return 0;
        }
        
        int matches = 0;
        for (int i = 0; i < pathLength; i++) {
            int pos1 = path[i][0];
            int pos2 = path[i][1];
            
            // Only count if both positions are valid
            if (pos1 >= 0 && pos1 < seq1.length() && 
                pos2 >= 0 && pos2 < seq2.length() &&
                seq1.charAt(pos1) == seq2.charAt(pos2)) {
                matches++;
            }
        }
        
        return matches;
    }
    
    /**
     * Counts mismatches in the alignment path
     * A mismatch is when both sequences have different characters at that position
     * 
     * @param seq1 First sequence
     * @param seq2 Second sequence
     * @return Number of mismatching positions in the alignment
     */
    public int countMismatches(String seq1, String seq2) {
        if (!isValid() || pathLength == 0) {
            return 0;
        }
        
        int mismatches = 0;
        for (int i = 0; i < pathLength; i++) {
            int pos1 = path[i][0];
            int pos2 = path[i][1];
            
            // Only count if both positions are valid
            if (pos1 >= 0 && pos1 < seq1.length() && 
                pos2 >= 0 && pos2 < seq2.length() &&
                seq1.charAt(pos1) != seq2.charAt(pos2)) {
                mismatches++;
            }
        }
        
        return mismatches;
    }
    
    /**
     * Counts gaps in the alignment
     * 
     * @return Number of gap positions
     */
    public int countGaps() {
        if (!isValid() || pathLength == 0) {
            return 0;
        }
        
        int gaps = 0;
        // The loop starts at 1 because each step compares an entry with the one before it. A path
        // of 0 or 1 entries therefore counts no gaps.
        for (int i = 1; i < pathLength; i++) {
            int delta1 = path[i][0] - path[i-1][0];
            int delta2 = path[i][1] - path[i-1][1];
            
            // Anything other than a single diagonal step counts as a gap:
            // - delta1 == 1, delta2 == 1: diagonal (no gap)
            // - delta1 == 0, delta2 == 1: gap in seq1
            // - delta1 == 1, delta2 == 0: gap in seq2
            if (delta1 > 1 || delta2 > 1 || delta1 == 0 || delta2 == 0) {
                gaps++;
            }
        }
        
        return gaps;
    }
    
    /**
     * Gets a string representation of the alignment
     * 
     * @param seq1 First sequence
     * @param seq2 Second sequence
     * @return Formatted alignment string with both sequences and matching line
     */
    public String getAlignmentString(String seq1, String seq2) {
        if (!isValid() || pathLength == 0) {
            return "No alignment available";
        }
        
        StringBuilder line1 = new StringBuilder();
        StringBuilder match = new StringBuilder();
        StringBuilder line2 = new StringBuilder();
        
        for (int i = 0; i < pathLength; i++) {
            int pos1 = path[i][0];
            int pos2 = path[i][1];
            
            // Positions outside a sequence are shown as '-', so the three output lines always have
            // pathLength characters each.
            char c1 = (pos1 >= 0 && pos1 < seq1.length()) ? seq1.charAt(pos1) : '-';
            char c2 = (pos2 >= 0 && pos2 < seq2.length()) ? seq2.charAt(pos2) : '-';
            
            line1.append(c1);
            line2.append(c2);
            
            // Marks are '|' for equal bases, a space wherever either side is '-', and ':' for a
            // mismatch. Two dashes get a space, not '|'.
            if (c1 == c2 && c1 != '-') {
                match.append('|');
            } else if (c1 == '-' || c2 == '-') {
                match.append(' ');
            } else {
                match.append(':');
            }
        }
        
        return String.format("Seq1: %s%nPath: %s%nSeq2: %s%nScore: %.1f",
                             line1.toString(), match.toString(), line2.toString(), score);
    }
    
    @Override
    public String toString() {
        if (hasError()) {
            // "UNKNOWN" covers a result with no message whose score is still NEG_INF, for example
            // one freshly constructed.
            return String.format("DpalResults{ERROR: %s, score=%.1f}", msg != null ? msg : "UNKNOWN", score);
        }
        
        return String.format("DpalResults{score=%.1f, alignEnd1=%d, alignEnd2=%d, pathLen=%d}",
                             score, alignEnd1, alignEnd2, pathLength);
    }
}
