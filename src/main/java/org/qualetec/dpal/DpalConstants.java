package org.qualetec.dpal;

/**
 * Constants for the Dynamic Programming Algorithms Library (Dpal).
 * <p>
 * This class defines all constants used throughout the Dpal alignment system,
 * including alignment types, error values, and default parameters.
 * All constants are public static final fields.
 * </p>
 * 
 * @see Dpal
 * @see DpalArgs
 * @see DpalResults
 */
public class DpalConstants {

    /**
     * Constructor - should not be instantiated as all members are static constants.
     */
    private DpalConstants() {
        // Utility class - no instances
        throw new AssertionError("DpalConstants should not be instantiated");
    }

    // Alignment Type Constants
    
    /**
     * Local alignment flag.
     * <p>Aligns the best local alignment (any portion of the sequences).
     */
    public static final int DPAL_LOCAL = 0;

    /**
     * Global alignment with end gap penalties flag.
     * <p>Aligns two sequences arranged end to end. Gaps at the ends of 
     * the second sequence are not penalized.
     * <p>Gaps could be ------------XXXXXXXXXX<br>
     *                 YYYYYYYYYY-------------
     */
    public static final int DPAL_GLOBAL_END = 1;

    /**
     * Global alignment flag.
     * <p>Aligns two sequences end to end. Gaps at the ends of 
     * either sequence are penalized.
     */
    public static final int DPAL_GLOBAL = 2;

    /**
     * Local alignment with end gap penalties flag.
     * <p>Aligns the best local alignment (any portion of the sequences).
     */
    public static final int DPAL_LOCAL_END = 3;

    // Error and limit constants

    /**
     * Error score value (represents an error or non-allowed value).
     */
    public static final int DPAL_ERROR_SCORE = Integer.MIN_VALUE;

    /**
     * Maximum allowed alignment length in Dpal.
     */
    public static final int DPAL_MAX_ALIGN = 1600;

    // Default alignment parameters

    /**
     * Default match score.
     */
    public static final int DEFAULT_MATCH_SCORE = 5;

    /**
     * Default mismatch penalty.
     */
    public static final int DEFAULT_MISMATCH_PENALTY = -4;

    /**
     * Default gap opening penalty.
     */
    public static final int DEFAULT_GAP_PENALTY = -3;

    /**
     * Default gap extension penalty.
     */
    public static final int DEFAULT_GAP_EXTENSION = -3;

    /**
     * Default maximum gap length limit.
     */
    public static final int DEFAULT_MAX_GAP = -1;

    // Algorithm mode constants

    /**
     * Fast alignment mode.
     */
    public static final int DPAL_MODE_FAST = 0;

    /**
     * General alignment mode.
     */
    public static final int DPAL_MODE_GENERAL = 1;

    /**
     * Debug alignment mode.
     */
    public static final int DPAL_MODE_DEBUG = 2;

    /**
     * Structure-based alignment mode.
     */
    public static final int DPAL_MODE_STRUCT = 3;

    // Path constants (for traceback operations)

    /**
     * Path constant for match/mismatch.
     */
    public static final int PATH_MATCH = 0;

    /**
     * Path constant for insertion (gap in sequence 1).
     */
    public static final int PATH_INSERT = 1;

    /**
     * Path constant for deletion (gap in sequence 2).
     */
    public static final int PATH_DELETE = 2;
}
