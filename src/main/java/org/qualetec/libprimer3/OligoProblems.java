package org.qualetec.libprimer3;

/**
 * Represents a bitfield of problems associated with an oligo primer.
 * 
 * <p>This class uses a bitfield to efficiently store multiple boolean flags
 * indicating various problems that may
 * occur in an oligo primer during design and evaluation.
 * Each problem type is represented by a unique bit flag constant.
 * 
 * <p>The bitfield approach allows for efficient storage and checking of
 * multiple problems simultaneously.
 */
public class OligoProblems {
    
    // Problem flags
    
    /**
     * No problems detected.
     */
    public static final long NONE = 0x00L;
    
    /**
     * Too many ambiguous bases (N's) in primer.
     */
    public static final long TOO_MANY_NS = 0x01L;
    
    /**
     * Primer melting temperature too low.
     */
    public static final long TM_TOO_LOW = 0x02L;
    
    /**
     * Primer melting temperature too high.
     */
    public static final long TM_TOO_HIGH = 0x04L;
    
    /**
     * Primer GC content too low.
     */
    public static final long GC_TOO_LOW = 0x08L;
    
    /**
     * Primer GC content too high.
     */
    public static final long GC_TOO_HIGH = 0x10L;
    
    /**
     * Primer has high self-complementarity (self-dimer potential).
     */
    public static final long SELF_ANY = 0x20L;
    
    /**
     * Primer has high 3'-end self-complementarity.
     */
    public static final long SELF_END = 0x40L;
    
    /**
     * Primer has stable hairpin structure.
     */
    public static final long HAIRPIN = 0x80L;
    
    /**
     * Primer contains poly-X sequences (runs of same nucleotide).
     */
    public static final long POLY_X = 0x100L;
    
    /**
     * Primer sequence quality too low.
     */
    public static final long SEQ_QUALITY = 0x200L;
    
    /**
     * Primer 3'-end quality too low.
     */
    public static final long END_QUALITY = 0x400L;
    
    /**
     * Primer 3'-end stability not met.
     */
    public static final long END_STABILITY = 0x800L;
    
    /**
     * Primer sequence similarity to repeats detected.
     */
    public static final long REPEAT_SIM = 0x1000L;
    
    /**
     * Primer sequence similarity to template mispriming sites detected.
     */
    public static final long TEMPLATE_MISPRIMING = 0x2000L;
    
    /**
     * Primer sequence has lowercase masking.
     */
    public static final long LOWERCASE_MASKING = 0x4000L;
    
    /**
     * Primer position penalty.
     */
    public static final long POSITION_PENALTY = 0x8000L;
    
    /**
     * Primer overlaps excluded region.
     */
    public static final long EXCLUDED_REGION = 0x10000L;
    
    /**
     * Primer lacks GC clamp at 3'-end.
     */
    public static final long GC_CLAMP = 0x20000L;
    
    /**
     * Primer does not match 5' match requirement.
     */
    public static final long FIVE_PRIME_MATCH = 0x40000L;
    
    /**
     * Primer 3'-end does not match 3' match requirement.
     */
    public static final long THREE_PRIME_MATCH = 0x80000L;
    
    /**
     * Primer has too many GC at 3'-end.
     */
    public static final long TOO_MANY_GC_AT_END = 0x100000L;
    
    /**
     * Primer junction overlap problem.
     */
    public static final long JUNCTION_OVERLAP = 0x200000L;
    
    /**
     * Primer failure rate too high.
     */
    public static final long HIGH_FAILURE_RATE = 0x400000L;
    
    /**
     * The actual problem bitfield.
     */
    public long problems;
    
    /**
     * Creates a new empty OligoProblems with no problems flagged.
     */
    public OligoProblems() {
        this.problems = NONE;
    }
    
    /**
     * Creates a new OligoProblems with the specified problem flags.
     * 
     * @param problems bitfield of problem flags
     */
    public OligoProblems(long problems) {
        // Any long is accepted, including bits no constant names. Those bits are kept, counted by
        // getProblemCount and shown in the hex of toString, but getProblemsString gives them no
        // text.
        this.problems = problems;
    }
    
