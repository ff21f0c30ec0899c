/*
 * Static helpers for primer selection that work on plain strings of sequence letters: slicing,
 * reverse complement, counts of GC, N, runs and dinucleotides, tests against interval lists and
 * lowercase masking, and small numeric helpers. Most methods answer null or out-of-range input
 * with a neutral value (empty string, 0, false or -1) rather than throwing. Only gcAndNContent
 * writes state, storing its result in the PrimerRec it is given. Letters are compared without
 * regard to case, except where lowercase itself is the signal, as in the masking tests.
 */
package org.qualetec.libprimer3;

public class LibPrimer3Utils {
    
    /**
     * Returns up to m characters from index n, cut at the end of seq; substr("ACGTA", 3, 5) gives
     * "TA" because the end is capped at length 5. Null input, a negative argument or a start at or
     * past the end gives "".
     */
    public static String substr(String seq, int n, int m) {
        if (seq == null || n < 0 || m < 0) {
            return "";
        }
        
        if (n >= seq.length()) {
            return "";
        }
        
        int endPos = Math.min(n + m, seq.length());
        return seq.substring(n, endPos);
    }
    
    /**
     * Walks seq from last to first and appends each letter's complement, so "AcGN" becomes "NCgT".
     * U pairs with A, the two- and three-base IUPAC codes map to their complements, S, W and N map
     * to themselves, and any other character is copied as is. Null or empty input is returned
     * unchanged.
     */
    public static String reverseComplement(String seq) {
        if (seq == null || seq.isEmpty()) {
            return seq;
        }
        
        StringBuilder sb = new StringBuilder(seq.length());
        
        for (int i = seq.length() - 1; i >= 0; i--) {
            char c = seq.charAt(i);
            char comp;
            
            switch (c) {
                case 'A': comp = 'T'; break;
                case 'T': comp = 'A'; break;
                case 'U': comp = 'A'; break;
                case 'G': comp = 'C'; break;
                case 'C': comp = 'G'; break;
                case 'a': comp = 't'; break;
                case 't': comp = 'a'; break;
                case 'u': comp = 'a'; break;
                case 'g': comp = 'c'; break;
                case 'c': comp = 'g'; break;
                case 'R': comp = 'Y'; break;
                case 'Y': comp = 'R'; break;
                case 'S': comp = 'S'; break;
                case 'W': comp = 'W'; break;
                case 'K': comp = 'M'; break;
                case 'M': comp = 'K'; break;
                case 'B': comp = 'V'; break;
                case 'V': comp = 'B'; break;
                case 'D': comp = 'H'; break;
                case 'H': comp = 'D'; break;
                case 'N': comp = 'N'; break;
                case 'n': comp = 'n'; break;
                default:  comp = c; break;
            }
            
            sb.append(comp);
        }
        
        return sb.toString();
    }
    
    public static String uppercase(String seq) {
        return seq != null ? seq.toUpperCase() : null;
    }
    
    /**
     * Stores in primer the N count and the GC percent of the window [start, start+len), clipped at
     * the sequence end, over non-N characters only: "GCAN" gives numNs 1 and 100*2/3, about 66.7.
     * Other ambiguity letters count in the denominator. Invalid arguments, a start past the end,
     * or a window of only Ns give gcContent 0.0. primer must not be null.
     */
    public static void gcAndNContent(int start, int len, String sequence, PrimerRec primer) {
        if (sequence == null || start < 0 || len <= 0) {
            primer.gcContent = 0.0;
            primer.numNs = 0;
            return;
        }
        
        int endPos = Math.min(start + len, sequence.length());
        int numGc = 0;
        int numGcat = 0;
        int numN = 0;
        
        for (int i = start; i < endPos; i++) {
            char c = sequence.charAt(i);
            
            if (c == 'N' || c == 'n') {
                numN++;
            } else {
                numGcat++;
                if (c == 'C' || c == 'c' || c == 'G' || c == 'g') {
                    numGc++;
                }
            }
        }
        
        primer.numNs = numN;
        if (numGcat == 0) {
            primer.gcContent = 0.0;
        } else {
            primer.gcContent = 100.0 * numGc / numGcat;
        }
    }
    
