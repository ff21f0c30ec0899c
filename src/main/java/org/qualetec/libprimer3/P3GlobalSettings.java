package org.qualetec.libprimer3;

import org.qualetec.oligotm.SaltCorrectionType;
import org.qualetec.oligotm.TmMethod;

/**
 * Global settings for Primer3 primer picking.
 * <p>
 * This class consolidates all the general parameters that control primer picking
 * behavior, including which primers to pick, output limits, and various global
 * constraints.
 *
 * @see OligoArgs
 */
public class P3GlobalSettings {

    // =========================================================================
    // Task Control Parameters
    // =========================================================================

    /** The primer design task to perform */
    public TaskType primerTask;

    /** Whether to pick left primers */
    public boolean pickLeftPrimer;

    /** Whether to pick right primers */
    public boolean pickRightPrimer;

    /** Whether to pick internal oligos */
    public boolean pickInternalOligo;

    /** Internal oligo reverse-complement flag */
    public boolean revCompInternalOligoGC;

    /** Flag restricting a G at the 5' end of internal oligos */
    public boolean noInternalOligo5G;

    // =========================================================================
    // File and Processing Flags
    // =========================================================================

    /** Whether to work in file flag mode */
    public boolean fileFlag;

    /** First base index for numbering - 0 or 1 */
    public int firstBaseIndex;

    /** Liberal base handling flag */
    public boolean liberalBase;

    // =========================================================================
    // Output Control Parameters
    // =========================================================================

    /** Number of primer triples/pairs/oligos to return */
    public int numReturn;

    /** Return best primers rather than give up when policy is violated */
    public boolean pickAnyway;

    /** Treat ambiguity codes in libraries as consensus */
    public boolean libAmbiguityCodesConsensus;

    /** Minimum masked base quality for a primer to be acceptable */
    public int qualityRangeMin;

    /** Maximum masked base quality for a primer to be acceptable */
    public int qualityRangeMax;

    // =========================================================================
    // Primer and Oligo Arguments
    // =========================================================================

    /** Parameters for primer selection */
    public OligoArgs primerArgs;

    /** Parameters for internal oligo selection */
    public OligoArgs internalOligoArgs;

    // =========================================================================
    // Melting Temperature Parameters
    // =========================================================================

    /** Tm calculation method */
    public TmMethod tmMethod;

    /** Salt correction formula */
    public SaltCorrectionType saltCorrection;

    /** Annealing temperature */
    public double annealingTemp;

    // =========================================================================
    // Primer Constraints
    // =========================================================================

    /** Maximum stability for delta G of duplex formed by primer/template */
    public double maxEndStability;

    /** Max number of Gs or Cs allowed in the three 3' bases of any primer */
    public int maxEndGc;

    /** Required number of Gs and Cs amongst the last five bases at the 3' end */
    public int gcClamp;

    /** Use lowercase soft masking. FALSE=uppercase hard masking */
    public boolean lowercaseMasking;

    /** Parameters for sequencing primer selection */
    public SequencingParameters sequencing;

    /** Weight for Tm being outside [Topt - tm_gt, Topt + tm_lt] range */
    public double outsidePenalty;

    /** Weight for Tm being inside [Topt - tm_gt, Topt + tm_lt] range */
    public double insidePenalty;

    // =========================================================================
    // Product Size Ranges
    // =========================================================================

    /** Maximum number of product size ranges allowed */
    public static final int MAX_PRODUCT_SIZE_RANGES = 200;

    /** Minimum product size for each interval */
    public int[] prMin;

    /** Maximum product size for each interval */
    public int[] prMax;

    /** Number of intervals for product length range */
    public int numIntervals;

    /** Optimum product size */
    public int productOptSize;

    /** Forces product melting temperature lesser or equal to */
    public double productMaxTm;

    /** Forces product melting temperature greater or equal to */
    public double productMinTm;

    /** Optimum product melting temperature */
    public double productOptTm;

    // =========================================================================
    // Primer Pair Constraints
    // =========================================================================

    /** Maximum template mispriming score for a primer pair */
    public double pairMaxTemplateMispriming;

    /** Thermodynamic counterpart of pairMaxTemplateMispriming */
    public double pairMaxTemplateMisprimingTh;

