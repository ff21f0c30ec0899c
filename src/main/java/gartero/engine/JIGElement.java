/*
 * Holds the style and geometry of one drawable item and turns them into pixel output on demand.
 * Painting and hit tests both start from pixels(), which maps the stored points through the owning
 * panel's toPixel and adds the editing offset. For a link, pixels() instead joins the centres of
 * the two linked elements' bounds. shape() builds the outline for non-text types and textLayout()
 * builds the box and rotation for text types. hitShape() and bounds() reuse them, and paint()
 * sends the result with alpha-adjusted colours to a JIGRender.Sink; nothing is cached, so each
 * call reflects the current fields and panel rectangle.
 */
package gartero.engine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import gartero.engine.JIGConstants.Anchor;
import gartero.engine.JIGConstants.ElementType;

/**
 * One drawable item of a JIGSubPanel. Its properties are read when the panel paints, so they may
 * still be changed after the element was added.
 */
public class JIGElement implements Cloneable {

    /**
     * Measures text outside any Graphics2D: identity transform, antialiasing and fractional
     * metrics on.
     */
    static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    ElementType type = ElementType.Line;
    Point2D[] points = new Point2D[0];
    Color drawColor = Color.BLACK;
    Color fillColor;
    float drawStroke = 1f;
    /**
     * A negative value keeps the colour's own alpha, because withAlpha returns the colour
     * unchanged below zero.
     */
    float drawAlpha = -1f;
    float fillAlpha = -1f;
    float[] dash;
    String text = "";
    Font font = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Fractions of the element's own pixel width and height; {0, 0} leaves the element where its
     * points put it.
     */
    Float[] relativePos = {0f, 0f};
    float angle;
    /**
     * For plain Text, any value other than MidLeft or MidRight, null included, pivots on the
     * anchor point.
     */
    Anchor rotateAnchor;
    /**
     * Read by JIGSubPanel.getNewGroupID, which returns one above the largest id found.
     */
    int groupId;
    int rank;
    /**
     * When true, hit() passes over this element unless it is looking for elements with actions.
     */
    boolean skipSelection;
    /** Set by addElement: true when the points are data that go through the panel scalars. */
    boolean scaled = true;
    /** Pixel offset from moves in editing mode. */
    double dx, dy;
    /** Ends of a link made by JIGSubPanel.addLink. */
    JIGElement linkFrom, linkTo;

    public void setElementType(ElementType type) {
        this.type = type;
    }

    public void setPoints(Point2D[] points) {
        this.points = points;
    }

