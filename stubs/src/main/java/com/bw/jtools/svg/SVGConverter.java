// Stand-in for the SVG converter of the jSVGIcon library (not served by any registry): parsing and
// painting are done by the jsvg library (com.github.weisj:jsvg).
package com.bw.jtools.svg;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;

import com.bw.jtools.shape.AbstractShape;
import com.bw.jtools.shape.Context;
import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

/**
 * Reads an SVG document into a shape that paints it at its own size.
 */
public class SVGConverter {

    public static AbstractShape convert(InputStream in) throws IOException {
        SVGDocument doc = new SVGLoader().load(in, null, LoaderContext.createDefault());
        if (doc == null) {
            throw new IOException("Not a readable SVG document");
        }
        FloatSize size = doc.size();
        return new AbstractShape() {
            @Override
            public Rectangle2D getTransformedBounds() {
                return new Rectangle2D.Double(0, 0, size.width, size.height);
            }

            @Override
            public void paint(Context context) {
                doc.render(null, context.g2D, new ViewBox(0, 0, size.width, size.height));
            }
        };
    }
}