    /** Maximum allowed weighted similarity for mispriming repeat library */
    public double pairRepeatCompl;

    /** Maximum similarity between the two primers anywhere */
    public double pairComplAny;

    /** Thermodynamic counterpart of pairComplAny */
    public double pairComplAnyTh;

    /** Maximum 3' complementarity between the two primers */
    public double pairComplEnd;

    /** Thermodynamic counterpart of pairComplEnd */
    public double pairComplEndTh;

    /** Use thermodynamic approach for oligo duplex alignment */
    public boolean thermodynamicOligoAlignment;

    /** Use thermodynamic approach for template alignment */
    public boolean thermodynamicTemplateAlignment;

    /** Show secondary structure alignments */
    public boolean showSecondaryStructureAlignment;

    /** Maximum allowed melting temperature difference for primer pairs */
    public double maxDiffTm;

    /** Pair weights for the primer pair */
    public PairWeights pairWeights;

    // =========================================================================
    // Distance Constraints
    // =========================================================================

    /** Minimum distance from left primer 3' end to right boundary of any target */
    public int minLeftThreePrimeDistance;

    /** Minimum distance from internal oligo 3' end to right boundary of any target */
    public int minInternalThreePrimeDistance;

    /** Minimum distance from right primer 3' end to left boundary of any target */
    public int minRightThreePrimeDistance;

    // =========================================================================
    // Masking Flags
    // =========================================================================

    /** If true, mask the template (Ns) */
    public boolean maskTemplate;

    /** Set to 1 if the masking parameters are changed between invocations of primer3 */
    public boolean maskingParametersChanged;

    // =========================================================================
    // Debug/Development Flags
    // =========================================================================

    /** Enable dump/debug output */
    public boolean dump;

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * Default constructor with all Primer3 default values.
     */
    public P3GlobalSettings() {
        // Default task
        this.primerTask = TaskType.PICK_PCR_PRIMERS;
        // The pick flags are stored apart from primerTask. The factory methods and
        // updatePickFlagsFromTask are what keep the two matching.
        this.pickLeftPrimer = true;
        this.pickRightPrimer = true;
        this.pickInternalOligo = false;
        this.revCompInternalOligoGC = false;
        this.noInternalOligo5G = false;

        // File flag
        this.fileFlag = false;

        // First base index - defaults to 0
        this.firstBaseIndex = 0;

        // Liberal base - default FALSE
        this.liberalBase = false;

        // Output control
        this.numReturn = 5;
        this.pickAnyway = false;

        // Library ambiguity codes consensus
        this.libAmbiguityCodesConsensus = false;

        // Quality range - default 0-100
        this.qualityRangeMin = 0;
        this.qualityRangeMax = 100;

        // Primer arguments
        this.primerArgs = new OligoArgs();
        this.internalOligoArgs = OligoArgs.forInternalOligo();

        // Tm settings
        this.tmMethod = TmMethod.SANTALUCIA_AUTO;
        this.saltCorrection = SaltCorrectionType.SANTALUCIA;
        this.annealingTemp = -1000.0;

        // Primer constraints
        this.maxEndStability = 9.0;
        this.maxEndGc = 5;
        this.gcClamp = 0;

        // Masking
        this.lowercaseMasking = false;

        // Sequencing
        this.sequencing = new SequencingParameters();

        // Tm penalties
        this.outsidePenalty = 0.0;
        this.insidePenalty = 0.0;

        // Product size ranges
        this.prMin = new int[MAX_PRODUCT_SIZE_RANGES];
        this.prMax = new int[MAX_PRODUCT_SIZE_RANGES];
        // Only the first numIntervals slots of prMin and prMax are meaningful. The rest is spare
        // capacity up to MAX_PRODUCT_SIZE_RANGES. The default is one range, 100 to 300.
        this.numIntervals = 1;
        this.prMin[0] = 100;
        this.prMax[0] = 300;

        // Product size and Tm constraints
        this.productOptSize = -1;
        // Plus and minus 1E06 lie far outside any melting temperature, so by default these bounds
        // do not restrict the product Tm.
        this.productMaxTm = 1E06;
        this.productMinTm = -1E06;
        this.productOptTm = -1E06;

        // Primer pair constraints
        this.pairMaxTemplateMispriming = 24.0;
        this.pairMaxTemplateMisprimingTh = 47.0;
        this.pairRepeatCompl = 24.0;
        this.pairComplAny = 8.0;
        this.pairComplAnyTh = 47.0;
        this.pairComplEnd = 3.0;
        this.pairComplEndTh = 47.0;

        // Alignment settings - all FALSE by default
        this.thermodynamicOligoAlignment = false;
        this.thermodynamicTemplateAlignment = false;
        this.showSecondaryStructureAlignment = false;

        // Max Tm difference
        this.maxDiffTm = 100.0;

        // Pair weights
        this.pairWeights = new PairWeights();

        // Distance constraints - default -1 (unset/disabled)
        this.minLeftThreePrimeDistance = -1;
        this.minInternalThreePrimeDistance = -1;
        this.minRightThreePrimeDistance = -1;

        // Masking flags - default FALSE
        this.maskTemplate = false;
        this.maskingParametersChanged = false;

        // Dump/debug flag - default FALSE
        this.dump = false;
    }

