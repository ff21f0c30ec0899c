package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GarteRoCanvasAdapter;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import gartero.engine.JIGAction;

/**
 * Renders the 5-set Venn onto a {@link GarteRoCanvasAdapter}: fills ellipse polygons and draws
 * each of the 31 intersection labels at {@link Venn5Sampler} label positions.
 *
 * <p>Region counts use bitmask keys: bit 1 = A … bit 16 = E. Mask 0 is outside all ellipses;
 * mask 31 denotes the region inside all five ellipses.
 */
public final class Venn5Renderer {

    /** Polygon approximation with 360 points. */
    private static final int POLYGON_N = 360;

    /**
     * Partial opacity so the five fills stay distinguishable where they stack over one another.
     */
    private static final float FILL_ALPHA = 0.35f;

    private static final float STROKE_WIDTH = 1.2f;

    private static final Color STROKE_COLOR = new Color(40, 40, 40);

    /** Pink, amber, teal, blue, red. */
    private static final Color[] FILL_COLORS = {
        new Color(229, 136, 166), // A  pink
        new Color(255, 188, 0),   // B  amber
        new Color(10, 197, 173),  // C  teal
        new Color(63, 170, 226),  // D  blue
        new Color(220, 80, 80)    // E  red
    };

    /**
     * Used only for the rim titles in drawSetLabels; the region counts are drawn without an
     * explicit font.
     */
    private static final Font setIDFont = new Font("Arial", Font.BOLD, 14);

    /**
     * Counts intersection regions from five sets of arbitrary elements (e.g. strings).
     *
     * <p>Bit layout: bit 1 = A … bit 16 = E; outside-all = 0. Inside-all = 31 keys the full bitmask 0b11111.
     *
     * @param setA ellipse A
     * @param setB ellipse B
     * @param setC ellipse C
     * @param setD ellipse D
     * @param setE ellipse E
     * @return map from mask (0…31) to cardinality; all 32 keys present (includes 0 = outside)
     */
    public static Map<Integer, Integer> countsFromSets(
            final Set<?> setA,
            final Set<?> setB,
            final Set<?> setC,
            final Set<?> setD,
            final Set<?> setE) {

        // All 32 keys start at 0, so the increment below never unboxes a null and callers can read
        // any mask.
        final Map<Integer, Integer> out = new HashMap<Integer, Integer>();
        for (int mask = 0; mask <= 31; mask++) {
            out.put(mask, 0);
        }

        // Each distinct element is counted once, in exactly one region. Its mask comes from
        // membership in all five sets, so the order in which sets are scanned does not matter.
        Set<Object> seen = new HashSet<Object>();
        for (Set<?> set : new Set<?>[] { setA, setB, setC, setD, setE }) {
            // A null set is treated as empty, and its bit is never set.
            if (set == null) {
                continue;
            }
            for (Object e : set) {
                if (!seen.add(e)) {
                    continue;
                }
                // Example: an element in A and C only gives 1 | 4 = 5.
                int mask = 0;
                if (setA != null && setA.contains(e)) {
                    mask |= 1;
                }
                if (setB != null && setB.contains(e)) {
                    mask |= 2;
                }
                if (setC != null && setC.contains(e)) {
                    mask |= 4;
                }
                if (setD != null && setD.contains(e)) {
                    mask |= 8;
                }
                if (setE != null && setE.contains(e)) {
                    mask |= 16;
                }
                out.put(mask, out.get(mask) + 1);
            }
        }
        return out;
    }

    /**
     * Renders a 5-set Venn diagram using {@link Template5EllipseGenerator#generateDefault()} before
     * sampling. For different geometry, use one of the {@code renderWithSampler} overloads.
     *
     * @param canvas      target plot surface
     * @param countsByMask values keyed by region id (1…31 = intersections, 0 = outside all);
     *                    if {@code null}, all labels show 0
     * @param gridW       initial sampling columns
     * @param gridH       initial sampling rows
     * @throws Exception if geometry prep fails (unexpected)
     */
    public static void render(
            final GarteRoCanvasAdapter canvas,
            final Map<Integer, Integer> countsByMask,
            final int gridW,
            final int gridH) throws Exception {

        // The default template is sampled with 0.3 units of padding around the union of the
        // ellipse bounds.
        Ellipse2D[] template = Venn5Sampler.defaultTemplate();
        Venn5Sampler sampler = new Venn5Sampler(template, 0.3);
        sampler.runSampling(gridW, gridH);
        renderWithSampler(canvas, countsByMask, sampler);
    }

    /**
     * Same as {@link #renderWithSampler(GarteRoCanvasAdapter, Map, Venn5Sampler, MaskLabelActionFactory)}
     * with no per-label click actions.
     */
    public static void renderWithSampler(
            final GarteRoCanvasAdapter canvas,
            final Map<Integer, Integer> countsByMask,
            final Venn5Sampler sampler) throws Exception {

        renderWithSampler(canvas, countsByMask, sampler, null);
    }

