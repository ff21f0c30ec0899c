package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGAction;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Adapter exposing primitive drawing functions needed by the Venn renderer.
 * Internally builds JIG elements on a single subpanel.
 */
public final class GarteRoCanvasAdapter {

    private final JIGBasePanel basePanel;
    private final JIGSubPanel subPanel;

    /**
     * The extents are kept only for the getters; drawing coordinates go through the subpanel
     * scalars.
     */
    private final int viewW;
    private final int viewH;
    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;

    /**
     * Create a canvas with logical coordinate extents mapped to the view.
     * @param viewW view width in pixels
     * @param viewH view height in pixels
     * @param minX  logical min X
     * @param maxX  logical max X
     * @param minY  logical min Y
     * @param maxY  logical max Y
     */
    public GarteRoCanvasAdapter(int viewW, int viewH, double minX, double maxX, double minY, double maxY) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // Offset the subpanel by a fixed padding within the base panel
        int paddingX = 50;
        int paddingY = 50;
        // The canvas holds the view plus the padding on every side.
        this.basePanel = new JIGBasePanel(viewW + 2 * paddingX, viewH + 2 * paddingY);
        this.subPanel = new JIGSubPanel();
        // Define the subpanel plotting area in pixel space relative to base canvas
        this.subPanel.setPoints(new Point2D[]{new Point2D.Double(0 + paddingX, viewH + paddingY), new Point2D.Double(viewW + paddingX, 0 + paddingY)});
        // The scalars give base-canvas pixels, so they map onto the subpanel area: minX pairs with
        // paddingX and maxX with viewW + paddingX.
        this.subPanel.setPanelScalarX(new Scalar(minX, maxX, paddingX, viewW + paddingX));
        // minY pairs with viewH + paddingY and maxY with paddingY, reversing the downward pixel
        // axis so a larger logical Y sits higher.
        this.subPanel.setPanelScalarY(new Scalar(minY, maxY, viewH + paddingY, paddingY));
        this.basePanel.addSubPanel(this.subPanel);
    }

    /**
     * Fill and stroke a polygon in subpanel coordinates.
     * Nothing is drawn unless xs and ys are non-null, of equal length and hold at least two points.
     * @param xs x-coordinates
     * @param ys y-coordinates
     * @param fillColor fill color (may be null)
     * @param fillAlpha 0..1
     * @param strokeColor stroke color (may be null)
     * @param strokeWidth stroke width in pixels
     */
    public void fillAndStrokePolygon(double[] xs, double[] ys, Color fillColor, float fillAlpha, Color strokeColor, float strokeWidth) {
        // Null arrays, mismatched lengths or fewer than two points return without adding anything
        // and without an error.
        if (xs == null || ys == null || xs.length != ys.length || xs.length < 2) {
            return;
        }
        Point2D[] pts = new Point2D.Double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pts[i] = new Point2D.Double(xs[i], ys[i]);
        }
        JIGElement poly = new JIGElement();
        poly.setElementType(JIGConstants.ElementType.Polygon);
        poly.setPoints(pts);
        // A null fill color is passed through unchanged; only the stroke color gets a default.
        poly.setFillColor(fillColor);
        poly.setFillAlpha(fillAlpha);
        // A null stroke color falls back to black.
        poly.setDrawColor(strokeColor != null ? strokeColor : Color.BLACK);
        // Zero or negative widths fall back to 1 px.
        poly.setDrawStroke(strokeWidth > 0 ? strokeWidth : 1.0f);
        subPanel.addElement(poly);
    }

    /**
     * Fill and stroke a rounded rectangle in subpanel coordinates.
     *
     * @param x0 first corner x
     * @param y0 first corner y
     * @param x1 opposite corner x
     * @param y1 opposite corner y
     * @param fillColor fill color (may be null)
     * @param fillAlpha 0..1
     * @param strokeColor stroke color (may be null)
     * @param strokeWidth stroke width in pixels
     */
    public void fillAndStrokeRoundRect(double x0, double y0, double x1, double y1,
                                       Color fillColor, float fillAlpha,
                                       Color strokeColor, float strokeWidth) {

        // No checks are made here; the two corners are passed on as given.
        Point2D[] pts = new Point2D[] {new Point2D.Double(x0, y0), new Point2D.Double(x1, y1)};
        JIGElement rr = new JIGElement();
        rr.setElementType(JIGConstants.ElementType.RoundRectangle);
        rr.setPoints(pts);
        rr.setFillColor(fillColor);
        rr.setFillAlpha(fillAlpha);
        rr.setDrawColor(strokeColor != null ? strokeColor : Color.BLACK);
        rr.setDrawStroke(strokeWidth > 0 ? strokeWidth : 1.0f);
        subPanel.addElement(rr);
    }

    /**
     * Draw a text label centered at the given subpanel coordinates with the default font.
     *
     * @param x x coordinate in subpanel space
     * @param y y coordinate in subpanel space
     * @param text label text
     */
    public void drawText(double x, double y, String text) {
        // A null font leaves the element's own default font in place.
        drawText(x, y, text, null);
    }

    /**
     * Draw a text label centered at the given subpanel coordinates with an optional font.
     *
     * @param x x coordinate in subpanel space
     * @param y y coordinate in subpanel space
     * @param text label text
     * @param font optional font (may be null)
     */
    public void drawText(double x, double y, String text, Font font) {
        JIGElement te = new JIGElement();
        te.setElementType(JIGConstants.ElementType.Text);
        te.setPoints(new java.awt.geom.Point2D[]{ new java.awt.geom.Point2D.Double(x, y) });
        // Null text becomes an empty label rather than a null string.
        te.setText(text != null ? text : "");
        // Center text horizontally (-0.5) and vertically (0.5)
        te.setRelativePosArr(new Float[]{ -0.5f, 0.5f });
        if (font != null) {
            te.setFont(font);
        }
        // Labels are always black; there is no color parameter.
        te.setDrawColor(Color.BLACK);
        subPanel.addElement(te);
    }

    /**
     * Draw a text label with an attached JIGAction.
     *
     * @param x text center x in subpanel coordinates
     * @param y text center y in subpanel coordinates
     * @param text label text
     * @param action JIGAction to attach to the label (may be null)
     */
    public void drawTextWithAction(double x, double y, String text, JIGAction action) throws Exception {
        JIGElement te = new JIGElement();
        te.setElementType(JIGConstants.ElementType.Text);
        te.setPoints(new java.awt.geom.Point2D[]{ new java.awt.geom.Point2D.Double(x, y) });
        te.setText(text != null ? text : "");
        // Same centering as drawText, but no font can be set here.
        te.setRelativePosArr(new Float[]{ -0.5f, 0.5f });
        te.setDrawColor(Color.BLACK);
        subPanel.addElement(te);
        // With a null action the label is still added, just without an action.
        if (action != null) {
            subPanel.addAction(te, action);
        }
    }

    /**
     * Get underlying JIGBasePanel for rendering.
     */
    public JIGBasePanel getJIGBasePanel() {
        return basePanel;
    }

    // Expose view size and logical extents
    public int getViewW() { return viewW; }
    public int getViewH() { return viewH; }
    public double getMinX() { return minX; }
    public double getMaxX() { return maxX; }
    public double getMinY() { return minY; }
    public double getMaxY() { return maxY; }
}
