/*
 * Gathers fixed numeric settings as static final fields: sentinel and bound values, size and count
 * limits, default primer, internal oligo, product and reaction settings, and status codes. The
 * class cannot be instantiated, and its one helper, isStartCodonPosNull, treats any start codon
 * position at or below PR_NULL_START_CODON_POS as unset.
 */
package org.qualetec.libprimer3;

public final class Primer3Constants {
    
    // Prevent instantiation
    private Primer3Constants() {
        // Throwing here also blocks construction through reflection, which can get past the
        // private modifier.
        throw new AssertionError("Primer3Constants should not be instantiated");
    }
    
    // Special penalty values
    public static final double PR_INFINITE_POSITION_PENALTY = -1.0;
    /**
     * Shares the value -1.0 with PR_INFINITE_POSITION_PENALTY, so a comparison against either
     * constant also matches the other.
     */
    public static final double PR_DEFAULT_INSIDE_PENALTY = -1.0;
    public static final double PR_DEFAULT_OUTSIDE_PENALTY = 0.0;
    /**
     * The default product Tm bounds span -1.0e6 to 1.0e6.
     */
    public static final double PR_DEFAULT_PRODUCT_MAX_TM = 1.0e6;
    public static final double PR_DEFAULT_PRODUCT_MIN_TM = -1.0e6;
    
    // Null position values
    public static final int PR_NULL_FORCE_POSITION = -1000000;
    /**
     * Same value as PR_NULL_FORCE_POSITION, -1000000.
     */
    public static final int PR_NULL_START_CODON_POS = -1000000;
    /**
     * Lies below the null threshold, so isStartCodonPosNull(PR_DEFAULT_START_CODON_POS) returns
     * true.
     */
    public static final int PR_DEFAULT_START_CODON_POS = -2000000;
    
    // Legacy alignment constants
    public static final double PR_ALIGN_SCORE_PRECISION = 100.0;
    /**
     * The most negative finite double, so every finite score compares greater than it.
     */
    public static final double ALIGN_SCORE_UNDEF = -Double.MAX_VALUE;
    
    // Maximum limits
    public static final int PR_MAX_INTERVAL_ARRAY = 200;
    public static final int PR_MAX_LIBRARY_SEQUENCES = 5000;
    public static final int PR_MAX_PRIMER_LENGTH = 36;
    /**
     * The default size range 18 to 27 sits inside these limits of 18 to 36.
     */
    public static final int PR_MIN_PRIMER_LENGTH = 18;
    public static final int PR_MAX_TEMPLATE_LENGTH = 100000;
    
    // Default primer parameters
    public static final int PR_DEFAULT_OPT_SIZE = 20;
    /**
     * Defaults keep min 18 <= opt 20 <= max 27.
     */
    public static final int PR_DEFAULT_MIN_SIZE = 18;
    public static final int PR_DEFAULT_MAX_SIZE = 27;
    
    public static final double PR_DEFAULT_OPT_TM = 60.0;
    /**
     * Min and max sit 3 degrees either side of the 60.0 optimum; the separate max difference is
     * 5.0.
     */
    public static final double PR_DEFAULT_MIN_TM = 57.0;
    public static final double PR_DEFAULT_MAX_TM = 63.0;
    public static final double PR_DEFAULT_MAX_DIFF_TM = 5.0;
    
    public static final double PR_DEFAULT_OPT_GC_PERCENT = 50.0;
    public static final double PR_DEFAULT_MIN_GC = 30.0;
    public static final double PR_DEFAULT_MAX_GC = 70.0;
    
    // Conditions
    public static final double PR_DEFAULT_SALT_MONOVALENT = 50.0;
    public static final double PR_DEFAULT_SALT_DIVALENT = 1.5;
    public static final double PR_DEFAULT_DNTP_CONC = 0.6;
    public static final double PR_DEFAULT_DNA_CONC = 50.0;
    
