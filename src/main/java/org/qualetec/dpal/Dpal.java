package org.qualetec.dpal;

/**
 * Main Dynamic Programming Algorithms Library (Dpal) class for Java translation.
 * <p>
 * This class provides the main entry point for sequence alignment operations.
 * <p>
 * The class uses static methods for all alignment operations.
 * </p>
 * 
 * @see DpalArgs
 * @see DpalResults
 */
public class Dpal {

    /**
     * Performs sequence alignment with the given sequences and arguments.
     * <p>
     * This is the main alignment function that takes two sequences and alignment
     * parameters, returning the alignment results including score and path.
     * </p>
     * 
     * @param seq1 the first sequence
     * @param seq2 the second sequence
     * @param args the alignment arguments
     * @return alignment results or error information
     */
    public static DpalResults align(String seq1, String seq2, DpalArgs args) {
        return align(seq1, seq2, args, false);
    }

    /**
     * Performs sequence alignment with debug mode option.
     * 
     * @param seq1 the first sequence
     * @param seq2 the second sequence  
     * @param args the alignment arguments
     * @param debugMode debug flag (currently unused)
     * @return alignment results or error information
     */
    public static DpalResults align(String seq1, String seq2, DpalArgs args, boolean debugMode) {
        // Successful results, including both empty-sequence cases, are built on this object. Every
        // error path returns a separate object from createError instead.
        DpalResults result = new DpalResults();


        // Validate input parameters
        if (seq1 == null) {
            return DpalResults.createError("NULL first sequence");
        }
        if (seq2 == null) {
            return DpalResults.createError("NULL second sequence");
        }
        if (args == null) {
            return DpalResults.createError("NULL arguments");
        }
        if (!args.isValid()) {
            return DpalResults.createError("Illegal flag");
        }

        // Check for illegal characters if enabled
        if (args.isCheckChars()) {
            // The character check runs before the alignment indexes the matrix by character
            // values. With checkChars off, callers must ensure every character is a usable row and
            // column index.
            char illegalChar = findIllegalChar(seq1, args.getScoringMatrix());
            if (illegalChar != '\0') {
                return DpalResults.createError("Illegal character in sequence 1: " + illegalChar);
            }
            illegalChar = findIllegalChar(seq2, args.getScoringMatrix());
            if (illegalChar != '\0') {
                return DpalResults.createError("Illegal character in sequence 2: " + illegalChar);
            }
        }

        int xlen = seq1.length();
        int ylen = seq2.length();

        // Handle empty sequences
        if (xlen == 0) {
            // An empty sequence is not an error. The result keeps score 0, and the length limit is
            // never checked.
            result.setMsg("Empty first sequence");
            result.setScore(0.0);
            return result;
        }
        if (ylen == 0) {
            result.setMsg("Empty second sequence");
            result.setScore(0.0);
            return result;
        }

        // Only the generic alignment is implemented; longer sequences
        // are rejected unless forced
        if (xlen > DpalConstants.DPAL_MAX_ALIGN || ylen > DpalConstants.DPAL_MAX_ALIGN) {
            // forceLongGeneric lifts the DPAL_MAX_ALIGN (1600) limit on either side. Memory then
            // grows with xlen * ylen, because dpalGeneric keeps full score and predecessor tables.
            if (!args.isForceLongGeneric()) {
                return DpalResults.createError(
                    String.format("Sequence too long (max %d): seq1=%d, seq2=%d", 
                        DpalConstants.DPAL_MAX_ALIGN, xlen, ylen));
            }
        }

        // Perform the alignment using generic algorithm
        return dpalGeneric(seq1, seq2, xlen, ylen, args, result);
    }