    /**
     * Creates a new OligoProblems by copying another.
     * 
     * @param other the OligoProblems to copy from
     */
    public OligoProblems(OligoProblems other) {
        // A null source is rejected rather than treated as an empty bitfield.
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null OligoProblems");
        }
        this.problems = other.problems;
    }
    
    /**
     * Checks if this OligoProblems has any problems flagged.
     * 
     * @return true if any problems are flagged, false otherwise
     */
    public boolean hasProblems() {
        // Any set bit counts, named or not.
        return problems != NONE;
    }
    
    /**
     * Checks if a specific problem flag is set.
     * 
     * @param problemFlag the problem flag to check
     * @return true if the specified problem is flagged, false otherwise
     */
    public boolean hasProblem(long problemFlag) {
        // With a mask of several flags this is true if any one of them is set, not all. With NONE
        // (0) it is always false.
        return (problems & problemFlag) != 0;
    }
    
    /**
     * Sets a specific problem flag.
     * 
     * @param problemFlag the problem flag to set
     */
    public void setProblem(long problemFlag) {
        // Setting a flag that is already set changes nothing. Several flags can be set at once by
        // OR-ing them into one mask.
        problems |= problemFlag;
    }
    
    /**
     * Clears a specific problem flag.
     * 
     * @param problemFlag the problem flag to clear
     */
    public void clearProblem(long problemFlag) {
        // Clearing a flag that is not set changes nothing. A multi-flag mask clears all of its
        // bits.
        problems &= ~problemFlag;
    }
    
    /**
     * Clears all problem flags.
     */
    public void clearAll() {
        problems = NONE;
    }
    
    /**
     * Counts the number of problems flagged.
     * 
     * @return the number of problem flags set
     */
    public int getProblemCount() {
        // This counts raw set bits, unnamed ones included. For example, TM_TOO_LOW | TM_TOO_HIGH =
        // 0x6 gives 2.
        return Long.bitCount(problems);
    }
    
    /**
     * Gets a human-readable description of all flagged problems.
     * 
     * @return a string describing all flagged problems, or "none" if no problems
     */
    public String getProblemsString() {
        // Only bits that have a named constant produce text. If every set bit is unnamed (e.g.
        // 0x800000), this falls through and returns an empty string, not "none".
        if (problems == NONE) {
            return "none";
        }
        
        StringBuilder sb = new StringBuilder();
        // The checks run in ascending bit order, which fixes the order of names in the output.
        // `first` decides whether a ", " separator goes before the next name.
        boolean first = true;
        
        if (hasProblem(TOO_MANY_NS)) {
            sb.append("too many Ns");
            first = false;
        }
        if (hasProblem(TM_TOO_LOW)) {
            if (!first) sb.append(", ");
            sb.append("Tm too low");
            first = false;
        }
        if (hasProblem(TM_TOO_HIGH)) {
            if (!first) sb.append(", ");
            sb.append("Tm too high");
            first = false;
        }
        if (hasProblem(GC_TOO_LOW)) {
            if (!first) sb.append(", ");
            sb.append("GC% too low");
            first = false;
        }
        if (hasProblem(GC_TOO_HIGH)) {
            if (!first) sb.append(", ");
            sb.append("GC% too high");
            first = false;
        }
        if (hasProblem(SELF_ANY)) {
            if (!first) sb.append(", ");
            sb.append("high self-complementarity");
            first = false;
        }
        if (hasProblem(SELF_END)) {
            if (!first) sb.append(", ");
            sb.append("high 3' self-complementarity");
            first = false;
        }
        if (hasProblem(HAIRPIN)) {
            if (!first) sb.append(", ");
            sb.append("stable hairpin");
            first = false;
        }
        if (hasProblem(POLY_X)) {
            if (!first) sb.append(", ");
            sb.append("poly-X run");
            first = false;
        }
        if (hasProblem(SEQ_QUALITY)) {
            if (!first) sb.append(", ");
            sb.append("low sequence quality");
            first = false;
        }
        if (hasProblem(END_QUALITY)) {
            if (!first) sb.append(", ");
            sb.append("low 3' end quality");
            first = false;
        }
        if (hasProblem(END_STABILITY)) {
            if (!first) sb.append(", ");
            sb.append("3' end stability");
            first = false;
        }
        if (hasProblem(REPEAT_SIM)) {
            if (!first) sb.append(", ");
            sb.append("repeat similarity");
            first = false;
        }
        if (hasProblem(TEMPLATE_MISPRIMING)) {
            if (!first) sb.append(", ");
            sb.append("template mispriming");
            first = false;
        }
        if (hasProblem(LOWERCASE_MASKING)) {
            if (!first) sb.append(", ");
            sb.append("lowercase masking");
            first = false;
        }
        if (hasProblem(POSITION_PENALTY)) {
            if (!first) sb.append(", ");
            sb.append("position penalty");
            first = false;
        }
        if (hasProblem(EXCLUDED_REGION)) {
            if (!first) sb.append(", ");
            sb.append("excluded region");
            first = false;
        }
        if (hasProblem(GC_CLAMP)) {
            if (!first) sb.append(", ");
            sb.append("GC clamp");
            first = false;
        }
        if (hasProblem(FIVE_PRIME_MATCH)) {
            if (!first) sb.append(", ");
            sb.append("5' match");
            first = false;
        }
        if (hasProblem(THREE_PRIME_MATCH)) {
            if (!first) sb.append(", ");
            sb.append("3' match");
            first = false;
        }
        if (hasProblem(TOO_MANY_GC_AT_END)) {
            if (!first) sb.append(", ");
            sb.append("too many GC at 3' end");
            first = false;
        }
        if (hasProblem(JUNCTION_OVERLAP)) {
            if (!first) sb.append(", ");
            sb.append("junction overlap");
            first = false;
        }
        // This last block leaves `first` unchanged because nothing follows it. A flag added after
        // it must also set `first`, or its name will be written with no separator.
        if (hasProblem(HIGH_FAILURE_RATE)) {
            if (!first) sb.append(", ");
            sb.append("high failure rate");
        }
        
        return sb.toString();
    }
    
    @Override
    public String toString() {
        // Example: problems 0x6 prints "OligoProblems[0x6: Tm too low, Tm too high]".
        return String.format("OligoProblems[0x%X: %s]", problems, getProblemsString());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass() is used instead of instanceof, so a subclass instance never equals a plain
        // OligoProblems, even with identical bits.
        if (obj == null || getClass() != obj.getClass()) return false;
        OligoProblems other = (OligoProblems) obj;
        return problems == other.problems;
    }
    
    @Override
    public int hashCode() {
        // Like equals, this uses only the bitfield, so equal objects hash alike.
        return Long.hashCode(problems);
    }
}
