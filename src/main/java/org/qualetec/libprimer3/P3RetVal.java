package org.qualetec.libprimer3;

/**
 * Result container for primer design operations.
 * <p>
 * This class collects all results from a single invocation of the Primer3 library,
 * including various types of primer designs (left, right, internal oligos) and
 * primer pairs, together with error and warning messages.
 *
 * @see OligoArray
 * @see PairArray
 * @see P3GlobalSettings
 */
public class P3RetVal {

    // =========================================================================
    // Result Arrays
    // =========================================================================

    /** Forward (left) primer designs */
    public OligoArray fwd;

    /** Reverse (right) primer designs */
    public OligoArray rev;

    /** Internal oligo designs */
    public OligoArray intl;

    /** Best primer pairs */
    public PairArray bestPairs;

    // =========================================================================
    // Output Metadata
    // =========================================================================

    /** Type of output in this container */
    public OutputType outputType;

    // =========================================================================
    // Offset Information
    // =========================================================================

    /**
     * Stop codon position, -1 if unset.
     */
    public int stopCodonPos;

    /**
     * Upstream stop codon position, -1 if unset.
     */
    public int upstreamStopCodon;

    // =========================================================================
    // Error and Warning Messages
    // =========================================================================

    /** Global error message */
    public StringBuilder globalErrors;

    /** Per-sequence error message */
    public StringBuilder perSequenceErrors;

    /** Warning messages */
    public StringBuilder warnings;

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Default constructor.
     * Creates empty result arrays and message buffers.
     */
    public P3RetVal() {
        this.fwd = new OligoArray(OligoArray.OligoType.LEFT);
        this.rev = new OligoArray(OligoArray.OligoType.RIGHT);
        this.intl = new OligoArray(OligoArray.OligoType.INTERNAL);
        this.bestPairs = new PairArray();

        // New results default to pair mode. The mode decides how isSuccessful and getNumResults
        // count.
        this.outputType = OutputType.PRIMER_PAIRS;

        // Initialize offset values
        this.stopCodonPos = -1;
        // -1 marks both positions as unset, and clear restores this value.
        this.upstreamStopCodon = -1;

        // Initialize error/warning messages
        this.globalErrors = new StringBuilder();
        this.perSequenceErrors = new StringBuilder();
        this.warnings = new StringBuilder();
    }

    /**
     * Copy constructor.
     *
     * @param other The P3RetVal to copy
     * @throws IllegalArgumentException if other is null
     */
    public P3RetVal(P3RetVal other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null P3RetVal");
        }

        this.fwd = new OligoArray(other.fwd);
        this.rev = new OligoArray(other.rev);
        this.intl = new OligoArray(other.intl);
        this.bestPairs = new PairArray(other.bestPairs);