    /**
     * Generic alignment implementation.
     */
    private static DpalResults dpalGeneric(String seq1, String seq2, int xlen, int ylen,
                                         DpalArgs args, DpalResults result) {
        // Allocate matrices
        int[][] S = new int[xlen][ylen];
        // S[i][j] is the best score of an alignment whose last pair is seq1[i] with seq2[j].
        // P[i][j] holds the previous pair's coordinates for traceback. At 1600 x 1600 that is
        // 2,560,000 ints in S and twice as many in P.
        int[][][] P = new int[xlen][ylen][2];

        // Get parameters from args
        int gap = args.getGap();
        int gapl = args.getGapl();
        int maxGap = args.getMaxGap();
        int[][] ssm = args.getScoringMatrix();
        if (ssm == null) {
            // This falls back to the same matrix findIllegalChar uses, so checking and scoring
            // agree.
            ssm = DpalScoringMatrix.DEFAULT_NT_MATRIX;
        }
        int flag = args.getFlag();

        // Variables to update when a better alignment is found
        int I1 = -1, J = -1;
        // smax starts at the lowest int, so in local mode the first cell always replaces it.
        int smax = DpalConstants.DPAL_ERROR_SCORE;

        // Initialize first row
        for (int i = 0; i < xlen; i++) {
            // This loop fills column 0 (S[i][0]). Each cell pairs seq1[i] with seq2[0] and has no
            // predecessor. Local modes clamp negative scores to 0 so an alignment may start
            // anywhere.
            int score = ssm[seq1.charAt(i)][seq2.charAt(0)];

            if (flag == DpalConstants.DPAL_LOCAL) {
                if (score < 0) {
                    score = 0;
                }
                if (score > smax) {
                    smax = score;
                    I1 = i;
                    J = 0;
                }
            } else if (flag == DpalConstants.DPAL_LOCAL_END && score < 0) {
                score = 0;
            }
            S[i][0] = score;
        }

        if (flag != DpalConstants.DPAL_LOCAL) {
            // Non-local modes first take the cell that ends seq1 against seq2[0]. Any later
            // candidate scoring at least as high replaces it.
            smax = S[xlen - 1][0];
            I1 = xlen - 1;
            J = 0;
        }

        // Initialize first column
        for (int j = 0; j < ylen; j++) {
            // This loop fills row 0 (S[0][j]). S[0][0] is written again with the same value.
            int score = ssm[seq1.charAt(0)][seq2.charAt(j)];

            if (flag == DpalConstants.DPAL_LOCAL) {
                if (score < 0) {
                    score = 0;
                }
                if (score > smax) {
                    smax = score;
                    I1 = 0;
                    J = j;
                }
            } else if (flag == DpalConstants.DPAL_LOCAL_END && score < 0) {
                score = 0;
            }
            S[0][j] = score;
        }

        // Global mode may also end on the last character of seq2, so the last cell of row 0
        // competes too.
        if (flag == DpalConstants.DPAL_GLOBAL && S[0][ylen - 1] > smax) {
            smax = S[0][ylen - 1];
            I1 = 0;
            J = ylen - 1;
        }

        // Main dynamic programming loop
        for (int i = 1; i < xlen; i++) {
            for (int j = 1; j < ylen; j++) {
                int score;
                final int a = S[i - 1][j - 1];
                int b = DpalConstants.DPAL_ERROR_SCORE;
                int c = DpalConstants.DPAL_ERROR_SCORE;
                int i0 = -1, j0 = -1;

                // b skips characters of seq1 (coming from row i-k) and c skips characters of seq2
                // (from column j-k); k = 2 is a one-character gap. With maxGap 0 neither branch
                // runs, b and c stay DPAL_ERROR_SCORE, and only diagonal steps are possible.
                if (maxGap == 1) {
                    if (i > 1) {
                        b = S[i - 2][j - 1] + gap;
                        i0 = i - 2;
                    }
                    if (j > 1) {
                        c = S[i - 1][j - 2] + gap;
                        j0 = j - 2;
                    }
                } else if (maxGap > 1 || maxGap == -1) {
                    // maxGap == -1 means gap length is not limited
                    int max = DpalConstants.DPAL_ERROR_SCORE;
                    // Gap reach is capped at maxGap + 1 rows and never passes row 0. With maxGap
                    // -1 all i earlier rows are tried.
                    int mg = (maxGap + 1 <= i && maxGap >= 0) ? maxGap + 1 : i;

                    for (int k = 2; k <= mg; k++) {
                        // A gap of k-1 characters costs gap + (k-2) * gapl. With gap = gapl =
                        // -100, k = 4 skips 3 characters for -300.
                        int gapScore = S[i - k][j - 1] + gap + gapl * (k - 2);
                        if (gapScore > max) {
                            max = gapScore;
                            i0 = i - k;
                        }
                    }
                    b = max;

                    max = DpalConstants.DPAL_ERROR_SCORE;
                    mg = (maxGap + 1 <= j && maxGap >= 0) ? maxGap + 1 : j;

                    for (int k = 2; k <= mg; k++) {
                        int gapScore = S[i - 1][j - k] + gap + gapl * (k - 2);
                        if (gapScore > max) {
                            max = gapScore;
                            j0 = j - k;
                        }
                    }
                    c = max;
                }

                // Choose the best score
                if (a >= b && a >= c) {
                    score = a + ssm[seq1.charAt(i)][seq2.charAt(j)];
                    P[i][j][0] = i - 1;
                    P[i][j][1] = j - 1;
                } else if (b > a && b >= c) {
                    score = b + ssm[seq1.charAt(i)][seq2.charAt(j)];
                    P[i][j][0] = i0;
                    P[i][j][1] = j - 1;
                } else {
                    score = c + ssm[seq1.charAt(i)][seq2.charAt(j)];
                    P[i][j][0] = i - 1;
                    P[i][j][1] = j0;
                }

                // Update maximum
                if (score >= smax) {
                    boolean isCandidate = false;
                    
                    if (flag == DpalConstants.DPAL_LOCAL) {
                        isCandidate = true;
                    } else if (flag == DpalConstants.DPAL_GLOBAL_END && i == xlen - 1) {
                        isCandidate = true;
                    } else if (flag == DpalConstants.DPAL_LOCAL_END && i == xlen - 1) {
                        isCandidate = true;
                    } else if (flag == DpalConstants.DPAL_GLOBAL && (i == xlen - 1 || j == ylen - 1)) {
                        isCandidate = true;
                    }
                    
                    if (isCandidate) {
                        smax = score;
                        I1 = i;
                        J = j;
                    }
                }

                // Clamping after the maximum update lets local alignments restart from zero in
                // later cells.
                if (score < 0 && (flag == DpalConstants.DPAL_LOCAL || flag == DpalConstants.DPAL_LOCAL_END)) {
                    score = 0;
                }

                S[i][j] = score;
            }
        }

        // Check if local alignment is valid
        if (flag == DpalConstants.DPAL_LOCAL || flag == DpalConstants.DPAL_LOCAL_END) {
            // A local best of 0 or less means nothing aligned, so the result gets score 0 and an
            // empty path without traceback.
            if (S[I1][J] <= 0) {
                result.setScore(0.0);
                result.setPathLength(0);
                result.setAlignEnd1(I1);
                result.setAlignEnd2(J);
                return result;
            }
        }

        result.setScore(smax);
        result.setAlignEnd1(I1);
        result.setAlignEnd2(J);

        // Trace back the alignment
        if (I1 >= 0 && J >= 0) {
            traceback(S, P, I1, J, flag, result);
        } else {
            result.setPathLength(0);
        }

        return result;
    }

