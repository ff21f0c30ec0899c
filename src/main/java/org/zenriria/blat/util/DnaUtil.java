package org.zenriria.blat.util;

/**
 * DNA utility functions for nucleotide lookup, packing, complementing, and scoring.
 * Uses static lookup tables initialized via {@link #init()} for efficient operations.
 */
public final class DnaUtil {

    // Nucleotide value constants for packed representation
    public static final int T_BASE_VAL = 0;
    /**
     * U shares T's value, so RNA and DNA pack and compare the same.
     */
    public static final int U_BASE_VAL = T_BASE_VAL;
    public static final int C_BASE_VAL = 1;
    public static final int A_BASE_VAL = 2;
    public static final int G_BASE_VAL = 3;
    public static final int N_BASE_VAL = 4;
    /**
     * This bit sits above the 0-4 base values, so masked values run from 8 (masked T) to 12
     * (masked N).
     */
    public static final int MASKED_BASE_BIT = 0x08;

    // Lookup tables
    private static final int[] ntVal = new int[256];       // Nt to value (0-3 for ACGTU, -1 for anything else)
    private static final int[] ntValNoN = new int[256];    // Nt to value (non-ACGTU maps to 0)
    private static final int[] ntValLower = new int[256];  // Lowercase only values
    private static final int[] ntValUpper = new int[256];  // Uppercase only values
    private static final int[] ntVal5 = new int[256];      // Values with N = 4
    private static final int[] ntValMasked = new int[256]; // Values with case masking bit
    private static final byte[] ntCompTable = new byte[256]; // Complement lookup table
    private static final byte[] ntChars = new byte[256];     // Valid nucleotide characters (lowercase)
    /**
     * The size of 13 covers N_BASE_VAL | MASKED_BASE_BIT = 12, the largest value any table
     * produces.
     */
    private static final byte[] valToNt = new byte[13];      // Value to nucleotide character
    private static boolean initialized = false;

    // Private constructor to prevent instantiation
    private DnaUtil() {
    }