    // Product parameters
    public static final int PR_DEFAULT_PRODUCT_OPT_SIZE = 200;
    /**
     * Default product size window is 100 to 300 with 200 as the optimum.
     */
    public static final int PR_DEFAULT_PRODUCT_MIN_SIZE = 100;
    public static final int PR_DEFAULT_PRODUCT_MAX_SIZE = 300;
    
    // Alignment parameters
    public static final double PR_DEFAULT_MAX_SELF_ANY = 8.00;
    public static final double PR_DEFAULT_MAX_SELF_END = 3.00;
    /**
     * The *_TH variants share the value 47.00, apart from the non-_TH values 8.00 and 3.00.
     */
    public static final double PR_DEFAULT_MAX_SELF_ANY_TH = 47.00;
    public static final double PR_DEFAULT_MAX_SELF_END_TH = 47.00;
    public static final double PR_DEFAULT_MAX_HAIRPIN_TH = 47.00;
    public static final double PR_DEFAULT_MAX_PAIR_COMPL_ANY = 8.00;
    public static final double PR_DEFAULT_MAX_PAIR_COMPL_END = 3.00;
    public static final double PR_DEFAULT_MAX_PAIR_COMPL_ANY_TH = 47.00;
    public static final double PR_DEFAULT_MAX_PAIR_COMPL_END_TH = 47.00;
    
    // Other parameters
    public static final int PR_DEFAULT_MAX_POLY_X = 5;
    public static final int PR_DEFAULT_GC_CLAMP = 0;  // No GC clamp constraint
    public static final int PR_DEFAULT_MAX_END_GC = 5;
    public static final double PR_DEFAULT_MAX_MISPRIMING = 12.00;
    public static final double PR_DEFAULT_MAX_TEMPLATE_MISPRIMING_TH = 47.00;
    public static final double PR_DEFAULT_MAX_REPEAT_SIM = 12.00;
    public static final int PR_DEFAULT_NUM_RETURN = 5;
    /**
     * The default return count of 5 lies under this cap of 100.
     */
    public static final int PR_MAX_NUM_RETURN = 100;
    
    // Internal oligo parameters
    public static final int PR_DEFAULT_INTERNAL_OPT_SIZE = 20;
    /**
     * Internal oligo size, Tm and GC defaults repeat the primer defaults value for value.
     */
    public static final int PR_DEFAULT_INTERNAL_MIN_SIZE = 18;
    public static final int PR_DEFAULT_INTERNAL_MAX_SIZE = 27;
    public static final double PR_DEFAULT_INTERNAL_OPT_TM = 60.0;
    public static final double PR_DEFAULT_INTERNAL_MIN_TM = 57.0;
    public static final double PR_DEFAULT_INTERNAL_MAX_TM = 63.0;
    public static final double PR_DEFAULT_INTERNAL_OPT_GC_PERCENT = 50.0;
    public static final double PR_DEFAULT_INTERNAL_MIN_GC = 30.0;
    public static final double PR_DEFAULT_INTERNAL_MAX_GC = 70.0;
    
    // Sequencing parameters
    public static final int PR_DEFAULT_SEQUENCING_SPACING = 500;
    public static final int PR_DEFAULT_SEQUENCING_LEAD = 50;
    public static final int PR_DEFAULT_SEQUENCING_ACCURACY = 20;
    
    // Weights
    public static final double PR_DEFAULT_WEIGHT = 1.0;
    /**
     * Next to PR_DEFAULT_WEIGHT 1.0, this gives the two weight values as constants.
     */
    public static final double PR_ZERO_WEIGHT = 0.0;
    
    // Return codes
    public static final int PR_ERROR = -1;
    /**
     * PR_SUCCESS and PR_FALSE are both 0, so a returned 0 cannot tell them apart; PR_ERROR is -1
     * and PR_TRUE is 1.
     */
    public static final int PR_SUCCESS = 0;
    public static final int PR_TRUE = 1;
    public static final int PR_FALSE = 0;
    
    // Helper methods
    public static boolean isStartCodonPosNull(int startCodonPos) {
        // The test uses <=, so -1000000 and -2000000 both count as null while -999999 does not.
        return (startCodonPos <= PR_NULL_START_CODON_POS);
    }
}