    /**
     * Copy constructor.
     * <p>
     * Creates a deep copy of the given P3GlobalSettings object.
     *
     * @param other The P3GlobalSettings to copy
     * @throws IllegalArgumentException if other is null
     */
    public P3GlobalSettings(P3GlobalSettings other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null P3GlobalSettings");
        }

        // Task control - immutable enum
        this.primerTask = other.primerTask;
        this.pickLeftPrimer = other.pickLeftPrimer;
        this.pickRightPrimer = other.pickRightPrimer;
        this.pickInternalOligo = other.pickInternalOligo;
        this.revCompInternalOligoGC = other.revCompInternalOligoGC;
        this.noInternalOligo5G = other.noInternalOligo5G;

        // File flags - primitives
        this.fileFlag = other.fileFlag;
        this.firstBaseIndex = other.firstBaseIndex;
        this.liberalBase = other.liberalBase;

        // Output control - primitives
        this.numReturn = other.numReturn;
        this.pickAnyway = other.pickAnyway;
        this.libAmbiguityCodesConsensus = other.libAmbiguityCodesConsensus;
        this.qualityRangeMin = other.qualityRangeMin;
        this.qualityRangeMax = other.qualityRangeMax;

        // Primer/oligo arguments - mutable, deep copy
        this.primerArgs = new OligoArgs(other.primerArgs);
        this.internalOligoArgs = new OligoArgs(other.internalOligoArgs);

        // Tm parameters - immutable enums
        this.tmMethod = other.tmMethod;
        this.saltCorrection = other.saltCorrection;
        this.annealingTemp = other.annealingTemp;

        // Primer constraints - primitives
        this.maxEndStability = other.maxEndStability;
        this.maxEndGc = other.maxEndGc;
        this.gcClamp = other.gcClamp;
        this.lowercaseMasking = other.lowercaseMasking;

        // Sequencing - mutable, deep copy
        this.sequencing = new SequencingParameters(other.sequencing);

        // Tm penalties - primitives
        this.outsidePenalty = other.outsidePenalty;
        this.insidePenalty = other.insidePenalty;

        // Product size ranges - arrays, deep copy
        this.prMin = new int[MAX_PRODUCT_SIZE_RANGES];
        this.prMax = new int[MAX_PRODUCT_SIZE_RANGES];
        // This copies all MAX_PRODUCT_SIZE_RANGES slots, not just the first numIntervals, so
        // unused slots carry over as well. Both source arrays must hold at least that many
        // entries, or System.arraycopy throws IndexOutOfBoundsException. A null array throws
        // NullPointerException.
        System.arraycopy(other.prMin, 0, this.prMin, 0, MAX_PRODUCT_SIZE_RANGES);
        System.arraycopy(other.prMax, 0, this.prMax, 0, MAX_PRODUCT_SIZE_RANGES);
        this.numIntervals = other.numIntervals;

        // Product parameters - primitives
        this.productOptSize = other.productOptSize;
        this.productMaxTm = other.productMaxTm;
        this.productMinTm = other.productMinTm;
        this.productOptTm = other.productOptTm;

