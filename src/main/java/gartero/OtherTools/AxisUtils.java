package gartero.OtherTools;

import java.util.ArrayList;

/**
 * Tick spacing for axes: steps of 1, 2 or 5 times a power of ten.
 */
public class AxisUtils {

    /** Tick values every nice step from at or below min to at or above max (5 to 10 steps). */
    public static ArrayList<Double> predictBestInteveralArr(double min, double max) {
        ArrayList<Double> ticks = new ArrayList<>();
        if (!(max > min)) {
            ticks.add(min);
            return ticks;
        }
        double step = predictBestInteveral(max - min, 5, 10, false);
        for (long i = (long) Math.floor(min / step); i <= (long) Math.ceil(max / step); i++) {
            ticks.add(i * step);
        }
        return ticks;
    }

    /**
     * The smallest nice step that divides len into at most maxTicks parts; with integer set the
     * step is at least 1.
     */
    public static double predictBestInteveral(double len, int minTicks, int maxTicks, boolean integer) {
        if (!(len > 0)) {
            return 1;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(len / maxTicks)));
        double step = 10 * mag;
        for (double m : new double[]{1, 2, 5}) {
            if (len / (m * mag) <= maxTicks) {
                step = m * mag;
                break;
            }
        }
        return integer ? Math.max(1, Math.round(step)) : step;
    }
}
