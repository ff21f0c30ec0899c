/*
 * Wraps ThermalAlignment behind static and per-instance calls that pair a parameter set with
 * alignment conditions. Static methods use a lazily loaded shared instance, while instance methods
 * and Builder use their own conditions. Each calculation builds a new ThermalAlignment and sets
 * the alignment type (any, hairpin or end1) on the arguments first; the static calculateDimer that
 * takes arguments is the exception. Building with a parameter directory replaces the shared
 * instance, so later static calls use those parameters with default conditions.
 */
package org.qualetec.algorithms.thal;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.qualetec.util.Primer3Constants;

/**
 * Entry point for dimer, hairpin and 3' end alignments over ThermalAlignment.
 *
 * <p>The primer3 thermodynamic parameter files are read once from the directory named by the
 * system property {@value #CONFIG_DIR_PROPERTY} (default {@value #DEFAULT_CONFIG_DIR}, where
 * Debian's primer3 package installs them). A built instance with another parameter directory
 * becomes the process-wide default.</p>
 */
public class ThermalAlignmentAPI {

    public static final String CONFIG_DIR_PROPERTY = "qualetec.thal.configDir";
    public static final String DEFAULT_CONFIG_DIR = "/etc/primer3_config";

    /**
     * Volatile, so the unlocked read in getDefault sees a fully built instance published by
     * another thread.
     */
    private static volatile ThermalAlignmentAPI defaultInstance;

    private final ThermalParameters params;
    private final ThermalArgs args;

    private ThermalAlignmentAPI(ThermalParameters params, ThermalArgs args) {
        this.params = params;
        this.args = args;
    }

    /** The shared instance with default conditions, loading the parameters on first use. */
    public static ThermalAlignmentAPI getDefault() {
        // Double-checked: the lock is taken only while no instance exists. If reading the files
        // fails, the field stays null, so the next call tries again.
        ThermalAlignmentAPI api = defaultInstance;
        if (api == null) {
            synchronized (ThermalAlignmentAPI.class) {
                if (defaultInstance == null) {
                    String dir = System.getProperty(CONFIG_DIR_PROPERTY, DEFAULT_CONFIG_DIR);
                    try {
                        defaultInstance = new ThermalAlignmentAPI(new ThermalParameters(dir), new ThermalArgs());
                    } catch (IOException e) {
                        throw new UncheckedIOException("Cannot read the primer3 thermodynamic parameters from " + dir
                                + " (install primer3 or set -D" + CONFIG_DIR_PROPERTY + ")", e);
                    }
                }
                api = defaultInstance;
            }
        }
        return api;
    }

    /**
     * A new ThermalAlignment is made per call, so calls share only the parameters.
     */
    private static ThermalResults run(ThermalParameters params, String s1, String s2, ThermalArgs a) {
        return new ThermalAlignment(params).calculate(s1, s2, a);
    }

    public static ThermalResults calculateDimer(String seq1, String seq2) {
        return getDefault().calculateDimerInstance(seq1, seq2);
    }

    /** Dimer alignment with the type given in args (any, end1 or end2). */
    public static ThermalResults calculateDimer(String seq1, String seq2, ThermalArgs args) {
        // Unlike the other methods, this keeps the type already set in args.
        return run(getDefault().params, seq1, seq2, args);
    }

    public static ThermalResults calculateSelfDimer(String seq) {
        return calculateDimer(seq, seq);
    }

    public static ThermalResults calculateHairpin(String seq) {
        return getDefault().calculateHairpinInstance(seq);
    }

    public static ThermalResults calculateHairpin(String seq, ThermalArgs args) {
        return run(getDefault().params, seq, seq, args.withType(Primer3Constants.THAL_HAIRPIN));
    }

    public static ThermalResults calculate3PrimeEnd(String seq1, String seq2) {
        // Uses the shared instance's default conditions, with the type set to end1 by the overload
        // below.
        return calculate3PrimeEnd(seq1, seq2, getDefault().args);
    }

    public static ThermalResults calculate3PrimeEnd(String seq1, String seq2, ThermalArgs args) {
        return run(getDefault().params, seq1, seq2, args.withType(Primer3Constants.THAL_END1));
    }

