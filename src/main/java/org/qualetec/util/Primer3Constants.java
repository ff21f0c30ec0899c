package org.qualetec.util;

/**
 * Global constants for Primer3 Java.
 */
public final class Primer3Constants {

    // Prevent instantiation
    private Primer3Constants() {
        // Throwing here also stops instantiation through reflection, which a private constructor
        // alone would not prevent.
        throw new AssertionError("Cannot instantiate constants class");
    }

    // ==========================================================================
    // Thermodynamic Constants
    // ==========================================================================

    /** Gas constant in cal/(mol·K). */
    public static final double R = 1.9872;

    /** Absolute zero offset: 0°C = 273.15K */
    public static final double ABSOLUTE_ZERO = 273.15;

    /** Physiological temperature (37°C) in Kelvin. */
    public static final double TEMP_KELVIN = 310.15;

    public static final double ILAS = -0.9672738997259391;

    public static final double ILAH = 0.0;

    /** Terminal AT penalty enthalpy (cal/mol). */
    public static final double AT_H = 2200.0;

    /** Terminal AT penalty entropy (cal/(mol·K)). */
    public static final double AT_S = 6.9;

    public static final double MIN_ENTROPY_CUTOFF = -2500.0;

    public static final double MIN_ENTROPY = -3224.0;

    /** Duplex initiation enthalpy for a dimer (cal/mol). */
    public static final double DPLX_INIT_H_DIMER = 200.0;

    /** Duplex initiation entropy for a dimer. */
    public static final double DPLX_INIT_S_DIMER = -5.7;

    /** Duplex initiation enthalpy for a monomer (cal/mol). */
    public static final double DPLX_INIT_H_MONOMER = 0.0;

    /** Duplex initiation entropy for a monomer. */
    public static final double DPLX_INIT_S_MONOMER = 0.0;

    /** Maximum loop size. */
    public static final int MAX_LOOP = 30;

    /** Minimum loop size. */
    public static final int MIN_LOOP = 0;

    /** Minimum hairpin loop size. */
    public static final int MIN_HRPN_LOOP = 3;

    /** Alignment type: 5' end. */
    public static final int THAL_END1 = 2;

    /** Alignment type: 3' end. */
    public static final int THAL_END2 = 3;

    /** Alignment type for hairpin. */
    public static final int THAL_HAIRPIN = 4;

    /** Alignment type: any. */
    public static final int THAL_ANY = 1;

    // ==========================================================================
    // Base Encoding
    // ==========================================================================

    public static final int BASE_A = 0;
    /**
     * These codes index the rows and columns of IS_COMPLEMENT and are used by str2int and int2str,
     * so reordering them breaks both. IS_COMPLEMENT is symmetric, and its N row and column are all
     * zero, so N pairs with nothing.
     */
    public static final int BASE_C = 1;
    public static final int BASE_G = 2;
    public static final int BASE_T = 3;
    public static final int BASE_N = 4;

    // ==========================================================================
    // Special Values
    // ==========================================================================

    /** Infinity marker for costly potential structures. */
    public static final double INFINITY = 999999.0;

    /** Score returned when a thermodynamic calculation fails. */
    public static final double THAL_ERROR_SCORE = -999999.0;

    /** Maximum thermodynamic alignment length. */
    public static final int THAL_MAX_ALIGN = 60000;

    // ==========================================================================
    // DPAL Constants
    // ==========================================================================

    /** Maximum alignment sequence length. */
    public static final int DPAL_MAX_ALIGN = 1600;

    /** Score returned by dpal-error. */
    public static final double DPAL_ERROR_SCORE = -999999999.0;

    public static final int DPAL_LOCAL = 0;
    public static final int DPAL_GLOBAL = 1;
    public static final int DPAL_GLOBAL_END = 2;
    public static final int DPAL_LOCAL_END = 3;

    // ==========================================================================
    // OligoTm Constants
    // ==========================================================================

    /** Maximum oligo primer length supported. */
    public static final int MAX_PRIMER_LENGTH = 36;

    /** Temperature error sentinel. */
    public static final double OLIGOTM_ERROR = -999999.0;

