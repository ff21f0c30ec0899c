/*
 * Holds the settings used to judge one kind of oligo: Tm, GC and size ranges with optima, reaction
 * concentrations, limits on Ns, runs, quality, self-complementarity and mispriming, required end
 * patterns, and the Tm and salt-correction methods. The no-argument constructor sets the defaults;
 * the copy constructor and resetToDefaults copy field by field and give the instance its own
 * OligoWeights. validate checks order and sign of the fields, and getValidationError turns a
 * failed validate into text. All fields are public and mutable, so a value can change after it was
 * validated.
 */
package org.qualetec.libprimer3;

import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;

public class OligoArgs {
    /**
     * Scoring weights; validate fails when this is null or OligoWeights.validate returns false.
     */
    public OligoWeights weights;
    
    /**
     * Tm window; validate requires min <= opt <= max, defaults 57, 60, 63.
     */
    public double optTm;
    public double minTm;
    public double maxTm;
    
    /**
     * Not examined by validate; all default to 0.0.
     */
    public double optBound;
    public double minBound;
    public double maxBound;
    
    /**
     * Percent scale: validate requires 0 <= minGc <= optGcContent <= maxGc <= 100, defaults 30,
     * 50, 70.
     */
    public double optGcContent;
    public double minGc;
    public double maxGc;
    
    /**
     * validate only requires these to be non-negative; dmsoFact is not among the checked fields.
     */
    public double saltConc;
    public double divalentConc;
    public double dntpConc;
    public double dnaConc;
    public double dmsoConc;
    public double dmsoFact;
    public double formamideConc;
    
    /**
     * Length window in characters; validate requires all positive and min <= opt <= max, defaults
     * 18, 20, 27.
     */
    public int optSize;
    public int minSize;
    public int maxSize;
    
    /**
     * Must be non-negative; default 0 accepts no N.
     */
    public int numNsAccepted;
    
    public int maxPolyX;
    
    public int minEndQuality;
    public int minQuality;
    
    /**
     * Not examined by validate; both default to 0.
     */
    public int min5PrimeOverlapOfJunction;
    public int min3PrimeOverlapOfJunction;
    
    /**
     * validate requires maxSelfAny and maxSelfEnd non-negative; the three Th limits, default 47.0,
     * are not checked.
     */
    public double maxSelfAny;
    public double maxSelfEnd;
    public double maxSelfAnyTh;
    public double maxSelfEndTh;
    public double maxHairpinTh;
    
    public double maxRepeatCompl;
    
    public double maxTemplateMispriming;
    public double maxTemplateMisprimingTh;
    
    /**
     * Null means no required pattern; copies share these String objects.
     */
    public String mustMatchFivePrime;
    public String mustMatchThreePrime;
    
    public TmMethod tmMethod;
    public SaltCorrectionType saltCorrectionMethod;
    
    public OligoArgs() {
        this.weights = new OligoWeights();
        
        this.optTm = 60.0;
        this.minTm = 57.0;
        this.maxTm = 63.0;
        
        this.optBound = 0.0;
        this.minBound = 0.0;
        this.maxBound = 0.0;
        
        this.optGcContent = 50.0;
        this.minGc = 30.0;
        this.maxGc = 70.0;
        
        this.saltConc = 50.0;
        this.divalentConc = 1.5;
        this.dntpConc = 0.6;
        this.dnaConc = 50.0;
        this.dmsoConc = 0.0;
        this.dmsoFact = 0.6;
        this.formamideConc = 0.0;
        
        this.optSize = 20;
        this.minSize = 18;
        this.maxSize = 27;
        
        this.numNsAccepted = 0;
        
        this.maxPolyX = 5;
        
        this.minEndQuality = 0;
        this.minQuality = 0;
        
        this.min5PrimeOverlapOfJunction = 0;
        this.min3PrimeOverlapOfJunction = 0;
        
        this.maxSelfAny = 8.0;
        this.maxSelfEnd = 3.0;
        this.maxSelfAnyTh = 47.0;
        this.maxSelfEndTh = 47.0;
        this.maxHairpinTh = 47.0;
        
        this.maxRepeatCompl = 12.0;
        
        this.maxTemplateMispriming = 12.0;
        this.maxTemplateMisprimingTh = 47.0;
        
        this.mustMatchFivePrime = null;
        this.mustMatchThreePrime = null;
        
        this.tmMethod = TmMethod.SANTALUCIA_AUTO;
        this.saltCorrectionMethod = SaltCorrectionType.SANTALUCIA;
    }
    
