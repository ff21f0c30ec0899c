package org.qualetec.util;

/**
 * Lightweight debug logger for Primer3 Java modules.
 * <p>
 * Debug modules are enabled by JVM system properties:
 * <ul>
 *   <li>{@code -Dprimer3.debug=true} — global debugging</li>
 *   <li>{@code -Dprimer3.debug.thal=true} — thal module only</li>
 *   <li>{@code -Dprimer3.debug.dpal=true} — dpal module only</li>
 *   <li>{@code -Dprimer3.debug.oligotm=true} — oligotm module only</li>
 *   <li>{@code -Dprimer3.debug.libprimer3=true} — libprimer3 module only</li>
 * </ul>
 * <p>
 * When disabled (default), all calls return immediately without any
 * string formatting.
 */
public final class Primer3Logger {

    // Prevent instantiation
    private Primer3Logger() {
        // As in Primer3Constants, throwing here also blocks instantiation through reflection.
        throw new AssertionError("Cannot instantiate logger class");
    }

    // ==========================================================================
    // Module flags
    // ==========================================================================

    private static final boolean DEBUG_ENABLED = Boolean.getBoolean("primer3.debug");

    /**
     * Each flag is read once, when the class initializes, so setting these properties after this
     * class loads has no effect. Boolean.getBoolean is true only when the property equals "true",
     * ignoring case. The global flag turns on every module.
     */
    private static final boolean DEBUG_THAL = DEBUG_ENABLED
            || Boolean.getBoolean("primer3.debug.thal");

    private static final boolean DEBUG_DPAL = DEBUG_ENABLED
            || Boolean.getBoolean("primer3.debug.dpal");

    private static final boolean DEBUG_OLIGOTM = DEBUG_ENABLED
            || Boolean.getBoolean("primer3.debug.oligotm");

    private static final boolean DEBUG_LIBPRIMER3 = DEBUG_ENABLED
            || Boolean.getBoolean("primer3.debug.libprimer3");

    // ==========================================================================
    // Core logging (zero-overhead when disabled)
    // ==========================================================================

    /**
     * Log a debug message with automatic [MODULE:class:line:method] prefix.
     * <p>
     * The caller's class, method and line are extracted from the stack trace.
     * <p>
     * <b>Zero overhead when disabled:</b> when the module flag is false,
     * this method returns immediately before any string formatting.
     *
     * @param module one of: "THAL", "DPAL", "OLIGOTM", "PRIMER3", "LIBPRIMER3"
     * @param fmt   format string (same syntax as {@link String#format})
     * @param args  format arguments
     */
    public static void debug(String module, String fmt, Object... args) {
        // String formatting and the stack walk happen only after this check. A disabled call costs
        // just the flag lookup plus the varargs array the caller already built.
        if (!isModuleEnabled(module)) {
            return;
        }

        // Extract caller from stack trace (navigate up 2 levels)
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // Index 0 of the stack is Thread.getStackTrace and index 1 is this method, so index 2 is
        // its caller. Calling through a wrapper would report the wrapper instead of the real
        // caller.
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();

        // fmt and args must match as in String.format. A mismatch throws, but only when the module
        // is enabled, so it can go unnoticed while debugging is off.
        String message = String.format(fmt, args);
        System.err.printf("[DEBUG:%s:%s:%d:%s] %s%n",
                module, className, lineNumber, methodName, message);
    }

    /**
     * Check if debugging is enabled for the given module.
     */
    private static boolean isModuleEnabled(String module) {
        // module must not be null, and matching ignores case. "PRIMER3" shares the LIBPRIMER3
        // flag. Any unrecognized name falls back to the global flag, so it logs only under
        // -Dprimer3.debug=true.
        switch (module.toUpperCase()) {
            case "THAL":    return DEBUG_THAL;
            case "DPAL":    return DEBUG_DPAL;
            case "OLIGOTM": return DEBUG_OLIGOTM;
            case "PRIMER3":
            case "LIBPRIMER3": return DEBUG_LIBPRIMER3;
            default:        return DEBUG_ENABLED;
        }
    }

    // ==========================================================================
    // Structured logging (function enter/exit)
    // ==========================================================================