    /**
     * Initialize all lookup tables. Must be called before using any other methods.
     * Thread-safe: will only initialize once even if called multiple times.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }

        // Initialize all arrays
        for (int i = 0; i < 256; ++i) {
            ntVal[i] = -1;
            ntValLower[i] = -1;
            ntValUpper[i] = -1;
            // Every non-base byte reads as 0, the same as T, so packing can't tell N or junk from
            // T.
            ntValNoN[i] = 0;
            // Whitespace and digits get -1 so callers can skip them; every other byte becomes N
            // (4), or masked N (12) if lowercase.
            if (!Character.isWhitespace(i) && !Character.isDigit(i)) {
                ntVal5[i] = N_BASE_VAL;
                ntValMasked[i] = Character.isLowerCase(i) ? (N_BASE_VAL | MASKED_BASE_BIT) : N_BASE_VAL;
            } else {
                ntVal5[i] = -1;
                ntValMasked[i] = -1;
            }
        }

        // T/U bases
        ntVal['T'] = ntVal['t'] = T_BASE_VAL;
        ntVal['U'] = ntVal['u'] = T_BASE_VAL;
        ntVal['C'] = ntVal['c'] = C_BASE_VAL;
        ntVal['A'] = ntVal['a'] = A_BASE_VAL;
        ntVal['G'] = ntVal['g'] = G_BASE_VAL;

        ntValLower['t'] = ntValLower['u'] = T_BASE_VAL;
        ntValLower['c'] = C_BASE_VAL;
        ntValLower['a'] = A_BASE_VAL;
        ntValLower['g'] = G_BASE_VAL;

        ntValUpper['T'] = ntValUpper['U'] = T_BASE_VAL;
        ntValUpper['C'] = C_BASE_VAL;
        ntValUpper['A'] = A_BASE_VAL;
        ntValUpper['G'] = G_BASE_VAL;

        // Values where other characters map to N
        ntVal5['T'] = ntVal5['t'] = T_BASE_VAL;
        ntVal5['U'] = ntVal5['u'] = T_BASE_VAL;
        ntVal5['C'] = ntVal5['c'] = C_BASE_VAL;
        ntVal5['A'] = ntVal5['a'] = A_BASE_VAL;
        ntVal5['G'] = ntVal5['g'] = G_BASE_VAL;

        // Values without N (other characters stay 0)
        ntValNoN['T'] = ntValNoN['t'] = T_BASE_VAL;
        ntValNoN['U'] = ntValNoN['u'] = T_BASE_VAL;
        ntValNoN['C'] = ntValNoN['c'] = C_BASE_VAL;
        ntValNoN['A'] = ntValNoN['a'] = A_BASE_VAL;
        ntValNoN['G'] = ntValNoN['g'] = G_BASE_VAL;

        // Masked values (includes case bit)
        ntValMasked['T'] = ntValMasked['U'] = T_BASE_VAL;
        ntValMasked['C'] = C_BASE_VAL;
        ntValMasked['A'] = A_BASE_VAL;
        ntValMasked['G'] = G_BASE_VAL;
        ntValMasked['t'] = ntValMasked['u'] = T_BASE_VAL | MASKED_BASE_BIT;
        ntValMasked['c'] = C_BASE_VAL | MASKED_BASE_BIT;
        ntValMasked['a'] = A_BASE_VAL | MASKED_BASE_BIT;
        ntValMasked['g'] = G_BASE_VAL | MASKED_BASE_BIT;

        // Value to nucleotide
        valToNt[T_BASE_VAL] = valToNt[8] = 't';
        valToNt[C_BASE_VAL] = valToNt[C_BASE_VAL | MASKED_BASE_BIT] = 'c';
        valToNt[A_BASE_VAL] = valToNt[A_BASE_VAL | MASKED_BASE_BIT] = 'a';
        valToNt[G_BASE_VAL] = valToNt[G_BASE_VAL | MASKED_BASE_BIT] = 'g';
        valToNt[N_BASE_VAL] = valToNt[N_BASE_VAL | MASKED_BASE_BIT] = 'n';

        // Valid nucleotide characters (lowercase)
        ntChars['A'] = ntChars['a'] = 'a';
        ntChars['C'] = ntChars['c'] = 'c';
        ntChars['G'] = ntChars['g'] = 'g';
        ntChars['T'] = ntChars['t'] = 't';
        ntChars['N'] = ntChars['n'] = 'n';
        ntChars['U'] = ntChars['u'] = 'u';
        ntChars['-'] = 'n'; // Gap

        // Complement table
        ntCompTable[' '] = ' ';          // Space
        ntCompTable['-'] = '-';          // Dash
        ntCompTable['='] = '=';          // Equal sign
        ntCompTable['a'] = 't';
        ntCompTable['c'] = 'g';
        ntCompTable['g'] = 'c';
        ntCompTable['t'] = 'a';
        ntCompTable['u'] = 'a';
        ntCompTable['n'] = 'n';
        ntCompTable['.'] = '.';          // Dot
        ntCompTable['A'] = 'T';
        ntCompTable['C'] = 'G';
        ntCompTable['G'] = 'C';
        ntCompTable['T'] = 'A';
        ntCompTable['U'] = 'A';
        ntCompTable['N'] = 'N';
        ntCompTable['R'] = 'Y'; // Purine -> Pyrimidine
        ntCompTable['Y'] = 'R'; // Pyrimidine -> Purine
        ntCompTable['M'] = 'K'; // Amino
        ntCompTable['K'] = 'M'; // Keto
        ntCompTable['S'] = 'S'; // Strong
        ntCompTable['W'] = 'W'; // Weak
        ntCompTable['V'] = 'B'; // Degenerates
        ntCompTable['H'] = 'D';
        ntCompTable['D'] = 'H';
        ntCompTable['B'] = 'V';
        ntCompTable['X'] = 'N';
        ntCompTable['r'] = 'y'; // lowercase versions
        ntCompTable['y'] = 'r';
        ntCompTable['s'] = 's';
        ntCompTable['w'] = 'w';
        ntCompTable['m'] = 'k';
        ntCompTable['k'] = 'm';
        ntCompTable['v'] = 'b';
        ntCompTable['h'] = 'd';
        ntCompTable['d'] = 'h';
        ntCompTable['b'] = 'v';
        ntCompTable['x'] = 'n';
        // Brackets swap so that pairs still open before they close after reverse-complementing.
        ntCompTable['('] = ')';
        ntCompTable[')'] = '(';

        initialized = true;
    }

    // ========== Nucleotide value lookups ==========

    /**
     * Converts a nucleotide base to a numerical value (0=T/U, 1=C, 2=A, 3=G).
     *
     * @param nt nucleotide base (ACGTU)
     * @return value (0-3) or invalid (-1)
     */
    public static int getNtVal(byte nt) {
        // Masking with 0xFF turns the signed byte into an index from 0 to 255, so bytes from 0x80
        // up don't give a negative index.
        return ntVal[nt & 0xFF];
    }

