package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.function.ToIntBiFunction;

import org.junit.jupiter.api.Test;

class Venn6ShapeDataTest {

    private static double[] table(String name) throws Exception {
        Field f = Venn6Renderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return (double[]) f.get(null);
    }

    private static Shape polygon(int size, ToIntBiFunction<double[], double[]> shape) {
        double[] xs = new double[size], ys = new double[size];
        int n = shape.applyAsInt(xs, ys);
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            p.lineTo(xs[i], ys[i]);
        }
        p.closePath();
        return p;
    }

    @Test
    void everyRegionLabelLiesInExactlyTheSetsOfItsMask() throws Exception {
        // A and B as the renderer draws them, then C to F.
        Shape[] sets = {
            new Rectangle2D.Double(0, 0, 48, 14), new Rectangle2D.Double(24, 0, 24, 28),
            polygon(Venn6ShapeData.shapeCPoints(), Venn6ShapeData::shapeC),
            polygon(Venn6ShapeData.shapeDPoints(), Venn6ShapeData::shapeD),
            polygon(Venn6ShapeData.shapeEPoints(), Venn6ShapeData::shapeE),
            polygon(Venn6ShapeData.shapeFPoints(), Venn6ShapeData::shapeF)};
        double[] xs = table("LABEL_X"), ys = table("LABEL_Y");
        for (int mask = 1; mask <= 63; mask++) {
            int in = 0;
            for (int k = 0; k < 6; k++) {
                if (sets[k].contains(xs[mask], ys[mask])) {
                    in |= 1 << k;
                }
            }
            assertEquals(mask, in, "label of region " + mask);
        }
    }
}