        this.outputType = other.outputType;
        this.stopCodonPos = other.stopCodonPos;
        this.upstreamStopCodon = other.upstreamStopCodon;
        // StringBuilder's copy constructor throws NullPointerException on null, so every message
        // buffer in other must be non-null. The new buffers are independent of the originals.
        this.globalErrors = new StringBuilder(other.globalErrors);
        this.perSequenceErrors = new StringBuilder(other.perSequenceErrors);
        this.warnings = new StringBuilder(other.warnings);
    }

    // =========================================================================
    // Error and Warning Management
    // =========================================================================

    /**
     * Add a global error message.
     * <p>
     * Global errors indicate problems that affect the entire sequence,
     * such as invalid argument sets or malformed input.
     *
     * @param message The error message to add
     */
    public void addGlobalError(String message) {
        // Null and empty messages are dropped, so they never add a stray separator.
        if (message == null || message.isEmpty()) {
            return;
        }
        // The separator goes only between messages: adding "a" and then "b" gives "a; b".
        if (globalErrors.length() > 0) {
            globalErrors.append("; ");
        }
        globalErrors.append(message);
    }

    /**
     * Add a per-sequence error message.
     * <p>
     * Per-sequence errors indicate problems specific to a particular sequence.
     *
     * @param message The error message to add
     */
    public void addPerSequenceError(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        if (perSequenceErrors.length() > 0) {
            perSequenceErrors.append("; ");
        }
        perSequenceErrors.append(message);
    }

    /**
     * Add a warning message.
     * <p>
     * Warnings indicate conditions that should be noted but don't
     * prevent primer design from succeeding.
     *
     * @param message The warning message to add
     */
    public void addWarning(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        if (warnings.length() > 0) {
            warnings.append("; ");
        }
        warnings.append(message);
    }

    /**
     * Check if there are any global errors.
     *
     * @return true if global error message is set
     */
    public boolean hasGlobalErrors() {
        // This tolerates null because the buffers are public fields and can be set to null.
        return globalErrors != null && globalErrors.length() > 0;
    }

    /**
     * Check if there are any per-sequence errors.
     *
     * @return true if per-sequence error message is set
     */
    public boolean hasPerSequenceErrors() {
        return perSequenceErrors != null && perSequenceErrors.length() > 0;
    }

    /**
     * Check if there are any errors (global or per-sequence).
     *
     * @return true if any error messages are set
     */
    public boolean hasErrors() {
        return hasGlobalErrors() || hasPerSequenceErrors();
    }

    /**
     * Check if there are any warnings.
     *
     * @return true if warning messages are set
     */
    public boolean hasWarnings() {
        return warnings != null && warnings.length() > 0;
    }

    /**
     * Get global error messages.
     *
     * @return Global error messages, or null if none
     */
    public String getGlobalErrors() {
        // Returns null rather than an empty string when nothing has been added.
        return (globalErrors != null && globalErrors.length() > 0) ? globalErrors.toString() : null;
    }

    /**
     * Get per-sequence error messages.
     *
     * @return Per-sequence error messages, or null if none
     */
    public String getPerSequenceErrors() {
        return (perSequenceErrors != null && perSequenceErrors.length() > 0) ? perSequenceErrors.toString() : null;
    }

    /**
     * Get warning messages.
     *
     * @return Warning messages, or null if none
     */
    public String getWarnings() {
        return (warnings != null && warnings.length() > 0) ? warnings.toString() : null;
    }

    /**
     * Get the combined warnings as a single string.
     *
     * @param settings Global settings (currently not consulted)
     * @return Combined warnings, or null if none
     */
    public String getCombinedWarnings(P3GlobalSettings settings) {
        // Only warnings are gathered, so the result matches getWarnings whatever settings holds.
        StringBuilder combined = new StringBuilder();

        if (hasWarnings()) {
            combined.append(warnings);
        }

        return (combined.length() > 0) ? combined.toString() : null;
    }

    // =========================================================================
    // Result Access
    // =========================================================================

    /**
     * Get the best primer pair.
     * <p>
     * In PRIMER_PAIRS mode, returns the best primer pair. For LEFT/RIGHT/INTERNAL
     * modes, use fwd.get(0), rev.get(0), or intl.get(0) directly.
     *
     * @return Best PrimerPair or null if none found
     */
    public PrimerPair getBestPair() {
        // The entry at index 0 is returned. The null result covers both a null array and an empty
        // one.
        return (bestPairs != null && !bestPairs.isEmpty()) ? bestPairs.get(0) : null;
    }

    /**
     * Check if design was successful (has at least one result).
     * <p>
     * In PRIMER_PAIRS mode: returns true if at least one primer pair is available.
     * In LEFT/RIGHT/INTERNAL modes: returns true if at least one primer of any type is available.
     * Also requires no global or per-sequence errors.
     *
     * @return true if at least one primer/pair design is available and no errors
     */
    public boolean isSuccessful() {
        // Errors are checked first, so results that exist alongside any error still count as a
        // failure.
        if (hasErrors()) {
            return false;
        }

        if (outputType == OutputType.PRIMER_PAIRS) {
            // countOk is used, not size, so stored pairs that are not OK do not make the run
            // successful.
            return bestPairs != null && bestPairs.countOk() > 0;
        } else {
            // Outside PRIMER_PAIRS mode, one OK oligo in any of the three arrays is enough.
            return (fwd != null && fwd.countOk() > 0) ||
                   (rev != null && rev.countOk() > 0) ||
                   (intl != null && intl.countOk() > 0);
        }
    }

    /**
     * Get number of successful results based on output type.
     * <p>
     * In PRIMER_PAIRS mode: returns number of OK pairs.
     * In LEFT/RIGHT/INTERNAL modes: returns sum of all OK primers of any type.
     *
     * @return Count of successful results (pairs or individual primers).
     */
    public int getNumResults() {
        // Errors are not consulted here, so this can be non-zero while isSuccessful returns false.
        if (outputType == OutputType.PRIMER_PAIRS) {
            return (bestPairs != null) ? bestPairs.countOk() : 0;
        } else {
            int count = 0;
            if (fwd != null) count += fwd.countOk();
            if (rev != null) count += rev.countOk();
            if (intl != null) count += intl.countOk();
            return count;
        }
    }

    /**
     * Clear all arrays and reset to initial state.
     */
    public void clear() {
        if (fwd != null) fwd.clear();
        if (rev != null) rev.clear();
        if (intl != null) intl.clear();
        if (bestPairs != null) bestPairs.clear();

        // Reset error/warning messages
        if (globalErrors != null) globalErrors.setLength(0);
        if (perSequenceErrors != null) perSequenceErrors.setLength(0);
        if (warnings != null) warnings.setLength(0);

        // Reset offset values
        stopCodonPos = -1;
        upstreamStopCodon = -1;
    }

    /**
     * String representation for debugging.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P3RetVal[");
        sb.append("outputType=").append(outputType);
        sb.append(", successful=").append(isSuccessful());
        sb.append(", numResults=").append(getNumResults());
        if (outputType == OutputType.PRIMER_PAIRS) {
            // This shows size, which counts every stored entry, while numResults above counts only
            // OK ones.
            sb.append(", pairs=").append(bestPairs != null ? bestPairs.size() : 0);
        } else {
            sb.append(", fwd=").append(fwd != null ? fwd.size() : 0);
            sb.append(", rev=").append(rev != null ? rev.size() : 0);
            sb.append(", intl=").append(intl != null ? intl.size() : 0);
        }
        if (hasErrors()) {
            sb.append(", ERRORS");
        }
        if (hasWarnings()) {
            sb.append(", warnings");
        }
        sb.append("]");
        return sb.toString();
    }
}
