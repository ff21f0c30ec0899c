/*
 * Holds the weights and thresholds for oligo scoring as plain public double fields that callers
 * read and write directly, with no synchronization. The no-argument constructor and
 * resetToDefaults assign the same default values, so a change to one default must be made in both
 * to keep them in step. The copy constructor duplicates every field. validate accepts a set only
 * when no field is negative, and getValidationError reuses that check to build a message naming
 * each negative field.
 */
package org.qualetec.libprimer3;

/**
 * Configuration weights and thresholds for oligo scoring calculations.
 *
 * <p>A set of weight parameters and thresholds used in primer scoring and validation.
 *
 * <p>These values control how different primer characteristics are weighted during
 * primer selection and validation.
 */
public class OligoWeights {
    
    // Complementarity weights
    public double complAny;
    public double complAnyTh;
    public double complEnd;
    public double complEndTh;
    
    // Hairpin and quality weights
    public double hairpinTh;
    public double endQuality;
    public double seqQuality;
    
    // Stability weights
    public double endStability;
    
    // GC content weights
    public double gcContentGt;
    public double gcContentLt;
    
    // Length weights
    public double lengthGt;
    public double lengthLt;
    
    // Temperature weights
    public double tempGt;
    public double tempLt;
    public double tempCutoff;
    
    // Bound weights
    public double boundGt;
    public double boundLt;
    
    // Position penalty
    public double posPenalty;
    
    // Similarity weights
    public double repeatSim;
    public double templateMispriming;
    public double templateMisprimingTh;
    
    // Specialized weights
    public double numNs;
    public double failureRate;
    
    /**
     * Creates a new OligoWeights with default values.
     */
    public OligoWeights() {
        // Only lengthGt, lengthLt, tempGt, tempLt and posPenalty default to 1.0, and tempCutoff to
        // 5.0. Every other weight starts at 0.0. These assignments must match resetToDefaults
        // field for field.
        this.complAny = 0.0;
        this.complAnyTh = 0.0;
        this.complEnd = 0.0;
        this.complEndTh = 0.0;
        this.hairpinTh = 0.0;
        this.endQuality = 0.0;
        this.seqQuality = 0.0;
        this.endStability = 0.0;
        this.gcContentGt = 0.0;
        this.gcContentLt = 0.0;
        this.lengthGt = 1.0;
        this.lengthLt = 1.0;
        this.tempGt = 1.0;
        this.tempLt = 1.0;
        this.tempCutoff = 5.0;
        this.boundGt = 0.0;
        this.boundLt = 0.0;
        this.posPenalty = 1.0;
        this.repeatSim = 0.0;
        this.templateMispriming = 0.0;
        this.templateMisprimingTh = 0.0;
        this.numNs = 0.0;
        this.failureRate = 0.0;
    }
    
    /**
     * Creates a new OligoWeights by copying another.
     * 
     * @param other the OligoWeights to copy from
     */
    public OligoWeights(OligoWeights other) {
        // The check rejects null with an IllegalArgumentException before any field is read, so a
        // half-built copy is never returned.
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null OligoWeights");
        }
        
