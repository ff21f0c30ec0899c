package org.qualetec.dpal;

/**
 * Provides scoring matrices for Dpal alignment operations.
 * 
 * This class contains pre-defined scoring matrices for biological sequence alignment,
 * particularly for DNA/RNA sequences.
 * 
 */
public class DpalScoringMatrix {
    
    
    // Scoring constants for DNA pairs
    private static final int MATT = 200;     // Match A-A, Match T-T
    /**
     * These are compile-time constants, so they are already set when DEFAULT_NT_MATRIX is built by
     * a static initializer.
     */
    private static final int MCGG = 300;     // Match C-C, G-G
    
    // Nucleotide bases
    private static final char A = 'A';
    private static final char T = 'T';
    private static final char C = 'C';
    private static final char G = 'G';
    /**
     * N is compared against uppercased characters in createCustomMatrix, so lowercase 'n' is
     * handled too.
     */
    private static final char N = 'N';  // Ambiguous nucleotide
    
    /**
     * The default scoring matrix for DNA.
     * 
     * - G-G and C-C matches: 300 points
     * - A-A and T-T matches: 200 points
     * - Mismatches: -50 points
     * - Ambiguous (N): -50 points
     * 
     * The matrix is indexed using ASCII character codes.
     */
    public static final int[][] DEFAULT_NT_MATRIX = createDefaultNtMatrix();
    
    /**
     * A simple scoring matrix for general DNA alignment.
     * 
     * Match score: +5
     * Mismatch score: -4
     */
    public static final int[][] SIMPLE_MATRIX = createSimpleMatrix(5, -4);
    
    /**
     * DPAL matrix with symmetric match and mismatch scores.
     * 
     * Match score: +100
     * Mismatch score: -100
     */
    public static final int[][] NTDPAL_MATRIX = createSimpleMatrix(100, -100);
    
