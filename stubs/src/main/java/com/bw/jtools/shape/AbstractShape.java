// Stand-in for the shape type of the jSVGIcon library (not served by any registry); see SVGConverter.
package com.bw.jtools.shape;

import java.awt.geom.Rectangle2D;

/**
 * A drawable SVG picture.
 */
public abstract class AbstractShape {

    /** The area the picture covers in its own coordinates; may be null. */
    public abstract Rectangle2D getTransformedBounds();

    public abstract void paint(Context context);
}