    /**
     * Log function entry.
     */
    public static void funcEnter(String module) {
        if (!isModuleEnabled(module)) return;
        // The index-2 rule from debug applies here too. These must be called directly from the
        // method being traced, or the wrong class and method are printed.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG:%s:%s:%s] >>> ENTER%n",
                module, caller.getClassName(), caller.getMethodName());
    }

    /**
     * Log function exit.
     */
    public static void funcExit(String module) {
        if (!isModuleEnabled(module)) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG:%s:%s:%s] <<< EXIT%n",
                module, caller.getClassName(), caller.getMethodName());
    }

    /**
     * Log function exit with a formatted return value.
     */
    public static void funcExitValue(String module, String fmt, Object... args) {
        if (!isModuleEnabled(module)) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        String message = String.format(fmt, args);
        System.err.printf("[DEBUG:%s:%s:%s] <<< EXIT: %s%n",
                module, caller.getClassName(), caller.getMethodName(), message);
    }

    // ==========================================================================
    // Specialized loggers
    // ==========================================================================

    /**
     * Log entropy and enthalpy.
     *
     * @param entropy the computed entropy value
     * @param enthalpy the computed enthalpy value
     */
    public static void logEntropyEnthalpy(double entropy, double enthalpy) {
        // The specialized loggers test their module flag directly and skip isModuleEnabled. Each
        // one is tied to a single module no matter which class calls it.
        if (!DEBUG_THAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_THAL:%s:%d] Entropy=%.6f  Enthalpy=%.6f%n",
                caller.getMethodName(), caller.getLineNumber(),
                entropy, enthalpy);
    }

    /**
     * Log a thermodynamic matrix position.
     *
     * @param i row index
     * @param j column index
     * @param entropy the entropy at this matrix position
     * @param enthalpy the enthalpy at this matrix position
     */
    public static void logMatrix(int i, int j, double entropy, double enthalpy) {
        if (!DEBUG_THAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_THAL:%s] Matrix[%d][%d]: S=%.6f  H=%.6f%n",
                caller.getMethodName(), i, j, entropy, enthalpy);
    }

    /**
     * Log a Tm calculation intermediate.
     *
     * @param temp the temperature
     * @param entropy the entropy
     * @param enthalpy the enthalpy
     * @param dg the Gibbs free energy
     */
    public static void logTempCalc(double temp, double entropy, double enthalpy, double dg) {
        if (!DEBUG_THAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_THAL:%s] Temp=%.2f  S=%.6f  H=%.6f  dG=%.6f%n",
                caller.getMethodName(), temp, entropy, enthalpy, dg);
    }

    /**
     * Log the thermodynamic alignment type.
     *
     * @param alignmentType the alignment type (THAL_ANY, THAL_END1, etc.)
     */
    public static void logAlignmentType(int alignmentType) {
        if (!DEBUG_THAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_THAL:%s:%d] Alignment type: %d%n",
                caller.getMethodName(), caller.getLineNumber(),
                alignmentType);
    }

    /**
     * Log DP score for a matrix cell.
     *
     * @param i row index
     * @param j column index
     * @param score the DP score at this position
     */
    public static void logDPScore(int i, int j, int score) {
        if (!DEBUG_DPAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_DPAL:%s] DP[%d][%d] = %d%n",
                caller.getMethodName(), i, j, score);
    }

    /**
     * Log final alignment score and path.
     *
     * @param finalScore the final alignment score
     * @param pos1 path start
     * @param pos2 path end
     */
    public static void logFinalScore(double finalScore, int pos1, int pos2) {
        if (!DEBUG_DPAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // %.0f rounds the score to a whole number, so 12.6 prints as 13.
        System.err.printf("[DEBUG_DPAL:%s] Final score=%.0f  path:[%d,%d]%n",
                caller.getMethodName(), finalScore, pos1, pos2);
    }

    /**
     * Log the alignment mode.
     *
     * @param alignType the alignment type (DPAL_LOCAL, DPAL_GLOBAL, etc.)
     */
    public static void logAlignmentMode(int alignType) {
        if (!DEBUG_DPAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_DPAL:%s:%d] Alignment mode: %d%n",
                caller.getMethodName(), caller.getLineNumber(), alignType);
    }

    /**
     * Log gap penalties.
     *
     * @param gdSlope gap opening penalty
     * @param gdInt gap extension penalty
     */
    public static void logGap(int gdSlope, int gdInt) {
        if (!DEBUG_DPAL) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_DPAL:%s:%d] Gap: open=%d  extend=%d%n",
                caller.getMethodName(), caller.getLineNumber(),
                gdSlope, gdInt);
    }

    /**
     * Log Tm method selection.
     *
     * @param method the Tm method (see TM_METHOD_* in Primer3Constants)
     */
    public static void logTmMethod(int method) {
        if (!DEBUG_OLIGOTM) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_OLIGOTM:%s:%d] Tm method: %d%n",
                caller.getMethodName(), caller.getLineNumber(),
                method);
    }

    /**
     * Log salt correction.
     *
     * @param saltCorrection the salt correction type
     * @param mv monovalent salt concentration (mM)
     * @param dv divalent salt concentration (mM)
     * @param dntp dNTP concentration (mM)
     */
    public static void logSaltCorrection(int saltCorrection, double mv, double dv, double dntp) {
        if (!DEBUG_OLIGOTM) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_OLIGOTM:%s] Salt correction type=%d  mv=%.2f  dv=%.2f  dntp=%.2f%n",
                caller.getMethodName(), saltCorrection, mv, dv, dntp);
    }

    /**
     * Log Tm calculation result.
     *
     * @param tm the Tm value in Celsius
     * @param gcPercent GC percentage
     * @param length duplex length
     */
    public static void logTmCalc(double tm, double gcPercent, int length) {
        if (!DEBUG_OLIGOTM) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // "%%" prints a literal percent sign after GC.
        System.err.printf("[DEBUG_OLIGOTM:%s] Tm=%.2f  GC%%=%.2f  length=%d%n",
                caller.getMethodName(), tm, gcPercent, length);
    }

    /**
     * Log nearest-neighbor parameters.
     *
     * @param deltaH the enthalpy parameter
     * @param deltaS the entropy parameter
     */
    public static void logNNParams(double deltaH, double deltaS) {
        if (!DEBUG_OLIGOTM) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        System.err.printf("[DEBUG_OLIGOTM:%s] NN: dH=%.6f  dS=%.6f%n",
                caller.getMethodName(), deltaH, deltaS);
    }

    // ==========================================================================
    // General utility logging
    // ==========================================================================

    /**
     * Log a sequence, truncated to 60 characters.
     */
    public static void logSequence(String module, String name, String seq) {
        if (!isModuleEnabled(module)) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        // seq must not be null. A 75-character sequence prints its first 60 characters followed by
        // "...", with the full length 75 in brackets.
        int len = seq.length();
        String preview = len > 60 ? seq.substring(0, 60) + "..." : seq;
        System.err.printf("[DEBUG:%s:%s:%d] Sequence %s[%d]: %s%n",
                module, caller.getMethodName(), caller.getLineNumber(),
                name, len, preview);
    }

    /**
     * Log an integer array (first 20 elements).
     */
    public static void logIntArray(String module, String name, int[] arr) {
        if (!isModuleEnabled(module)) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        StringBuilder sb = new StringBuilder();
        // At most the first 20 elements are shown, each followed by a space, and arr must not be
        // null. A 25-element array prints 20 values, then "...", with 25 as the length.
        int limit = Math.min(arr.length, 20);
        for (int i = 0; i < limit; i++) {
            sb.append(arr[i]).append(" ");
        }
        if (arr.length > 20) sb.append("...");
        System.err.printf("[DEBUG:%s:%s:%d] Array %s[%d]: %s%n",
                module, caller.getMethodName(), caller.getLineNumber(),
                name, arr.length, sb.toString());
    }

    /**
     * Log a double array (first 20 elements).
     */
    public static void logDoubleArray(String module, String name, double[] arr) {
        if (!isModuleEnabled(module)) return;
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        StringBuilder sb = new StringBuilder();
        int limit = Math.min(arr.length, 20);
        for (int i = 0; i < limit; i++) {
            // Each value is printed with four decimals, formatted with the default locale.
            sb.append(String.format("%.4f ", arr[i]));
        }
        if (arr.length > 20) sb.append("...");
        System.err.printf("[DEBUG:%s:%s:%d] Array %s[%d]: %s%n",
                module, caller.getMethodName(), caller.getLineNumber(),
                name, arr.length, sb.toString());
    }

    // ==========================================================================
    // Query methods
    // ==========================================================================

    /**
     * Check if global debugging is enabled.
     */
    public static boolean isDebugEnabled() {
        return DEBUG_ENABLED;
    }

    /**
     * Check if thal module debugging is enabled.
     */
    public static boolean isThalDebugEnabled() {
        return DEBUG_THAL;
    }

    /**
     * Check if dpal module debugging is enabled.
     */
    public static boolean isDpalDebugEnabled() {
        return DEBUG_DPAL;
    }

    /**
     * Check if oligotm module debugging is enabled.
     */
    public static boolean isOligotmDebugEnabled() {
        return DEBUG_OLIGOTM;
    }

    /**
     * Check if libprimer3 module debugging is enabled.
     */
    public static boolean isLibprimer3DebugEnabled() {
        return DEBUG_LIBPRIMER3;
    }

    /**
     * Print the current debug configuration.
     */
    public static void printDebugConfig() {
        // This prints even when every flag is false, because it checks no module flag.
        System.err.println("=== Primer3 Java Debug Configuration ===");
        System.err.println("  DEBUG_ENABLED:     " + DEBUG_ENABLED);
        System.err.println("  DEBUG_THAL:        " + DEBUG_THAL);
        System.err.println("  DEBUG_DPAL:        " + DEBUG_DPAL);
        System.err.println("  DEBUG_OLIGOTM:     " + DEBUG_OLIGOTM);
        System.err.println("  DEBUG_LIBPRIMER3:  " + DEBUG_LIBPRIMER3);
        System.err.println("========================================");
    }
}