        // Every field is a primitive double, so the copy shares no state with other and later
        // writes to either object do not affect the other. A field added to the class but left out
        // of this list keeps Java's default of 0.0 in the copy.
        this.complAny = other.complAny;
        this.complAnyTh = other.complAnyTh;
        this.complEnd = other.complEnd;
        this.complEndTh = other.complEndTh;
        this.hairpinTh = other.hairpinTh;
        this.endQuality = other.endQuality;
        this.seqQuality = other.seqQuality;
        this.endStability = other.endStability;
        this.gcContentGt = other.gcContentGt;
        this.gcContentLt = other.gcContentLt;
        this.lengthGt = other.lengthGt;
        this.lengthLt = other.lengthLt;
        this.tempGt = other.tempGt;
        this.tempLt = other.tempLt;
        this.tempCutoff = other.tempCutoff;
        this.boundGt = other.boundGt;
        this.boundLt = other.boundLt;
        this.posPenalty = other.posPenalty;
        this.repeatSim = other.repeatSim;
        this.templateMispriming = other.templateMispriming;
        this.templateMisprimingTh = other.templateMisprimingTh;
        this.numNs = other.numNs;
        this.failureRate = other.failureRate;
    }
    
    /**
     * Validates that all weight values are non-negative.
     * 
     * @return true if all weights are valid (>= 0), false otherwise
     */
    public boolean validate() {
        // The && chain stops at the first failing field. Zero passes, and positive infinity
        // passes. A NaN field fails, because every comparison with NaN is false.
        return complAny >= 0.0 &&
               complAnyTh >= 0.0 &&
               complEnd >= 0.0 &&
               complEndTh >= 0.0 &&
               hairpinTh >= 0.0 &&
               endQuality >= 0.0 &&
               seqQuality >= 0.0 &&
               endStability >= 0.0 &&
               gcContentGt >= 0.0 &&
               gcContentLt >= 0.0 &&
               lengthGt >= 0.0 &&
               lengthLt >= 0.0 &&
               tempGt >= 0.0 &&
               tempLt >= 0.0 &&
               tempCutoff >= 0.0 &&
               boundGt >= 0.0 &&
               boundLt >= 0.0 &&
               posPenalty >= 0.0 &&
               repeatSim >= 0.0 &&
               templateMispriming >= 0.0 &&
               templateMisprimingTh >= 0.0 &&
               numNs >= 0.0 &&
               failureRate >= 0.0;
    }
    
    /**
     * Gets a validation error message if weights are invalid.
     * 
     * @return null if valid, error message string if invalid
     */
    public String getValidationError() {
        // The message is built only after validate has failed, so a valid set costs no string work
        // and returns null rather than an empty string.
        if (!validate()) {
            StringBuilder sb = new StringBuilder("Invalid weights (must be >= 0): ");
            // Each negative field is appended as name=value followed by a space, in declaration
            // order. For example, complAny = -0.5 and tempGt = -1.0 give "Invalid weights (must be
            // >= 0): complAny=-0.5 tempGt=-1.0" once trimmed. A NaN field fails validate but
            // matches no test here, so the message then holds only the prefix.
            if (complAny < 0.0) sb.append("complAny=").append(complAny).append(" ");
            if (complAnyTh < 0.0) sb.append("complAnyTh=").append(complAnyTh).append(" ");
            if (complEnd < 0.0) sb.append("complEnd=").append(complEnd).append(" ");
            if (complEndTh < 0.0) sb.append("complEndTh=").append(complEndTh).append(" ");
            if (hairpinTh < 0.0) sb.append("hairpinTh=").append(hairpinTh).append(" ");
            if (endQuality < 0.0) sb.append("endQuality=").append(endQuality).append(" ");
            if (seqQuality < 0.0) sb.append("seqQuality=").append(seqQuality).append(" ");
            if (endStability < 0.0) sb.append("endStability=").append(endStability).append(" ");
            if (gcContentGt < 0.0) sb.append("gcContentGt=").append(gcContentGt).append(" ");
            if (gcContentLt < 0.0) sb.append("gcContentLt=").append(gcContentLt).append(" ");
            if (lengthGt < 0.0) sb.append("lengthGt=").append(lengthGt).append(" ");
            if (lengthLt < 0.0) sb.append("lengthLt=").append(lengthLt).append(" ");
            if (tempGt < 0.0) sb.append("tempGt=").append(tempGt).append(" ");
            if (tempLt < 0.0) sb.append("tempLt=").append(tempLt).append(" ");
            if (tempCutoff < 0.0) sb.append("tempCutoff=").append(tempCutoff).append(" ");
            if (boundGt < 0.0) sb.append("boundGt=").append(boundGt).append(" ");
            if (boundLt < 0.0) sb.append("boundLt=").append(boundLt).append(" ");
            if (posPenalty < 0.0) sb.append("posPenalty=").append(posPenalty).append(" ");
            if (repeatSim < 0.0) sb.append("repeatSim=").append(repeatSim).append(" ");
            if (templateMispriming < 0.0) sb.append("templateMispriming=").append(templateMispriming).append(" ");
            if (templateMisprimingTh < 0.0) sb.append("templateMisprimingTh=").append(templateMisprimingTh).append(" ");
            if (numNs < 0.0) sb.append("numNs=").append(numNs).append(" ");
            if (failureRate < 0.0) sb.append("failureRate=").append(failureRate).append(" ");
            // trim drops the space left after the last appended pair.
            return sb.toString().trim();
        }
        return null;
    }
    
    /**
     * Resets all weights to default values.
     */
    public void resetToDefaults() {
        // The defaults are written into this same object rather than a new one, so every holder of
        // this reference sees the reset values.
        this.complAny = 0.0;
        this.complAnyTh = 0.0;
        this.complEnd = 0.0;
        this.complEndTh = 0.0;
        this.hairpinTh = 0.0;
        this.endQuality = 0.0;
        this.seqQuality = 0.0;
        this.endStability = 0.0;
        this.gcContentGt = 0.0;
        this.gcContentLt = 0.0;
        this.lengthGt = 1.0;
        this.lengthLt = 1.0;
        this.tempGt = 1.0;
        this.tempLt = 1.0;
        this.tempCutoff = 5.0;
        this.boundGt = 0.0;
        this.boundLt = 0.0;
        this.posPenalty = 1.0;
        this.repeatSim = 0.0;
        this.templateMispriming = 0.0;
        this.templateMisprimingTh = 0.0;
        this.numNs = 0.0;
        this.failureRate = 0.0;
    }
    
    @Override
    public String toString() {
        // Only nine of the fields appear in this string, and each temp, gc and len pair prints the
        // Lt value before the Gt value. %.2f rounds to two decimals, so a weight of 0.004 shows as
        // 0.00. String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("OligoWeights[complAny=%.2f, complEnd=%.2f, hairpin=%.2f, " +
                           "temp=%.2f/%.2f, gc=%.2f/%.2f, len=%.2f/%.2f]",
                           complAny, complEnd, hairpinTh, tempLt, tempGt,
                           gcContentLt, gcContentGt, lengthLt, lengthGt);
    }

}