    /**
     * Traceback function to recover the alignment path.
     */
    private static void traceback(int[][] S, int[][][] P, int I1, int J, int flag, DpalResults result) {
        // The path is written backwards from slot max(I1, J) + 1 toward slot 0, so the result's
        // path must hold at least max(I1, J) + 2 rows. Each step lowers both coordinates by at
        // least one, so k never drops below 1.
        int[][] path = result.getPath();
        int k = (I1 > J) ? I1 + 1 : J + 1;
        final int saved_k = k;

        path[k][0] = I1;
        path[k][1] = J;

        // The loop stops once either coordinate reaches 0, because row 0 and column 0 cells have
        // no predecessor.
        for (; path[k][0] != 0 && path[k][1] != 0; k--) {
            int curr_i = path[k][0];
            int curr_j = path[k][1];
            
            if ((flag == DpalConstants.DPAL_LOCAL || flag == DpalConstants.DPAL_LOCAL_END) && 
                S[curr_i][curr_j] == 0) {
                // In local modes a zero cell is where the alignment restarted. k++ drops that
                // cell, so the path begins at the first positive cell.
                k++;
                break;
            }
            
            path[k - 1][0] = P[curr_i][curr_j][0];
            path[k - 1][1] = P[curr_i][curr_j][1];
        }

        if (k > 0) {
            // This shifts slots k..saved_k down to start at 0. Example: end (3,1) starts in slot
            // 4, its predecessor lies in column 0, and the loop stops at k = 3. Slots 3 and 4 then
            // move to 0 and 1, giving a path length of 2.
            for (int i = 0; i <= saved_k - k; i++) {
                path[i][0] = path[i + k][0];
                path[i][1] = path[i + k][1];
            }
        }

        result.setPathLength(saved_k - k + 1);
    }

    /**
     * Finds illegal characters in the sequence based on the scoring matrix.
     * 
     * @param seq the sequence to check
     * @param matrix the scoring matrix to use for validation
     * @return the first illegal character found, or '\0' if all characters are legal
     */
    private static char findIllegalChar(String seq, int[][] matrix) {
        if (matrix == null) {
            matrix = DpalScoringMatrix.DEFAULT_NT_MATRIX;
        }
        
        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            // c >= 256 is tested first, so such characters are rejected without indexing the
            // matrix. A character is legal when its own diagonal entry is not DPAL_ERROR_SCORE.
            if (c >= 256 || matrix[c][c] == DpalConstants.DPAL_ERROR_SCORE) {
                return c;
            }
        }
        return '\0';
    }

    /**
     * Convenience method for local alignment with default scoring parameters.
     * 
     * @param seq1 first sequence
     * @param seq2 second sequence  
     * @param gap gap penalty (should be negative)
     * @return alignment results
     */
    public static DpalResults localAlign(String seq1, String seq2, int gap) {
        // Opening and extension both use gap, with unlimited gap length and the default matrix.
        DpalArgs args = DpalArgs.createLocal(gap);
        return align(seq1, seq2, args);
    }

    /**
     * Convenience method for global alignment with default scoring parameters.
     * 
     * @param seq1 first sequence
     * @param seq2 second sequence
     * @param gap gap opening penalty (should be negative)
     * @param gapl gap extension penalty (should be negative)
     * @return alignment results
     */
    public static DpalResults globalAlign(String seq1, String seq2, int gap, int gapl) {
        DpalArgs args = DpalArgs.createGlobal(gap, gapl);
        return align(seq1, seq2, args);
    }
}
