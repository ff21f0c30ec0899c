package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Monte Carlo sampling for 5-set Venn regions: each intersection gets a representative point
 * maximizing a safety margin (distance to the correct side of every ellipse boundary).
 *
 * <p>Each point is classified by inside/outside each ellipse into a 5-bit key.
 *
 * <p>Region keys: bit 1 = A … bit 16 = E.
 */
public final class Venn5Sampler {

    private static final Logger LOG = Logger.getLogger(Venn5Sampler.class.getName());

    private static final int NUM_ELLIPSES = 5;

    /** A=1 … E=16 (LSB = A). */
    private static final int[] BITS = { 1, 2, 4, 8, 16 };

    private final Ellipse2D[] ellipses;

    private final double padding;

    private double minX;

    private double maxX;

    private double minY;

    private double maxY;

    /** Points keyed by region id (mask 0…31); index 0 = outside all ellipses. */
    @SuppressWarnings("unchecked")
    private final List<double[]>[] buckets = new List[32];

    /** Best interior sample per intersection mask; index 0 unused. */
    private final LabelPlacement[] labelPos = new LabelPlacement[32];

    /**
     * Builds a sampler for a fixed ellipse template; bounding box is computed immediately.
     *
     * @param ellipses exactly 5 ellipses in A..E order
     * @param padding  margin added on all sides of the union of ellipse bounding boxes
     */
    public Venn5Sampler(final Ellipse2D[] ellipses, final double padding) {

        if (ellipses == null || ellipses.length != NUM_ELLIPSES) {
            throw new IllegalArgumentException("need exactly 5 ellipses");
        }
        // The array is kept, not copied, and the bounding box is computed only here. Changes made
        // to the ellipses later do not move the sampling area.
        this.ellipses = ellipses;
        this.padding = padding;
        // Buckets exist before any sampling, so runSamplingOnce can always clear them.
        for (int i = 0; i < 32; i++) {
            buckets[i] = new ArrayList<double[]>();
        }
        computeBoundingBox();

    }

    /**
     * Bounding box = union of ellipse bounds, expanded by {@code padding} on all sides.
     */
    private void computeBoundingBox() {
        // Infinite seeds let the first ellipse set the initial bounds.
        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;

        // Filled as {minX, minY, maxX, maxY}.
        double[] bounds = new double[4];
        for (Ellipse2D e : ellipses) {
            e.getBounds(bounds);
            minX = Math.min(minX, bounds[0]);
            minY = Math.min(minY, bounds[1]);
            maxX = Math.max(maxX, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }
        minX -= padding;
        maxX += padding;
        minY -= padding;
        maxY += padding;
    }

    /** @return smallest x in the padded bounding box */
    public double getMinX() {
        return minX;
    }

    /** @return largest x in the padded bounding box */
    public double getMaxX() {
        return maxX;
    }

    /** @return smallest y in the padded bounding box */
    public double getMinY() {
        return minY;
    }

    /** @return largest y in the padded bounding box */
    public double getMaxY() {
        return maxY;
    }

    /**
     * Convenience default template from {@link Template5EllipseGenerator#generateDefault()}.
     *
     * @return five ellipses in A..E order
     */
    public static Ellipse2D[] defaultTemplate() {
        return Template5EllipseGenerator.generateDefault();
    }

    /**
     * Safety margin = min over ellipses of signed boundary distance.
     * Larger values are safer interior points.
     *
     * @param x         x coordinate to score
     * @param y         y coordinate to score
     * @param mask      intersection bitmask 1…31 to test against
     * @return minimum over all 5 ellipses of (inside ? 1-q : q-1)
     */
    public double safety(final double x, final double y, final int mask) {

        // The score is positive only if the point is on the required side of all five boundaries.
        // The score is zero where q equals 1.
        double minMargin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < NUM_ELLIPSES; i++) {
            double level = ellipses[i].q(x, y);
            // BITS[i] is matched by array index here, while maskAt uses each ellipse's getBit().
            // Ellipse i must carry bit BITS[i], or masks and scores disagree.
            boolean inside = (mask & BITS[i]) != 0;
            // Example: q = 0.64 scores 0.36 when the mask requires inside, and -0.36 when it
            // requires outside.
            double margin = inside ? (1.0 - level) : (level - 1.0);
            minMargin = Math.min(minMargin, margin);
        }
        return minMargin;
    }

    /**
     * Region key for a point: bit set when inside the corresponding ellipse.
     *
     * @param x x coordinate to test
     * @param y y coordinate to test
     * @return mask in 0…31 (0 = outside all five ellipses)
     */
    public int maskAt(final double x, final double y) {

        int mask = 0;
        for (Ellipse2D e : ellipses) {
            if (e.contains(x, y)) {
                mask |= e.getBit();
            }
        }
        return mask;
    }

