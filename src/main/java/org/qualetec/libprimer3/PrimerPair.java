package org.qualetec.libprimer3;

/**
 * PrimerPair represents a pair of PCR primers (forward and reverse)
 * along with quality metrics and additional properties.
 *
 * A PrimerPair contains:
 * - Forward primer (left)
 * - Reverse primer (right)
 * - Optional internal oligo (for detection assays)
 * - Pair quality score
 * - Melting temperature difference
 * - Product properties
 */
public class PrimerPair {

    /**
     * Forward primer (left)
     */
    public PrimerRec left;

    /**
     * Reverse primer (right)
     */
    public PrimerRec right;

    /**
     * Internal oligo (for detection assays, null for PCR primers)
     */
    public PrimerRec intl;

    /**
     * Pair quality (penalty value - lower is better)
     */
    public double pairQuality;

    /**
     * Melting temperature difference between primers (°C)
     */
    public double diffTm;

    /**
     * Predicted amplicon melting temperature
     */
    public double productTm;

    /**
     * Difference between product Tm and oligo Tm
     */
    public double productTmOligoTmDiff;

    /**
     * T-optimal A
     */
    public double tOptA;

    /**
     * Product size in base pairs
     */
    public int productSize;

    /**
     * Target flag
     */
    public boolean target;

    /**
     * Complementarity score (any position)
     */
    public double complAny;

    /**
     * Complementarity score (3' end)
     */
    public double complEnd;

    /**
     * Template mispriming score
     */
    public double templateMispriming;

    /**
     * Repeat similarity score
     */
    public double repeatSim;

    /**
     * Name of repetitive element (if applicable)
     */
    public String repName;

    /**
     * Complementarity structure (any)
     */
    public String complAnyStruct;

    /**
     * Complementarity structure (end)
     */
    public String complEndStruct;

    /**
     * Template mispriming structure
     */
    public String templateMisprimingStruct;

    /**
     * Flag indicating if this pair must be used
     */
    public boolean mustUse;

    /**
     * Default constructor - creates empty primer pair
     */
    public PrimerPair() {
        // Sets the same values as reset(), so a new field needs a default in both places.
        this.left = null;
        this.right = null;
        this.intl = null;
        this.pairQuality = 0.0;
        this.diffTm = 0.0;
        this.productTm = 0.0;
        this.productTmOligoTmDiff = 0.0;
        this.tOptA = 0.0;
        this.productSize = 0;
        this.target = false;
        this.complAny = 0.0;
        this.complEnd = 0.0;
        this.templateMispriming = 0.0;
        this.repeatSim = 0.0;
        this.repName = null;
        this.complAnyStruct = null;
        this.complEndStruct = null;
        this.templateMisprimingStruct = null;
        this.mustUse = false;
    }

    /**
     * Constructor with left and right primers
     *
     * @param left Forward primer
     * @param right Reverse primer
     */
    public PrimerPair(PrimerRec left, PrimerRec right) {
        // this() runs first, so every field not given here keeps its default.
        this();
        this.left = left;
        this.right = right;
    }

    /**
     * Constructor with left, right, and internal primers
     *
     * @param left Forward primer
     * @param right Reverse primer
     * @param intl Internal oligo (for detection assays)
     */
    public PrimerPair(PrimerRec left, PrimerRec right, PrimerRec intl) {
        this();
        this.left = left;
        this.right = right;
        this.intl = intl;
    }

    /**
     * Copy constructor - creates deep copy of another PrimerPair
     *
     * @param other PrimerPair to copy
     */
    public PrimerPair(PrimerPair other) {
        // A null source is rejected with IllegalArgumentException rather than yielding an empty
        // pair.
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null PrimerPair");
        }

