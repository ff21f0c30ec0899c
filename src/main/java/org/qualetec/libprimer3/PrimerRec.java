package org.qualetec.libprimer3;

/**
 * Represents a primer record with all primer-specific information.
 * It contains attributes for a single primer, including its
 * position, melting temperature, and quality metrics.
 */
public class PrimerRec {

    /** Similarity to repeat library when primer is in forward direction */
    public RepSim repeatSim;
    
    /** Primer melting temperature in Celsius */
    public double temp;
    
    /** Bound value of the primer */
    public double bound;
    
    /** GC content percentage */
    public double gcContent;
    
    /** Stability of the 3' end of the primer */
    public double endStability;
    
    /** Zero-based start position of the primer in the sequence */
    public int start;
    
    /** Length of the primer */
    public int length;
    
    /** The position penalty */
    public double positionPenalty;
    
    /** Total primer quality */
    public double quality;
    
    /** High quality bases in the primer */
    public int seqQuality;
    
    /** High quality bases at the end of the primer */
    public int seqEndQuality;
    
    /** Number of Ns in the primer */
    public int numNs;
    
    /** Any dimerization potential */
    public double selfAny;
    
    /** 3' end dimerization potential */
    public double selfEnd;
    
    /** Hairpin formation potential */
    public double hairpinTh;
    
    /** Template mispriming potential */
    public double templateMispriming;
    
    /** Template mispriming for the reverse complement primer */
    public double templateMisprimingR;
    
    /** Boolean flag if template mispriming assessment succeeded */
    public boolean templateMisprimingOk;
    
    /** Any dimerization structure */
    public String selfAnyStruct;
    
    /** 3' end dimerization structure */
    public String selfEndStruct;
    
    /** Hairpin formation structure */
    public String hairpinStruct;
    
    /** Template mispriming structure */
    public String templateMisprimingStruct;
    
    /** Template mispriming for reverse complement primer structure */
    public String templateMisprimingRStruct;
    
    /** Flag indicating this primer must be used */
    public boolean mustUse;
    
    /** Flag indicating this primer overlaps */
    public boolean overlaps;
    
    /** Overlap position of this primer */
    public int overlapsOverlapPosition;
    
    /** Indicates that the oligo is reverse complemented relative to the input sequence orientation */
    public boolean revComp;
    
    /** Problems with this primer */
    public OligoProblems problems;
    
    /** Primer failure rate estimation */
    public double failureRate;
    
    /** Default constructor */
    public PrimerRec() {
        // repeatSim and problems are allocated here, so isOk, toString and reset can use them
        // without null checks.
        repeatSim = new RepSim();
        temp = 0.0;
        bound = 0.0;
        gcContent = 0.0;
        endStability = 0.0;
        // An unset record has getEnd() = -1 + 0 - 1 = -2, so toString prints "pos=-1--2".
        start = -1;  // -1 for uninitialized position
        length = 0;
        positionPenalty = 0.0;
        quality = 0.0;
        seqQuality = 0;
        seqEndQuality = 0;
        numNs = 0;
        selfAny = 0.0;
        selfEnd = 0.0;
        hairpinTh = 0.0;
        templateMispriming = 0.0;
        templateMisprimingR = 0.0;
        templateMisprimingOk = false;
        selfAnyStruct = null;
        selfEndStruct = null;
        hairpinStruct = null;
        templateMisprimingStruct = null;
        templateMisprimingRStruct = null;
        mustUse = false;
        overlaps = false;
        overlapsOverlapPosition = 0;
        revComp = false;
        problems = new OligoProblems();
        failureRate = 0.0;
    }
    
    /**
     * Copy constructor
     * @param other PrimerRec to copy from
     */
    public PrimerRec(PrimerRec other) {
        // A null source is rejected, not treated as a blank record.
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null PrimerRec");
        }
        
        // Deep copy all fields
        this.repeatSim = new RepSim(other.repeatSim);
        this.temp = other.temp;
        this.bound = other.bound;
        this.gcContent = other.gcContent;
        this.endStability = other.endStability;
        this.start = other.start;
        this.length = other.length;
        this.positionPenalty = other.positionPenalty;
        this.quality = other.quality;
        this.seqQuality = other.seqQuality;
        this.seqEndQuality = other.seqEndQuality;
        this.numNs = other.numNs;
        this.selfAny = other.selfAny;
        this.selfEnd = other.selfEnd;
        this.hairpinTh = other.hairpinTh;
        this.templateMispriming = other.templateMispriming;
        this.templateMisprimingR = other.templateMisprimingR;
        this.templateMisprimingOk = other.templateMisprimingOk;
        // The structure strings are shared references. Strings are immutable, so neither record
        // can change the other's.
        this.selfAnyStruct = other.selfAnyStruct;
        this.selfEndStruct = other.selfEndStruct;
        this.hairpinStruct = other.hairpinStruct;
        this.templateMisprimingStruct = other.templateMisprimingStruct;
        this.templateMisprimingRStruct = other.templateMisprimingRStruct;
        this.mustUse = other.mustUse;
        this.overlaps = other.overlaps;
        this.overlapsOverlapPosition = other.overlapsOverlapPosition;
        this.revComp = other.revComp;
        // problems gets a new OligoProblems built from the source's rather than the same
        // reference.
        this.problems = new OligoProblems(other.problems);
        this.failureRate = other.failureRate;
    }
    
    /**
     * Check if this primer is OK (no problems, or it must be used)
     * @return true if no problems exist or the primer must be used
     */
    public boolean isOk() {
        // mustUse overrides problems: a forced primer counts as OK even with recorded problems.
        return !problems.hasProblems() || mustUse;
    }
    
    /**
     * Get the end position of this primer (0-based inclusive)
     * @return End position
     */
    public int getEnd() {
        // The end is inclusive: start 10 with length 20 ends at 29.
        return start + length - 1;
    }
    
    /**
     * Reset all fields to default values
     */
    public void reset() {
        // This sets repeatSim.scores back to null, so a library-sized array must be allocated
        // again before scores are filled.
        repeatSim.reset();
        temp = 0.0;
        bound = 0.0;
        gcContent = 0.0;
        endStability = 0.0;
        start = -1;
        length = 0;
        positionPenalty = 0.0;
        quality = 0.0;
        seqQuality = 0;
        seqEndQuality = 0;
        numNs = 0;
        selfAny = 0.0;
        selfEnd = 0.0;
        hairpinTh = 0.0;
        templateMispriming = 0.0;
        templateMisprimingR = 0.0;
        templateMisprimingOk = false;
        selfAnyStruct = null;
        selfEndStruct = null;
        hairpinStruct = null;
        templateMisprimingStruct = null;
        templateMisprimingRStruct = null;
        mustUse = false;
        overlaps = false;
        overlapsOverlapPosition = 0;
        revComp = false;
        // problems is cleared in place, so any other holder of the same OligoProblems reference
        // also sees it empty.
        problems.clearAll();
        failureRate = 0.0;
    }
    
    /**
     * Get string representation of this primer
     * @return String describing the primer
     */
    @Override
    public String toString() {
        return String.format(
            "PrimerRec[pos=%d-%d, len=%d, Tm=%.1f°C, GC=%.1f%%, quality=%.2f, problems=%s]",
            start, getEnd(), length, temp, gcContent, quality,
            problems.hasProblems() ? problems.getProblemsString() : "none"
        );
    }
}
