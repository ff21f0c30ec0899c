package gartero.engine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants.ComponentType;

/**
 * A drawing area of a JIGBasePanel. Elements added with data coordinates go through the panel
 * scalars to pixels (Java2D, y down). The first rectangle given to setPoints is the design
 * rectangle; when a caller later moves or resizes the live rectangle (the array getPoints hands
 * out), everything drawn follows it.
 */
public class JIGSubPanel {

    private final ArrayList<JIGElement> elementList = new ArrayList<>();
    private final Map<JIGElement, JIGAction> actions = new IdentityHashMap<>();
    private Point2D[] points;
    private double[] design;
    private Scalar panelScalarX;
    private Scalar panelScalarY;
    private Color drawColor;
    private float drawStroke = 1f;
    private int lastGroupId;

    public void addElement(JIGElement element) {
        addElement(element, true);
    }

    /**
     * @param isData true when the points are data for the panel scalars, false when they are
     *               pixels already
     */
    public void addElement(JIGElement element, boolean isData) {
        element.scaled = isData;
        elementList.add(element);
    }

    /** A click on the element (outside editing mode) runs the action. */
    public void addAction(JIGElement element, JIGAction action) {
        actions.put(element, action);
    }

    /** A line from the centre of one element to the centre of the other, styled as a copy of style. */
    public void addLink(JIGElement from, JIGElement to, JIGElement style) {
        JIGElement link;
        try {
            link = style.deepClone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        link.linkFrom = from;
        link.linkTo = to;
        elementList.add(link);
    }

    public void setPoints(Point2D[] points) {
        this.points = points;
        if (design == null && points != null && points.length >= 2) {
            design = rect(points);
        }
    }

    /** The live rectangle; moving its points moves the panel. */
    public Point2D[] getPoints() {
        return points;
    }

    public void setPanelScalarX(Scalar panelScalarX) {
        this.panelScalarX = panelScalarX;
    }

    public void setPanelScalarY(Scalar panelScalarY) {
        this.panelScalarY = panelScalarY;
    }

    public Scalar getPanelScalarX() {
        return panelScalarX;
    }

    public Scalar getPanelScalarY() {
        return panelScalarY;
    }

    /** Panel is the only kind, and drawing does not depend on it. */
    public void setComponentType(ComponentType componentType) {
    }

    public ArrayList<JIGElement> getElementList() {
        return elementList;
    }

    public int getNewGroupID() {
        for (JIGElement e : elementList) {
            lastGroupId = Math.max(lastGroupId, e.groupId);
        }
        return ++lastGroupId;
    }

    /** Border colour of the panel rectangle; null (the default) draws none. */
    public void setDrawColor(Color drawColor) {
        this.drawColor = drawColor;
    }

    public void setDrawStroke(float drawStroke) {
        this.drawStroke = drawStroke;
    }

    private static double[] rect(Point2D[] p) {
        return new double[]{Math.min(p[0].getX(), p[1].getX()), Math.min(p[0].getY(), p[1].getY()),
            Math.max(p[0].getX(), p[1].getX()), Math.max(p[0].getY(), p[1].getY())};
    }

    private boolean hasRect() {
        return design != null && points != null && points.length >= 2;
    }

    private Rectangle2D liveRect() {
        double[] live = rect(points);
        return new Rectangle2D.Double(live[0], live[1], live[2] - live[0], live[3] - live[1]);
    }

    Point2D toPixel(Point2D d, boolean isData) {
        double x = d.getX(), y = d.getY();
        if (isData) {
            if (panelScalarX != null) {
                x = panelScalarX.getScale(x);
            }
            if (panelScalarY != null) {
                y = panelScalarY.getScale(y);
            }
        }
        if (hasRect()) {
            double[] live = rect(points);
            double dw = design[2] - design[0], dh = design[3] - design[1];
            x = live[0] + (x - design[0]) * (dw == 0 ? 1 : (live[2] - live[0]) / dw);
            y = live[1] + (y - design[1]) * (dh == 0 ? 1 : (live[3] - live[1]) / dh);
        }
        return new Point2D.Double(x, y);
    }

    /** The panel rectangle joined with the bounds of everything drawn. */
    Rectangle2D extent() {
        Rectangle2D r = hasRect() ? liveRect() : null;
        for (JIGElement e : elementList) {
            Rectangle2D b = e.bounds(this);
            if (b != null && !Double.isNaN(b.getX()) && !Double.isNaN(b.getY()) && !Double.isInfinite(b.getWidth()) && !Double.isInfinite(b.getHeight())) {
                if (r == null) {
                    r = b;
                } else {
                    r.add(b);
                }
            }
        }
        return r == null ? new Rectangle2D.Double() : r;
    }

    Point2D centre() {
        Rectangle2D r = hasRect() ? liveRect() : extent();
        return new Point2D.Double(r.getCenterX(), r.getCenterY());
    }

    private ArrayList<JIGElement> byRank() {
        ArrayList<JIGElement> sorted = new ArrayList<>(elementList);
        sorted.sort((a, b) -> Integer.compare(a.rank, b.rank));
        return sorted;
    }

    void paint(JIGRender.Sink out) {
        if (drawColor != null && hasRect()) {
            out.shape(liveRect(), null, drawColor, new BasicStroke(drawStroke));
        }
        for (JIGElement e : byRank()) {
            e.paint(this, out);
        }
    }

    /**
     * The topmost element under the pixel: with withAction, only elements that have an action;
     * otherwise only selectable ones.
     */
    JIGElement hit(Point2D p, boolean withAction) {
        ArrayList<JIGElement> sorted = byRank();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            JIGElement e = sorted.get(i);
            if (withAction ? !actions.containsKey(e) : e.skipSelection) {
                continue;
            }
            Shape s = e.hitShape(this, 6f);
            if (s != null && s.contains(p)) {
                return e;
            }
        }
        return null;
    }

    JIGAction actionOf(JIGElement e) {
        return actions.get(e);
    }
}