        // Each non-null primer gets a new PrimerRec built from the source one, and null primers
        // stay null. The String fields below are shared references; Java strings are immutable, so
        // sharing them has the effect of a copy.
        this.left = other.left != null ? new PrimerRec(other.left) : null;
        this.right = other.right != null ? new PrimerRec(other.right) : null;
        this.intl = other.intl != null ? new PrimerRec(other.intl) : null;
        this.pairQuality = other.pairQuality;
        this.diffTm = other.diffTm;
        this.productTm = other.productTm;
        this.productTmOligoTmDiff = other.productTmOligoTmDiff;
        this.tOptA = other.tOptA;
        this.productSize = other.productSize;
        this.target = other.target;
        this.complAny = other.complAny;
        this.complEnd = other.complEnd;
        this.templateMispriming = other.templateMispriming;
        this.repeatSim = other.repeatSim;
        this.repName = other.repName;
        this.complAnyStruct = other.complAnyStruct;
        this.complEndStruct = other.complEndStruct;
        this.templateMisprimingStruct = other.templateMisprimingStruct;
        this.mustUse = other.mustUse;
    }

    /**
     * Check if this primer pair is valid
     * A valid pair must have both left and right primers
     *
     * @return true if primer pair is valid
     */
    public boolean isValid() {
        // Only left and right are required; the internal oligo is optional.
        return left != null && right != null;
    }

    /**
     * Check if this primer pair has an internal oligo
     *
     * @return true if internal oligo is present
     */
    public boolean hasInternalOligo() {
        return intl != null;
    }

    /**
     * Check if all primers in the pair are OK
     *
     * @return true if the pair is valid and every present primer is OK
     */
    public boolean isOk() {
        // isValid() is evaluated first, so left.isOk() and right.isOk() are never called on null.
        // An absent internal oligo does not make the pair fail.
        return isValid() && left.isOk() && right.isOk() &&
               (intl == null || intl.isOk());
    }

    /**
     * Get the total span of the amplicon
     * (distance from start of left primer to end of right primer)
     *
     * @return span in base pairs, or -1 if invalid
     */
    public int getSpan() {
        // -1 marks a pair that lacks either primer.
        if (!isValid()) {
            return -1;
        }

        // Use product size when it is set
        if (productSize > 0) {
            // A positive productSize wins over the coordinates, even if they would give a
            // different length.
            return productSize;
        }

        // Fallback: calculate from primer coordinates
        int leftStart = left.start;
        // Counts inclusively from left.start to the last base of the right primer, treating
        // right.start as that primer's lowest coordinate. For example, left.start 10, right.start
        // 100 and right.length 20 give rightEnd 119 and a span of 110.
        int rightEnd = right.start + right.length - 1;
        return rightEnd - leftStart + 1;
    }

    /**
     * Reset all fields to default values
     */
    public void reset() {
        // Mirrors the default constructor; keep the two in step when fields change.
        this.left = null;
        this.right = null;
        this.intl = null;
        this.pairQuality = 0.0;
        this.diffTm = 0.0;
        this.productTm = 0.0;
        this.productTmOligoTmDiff = 0.0;
        this.tOptA = 0.0;
        this.productSize = 0;
        this.target = false;
        this.complAny = 0.0;
        this.complEnd = 0.0;
        this.templateMispriming = 0.0;
        this.repeatSim = 0.0;
        this.repName = null;
        this.complAnyStruct = null;
        this.complEndStruct = null;
        this.templateMisprimingStruct = null;
        this.mustUse = false;
    }

    @Override
    public String toString() {
        // A pair missing either primer prints a fixed marker instead of the formatted line.
        if (!isValid()) {
            return "PrimerPair[invalid]";
        }

        // Product size comes from getSpan, so it shows productSize when that is set and the
        // coordinate span otherwise. ", +probe" is appended only when an internal oligo is
        // present.
        return String.format("PrimerPair[product=%dbp, Tm_L=%.1f°C, Tm_R=%.1f°C, ΔTm=%.1f°C, quality=%.2f, target=%b%s]",
                getSpan(),
                left != null ? left.temp : 0.0,
                right != null ? right.temp : 0.0,
                diffTm,
                pairQuality,
                target,
                hasInternalOligo() ? ", +probe" : "");
    }
}