    /** Kelvin zero in oligotm context. */
    public static final double T_KELVIN = 273.15;

    /** Tm method variants. */
    public static final int TM_METHOD_BRESLAUER = 0;
    public static final int TM_METHOD_SANTALUCIA = 1;
    public static final int TM_METHOD_SANTALUCIA_2004 = 2;

    /** Salt correction method variants. */
    public static final int SALT_CORRECTION_SCHILDKRAUT = 0;
    public static final int SALT_CORRECTION_SANTALUCIA = 1;
    public static final int SALT_CORRECTION_OWCZARZY = 2;

    // ==========================================================================
    // Watson-Crick base pairing lookup
    // ==========================================================================

    /**
     * IS_COMPLEMENT[i][j] = 1 if bases i and j are Watson-Crick complementary.
     * Indexed by base encoding: a=0, c=1, g=2, t=3, n=4.
     */
    public static final int[][] IS_COMPLEMENT = {
        //        a  c  g  t  n
        /* a */ {0, 0, 0, 1, 0},
        /* c */ {0, 0, 1, 0, 0},
        /* g */ {0, 1, 0, 0, 0},
        /* t */ {1, 0, 0, 0, 0},
        /* n */ {0, 0, 0, 0, 0}
    };

    // ==========================================================================
    // Primer3 Version Info
    // ==========================================================================

    public static final String PRIMER3_C_VERSION = "2.6.1";
    public static final String PRIMER3_JAVA_VERSION = "1.0.0-SNAPSHOT";
    public static final String BUILD_TARGET = "100% Correctness";

    // ==========================================================================
    // Epsilon for floating point comparison
    // ==========================================================================

    public static final double EPSILON = 1e-6;
    public static final double EPSILON_TEMP = 0.01;
    public static final double EPSILON_ENERGY = 0.001;

    /**
     * Utility: check if two doubles are equal within EPSILON.
     */
    public static boolean doubleEquals(double a, double b) {
        // The comparison is strict: a difference of exactly EPSILON counts as unequal, and any NaN
        // argument returns false. For example, 1.0 and 1.0000005 are equal, while 1.0 and 1.00001
        // are not.
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Utility: check if two doubles are equal within a given epsilon.
     */
    public static boolean doubleEquals(double a, double b, double epsilon) {
        // The same strict rule applies to a caller-chosen epsilon. With EPSILON_TEMP, 37.005 and
        // 37.0 are equal, while 37.02 and 37.0 are not.
        return Math.abs(a - b) < epsilon;
    }

    /**
     * Check if a double is "finite" (not infinity or NaN, and below half the INFINITY marker).
     */
    public static boolean isFinite(double x) {
        // The cutoff is INFINITY / 2 = 499999.5, so the INFINITY marker itself is rejected. Only
        // the upper side is checked, so large negative values such as THAL_ERROR_SCORE count as
        // finite.
        return !Double.isInfinite(x) && !Double.isNaN(x) && x < (INFINITY / 2.0);
    }

    /**
     * Convert base character to integer encoding.
     *
     * @param ch base character
     * @return base encoding (0-3 for acgt, 4 for n or other)
     */
    public static int str2int(char ch) {
        // Matching ignores case, so 'a' and 'A' both give BASE_A. Any other character, including
        // 'U' or '-', gives BASE_N.
        switch (Character.toUpperCase(ch)) {
            case 'A': return BASE_A;
            case 'C': return BASE_C;
            case 'G': return BASE_G;
            case 'T': return BASE_T;
            default:  return BASE_N;
        }
    }

    /**
     * Convert integer encoding to base character (inverse of str2int).
     */
    public static char int2str(int value) {
        // Values outside 0-3 also give 'N', and the output is always upper case. So
        // int2str(str2int('g')) is 'G', and int2str(str2int('x')) is 'N'.
        switch (value) {
            case BASE_A: return 'A';
            case BASE_C: return 'C';
            case BASE_G: return 'G';
            case BASE_T: return 'T';
            default:     return 'N';
        }
    }
}
