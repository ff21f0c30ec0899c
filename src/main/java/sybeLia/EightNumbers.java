/*
 * Plain holder for eight summary statistics of a set of values, filled field by field by callers
 * and printed with all eight values by toString.
 */
package sybeLia;

public class EightNumbers {

    public double min;
    public double lowIQR;
    public double lowQuantile;
    public double mean;
    public double median;
    public double highQuantile;
    public double highIQR;
    public double max;

    @Override
    public String toString() {
        return "EightNumbers{" + "min=" + min + ", lowIQR=" + lowIQR + ", lowQuantile=" + lowQuantile + ", mean=" + mean + ", median=" + median + ", highQuantile=" + highQuantile + ", highIQR=" + highIQR + ", max=" + max + '}';
    }

}
