package org.qualetec.algorithms.thal;

import java.util.Arrays;
import java.util.Stack;

/**
 * ThermalAlignment provides thermodynamic alignment calculations for nucleic
 * acid structures including hairpins and dimers. This class implements the
 * Thermal Alignment dynamic programming algorithms.
 */
public class ThermalAlignment {

	private final ThermalParameters params;

	// Physical constants
	private static final double R = 1.9872; // Universal gas constant (cal/K/mol)
	/**
	 * Added to the Celsius temperatures from ThermalArgs, so 37 °C becomes 310.15 K.
	 */
	private static final double ABSOLUTE_ZERO = 273.15; // Offset from Celsius to Kelvin
	/**
	 * Marks an impossible enthalpy. isFiniteVal treats anything from 999998 up as infinite.
	 */
	private static final double INFINITY = 999999.0; // Representation of infinity
	private static final double ERROR_SCORE = -999999.0; // Return value for errors

	// Duplex initiation parameters
	private static final double DPLX_INIT_H_DIMER = 200.0;
	/**
	 * Added once to every dimer result and used in the Tm comparisons of calculateLSH and
	 * calculateRSH. Hairpins use the zero monomer values.
	 */
	private static final double DPLX_INIT_S_DIMER = -5.7;
	private static final double DPLX_INIT_H_MONOMER = 0.0;
	private static final double DPLX_INIT_S_MONOMER = 0.0;

	/**
	 * A compile-time false, so the debug prints in fillMatrixMonomer never run.
	 */
	private static final boolean DEBUG_ENABLED = false;

	// AT penalty parameters
	private static final double AT_H = 2200.0;
	private static final double AT_S = 6.9;

	// Interior loop asymmetry
	private static final double ILAS = -0.9672738997259391;
	/**
	 * Both asymmetry terms are multiplied by |loopSize1 - loopSize2|. Since ILAH = 0, only the
	 * entropy side changes.
	 */
	private static final double ILAH = 0.0;

	// Minimum allowable entropy
	private static final double MIN_ENTROPY = -3224.0;

	// Entropy cutoff below which values are replaced by MIN_ENTROPY
	private static final double MIN_ENTROPY_CUTOFF = -2500.0;

	/**
	 * Helper method to check if a double value is finite (not infinity or NaN).
	 * 
	 * @param value The value to check
	 * @return true if the value is finite, false otherwise
	 */
	private static boolean isFiniteVal(double value) {
		// Values from INFINITY - 1 = 999998 upward count as infinite, so the 999999 marker and
		// sums built on it are rejected. Large negative values still count as finite.
		return !Double.isInfinite(value) && !Double.isNaN(value) && value < (INFINITY - 1.0);
	}

	/**
	 * Constructor requiring thermodynamic parameters.
	 * 
	 * @param params thermodynamic parameters (cannot be null)
	 * @throws IllegalArgumentException if params is null
	 */
	public ThermalAlignment(ThermalParameters params) {
		if (params == null) {
			throw new IllegalArgumentException("ThermalParameters cannot be null");
		}
		this.params = params;
	}

	/**
	 * Calculate thermodynamic properties of a nucleic acid.
	 *
	 * @param seq1 first sequence (cannot be null or empty)
	 * @param seq2 second sequence (cannot be null or empty)
	 * @param args thermal arguments (cannot be null)
	 * @return results object containing calculated properties (never null)
	 */
	public ThermalResults calculate(String seq1, String seq2, ThermalArgs args) {
		ThermalResults results = new ThermalResults();

		try {
			// Validate inputs
			if (!validateInputs(seq1, seq2, args, results)) {
				return results;
			}

			// Prepare sequences
			String oligo1 = seq1.toUpperCase();
			String oligo2 = seq2.toUpperCase();

			// For type 3, swap seq1 and seq2
			if (args.type == 3) {
				String temp = oligo1;
				oligo1 = oligo2;
				oligo2 = temp;
			}

			int len1 = oligo1.length();
			int len2 = oligo2.length();

			// Calculate RC (concentration parameter)
			double RC; // concentration parameter (nat)
			// Type 4 is the hairpin; types 1, 2 and 3 are dimers. RC = 0 turns every H / (S + RC)
			// below into a plain H / S.
			if (args.type == 4) {
				RC = 0.0; // no concentration for hairpins
			} else {
				// Check if sequences are self-complementary
				// For self-complementary sequences, don't multiply by 4
				if (isSymmetric(oligo1) && isSymmetric(oligo2)) {
					// With dnaConc = 50, ln(50 / 4e9) ≈ -18.20 and RC ≈ -36.16. The
					// self-complementary case uses 1e9 and gets RC ≈ -33.41.
					RC = R * Math.log(args.dnaConc / 1.0e9); // No multiplier for self-complementary
				} else {
					RC = R * Math.log(args.dnaConc / 4.0e9); // 1/4 for non-self-complementary
				}
				// The copy is reversed but not complemented. Pairing is tested later with
				// isComplementBase between seq1 and this reversed copy.
				oligo2 = reverseComplement(oligo2, false); // Reverse second sequence
			}

			// Convert sequences to numeric form
			int[] numSeq1 = sequenceToNumbers(oligo1);
			int[] numSeq2 = sequenceToNumbers(oligo2);

			// Initialize matrices
			double[][] enthalpyDPT = new double[len1 + 2][len2 + 2];
			double[][] entropyDPT = new double[len1 + 2][len2 + 2];

			// Fill matrices with 0.0 initially (set appropriately by the algorithms)
			for (int i = 0; i < enthalpyDPT.length; i++) {
				Arrays.fill(enthalpyDPT[i], 0.0);
				Arrays.fill(entropyDPT[i], 0.0);
			}

			// Dispatch to appropriate calculation method based on alignment type
			// Note: further matrix initialization happens inside fillMatrixMonomer()
			// for hairpins and fillMatrixDimer() for dimers
			if (args.type == 4) {
				calculateHairpin(numSeq1, numSeq2, len1, len2, args, RC, enthalpyDPT, entropyDPT, results);
			} else {
				// Handles all non-hairpin types
				calculateDimer(numSeq1, numSeq2, len1, len2, args, RC, enthalpyDPT, entropyDPT, results);
			}

			// Apply salt correction
			double saltCorrection = calculateSaltCorrection(args.mv, args.dv, args.dntp);
			if (args.type == 4) {
				// For hairpins: scale by (N/2 - 1) of the paired positions
				int N = results.pairedBaseCount;
				if (N > 0) {
					// This is integer division: N = 8 gives 8 / 2 - 1 = 3, N = 7 gives 2, and N =
					// 2 or 3 gives 0. N = 0 skips the adjustment.
					double saltAdj = (N / 2 - 1) * saltCorrection;
					results.ds += saltAdj;
				}
			} else {
				// For dimers: scale by the number of stacks
				int N = results.pairedBaseCount;
				if (N < 0)
					N = 0;
				// For dimers pairedBaseCount is already the stack count (paired positions minus
				// one), so a single pair adds nothing.
				results.ds += N * saltCorrection;
			}

			// Calculate melting temperature and Gibbs free energy
			// Check if enthalpy is infinite (no valid structure)
			if (isFiniteVal(results.dh) && isFiniteVal(results.ds)) {
				results.temp = ThermalResults.calculateTm(results.dh, results.ds, RC);
				results.dg = ThermalResults.calculateDg(results.dh, results.ds, args.temp);
			} else {
				// No valid structure found
				results.temp = ERROR_SCORE;
				results.dg = ERROR_SCORE;
			}

		} catch (Exception e) {
			// Any runtime exception, such as an out-of-range table index, ends as ERROR_SCORE with
			// this message. dg keeps whatever value it had.
			results.msg = "Calculation error: " + e.getMessage();
			results.temp = ERROR_SCORE;
		}

		return results;
	}

	/**
	 * Validate input parameters.
	 */
	private boolean validateInputs(String seq1, String seq2, ThermalArgs args, ThermalResults results) {
		// Empty sequences report temp 0.0, while null or invalid args report ERROR_SCORE. The
		// sequence checks run first, so an empty sequence with null args reports the sequence.
		if (seq1 == null || seq1.isEmpty()) {
			results.msg = "Empty first sequence";
			results.temp = 0.0;
			return false;
		}

		if (seq2 == null || seq2.isEmpty()) {
			results.msg = "Empty second sequence";
			results.temp = 0.0;
			return false;
		}

		if (args == null) {
			results.msg = "NULL arguments";
			results.temp = ERROR_SCORE;
			return false;
		}

		String validationError = args.validate();
		if (validationError != null) {
			results.msg = validationError;
			results.temp = ERROR_SCORE;
			return false;
		}

		return true;
	}

