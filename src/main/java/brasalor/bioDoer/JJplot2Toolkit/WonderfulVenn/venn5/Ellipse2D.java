package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import java.awt.geom.Point2D;

/**
 * Ellipse with center ({@code cx, cy}), semi-axes {@code a, b}, and rotation
 * angle {@code angleRad}. Contains test and polygon approximation for rendering/label sampling.
 *
 */
public final class Ellipse2D
{

    /**
     * Immutable; angleRad is the counter-clockwise rotation of the a axis from the x axis, in
     * radians.
     */
    private final double cx;
    private final double cy;
    private final double a;
    private final double b;
    private final double angleRad;
    /** 1,2,4,8,16 for the five color indices. */
    private final int bit;

    public Ellipse2D(double cx, double cy, double a, double b, double angleRad, int bit)
    {
        this.cx = cx;
        this.cy = cy;
        this.a = a;
        this.b = b;
        this.angleRad = angleRad;
        this.bit = bit;
    }

    public double getCx()
    {
        return cx;
    }

    public double getCy()
    {
        return cy;
    }

    public double getA()
    {
        return a;
    }

    public double getB()
    {
        return b;
    }

    public double getAngleRad()
    {
        return angleRad;
    }

    public int getBit()
    {
        return bit;
    }

    /**
     * Normalized distance for interior test: (u/a)^2 + (v/b)^2 <= 1.
     */
    public double q(double x, double y)
    {
        double dx = x - cx;
        double dy = y - cy;
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        // Rotates the offset by -angleRad into the ellipse's own axes. Example: angle 0, a=2, b=1,
        // point (cx+2, cy) gives u=2, v=0, q=1, on the boundary.
        double u = dx * cos + dy * sin;
        double v = -dx * sin + dy * cos;
        return (u / a) * (u / a) + (v / b) * (v / b);
    }

    public boolean contains(double x, double y)
    {
        return q(x, y) <= 1.0;
    }

    public boolean contains(Point2D p)
    {
        return contains(p.getX(), p.getY());
    }

    /**
     * Fill array x[], y[] with N polygon vertices approximating the ellipse boundary.
     */
    public void getPolygonPoints(int N, double[] outX, double[] outY)
    {
        double cosPhi = Math.cos(angleRad);
        double sinPhi = Math.sin(angleRad);
        for (int i = 0; i < N; i++) {
            // t covers [0, 2π) without repeating the first vertex; outX and outY need at least N
            // slots.
            double t = 2.0 * Math.PI * i / N;
            double ct = Math.cos(t);
            double st = Math.sin(t);
            double x = cx + a * ct * cosPhi - b * st * sinPhi;
            double y = cy + a * ct * sinPhi + b * st * cosPhi;
            outX[i] = x;
            outY[i] = y;
        }
    }

    /**
     * Bounds [minX, minY, maxX, maxY] in data coordinates (approximation using max(a,b) as radius).
     */
    public void getBounds(double[] minMax)
    {
        // A circle of radius max(a,b) encloses the ellipse at any rotation, so the box is never
        // too small but may be loose.
        double r = Math.max(a, b);
        minMax[0] = cx - r;
        minMax[1] = cy - r;
        minMax[2] = cx + r;
        minMax[3] = cy + r;
    }

}
