package org.qualetec.algorithms.thal;

import org.qualetec.util.Primer3Constants;

/**
 * Result container class for Primer3 thermodynamic calculation results.
 *
 * <p>This class encapsulates all output parameters from thermodynamic algorithms
 * including Tm calculations, structure prediction, homodimer analysis, and
 * hairpin calculations. It provides chaining setters for filling in
 * specific thermodynamic parameters.</p>
 *
 * <p>An error state is marked by a temperature of -999999.0 or a non-empty message.</p>
 */
public class ThermalResults {

    /**
     * Default constructor: error-state temperature, zero energies, no alignment.
     */
    public ThermalResults() {
        this.msg = "";
        // The -999999.0 sentinel means a default-built result reports isError() until a real
        // temperature is set, even though msg is empty.
        this.temp = Primer3Constants.THAL_ERROR_SCORE; // Default to error state
        this.dg = 0.0;
        this.ds = 0.0;
        this.dh = 0.0;
        this.alignEnd1 = -1;
        this.alignEnd2 = -1;
        this.pairedBaseCount = 0;
        this.secStruct = null;
    }

    /**
     * Constructor with primary thermodynamic parameters.
     *
     * @param temp melting temperature in Celsius
     * @param dg free energy in cal/mol
     * @param ds entropy in cal/(K*mol)
     * @param dh enthalpy in cal/mol
     */
    public ThermalResults(double temp, double dg, double ds, double dh) {
        // Runs the default constructor first so msg is "" rather than null, the alignment ends are
        // -1 and secStruct is null; isSuccess() and isError() call msg.isEmpty() and need a
        // non-null msg.
        this();
        this.temp = temp;
        this.dg = dg;
        this.ds = ds;
        this.dh = dh;
    }

    /**
     * Check if this result represents a successful calculation.
     *
     * @return true if temperature is not the error value and message is empty
     */
    public boolean isSuccess() {
        // This is the exact negation of isError(). Only the exact sentinel counts as an error
        // temperature, so NaN or infinity still pass here.
        return temp != Primer3Constants.THAL_ERROR_SCORE && msg.isEmpty();
    }

    /**
     * Check if this result represents an error.
     *
     * @return true if temperature indicates error or message is set
     */
    public boolean isError() {
        return temp == Primer3Constants.THAL_ERROR_SCORE || !msg.isEmpty();
    }

    /**
     * Check if an unsuccessful calculation only found no structure, rather than failing.
     *
     * @return true if message is empty or one of the "No valid ..." messages that the alignment sets
     */
    public boolean isNoStructure() {
        return msg.isEmpty() || msg.startsWith("No valid");
    }

    /**
     * Check if temperature is a valid finite value.
     *
     * @return true if temperature is finite and not the error value
     */
    public boolean hasValidTemperature() {
        // Unlike isSuccess(), this ignores msg and also rejects NaN and infinite temperatures.
        return Primer3Constants.isFinite(temp) && temp != Primer3Constants.THAL_ERROR_SCORE;
    }

    /**
     * Set the message; a non-empty message marks the result as an error.
     *
     * @param msg error message
     * @return this instance for chaining
     */
    public ThermalResults withMessage(String msg) {
        // Passing null makes later isSuccess(), isError() and getSummary() calls throw
        // NullPointerException; pass "" to clear the error.
        this.msg = msg;
        return this;
    }

    /**
     * Set the temperature.
     *
     * @param temp melting temperature in Celsius
     * @return this instance for chaining
     */
    public ThermalResults withTemp(double temp) {
        this.temp = temp;
        return this;
    }

    /**
     * Set the free energy.
     *
     * @param dg free energy in cal/mol
     * @return this instance for chaining
     */
    public ThermalResults withDg(double dg) {
        this.dg = dg;
        return this;
    }

    /**
     * Set the entropy.
     *
     * @param ds entropy in cal/(K*mol)
     * @return this instance for chaining
     */
    public ThermalResults withDs(double ds) {
        this.ds = ds;
        return this;
    }