    /**
     * Returns 1 only when the clipped window holds more G than C; a tie, fewer G or invalid
     * arguments give 0.
     */
    public static int moreGasCTest(int start, int len, String sequence) {
        if (sequence == null || start < 0 || len <= 0) {
            return 0;
        }
        
        int endPos = Math.min(start + len, sequence.length());
        int numG = 0;
        int numC = 0;
        
        for (int i = start; i < endPos; i++) {
            char c = sequence.charAt(i);
            if (c == 'G' || c == 'g') {
                numG++;
            } else if (c == 'C' || c == 'c') {
                numC++;
            }
        }
        
        return (numG > numC) ? 1 : 0;
    }
    
    /**
     * Returns the longest run of one letter ignoring case, so "AAaCC" gives 3; null or empty gives
     * 0, any other string at least 1. lastBase changes only when a run breaks, so mixed case does
     * not split a run.
     */
    public static int findPolyX(String seq) {
        if (seq == null || seq.isEmpty()) {
            return 0;
        }
        
        int maxRun = 1;
        int currentRun = 1;
        char lastBase = seq.charAt(0);
        
        for (int i = 1; i < seq.length(); i++) {
            char c = seq.charAt(i);
            
            if (Character.toUpperCase(c) == Character.toUpperCase(lastBase)) {
                currentRun++;
                if (currentRun > maxRun) {
                    maxRun = currentRun;
                }
            } else {
                currentRun = 1;
                lastBase = c;
            }
        }
        
        return maxRun;
    }
    
