/*
 * Tallies how many candidate pairs were examined and how many were turned down under each of
 * twelve rejection counters, then derives totals and a readable ranking from them. The counters
 * are public ints that callers update directly; reset zeroes them all and the copy constructor
 * duplicates them. getOk takes the passing count as considered minus the sum of the rejection
 * counters, so it only matches reality when each rejected pair is counted in exactly one rejection
 * field. getTopRejectionReasons orders the nonzero counters by size and formats the largest few as
 * text.
 */
package org.qualetec.libprimer3;

public class PairStats {
    /**
     * Total examined; this is the one counter left out of getTotalRejected.
     */
    public int considered;
    public int product;
    public int target;
    public int tempDiff;
    public int highTm;
    public int lowTm;
    public int complAny;
    public int complEnd;
    public int internal;
    public int repeatSim;
    public int templateMispriming;
    public int doesNotOverlapARequiredPoint;
    public int overlapsOligoInBetterPair;
    
    /**
     * Creates a new PairStats with all counters reset
     */
    public PairStats() {
        reset();
    }
    
    /**
     * Creates a copy of another PairStats
     * 
     * @param other PairStats to copy from
     */
    public PairStats(PairStats other) {
        if (other == null) {
            // A null source throws instead of producing a zeroed copy.
            throw new IllegalArgumentException("Cannot copy from null PairStats");
        }
        
        this.considered = other.considered;
        this.product = other.product;
        this.target = other.target;
        this.tempDiff = other.tempDiff;
        this.highTm = other.highTm;
        this.lowTm = other.lowTm;
        this.complAny = other.complAny;
        this.complEnd = other.complEnd;
        this.internal = other.internal;
        this.repeatSim = other.repeatSim;
        this.templateMispriming = other.templateMispriming;
        this.doesNotOverlapARequiredPoint = other.doesNotOverlapARequiredPoint;
        this.overlapsOligoInBetterPair = other.overlapsOligoInBetterPair;
    }
    
    /**
     * Resets all counters to 0
     */
    public void reset() {
        considered = 0;
        product = 0;
        target = 0;
        tempDiff = 0;
        highTm = 0;
        lowTm = 0;
        complAny = 0;
        complEnd = 0;
        internal = 0;
        repeatSim = 0;
        templateMispriming = 0;
        doesNotOverlapARequiredPoint = 0;
        overlapsOligoInBetterPair = 0;
    }
    
    /**
     * Gets the total number of pairs rejected for any reason
     * 
     * @return sum of all rejection counters
     */
    public int getTotalRejected() {
        // Plain int addition, so a sum past Integer.MAX_VALUE wraps around without an error.
        return product + target + tempDiff + highTm + lowTm 
            + complAny + complEnd + internal + repeatSim 
            + templateMispriming + doesNotOverlapARequiredPoint 
            + overlapsOligoInBetterPair;
    }
    
    /**
     * Gets the number of pairs that passed all filters
     * 
     * @return considered minus total rejected
     */
    public int getOk() {
        // Goes negative when the rejection counters add up to more than considered, e.g.
        // considered 10 with 12 rejections gives -2.
        return considered - getTotalRejected();
    }
    
    /**
     * Gets a summary of rejection reasons
     */
    public String getTopRejectionReasons(int maxReasons) {
        // Create array of reasons sorted by count
        int[][] reasons = {
            {product, 0}, {target, 1}, {tempDiff, 2}, 
            {highTm, 3}, {lowTm, 4}, {complAny, 5},
            {complEnd, 6}, {internal, 7}, {repeatSim, 8},
            {templateMispriming, 9}, {doesNotOverlapARequiredPoint, 10}, {overlapsOligoInBetterPair, 11}
        };
        
        // The second column of each reasons row indexes this array, so the names must keep that
        // order: row {tempDiff, 2} prints reasonNames[2], "Tm diff".
        String[] reasonNames = {
            "product size", "no target", "Tm diff", "product Tm high", "product Tm low",
            "primer-primer complementarity", "3' primer-primer complementarity", 
            "no internal oligo", "repeat similarity", "template mispriming",
            "no required point", "overlaps better pair"
        };
        
        // Sort by count (simple exchange sort for small array)
        for (int i = 0; i < reasons.length - 1; i++) {
            for (int j = i + 1; j < reasons.length; j++) {
                // Swaps whole rows so each count keeps its name index; the result is descending by
                // count, but equal counts are not kept in declaration order.
                if (reasons[j][0] > reasons[i][0]) {
                    int[] temp = reasons[i];
                    reasons[i] = reasons[j];
                    reasons[j] = temp;
                }
            }
        }
        
        // Build result string
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < reasons.length && count < maxReasons; i++) {
            // Zero counters are never listed, even when maxReasons would allow more entries.
            if (reasons[i][0] > 0) {
                if (count > 0) sb.append(", ");
                sb.append(reasonNames[reasons[i][1]]).append(": ").append(reasons[i][0]);
                count++;
            }
        }
        
        // Yields "none" when every counter is zero or maxReasons is below 1; with product 7,
        // highTm 3 and maxReasons 1 the result is "product size: 7".
        return count == 0 ? "none" : sb.toString();
    }
    
    @Override
    public String toString() {
        // ok and rejected are derived on each call, not stored.
        return String.format("PairStats[considered=%d, ok=%d, rejected=%d]", 
            considered, getOk(), getTotalRejected());
    }
}
