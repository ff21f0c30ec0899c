package org.qualetec.libprimer3;

/**
 * Statistics structure for oligo design failure reasons.
 *
 * <p>Tracks the number of oligos rejected for each specific failure reason during
 * primer design. Useful for debugging and understanding why primers were rejected.
 */
public class OligoStats {
    
    /**
     * Oligos at failed sequencing quality location.
     */
    public int sequencingLocation;
    
    /**
     * Total oligos considered.
     */
    public int considered;
    
    /**
     * Successful oligos.
     */
    public int ok;
    
    /**
     * Too many Ns.
     */
    public int ns;
    
    /**
     * Poly-X.
     */
    public int polyX;
    
    /**
     * GC content.
     */
    public int gc;
    
    /**
     * GC clamp.
     */
    public int gcClamp;
    
    /**
     * High 3' GC.
     */
    public int gcEndHigh;
    
    /**
     * Melting temperature too low.
     */
    public int tempMin;
    
    /**
     * Melting temperature too high.
     */
    public int tempMax;
    
    /**
     * Bound too low.
     */
    public int boundMin;
    
    /**
     * Bound too high.
     */
    public int boundMax;
    
    /**
     * Length too short.
     */
    public int sizeMin;
    
    /**
     * Length too long.
     */
    public int sizeMax;
    
    /**
     * Overall self complementarity.
     */
    public int complAny;
    
    /**
     * 3' self complementarity.
     */
    public int complEnd;
    
    /**
     * Hairpin stability.
     */
    public int hairpinTh;
    
    /**
     * 3' end sequence instability.
     */
    public int stability;
    
    /**
     * Failed sequence quality checks.
     */
    public int seqQuality;
    
    /**
     * Repeat similarity.
     */
    public int repeatScore;
    
    /**
     * Template mispriming similarity.
     */
    public int templateMispriming;
    
    /**
     * Overlaps target.
     */
    public int target;
    
    /**
     * Overlaps excluded region.
     */
    public int excluded;
    
    /**
     * Not in any left OK region.
     */
    public int notInAnyLeftOkRegion;
    
    /**
     * Not in any right OK region.
     */
    public int notInAnyRightOkRegion;
    
    /**
     * Does not overlap any required point.
     */
    public int doesNotOverlapARequiredPoint;
    
    /**
     * No ORF.
     */
    public int noOrf;
    
    /**
     * Lowercase masking.
     */
    public int gmasked;
    
    /**
     * Must match fail.
     */
    public int mustMatchFail;
    
    /**
     * Creates a new OligoStats with all counts initialized to zero.
     */
    public OligoStats() {
        // reset() holds the full field list, so a new object and a reset one are in the same
        // state.
        reset();
    }
    
    /**
     * Creates a new OligoStats by copying another.
     * 
     * @param other the OligoStats to copy from
     */
    public OligoStats(OligoStats other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null OligoStats");
        }
        
