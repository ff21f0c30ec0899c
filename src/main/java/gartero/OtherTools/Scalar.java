package gartero.OtherTools;

/**
 * Linear map taking the first input value to the first output value and the second to the second,
 * as given (a reversed range reverses the axis).
 */
public class Scalar {

    private final double inMin, inMax, outMin, outMax;

    public Scalar(double inMin, double inMax, double outMin, double outMax) {
        this.inMin = inMin;
        this.inMax = inMax;
        this.outMin = outMin;
        this.outMax = outMax;
    }

    public double getScale(double in) {
        return outMin + (in - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /** The input value that maps to the given output value. */
    public double getUnScale(double out) {
        return inMin + (out - outMin) * (inMax - inMin) / (outMax - outMin);
    }

    /** A length in output units expressed in input units (signed, no offset). */
    public double getUnZeroScale(double len) {
        return len * (inMax - inMin) / (outMax - outMin);
    }

    public double getInMin() {
        return inMin;
    }

    public double getInMax() {
        return inMax;
    }

    public double getOutMin() {
        return outMin;
    }
}
