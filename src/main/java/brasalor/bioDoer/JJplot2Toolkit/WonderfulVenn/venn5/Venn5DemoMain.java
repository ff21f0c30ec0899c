/*
 * Draws a five-set Venn diagram from fixed sample counts and saves it as a PNG without opening a
 * window. It builds the default ellipse template and a sampler, sizes a 600 by 600 canvas to the
 * sampler's data extents, and hands the counts and a 450 by 450 grid to Venn5Renderer.render. The
 * file name is the first argument, or venn5.png when none is given.
 */
package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GarteRoCanvasAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Demo: draw a Venn5 diagram with sample counts and save as PNG.
 *
 */
public final class Venn5DemoMain
{

    public static void main(String[] args) throws Exception {
        // Build fixed sample counts for all masks 0..31
        Map<Integer, Integer> countsByMask = buildSampleCounts();

        // View size
        int viewW = 600;
        int viewH = 600;

        // Build template and sampler
        Ellipse2D[] template = Venn5Sampler.defaultTemplate();
        Venn5Sampler sampler = new Venn5Sampler(template, 0.3);

        double minX = sampler.getMinX();
        double maxX = sampler.getMaxX();
        double minY = sampler.getMinY();
        double maxY = sampler.getMaxY();

        GarteRoCanvasAdapter canvas = new GarteRoCanvasAdapter(viewW, viewH, minX, maxX, minY, maxY);
        int gridW = 450;
        int gridH = 450;
        Venn5Renderer.render(canvas, countsByMask, gridW, gridH);

        File outFile = new File(args.length > 0 ? args[0] : "venn5.png");
        canvas.getJIGBasePanel().save2PNG(outFile);
        System.out.println("Saved: " + outFile.getAbsolutePath());
    }

    private static Map<Integer, Integer> buildSampleCounts() {
        Map<Integer, Integer> m = new HashMap<>();
        // Each mask 0..31 starts at 0, so every region has an entry. The puts below overwrite a
        // few of them: mask 7 (bits 1, 2 and 4) gets 2, and mask 31 (all five bits) gets 1.
        for (int i = 0; i <= 31; i++)
            m.put(i, 0);

        m.put(1, 10);
        m.put(2, 8);
        m.put(4, 12);
        m.put(8, 7);
        m.put(16, 9);
        m.put(3, 4);
        m.put(5, 3);
        m.put(7, 2);
        m.put(31, 1);
        return m;
    }

    /** Example of deriving counts from five sets. */
    private static Map<Integer, Integer> countsFromSetsExample() {
        Set<String> setA = new HashSet<>();
        Set<String> setB = new HashSet<>();
        Set<String> setC = new HashSet<>();
        Set<String> setD = new HashSet<>();
        Set<String> setE = new HashSet<>();
        // A and B each get their own IDs plus the shared "common1", while C, D and E stay empty.
        for (int i = 0; i < 10; i++)
            setA.add("a" + i);
        for (int i = 0; i < 8; i++)
            setB.add("b" + i);
        setA.add("common1");
        setB.add("common1");
        return Venn5Renderer.countsFromSets(setA, setB, setC, setD, setE);
    }

}
