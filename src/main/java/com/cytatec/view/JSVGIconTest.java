package com.cytatec.view;

import com.bw.jtools.shape.AbstractShape;
import com.bw.jtools.shape.Context;
import com.bw.jtools.svg.SVGConverter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.ImageIcon;

/**
 * The plain rendering the icon comparisons start from: the SVG is scaled to fit the size and
 * painted once, without rendering hints or oversampling.
 */
public class JSVGIconTest {

    /**
     * Returns null when the file is not on the classpath under /resources or cannot be read.
     */
    public static ImageIcon method1_DirectRender(String svgFileName, int size) {
        try (InputStream in = JSVGIconTest.class.getResourceAsStream("/resources/" + svgFileName)) {
            if (in == null) {
                return null;
            }
            AbstractShape shape = SVGConverter.convert(in);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            Rectangle2D bounds = shape.getTransformedBounds();
            if (bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0) {
                double scale = Math.min(size / bounds.getWidth(), size / bounds.getHeight());
                g.scale(scale, scale);
                g.translate(-bounds.getX(), -bounds.getY());
            }
            shape.paint(new Context(g));
            g.dispose();
            return new ImageIcon(image);
        } catch (Exception e) {
            System.err.println("Failed to render " + svgFileName + ": " + e.getMessage());
            return null;
        }
    }
}