    public static String formatResult(ThermalResults r) {
        if (!r.isSuccess()) {
            // A failure with an empty message is reported as no structure found.
            return r.msg.isEmpty() ? "No secondary structure found" : "Error: " + r.msg;
        }
        return String.format("Tm=%.2f°C dG=%.0f cal/mol dH=%.0f cal/mol dS=%.2f cal/(K·mol)", r.temp, r.dg, r.dh, r.ds);
    }

    public static String assessResult(ThermalResults r, double maxTm) {
        if (!r.isSuccess()) {
            // A Tm equal to maxTm counts as OK; for example, Tm 47.5 against a limit of 45 is a
            // problem.
            return r.isNoStructure() ? "OK: no stable structure" : "Error: " + r.msg;
        }
        return r.temp > maxTm
                ? String.format("PROBLEM: Tm %.2f°C is above %.2f°C", r.temp, maxTm)
                : String.format("OK: Tm %.2f°C is not above %.2f°C", r.temp, maxTm);
    }

    /**
     * A failed calculation, including one that found no structure, never counts as a problem; the
     * hairpin check uses the same rule.
     */
    public static boolean isDimerProblematic(ThermalResults r, double maxTm) {
        return r.isSuccess() && r.temp > maxTm;
    }

    public static boolean isHairpinProblematic(ThermalResults r, double maxTm) {
        return r.isSuccess() && r.temp > maxTm;
    }

    /**
     * Uses this instance's own parameters and conditions, not the shared ones.
     */
    public ThermalResults calculateDimerInstance(String seq1, String seq2) {
        return run(params, seq1, seq2, args.withType(Primer3Constants.THAL_ANY));
    }

    public ThermalResults calculateHairpinInstance(String seq) {
        return run(params, seq, seq, args.withType(Primer3Constants.THAL_HAIRPIN));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Conditions and parameter directory for an instance. */
    public static class Builder {
        /**
         * The setters write straight into this object, and the instance that build returns
         * receives this same object.
         */
        private final ThermalArgs args = new ThermalArgs();
        private String parameterDirectory;

        public Builder saltConcentration(double mM) { args.mv = mM; return this; }

        public Builder magnesiumConcentration(double mM) { args.dv = mM; return this; }

        public Builder dntpConcentration(double mM) { args.dntp = mM; return this; }

        public Builder primerConcentration(double nM) { args.dnaConc = nM; return this; }

        public Builder temperature(double celsius) { args.temp = celsius; return this; }

        public Builder parameterDirectory(String dir) { parameterDirectory = dir; return this; }

        /** Builds the instance; with a parameter directory it becomes the process-wide default. */
        public ThermalAlignmentAPI build() throws IOException {
            if (parameterDirectory == null) {
                // Without a directory, the instance shares the default parameters and loads them
                // first if needed.
                return new ThermalAlignmentAPI(getDefault().params, args);
            }
            // The directory is read before the shared instance is touched, so a read failure
            // leaves the default unchanged.
            ThermalAlignmentAPI api = new ThermalAlignmentAPI(new ThermalParameters(parameterDirectory), args);
            synchronized (ThermalAlignmentAPI.class) {
                // The new default gets default conditions, not this builder's.
                defaultInstance = new ThermalAlignmentAPI(api.params, new ThermalArgs());
            }
            return api;
        }

        /**
         * With a directory set, every call re-reads the parameter files, and an IOException
         * becomes an UncheckedIOException.
         */
        private ThermalParameters params() {
            if (parameterDirectory == null) {
                return getDefault().params;
            }
            try {
                return new ThermalParameters(parameterDirectory);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Calculates directly from the builder without building, so the shared instance is not
         * replaced.
         */
        public ThermalResults calculateDimer(String seq1, String seq2) {
            return run(params(), seq1, seq2, args.withType(Primer3Constants.THAL_ANY));
        }

        public ThermalResults calculateHairpin(String seq) {
            return run(params(), seq, seq, args.withType(Primer3Constants.THAL_HAIRPIN));
        }
    }
}
