package org.qualetec.dpal;

/**
 * Arguments for sequence alignment operations.
 * <p>
 * This class encapsulates all parameters needed for sequence alignment,
 * including scoring parameters, alignment flags, and algorithm options.
 * It provides a clean interface for configuring alignment behavior.
 * </p>
 * 
 * @see Dpal
 * @see DpalConstants
 */
public class DpalArgs {

    private boolean checkChars;
    private boolean failStop;
    private int flag;
    private boolean forceGeneric;
    private boolean forceLongGeneric;
    private boolean forceLongMaxgap1;
    private int gap;
    private int gapl;
    private int maxGap;
    private int scoreMax;
    private int[][] scoringMatrix;

    /**
     * Creates a new DpalArgs with specified parameters.
     * 
     * @param flag alignment type (DPAL_LOCAL, DPAL_GLOBAL, etc.)
     * @param gap gap opening penalty (should be negative)
     * @param gapl gap extension penalty (should be negative)
     * @param maxGap maximum gap length allowed
     * @param scoringMatrix scoring matrix to use
     */
    public DpalArgs(int flag, int gap, int gapl, int maxGap, int[][] scoringMatrix) {
        // The matrix is stored as given; null selects DEFAULT_NT_MATRIX when aligning.
        this.flag = flag;
        this.gap = gap;
        this.gapl = gapl;
        this.maxGap = maxGap;
        this.scoringMatrix = scoringMatrix;
        
        // Default values
        this.checkChars = true;
        this.failStop = false;
        this.forceGeneric = false;
        this.forceLongGeneric = false;
        this.forceLongMaxgap1 = false;
        this.scoreMax = 0;
    }

    /**
     * Creates DpalArgs using the same penalty for gap opening and extension,
     * no gap length limit and the default scoring matrix.
     * 
     * @param flag alignment type
     * @param gap gap penalty
     */
    public DpalArgs(int flag, int gap) {
        // One penalty serves for both opening and extension. maxGap -1 means no length limit, and
        // null selects the default matrix.
        this(flag, gap, gap, -1, null);
    }

    /**
     * Creates DpalArgs for local alignment with single gap penalty.
     * 
     * @param gap gap penalty
     * @return DpalArgs for local alignment
     */
    public static DpalArgs createLocal(int gap) {
        return new DpalArgs(DpalConstants.DPAL_LOCAL, gap);
    }

    /**
     * Creates DpalArgs for global alignment.
     * 
     * @param gap gap opening penalty
     * @param gapl gap extension penalty
     * @return DpalArgs for global alignment
     */
    public static DpalArgs createGlobal(int gap, int gapl) {
        // Only this factory takes a separate extension penalty. The local, local-end and
        // global-end factories reuse gap for both.
        return new DpalArgs(DpalConstants.DPAL_GLOBAL, gap, gapl, -1, null);
    }

    /**
     * Creates DpalArgs for global-end alignment.
     * 
     * @param gap gap penalty
     * @return DpalArgs for global-end alignment
     */
    public static DpalArgs createGlobalEnd(int gap) {
        return new DpalArgs(DpalConstants.DPAL_GLOBAL_END, gap);
    }

    /**
     * Creates DpalArgs for local-end alignment.
     * 
     * @param gap gap penalty
     * @return DpalArgs for local-end alignment
     */
    public static DpalArgs createLocalEnd(int gap) {
        return new DpalArgs(DpalConstants.DPAL_LOCAL_END, gap);
    }

    /**
     * Gets whether character checking is enabled.
     * 
     * @return true if character checking is enabled
     */
    public boolean isCheckChars() {
        return checkChars;
    }

    /**
     * Sets whether to check for illegal characters.
     * 
     * @param checkChars true to enable character checking
     */
    public void setCheckChars(boolean checkChars) {
        // Turning this off skips the screen in Dpal.align, and characters are then used directly
        // as matrix indices.
        this.checkChars = checkChars;
    }

    /**
     * Gets whether fail stop is enabled.
     * 
     * @return true if fail stop is enabled
     */
    public boolean isFailStop() {
        return failStop;
    }

    /**
     * Sets fail stop option.
     * 
     * @param failStop true to enable fail stop
     */
    public void setFailStop(boolean failStop) {
        this.failStop = failStop;
    }

    /**
     * Gets the alignment flag.
     * 
     * @return alignment type flag
     */
    public int getFlag() {
        return flag;
    }

    /**
     * Sets the alignment flag.
     * 
     * @param flag alignment type
     */
    public void setFlag(int flag) {
        // Setters do not validate. Checking happens only in isValid when Dpal.align runs.
        this.flag = flag;
    }

    /**
     * Gets whether to force generic algorithm.
     * 
     * @return true if forcing generic algorithm
     */
    public boolean isForceGeneric() {
        return forceGeneric;
    }

    /**
     * Sets whether to force generic algorithm.
     * 
     * @param forceGeneric true to force generic algorithm
     */
    public void setForceGeneric(boolean forceGeneric) {
        this.forceGeneric = forceGeneric;
    }