    /**
     * Rebuilds sample buckets and {@link LabelPlacement} for every region that appeared in at least one sample.
     *
     * <p>Samples a jittered {@code (gridW+1) × (gridH+1)} grid over the padded bounding box and tags each
     * point with {@link #maskAt(double, double)}. The origin is added as an extra sample for mask 31
     * when it lies inside all five ellipses.</p>
     */
    private void runSamplingOnce(final int gridW, final int gridH, final long seed) {

        // Clears the previous pass so a retry never mixes with its samples or placements.
        for (int i = 0; i < 32; i++) {
            buckets[i].clear();
            labelPos[i] = null;
        }

        // A fixed seed gives the same jitter, so label positions are reproducible.
        Random rng = new Random(seed);
        // max(1, …) avoids division by zero. A grid of 0 yields one sample at the min edge,
        // jittered by up to half the full width.
        double stepX = (maxX - minX) / Math.max(1, gridW);
        double stepY = (maxY - minY) / Math.max(1, gridH);

        // Inclusive bounds give (gridW+1) × (gridH+1) samples.
        for (int iy = 0; iy <= gridH; iy++) {
            for (int ix = 0; ix <= gridW; ix++) {
                // Jitter lies in [-0.5, 0.5) of a step. Example: minX = -1, step 0.5, ix = 2 gives
                // a sample in [-0.25, 0.25).
                double x = minX + ix * stepX + stepX * 0.5 * (rng.nextDouble() * 2.0 - 1.0);
                double y = minY + iy * stepY + stepY * 0.5 * (rng.nextDouble() * 2.0 - 1.0);
                int m = maskAt(x, y);
                if (m >= 0 && m < 32) {
                    buckets[m].add(new double[] { x, y });
                }
            }
        }

        final int centerMask = 31;
        // The origin is added as a candidate for the all-five region only when it actually lies
        // inside all five.
        if (maskAt(0.0, 0.0) == centerMask) {
            buckets[centerMask].add(new double[] { 0.0, 0.0 });
        }

        // Keeps the highest-safety sample; on ties the first one wins. An empty bucket leaves the
        // placement null.
        for (int mask = 1; mask <= 31; mask++) {
            double bestSafety = Double.NEGATIVE_INFINITY;
            double bestX = 0;
            double bestY = 0;
            for (double[] p : buckets[mask]) {
                double s = safety(p[0], p[1], mask);
                if (s > bestSafety) {
                    bestSafety = s;
                    bestX = p[0];
                    bestY = p[1];
                }
            }
            if (buckets[mask].isEmpty()) {
                LOG.fine(String.format(Locale.ROOT, "Venn5Sampler: no sample for mask %d", mask));
                continue;
            }
            labelPos[mask] = new LabelPlacement(mask, bestX, bestY, bestSafety);
        }
    }

    /** Runs {@link #runSampling(int, int, long)} with the default seed 42. */
    public void runSampling(final int gridW, final int gridH) {
        runSampling(gridW, gridH, 42L);
    }

    /**
     * Samples all regions; if any intersection mask (1…31) gets no sample, retries once on a grid
     * twice as dense (capped at 800 per axis).
     *
     * @param gridW sampling columns
     * @param gridH sampling rows
     * @param seed random seed for jitter (deterministic for reproducible plots)
     */
    public void runSampling(final int gridW, final int gridH, final long seed) {
        // Only one retry is made. Masks still without samples afterwards keep a null placement.
        runSamplingOnce(gridW, gridH, seed);
        boolean needRetry = false;
        for (int mask = 1; mask <= 31; mask++) {
            if (buckets[mask].isEmpty()) {
                needRetry = true;
                break;
            }
        }
        if (needRetry) {
            // Doubling is capped at 800 per axis. Example: 300 becomes 600, 500 becomes 800, and a
            // first grid above 800 retries at 800.
            int denseW = Math.min(800, gridW * 2);
            int denseH = Math.min(800, gridH * 2);
            // runSamplingOnce clears everything first, so the retry fully replaces the first pass;
            // it uses a different seed so the jitter differs.
            runSamplingOnce(denseW, denseH, seed + 1L);
        }

    }

    /**
     * One position for an intersection mask (1…31).
     *
     * @param mask  0…31 (0 never gets a label)
     * @return chosen position and score, or {@code null} if that mask had no samples or is out of range
     */
    public LabelPlacement getLabelPlacement(final int mask) {
        if (mask < 0 || mask > 31) {
            return null;
        }
        return labelPos[mask];
    }

    /**
     * Array indexed by mask; entry 0 is always {@code null}.
     *
     * @return array of placements after {@link #runSampling(int, int)}
     */
    public LabelPlacement[] getLabelPlacements() {
        // The internal array is returned, not copied. Entry 0 stays null because placements start
        // at mask 1.
        return labelPos;
    }

    /**
     * The five ellipses in A..E order (same objects as the constructor argument).
     *
     * @return internal template array (not copied)
     */
    public Ellipse2D[] getEllipses() {
        return ellipses;
    }
}