    /**
     * Converts a nucleotide base to a numerical value, with N returning 0.
     *
     * @param nt nucleotide base
     * @return value (0-3)
     */
    public static int getNtValNoN(byte nt) {
        return ntValNoN[nt & 0xFF];
    }

    /**
     * Converts a nucleotide base to a numerical value including N = 4.
     *
     * @param nt nucleotide base
     * @return value (0-4) or invalid (-1)
     */
    public static int getNtVal5(byte nt) {
        return ntVal5[nt & 0xFF];
    }

    /**
     * Converts a numerical value to its nucleotide character (lowercase).
     *
     * @param val value (0-4 or with masked bit)
     * @return nucleotide character
     */
    public static byte getValToNt(int val) {
        // The value is used unmasked and must lie in 0..12. Indexes 5 to 7 return 0, and a -1 from
        // getNtVal throws ArrayIndexOutOfBoundsException.
        return valToNt[val];
    }

    /**
     * Converts a character to its valid nucleotide character (lowercase) or 0 for invalid.
     *
     * @param c character to convert
     * @return nucleotide character
     */
    public static byte getNtChar(byte c) {
        return ntChars[c & 0xFF];
    }

    // ========== Complement operations ==========

    /**
     * In-place complement of nucleotides.
     *
     * @param dna nucleotide data
     * @param size length to complement
     */
    public static void complement(byte[] dna, int size) {
        for (int i = 0; i < size; ++i) {
            dna[i] = ntCompTable[dna[i] & 0xFF];
        }
    }

    /**
     * In-place reverse and complement of nucleotides.
     *
     * @param dna nucleotide data
     * @param size length to reverse/complement
     */
    public static void reverseComplement(byte[] dna, int size) {
        // Swapping first and complementing after gives the same result as the other order, because
        // complement works byte by byte. With an odd size the middle byte is only complemented.
        int i = 0;
        int j = size - 1;
        while (i < j) {
            byte temp = dna[i];
            dna[i++] = dna[j];
            dna[j--] = temp;
        }
        complement(dna, size);
    }

    // ========== Packing/unpacking ==========

    /**
     * Packs 16 nucleotides into 32 bits (2 bits each, no N support).
     *
     * @param dna nucleotide data
     * @param offset starting offset
     * @return packed 32-bit word
     */
    public static int packDna16(byte[] dna, int offset) {
        // The first base ends up in the highest bits. Bits shifted past 32 are dropped, and the
        // result can be negative.
        int out = 0;
        for (int i = 0; i < 16; ++i) {
            int bVal = getNtValNoN(dna[offset + i]);
            out = (out << 2) + bVal;
        }
        return out;
    }

    /**
     * Packs 8 nucleotides into 16 bits (2 bits each, no N support).
     *
     * @param dna nucleotide data
     * @param offset starting offset
     * @return packed 16-bit word
     */
    public static short packDna8(byte[] dna, int offset) {
        short out = 0;
        for (int i = 0; i < 8; ++i) {
            int bVal = getNtValNoN(dna[offset + i]);
            // The cast on each step keeps only the low 16 bits, so sign extension from a negative
            // short never reaches the result.
            out = (short) ((out << 2) + bVal);
        }
        return out;
    }

    /**
     * Packs 4 nucleotides into 8 bits (2 bits each, no N support).
     *
     * @param dna nucleotide data
     * @param offset starting offset
     * @return packed 8-bit word
     */
    public static byte packDna4(byte[] dna, int offset) {
        // For "ACGT": A=2, C=1, G=3, T=0 gives 10 01 11 00 = 0x9C, which is -100 as a byte.
        byte out = 0;
        for (int i = 0; i < 4; ++i) {
            int bVal = getNtValNoN(dna[offset + i]);
            out = (byte) ((out << 2) + bVal);
        }
        return out;
    }

