package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6;

/**
 * Outlines of sets C to F of the six-set Venn diagram, in the shape coordinates of
 * {@link Venn6Renderer} (x 0..48, y 0..28, y up; set A is the lower half, set B the right half).
 *
 * Each outline is a closed curve around the centre (24, 14): in the plane scaled by 1/24 in x and
 * 1/14 in y, its radius at angle t is a0 + sum over j of (a_j cos jt + b_j sin jt). The
 * coefficients are chosen so that each fixed region label point of the renderer lies inside
 * exactly the sets of its mask.
 */
public final class Venn6ShapeData {

    private static final double CENTER_X = 24;
    private static final double CENTER_Y = 14;
    private static final double SCALE_X = 24;
    private static final double SCALE_Y = 14;
    private static final int POINTS = 360;

    /* a0, then a_j, b_j for j = 1..12 */
    private static final double[] C = {
            0.61343,
            -0.00974, 0.02414,
            0.40676, -0.00717,
            0.00905, -0.01550,
            -0.05191, -0.00928,
            0.00028, -0.00051,
            -0.00276, 0.00313,
            -0.00110, 0.00161,
            0.00658, 0.00004,
            0.00073, -0.00037,
            -0.00245, -0.00058,
            0.00000, -0.00034,
            -0.00057, 0.00026
    };
    private static final double[] D = {
            0.44532,
            0.02648, 0.00322,
            -0.02315, 0.00039,
            -0.02074, 0.00750,
            0.22335, -0.00187,
            -0.00128, 0.01697,
            -0.09198, -0.00664,
            0.01512, -0.00636,
            0.03449, 0.00549,
            -0.01196, 0.00163,
            -0.01278, -0.00215,
            0.00740, -0.00158,
            0.00278, 0.00166
    };
    private static final double[] E = {
            0.44145,
            0.00535, 0.01609,
            -0.08780, -0.00431,
            -0.00738, 0.00223,
            0.02875, 0.00357,
            -0.00245, -0.00004,
            0.06684, -0.00076,
            0.00214, 0.01732,
            0.05150, -0.00619,
            0.00633, -0.00145,
            -0.06863, -0.00256,
            -0.00642, -0.00698,
            0.04152, 0.00583
    };
    private static final double[] F = {
            0.44452,
            0.00198, 0.00676,
            -0.08657, -0.00327,
            -0.00193, -0.00149,
            0.00273, 0.00426,
            -0.00128, -0.00159,
            -0.01594, 0.00048,
            -0.00285, 0.00024,
            -0.00709, -0.00160,
            0.00218, -0.00064,
            0.00969, 0.00097,
            -0.00014, 0.00181,
            -0.00476, 0.00063
    };

    public static int shapeCPoints() {
        return POINTS;
    }

    public static int shapeDPoints() {
        return POINTS;
    }

    public static int shapeEPoints() {
        return POINTS;
    }

    public static int shapeFPoints() {
        return POINTS;
    }

    public static int shapeC(double[] xs, double[] ys) {
        return outline(C, xs, ys);
    }

    public static int shapeD(double[] xs, double[] ys) {
        return outline(D, xs, ys);
    }

    public static int shapeE(double[] xs, double[] ys) {
        return outline(E, xs, ys);
    }

    public static int shapeF(double[] xs, double[] ys) {
        return outline(F, xs, ys);
    }

    /**
     * Fills xs/ys with points evenly spaced in angle along the outline and returns how many were
     * written (all slots of the shorter array).
     */
    private static int outline(double[] coef, double[] xs, double[] ys) {
        int n = Math.min(xs.length, ys.length);
        for (int i = 0; i < n; i++) {
            double t = 2 * Math.PI * i / n;
            double r = coef[0];
            for (int j = 1; 2 * j < coef.length; j++) {
                r += coef[2 * j - 1] * Math.cos(j * t) + coef[2 * j] * Math.sin(j * t);
            }
            xs[i] = CENTER_X + SCALE_X * r * Math.cos(t);
            ys[i] = CENTER_Y + SCALE_Y * r * Math.sin(t);
        }
        return n;
    }

    private Venn6ShapeData() {
    }
}
