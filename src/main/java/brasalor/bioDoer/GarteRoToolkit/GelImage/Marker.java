package brasalor.bioDoer.GarteRoToolkit.GelImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;

import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Draws one lane of a simulated agarose gel: the lane label on top, a well, and one band per
 * fragment. A band migrates in proportion to -log(size): minSize sits at the bottom of the gel
 * and TOP_FACTOR times minSize at the top (larger fragments stay just below the well). The lane
 * is LANE_WIDTH pixels wide starting at x = 0, so lanes can be tiled by shifting their points.
 */
public class Marker {

    private static final int LANE_WIDTH = 149;
    private static final int HEIGHT = 600;
    private static final int GEL_TOP = 30;
    private static final int BAND_TOP = 70;
    private static final int BAND_BOTTOM = 570;
    private static final double TOP_FACTOR = 50;
    private static final Color GEL = new Color(35, 35, 40);
    private static final Color BAND = new Color(235, 240, 235);

    private boolean showSize;
    private String laneLabel = "";

    public Marker() {
    }

    /** Writes each band's size next to it. */
    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
    }

    public void setLaneLabel(String laneLabel) {
        this.laneLabel = laneLabel == null ? "" : laneLabel;
    }

    /** One lane with a band per fragment size; minSize is the size at the bottom of the gel. */
    public JIGSubPanel run(double[] fragmentSizes, double minSize) {
        JIGSubPanel lane = new JIGSubPanel();
        lane.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(LANE_WIDTH, HEIGHT)});
        lane.addElement(rect(0, GEL_TOP, LANE_WIDTH, HEIGHT, GEL), false);
        lane.addElement(rect(25, GEL_TOP + 10, 124, GEL_TOP + 20, new Color(15, 15, 15)), false);
        lane.addElement(text(laneLabel, LANE_WIDTH / 2.0, GEL_TOP / 2.0, Color.BLACK, 12, -0.5f), false);

        double logMin = Math.log(minSize > 0 ? minSize : 1);
        double logTop = logMin + Math.log(TOP_FACTOR);
        for (double size : fragmentSizes) {
            if (size <= 0) {
                continue;
            }
            double t = (logTop - Math.log(size)) / (logTop - logMin);
            double y = BAND_TOP + Math.max(0, t) * (BAND_BOTTOM - BAND_TOP);
            lane.addElement(rect(25, y - 3, 124, y + 3, BAND), false);
            if (showSize) {
                lane.addElement(text(format(size), 126, y, BAND, 9, 0f), false);
            }
        }
        return lane;
    }

    private static String format(double size) {
        return size == Math.rint(size) ? String.valueOf((long) size) : String.valueOf(size);
    }

    private static JIGElement rect(double x0, double y0, double x1, double y1, Color fill) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Rectangle);
        e.setPoints(new Point2D[]{new Point2D.Double(x0, y0), new Point2D.Double(x1, y1)});
        e.setFillColor(fill);
        e.setDrawColor(null);
        return e;
    }

    private static JIGElement text(String s, double x, double y, Color color, int fontSize, float relX) {
        JIGElement e = new JIGElement();
        e.setElementType(JIGConstants.ElementType.Text);
        e.setPoints(new Point2D[]{new Point2D.Double(x, y)});
        e.setText(s);
        e.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        e.setRelativePosArr(new Float[]{relX, 0.5f});
        e.setDrawColor(color);
        return e;
    }
}
