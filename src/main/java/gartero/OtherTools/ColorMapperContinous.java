/*
 * Init scans the inputs for their minimum and maximum. getColorOf normalises a value into that
 * range, clamps it to 0..1 and blends the two neighbouring anchors linearly, channel by channel
 * including alpha. Init must run after setInArr, and again whenever the inputs change. Before
 * Init, min and max are both 0.
 */
package gartero.OtherTools;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Maps numbers onto a gradient through evenly spaced anchor colours, from the smallest to the
 * largest input value. Call Init after setting the anchors and the inputs.
 */
public class ColorMapperContinous {

    private ArrayList<Color> anchors = new ArrayList<>();
    private ArrayList<Double> inArr = new ArrayList<>();
    private double min, max;

    public void setDefinedColorAnchor(ArrayList<Color> anchors) {
        this.anchors = anchors;
    }

    public void setInArr(ArrayList<Double> inArr) {
        this.inArr = inArr;
    }

    public void Init() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        for (double v : inArr) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
    }

    public Color getColorOf(double value) {
        if (anchors.size() == 1) {
            return anchors.get(0);
        }
        // When min equals max (one input, or all inputs equal), every value maps to the first
        // anchor; values outside the range are clamped to the end anchors.
        double t = max > min ? (value - min) / (max - min) : 0;
        double pos = Math.max(0, Math.min(1, t)) * (anchors.size() - 1);
        // At t=1, pos equals the last index, so i is capped to keep i+1 in bounds. For example,
        // with 3 anchors: pos=2 gives i=1 and f=1, which is exactly the last anchor.
        int i = Math.min((int) pos, anchors.size() - 2);
        double f = pos - i;
        Color a = anchors.get(i), b = anchors.get(i + 1);
        return new Color((int) Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
            (int) Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
            (int) Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())),
            (int) Math.round(a.getAlpha() + f * (b.getAlpha() - a.getAlpha())));
    }
}
