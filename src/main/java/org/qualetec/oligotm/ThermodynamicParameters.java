package org.qualetec.oligotm;

/**
 * Thermodynamic parameters for nearest-neighbor Tm calculation.
 *
 * Contains three sets of NN parameters:
 * - Breslauer 1986
 * - SantaLucia 1998
 * - SantaLucia 2004
 *
 * - DH: Enthalpy change
 * - DS: Entropy change
 * - DG: Free energy change
 *
 * The 5x5 table dimensions: index 0=A, 1=C, 2=G, 3=T, 4=N
 */
public class ThermodynamicParameters {

    // ========== Breslauer 1986 parameters (thermodynamic table 0) ==========

    /** Breslauer 1986: Enthalpy change */
    public static final int[][] BRESLAUER_1986_DH = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 91,   65,   78,   86,   80 },
        /* C */ { 58,  110,  119,   78,   91 },
        /* G */ { 56,  111,  110,   65,   85 },
        /* T */ { 60,   56,   58,   91,   66 },
        /* N */ { 66,   85,   91,   80,   80 }
    };

    /** Breslauer 1986: Entropy change */
    public static final int[][] BRESLAUER_1986_DS = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 240,  173,  208,  239,  215 },
        /* C */ { 129,  266,  278,  208,  220 },
        /* G */ { 135,  267,  266,  173,  210 },
        /* T */ { 169,  135,  129,  240,  168 },
        /* N */ { 168,  210,  220,  215,  203 }
    };

    /** Breslauer 1986: Free energy change */
    public static final int[][] BRESLAUER_1986_DG = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 1900, 1300, 1600, 1500, 1575 },
        /* C */ { 1900, 3100, 3600, 1600, 2550 },
        /* G */ { 1600, 3100, 3100, 1300, 2275 },
        /* T */ { 900,  1600, 1900, 1900, 1575 },
        /* N */ { 1575, 2275, 2550, 1575, 1994 }
    };

    // ========== SantaLucia 1998 parameters (thermodynamic table 1) ==========

    /** SantaLucia 1998: Enthalpy change */
    public static final int[][] SANTALUCIA_1998_DH = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 79,   84,   78,   72,   72 },
        /* C */ { 85,   80,  106,   78,   78 },
        /* G */ { 82,   98,   80,   84,   80 },
        /* T */ { 72,   82,   85,   79,   72 },
        /* N */ { 72,   80,   78,   72,   72 }
    };

    /** SantaLucia 1998: Entropy change */
    public static final int[][] SANTALUCIA_1998_DS = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 222,  224,  210,  204,  224 },
        /* C */ { 227,  199,  272,  210,  272 },
        /* G */ { 222,  244,  199,  224,  244 },
        /* T */ { 213,  222,  227,  222,  227 },
        /* N */ { 168,  210,  220,  215,  220 }
    };

    /** SantaLucia 1998: Free energy change */
    public static final int[][] SANTALUCIA_1998_DG = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 1000, 1440, 1280, 880,  880  },
        /* C */ { 1450, 1840, 2170, 1280, 1450 },
        /* G */ { 1300, 2240, 1840, 1440, 1300 },
        /* T */ { 580,  1300, 1450, 1000, 580  },
        /* N */ { 580,  1300, 1280, 880,  580  }
    };

    // ========== SantaLucia 2004 parameters (thermodynamic table 2) ==========

    /** SantaLucia 2004: Enthalpy change */
    public static final int[][] SANTALUCIA_2004_DH = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 76,   84,   78,   72,   72 },
        /* C */ { 85,   80,  106,   78,   78 },
        /* G */ { 82,   98,   80,   84,   80 },
        /* T */ { 72,   82,   85,   76,   72 },
        /* N */ { 72,   80,   78,   72,   72 }
    };

    /** SantaLucia 2004: Entropy change */
    public static final int[][] SANTALUCIA_2004_DS = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 213,  224,  210,  204,  224 },
        /* C */ { 227,  199,  272,  210,  272 },
        /* G */ { 222,  244,  199,  224,  244 },
        /* T */ { 213,  222,  227,  213,  227 },
        /* N */ { 168,  210,  220,  215,  220 }
    };

    /** SantaLucia 2004: Free energy change */
    public static final int[][] SANTALUCIA_2004_DG = {
        /*         A,    C,    G,    T,    N   */
        /* A */ { 1000, 1440, 1280, 880,  880  },
        /* C */ { 1450, 1840, 2170, 1280, 1450 },
        /* G */ { 1300, 2240, 1840, 1440, 1300 },
        /* T */ { 580,  1300, 1450, 1000, 580  },
        /* N */ { 580,  1300, 1280, 880,  580  }
    };

    // ========== Get parameter tables by enum ==========

    /**
     * Get the DH parameter table for the specified method.
     *
     * @param method Tm calculation method
     * @return DH parameter table (5x5 array)
     */
    public static int[][] getDH(TmMethod method) {
        // Returns the shared public array, not a copy, so callers must not write into it. A null
        // method throws NullPointerException at the switch. The default branch is reached only by
        // TmMethod constants other than these three.
        switch (method) {
            case BRESLAUER_AUTO:
                return BRESLAUER_1986_DH;
            case SANTALUCIA_AUTO:
                return SANTALUCIA_1998_DH;
            case SANTALUCIA_2004:
                return SANTALUCIA_2004_DH;
            default:
                return SANTALUCIA_1998_DH; // Default
        }
    }

    /**
     * Get the DS parameter table for the specified method.
     *
     * @param method Tm calculation method
     * @return DS parameter table (5x5 array)
     */
    public static int[][] getDS(TmMethod method) {
        // The SantaLucia 1998 and 2004 tables differ only at AA and TT: DS is 222 versus 213 and
        // DH is 79 versus 76.
        switch (method) {
            case BRESLAUER_AUTO:
                return BRESLAUER_1986_DS;
            case SANTALUCIA_AUTO:
                return SANTALUCIA_1998_DS;
            case SANTALUCIA_2004:
                return SANTALUCIA_2004_DS;
            default:
                return SANTALUCIA_1998_DS; // Default
        }
    }

    /**
     * Get the DG parameter table for the specified method.
     * Both SantaLucia methods use the 1998 DG table.
     *
     * @param method Tm calculation method
     * @return DG parameter table (5x5 array)
     */
    public static int[][] getDG(TmMethod method) {
        switch (method) {
            case BRESLAUER_AUTO:
                return BRESLAUER_1986_DG;
            case SANTALUCIA_AUTO:
            case SANTALUCIA_2004:
                // The 2004 DG table holds the same values as the 1998 one, so picking either gives
                // identical results.
                return SANTALUCIA_1998_DG;
            default:
                return SANTALUCIA_1998_DG; // Default
        }
    }

    // ========== Utility methods ==========

    /**
     * Convert base character to parameter table index.
     * A=0, C=1, G=2, T=3, N=4
     *
     * @param base DNA base (A, C, G, T, or N)
     * @return Index (0-4)
     */
    public static int baseToIndex(char base) {
        // Case is folded, so 'g' and 'G' give the same index. Every other character, including X
        // and digits, maps to 4, so table lookups never go out of bounds.
        switch (Character.toUpperCase(base)) {
            case 'A': return 0;
            case 'C': return 1;
            case 'G': return 2;
            case 'T': return 3;
            default:
                // Treat other characters as N (index=4)
                return 4;
        }
    }

    /**
     * Get a single dinucleotide's DH parameter.
     *
     * @param base1   First base (5' side)
     * @param base2   Second base (3' side)
     * @param method  Tm calculation method
     * @return DH value
     */
    public static int getDinucleotideDH(char base1, char base2, TmMethod method) {
        int[][] dh = getDH(method);
        // Rows are the 5' base and columns the 3' base, so order matters. Under SANTALUCIA_AUTO,
        // GC reads dh[2][1] = 98 while CG reads dh[1][2] = 106.
        return dh[baseToIndex(base1)][baseToIndex(base2)];
    }

    /**
     * Get a single dinucleotide's DS parameter.
     *
     * @param base1   First base (5' side)
     * @param base2   Second base (3' side)
     * @param method  Tm calculation method
     * @return DS value
     */
    public static int getDinucleotideDS(char base1, char base2, TmMethod method) {
        int[][] ds = getDS(method);
        return ds[baseToIndex(base1)][baseToIndex(base2)];
    }

    /**
     * Get a single dinucleotide's DG parameter.
     *
     * @param base1   First base (5' side)
     * @param base2   Second base (3' side)
     * @param method  Tm calculation method
     * @return DG value
     */
    public static int getDinucleotideDG(char base1, char base2, TmMethod method) {
        int[][] dg = getDG(method);
        // For GC under either SantaLucia method, this returns dg[2][1] = 2240.
        return dg[baseToIndex(base1)][baseToIndex(base2)];
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ThermodynamicParameters() {
        // Throwing, rather than leaving the body empty, also blocks instantiation through
        // reflection.
        throw new AssertionError("ThermodynamicParameters is a utility class and should not be instantiated");
    }
}