    /**
     * Set the enthalpy.
     *
     * @param dh enthalpy in cal/mol
     * @return this instance for chaining
     */
    public ThermalResults withDh(double dh) {
        this.dh = dh;
        return this;
    }

    /**
     * Set the alignment end1 position.
     *
     * @param alignEnd1 position in sequence1
     * @return this instance for chaining
     */
    public ThermalResults withAlignEnd1(int alignEnd1) {
        this.alignEnd1 = alignEnd1;
        return this;
    }

    /**
     * Set the alignment end2 position.
     *
     * @param alignEnd2 position in sequence2
     * @return this instance for chaining
     */
    public ThermalResults withAlignEnd2(int alignEnd2) {
        this.alignEnd2 = alignEnd2;
        return this;
    }

    /**
     * Set the secondary structure string.
     *
     * @param secStruct secondary structure representation
     * @return this instance for chaining
     */
    public ThermalResults withSecStruct(String secStruct) {
        this.secStruct = secStruct;
        return this;
    }

    /**
     * Set this result to error state with message.
     *
     * @param errorMessage error message
     */
    public void setError(String errorMessage) {
        // Forces the sentinel temperature, so isError() holds even if errorMessage is empty; dg,
        // ds, dh and the alignment ends keep their old values.
        this.msg = errorMessage;
        this.temp = Primer3Constants.THAL_ERROR_SCORE;
    }

    /**
     * Create error result.
     *
     * @param errorMessage error message
     * @return result in error state
     */
    public static ThermalResults error(String errorMessage) {
        ThermalResults result = new ThermalResults();
        result.setError(errorMessage);
        return result;
    }

    /**
     * Calculate the melting temperature from thermodynamic parameters.
     *
     * @param dh enthalpy in cal/mol
     * @param ds entropy in cal/(K*mol)
     * @param rc natural log of concentration term
     * @return melting temperature in Celsius, or -999999.0 on failure
     */
    public static double calculateTm(double dh, double ds, double rc) {
        // Only dh and ds are checked for finiteness; the same sentinel as the error state is
        // returned.
        if (!Primer3Constants.isFinite(dh) || !Primer3Constants.isFinite(ds)) {
            return Primer3Constants.THAL_ERROR_SCORE;
        }
        
        // Tm = dh / (ds + rc) - 273.15
        if (Math.abs(ds + rc) < 1e-10) {
            // A denominator this close to zero would give a huge or infinite Tm. Otherwise, for
            // example, dh=-100000, ds+rc=-280 gives 357.14 K, which is 83.99 °C.
            return Primer3Constants.THAL_ERROR_SCORE;
        }
        
        return dh / (ds + rc) - Primer3Constants.ABSOLUTE_ZERO;
    }

    /**
     * Calculate the free energy at a given temperature.
     *
     * @param dh enthalpy in cal/mol
     * @param ds entropy in cal/(K*mol)
     * @param tempCelsius temperature in Celsius
     * @return free energy in cal/mol
     */
    public static double calculateDg(double dh, double ds, double tempCelsius) {
        // Example: dh=-100000, ds=-280 at 37 °C gives 310.15 K, so dg = -100000 + 86842 = -13158
        // cal/mol.
        double tempKelvin = tempCelsius + Primer3Constants.ABSOLUTE_ZERO;
        return dh - tempKelvin * ds;
    }

    /**
     * Get formatted summary string.
     *
     * @return formatted result summary
     */
    public String getSummary() {
        // The message may be empty when only the temperature is the sentinel, which yields "ERROR:
        // ".
        if (isError()) {
            return String.format("ERROR: %s", msg);
        }
        return String.format("Tm=%.2f°C  dG=%.2f cal/mol  dH=%.2f cal/mol  dS=%.2f cal/(K·mol)",
                temp, dg, dh, ds);
    }

