package org.qualetec.libprimer3;

/**
 * Sequence-specific arguments for primer3 design.
 * It contains all sequence-specific information needed for primer design.
 */
public class SeqArgs {
    
    /** Maximum number of overlap junction positions */
    public static final int PR_MAX_INTERVAL_ARRAY = 200;
    
    /** Null start codon position indicator */
    public static final int PR_NULL_START_CODON_POS = -1000000;
    
    // Target and exclusion regions
    /** Primer target regions */
    public IntervalArrayT2 tar2;
    
    /** Excluded regions */
    public IntervalArrayT2 excl2;
    
    /** Regions that may not appear in internal oligos */
    public IntervalArrayT2 exclInternal2;
    
    /** Regions acceptable for primers */
    public IntervalArrayT4 okRegions;
    
    // Overlap and junction arrays
    /** Overlap junction positions for primers */
    public int[] primerOverlapJunctions;
    /**
     * Only the first primerOverlapJunctionsCount slots are meaningful. The array always has
     * PR_MAX_INTERVAL_ARRAY slots.
     */
    public int primerOverlapJunctionsCount;
    
    /** Overlap junction positions for internal oligos */
    public int[] intlOverlapJunctions;
    /**
     * Only the first intlOverlapJunctionsCount slots are meaningful, as for the primer junctions.
     */
    public int intlOverlapJunctionsCount;
    
    // Included region and start codon
    /** Start of the included region */
    public int inclS;
    
    /** Length of the included region */
    public int inclL;
    
    /** Position of the start codon */
    public int startCodonPos;
    
    /** Start codon nucleotide sequence */
    public String startCodonSeq;
    
    // Quality scores
    /** Quality scores for the sequence (null if no qualities provided) */
    public int[] quality;
    /**
     * validate requires nQuality to equal the trimmed sequence length when quality is present.
     */
    public int nQuality; // Length of quality array
    
    // Sequence strings
    /** The sequence template */
    public String sequence;
    
    /** The identifying name of the sequence */
    public String sequenceName;
    
    /** The included region of the sequence, upcased */
    public String trimmedSeq;
    
    /** The included region of the sequence with the original case */
    public String trimmedOrigSeq;
    
    /** The trimmed sequence with masked positions */
    public String trimmedMaskedSeq;
    
    /** Reverse complement of the masked trimmed sequence */
    public String trimmedMaskedSeqR;
    
    /** The sequence template, upcased */
    public String upcasedSeq;
    
    /** The sequence template's reverse complement, upcased */
    public String upcasedSeqR;
    
    // Per-side input sequences
    /** Left primer given in the input */
    public String leftInput;
    
    /** Right primer given in the input */
    public String rightInput;
    
    /** Internal oligo given in the input */
    public String internalInput;
    
    /** Forced left primer start position; -1 means off */
    public int forceLeftStart;
    
    /** Forced left primer end position; -1 means off */
    public int forceLeftEnd;
    
    /** Forced right primer start position; -1 means off */
    public int forceRightStart;
    
    /** Forced right primer end position; -1 means off */
    public int forceRightEnd;
    
    // Primer overhang sequences
    /** Left primer overhang sequence */
    public String overhangLeft;
    
    /** Right primer overhang sequence */
    public String overhangRight;
    
    /** Reverse sequence of right primer overhang sequence */
    public String overhangRightRv;
    
