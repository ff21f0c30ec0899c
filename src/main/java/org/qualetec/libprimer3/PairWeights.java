/*
 * Holds fifteen double-valued weights as public fields that callers read and set directly, with
 * defaults, validation and a copy constructor. The no-argument constructor and resetToDefaults
 * assign the same values (primerQuality 1.0, tempCutoff 5.0, every other field 0.0), so a changed
 * default has to be written in both places. validate accepts any set in which each field is zero
 * or more, with no upper bound, and getValidationError names the fields that are below zero.
 * toString shows only some of the fields.
 */
package org.qualetec.libprimer3;

public class PairWeights {
    public double primerQuality;
    public double ioQuality;
    public double diffTm;
    public double tempCutoff;
    public double productTmLt;
    public double productTmGt;
    public double productSizeLt;
    public double productSizeGt;
    public double complAny;
    public double complAnyTh;
    public double complEnd;
    public double complEndTh;
    public double repeatSim;
    public double templateMispriming;
    public double templateMisprimingTh;

    public PairWeights() {
        // Only primerQuality and tempCutoff start non-zero; keep these values matched with
        // resetToDefaults.
        this.primerQuality = 1.0;
        this.ioQuality = 0.0;
        this.diffTm = 0.0;
        this.tempCutoff = 5.0;
        this.productTmLt = 0.0;
        this.productTmGt = 0.0;
        this.productSizeLt = 0.0;
        this.productSizeGt = 0.0;
        this.complAny = 0.0;
        this.complAnyTh = 0.0;
        this.complEnd = 0.0;
        this.complEndTh = 0.0;
        this.repeatSim = 0.0;
        this.templateMispriming = 0.0;
        this.templateMisprimingTh = 0.0;
    }

    public PairWeights(PairWeights other) {
        // A null source throws instead of falling back to defaults.
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null PairWeights");
        }
        
        this.primerQuality = other.primerQuality;
        this.ioQuality = other.ioQuality;
        this.diffTm = other.diffTm;
        this.tempCutoff = other.tempCutoff;
        this.productTmLt = other.productTmLt;
        this.productTmGt = other.productTmGt;
        this.productSizeLt = other.productSizeLt;
        this.productSizeGt = other.productSizeGt;
        this.complAny = other.complAny;
        this.complAnyTh = other.complAnyTh;
        this.complEnd = other.complEnd;
        this.complEndTh = other.complEndTh;
        this.repeatSim = other.repeatSim;
        this.templateMispriming = other.templateMispriming;
        this.templateMisprimingTh = other.templateMisprimingTh;
    }

    /**
     * A NaN field makes its comparison false, so validate rejects it, while positive infinity
     * passes.
     */
    public boolean validate() {
        // Pair weights must be non-negative, with no upper limit
        return primerQuality >= 0.0 &&
               ioQuality >= 0.0 &&
               diffTm >= 0.0 &&
               tempCutoff >= 0.0 &&
               productTmLt >= 0.0 &&
               productTmGt >= 0.0 &&
               productSizeLt >= 0.0 &&
               productSizeGt >= 0.0 &&
               complAny >= 0.0 &&
               complAnyTh >= 0.0 &&
               complEnd >= 0.0 &&
               complEndTh >= 0.0 &&
               repeatSim >= 0.0 &&
               templateMispriming >= 0.0 &&
               templateMisprimingTh >= 0.0;
    }
    
    /**
     * Get validation error message
     */
    public String getValidationError() {
        // Returns null when validate passes; otherwise each field below zero is appended as
        // name=value followed by a space.
        if (!validate()) {
            // With diffTm -1.0 and repeatSim -2.0 the message reads "Invalid pair weights (must be
            // >= 0): diffTm=-1.0 repeatSim=-2.0".
            StringBuilder sb = new StringBuilder("Invalid pair weights (must be >= 0): ");
            if (primerQuality < 0.0) sb.append("primerQuality=").append(primerQuality).append(" ");
            if (ioQuality < 0.0) sb.append("ioQuality=").append(ioQuality).append(" ");
            if (diffTm < 0.0) sb.append("diffTm=").append(diffTm).append(" ");
            if (tempCutoff < 0.0) sb.append("tempCutoff=").append(tempCutoff).append(" ");
            if (productTmLt < 0.0) sb.append("productTmLt=").append(productTmLt).append(" ");
            if (productTmGt < 0.0) sb.append("productTmGt=").append(productTmGt).append(" ");
            if (productSizeLt < 0.0) sb.append("productSizeLt=").append(productSizeLt).append(" ");
            if (productSizeGt < 0.0) sb.append("productSizeGt=").append(productSizeGt).append(" ");
            if (complAny < 0.0) sb.append("complAny=").append(complAny).append(" ");
            if (complAnyTh < 0.0) sb.append("complAnyTh=").append(complAnyTh).append(" ");
            if (complEnd < 0.0) sb.append("complEnd=").append(complEnd).append(" ");
            if (complEndTh < 0.0) sb.append("complEndTh=").append(complEndTh).append(" ");
            if (repeatSim < 0.0) sb.append("repeatSim=").append(repeatSim).append(" ");
            if (templateMispriming < 0.0) sb.append("templateMispriming=").append(templateMispriming).append(" ");
            if (templateMisprimingTh < 0.0) sb.append("templateMisprimingTh=").append(templateMisprimingTh).append(" ");
            // trim drops the space left after the last entry.
            return sb.toString().trim();
        }
        return null;
    }

    public void resetToDefaults() {
        // Same values as the no-argument constructor; if the two drift apart, a fresh instance and
        // a reset instance will score differently.
        this.primerQuality = 1.0;
        this.ioQuality = 0.0;
        this.diffTm = 0.0;
        this.tempCutoff = 5.0;
        this.productTmLt = 0.0;
        this.productTmGt = 0.0;
        this.productSizeLt = 0.0;
        this.productSizeGt = 0.0;
        this.complAny = 0.0;
        this.complAnyTh = 0.0;
        this.complEnd = 0.0;
        this.complEndTh = 0.0;
        this.repeatSim = 0.0;
        this.templateMispriming = 0.0;
        this.templateMisprimingTh = 0.0;
    }
    
    /**
     * Get a string representation of the weights
     */
    @Override
    public String toString() {
        // Two decimals per value; the product pairs print as Lt/Gt, and tempCutoff, complAnyTh,
        // complEndTh, repeatSim, templateMispriming and templateMisprimingTh are left out.
        return String.format("PairWeights[primerQuality=%.2f, ioQuality=%.2f, diffTm=%.2f, complAny=%.2f, complEnd=%.2f, productSize=%.2f/%.2f, productTm=%.2f/%.2f]",
            primerQuality, ioQuality, diffTm, complAny, complEnd, 
            productSizeLt, productSizeGt, productTmLt, productTmGt);
    }
}