    /**
     * Get detailed summary including alignment positions.
     *
     * @return detailed result summary
     */
    public String getDetailedSummary() {
        if (isError()) {
            return String.format("ERROR: %s", msg);
        }
        return String.format("Tm=%.2f°C  dG=%.2f  dH=%.2f  dS=%.2f  Align:[%d,%d]",
                temp, dg, dh, ds, alignEnd1, alignEnd2);
    }

    @Override
    public String toString() {
        return getSummary();
    }

    /**
     * Get debug string with all fields.
     *
     * @return debug representation
     */
    public String toDebugString() {
        return String.format("ThermalResults{temp=%.6f, dg=%.6f, dh=%.6f, ds=%.6f, alignEnd1=%d, alignEnd2=%d, msg='%s'}",
                temp, dg, dh, ds, alignEnd1, alignEnd2, msg);
    }

    /**
     * Create a copy of this result.
     *
     * @return new ThermalResults with same values
     */
    public ThermalResults copy() {
        ThermalResults copy = new ThermalResults();
        // Fields are assigned directly, bypassing the chaining setters; sharing the String
        // references is fine because Java strings are immutable.
        copy.msg = this.msg;
        copy.temp = this.temp;
        copy.dg = this.dg;
        copy.ds = this.ds;
        copy.dh = this.dh;
        copy.alignEnd1 = this.alignEnd1;
        copy.alignEnd2 = this.alignEnd2;
        copy.pairedBaseCount = this.pairedBaseCount;
        copy.secStruct = this.secStruct;
        return copy;
    }

    /**
     * Check if this result matches another within tolerance.
     *
     * @param other other result to compare
     * @param epsilon tolerance for floating-point comparison
     * @return true if all numeric fields match within tolerance
     */
    public boolean matches(ThermalResults other, double epsilon) {
        // Any two error results match, whatever their messages or energies.
        if (this.isError() && other.isError()) {
            return true;
        }
        // A result in error never matches one that is not.
        if (this.isError() != other.isError()) {
            return false;
        }
        
        // pairedBaseCount and secStruct take no part in the comparison; the alignment ends must be
        // equal exactly.
        return Primer3Constants.doubleEquals(this.temp, other.temp, epsilon)
                && Primer3Constants.doubleEquals(this.dg, other.dg, epsilon)
                && Primer3Constants.doubleEquals(this.dh, other.dh, epsilon)
                && Primer3Constants.doubleEquals(this.ds, other.ds, epsilon)
                && this.alignEnd1 == other.alignEnd1
                && this.alignEnd2 == other.alignEnd2;
    }

    /**
     * Check if this result matches another with default tolerance.
     *
     * @param other other result to compare
     * @return true if all numeric fields match within default tolerance
     */
    public boolean matches(ThermalResults other) {
        // The default tolerance is 1e-06 for each of temp, dg, dh and ds.
        return matches(other, 1e-06);
    }

    /**
     * Primary error message.
     * Empty string for successful results.
     */
    public String msg;

    /**
     * Melting temperature in Celsius.
     * Set to -999999.0 on failure.
     */
    public double temp;

    /**
     * Gibbs free energy change in cal/mol.
     * Used for thermodynamic stability assessment.
     */
    public double dg;

    /**
     * Entropy change in cal/(K*mol).
     * Negative values indicate ordered structures.
     */
    public double ds;

    /**
     * Enthalpy change in cal/mol.
     * Negative values indicate exothermic interactions.
     */
    public double dh;

    /**
     * Alignment end position in first sequence.
     * -1 if no alignment found.
     */
    public int alignEnd1;

    /**
     * Alignment end position in second sequence.
     * -1 if no alignment found.
     */
    public int alignEnd2;

    /**
     * Number of paired bases in secondary structure.
     * 0 if no secondary structure detected.
     */
    public int pairedBaseCount;

    /**
     * Secondary structure representation string.
     * null if no secondary structure detected.
     */
    public String secStruct;
}