        // Primer pair constraints - primitives
        this.pairMaxTemplateMispriming = other.pairMaxTemplateMispriming;
        this.pairMaxTemplateMisprimingTh = other.pairMaxTemplateMisprimingTh;
        this.pairRepeatCompl = other.pairRepeatCompl;
        this.pairComplAny = other.pairComplAny;
        this.pairComplAnyTh = other.pairComplAnyTh;
        this.pairComplEnd = other.pairComplEnd;
        this.pairComplEndTh = other.pairComplEndTh;

        // Alignment settings - primitives
        this.thermodynamicOligoAlignment = other.thermodynamicOligoAlignment;
        this.thermodynamicTemplateAlignment = other.thermodynamicTemplateAlignment;
        this.showSecondaryStructureAlignment = other.showSecondaryStructureAlignment;

        // Max Tm difference - primitive
        this.maxDiffTm = other.maxDiffTm;

        // Pair weights - mutable, deep copy
        this.pairWeights = new PairWeights(other.pairWeights);

        // Distance constraints - primitives
        this.minLeftThreePrimeDistance = other.minLeftThreePrimeDistance;
        this.minInternalThreePrimeDistance = other.minInternalThreePrimeDistance;
        this.minRightThreePrimeDistance = other.minRightThreePrimeDistance;

        // Masking flags - primitives
        this.maskTemplate = other.maskTemplate;
        this.maskingParametersChanged = other.maskingParametersChanged;

