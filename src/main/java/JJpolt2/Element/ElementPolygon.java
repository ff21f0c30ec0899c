/*
 * Builds a closed polygon element from a flat list of data coordinates, converted to pixels
 * through the X and Y scalars and drawn in black; setFill and setFillAlpha return the element for
 * chaining.
 */
package JJpolt2.Element;

import java.awt.Color;
import java.util.ArrayList;

import JJpolt2.dataframe.OtherTools.Scalar;
import gartero.engine.JIGConstants.ElementType;

/**
 * A closed polygon through data points given as x1, y1, x2, y2, ...
 */
public class ElementPolygon extends GeomElement {

    public static ElementPolygon getOnePloygon(ArrayList<Double> xy, Scalar[] scalar) {
        // A list of 6 values gives 3 points; toPixels halves the length with integer division, so
        // an odd last value is dropped.
        double[] v = new double[xy.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = xy.get(i);
        }
        ElementPolygon p = new ElementPolygon();
        p.element.setElementType(ElementType.Polygon);
        p.element.setPoints(toPixels(v, scalar));
        p.element.setDrawColor(Color.BLACK);
        return p;
    }

    public ElementPolygon setFill(Color fill) {
        element.setFillColor(fill);
        return this;
    }

    public ElementPolygon setFillAlpha(float alpha) {
        element.setFillAlpha(alpha);
        return this;
    }
}