    /**
     * Creates the default scoring matrix for nucleotides.
     * 
     * The matrix is sparse (256x256) but symmetric, with scores defined for
     * valid DNA nucleotides. Invalid character combinations are set to
     * Integer.MIN_VALUE to catch errors during alignment.
     * 
     * @return The default nucleotide scoring matrix
     */
    private static int[][] createDefaultNtMatrix() {
        // Create 256x256 matrix (for extended ASCII)
        int[][] matrix = new int[256][256];
        
        // Initialize all entries to MIN_VALUE (invalid)
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                // MIN_VALUE marks an undefined pair. Test for it before adding it to a score,
                // because int addition of a negative value would wrap around to a large positive
                // number.
                matrix[i][j] = Integer.MIN_VALUE;
            }
        }
        
        // Valid nucleotide characters (uppercase)
        char[] validBases = {A, C, G, T, N};
        
        // Populate scores for all pairs
        for (char i : validBases) {
            for (char j : validBases) {
                // The N check comes first, so N-N scores -50, not a match.
                if (i == N || j == N) {
                    // Ambiguous nucleotide always mismatches with -50
                    matrix[i][j] = -50;
                } else if (i == j) {
                    // Matching pairs
                    if (i == C || i == G) {
                        // G-C: most stable (3 hydrogen bonds)
                        matrix[i][j] = MCGG;  // 300
                    } else {
                        // A-T: less stable (2 hydrogen bonds)
                        matrix[i][j] = MATT;  // 200
                    }
                } else {
                    // Mismatches
                    matrix[i][j] = -50;
                }
            }
        }
        
        return matrix;
    }
    
    /**
     * Creates a simple scoring matrix with specified match and mismatch scores.
     * 
     * This matrix uses the same scores for all matches and all mismatches.
     * 
     * @param match The score for matching nucleotides
     * @param mismatch The score for mismatched nucleotides
     * @return A scoring matrix with the specified parameters
     */
    public static int[][] createSimpleMatrix(int match, int mismatch) {
        // Create 256x256 matrix
        int[][] matrix = new int[256][256];
        
        // Initialize all to invalid
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                matrix[i][j] = Integer.MIN_VALUE;
            }
        }
        
        // Valid bases (uppercase and lowercase)
        char[] bases = {'A', 'C', 'G', 'T', 'a', 'c', 'g', 't'};
        
        // All 8 x 8 = 64 pairs are filled. Case is ignored, so createSimpleMatrix(5, -4) gives
        // 'a','A' = 5 and 'A','c' = -4; N pairs stay MIN_VALUE.
        for (char i : bases) {
            for (char j : bases) {
                if (Character.toUpperCase(i) == Character.toUpperCase(j)) {
                    matrix[i][j] = match;
                } else {
                    matrix[i][j] = mismatch;
                }
            }
        }
        
        return matrix;
    }
    
    /**
     * Creates a scoring matrix with custom match, mismatch and ambiguity scores.
     * 
     * @param matchGC Score for G-G and C-C matches
     * @param matchAT Score for A-A and T-T matches
     * @param mismatch Score for mismatched pairs
     * @param ambiguous Score for alignments involving N
     * @return A customized scoring matrix
     */
    public static int[][] createCustomMatrix(int matchGC, int matchAT, 
                                            int mismatch, int ambiguous) {
        int[][] matrix = new int[256][256];
        
        // Initialize all to invalid
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                matrix[i][j] = Integer.MIN_VALUE;
            }
        }
        
        // Set matches, mismatches and ambiguous pairs (case-insensitive)
        char[] validBases = {'A', 'C', 'G', 'T', 'N', 'a', 'c', 'g', 't', 'n'};
        // All 10 x 10 = 100 pairs are filled, and the ambiguity check precedes the match check, so
        // 'n','N' scores ambiguous.
        for (char i : validBases) {
            for (char j : validBases) {
                char upperI = Character.toUpperCase(i);
                char upperJ = Character.toUpperCase(j);
                
                if (upperI == N || upperJ == N) {
                    matrix[i][j] = ambiguous;
                } else if (upperI == upperJ) {
                    // Exact match
                    if (upperI == G || upperI == C) {
                        matrix[i][j] = matchGC;
                    } else {
                        matrix[i][j] = matchAT;
                    }
                } else {
                    // Mismatch
                    matrix[i][j] = mismatch;
                }
            }
        }
        
        return matrix;
    }
    
    /**
     * Copies a scoring matrix to avoid modifying the original.
     * 
     * @param source The matrix to copy
     * @return A deep copy of the matrix
     */
    public static int[][] copyMatrix(int[][] source) {
        // A null source gives null rather than an exception.
        if (source == null) {
            return null;
        }
        
        // This assumes a 256 x 256 source; a shorter row makes System.arraycopy throw
        // IndexOutOfBoundsException, so call validateMatrix first. Use a copy before altering the
        // shared public matrices.
        int[][] copy = new int[256][256];
        for (int i = 0; i < 256; i++) {
            System.arraycopy(source[i], 0, copy[i], 0, 256);
        }
        
        return copy;
    }
    
    /**
     * Validates a scoring matrix to ensure it's properly formed.
     * 
     * Checks:
     * - Matrix is 256x256
     * - No null rows
     * 
     * @param matrix The matrix to validate
     * @return true if the matrix is valid, false otherwise
     */
    public static boolean validateMatrix(int[][] matrix) {
        if (matrix == null) {
            return false;
        }
        
        if (matrix.length != 256) {
            return false;
        }
        
        // Only the shape is checked; entry values, including MIN_VALUE, are not inspected.
        for (int i = 0; i < 256; i++) {
            if (matrix[i] == null || matrix[i].length != 256) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Gets the score for a specific base pair from a matrix.
     * 
     * @param matrix The scoring matrix
     * @param base1 First base
     * @param base2 Second base
     * @return The score, or Integer.MIN_VALUE if invalid
     */
    public static int getScore(int[][] matrix, char base1, char base2) {
        if (matrix == null) {
            return Integer.MIN_VALUE;
        }
        
        // Character codes used as array indices
        int idx1 = (int) base1;
        int idx2 = (int) base2;
        
        // Characters above 255 fall outside the table and report MIN_VALUE, the same as an
        // undefined pair.
        if (idx1 < 0 || idx1 >= 256 || idx2 < 0 || idx2 >= 256) {
            return Integer.MIN_VALUE;
        }
        
        // This assumes each row has at least idx2 + 1 entries; a non-square matrix can throw here.
        return matrix[idx1][idx2];
    }
    
    /**
     * Prints a scoring matrix in a human-readable format.
     * 
     * Useful for debugging and verification.
     * 
     * @param matrix The matrix to print
     * @param bases The bases to include in the output
     */
    public static void printMatrix(int[][] matrix, String bases) {
        if (matrix == null || bases == null) {
            System.out.println("Invalid matrix or bases");
            return;
        }
        
        System.out.print("   ");
        for (int i = 0; i < bases.length(); i++) {
            System.out.printf("%5c", bases.charAt(i));
        }
        System.out.println();
        
        for (int i = 0; i < bases.length(); i++) {
            char base1 = bases.charAt(i);
            System.out.printf("%c  ", base1);
            for (int j = 0; j < bases.length(); j++) {
                char base2 = bases.charAt(j);
                int score = getScore(matrix, base1, base2);
                // Undefined pairs print as '-' padded to the same five-character width as the
                // scores.
                if (score == Integer.MIN_VALUE) {
                    System.out.print("  -  ");
                } else {
                    System.out.printf("%5d", score);
                }
            }
            System.out.println();
        }
    }
    
    /**
     * Private constructor to prevent instantiation.
     * This is a utility class with only static members.
     */
    private DpalScoringMatrix() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("DpalScoringMatrix should not be instantiated");
    }
}