        // Debug flag
        this.dump = other.dump;
    }

    /**
     * Factory method for standard PCR primer settings.
     *
     * @return P3GlobalSettings configured for standard PCR
     */
    public static P3GlobalSettings forPcrPrimers() {
        // The flags are set by hand next to the task rather than through updatePickFlagsFromTask.
        // Changing one here without the other leaves them out of step.
        P3GlobalSettings settings = new P3GlobalSettings();
        settings.primerTask = TaskType.PICK_PCR_PRIMERS;
        settings.pickLeftPrimer = true;
        settings.pickRightPrimer = true;
        settings.pickInternalOligo = false;
        return settings;
    }

    /**
     * Factory method for PCR primers plus internal probe.
     *
     * @return P3GlobalSettings configured for PCR with probe
     */
    public static P3GlobalSettings forPcrPrimersAndProbe() {
        P3GlobalSettings settings = new P3GlobalSettings();
        settings.primerTask = TaskType.PICK_PCR_PRIMERS_AND_PROBE;
        settings.pickLeftPrimer = true;
        settings.pickRightPrimer = true;
        settings.pickInternalOligo = true;
        return settings;
    }

    /**
     * Factory method for left primer only.
     *
     * @return P3GlobalSettings configured for left primer only
     */
    public static P3GlobalSettings forLeftPrimerOnly() {
        P3GlobalSettings settings = new P3GlobalSettings();
        settings.primerTask = TaskType.PICK_LEFT_ONLY;
        settings.pickLeftPrimer = true;
        settings.pickRightPrimer = false;
        settings.pickInternalOligo = false;
        return settings;
    }

    /**
     * Factory method for right primer only.
     *
     * @return P3GlobalSettings configured for right primer only
     */
    public static P3GlobalSettings forRightPrimerOnly() {
        P3GlobalSettings settings = new P3GlobalSettings();
        settings.primerTask = TaskType.PICK_RIGHT_ONLY;
        settings.pickLeftPrimer = false;
        settings.pickRightPrimer = true;
        settings.pickInternalOligo = false;
        return settings;
    }

    /**
     * Factory method for sequencing primers.
     *
     * @return P3GlobalSettings configured for sequencing primer selection
     */
    public static P3GlobalSettings forSequencingPrimers() {
        P3GlobalSettings settings = new P3GlobalSettings();
        settings.primerTask = TaskType.PICK_SEQUENCING_PRIMERS;
        settings.pickLeftPrimer = true;
        settings.pickRightPrimer = false;
        settings.pickInternalOligo = false;
        return settings;
    }

    // =========================================================================
    // Product Size Range Management
    // =========================================================================

    /**
     * Clear all product size ranges.
     */
    public void clearProductSizeRanges() {
        // Every slot is zeroed, so a later copy of the whole array carries no stale bounds. With
        // zero intervals validate still passes, because its per-range loop does not run.
        numIntervals = 0;
        for (int i = 0; i < MAX_PRODUCT_SIZE_RANGES; i++) {
            prMin[i] = 0;
            prMax[i] = 0;
        }
    }

    /**
     * Add a product size range.
     *
     * @param min Minimum product size (must be &gt; 0)
     * @param max Maximum product size (must be &gt; 0 and &gt;= min)
     * @return true if range was added, false if invalid or max ranges reached
     */
    public boolean addProductSizeRange(int min, int max) {
        // Capacity is checked before the values, so once 200 ranges are stored even a valid range
        // returns false. A rejected call leaves numIntervals and both arrays untouched.
        if (numIntervals >= MAX_PRODUCT_SIZE_RANGES) {
            return false;
        }
        if (min <= 0 || max <= 0 || min > max) {
            return false;
        }
        // Ranges fill slots in order from index 0. After the default 100-300, adding 150-250 puts
        // it at index 1 and makes numIntervals 2.
        prMin[numIntervals] = min;
        prMax[numIntervals] = max;
        numIntervals++;
        return true;
    }

    /**
     * Set a single product size range (clears existing ranges first).
     *
     * @param min Minimum product size
     * @param max Maximum product size
     */
    public void setProductSizeRange(int min, int max) {
        // The result of addProductSizeRange is dropped. If min or max is rejected, the settings
        // end up with zero intervals rather than keeping the old range.
        clearProductSizeRanges();
        addProductSizeRange(min, max);
    }

    /**
     * Get the product size range at the given index.
     *
     * @param index Range index (0 to numIntervals-1)
     * @return Array with [min, max] or null if invalid index
     */
    public int[] getProductSizeRange(int index) {
        // An index at or past numIntervals returns null even though that slot exists in the array.
        if (index < 0 || index >= numIntervals) {
            return null;
        }
        // A new two-element array is returned, so editing it does not change the stored range.
        return new int[] { prMin[index], prMax[index] };
    }

    // =========================================================================
    // Validation
    // =========================================================================

    /**
     * Validate that the global settings are consistent.
     *
     * @return true if settings are valid
     */
    public boolean validate() {
        // Check sub-objects
        if (primerArgs == null || !primerArgs.validate()) {
            return false;
        }
        if (internalOligoArgs == null || !internalOligoArgs.validate()) {
            return false;
        }
        if (pairWeights == null || !pairWeights.validate()) {
            return false;
        }
        if (sequencing == null || !sequencing.validate()) {
            return false;
        }

        // Check output control
        if (numReturn < 0) {
            return false;
        }
        // Equal bounds are accepted. The defaults give the range 0 to 100.
        if (qualityRangeMin < 0 || qualityRangeMax < qualityRangeMin) {
            return false;
        }

        // Check product size ranges
        if (numIntervals < 0 || numIntervals > MAX_PRODUCT_SIZE_RANGES) {
            return false;
        }
        for (int i = 0; i < numIntervals; i++) {
            // Each active range needs both ends positive and min not above max. A range such as
            // 200-200 passes.
            if (prMin[i] <= 0 || prMax[i] <= 0 || prMin[i] > prMax[i]) {
                return false;
            }
        }

        // Check numeric ranges
        if (gcClamp < 0) {
            return false;
        }
        if (maxEndGc < 0) {
            return false;
        }

        // Check distance constraints
        if (minLeftThreePrimeDistance < -1) {
            return false;
        }
        if (minRightThreePrimeDistance < -1) {
            return false;
        }
        if (minInternalThreePrimeDistance < -1) {
            return false;
        }

        return true;
    }

    /**
     * Get validation error message, if any.
     *
     * @return Error message or null if valid
     */
    public String getValidationError() {
        // This returns null exactly when validate returns true, so the two agree on validity.
        if (validate()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Invalid P3GlobalSettings: ");

        // Check sub-objects
        if (primerArgs == null) {
            sb.append("primerArgs is null; ");
        } else if (!primerArgs.validate()) {
            sb.append("primerArgs invalid (").append(primerArgs.getValidationError()).append("); ");
        }
        if (internalOligoArgs == null) {
            sb.append("internalOligoArgs is null; ");
        } else if (!internalOligoArgs.validate()) {
            sb.append("internalOligoArgs invalid (").append(internalOligoArgs.getValidationError()).append("); ");
        }
        if (pairWeights == null) {
            sb.append("pairWeights is null; ");
        } else if (!pairWeights.validate()) {
            sb.append("pairWeights invalid (").append(pairWeights.getValidationError()).append("); ");
        }
        if (sequencing == null) {
            sb.append("sequencing is null; ");
        } else if (!sequencing.validate()) {
            sb.append("sequencing invalid (").append(sequencing.getValidationError()).append("); ");
        }

        // Check output control
        if (numReturn < 0) {
            sb.append("numReturn must be >= 0 (got ").append(numReturn).append("); ");
        }
        if (qualityRangeMin < 0 || qualityRangeMax < qualityRangeMin) {
            sb.append(String.format("invalid quality range [%d, %d]; ", qualityRangeMin, qualityRangeMax));
        }

        // Check product size ranges
        if (numIntervals < 0 || numIntervals > MAX_PRODUCT_SIZE_RANGES) {
            sb.append("numIntervals out of range; ");
        }
        // The extra bound stops at the array size when numIntervals is out of range. This method
        // keeps going after that failure instead of returning.
        for (int i = 0; i < numIntervals && i < MAX_PRODUCT_SIZE_RANGES; i++) {
            if (prMin[i] <= 0 || prMax[i] <= 0 || prMin[i] > prMax[i]) {
                sb.append(String.format("invalid product size range [%d]: %d-%d; ", i, prMin[i], prMax[i]));
            }
        }

        // Check numeric ranges
        if (gcClamp < 0) {
            sb.append("gcClamp must be >= 0 (got ").append(gcClamp).append("); ");
        }
        if (maxEndGc < 0) {
            sb.append("maxEndGc must be >= 0 (got ").append(maxEndGc).append("); ");
        }

        // Check distance constraints
        if (minLeftThreePrimeDistance < -1) {
            sb.append("minLeftThreePrimeDistance must be >= -1 (got ").append(minLeftThreePrimeDistance).append("); ");
        }
        if (minRightThreePrimeDistance < -1) {
            sb.append("minRightThreePrimeDistance must be >= -1 (got ").append(minRightThreePrimeDistance).append("); ");
        }
        if (minInternalThreePrimeDistance < -1) {
            sb.append("minInternalThreePrimeDistance must be >= -1 (got ").append(minInternalThreePrimeDistance).append("); ");
        }

        // trim removes only the trailing space, so the message ends in a semicolon, for example
        // "Invalid P3GlobalSettings: numReturn must be >= 0 (got -1);".
        return sb.toString().trim();
    }

    // =========================================================================
    // Utility Methods
    // =========================================================================

    /**
     * Update pick flags based on the current primer task.
     * <p>
     * Call this after changing primerTask to synchronize the pick flags.
     */
    public void updatePickFlagsFromTask() {
        // With a null task the pick flags stay as they were.
        if (primerTask != null) {
            pickLeftPrimer = primerTask.picksLeft();
            pickRightPrimer = primerTask.picksRight();
            pickInternalOligo = primerTask.picksInternal();
        }
    }

    /**
     * Reset to Primer3 default values.
     * <p>
     * Resets all fields to the same values as a default-constructed P3GlobalSettings.
     */
    public void resetToDefaults() {
        // A fresh default instance is the single source of default values. A new field needs its
        // default in the constructor and a copy line here, or it survives a reset unchanged.
        P3GlobalSettings defaults = new P3GlobalSettings();

        // Task control
        this.primerTask = defaults.primerTask;
        this.pickLeftPrimer = defaults.pickLeftPrimer;
        this.pickRightPrimer = defaults.pickRightPrimer;
        this.pickInternalOligo = defaults.pickInternalOligo;
        this.revCompInternalOligoGC = defaults.revCompInternalOligoGC;
        this.noInternalOligo5G = defaults.noInternalOligo5G;

        // File flags
        this.fileFlag = defaults.fileFlag;
        this.firstBaseIndex = defaults.firstBaseIndex;
        this.liberalBase = defaults.liberalBase;

        // Output control
        this.numReturn = defaults.numReturn;
        this.pickAnyway = defaults.pickAnyway;
        this.libAmbiguityCodesConsensus = defaults.libAmbiguityCodesConsensus;
        this.qualityRangeMin = defaults.qualityRangeMin;
        this.qualityRangeMax = defaults.qualityRangeMax;

        // Primer/oligo arguments - use copy constructors
        this.primerArgs = new OligoArgs(defaults.primerArgs);
        this.internalOligoArgs = new OligoArgs(defaults.internalOligoArgs);

        // Tm parameters
        this.tmMethod = defaults.tmMethod;
        this.saltCorrection = defaults.saltCorrection;
        this.annealingTemp = defaults.annealingTemp;

        // Primer constraints
        this.maxEndStability = defaults.maxEndStability;
        this.maxEndGc = defaults.maxEndGc;
        this.gcClamp = defaults.gcClamp;
        this.lowercaseMasking = defaults.lowercaseMasking;

        // Sequencing
        this.sequencing = new SequencingParameters(defaults.sequencing);

        // Tm penalties
        this.outsidePenalty = defaults.outsidePenalty;
        this.insidePenalty = defaults.insidePenalty;

        // Product size ranges - copy arrays
        System.arraycopy(defaults.prMin, 0, this.prMin, 0, MAX_PRODUCT_SIZE_RANGES);
        System.arraycopy(defaults.prMax, 0, this.prMax, 0, MAX_PRODUCT_SIZE_RANGES);
        this.numIntervals = defaults.numIntervals;

        // Product parameters
        this.productOptSize = defaults.productOptSize;
        this.productMaxTm = defaults.productMaxTm;
        this.productMinTm = defaults.productMinTm;
        this.productOptTm = defaults.productOptTm;

        // Pair constraints
        this.pairMaxTemplateMispriming = defaults.pairMaxTemplateMispriming;
        this.pairMaxTemplateMisprimingTh = defaults.pairMaxTemplateMisprimingTh;
        this.pairRepeatCompl = defaults.pairRepeatCompl;
        this.pairComplAny = defaults.pairComplAny;
        this.pairComplAnyTh = defaults.pairComplAnyTh;
        this.pairComplEnd = defaults.pairComplEnd;
        this.pairComplEndTh = defaults.pairComplEndTh;

        // Alignment settings
        this.thermodynamicOligoAlignment = defaults.thermodynamicOligoAlignment;
        this.thermodynamicTemplateAlignment = defaults.thermodynamicTemplateAlignment;
        this.showSecondaryStructureAlignment = defaults.showSecondaryStructureAlignment;

        // Max Tm difference
        this.maxDiffTm = defaults.maxDiffTm;

        // Pair weights - use copy constructor
        this.pairWeights = new PairWeights(defaults.pairWeights);

        // Distance constraints
        this.minLeftThreePrimeDistance = defaults.minLeftThreePrimeDistance;
        this.minInternalThreePrimeDistance = defaults.minInternalThreePrimeDistance;
        this.minRightThreePrimeDistance = defaults.minRightThreePrimeDistance;

        // Masking flags
        this.maskTemplate = defaults.maskTemplate;
        this.maskingParametersChanged = defaults.maskingParametersChanged;

        // Debug flag
        this.dump = defaults.dump;
    }

    @Override
    public String toString() {
        // Only the first range is shown, and it prints as 0-0 when there are no intervals. The Tm
        // pair is productMinTm and productMaxTm, so the defaults print as -1000000.0-1000000.0.
        return String.format("P3GlobalSettings[task=%s, numReturn=%d, productSize=%d-%d, " +
                        "Tm=%.1f-%.1f, pickLeft=%b, pickRight=%b, pickInternal=%b]",
                primerTask,
                numReturn,
                numIntervals > 0 ? prMin[0] : 0,
                numIntervals > 0 ? prMax[0] : 0,
                productMinTm,
                productMaxTm,
                pickLeftPrimer,
                pickRightPrimer,
                pickInternalOligo);
    }
}
