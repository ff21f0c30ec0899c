/*
 * Defines the Sink that elements and panels paint through, with two implementations: G2 forwards
 * each call to a Graphics2D and Svg writes SVG markup into a StringBuilder. Callers pass shapes
 * already in pixels, with fill and stroke, and text as a baseline point plus a transform. Svg
 * needs its constructor first, for the header and background, then any shape and text calls, then
 * finish() once.
 */
package gartero.engine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Locale;

/**
 * The two outputs of the engine: any Graphics2D (screen, PNG, PDF) and hand-written SVG markup.
 */
final class JIGRender {

    /**
     * Holds nested types only.
     */
    private JIGRender() {
    }

    interface Sink {

        /** Fills (fill not null) and then strokes (draw not null) a pixel shape. */
        void shape(Shape s, Color fill, Color draw, BasicStroke stroke);

        /** Draws text with its baseline start at (x, y) of the frame given by at. */
        void text(String text, Font font, Color color, double x, double y, AffineTransform at);
    }

    static final class G2 implements Sink {

        private final Graphics2D g;

        G2(Graphics2D g) {
            this.g = g;
            // The hints are set on the caller's Graphics2D and stay on it.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        @Override
        public void shape(Shape s, Color fill, Color draw, BasicStroke stroke) {
            // Fill comes first so the outline is drawn on top.
            if (fill != null) {
                g.setColor(fill);
                g.fill(s);
            }
            // Both a colour and a stroke are needed; either being null skips the outline.
            if (draw != null && stroke != null) {
                g.setColor(draw);
                g.setStroke(stroke);
                g.draw(s);
            }
        }

        @Override
        public void text(String text, Font font, Color color, double x, double y, AffineTransform at) {
            // Works on a copy so the transform, font and colour do not leak into g.
            Graphics2D t = (Graphics2D) g.create();
            t.transform(at);
            t.setFont(font);
            t.setColor(color);
            t.drawString(text, (float) x, (float) y);
            t.dispose();
        }
    }

    static final class Svg implements Sink {

        final StringBuilder sb = new StringBuilder();

        Svg(int w, int h, Color background) {
            // Width, height and viewBox match, so one SVG unit is one pixel.
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"")
                .append(w).append("\" height=\"").append(h).append("\" viewBox=\"0 0 ").append(w).append(' ').append(h).append("\">\n");
            // A null background writes fill="none".
            sb.append("<rect width=\"").append(w).append("\" height=\"").append(h).append("\"").append(paint("fill", background)).append("/>\n");
        }

        /**
         * Appends to sb itself, so each further call adds another closing tag.
         */
        String finish() {
            return sb.append("</svg>\n").toString();
        }

        private static String n(double v) {
            return n(v, "%.2f");
        }

        /**
         * Locale.ROOT keeps '.' as the decimal sign; trailing zeros and a bare dot are stripped:
         * 0.50 gives "0.5", 10.00 gives "10".
         */
        private static String n(double v, String format) {
            String s = String.format(Locale.ROOT, format, v);
            return s.contains(".") ? s.replaceAll("\\.?0+$", "") : s;
        }

        private static String paint(String what, Color c) {
            if (c == null) {
                return " " + what + "=\"none\"";
            }
            String s = " " + what + "=\"rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")\"";
            // Opacity is written only below 255: alpha 128 gives 0.50196, printed as "0.5".
            return c.getAlpha() < 255 ? s + " " + what + "-opacity=\"" + n(c.getAlpha() / 255.0) + "\"" : s;
        }

        @Override
        public void shape(Shape s, Color fill, Color draw, BasicStroke stroke) {
            StringBuilder d = new StringBuilder();
            double[] c = new double[6];
            for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
                int seg = it.currentSegment(c);
                // The path iterator segment constants 0 to 4 index "MLQCZ"; k counts their
                // coordinates, so a line from (0,0) to (10,5) becomes "M0,0 L10,5".
                int k = seg == PathIterator.SEG_QUADTO ? 4 : seg == PathIterator.SEG_CUBICTO ? 6 : seg == PathIterator.SEG_CLOSE ? 0 : 2;
                d.append("MLQCZ".charAt(seg));
                for (int i = 0; i < k; i++) {
                    d.append(i == 0 ? "" : i % 2 == 1 ? "," : " ").append(n(c[i]));
                }
                d.append(' ');
            }
            // fill is always written, because SVG fills black by default.
            sb.append("<path d=\"").append(d.toString().trim()).append('"').append(paint("fill", fill));
            if (draw != null && stroke != null) {
                sb.append(paint("stroke", draw)).append(" stroke-width=\"").append(n(stroke.getLineWidth())).append('"');
                // The arrays follow the BasicStroke cap and join constants, 0 to 2 in each.
                sb.append(" stroke-linecap=\"").append(new String[] {"butt", "round", "square"}[stroke.getEndCap()])
                    .append("\" stroke-linejoin=\"").append(new String[] {"miter", "round", "bevel"}[stroke.getLineJoin()])
                    .append("\" stroke-miterlimit=\"").append(n(stroke.getMiterLimit())).append('"');
                float[] dash = stroke.getDashArray();
                if (dash != null) {
                    sb.append(" stroke-dasharray=\"");
                    for (int i = 0; i < dash.length; i++) {
                        sb.append(i == 0 ? "" : ",").append(n(dash[i]));
                    }
                    sb.append('"');
                }
            }
            sb.append("/>\n");
        }

        @Override
        public void text(String text, Font font, Color color, double x, double y, AffineTransform at) {
            double[] m = new double[6];
            // getMatrix fills m00, m10, m01, m11, m02, m12, the same order as SVG matrix(a b c d e
            // f).
            at.getMatrix(m);
            sb.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(y)).append("\" font-family=\"")
                .append(escape(family(font))).append("\" font-size=\"").append(font.getSize2D()).append('"');
            if (font.isBold()) {
                sb.append(" font-weight=\"bold\"");
            }
            if (font.isItalic()) {
                sb.append(" font-style=\"italic\"");
            }
            sb.append(paint("fill", color));
            // Identity transforms are omitted.
            if (!at.isIdentity()) {
                sb.append(" transform=\"matrix(");
                for (int i = 0; i < 6; i++) {
                    sb.append(i == 0 ? "" : " ").append(n(m[i], "%.4f"));
                }
                sb.append(")\"");
            }
            // Keeps runs of spaces in the text.
            sb.append(" xml:space=\"preserve\">").append(escape(text)).append("</text>\n");
        }

        private static String family(Font font) {
            // Java logical font names map to CSS generic families; any other name comes first with
            // sans-serif as fallback, so "Arial" gives "Arial, sans-serif".
            switch (font.getName()) {
                case Font.SERIF:
                    return "serif";
                case Font.MONOSPACED:
                case Font.DIALOG_INPUT:
                    return "monospace";
                case Font.SANS_SERIF:
                case Font.DIALOG:
                    return "sans-serif";
                default:
                    return font.getName() + ", sans-serif";
            }
        }

        private static String escape(String s) {
            // '&' is replaced first so the entities added later are not escaped again.
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