	/**
	 * Check if a sequence is self-complementary: each base is the complement of
	 * the base at the mirrored position.
	 */
	private boolean isSymmetric(String seq) {
		int len = seq.length();
		// For an odd length the middle base is never compared, so AACTT passes. Any base outside
		// ACGT fails the check.
		for (int i = 0; i < len / 2; i++) {
			char base1 = seq.charAt(i);
			char base2 = seq.charAt(len - i - 1);

			// For AATT: pos 0 (A) vs pos 3 (T), pos 1 (A) vs pos 2 (T)
			if (!isComplementBase(base1, base2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the four Watson-Crick pairs match. 'N' never pairs, so code-4 sentinels and unknown
	 * bases block pairing.
	 */
	private boolean isComplementBase(char b1, char b2) {
		return (b1 == 'A' && b2 == 'T') || (b1 == 'T' && b2 == 'A') || (b1 == 'C' && b2 == 'G') || (b1 == 'G' && b2 == 'C');
	}

	/**
	 * Reverse a sequence, optionally complementing it as well.
	 */
	private String reverseComplement(String seq, boolean complement) {
		StringBuilder sb = new StringBuilder(seq);
		sb.reverse();

		if (complement) {
			for (int i = 0; i < sb.length(); i++) {
				char base = sb.charAt(i);
				sb.setCharAt(i, complementBase(base));
			}
		}

		return sb.toString();
	}

	private char complementBase(char base) {
		switch (base) {
			case 'A':
				return 'T';
			case 'T':
				return 'A';
			case 'G':
				return 'C';
			case 'C':
				return 'G';
			default:
				return 'N';
		}
	}

	/**
	 * Convert sequence string to numeric representation.
	 * Bases: A=0, C=1, G=2, T=3, anything else=4
	 * 
	 * Array is sized [len+2]: - Index 0: sentinel (4) - Index 1 to len: actual
	 * sequence data - Index len+1: end sentinel (4)
	 */
	private int[] sequenceToNumbers(String seq) {
		// Index 0 and len+1 are sentinels
		int len = seq.length();
		// Because the sentinel code 4 sits at both ends, every parameter table must accept index 4
		// in each dimension: end terms read numSeq[i - 1] and numSeq[i + 1].
		int[] numSeq = new int[len + 2];

		// Mark the sentinel at index 0 (left boundary)
		numSeq[0] = 4;

		// Mark the end sentinel at index len+1 (right boundary)
		numSeq[len + 1] = 4;

		// Fill actual sequence data starting at index 1
		for (int i = 0; i < len; i++) {
			char base = seq.charAt(i);
			numSeq[i + 1] = charToInt(base); // Shift by 1 to leave room for sentinel
		}

		return numSeq;
	}

	private int charToInt(char c) {
		// Lower case maps like upper case. N and any other symbol become 4, which never pairs.
		switch (Character.toUpperCase(c)) {
			case 'A':
				return 0;
			case 'C':
				return 1;
			case 'G':
				return 2;
			case 'T':
				return 3;
			default:
				return 4;
		}
	}

	/**
	 * Calculate salt correction for entropy.
	 */
	private double calculateSaltCorrection(double mv, double dv, double dntp) {
		// Without divalent ions, dntp takes the divalent value
		if (dv <= 0) {
			dntp = dv;
		}

		// Free divalent ions (dv - dntp, floored at 0) count as 120 times their square root. For
		// example, mv = 50, dv = 1.5, dntp = 0.6 gives 50 + 120 * 0.949 ≈ 163.8 and 0.368 *
		// ln(0.1638) ≈ -0.666. With dv = 0 the result is 0.368 * ln(0.05) ≈ -1.10.
		double effectiveMv = mv + 120.0 * Math.sqrt(Math.max(0.0, dv - dntp));
		return 0.368 * Math.log(effectiveMv / 1000.0);
	}

	/**
	 * Calculate hairpin structure (same sequence compared to itself) using a
	 * monomer-specific dynamic programming algorithm that only explores pairs
	 * i < j (forward direction).
	 * 
	 * calcTerminalBPWithTraceback must be called after the DP fill to build the
	 * end5 traceback arrays for multi-component hairpin traversal.
	 */
	private void calculateHairpin(int[] numSeq1, int[] numSeq2, int len1, int len2, ThermalArgs args, double RC,
			double[][] enthalpyDPT, double[][] entropyDPT, ThermalResults results) {

		// Step 1: Fill the DP matrix for monomer (forward pairs only)
		// This fills DP[i][j] for all pairs where i < j using only forward MFE
		// recursion
		fillMatrixMonomer(numSeq1, len1, args.maxLoop, RC, args.temp + ABSOLUTE_ZERO, enthalpyDPT, entropyDPT);

		// Step 2: Call calcTerminalBPWithTraceback to build the end5 alignment arrays
		// This must be called before traceback - it builds send5[] and hend5[] arrays
		// Allocate end5 traceback arrays
		double[] send5 = new double[len1 + 1];
		double[] hend5 = new double[len1 + 1];
		// The arrays are indexed by 1-based position 0..len1. end5_k = -1 with type 0 means
		// position i inherits i - 1.
		int[] end5_k = new int[len1 + 1];
		int[] end5_type = new int[len1 + 1];
		calcTerminalBPWithTraceback(args.temp + ABSOLUTE_ZERO, enthalpyDPT, entropyDPT, send5, hend5, end5_k, end5_type,
				RC, numSeq1, numSeq2, len1, len2);

		// Step 3: The minimum energy is at hend5[len1] (full sequence)
		double mh = hend5[len1];
		double ms = send5[len1];

		if (isFiniteVal(mh)) {
			results.ds = ms;
			results.dh = mh;
			results.alignEnd1 = len1;
			results.alignEnd2 = len1; // For hairpins

			// Get paired base positions via traceback
			// bp is indexed by position-1 (0-based), values are partner position
			// (1-based)
			int[] bp = new int[len1]; // bp[i] = pairing partner of position (i+1)

			tracebackMonomer(bp, args.maxLoop, entropyDPT, enthalpyDPT, send5, hend5, end5_k, end5_type, RC, numSeq1,
					len1);

			int N = 0;
			// Each pair marks two entries of bp, so N counts paired bases. calculate() turns this
			// into stacks with N / 2 - 1.
			for (int i = 1; i < len1; i++) {
				if (bp[i - 1] > 0) {
					N++;
				}
			}
			results.pairedBaseCount = N;
		} else {
			results.msg = "No valid hairpin structure found";
			results.temp = ERROR_SCORE;
		}
	}

	/**
	 * Calculate terminal base pair contributions for all positions, from the
	 * start of the sequence to the end.
	 */
	private void calcTerminalBP(double temp, double[][] enthalpyDPT, double[][] entropyDPT, double[] send5,
			double[] hend5, double RC, int[] numSeq1, int[] numSeq2, int len1, int len2) {

		// This is the same recursion as calcTerminalBPWithTraceback but without end5_k and
		// end5_type; the two have to be kept in step.
		final int MIN_HRPN_LOOP = 3;

		// Initialize positions 0 and 1 (edge cases)
		send5[1] = -1.0;
		send5[0] = -1.0;
		hend5[1] = INFINITY;
		hend5[0] = INFINITY;

		// Initialize positions 2 through len1 so that the recursion never reads
		// uninitialized positions (which contain 0.0)
		// This is dependent on setting i to S_MAX below, in which case hend5[i-1]
		// will be defined.
		for (int i = 2; i <= len1; i++) {
			send5[i] = MIN_ENTROPY;
			hend5[i] = 0;
		}

		// Calculate for all positions
		for (int i = 2; i <= len1; i += 1) {

			// S_MAX = send5[i-1], H_MAX = hend5[i-1]

			// with one base pair, the corresponding element for the
			// S_MAX grows to N+1 matrix, it is the s[i-1]
			double max_tm = hend5[i - 1] / (send5[i - 1] + RC);
			double S_max = send5[i - 1];
			double H_max = hend5[i - 1];

			boolean debugThis = false;
			if (debugThis) {
				System.err.println(String.format("DEBUG_TERMBP: i=%d, initial max_tm=%.2f, S_max=%.2f, H_max=%.2f",
						i, max_tm, S_max, H_max));
			}

			// if all the 5'-end dangling pairs have unacceptable features,
			// the default is no contribution

			for (int k = 0; k <= i - MIN_HRPN_LOOP - 2; k++) {
				// find any acceptable alignment and assign its
				// corresponding contribution to H_MAX and S_MAX
				// k is the position of the last mismatch of a k mismatch
				// local alignment
				double T0 = hend5[k] / (send5[k] + RC);

				if (debugThis && k == 0) {
					System.err.println(String.format("DEBUG_TERMBP: k=%d, T0=%.2f, enthalpyDPT[%d][%d]=%.2f", k, T0,
							k + 1, i, enthalpyDPT[k + 1][i]));
				}

				// (k+1, i) alignment, 5'-end AT penalty
				double H = getATPenaltyH(numSeq1[k + 1], numSeq1[i]) + enthalpyDPT[k + 1][i];
				double S = getATPenaltyS(numSeq1[k + 1], numSeq1[i]) + entropyDPT[k + 1][i];

				if (debugThis && k == 0) {
					System.err.println(
							String.format("DEBUG_TERMBP: END5_1 before T0 check: H=%.2f, S=%.2f, T0=%.2f", H, S, T0));
				}

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (debugThis && k == 0) {
					System.err.println(String.format("DEBUG_TERMBP: END5_1 after T0 check: H=%.2f, S=%.2f", H, S));
					System.err.println(String.format("DEBUG_TERMBP: END5_1 conditions: H<=0=%b, S<=0=%b", H <= 0,
							S <= 0));
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;

					if (debugThis && k == 0) {
						System.err.println(String.format(
								"DEBUG_TERMBP: END5_1: T1=%.2f, G=%.2f, max_tm=%.2f, S>cutoff=%b", T1, G, max_tm,
								(S > MIN_ENTROPY_CUTOFF)));
					}

					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
					}
				}

				// (k+2, i) alignment, 5'-end with dangling end
				H = getATPenaltyH(numSeq1[k + 2], numSeq1[i]) + params.dangleEnthalpies5[numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + enthalpyDPT[k + 2][i];
				S = getATPenaltyS(numSeq1[k + 2], numSeq1[i]) + params.dangleEntropies5[numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + entropyDPT[k + 2][i];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
					}
				}

				// (k+1, i-1) alignment, 3'-end with dangling end
				H = getATPenaltyH(numSeq1[k + 1], numSeq1[i - 1]) + params.dangleEnthalpies3[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 1]] + enthalpyDPT[k + 1][i - 1];
				S = getATPenaltyS(numSeq1[k + 1], numSeq1[i - 1]) + params.dangleEntropies3[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 1]] + entropyDPT[k + 1][i - 1];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
					}
				}

				// (k+2, i-1) alignment
				H = getATPenaltyH(numSeq1[k + 2], numSeq1[i - 1]) + params.tstack2Enthalpies[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + enthalpyDPT[k + 2][i - 1];
				S = getATPenaltyS(numSeq1[k + 2], numSeq1[i - 1]) + params.tstack2Entropies[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + entropyDPT[k + 2][i - 1];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
					}
				}
			}

			// assign found H_MAX, S_MAX to hend5[i], send5[i]
			hend5[i] = H_max;
			send5[i] = S_max;
		}

	}

	/**
	 * Calculate terminal base pair contributions for all positions AND store
	 * traceback information for reconstructing the optimal structure.
	 *
	 * This variant stores which k position and which alignment type achieved the
	 * best value for each end5 cell, allowing tracebackMonomer() to reconstruct
	 * the structure.
	 *
	 * Called by:
	 * - calculateHairpin() for hairpins
	 */
	private void calcTerminalBPWithTraceback(double temp, double[][] enthalpyDPT, double[][] entropyDPT,
			double[] send5, double[] hend5, int[] end5_k, int[] end5_type,
			double RC, int[] numSeq1, int[] numSeq2, int len1, int len2) {

		final int MIN_HRPN_LOOP = 3;

		// Initialize positions 0 and 1 (edge cases)
		send5[1] = -1.0;
		send5[0] = -1.0;
		// For hairpins RC = 0, so T0 for k = 0 or 1 is 999999 / -1 = -999999 and those prefixes
		// are never added. hend5 = INFINITY also carries forward until some candidate wins. A
		// hend5[len1] still at INFINITY means no structure, which calculateHairpin checks.
		hend5[1] = INFINITY;
		hend5[0] = INFINITY;
		end5_k[1] = -1;
		end5_k[0] = -1;
		end5_type[1] = 0;
		end5_type[0] = 0;

		// Initialize positions 2 through len1 so that the recursion never reads
		// uninitialized positions (which contain 0.0)
		// This is dependent on setting i to S_MAX below, in which case hend5[i-1]
		// will be defined.
		for (int i = 2; i <= len1; i++) {
			send5[i] = MIN_ENTROPY;
			hend5[i] = 0;
			end5_k[i] = -1;
			end5_type[i] = 0;
		}

		for (int i = 2; i <= len1; i += 1) {

			// with one base pair, the corresponding element for the
			// S_MAX grows to N+1 matrix, it is the s[i-1]
			double max_tm = hend5[i - 1] / (send5[i - 1] + RC);
			double S_max = send5[i - 1];
			double H_max = hend5[i - 1];

			// Track which k position achieved the best alignment (-1 = no extension)
			// and which type of extension (0=none, 1=END5_1, 2=END5_2, 3=END3_1,
			// 4=END3_2)
			int best_k = -1;
			// The type codes 1-4 are read back by the switch in tracebackMonomer and must keep the
			// same helix offsets there.
			int best_type = 0;

			// if all the 5'-end dangling pairs have unacceptable features,
			// the default is no contribution

			for (int k = 0; k <= i - MIN_HRPN_LOOP - 2; k++) {
				// find any acceptable alignment and assign its
				// corresponding contribution to H_MAX and S_MAX

				// k is the position of the last mismatch of a k mismatch
				// local alignment
				double T0 = hend5[k] / (send5[k] + RC);

				// (k+1, i) alignment, 5'-end AT penalty
				double H = getATPenaltyH(numSeq1[k + 1], numSeq1[i]) + enthalpyDPT[k + 1][i];
				double S = getATPenaltyS(numSeq1[k + 1], numSeq1[i]) + entropyDPT[k + 1][i];

				// The prefix 1..k joins only when its own Tm estimate is non-negative; otherwise
				// the helix stands alone.
				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				// A candidate needs H <= 0, S <= 0, a negative G at temp, an entropy above -2500
				// and a strictly higher Tm than the best so far. Ties keep the earlier choice.
				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
						best_k = k;
						best_type = 1; // END5_1
					}
				}

				// (k+2, i) alignment, 5'-end with dangling end
				H = getATPenaltyH(numSeq1[k + 2], numSeq1[i]) + params.dangleEnthalpies5[numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + enthalpyDPT[k + 2][i];
				S = getATPenaltyS(numSeq1[k + 2], numSeq1[i]) + params.dangleEntropies5[numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + entropyDPT[k + 2][i];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
						best_k = k;
						best_type = 2; // END5_2

					}
				}

				// (k+1, i-1) alignment, 3'-end with dangling end
				H = getATPenaltyH(numSeq1[k + 1], numSeq1[i - 1]) + params.dangleEnthalpies3[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 1]] + enthalpyDPT[k + 1][i - 1];
				S = getATPenaltyS(numSeq1[k + 1], numSeq1[i - 1]) + params.dangleEntropies3[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 1]] + entropyDPT[k + 1][i - 1];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
						best_k = k;
						best_type = 3; // END3_1
					}
				}

				// (k+2, i-1) alignment
				H = getATPenaltyH(numSeq1[k + 2], numSeq1[i - 1]) + params.tstack2Enthalpies[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + enthalpyDPT[k + 2][i - 1];
				S = getATPenaltyS(numSeq1[k + 2], numSeq1[i - 1]) + params.tstack2Entropies[numSeq1[i - 1]][numSeq1[i]][numSeq1[k + 2]][numSeq1[k + 1]] + entropyDPT[k + 2][i - 1];

				if (T0 >= 0) {
					H += hend5[k];
					S += send5[k];
				}

				if (H <= 0 && S <= 0) {
					double T1 = (H / (S + RC));
					double G = H - temp * S;
					if (max_tm < T1 && G < 0 && S > MIN_ENTROPY_CUTOFF) {
						H_max = H;
						S_max = S;
						max_tm = T1;
						best_k = k;
						best_type = 4; // END3_2

					}
				}
			}

			// assign found H_MAX, S_MAX to hend5[i], send5[i]
			hend5[i] = H_max;
			send5[i] = S_max;

			// Store the traceback information
			end5_k[i] = best_k;
			end5_type[i] = best_type;

		}

	}

	/**
	 * Traceback to reconstruct monomer (forward-only) structure.
	 * Uses a state-based stack approach to handle multi-component structures.
	 *
	 * States represent which matrix the (i,j) cell belongs to:
	 * - Mtrx=0: cell (i,j) on the DP matrix
	 * - Mtrx=1: cell (i,j) on the end5 alignment matrix
	 *
	 * Stack entries are [i, j, Mtrx] triples representing alignment states.
	 */
	private void tracebackMonomer(int[] bp, int maxLoop, double[][] entropyDPT, double[][] enthalpyDPT, double[] send5,
			double[] hend5, int[] end5_k, int[] end5_type, double RC, int[] numSeq, int len) {
		final int MIN_HRPN_LOOP = 3;

		// Initialize
		for (int i = 0; i < len; i++) {
			bp[i] = 0;
		}

		Stack<int[]> stack = new Stack<>(); // Each entry: [i, j, Mtrx]

		// Push initial state: (len, 0, Mtrx=1) on end5 matrix
		stack.push(new int[] { len, 0, 1 });

		while (!stack.isEmpty()) {
			// Pop state
			int[] state = stack.pop();
			int i = state[0];
			int j = state[1];
			int mtrx = state[2];

			if (mtrx == 1) {
				// We're on the end5 matrix
				//
				// Skip positions whose value is unchanged from the previous one
				while (i > 1 && equal(send5[i], send5[i - 1]) && equal(hend5[i], hend5[i - 1])) {
					i--;
				}

				if (i == 0) {
					// Terminal case
					continue;
				}

				int k = end5_k[i];
				int type = end5_type[i];

				if (k >= 0 && type != 0) {
					// Push the contribution from helix 2 (positions k+1/k+2 to i-1/i)
					double T0 = hend5[k] / (send5[k] + RC);
					int helix_i, helix_j;

					switch (type) {
						case 1: // END5_1: (k+1, i)
							helix_i = k + 1;
							helix_j = i;
							break;
						case 2: // END5_2: (k+2, i)
							helix_i = k + 2;
							helix_j = i;
							break;
						case 3: // END3_1: (k+1, i-1)
							helix_i = k + 1;
							helix_j = i - 1;
							break;
						case 4: // END3_2: (k+2, i-1)
							helix_i = k + 2;
							helix_j = i - 1;
							break;
						default:
							continue;
					}

					// Push helix 2 first (so it's processed last)
					stack.push(new int[] { helix_i, helix_j, 0 });

					// Push the contribution from helix 1 (positions 1 to k) on end5 matrix
					if (T0 >= 0 && k > 0) {
						stack.push(new int[] { k, 0, 1 });
					}
				} else {
					// Simple case: just push (i-1, 0, Mtrx=1) to trace back
					if (i > 1) {
						stack.push(new int[] { i - 1, 0, 1 });
					}
				}

			} else {
				// We're on the DP matrix

				// Record the base pair (bp is 0-based, values are 1-based)
				bp[i - 1] = j; // Position i pairs with position j
				bp[j - 1] = i; // Reverse

				// Determine which recursion case resolved this position

				// Check stacking: DP(i, j) == stack + DP(i+1, j-1)
				if (i + 1 < j - 1 && isFiniteVal(enthalpyDPT[i + 1][j - 1])) {
					double stackS = params.stackEntropies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
							+ entropyDPT[i + 1][j - 1];
					double stackH = params.stackEnthalpies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
							+ enthalpyDPT[i + 1][j - 1];

					// Cells are matched by recomputing the same sums that fillMatrixMonomer
					// formed, within the 1e-6 tolerance of equal(). Any change to the energy terms
					// there has to be repeated here.
					if (equal(entropyDPT[i][j], stackS) && equal(enthalpyDPT[i][j], stackH)) {
						// Stacking case resolved: push (i+1, j-1, Mtrx=0)
						stack.push(new int[] { i + 1, j - 1, 0 });
						continue;
					}
				}

				// Check loop cases: find which (ii,jj) pair gives DP(i, j) ==
				// bulge/internal energy + DP(ii, jj)
				boolean found = false;
				// These bounds mirror the loop search in fillMatrixMonomer: d >= 4 and at most
				// maxLoop unpaired bases, since j - i - 2 - d is the unpaired count. The two must
				// stay in step, or a filled cell can no longer be matched.
				for (int d = j - i - 3; d >= MIN_HRPN_LOOP + 1 && d >= j - i - 2 - maxLoop && !found; d--) {
					for (int ii = i + 1; ii < j - d && !found; ii++) {
						int jj = d + ii;
						if (jj < j && isFiniteVal(enthalpyDPT[ii][jj])) {
							// Calculate the bulge/internal energy to verify
							double[] SH = calcBulgeInternalMonomerForTraceback(i, j, ii, jj, numSeq);
							double expectedS = SH[0] + entropyDPT[ii][jj];
							double expectedH = SH[1] + enthalpyDPT[ii][jj];

							if (equal(entropyDPT[i][j], expectedS) && equal(enthalpyDPT[i][j], expectedH)) {
								// Loop case resolved: push (ii, jj, Mtrx=0)
								stack.push(new int[] { ii, jj, 0 });
								found = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calculate the energy contribution of a bulge/internal loop for monomer
	 * traceback. Unlike calcBulgeInternalMonomer, this only returns the
	 * bulge/internal energy component without the inner DP value.
	 */
	private double[] calcBulgeInternalMonomerForTraceback(int i, int j, int ii, int jj, int[] numSeq) {
		int loopSize1 = ii - i - 1;
		int loopSize2 = j - jj - 1;
		int loopSize = loopSize1 + loopSize2 - 1;
		if (loopSize > 30)
			loopSize = 30;

		double S = 0.0;
		double H = 0.0;

		if ((loopSize1 == 0 && loopSize2 > 0) || (loopSize2 == 0 && loopSize1 > 0)) {
			// Bulge loop
			if (loopSize2 == 1 || loopSize1 == 1) {
				// 1-nt bulge
				H = params.bulgeLoopEnthalpies[loopSize] + params.stackEnthalpies[numSeq[i]][numSeq[ii]][numSeq[j]][numSeq[jj]];
				S = params.bulgeLoopEntropies[loopSize] + params.stackEntropies[numSeq[i]][numSeq[ii]][numSeq[j]][numSeq[jj]];
			} else {
				// Multi-nt bulge
				H = params.bulgeLoopEnthalpies[loopSize] + getATPenaltyH(numSeq[i], numSeq[j]) + getATPenaltyH(numSeq[ii], numSeq[jj]);
				S = params.bulgeLoopEntropies[loopSize] + getATPenaltyS(numSeq[i], numSeq[j]) + getATPenaltyS(numSeq[ii], numSeq[jj]);
			}
		} else if (loopSize1 == 1 && loopSize2 == 1) {
			// 1x1 internal loop
			S = params.stackint2Entropies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
					+ params.stackint2Entropies[numSeq[jj]][numSeq[jj + 1]][numSeq[ii]][numSeq[ii - 1]];
			H = params.stackint2Enthalpies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
					+ params.stackint2Enthalpies[numSeq[jj]][numSeq[jj + 1]][numSeq[ii]][numSeq[ii - 1]];
		} else {
			// General internal loop
			H = params.interiorLoopEnthalpies[loopSize] + params.tstackEnthalpies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
					+ params.tstackEnthalpies[numSeq[jj]][numSeq[jj + 1]][numSeq[ii]][numSeq[ii - 1]]
					+ ILAH * Math.abs(loopSize1 - loopSize2);
			S = params.interiorLoopEntropies[loopSize] + params.tstackEntropies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]]
					+ params.tstackEntropies[numSeq[jj]][numSeq[jj + 1]][numSeq[ii]][numSeq[ii - 1]]
					+ ILAS * Math.abs(loopSize1 - loopSize2);
		}

		// Returns the loop term alone as {S, H}. The caller adds the inner DP cell, which
		// reproduces the sums formed during the fill.
		return new double[] { S, H };
	}

	// Compares two values within a small tolerance
	private static boolean equal(double a, double b) {
		return Math.abs(a - b) < 1e-6;
	}

	/**
	 * Fill DP matrix for monomer folding (forward pairs only).
	 * This is similar to fillMatrixDimer but:
	 * - Only explores i < j (no reverse direction)
	 * - Applies MIN_ENTROPY_CUTOFF checks (S < -2500 is replaced by MIN_ENTROPY)
	 * to prevent spurious alignments
	 */
	private void fillMatrixMonomer(int[] numSeq, int len, int maxLoop, double RC, double temp, double[][] enthalpyDPT,
			double[][] entropyDPT) {
		final int MIN_HRPN_LOOP = 3;

		// Initialize: complementary pairs far enough apart start at the minimum
		// entropy, all others are invalid
		for (int i = 1; i <= len; i++) {
			for (int j = i; j <= len; j++) {
				// The start value H = 0, S = -3224 gives a Tm of 0 / (S + RC) = 0, meaning a
				// pairable cell with nothing found yet. Requiring j - i >= 4 leaves room for a
				// 3-base hairpin loop.
				if (j - i >= 4 && isComplementBase(intToChar(numSeq[i]), intToChar(numSeq[j]))) {
					enthalpyDPT[i][j] = 0;
					entropyDPT[i][j] = MIN_ENTROPY;
				} else {
					enthalpyDPT[i][j] = INFINITY;
					entropyDPT[i][j] = -1.0;
				}
			}
		}

		// Fill column by column, inner pairs before outer pairs
		for (int j = 2; j <= len; j++) {
			// Index of the first base of the helix
			for (int i = j - MIN_HRPN_LOOP - 1; i >= 1; i--) {

				boolean debugPos = DEBUG_ENABLED;
				if (debugPos)
					System.err.println(String.format("DEBUG_FILLMONO: Processing (%d,%d), seq[i]=%c, seq[j]=%c", i, j,
							intToChar(numSeq[i]), intToChar(numSeq[j])));

				// Columns run upward and i runs downward from j - 4. So (i + 1, j - 1) and every
				// inner (ii, jj) with jj < j are final when (i, j) is filled.
				if (!isComplementBase(intToChar(numSeq[i]), intToChar(numSeq[j]))) {
					enthalpyDPT[i][j] = INFINITY;
					entropyDPT[i][j] = -1.0;
					if (debugPos)
						System.err.println("  Bases NOT complementary, skipping");
					continue;
				}

				if (debugPos)
					System.err.println("  Bases ARE complementary");

				if (isFiniteVal(enthalpyDPT[i][j])) {

					// Current value of the cell
					double S0 = entropyDPT[i][j];
					double H0 = enthalpyDPT[i][j];

					// Stacking on the inner pair
					double S1 = -1.0;
					double H1 = INFINITY;

					if (debugPos) {
						System.err.println(String.format("  Initial S0=%.2f, H0=%.2f", S0, H0));
						System.err.println(String.format("  Inner DP[%d][%d]: H=%.2f, S=%.2f, isFinite=%b",
								i + 1, j - 1, enthalpyDPT[i + 1][j - 1], entropyDPT[i + 1][j - 1],
								isFiniteVal(enthalpyDPT[i + 1][j - 1])));
					}

					if (isFiniteVal(enthalpyDPT[i + 1][j - 1])) {
						S1 = entropyDPT[i + 1][j - 1]
								+ params.stackEntropies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]];
						H1 = enthalpyDPT[i + 1][j - 1]
								+ params.stackEnthalpies[numSeq[i]][numSeq[i + 1]][numSeq[j]][numSeq[j - 1]];

						if (debugPos) {
							System.err.println(String.format("  Stacking: S1=%.2f, H1=%.2f", S1, H1));
						}

					}

					// treat all S less than S_CUTOFF as unfavorable, neglected
					// in the calculation further

					if (S1 < MIN_ENTROPY_CUTOFF) {
						// Entropies below -2500 become the start value (S = -3224, H = 0). Its Tm
						// is 0, so such a branch cannot outrank a real structure.
						S1 = MIN_ENTROPY;
						H1 = DPLX_INIT_H_MONOMER;
					}

					if (S0 < MIN_ENTROPY_CUTOFF) {
						S0 = MIN_ENTROPY;
						H0 = DPLX_INIT_H_MONOMER;
					}

					// Keep the alternative with the higher melting temperature
					double T0 = H0 / (S0 + RC);
					double T1 = H1 / (S1 + RC);

					if (T1 > T0) {
						entropyDPT[i][j] = S1;
						enthalpyDPT[i][j] = H1;
					} else {
						entropyDPT[i][j] = S0;
						enthalpyDPT[i][j] = H0;

					}
				}

				// check valid bulge/internal loops closed by (i,j) with an
				// inner pair (ii, jj) and a bounded loop length
				for (int d = j - i - 3; (d >= 4 && d >= j - i - 2 - maxLoop); d--) {
					for (int ii = i + 1; ii < j - d && ii <= len; ii++) {
						int jj = d + ii;
						if (isFiniteVal(enthalpyDPT[ii][jj]) && isFiniteVal(enthalpyDPT[i][j])) {
							double[] SH = calcBulgeInternalMonomer(i, j, ii, jj, enthalpyDPT, entropyDPT, numSeq, numSeq,
									maxLoop, RC);

							if (isFiniteVal(SH[1])) {
								if (SH[0] < MIN_ENTROPY_CUTOFF) {
									SH[0] = MIN_ENTROPY;
									SH[1] = DPLX_INIT_H_MONOMER;
								}

								// calcBulgeInternalMonomer returns the cell's own value when the
								// loop does not raise Tm. So this write changes the cell only on
								// an improvement or through the cutoff above.
								enthalpyDPT[i][j] = SH[1];
								entropyDPT[i][j] = SH[0];

							}

						}
					}
				}

				// Hairpin loop closed by (i,j)
				int loopSize = j - i - 1;
				if (loopSize >= MIN_HRPN_LOOP) {
					double[] SH = new double[] { -1.0, INFINITY };
					// Scores at a fixed 37 °C (310.15 K) regardless of args.temp. SH comes back as
					// the current cell when that has the lower G, so the write below keeps the
					// cell.
					calculateHairpinLoop(i, j, SH, numSeq, numSeq, len, len, enthalpyDPT, entropyDPT, RC);
					if (isFiniteVal(SH[1])) {
						if (SH[0] < MIN_ENTROPY_CUTOFF) {
							SH[0] = MIN_ENTROPY;
							SH[1] = DPLX_INIT_H_MONOMER;
						}
						entropyDPT[i][j] = SH[0];
						enthalpyDPT[i][j] = SH[1];

					}
				}
			}
		}
	}

	/**
	 * Calculate bulge/internal loop energy for monomer forward-only folding.
	 *
	 * Called by:
	 * - fillMatrixMonomer() for computing the (i,j) trace entry
	 *
	 * Loops larger than maxLoop are rejected.
	 *
	 * @param i,j: outer pair (5' and 3')
	 * @param ii,jj: inner pair
	 * @return [entropy, enthalpy] array
	 */
	private double[] calcBulgeInternalMonomer(int i, int j, int ii, int jj, double[][] enthalpyDPT,
			double[][] entropyDPT, int[] numSeq1, int[] numSeq2, int maxLoop, double RC) {
		int loopSize1 = ii - i - 1; // could be 0 (bulge)
		int loopSize2 = j - jj - 1; // could be 0 (bulge)
		// The table index is the total number of unpaired bases minus one: a 1-nt bulge reads
		// index 0 and a 2x2 interior loop reads index 3. Since loopSize <= maxLoop - 1 here, the
		// tables need at least maxLoop entries.
		int loopSize = loopSize1 + loopSize2 - 1; // single-sided bulge or
													// interior loop

		// too big a loop will not be calculated
		if (loopSize1 + loopSize2 > maxLoop) {
			return new double[] { -1.0, INFINITY };
		}

		double S = MIN_ENTROPY;
		double H = DPLX_INIT_H_MONOMER;

		if ((loopSize1 == 0 && loopSize2 > 0) || (loopSize2 == 0 && loopSize1 > 0)) {
			//
			// it is a bulge
			//
			if (loopSize2 != 1 && loopSize1 != 1) {
				// bulge longer than 1: add AT end penalties

				H = params.bulgeLoopEnthalpies[loopSize] + getATPenaltyH(numSeq1[i], numSeq2[j])
						+ getATPenaltyH(numSeq1[ii], numSeq2[jj]);
				H += enthalpyDPT[ii][jj];
				S = params.bulgeLoopEntropies[loopSize] + getATPenaltyS(numSeq1[i], numSeq2[j])
						+ getATPenaltyS(numSeq1[ii], numSeq2[jj]);
				S += entropyDPT[ii][jj];

				// accept only if it raises the melting temperature
				if (isFiniteVal(H)) {

					double T1 = (H / (S + RC));
					double T2 = (enthalpyDPT[i][j] / (entropyDPT[i][j] + RC));

					if ((T1 > T2)) {
						return new double[] { S, H };
					}
				}
			} else {
				//
				// single base bulge: define H,S according to the
				// intervening stack
				//
				if ((loopSize2 == 1 && loopSize1 == 0) || (loopSize2 == 0 && loopSize1 == 1)) {
					H = params.bulgeLoopEnthalpies[loopSize] + params.stackEnthalpies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];
					S = params.bulgeLoopEntropies[loopSize] + params.stackEntropies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];

				}

				H += enthalpyDPT[ii][jj];
				S += entropyDPT[ii][jj];

				// accept only if it raises the melting temperature
				if (isFiniteVal(H)) {

					double T1 = H / (S + RC);
					double T2 = enthalpyDPT[i][j] / (entropyDPT[i][j] + RC);

					if ((T1 > T2)) {
						return new double[] { S, H };
					}

				}
			}

		} else if (loopSize1 == 1 && loopSize2 == 1) {
			S = params.stackint2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.stackint2Entropies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]];
			S += entropyDPT[ii][jj];
			H = params.stackint2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.stackint2Enthalpies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]];
			H += enthalpyDPT[ii][jj];

			// accept only if it raises the melting temperature
			if (isFiniteVal(H)) {
				double T1 = (H / (S + RC));
				double T2 = (enthalpyDPT[i][j] / (entropyDPT[i][j] + RC));
				if ((T1 > T2)) {
					return new double[] { S, H };
				}
			}

		} else // it is an interior loop
		{
			// size-dependent, asymmetry, and stacking contributions of the
			// two pairings

			H = params.interiorLoopEnthalpies[loopSize] + params.tstackEnthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.tstackEnthalpies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]]
					+ ILAH * Math.abs(loopSize1 - loopSize2);
			H += enthalpyDPT[ii][jj];
			S = params.interiorLoopEntropies[loopSize] + params.tstackEntropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.tstackEntropies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]]
					+ ILAS * Math.abs(loopSize1 - loopSize2);
			S += entropyDPT[ii][jj];

			// accept only if it raises the melting temperature
			if (isFiniteVal(H)) {
				double T1 = H / (S + RC);
				double T2 = enthalpyDPT[i][j] / (entropyDPT[i][j] + RC);

				if ((T1 > T2)) {
					return new double[] { S, H };
				}
			}

		}

		// Returning the current cell instead of an invalid marker lets the caller assign the
		// result unconditionally.
		return new double[] { entropyDPT[i][j], enthalpyDPT[i][j] };
	}

	/**
	 * Calculate dimer alignment using dynamic programming.
	 */
	private void calculateDimer(int[] numSeq1, int[] numSeq2, int len1, int len2, ThermalArgs args, double RC,
			double[][] enthalpyDPT, double[][] entropyDPT, ThermalResults results) {
		// Allocate traceback matrix for dimer
		TracebackCell[][] tracebackMatrix = new TracebackCell[len1 + 1][len2 + 1];
		// Every cell starts as (-1, -1), the start-of-helix marker.
		for (int i = 0; i <= len1; i++) {
			for (int j = 0; j <= len2; j++) {
				tracebackMatrix[i][j] = new TracebackCell();
			}
		}

		fillMatrixDimer(numSeq1, numSeq2, len1, len2, args.maxLoop, RC, args.temp + ABSOLUTE_ZERO, enthalpyDPT, entropyDPT,
				tracebackMatrix);

		double bestG = INFINITY;
		int besti = 0, bestj = 0;

		// Type 1 takes the best end anywhere. Types 2 and 3 require the duplex to end at the last
		// base of seq1, which for type 3 is the swapped-in sequence.
		if (args.type == 1) {
			// Find the best structure over all i,j alignments
			for (int i = 1; i <= len1; i++) {
				for (int j = 1; j <= len2; j++) {
					if (isFiniteVal(enthalpyDPT[i][j])) {
						double[] RSH = calculateRSH(i, j, numSeq1, numSeq2, RC, args.temp + ABSOLUTE_ZERO, DPLX_INIT_S_DIMER,
								DPLX_INIT_H_DIMER);
						// The constant duplex initiation term is left out of the ranking because
						// it shifts every G equally (200 - T * (-5.7), about 1968 at 310.15 K). It
						// is added once to the result.
						double G = enthalpyDPT[i][j] + RSH[1] - (args.temp + ABSOLUTE_ZERO) * (entropyDPT[i][j] + RSH[0]);
						// The strict < keeps the first cell in row-major order on ties.
						if (G < bestG) {
							bestG = G;
							besti = i;
							bestj = j;
						}
					}
				}
			}
		} else if (args.type == 2) { // end of seq1 aligned with substring of seq2
			for (int j = 1; j <= len2; j++) {
				if (isFiniteVal(enthalpyDPT[len1][j])) {
					double[] RSH = calculateRSH(len1, j, numSeq1, numSeq2, RC, args.temp + ABSOLUTE_ZERO, DPLX_INIT_S_DIMER,
							DPLX_INIT_H_DIMER);
					double G = enthalpyDPT[len1][j] + RSH[1] - (args.temp + ABSOLUTE_ZERO) * (entropyDPT[len1][j] + RSH[0]);
					if (G < bestG) {
						bestG = G;
						besti = len1;
						bestj = j;
					}
				}
			}
		} else if (args.type == 3) { // sequences were swapped, so the end of seq1 is anchored as well
			for (int j = 1; j <= len2; j++) {
				if (isFiniteVal(enthalpyDPT[len1][j])) {
					double[] RSH = calculateRSH(len1, j, numSeq1, numSeq2, RC, args.temp + ABSOLUTE_ZERO, DPLX_INIT_S_DIMER,
							DPLX_INIT_H_DIMER);
					double G = enthalpyDPT[len1][j] + RSH[1] - (args.temp + ABSOLUTE_ZERO) * (entropyDPT[len1][j] + RSH[0]);
					if (G < bestG) {
						bestG = G;
						besti = len1;
						bestj = j;
					}

				}
			}
		}

		// Get results
		// Perform traceback to get the actual hybridization positions
		if (besti > 0 && bestj > 0) {
			double[] RSH = calculateRSH(besti, bestj, numSeq1, numSeq2, RC, args.temp + ABSOLUTE_ZERO, DPLX_INIT_S_DIMER,
					DPLX_INIT_H_DIMER);

			// The reported totals add the right-end and duplex initiation terms to the DP cell,
			// which already holds the left end.
			results.dh = enthalpyDPT[besti][bestj] + RSH[1] + DPLX_INIT_H_DIMER;
			results.ds = entropyDPT[besti][bestj] + RSH[0] + DPLX_INIT_S_DIMER;

			// Traceback to get the actual base pair positions
			int[] ps1 = new int[len1]; // pair partner for seq 1 (values are 1-based)
			int[] ps2 = new int[len2]; // pair partner for seq 2 (values are 1-based)
			// The ps arrays start at zero. Unpaired positions stay 0 and paired ones hold a
			// 1-based partner.
			tracebackDimer(besti, bestj, ps1, ps2, tracebackMatrix);

			// Count paired positions in seq1; the number of stacks is one less
			int N = 0;
			for (int i = 0; i < len1; i++) {
				if (ps1[i] > 0) { // > 0 means paired
					N++;
				}
			}

			// n paired positions make n - 1 stacks, so a single pair gives 0.
			N--;

			results.pairedBaseCount = N;
			results.alignEnd1 = besti;
			results.alignEnd2 = bestj;

		} else {
			results.msg = "No valid alignment found";
			results.temp = ERROR_SCORE;
		}
	}

	/**
	 * Fill the dynamic programming matrix for dimer alignment.
	 * Uses dangle and tstack2 parameters for the ends.
	 */
	private void fillMatrixDimer(int[] numSeq1, int[] numSeq2, int len1, int len2, int maxLoop, double RC,
			double temp,
			double[][] enthalpyDPT, double[][] entropyDPT, TracebackCell[][] tracebackMatrix) {
		// For each position, try to find the best alignment
		for (int i = 1; i <= len1; i++) {
			for (int j = 1; j <= len2; j++) {
				// Check if this is a valid Watson-Crick pair
				if (!isComplementBase(intToChar(numSeq1[i]), intToChar(numSeq2[j]))) {
					enthalpyDPT[i][j] = INFINITY;
					entropyDPT[i][j] = -1.0;
					continue;
				}
				// start with the left end contribution (terminal mismatch
				// or dangling ends)
				double[] LSH = calculateLSH(i, j, numSeq1, numSeq2, RC, temp);

				// A new helix starting at (i, j) keeps the default (-1, -1) traceback cell, which
				// tracebackDimer reads as the start.
				entropyDPT[i][j] = LSH[0];
				enthalpyDPT[i][j] = LSH[1];

				if (i > 1 && j > 1) {
					double[] RSH = calculateRSH(i, j, numSeq1, numSeq2, RC, temp,
							DPLX_INIT_S_DIMER, DPLX_INIT_H_DIMER);

					if (isComplementBase(intToChar(numSeq1[i - 1]), intToChar(numSeq2[j - 1]))) {
						// case 1: stack on the previous pair

						entropyDPT[i][j] = entropyDPT[i - 1][j - 1]
								+ params.stackEntropies[numSeq1[i - 1]][numSeq1[i]][numSeq2[j - 1]][numSeq2[j]];

						enthalpyDPT[i][j] = enthalpyDPT[i - 1][j - 1]
								+ params.stackEnthalpies[numSeq1[i - 1]][numSeq1[i]][numSeq2[j - 1]][numSeq2[j]];

						// remember the traceback
						tracebackMatrix[i][j] = new TracebackCell(i - 1, j - 1);
					}

					// case 2: (ii, jj) closes a bulge or an internal loop with (i, j)

					double bestG = enthalpyDPT[i][j] + RSH[1] - temp * (entropyDPT[i][j] + RSH[0]);
					double newG;

					// d fixes the anti-diagonal ii + jj = i + j - d. The loop therefore holds (i -
					// ii - 1) + (j - jj - 1) = d - 2 unpaired bases: d = 3 is a 1-nt bulge and d =
					// maxLoop + 2 is the largest loop allowed. d = 2 would be the plain stack
					// handled above. For example, i = j = 10 with d = 3 starts at (9, 8).
					for (int d = 3; d <= maxLoop + 2; d++) {
						int ii = i - 1;
						int jj = -ii - d + j + i;
						// When the diagonal would start below jj = 1, the start slides along it to
						// jj = 1 and ii + jj keeps its value. For example, ii = 9, jj = -2 becomes
						// ii = 6, jj = 1.
						if (jj < 1) {
							ii += jj - 1;
							jj = 1;
						}
						// ii falls and jj rises along the diagonal, so every candidate has ii < i
						// and jj < j. Because i and j both loop upward, those cells are already
						// final.
						for (; ii > 0 && jj < j; ii--, jj++) {
							// Check for complementarity
							if (isComplementBase(intToChar(numSeq1[ii]), intToChar(numSeq2[jj]))) {
								// Arguments go in as (ii, jj, i, j). Inside calcBulgeInternalDimer
								// the first pair is therefore the earlier, already filled cell
								// whose DP value gets added.
								double[] SH = calcBulgeInternalDimer(ii, jj, i, j, enthalpyDPT, entropyDPT, numSeq1,
										numSeq2);

								// keep a traceback way for the best alignment
								newG = SH[1] + RSH[1] - temp * (SH[0] + RSH[0]);
								if (newG < bestG) {
									bestG = newG;
									enthalpyDPT[i][j] = SH[1];
									entropyDPT[i][j] = SH[0];
									tracebackMatrix[i][j] = new TracebackCell(ii, jj);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Calculate left end contribution for dimer alignment.
	 * Chooses between the terminal mismatch (H1/S1), the dangling end
	 * alternative (H2/S2) and the bare AT penalty.
	 *
	 * Called by:
	 * - fillMatrixDimer() for left dangling ends
	 */
	private double[] calculateLSH(int i, int j, int[] numSeq1, int[] numSeq2, double RC, double temp) {
		double S1, H1, G1;
		double S2, H2, G2;

		// Case 1: terminal mismatch (tstack2)
		S1 = getATPenaltyS(numSeq1[i], numSeq2[j]) + params.tstack2Entropies[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]][numSeq1[i - 1]];
		H1 = getATPenaltyH(numSeq1[i], numSeq2[j]) + params.tstack2Enthalpies[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]][numSeq1[i - 1]];

		G1 = H1 - temp * S1;
		if (!isComplementBase(intToChar(numSeq1[i - 1]), intToChar(numSeq2[j - 1]))) // no i-1, j-1 pairing
		{
			// Case 2: alignment with dangling ends on the left
			S2 = getATPenaltyS(numSeq1[i], numSeq2[j]); // get the AT penalty
			H2 = getATPenaltyH(numSeq1[i], numSeq2[j]); // get the AT penalty
			if (numSeq1[i - 1] == 4) // dangle on seq2 only
			{
				S2 = S2 + params.dangleEntropies3[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]];
				H2 = H2 + params.dangleEnthalpies3[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]];
			} else if (numSeq2[j - 1] == 4) // dangle on seq1 only
			{
				S2 = S2 + params.dangleEntropies5[numSeq2[j]][numSeq1[i]][numSeq1[i - 1]];
				H2 = H2 + params.dangleEnthalpies5[numSeq2[j]][numSeq1[i]][numSeq1[i - 1]];
			} else // dangles on both sides
			{
				S2 = S2 + params.dangleEntropies3[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]]
						+ params.dangleEntropies5[numSeq2[j]][numSeq1[i]][numSeq1[i - 1]];
				H2 = H2 + params.dangleEnthalpies3[numSeq2[j]][numSeq2[j - 1]][numSeq1[i]]
						+ params.dangleEnthalpies5[numSeq2[j]][numSeq1[i]][numSeq1[i - 1]];
			}
			G2 = H2 - temp * S2;
			//
			// if G1 is favorable, use the dangles only if they give a higher
			// melting temperature and are favorable too; otherwise use the
			// dangles if they are favorable
			//
			double T2 = ((H2 + DPLX_INIT_H_DIMER) / (S2 + DPLX_INIT_S_DIMER + RC));
			double T1;

			if (G1 < 0.0) {
				T1 = (H1 + DPLX_INIT_H_DIMER) / (S1 + DPLX_INIT_S_DIMER + RC);
				if ((T1 < T2) && (G2 < 0.0)) {
					S1 = S2;
					H1 = H2;
				}
			} else if (G2 < 0.0) {
				S1 = S2;
				H1 = H2;
			}
		}

		//
		// Finally, compare with the bare AT penalty
		//
		S2 = getATPenaltyS(numSeq1[i], numSeq2[j]); // get the AT penalty
		H2 = getATPenaltyH(numSeq1[i], numSeq2[j]); // get the AT penalty
		//
		double T2 = ((H2 + DPLX_INIT_H_DIMER) / (S2 + DPLX_INIT_S_DIMER + RC));
		double T1 = ((H1 + DPLX_INIT_H_DIMER) / (S1 + DPLX_INIT_S_DIMER + RC));

		// On a tie the mismatch or dangle choice is kept; the bare AT penalty wins only with a
		// strictly higher Tm.
		if (T1 < T2) {
			return (new double[] { S2, H2 });
		} else {
			// returning the calculated end energy
			// may return AT penalty
			return (new double[] { S1, H1 });
		}
	}

	/**
	 * Calculate right end contribution for dimer alignment. It computes the
	 * terminal mismatch and dangling end alternatives and chooses the best for
	 * return. Other comments are in calculateLSH.
	 *
	 * Called by:
	 * - fillMatrixDimer(), calculateDimer() and calculateHairpinLoop()
	 */
	private double[] calculateRSH(int i, int j, int[] numSeq1, int[] numSeq2, double RC, double temp, double DPlx_init_S,
			double DPlx_init_H) {
		double H1, H2, S1, S2, T1, T2;
		double G1, G2;
		S1 = H1 = S2 = -1.0;
		H1 = H2 = INFINITY;
		// T1 is raised from -INFINITY only inside the dangling branch. If (i + 1, j + 1) pair, or
		// if neither G1 nor G2 is negative, T1 stays at -999999. The comparison at the end then
		// returns the bare AT penalty instead of the tstack2 value.
		T1 = T2 = -INFINITY;

		if (!isComplementBase(intToChar(numSeq1[i]), intToChar(numSeq2[j]))) {
			return (new double[] { -1.0, INFINITY });
		}

		// Reads i + 1 and j + 1; at the last base these are the code-4 sentinels at index len + 1.
		S1 = getATPenaltyS(numSeq1[i], numSeq2[j]) + params.tstack2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]];
		H1 = getATPenaltyH(numSeq1[i], numSeq2[j]) + params.tstack2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]];

		G1 = H1 - temp * S1;
		//
		// now try the dangling end alternative if i+1, j+1 do not pair
		//
		if (!isComplementBase(intToChar(numSeq1[i + 1]), intToChar(numSeq2[j + 1]))) // no
																						// i+1,j+1
																						// pairing
		{
			S2 = getATPenaltyS(numSeq1[i], numSeq2[j]); // AT penalty
			H2 = getATPenaltyH(numSeq1[i], numSeq2[j]); // AT penalty
			// alignment with dangling ends on the right
			if (numSeq2[j + 1] == 4) // dangle on seq1 only
			{
				S2 = S2 + params.dangleEntropies3[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]];
				H2 = H2 + params.dangleEnthalpies3[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]];
				G2 = H2 - temp * S2;
			} else if (numSeq1[i + 1] == 4) // dangle on seq2 only
			{
				S2 = S2 + params.dangleEntropies5[numSeq1[i]][numSeq2[j]][numSeq2[j + 1]];
				H2 = H2 + params.dangleEnthalpies5[numSeq1[i]][numSeq2[j]][numSeq2[j + 1]];
				G2 = H2 - temp * S2;
			} else // dangles on both sides
			{
				S2 = S2 + params.dangleEntropies3[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]]
						+ params.dangleEntropies5[numSeq1[i]][numSeq2[j]][numSeq2[j + 1]];
				H2 = H2 + params.dangleEnthalpies3[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]]
						+ params.dangleEnthalpies5[numSeq1[i]][numSeq2[j]][numSeq2[j + 1]];
				G2 = H2 - temp * S2;
			}

			// As in calculateLSH, depending on energetics use G2 or G1

			T2 = ((H2 + DPlx_init_H) / (S2 + DPlx_init_S + RC));

			if (G1 < 0.0) {
				T1 = ((H1 + DPlx_init_H) / (S1 + DPlx_init_S + RC));
				if ((T1 < T2) && (G2 < 0.0)) {
					S1 = S2;
					H1 = H2;
					T1 = T2;
				}
			} else if (G2 < 0.0) {
				S1 = S2;
				H1 = H2;
				T1 = T2;
			}
		}

		S2 = getATPenaltyS(numSeq1[i], numSeq2[j]); // get the AT penalty
		H2 = getATPenaltyH(numSeq1[i], numSeq2[j]); // get the AT penalty
		T2 = ((H2 + DPlx_init_H) / (S2 + DPlx_init_S + RC));
		// determine the most favorable of the cases

		G1 = H1 - temp * S1;
		G2 = H2 - temp * S2;

		if (T1 < T2) {
			return (new double[] { S2, H2 });
		}

		// returning the calculated end energy
		// may return AT penalty
		return (new double[] { S1, H1 });
	}

	/**
	 * Calculate bulge or internal loop energy between the pairs (i, j) and
	 * (ii, jj), including the DP value at (i, j).
	 *
	 * Called by:
	 * - fillMatrixDimer() for bulge or internal bases
	 */
	private double[] calcBulgeInternalDimer(int i, int j, int ii, int jj, double[][] enthalpyDPT, double[][] entropyDPT,
			int[] numSeq1, int[] numSeq2) {
		double S = -1.0;
		double H = INFINITY;
		int loopSize1 = ii - i - 1; // could be 0 (bulge)
		// seq2 was reversed without complementing, so both indices run the same way. That is why
		// the second gap is jj - j - 1 and not j - jj - 1 as in the monomer code.
		int loopSize2 = jj - j - 1; // could be 0 (bulge)
		// A 1-nt bulge (1 + 0 bases) reads index 0 and a 2x3 loop reads index 4.
		int loopSize = loopSize1 + loopSize2 - 1; // single-sided bulge or
													// interior loop

		if ((loopSize1 == 0) || (loopSize2 == 0)) {
			// it is a bulge
			if ((loopSize2 != 1) && (loopSize1 != 1)) // bulge longer than 1:
														// AT end penalties
			{
				H = params.bulgeLoopEnthalpies[loopSize] + getATPenaltyH(numSeq1[i], numSeq2[j])
						+ getATPenaltyH(numSeq1[ii], numSeq2[jj]);
				S = params.bulgeLoopEntropies[loopSize] + getATPenaltyS(numSeq1[i], numSeq2[j])
						+ getATPenaltyS(numSeq1[ii], numSeq2[jj]);
			} else {
				// bulge of size 1: the intervening NN stack is
				// treated as if it were uninterrupted as an approximation
				H = params.bulgeLoopEnthalpies[loopSize] + params.stackEnthalpies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];
				S = params.bulgeLoopEntropies[loopSize] + params.stackEntropies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];

			}

		} else if ((loopSize1 == 1) && (loopSize2 == 1)) {
			S = params.stackint2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]]
					+ params.stackint2Entropies[numSeq2[jj]][numSeq2[jj - 1]][numSeq1[ii]][numSeq1[ii - 1]];
			H = params.stackint2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]]
					+ params.stackint2Enthalpies[numSeq2[jj]][numSeq2[jj - 1]][numSeq1[ii]][numSeq1[ii - 1]];
		} else {
			// In this case H stays at INFINITY and S at -1. After the DP value is added, newG is
			// of order 10^6, so this candidate loses to any ordinary one.
			if (isComplementBase(intToChar(numSeq1[ii - 1]), intToChar(numSeq2[jj - 1]))
					|| isComplementBase(intToChar(numSeq1[i + 1]), intToChar(numSeq2[j + 1]))) {
				// bases next to a closing pair can pair: no loop contribution

			} else {
				// size-dependent, asymmetry, and terminal mismatch
				// contributions of the two closing pairs
				H = params.interiorLoopEnthalpies[loopSize] + params.tstack2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]]
						+ params.tstack2Enthalpies[numSeq2[jj]][numSeq2[jj - 1]][numSeq1[ii]][numSeq1[ii - 1]]
						+ ILAH * Math.abs(loopSize1 - loopSize2);
				S = params.interiorLoopEntropies[loopSize] + params.tstack2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j + 1]]
						+ params.tstack2Entropies[numSeq2[jj]][numSeq2[jj - 1]][numSeq1[ii]][numSeq1[ii - 1]]
						+ ILAS * Math.abs(loopSize1 - loopSize2);
			}
		}

		// add the energy from the pre-calculated DP table
		S = S + entropyDPT[i][j];
		H = H + enthalpyDPT[i][j];

		return (new double[] { S, H });

	}

	/**
	 * Calculate hairpin loop contribution (ds and dh) to a hairpin structure.
	 * Populates the SH[] array with the hairpin loop contribution, or with the
	 * current DP value at (i, j) if that has lower free energy.
	 *
	 * For 3-loops and 4-loops, looks up bonuses from the triloop and tetraloop
	 * tables.
	 *
	 * Called by:
	 * - fillMatrixMonomer() for computing the (i,j) trace entry
	 */
	private void calculateHairpinLoop(int i, int j, double[] SH, int[] numSeq1, int[] numSeq2, int len1, int len2,
			double[][] enthalpyDPT, double[][] entropyDPT, double RC) {
		final int MIN_HRPN_LOOP = 3;
		// Fixed 37 °C, independent of the temperature in ThermalArgs.
		final double TEMP_KELVIN = 37.0 + ABSOLUTE_ZERO;

		int loopSize = j - i - 1;

		// Initialize SH to default (infinite energy)
		SH[0] = -1.0;
		SH[1] = INFINITY;

		// Range validation and coordinate adjustment
		if (i <= len1 && len2 < j) {
			// i in the first sequence and j beyond the second: not handled here
			return;
		}
		if (i > len2) {
			// map i and j back into single-sequence coordinates
			i -= len1;
			j -= len2;
		}

		// Validate loop size
		if (loopSize < MIN_HRPN_LOOP) {
			return; // Loop too small: no contribution
		}

		if (loopSize > 30) {
			// Loops over 30 bases use the table value for a 30-base loop
			SH[1] = params.hairpinLoopEnthalpies[29]; // 29 = index for
														// 30bp loop
														// (array is
														// 0-indexed)
			SH[0] = params.hairpinLoopEntropies[29];
		} else {
			// For loops 3-30bp: use initialization table value
			SH[1] = params.hairpinLoopEnthalpies[loopSize - 1];
			SH[0] = params.hairpinLoopEntropies[loopSize - 1];
		}

		// Add terminal mismatch contribution or AT penalty
		if (loopSize > 3) {
			// Loops >3bp: use tstack2 terminal mismatch contribution
			SH[1] += params.tstack2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq1[j]][numSeq1[j - 1]];
			SH[0] += params.tstack2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq1[j]][numSeq1[j - 1]];
		} else {
			// Loop of 3bp: use AT end penalty
			SH[1] += getATPenaltyH(numSeq1[i], numSeq1[j]);
			SH[0] += getATPenaltyS(numSeq1[i], numSeq1[j]);
		}

		// Loop-specific bonuses for 3-loops and 4-loops
		if (loopSize == 3) {
			// 3-loop: closing base plus the loop bases, looked up in the triloop tables
			double[] bonus = findTriloopBonus(numSeq1, i);
			SH[0] += bonus[0];
			SH[1] += bonus[1];
		} else if (loopSize == 4) {
			// 4-loop: closing base plus the loop bases, looked up in the tetraloop tables
			double[] bonus = findTetraloopBonus(numSeq1, i);
			SH[0] += bonus[0];
			SH[1] += bonus[1];
		}

		// Replace non-finite values with the infinity markers
		if (!isFiniteVal(SH[1])) {
			SH[1] = INFINITY;
			SH[0] = -1.0;
		}

		if (SH[1] > 0 && SH[0] > 0) {
			if (entropyDPT[i][j] <= 0 || enthalpyDPT[i][j] <= 0) {
				// Unfavorable loop while the existing entry is favorable:
				// discard the loop
				SH[1] = INFINITY;
				SH[0] = -1.0;
			}

		}

		// Right end contribution, without duplex initiation
		double[] RSH = { 0, 0 };
		RSH = calculateRSH(i, j, numSeq1, numSeq2, RC, TEMP_KELVIN, 0, 0);
		// Score G1 = hairpin loop contribution
		double G1 = SH[1] + RSH[1] - TEMP_KELVIN * (SH[0] + RSH[0]);

		// Score G2 = existing DP entry
		double G2 = enthalpyDPT[i][j] + RSH[1] - TEMP_KELVIN * (entropyDPT[i][j] + RSH[0]);

		// Keep the one with lower free energy
		if (G2 < G1) {
			SH[0] = entropyDPT[i][j];
			SH[1] = enthalpyDPT[i][j];
		}

	}

	/**
	 * Helper: Calculate hairpin initiation energy based on loop size.
	 */
	private double[] calculateHairpinEnergy(int loopSize, int i, int j, int[] numSeq1) {
		double enthalpy, entropy;

		// Initialize from tables
		if (loopSize <= 30) {
			// loopSize must be at least 1, since 0 would read index -1. Loops under 3 get neither
			// the mismatch term nor the AT penalty.
			enthalpy = params.hairpinLoopEnthalpies[loopSize - 1];
			entropy = params.hairpinLoopEntropies[loopSize - 1];
		} else {
			// Loops over 30 bases use the table value for a 30-base loop
			enthalpy = params.hairpinLoopEnthalpies[29];
			entropy = params.hairpinLoopEntropies[29];
		}

		// Add terminal mismatch contribution
		if (loopSize > 3) {
			// Use tstack2 contribution for loops > 3bp
			enthalpy += params.tstack2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq1[j]][numSeq1[j - 1]];
			entropy += params.tstack2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq1[j]][numSeq1[j - 1]];
		} else if (loopSize == 3) {
			// Use AT end penalty for 3-bp loops
			enthalpy += getATPenaltyH(numSeq1[i], numSeq1[j]);
			entropy += getATPenaltyS(numSeq1[i], numSeq1[j]);
		}

		// Handle loop-specific bonuses for triloops and tetraloops
		if (loopSize == 3) {
			// Check for special triloop patterns
			double[] triloopBonus = findTriloopBonus(numSeq1, i);
			entropy += triloopBonus[0];
			enthalpy += triloopBonus[1];
		} else if (loopSize == 4) {
			// Check for special tetraloop patterns
			double[] tetraloopBonus = findTetraloopBonus(numSeq1, i);
			entropy += tetraloopBonus[0];
			enthalpy += tetraloopBonus[1];
		}

		// Handle infinite energy values
		if (!isFiniteVal(enthalpy)) {
			enthalpy = INFINITY;
			entropy = -1.0;
		}

		return new double[] { entropy, enthalpy };
	}

	/**
	 * Find triloop bonus from the parsed triloop tables.
	 * Returns {entropyBonus, enthalpyBonus} array.
	 */
	private double[] findTriloopBonus(int[] numSeq, int i) {
		// Only an exact key match counts and the first one wins; no match leaves a zero bonus.
		double entropyBonus = 0.0;
		double enthalpyBonus = 0.0;

		// Build the triloop string (positions i, i+1, i+2, i+3)
		StringBuilder sb = new StringBuilder(4);
		for (int k = 0; k < 4; k++) {
			sb.append(intToChar(numSeq[i + k]));
		}
		String sequence = sb.toString();

		// Search triloop entropy table
		for (ThermalParameters.Triloop loop : params.triloopEntropies) {
			if (loop.loop.equals(sequence)) {
				entropyBonus = loop.value;
				break;
			}
		}

		// Search triloop enthalpy table
		for (ThermalParameters.Triloop loop : params.triloopEnthalpies) {
			if (loop.loop.equals(sequence)) {
				enthalpyBonus = loop.value;
				break;
			}
		}
		return new double[] { entropyBonus, enthalpyBonus };
	}

	/**
	 * Find tetraloop bonus from the parsed tetraloop tables.
	 * Returns {entropyBonus, enthalpyBonus} array.
	 */
	private double[] findTetraloopBonus(int[] numSeq, int i) {
		// The key here is the 5 characters at i..i+4; only an exact match counts, otherwise the
		// bonus is zero.
		double entropyBonus = 0.0;
		double enthalpyBonus = 0.0;

		// Build the tetraloop string (positions i, i+1, i+2, i+3, i+4)
		StringBuilder sb = new StringBuilder(5);
		for (int k = 0; k < 5; k++) {
			sb.append(intToChar(numSeq[i + k]));
		}
		String sequence = sb.toString();

		// Search tetraloop entropy table
		for (ThermalParameters.Tetraloop loop : params.tetraloopEntropies) {
			if (loop.loop.equals(sequence)) {
				entropyBonus = loop.value;
				break;
			}
		}

		// Search tetraloop enthalpy table
		for (ThermalParameters.Tetraloop loop : params.tetraloopEnthalpies) {
			if (loop.loop.equals(sequence)) {
				enthalpyBonus = loop.value;
				break;
			}
		}
		return new double[] { entropyBonus, enthalpyBonus };
	}

	private char intToChar(int base) {
		switch (base) {
			case 0:
				return 'A';
			case 1:
				return 'C';
			case 2:
				return 'G';
			case 3:
				return 'T';
			default:
				return 'N';
		}
	}

	/**
	 * Helper: Calculate bulge loop energy.
	 */
	private double[] calculateBulgeEnergy(int loopSize, int i, int ii, int j, int jj, int numSeq1[], int numSeq2[]) {
		double enthalpy, entropy;

		if (loopSize > 30)
			loopSize = 30;

		// The index is the bulge length minus one, so a 1-nt bulge reads index 0. That is the same
		// entry calcBulgeInternalMonomer reads through l1 + l2 - 1.
		if (loopSize == 1) {
			// Single nucleotide bulge
			enthalpy = params.bulgeLoopEnthalpies[loopSize - 1] + params.stackEnthalpies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];
			entropy = params.bulgeLoopEntropies[loopSize - 1] + params.stackEntropies[numSeq1[i]][numSeq1[ii]][numSeq2[j]][numSeq2[jj]];
		} else {
			// Multi-nucleotide bulge
			enthalpy = params.bulgeLoopEnthalpies[loopSize - 1] + getATPenaltyH(numSeq1[i], numSeq2[j])
					+ getATPenaltyH(numSeq1[ii], numSeq2[jj]);
			entropy = params.bulgeLoopEntropies[loopSize - 1] + getATPenaltyS(numSeq1[i], numSeq2[j])
					+ getATPenaltyS(numSeq1[ii], numSeq2[jj]);
		}

		return new double[] { entropy, enthalpy };
	}

	/**
	 * Helper: Calculate AT penalty for thermodynamic calculations.
	 */
	private double getATPenaltyH(int base1, int base2) {
		// Only A-T and T-A ends (codes 0 and 3) are penalised. G-C ends, mismatches and the code-4
		// sentinel add 0.
		return ((base1 == 0 && base2 == 3) || (base1 == 3 && base2 == 0)) ? AT_H : 0.0;
	}

	private double getATPenaltyS(int base1, int base2) {
		return ((base1 == 0 && base2 == 3) || (base1 == 3 && base2 == 0)) ? AT_S : 0.0;
	}

	/**
	 * Helper: Calculate internal loop energy.
	 */
	private double[] calculateInternalLoopEnergy(int loopSize1, int loopSize2, int i, int ii, int j, int jj,
			int numSeq1[], int numSeq2[]) {
		int loopSize = loopSize1 + loopSize2 - 1;
		if (loopSize > 30)
			loopSize = 30;

		double enthalpy, entropy;

		// loopSize is already l1 + l2 - 1, so the general-loop index below is l1 + l2 - 2; a 2x2
		// loop reads index 2.
		if (loopSize1 == 1 && loopSize2 == 1) {
			// 1x1 internal loop
			entropy = params.stackint2Entropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.stackint2Entropies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]];
			enthalpy = params.stackint2Enthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]] + params.stackint2Enthalpies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]];
		} else {
			// General internal loop
			entropy = params.interiorLoopEntropies[loopSize - 1] + params.tstackEntropies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]]
					+ params.tstackEntropies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]]
					+ ILAS * Math.abs(loopSize1 - loopSize2);
			enthalpy = params.interiorLoopEnthalpies[loopSize - 1] + params.tstackEnthalpies[numSeq1[i]][numSeq1[i + 1]][numSeq2[j]][numSeq2[j - 1]]
					+ params.tstackEnthalpies[numSeq2[jj]][numSeq2[jj + 1]][numSeq1[ii]][numSeq1[ii - 1]]
					+ ILAH * Math.abs(loopSize1 - loopSize2);
		}

		return new double[] { entropy, enthalpy };
	}

	/**
	 * Helper: Calculate stacking energy contribution.
	 */
	private double[] calculateStackEnergy(int i1, int i2, int j1, int j2, int[] numSeq1, int[] numSeq2) {
		double entropy = params.stackEntropies[numSeq1[i1]][numSeq1[i2]][numSeq2[j1]][numSeq2[j2]];
		double enthalpy = params.stackEnthalpies[numSeq1[i1]][numSeq1[i2]][numSeq2[j1]][numSeq2[j2]];
		return new double[] { entropy, enthalpy };
	}

	/**
	 * Helper class to store traceback information for dimer alignment.
	 */
	private static class TracebackCell {
		int i;
		int j;

		/**
		 * (-1, -1) marks the first pair of a helix; tracebackDimer stops there.
		 */
		TracebackCell() {
			this.i = -1;
			this.j = -1;
		}

		TracebackCell(int i, int j) {
			this.i = i;
			this.j = j;
		}
	}

	/**
	 * Trace back the dimer alignment to reconstruct the hybridization structure.
	 * This follows the traceback matrix from the best scoring position back to
	 * the start.
	 *
	 * Called by:
	 * - calculateDimer() for dimer structures
	 */
	private void tracebackDimer(int i, int j, int[] ps1, int[] ps2, TracebackCell[][] tracebackMatrix) {
		// Mark the pairing at the end position
		ps1[i - 1] = j; // i pairs with j (1-based to 0-based for ps1)
		ps2[j - 1] = i; // j pairs with i (1-based to 0-based for ps2)

		// Trace back through the matrix
		while (tracebackMatrix[i][j].i >= 0) {
			int tmp_i = tracebackMatrix[i][j].i;
			j = tracebackMatrix[i][j].j;
			i = tmp_i;
			ps1[i - 1] = j;
			ps2[j - 1] = i;
		}
	}
}