    /**
     * Throws IllegalArgumentException on null. weights is rebuilt through the OligoWeights copy
     * constructor instead of shared; every other field is a primitive, an enum or a String
     * assigned directly.
     */
    public OligoArgs(OligoArgs other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null OligoArgs");
        }
        
        this.weights = new OligoWeights(other.weights);
        
        this.optTm = other.optTm;
        this.minTm = other.minTm;
        this.maxTm = other.maxTm;
        
        this.optBound = other.optBound;
        this.minBound = other.minBound;
        this.maxBound = other.maxBound;
        
        this.optGcContent = other.optGcContent;
        this.minGc = other.minGc;
        this.maxGc = other.maxGc;
        
        this.saltConc = other.saltConc;
        this.divalentConc = other.divalentConc;
        this.dntpConc = other.dntpConc;
        this.dnaConc = other.dnaConc;
        this.dmsoConc = other.dmsoConc;
        this.dmsoFact = other.dmsoFact;
        this.formamideConc = other.formamideConc;
        
        this.optSize = other.optSize;
        this.minSize = other.minSize;
        this.maxSize = other.maxSize;
        
        this.numNsAccepted = other.numNsAccepted;
        
        this.maxPolyX = other.maxPolyX;
        
        this.minEndQuality = other.minEndQuality;
        this.minQuality = other.minQuality;
        
        this.min5PrimeOverlapOfJunction = other.min5PrimeOverlapOfJunction;
        this.min3PrimeOverlapOfJunction = other.min3PrimeOverlapOfJunction;
        
        this.maxSelfAny = other.maxSelfAny;
        this.maxSelfEnd = other.maxSelfEnd;
        this.maxSelfAnyTh = other.maxSelfAnyTh;
        this.maxSelfEndTh = other.maxSelfEndTh;
        this.maxHairpinTh = other.maxHairpinTh;
        
        this.maxRepeatCompl = other.maxRepeatCompl;
        
        this.maxTemplateMispriming = other.maxTemplateMispriming;
        this.maxTemplateMisprimingTh = other.maxTemplateMisprimingTh;
        
        this.mustMatchFivePrime = other.mustMatchFivePrime;
        this.mustMatchThreePrime = other.mustMatchThreePrime;
        