    // ========== Scoring ==========

    /**
     * Scores two nucleotides against each other. Lowercase n's score 0.
     *
     * @param aa first nucleotide
     * @param bb second nucleotide
     * @return 1 for match, -1 for mismatch, 0 for n
     */
    public static int dnaScore2(byte aa, byte bb) {
        // Only lowercase 'n' is neutral here. 'N' compares literally, and case matters, so 'a'
        // against 'A' scores -1.
        if (aa == 'n' || bb == 'n') {
            return 0;
        }
        return aa == bb ? 1 : -1;
    }

    /**
     * Scores an aligned sequence match. N's match anything.
     *
     * @param aSeq first sequence
     * @param aOffset offset in first sequence
     * @param bSeq second sequence
     * @param bOffset offset in second sequence
     * @param size number of bases to compare
     * @return score (+1 match, -1 mismatch, 0 for N)
     */
    public static int dnaScoreMatch(byte[] aSeq, int aOffset, byte[] bSeq, int bOffset, int size) {
        int score = 0;
        for (int i = 0; i < size; ++i) {
            byte aa = aSeq[aOffset + i];
            byte bb = bSeq[bOffset + i];
            // N in either case, on either side, is skipped. Other bases compare case-sensitively,
            // so the result lies between -size and size.
            if (aa == 'n' || aa == 'N' || bb == 'n' || bb == 'N') {
                continue;
            }
            if (aa == bb) {
                ++score;
            } else {
                --score;
            }
        }
        return score;
    }

    // ========== RNA/DNA conversion ==========

    /**
     * Converts nucleotides to RNA (t to u).
     *
     * @param dna nucleotide data
     * @param size length to convert
     */
    public static void toRna(byte[] dna, int size) {
        for (int i = 0; i < size; ++i) {
            // Only t/T change, and case is kept.
            if (dna[i] == 't') {
                dna[i] = 'u';
            } else if (dna[i] == 'T') {
                dna[i] = 'U';
            }
        }
    }

    /**
     * Converts nucleotides to DNA (u to t).
     *
     * @param dna nucleotide data
     * @param size length to convert
     */
    public static void toDna(byte[] dna, int size) {
        for (int i = 0; i < size; ++i) {
            if (dna[i] == 'u') {
                dna[i] = 't';
            } else if (dna[i] == 'U') {
                dna[i] = 'T';
            }
        }
    }

    // ========== Validation ==========

    /**
     * Checks if character is a valid DNA base.
     *
     * @param c character to check
     * @return true if valid DNA base (ACGTUN) or '-'
     */
    public static boolean isDnaBase(byte c) {
        // '-' and N also count, because ntChars gives them a nonzero value.
        return ntChars[c & 0xFF] != 0;
    }

    /**
     * Checks if at least 90% of characters are valid DNA bases.
     *
     * @param poly data to check
     * @param size length to check
     * @return true if at least 90% valid DNA
     */
    public static boolean isDna(byte[] poly, int size) {
        int dnaCount = 0;
        for (int i = 0; i < size; ++i) {
            byte c = poly[i];
            // Unlike isDnaBase, N and '-' are not counted here.
            if (c == 'a' || c == 'A' || c == 'c' || c == 'C' ||
                c == 'g' || c == 'G' || c == 't' || c == 'T' ||
                c == 'u' || c == 'U') {
                ++dnaCount;
            }
        }
        // Integer math means no rounding: size 10 needs 9 bases, size 11 needs 10 (100 >= 99).
        // Size 0 returns true.
        return dnaCount * 10 >= size * 9;
    }

    // ========== Coordinate helpers ==========

    /**
     * Converts an offset to the corresponding offset on the other strand.
     *
     * @param offset offset
     * @param arraySize size
     * @return reverse offset
     */
    public static int reverseOffset(int offset, int arraySize) {
        // For example, offset 0 in an array of 10 maps to 9.
        return arraySize - 1 - offset;
    }

    /**
     * Converts a start/end range to the corresponding range on the other strand.
     *
     * @param start start
     * @param end end
     * @param size size
     * @return array with reversed range
     */
    public static int[] reverseRange(int start, int end, int size) {
        // The end is treated as exclusive, so there is no -1. For example, [2,5) in size 10
        // becomes [5,8).
        return new int[]{size - end, size - start};
    }
}