    /**
     * Fills all ellipses, then draws the 31 intersection labels (1…31) as text, optionally
     * binding a {@link JIGAction} per mask (e.g. show member IDs in a dialog).
     *
     * @param canvas        target plot surface
     * @param countsByMask  region counts; missing or {@code null} treated as 0 for labels
     * @param sampler       prepared geometry and {@link LabelPlacement} table
     * @param actionFactory optional; when {@code null}, labels are plain {@link GarteRoCanvasAdapter#drawText}
     * @throws Exception if drawing fails (unexpected)
     */
    public static void renderWithSampler(
            final GarteRoCanvasAdapter canvas,
            final Map<Integer, Integer> countsByMask,
            final Venn5Sampler sampler,
            final MaskLabelActionFactory actionFactory) throws Exception {

        Ellipse2D[] ellipses = sampler.getEllipses();
        // Both buffers are overwritten for each ellipse in turn.
        double[] xs = new double[POLYGON_N];
        double[] ys = new double[POLYGON_N];

        // The sampler constructor allows exactly five ellipses, so index i always has a fill
        // colour. Later ellipses are filled over earlier ones.
        for (int i = 0; i < ellipses.length; i++) {
            ellipses[i].getPolygonPoints(POLYGON_N, xs, ys);
            Color fill = FILL_COLORS[i];
            canvas.fillAndStrokePolygon(xs, ys, fill, FILL_ALPHA, STROKE_COLOR, STROKE_WIDTH);
        }

        LabelPlacement[] placements = sampler.getLabelPlacements();

        // Labels are drawn after all fills so the text sits on top. Mask 0 (outside all ellipses)
        // never gets a label.
        for (int mask = 1; mask <= 31; mask++) {
            LabelPlacement lp = placements[mask];
            // A mask the sampler never hit gets no label at all, even when its count is nonzero.
            if (lp == null) {
                continue;
            }
            // A null map or a missing key shows 0.
            int count = (countsByMask != null) ? countsByMask.getOrDefault(mask, 0) : 0;
            String countStr = String.valueOf(count);
            if (actionFactory != null) {
                // The action receives the same count that the label displays.
                JIGAction action = actionFactory.create(mask, lp.getX(), lp.getY(), count);
                canvas.drawTextWithAction(lp.getX(), lp.getY(), countStr, action);
            } else {
                canvas.drawText(lp.getX(), lp.getY(), countStr);
            }
        }
    }

    /**
     * Draws rim labels (typically A..E titles) outside the ellipses, along the ray from the origin
     * through each ellipse center.
     *
     * @param canvas target plot surface
     * @param sampler geometry template
     * @param titles title strings in A..E order; missing entries drawn as empty text
     */
    public static void drawSetLabels(
            final GarteRoCanvasAdapter canvas,
            final Venn5Sampler sampler,
            final String[] titles) {
        // With fewer than five titles, no rim label is drawn at all. Only null entries inside a
        // full array become empty text.
        if (titles == null || titles.length < 5) {
            return;
        }
        Ellipse2D[] ellipses = sampler.getEllipses();
        // Gap in plot units between the ellipse rim and its title.
        double labelMargin = 0.4;
        for (int i = 0; i < 5; i++) {
            double cx = ellipses[i].getCx();
            double cy = ellipses[i].getCy();
            double semiAxis = ellipses[i].getA();
            // The label goes along the ray from the origin through the centre, at distance dist +
            // a + 0.4, using semi-axis a whatever the ellipse orientation. Example: centre (3,4),
            // a = 2 gives dist 5, labelDist 7.4 and a label at (4.44, 5.92).
            double dist = Math.sqrt(cx * cx + cy * cy);
            // A centre at the origin has no ray direction. Its label goes straight up at y = a +
            // 0.4, and this also avoids dividing by zero.
            double labelDist = (dist < 1e-6) ? (semiAxis + labelMargin) : (dist + semiAxis + labelMargin);
            double labelX = (dist < 1e-6) ? 0 : (cx * labelDist / dist);
            double labelY = (dist < 1e-6) ? labelDist : (cy * labelDist / dist);
            String text = (titles[i] != null) ? titles[i] : "";
            canvas.drawText(labelX, labelY, text, setIDFont);
        }
    }

    /**
     * Builds a {@link JIGAction} for the label at {@code mask}, typically to show IDs belonging to
     * that intersection in a message dialog. Implementations may ignore {@code x,y,count} if unused.
     */
    public interface MaskLabelActionFactory {
        /**
         * @param mask  region bitmask 1…31
         * @param x     label anchor x (plot coordinates)
         * @param y     label anchor y (plot coordinates)
         * @param count set cardinality for this mask
         * @return action executed when the user clicks the label
         */
        JIGAction create(final int mask, final double x, final double y, final int count);
    }
}