        this.tmMethod = other.tmMethod;
        this.saltCorrectionMethod = other.saltCorrectionMethod;
    }
    
    /**
     * Returns exactly the no-argument defaults.
     */
    public static OligoArgs forPcrPrimer() {
        return new OligoArgs();
    }
    
    /**
     * Each assignment repeats a constructor default, so the result equals forPcrPrimer's.
     */
    public static OligoArgs forInternalOligo() {
        OligoArgs args = new OligoArgs();
        args.optTm = 60.0;
        args.minTm = 57.0;
        args.maxTm = 63.0;
        args.optSize = 20;
        args.minSize = 18;
        args.maxSize = 27;
        args.optGcContent = 50.0;
        args.minGc = 30.0;
        args.maxGc = 70.0;
        return args;
    }
    
    /**
     * Returns false at the first failed group, in the order shown: weights, Tm, GC, size,
     * concentrations, counts, then four score limits. For example minTm 57, maxTm 63 and optTm 65
     * fails the Tm group. Bounds, junction overlaps, dmsoFact, the Th limits, end patterns and
     * methods pass unchecked.
     */
    public boolean validate() {
        // Validate weights
        if (weights == null || !weights.validate()) {
            return false;
        }
        
        // Validate Tm ranges: minTm <= optTm <= maxTm
        if (minTm > maxTm || optTm < minTm || optTm > maxTm) {
            return false;
        }
        
        // Validate GC% ranges: 0 <= minGc <= optGcContent <= maxGc <= 100
        if (minGc < 0 || maxGc > 100 || minGc > maxGc || 
            optGcContent < minGc || optGcContent > maxGc) {
            return false;
        }
        
        // Validate size ranges: minSize <= optSize <= maxSize, all positive
        if (minSize <= 0 || maxSize <= 0 || minSize > maxSize ||
            optSize < minSize || optSize > maxSize) {
            return false;
        }
        
        // Validate concentrations (non-negative)
        if (saltConc < 0 || divalentConc < 0 || dntpConc < 0 || 
            dnaConc < 0 || dmsoConc < 0 || formamideConc < 0) {
            return false;
        }
        
        // Validate counts (non-negative)
        if (numNsAccepted < 0 || maxPolyX < 0 || 
            minEndQuality < 0 || minQuality < 0) {
            return false;
        }
        
        // Validate thermodynamic thresholds (non-negative)
        if (maxSelfAny < 0 || maxSelfEnd < 0 || 
            maxRepeatCompl < 0 || maxTemplateMispriming < 0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns null when validate passes; otherwise appends clauses ending in "; " for weights, Tm
     * order, optTm range, GC limits, GC order and size order, and trims the last space. With
     * minSize 25 and maxSize 20 the result is "Invalid OligoArgs: minSize (25) > maxSize (20);".
     * Failures from the other validate groups add no clause, leaving just the prefix.
     * String.format uses the default locale, so the decimal mark may vary.
     */
    public String getValidationError() {
        if (validate()) {
            return null;
        }
        
        StringBuilder error = new StringBuilder("Invalid OligoArgs: ");
        
        if (weights == null) {
            error.append("weights is null; ");
        } else if (!weights.validate()) {
            error.append("weights invalid (").append(weights.getValidationError()).append("); ");
        }
        
        if (minTm > maxTm) {
            error.append(String.format("minTm (%.1f) > maxTm (%.1f); ", minTm, maxTm));
        }
        if (optTm < minTm || optTm > maxTm) {
            error.append(String.format("optTm (%.1f) outside range [%.1f, %.1f]; ", optTm, minTm, maxTm));
        }
        
        if (minGc < 0 || maxGc > 100) {
            error.append(String.format("GC range invalid [%.1f, %.1f]; ", minGc, maxGc));
        }
        if (minGc > maxGc) {
            error.append(String.format("minGc (%.1f) > maxGc (%.1f); ", minGc, maxGc));
        }
        
        if (minSize > maxSize) {
            error.append(String.format("minSize (%d) > maxSize (%d); ", minSize, maxSize));
        }
        
        return error.toString().trim();
    }
    
    /**
     * Copies each field from a fresh default instance; weights gets a new OligoWeights built from
     * the defaults' one, and the end patterns are set to null directly.
     */
    public void resetToDefaults() {
        OligoArgs defaults = new OligoArgs();
        
        this.weights = new OligoWeights(defaults.weights);
        
        this.optTm = defaults.optTm;
        this.minTm = defaults.minTm;
        this.maxTm = defaults.maxTm;
        
        this.optBound = defaults.optBound;
        this.minBound = defaults.minBound;
        this.maxBound = defaults.maxBound;
        
        this.optGcContent = defaults.optGcContent;
        this.minGc = defaults.minGc;
        this.maxGc = defaults.maxGc;
        
        this.saltConc = defaults.saltConc;
        this.divalentConc = defaults.divalentConc;
        this.dntpConc = defaults.dntpConc;
        this.dnaConc = defaults.dnaConc;
        this.dmsoConc = defaults.dmsoConc;
        this.dmsoFact = defaults.dmsoFact;
        this.formamideConc = defaults.formamideConc;
        
        this.optSize = defaults.optSize;
        this.minSize = defaults.minSize;
        this.maxSize = defaults.maxSize;
        
        this.numNsAccepted = defaults.numNsAccepted;
        this.maxPolyX = defaults.maxPolyX;
        
        this.minEndQuality = defaults.minEndQuality;
        this.minQuality = defaults.minQuality;
        
        this.min5PrimeOverlapOfJunction = defaults.min5PrimeOverlapOfJunction;
        this.min3PrimeOverlapOfJunction = defaults.min3PrimeOverlapOfJunction;
        
        this.maxSelfAny = defaults.maxSelfAny;
        this.maxSelfEnd = defaults.maxSelfEnd;
        this.maxSelfAnyTh = defaults.maxSelfAnyTh;
        this.maxSelfEndTh = defaults.maxSelfEndTh;
        this.maxHairpinTh = defaults.maxHairpinTh;
        
        this.maxRepeatCompl = defaults.maxRepeatCompl;
        
        this.maxTemplateMispriming = defaults.maxTemplateMispriming;
        this.maxTemplateMisprimingTh = defaults.maxTemplateMisprimingTh;
        
        this.mustMatchFivePrime = null;
        this.mustMatchThreePrime = null;
        
        this.tmMethod = defaults.tmMethod;
        this.saltCorrectionMethod = defaults.saltCorrectionMethod;
    }
    
    /**
     * Defaults print as "OligoArgs[Tm: 57.0-63.0 (opt 60.0), Size: 18-27 (opt 20), GC: 30.0-70.0%
     * (opt 50.0%)]"; %% yields one percent sign.
     */
    @Override
    public String toString() {
        return String.format("OligoArgs[Tm: %.1f-%.1f (opt %.1f), Size: %d-%d (opt %d), GC: %.1f-%.1f%% (opt %.1f%%)]",
                           minTm, maxTm, optTm,
                           minSize, maxSize, optSize,
                           minGc, maxGc, optGcContent);
    }
}
