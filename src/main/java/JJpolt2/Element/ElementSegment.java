/*
 * Builds a black line element between two data points, mapping x through scalar[0] and y through
 * scalar[1].
 */
package JJpolt2.Element;

import java.awt.Color;

import JJpolt2.dataframe.OtherTools.Scalar;
import gartero.engine.JIGConstants.ElementType;

/**
 * A straight line between two data points.
 */
public class ElementSegment extends GeomElement {

    public static ElementSegment getOneSegment(double x1, double y1, double x2, double y2, Scalar[] scalar) {
        ElementSegment s = new ElementSegment();
        s.element.setElementType(ElementType.Line);
        s.element.setPoints(toPixels(new double[]{x1, y1, x2, y2}, scalar));
        s.element.setDrawColor(Color.BLACK);
        return s;
    }
}