    /**
     * Default constructor
     */
    public SeqArgs() {
        // Initialize collections
        tar2 = new IntervalArrayT2();
        excl2 = new IntervalArrayT2();
        exclInternal2 = new IntervalArrayT2();
        okRegions = new IntervalArrayT4();
        
        // Initialize arrays
        primerOverlapJunctions = new int[PR_MAX_INTERVAL_ARRAY];
        // Capacity is fixed at 200 slots per array. A count of 0 means no junctions.
        primerOverlapJunctionsCount = 0;
        intlOverlapJunctions = new int[PR_MAX_INTERVAL_ARRAY];
        intlOverlapJunctionsCount = 0;
        
        // Initialize numeric values
        inclS = 0;
        inclL = 0;
        // Absence of a start codon is this far-negative sentinel, not -1. hasStartCodon compares
        // against it exactly.
        startCodonPos = PR_NULL_START_CODON_POS;
        startCodonSeq = "";
        
        // Initialize quality
        quality = null;
        nQuality = 0;
        
        // Initialize strings
        sequence = null;
        sequenceName = "";
        trimmedSeq = null;
        trimmedOrigSeq = null;
        trimmedMaskedSeq = null;
        trimmedMaskedSeqR = null;
        // These stay null until initializeTrimmedSeq and initializeUpcasedSeq run.
        upcasedSeq = null;
        upcasedSeqR = null;
        
        // Initialize per-side inputs
        leftInput = null;
        rightInput = null;
        internalInput = null;
        
        // Initialize force bounds
        forceLeftStart = -1;
        // -1 on both bounds of a side turns forcing off. validate checks a side as soon as either
        // of its bounds differs from -1.
        forceLeftEnd = -1;
        forceRightStart = -1;
        forceRightEnd = -1;
        
        // Initialize overhang sequences
        overhangLeft = null;
        overhangRight = null;
        overhangRightRv = null;
    }
    
    /**
     * Copy constructor
     * @param other SeqArgs to copy from
     */
    public SeqArgs(SeqArgs other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null SeqArgs");
        }
        
        // Copy interval arrays
        this.tar2 = new IntervalArrayT2(other.tar2);
        this.excl2 = new IntervalArrayT2(other.excl2);
        this.exclInternal2 = new IntervalArrayT2(other.exclInternal2);
        this.okRegions = new IntervalArrayT4(other.okRegions);
        
        // Copy arrays
        this.primerOverlapJunctions = new int[PR_MAX_INTERVAL_ARRAY];
        System.arraycopy(other.primerOverlapJunctions, 0, this.primerOverlapJunctions, 0, 
                        other.primerOverlapJunctionsCount);
        this.primerOverlapJunctionsCount = other.primerOverlapJunctionsCount;
        
        this.intlOverlapJunctions = new int[PR_MAX_INTERVAL_ARRAY];
        System.arraycopy(other.intlOverlapJunctions, 0, this.intlOverlapJunctions, 0, 
                        other.intlOverlapJunctionsCount);
        this.intlOverlapJunctionsCount = other.intlOverlapJunctionsCount;
        
        // Copy numeric values
        this.inclS = other.inclS;
        this.inclL = other.inclL;
        this.startCodonPos = other.startCodonPos;
        this.startCodonSeq = other.startCodonSeq;
        
        // Copy quality array
        if (other.quality != null) {
            // The copied array is sized to nQuality, whatever the length of the source array.
            this.quality = new int[other.nQuality];
            System.arraycopy(other.quality, 0, this.quality, 0, other.nQuality);
        } else {
            this.quality = null;
        }
        this.nQuality = other.nQuality;
        
        // Copy strings (immutable in Java)
        this.sequence = other.sequence;
        this.sequenceName = other.sequenceName;
        this.trimmedSeq = other.trimmedSeq;
        this.trimmedOrigSeq = other.trimmedOrigSeq;
        this.trimmedMaskedSeq = other.trimmedMaskedSeq;
        this.trimmedMaskedSeqR = other.trimmedMaskedSeqR;
        this.upcasedSeq = other.upcasedSeq;
        this.upcasedSeqR = other.upcasedSeqR;
        
        // Copy input strings
        this.leftInput = other.leftInput;
        this.rightInput = other.rightInput;
        this.internalInput = other.internalInput;
        
        // Copy force bounds
        this.forceLeftStart = other.forceLeftStart;
        this.forceLeftEnd = other.forceLeftEnd;
        this.forceRightStart = other.forceRightStart;
        this.forceRightEnd = other.forceRightEnd;
        