    /**
     * Gets whether to force long generic algorithm.
     * 
     * @return true if forcing long generic algorithm
     */
    public boolean isForceLongGeneric() {
        return forceLongGeneric;
    }

    /**
     * Sets whether to force long generic algorithm.
     * 
     * @param forceLongGeneric true to force long generic algorithm
     */
    public void setForceLongGeneric(boolean forceLongGeneric) {
        this.forceLongGeneric = forceLongGeneric;
    }

    /**
     * Gets whether to force long maxgap1 algorithm.
     * 
     * @return true if forcing long maxgap1 algorithm
     */
    public boolean isForceLongMaxgap1() {
        return forceLongMaxgap1;
    }

    /**
     * Sets whether to force long maxgap1 algorithm.
     * 
     * @param forceLongMaxgap1 true to force long maxgap1 algorithm
     */
    public void setForceLongMaxgap1(boolean forceLongMaxgap1) {
        this.forceLongMaxgap1 = forceLongMaxgap1;
    }

    /**
     * Gets the gap opening penalty.
     * 
     * @return gap penalty (should be negative)
     */
    public int getGap() {
        return gap;
    }

    /**
     * Sets the gap opening penalty.
     * 
     * @param gap gap penalty (should be negative)
     */
    public void setGap(int gap) {
        this.gap = gap;
    }

    /**
     * Gets the gap extension penalty.
     * 
     * @return gap extension penalty (should be negative)
     */
    public int getGapl() {
        return gapl;
    }

    /**
     * Sets the gap extension penalty.
     * 
     * @param gapl gap extension penalty (should be negative)
     */
    public void setGapl(int gapl) {
        this.gapl = gapl;
    }

    /**
     * Gets the maximum gap length allowed.
     * 
     * @return maximum gap length (-1 for no limit)
     */
    public int getMaxGap() {
        return maxGap;
    }

    /**
     * Sets the maximum gap length allowed.
     * 
     * @param maxGap maximum gap length (-1 for no limit)
     */
    public void setMaxGap(int maxGap) {
        // 0 allows no gaps at all and 1 allows only single-character gaps. Values below -1 fail
        // isValid.
        this.maxGap = maxGap;
    }

    /**
     * Gets the computed maximum score.
     * 
     * @return maximum alignment score
     */
    public int getScoreMax() {
        return scoreMax;
    }

    /**
     * Sets the computed maximum score.
     * 
     * @param scoreMax maximum alignment score
     */
    public void setScoreMax(int scoreMax) {
        this.scoreMax = scoreMax;
    }

    /**
     * Gets the scoring matrix.
     * 
     * @return scoring matrix
     */
    public int[][] getScoringMatrix() {
        // This returns the stored array itself, so changes made through it affect later alignments
        // using these arguments.
        return scoringMatrix;
    }

    /**
     * Sets the scoring matrix.
     * 
     * @param scoringMatrix scoring matrix to use
     */
    public void setScoringMatrix(int[][] scoringMatrix) {
        this.scoringMatrix = scoringMatrix;
    }

    /**
     * Validates the arguments for correctness.
     * 
     * @return true if arguments are valid
     */
    public boolean isValid() {
        // Check flag validity
        if (flag != DpalConstants.DPAL_LOCAL && 
            flag != DpalConstants.DPAL_GLOBAL &&
            flag != DpalConstants.DPAL_GLOBAL_END && 
            flag != DpalConstants.DPAL_LOCAL_END) {
            // Any other flag value makes Dpal.align return the "Illegal flag" error before
            // aligning.
            return false;
        }
        
        // Gap penalties must not be positive
        if (gap > 0) {
            // Zero penalties are accepted; only positive ones are rejected.
            return false;
        }
        if (gapl > 0) {
            return false;
        }
        
        // Check max gap
        if (maxGap < -1) {
            // -1 is the only accepted negative maxGap.
            return false;
        }
        
        return true;
    }

    /**
     * Gets a human-readable name for the alignment flag.
     * 
     * @return string name of the flag
     */
    public String getFlagName() {
        switch (flag) {
            case DpalConstants.DPAL_LOCAL:
                return "DPAL_LOCAL";
            case DpalConstants.DPAL_GLOBAL:
                return "DPAL_GLOBAL";
            case DpalConstants.DPAL_GLOBAL_END:
                return "DPAL_GLOBAL_END";
            case DpalConstants.DPAL_LOCAL_END:
                return "DPAL_LOCAL_END";
            default:
                // Unknown flags show as "UNKNOWN" here, and isValid rejects them.
                return "UNKNOWN";
        }
    }

    @Override
    public String toString() {
        return String.format("DpalArgs{flag=%s, gap=%d, gapl=%d, maxGap=%d, scoreMax=%d}", 
                           getFlagName(), gap, gapl, maxGap, scoreMax);
    }
}