        // Every counter is listed by hand. A new field must be added here, in reset(), and, if it
        // is a rejection reason, to both arrays in getTopRejectionReasons.
        this.sequencingLocation = other.sequencingLocation;
        this.considered = other.considered;
        this.ok = other.ok;
        this.ns = other.ns;
        this.polyX = other.polyX;
        this.gc = other.gc;
        this.gcClamp = other.gcClamp;
        this.gcEndHigh = other.gcEndHigh;
        this.tempMin = other.tempMin;
        this.tempMax = other.tempMax;
        this.boundMin = other.boundMin;
        this.boundMax = other.boundMax;
        this.sizeMin = other.sizeMin;
        this.sizeMax = other.sizeMax;
        this.complAny = other.complAny;
        this.complEnd = other.complEnd;
        this.hairpinTh = other.hairpinTh;
        this.stability = other.stability;
        this.seqQuality = other.seqQuality;
        this.repeatScore = other.repeatScore;
        this.templateMispriming = other.templateMispriming;
        this.target = other.target;
        this.excluded = other.excluded;
        this.notInAnyLeftOkRegion = other.notInAnyLeftOkRegion;
        this.notInAnyRightOkRegion = other.notInAnyRightOkRegion;
        this.doesNotOverlapARequiredPoint = other.doesNotOverlapARequiredPoint;
        this.noOrf = other.noOrf;
        this.gmasked = other.gmasked;
        this.mustMatchFail = other.mustMatchFail;
    }
    
    /**
     * Resets all statistics to zero.
     */
    public void reset() {
        sequencingLocation = 0;
        considered = 0;
        ok = 0;
        ns = 0;
        polyX = 0;
        gc = 0;
        gcClamp = 0;
        gcEndHigh = 0;
        tempMin = 0;
        tempMax = 0;
        boundMin = 0;
        boundMax = 0;
        sizeMin = 0;
        sizeMax = 0;
        complAny = 0;
        complEnd = 0;
        hairpinTh = 0;
        stability = 0;
        seqQuality = 0;
        repeatScore = 0;
        templateMispriming = 0;
        target = 0;
        excluded = 0;
        notInAnyLeftOkRegion = 0;
        notInAnyRightOkRegion = 0;
        doesNotOverlapARequiredPoint = 0;
        noOrf = 0;
        gmasked = 0;
        mustMatchFail = 0;
    }
    
    /**
     * Gets the total number of rejected oligos.
     * 
     * @return total rejected = considered - ok
     */
    public int getTotalRejected() {
        // This assumes ok never exceeds considered. Nothing enforces that, so the result can be
        // negative.
        return considered - ok;
    }
    
    /**
     * Gets a summary of the most common rejection reasons.
     * 
     * @param maxReasons maximum number of reasons to include
     * @return a formatted string with the top rejection reasons
     */
    public String getTopRejectionReasons(int maxReasons) {
        // Each row holds a count and an index into reasonNames. The two arrays must keep the same
        // order and length (26), or counts get the wrong labels. sequencingLocation, considered
        // and ok are not rejection reasons here.
        int[][] reasons = {
            {ns, 0}, {polyX, 1}, {gc, 2}, {gcClamp, 3}, {gcEndHigh, 4},
            {tempMin, 5}, {tempMax, 6}, {boundMin, 7}, {boundMax, 8},
            {sizeMin, 9}, {sizeMax, 10}, {complAny, 11}, {complEnd, 12},
            {hairpinTh, 13}, {stability, 14}, {seqQuality, 15}, {repeatScore, 16},
            {templateMispriming, 17}, {target, 18}, {excluded, 19}, 
            {notInAnyLeftOkRegion, 20}, {notInAnyRightOkRegion, 21},
            {doesNotOverlapARequiredPoint, 22}, {noOrf, 23}, {gmasked, 24}, 
            {mustMatchFail, 25}
        };
        
        String[] reasonNames = {
            "too many Ns", "poly-X", "GC content", "GC clamp", "GC at 3' end",
            "Tm too low", "Tm too high", "bound too low", "bound too high",
            "too short", "too long", "self-complementarity", "3' self-complementarity",
            "hairpin", "3' stability", "low quality", "repeat similarity",
            "template mispriming", "overlaps target", "excluded region",
            "not in left OK region", "not in right OK region", "no required point",
            "no ORF", "lowercase masking", "must match fail"
        };
        
        // Sort by count (descending)
        for (int i = 0; i < reasons.length - 1; i++) {
            // This is an exchange sort over 26 rows. Whole rows are swapped, so each count stays
            // with its name index. It is not stable: equal counts need not keep their declared
            // order.
            for (int j = i + 1; j < reasons.length; j++) {
                if (reasons[j][0] > reasons[i][0]) {
                    int[] temp = reasons[i];
                    reasons[i] = reasons[j];
                    reasons[j] = temp;
                }
            }
        }
        
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Only positive counts are listed, so zero and negative counters are skipped. If
        // maxReasons is 0 or less, nothing is appended.
        for (int i = 0; i < reasons.length && count < maxReasons; i++) {
            if (reasons[i][0] > 0) {
                if (count > 0) {
                    sb.append(", ");
                }
                // Example output: "Tm too low: 12, GC content: 5".
                sb.append(reasonNames[reasons[i][1]]).append(": ").append(reasons[i][0]);
                count++;
            }
        }
        
        // "none" covers both cases: no positive counter, or maxReasons at or below 0.
        return count == 0 ? "none" : sb.toString();
    }
    
    @Override
    public String toString() {
        return String.format("OligoStats[considered=%d, ok=%d, rejected=%d]", 
                           considered, ok, getTotalRejected());
    }

}