        // Copy overhang sequences
        this.overhangLeft = other.overhangLeft;
        this.overhangRight = other.overhangRight;
        this.overhangRightRv = other.overhangRightRv;
    }
    
    /**
     * Initialize the trimmed sequence based on included region
     */
    public void initializeTrimmedSeq() {
        // Requires sequence, inclS and inclL to be set first. With a 100-base sequence, inclS 10
        // and inclL 50 take template positions 10..59.
        if (sequence == null || sequence.isEmpty()) {
            throw new IllegalStateException("Sequence must be set before initializing trimmed sequence");
        }
        if (inclS < 0 || inclL <= 0) {
            throw new IllegalStateException("Included region (inclS, inclL) must be set");
        }
        // inclS + inclL may equal the sequence length (10 + 90 = 100) but not exceed it.
        if (inclS + inclL > sequence.length()) {
            throw new IllegalStateException("Included region exceeds sequence length");
        }
        
        // Extract the included region
        String includedRegion = sequence.substring(inclS, inclS + inclL);
        
        // Keep original case
        this.trimmedOrigSeq = includedRegion;
        
        // Upcase for processing
        this.trimmedSeq = includedRegion.toUpperCase();
    }
    
    /**
     * Initialize the upcased sequences
     * This creates upcased versions of the sequence and its reverse complement
     */
    public void initializeUpcasedSeq() {
        // This covers the whole template and does not depend on the included region.
        if (sequence == null || sequence.isEmpty()) {
            throw new IllegalStateException("Sequence must be set before upcasing");
        }
        
        // Create upcased version
        this.upcasedSeq = sequence.toUpperCase();
        
        // Create reverse complement
        this.upcasedSeqR = reverseComplement(upcasedSeq);
    }
    
    /**
     * Get the length of the trimmed sequence
     * @return Length of trimmed sequence
     */
    public int getTrimmedSeqLen() {
        // Before initializeTrimmedSeq this returns 0, so every forced-bound check in validate then
        // reports out of range.
        return trimmedSeq != null ? trimmedSeq.length() : 0;
    }
    
    /**
     * Get the length of the full sequence
     * @return Length of full sequence
     */
    public int getSequenceLen() {
        return sequence != null ? sequence.length() : 0;
    }
    
    /**
     * Check if sequence has a start codon
     * @return true if start codon is defined
     */
    public boolean hasStartCodon() {
        // Any other value counts as a start codon, including negative positions.
        return startCodonPos != PR_NULL_START_CODON_POS;
    }
    
    /**
     * Reverse complement a sequence; unknown characters are kept as they are
     * 
     * @param seq Sequence to reverse complement
     * @return Reverse complemented sequence
     */
    public static String reverseComplement(String seq) {
        // null and empty input come back as they are.
        if (seq == null || seq.isEmpty()) return seq;
        
        // Walking from the last character reverses while complementing: "AACG" becomes "CGTT".
        StringBuilder rc = new StringBuilder(seq.length());
        for (int i = seq.length() - 1; i >= 0; i--) {
            char c = seq.charAt(i);
            char complement;
            switch (c) {
                case 'A': complement = 'T'; break;
                case 'T': complement = 'A'; break;
                case 'G': complement = 'C'; break;
                case 'C': complement = 'G'; break;
                // Lowercase maps to lowercase, so a soft-masked stretch stays masked in the
                // reverse complement.
                case 'a': complement = 't'; break;
                case 't': complement = 'a'; break;
                case 'g': complement = 'c'; break;
                case 'c': complement = 'g'; break;
                case 'N': complement = 'N'; break;
                case 'n': complement = 'n'; break;
                // Any other character, such as an ambiguity code, is copied unchanged and not
                // complemented.
                default: complement = c; break;
            }
            rc.append(complement);
        }
        return rc.toString();
    }
    
    /**
     * Validate the sequence arguments
     * @return null if valid, error message if invalid
     */
    public String validate() {
        // Only the first failure is reported, so the order of checks decides which message the
        // caller sees.
        if (sequence == null || sequence.isEmpty()) {
            return "Sequence is required";
        }
        
        if (inclL <= 0) {
            return "Included region length must be positive";
        }
        
        if (inclS < 0) {
            return "Included region start must be non-negative";
        }
        
        if (inclS + inclL > sequence.length()) {
            return "Included region exceeds sequence length";
        }
        
        // validate does not build trimmedSeq itself. initializeTrimmedSeq must run after the
        // included region is set.
        if (trimmedSeq == null) {
            return "Trimmed sequence not initialized (call initializeTrimmedSeq)";
        }
        
        // This catches a trimmedSeq left over from an earlier included region after inclL changed.
        if (trimmedSeq.length() != inclL) {
            return "Trimmed sequence length does not match inclL";
        }
        
        // Validate quality if provided
        if (quality != null && nQuality > 0) {
            // Qualities are per trimmed base, not per template base: inclL 50 needs nQuality 50. A
            // null array or nQuality 0 skips the check.
            if (nQuality != getTrimmedSeqLen()) {
                return "Quality scores count must match trimmed sequence length";
            }
        }
        
        // Validate force bounds if set
        if (forceLeftStart != -1 || 
            forceLeftEnd != -1) {
            // Forced positions index the trimmed sequence, so a length of 50 allows 0..49. Setting
            // one bound and leaving the other at -1 fails, because -1 is out of range.
            if (forceLeftStart < 0 || forceLeftStart >= getTrimmedSeqLen()) {
                return "Forced left start position out of range";
            }
            if (forceLeftEnd < 0 || forceLeftEnd >= getTrimmedSeqLen()) {
                return "Forced left end position out of range";
            }
            if (forceLeftStart > forceLeftEnd) {
                return "Forced left start must be <= forced left end";
            }
        }
        
        // The right side follows the same rules as the left.
        if (forceRightStart != -1 || 
            forceRightEnd != -1) {
            if (forceRightStart < 0 || forceRightStart >= getTrimmedSeqLen()) {
                return "Forced right start position out of range";
            }
            if (forceRightEnd < 0 || forceRightEnd >= getTrimmedSeqLen()) {
                return "Forced right end position out of range";
            }
            if (forceRightStart > forceRightEnd) {
                return "Forced right start must be <= forced right end";
            }
        }
        
        return null; // Valid
    }
    
    /**
     * Clear all data, including the sequence
     */
    public void clear() {
        // The interval arrays are emptied in place, so other references to them see the change.
        tar2.clear();
        excl2.clear();
        exclInternal2.clear();
        okRegions.clear();
        
        // The junction arrays keep their capacity. Stale values past a zero count are ignored.
        primerOverlapJunctionsCount = 0;
        intlOverlapJunctionsCount = 0;
        
        inclS = 0;
        inclL = 0;
        startCodonPos = PR_NULL_START_CODON_POS;
        startCodonSeq = "";
        
        // sequence goes back to null, so initializeTrimmedSeq and initializeUpcasedSeq throw until
        // a new sequence is set.
        quality = null;
        nQuality = 0;
        
        sequence = null;
        sequenceName = "";
        trimmedSeq = null;
        trimmedOrigSeq = null;
        trimmedMaskedSeq = null;
        trimmedMaskedSeqR = null;
        upcasedSeq = null;
        upcasedSeqR = null;
        
        leftInput = null;
        rightInput = null;
        internalInput = null;
        
        forceLeftStart = -1;
        forceLeftEnd = -1;
        forceRightStart = -1;
        forceRightEnd = -1;
        
        overhangLeft = null;
        overhangRight = null;
        overhangRightRv = null;
    }
    
    /**
     * Get string representation
     * @return String describing the sequence arguments
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SeqArgs[");
        sb.append("name=").append(sequenceName);
        sb.append(", seqLen=").append(getSequenceLen());
        sb.append(", inclRegion=").append(inclS).append("+").append(inclL);
        // Only targets and excluded regions are counted. Internal exclusions and okRegions are not
        // shown.
        sb.append(", targets=").append(tar2.getCount());
        sb.append(", excluded=").append(excl2.getCount());
        if (leftInput != null) sb.append(", leftInput");
        if (rightInput != null) sb.append(", rightInput");
        if (internalInput != null) sb.append(", internalInput");
        if (hasStartCodon()) sb.append(", startCodon@").append(startCodonPos);
        sb.append("]");
        return sb.toString();
    }
}