    /**
     * True only when the last n characters are one letter ignoring case; for "ACGGG" and n 3 the
     * loop checks indices 3 and 2 against the final G. n of 1 or less, or a string shorter than n,
     * gives false.
     */
    public static boolean has3PrimePolyX(String seq, int n) {
        if (seq == null || seq.length() < n || n <= 1) {
            return false;
        }
        
        char lastBase = seq.charAt(seq.length() - 1);
        
        for (int i = seq.length() - 2; i >= seq.length() - n; i--) {
            if (Character.toUpperCase(seq.charAt(i)) != Character.toUpperCase(lastBase)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Treats oligo and intervals as half-open ranges and returns at the first interval whose
     * overlap, smaller end minus larger start, reaches minOverlap: oligo 10 length 5 against
     * interval 13 length 10 gives 15 - 13 = 2. Disjoint ranges give zero or less, so a minOverlap
     * of zero also accepts ranges that only touch.
     */
    public static boolean oligoOverlapsInterval(int start, int length, 
                                                IntervalArrayT2 intervals, 
                                                int minOverlap) {
        if (intervals == null || intervals.isEmpty()) {
            return false;
        }
        
        int oligoEnd = start + length;
        
        for (int i = 0; i < intervals.getCount(); i++) {
            int intervalStart = intervals.getStart(i);
            int intervalLength = intervals.getLength(i);
            int intervalEnd = intervalStart + intervalLength;
            
            int overlapStart = Math.max(start, intervalStart);
            int overlapEnd = Math.min(oligoEnd, intervalEnd);
            int overlap = overlapEnd - overlapStart;
            
            if (overlap >= minOverlap) {
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean positionInInterval(int pos, IntervalArrayT2 intervals) {
        if (intervals == null) {
            return false;
        }
        
        return intervals.contains(pos);
    }
    
    /**
     * Counts overlapping matches ignoring case, so "AAA" holds "AA" twice; a dimer not of length 2
     * or a sequence under 2 gives 0.
     */
    public static int countDinucleotide(String seq, String dimer) {
        if (seq == null || dimer == null || dimer.length() != 2 || seq.length() < 2) {
            return 0;
        }
        
        String upperSeq = seq.toUpperCase();
        String upperDimer = dimer.toUpperCase();
        int count = 0;
        
        for (int i = 0; i <= upperSeq.length() - 2; i++) {
            if (upperSeq.charAt(i) == upperDimer.charAt(0) && 
                upperSeq.charAt(i + 1) == upperDimer.charAt(1)) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Accepts, in either case, A, C, G, T, U and the IUPAC ambiguity letters including N.
     */
    public static boolean isValidDnaBase(char c) {
        char upper = Character.toUpperCase(c);
        return upper == 'A' || upper == 'T' || upper == 'G' || upper == 'C' ||
               upper == 'N' || upper == 'R' || upper == 'Y' || upper == 'S' ||
               upper == 'W' || upper == 'K' || upper == 'M' || upper == 'B' ||
               upper == 'V' || upper == 'D' || upper == 'H' || upper == 'U';
    }
    
    public static boolean isValidDnaSequence(String seq) {
        if (seq == null || seq.isEmpty()) {
            return false;
        }
        
        for (int i = 0; i < seq.length(); i++) {
            if (!isValidDnaBase(seq.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * A lowercase letter in the unaltered sequence marks a masked base; positions outside the
     * string give false.
     */
    public static boolean isLowercaseMasked(int pos, String originalSeq) {
        if (originalSeq == null || pos < 0 || pos >= originalSeq.length()) {
            return false;
        }
        
        char c = originalSeq.charAt(pos);
        return Character.isLowerCase(c);
    }
    
    /**
     * Stops at the first lowercase letter in [start, start+length), clipped at the end; a start
     * past the end gives false because the loop never runs.
     */
    public static boolean oligoOverlapsMasked(int start, int length, String originalSeq) {
        if (originalSeq == null || start < 0 || length <= 0) {
            return false;
        }
        
        int endPos = Math.min(start + length, originalSeq.length());
        
        for (int i = start; i < endPos; i++) {
            if (Character.isLowerCase(originalSeq.charAt(i))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A pattern that would run past the end gives false, and an empty pattern gives true for any
     * pos up to the length. The whole seq is uppercased on each call.
     */
    public static boolean matchesAtPosition(String seq, int pos, String pattern) {
        if (seq == null || pattern == null || pos < 0) {
            return false;
        }
        
        if (pos + pattern.length() > seq.length()) {
            return false;
        }
        
        String upperSeq = seq.toUpperCase();
        String upperPattern = pattern.toUpperCase();
        
        for (int i = 0; i < pattern.length(); i++) {
            if (upperSeq.charAt(pos + i) != upperPattern.charAt(i)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Case-insensitive first index, or -1 when absent, null, or the pattern is empty.
     */
    public static int findPattern(String seq, String pattern) {
        if (seq == null || pattern == null || pattern.isEmpty()) {
            return -1;
        }
        
        String upperSeq = seq.toUpperCase();
        String upperPattern = pattern.toUpperCase();
        
        return upperSeq.indexOf(upperPattern);
    }
    
    /**
     * Anything other than A, C, G or T in either case counts, including U, N and non-letters.
     */
    public static boolean isAmbiguous(char c) {
        char upper = Character.toUpperCase(c);
        return upper != 'A' && upper != 'T' && upper != 'G' && upper != 'C';
    }
    
    public static int countAmbiguous(String seq) {
        if (seq == null || seq.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        for (int i = 0; i < seq.length(); i++) {
            if (isAmbiguous(seq.charAt(i))) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * True only when the difference is strictly below epsilon; the two-argument form uses 1e-9.
     */
    public static boolean doubleEquals(double a, double b, double epsilon) {
        return Math.abs(a - b) < epsilon;
    }
    
    public static boolean doubleEquals(double a, double b) {
        return doubleEquals(a, b, 1e-9);
    }
    
    public static double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
    
    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
