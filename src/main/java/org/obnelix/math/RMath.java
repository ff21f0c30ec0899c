package org.obnelix.math;

/**
 * R's elementary maths (log, exp, pow, sqrt) for the analysis code. The functions are computed in
 * Java with StrictMath, so they give the same bits on every platform and are always available.
 */
public final class RMath {

    private RMath() {
    }

    /**
     * True when the functions can be used; they are pure Java, so always.
     */
    public static boolean isAvailable() {
        return true;
    }

    /** Natural logarithm: log(0) = -Inf, log of a negative number = NaN. */
    public static double log(double x) {
        return StrictMath.log(x);
    }

    public static double exp(double x) {
        return StrictMath.exp(x);
    }

    /** As R_pow: x^0 and 1^y are 1 even when the other argument is NaN. */
    public static double pow(double x, double y) {
        if (x == 1.0 || y == 0.0) {
            return 1.0;
        }
        return StrictMath.pow(x, y);
    }

    public static double sqrt(double x) {
        return StrictMath.sqrt(x);
    }
}