    public void setDrawColor(Color drawColor) {
        this.drawColor = drawColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setDrawStroke(float drawStroke) {
        this.drawStroke = drawStroke;
    }

    /** 0..1; replaces the alpha of the draw colour. */
    public void setDrawAlpha(float drawAlpha) {
        this.drawAlpha = drawAlpha;
    }

    /** 0..1; replaces the alpha of the fill colour. */
    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public void setDashPattern(float[] dash) {
        this.dash = dash;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** Shifts the element by {fx·width, fy·height} of its own pixel box (y down). */
    public void setRelativePosArr(Float[] relativePos) {
        this.relativePos = relativePos;
    }

    /** Degrees, counter-clockwise on screen. */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setRotateAnchorMode(Anchor rotateAnchor) {
        this.rotateAnchor = rotateAnchor;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** Z-order: lower ranks are drawn first. */
    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSkipSelection(boolean skipSelection) {
        this.skipSelection = skipSelection;
    }

    /**
     * The points, relativePos and dash arrays are copied so the clone can be changed alone;
     * colours, font and link ends stay shared. points and each of its entries must be non-null
     * here.
     */
    public JIGElement deepClone() throws CloneNotSupportedException {
        JIGElement c = (JIGElement) super.clone();
        c.points = new Point2D[points.length];
        for (int i = 0; i < points.length; i++) {
            c.points[i] = (Point2D) points[i].clone();
        }
        c.relativePos = relativePos == null ? null : relativePos.clone();
        c.dash = dash == null ? null : dash.clone();
        return c;
    }

    /**
     * Offsets add up in pixels and are applied after scaling, so a move survives a panel resize;
     * move(5, -3) twice gives dx = 10, dy = -6.
     */
    void move(double x, double y) {
        dx += x;
        dy += y;
    }

    /**
     * Clamps alpha to 0..1 and scales it to 0..255: 0.5 gives 128, and 1.4 gives 255.
     */
    static Color withAlpha(Color c, float alpha) {
        if (c == null || alpha < 0) {
            return c;
        }
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
    }

    boolean isText() {
        // Every constant whose name starts with "Text" takes the text path in textLayout, hitShape
        // and paint.
        return type.name().startsWith("Text");
    }

    String shownText() {
        return text == null ? "" : text;
    }

    /** Pixel points, or null when the element has too few points to draw. */
    private Point2D[] pixels(JIGSubPanel p) {
        // A link ignores its own points and needs both ends; their bounds come from hitShape, so a
        // link follows its ends as they move.
        if (linkFrom != null || linkTo != null) {
            if (linkFrom == null || linkTo == null) {
                return null;
            }
            Rectangle2D a = linkFrom.bounds(p), b = linkTo.bounds(p);
            if (a == null || b == null) {
                return null;
            }
            return new Point2D[]{new Point2D.Double(a.getCenterX() + dx, a.getCenterY() + dy),
                new Point2D.Double(b.getCenterX() + dx, b.getCenterY() + dy)};
        }
        // Callers treat null as nothing to draw and nothing to hit.
        if (points == null || points.length == 0) {
            return null;
        }
        Point2D[] px = new Point2D[points.length];
        for (int i = 0; i < points.length; i++) {
            // scaled decides whether the panel scalars apply; toPixel also maps the design
            // rectangle onto the live one.
            Point2D q = p.toPixel(points[i], scaled);
            px[i] = new Point2D.Double(q.getX() + dx, q.getY() + dy);
        }
        return px;
    }

    /** The outline of a non-text element in pixels, relative position applied. */
    Shape shape(JIGSubPanel p) {
        Point2D[] px = pixels(p);
        if (px == null || isText()) {
            return null;
        }
        Shape s;
        // The first and last pixel points are opposite corners: (10, 40) and (50, 20) give x0 =
        // 10, y0 = 20, w = 40, h = 20.
        double x0 = Math.min(px[0].getX(), px[px.length - 1].getX());
        double y0 = Math.min(px[0].getY(), px[px.length - 1].getY());
        double w = Math.abs(px[px.length - 1].getX() - px[0].getX());
        double h = Math.abs(px[px.length - 1].getY() - px[0].getY());
        switch (type) {
            case Line:
                // Only the first two points count; a single point gives no line.
                s = px.length < 2 ? null : new Line2D.Double(px[0], px[1]);
                break;
            case Rectangle:
                s = new Rectangle2D.Double(x0, y0, w, h);
                break;
            case RoundRectangle:
                // Half the shorter side: a 40 by 20 box gets arcs of 10.
                double arc = Math.min(w, h) / 2;
                s = new RoundRectangle2D.Double(x0, y0, w, h, arc, arc);
                break;
            case Circle:
                s = new Ellipse2D.Double(x0, y0, w, h);
                break;
            case UpTriangle:
                // With y down, the apex sits at the top middle over the bottom edge.
                s = polygon(new double[]{x0, y0 + h, x0 + w, y0 + h, x0 + w / 2, y0});
                break;
            case DonwTriangle:
                // The apex sits at the bottom middle under the top edge.
                s = polygon(new double[]{x0, y0, x0 + w, y0, x0 + w / 2, y0 + h});
                break;
            case Brezier:
                Path2D.Double b = new Path2D.Double();
                b.moveTo(px[0].getX(), px[0].getY());
                // Two points give a cubic whose controls sit at mid height, so (0,0) to (100,60)
                // uses controls (0,30) and (100,30). Three points give a quadratic, and four or
                // more use only the first four.
                if (px.length == 2) {
                    double ym = (px[0].getY() + px[1].getY()) / 2;
                    b.curveTo(px[0].getX(), ym, px[1].getX(), ym, px[1].getX(), px[1].getY());
                } else if (px.length == 3) {
                    b.quadTo(px[1].getX(), px[1].getY(), px[2].getX(), px[2].getY());
                } else {
                    b.curveTo(px[1].getX(), px[1].getY(), px[2].getX(), px[2].getY(), px[3].getX(), px[3].getY());
                }
                s = b;
                break;
            default: // Polygon, HorizonalTrapezium
                // Joins every point in order and closes back to the first.
                double[] xy = new double[px.length * 2];
                for (int i = 0; i < px.length; i++) {
                    xy[2 * i] = px[i].getX();
                    xy[2 * i + 1] = px[i].getY();
                }
                s = polygon(xy);
        }
        if (s == null) {
            return null;
        }
        // The shift uses the shape's own bounds, so {-0.5, 0} moves a 40-pixel-wide box 20 pixels
        // left.
        Rectangle2D bb = s.getBounds2D();
        if (relativePos != null && relativePos.length >= 2 && (relativePos[0] != 0 || relativePos[1] != 0)) {
            s = AffineTransform.getTranslateInstance(relativePos[0] * bb.getWidth(), relativePos[1] * bb.getHeight()).createTransformedShape(s);
        }
        return s;
    }

    /**
     * Reads x, y pairs and closes the path; needs at least one pair.
     */
    private static Path2D polygon(double[] xy) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            path.lineTo(xy[i], xy[i + 1]);
        }
        path.closePath();
        return path;
    }

    /**
     * Text layout: {box, transform, baseline x, baseline y}. The box (in the unrotated frame) has
     * its bottom-left on the anchor point, shifted by the relative position; the transform rotates
     * it about the rotate anchor (or the anchor point).
     */
    Object[] textLayout(JIGSubPanel p) {
        // Slots hold a Rectangle2D, an AffineTransform and two boxed Doubles; paint casts them
        // back in that order.
        Point2D[] px = pixels(p);
        if (px == null || !isText()) {
            return null;
        }
        String s = shownText();
        double w = font.getStringBounds(s, FRC).getWidth();
        // An empty string is measured as one space, so its box keeps a real height.
        LineMetrics lm = font.getLineMetrics(s.isEmpty() ? " " : s, FRC);
        double asc = lm.getAscent(), h = asc + lm.getDescent();
        // Only the first pixel point anchors the text.
        double ax = px[0].getX(), ay = px[0].getY();
        double x0, y0, deg;
        Point2D pivot;
        if (type == ElementType.Text) {
            // With w = 60, h = 15, relativePos {-0.5, 0.5} and anchor (100, 200), x0 = 70 and y0 =
            // 192.5, centring the box on the anchor.
            x0 = ax + (relativePos == null ? 0 : relativePos[0]) * w;
            y0 = ay - h + (relativePos == null ? 0 : relativePos[1]) * h;
            deg = angle;
            if (rotateAnchor == Anchor.MidLeft) {
                pivot = new Point2D.Double(x0, y0 + h / 2);
            } else if (rotateAnchor == Anchor.MidRight) {
                pivot = new Point2D.Double(x0 + w, y0 + h / 2);
            } else {
                pivot = new Point2D.Double(ax, ay);
            }
        } else {
            // Direction of the anchor seen from the panel centre, counter-clockwise on screen.
            Point2D c = p.centre();
            // The y difference is reversed because pixel y grows downward: an anchor right of
            // centre gives 0, one straight above gives 90.
            double theta = Math.toDegrees(Math.atan2(c.getY() - ay, ax - c.getX()));
            // True for theta from -90 to 90, the right half of the panel.
            boolean rightHalf = Math.cos(Math.toRadians(theta)) >= 0;
            double align; // 0 = text starts at the anchor, 1 = text ends there, 0.5 = centred
            switch (type) {
                case TextRayOut:
                    deg = theta;
                    align = 0;
                    break;
                case TextRayIn:
                    deg = theta + 180;
                    align = 1;
                    break;
                case TextPolarOut:
                    // On the left half the text is turned 180 degrees so it is not upside down,
                    // and align flips so it still lies outward from the anchor.
                    deg = rightHalf ? theta : theta + 180;
                    align = rightHalf ? 0 : 1;
                    break;
                case TextPolarIn:
                    deg = rightHalf ? theta : theta + 180;
                    align = rightHalf ? 1 : 0;
                    break;
                default: // TextTangent
                    deg = theta - 90;
                    align = 0.5;
            }
            // align shifts the box along its baseline, and y0 centres it vertically on the anchor.
            x0 = ax - align * w;
            y0 = ay - h / 2;
            pivot = new Point2D.Double(ax, ay);
        }
        // Negated because a positive AWT rotation turns clockwise on a y-down screen; deg = 90
        // makes the text run up the screen.
        AffineTransform at = AffineTransform.getRotateInstance(-Math.toRadians(deg), pivot.getX(), pivot.getY());
        return new Object[]{new Rectangle2D.Double(x0, y0, w, h), at, x0, y0 + asc};
    }

    /** Pixel bounds, or null when nothing is drawn. */
    Rectangle2D bounds(JIGSubPanel p) {
        // A tolerance of zero gives the plain outline; links and the panel extent use this.
        Shape s = hitShape(p, 0);
        return s == null ? null : s.getBounds2D();
    }

    /** The area that answers a click: the outline, widened by tolerance for unfilled strokes. */
    Shape hitShape(JIGSubPanel p, float tolerance) {
        if (isText()) {
            Object[] t = textLayout(p);
            return t == null ? null : ((AffineTransform) t[1]).createTransformedShape((Shape) t[0]);
        }
        Shape s = shape(p);
        // Only the open types are widened, to a band max(drawStroke, tolerance) wide, for example
        // 6 pixels for a 1-pixel line; filled types answer inside their outline.
        if (s != null && tolerance > 0 && (type == ElementType.Line || type == ElementType.Brezier)) {
            s = new BasicStroke(Math.max(drawStroke, tolerance)).createStrokedShape(s);
        }
        return s;
    }

    void paint(JIGSubPanel p, JIGRender.Sink out) {
        Color draw = withAlpha(drawColor, drawAlpha);
        Color fill = withAlpha(fillColor, fillAlpha);
        if (isText()) {
            Object[] t = textLayout(p);
            if (t == null) {
                return;
            }
            AffineTransform at = (AffineTransform) t[1];
            // A fill colour paints the text box behind the glyphs before the text is drawn.
            if (fill != null) {
                out.shape(at.createTransformedShape((Shape) t[0]), fill, null, null);
            }
            if (draw != null) {
                out.text(shownText(), font, draw, (Double) t[2], (Double) t[3], at);
            }
            return;
        }
        Shape s = shape(p);
        if (s == null) {
            return;
        }
        // Butt caps, round joins, miter limit 10, and the dash pattern from phase 0; a null dash
        // draws solid.
        BasicStroke stroke = new BasicStroke(drawStroke, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
        boolean open = type == ElementType.Line || type == ElementType.Brezier;
        // Line and Brezier are never filled, even with a fill colour set.
        out.shape(s, open ? null : fill, draw, stroke);
    }
}
