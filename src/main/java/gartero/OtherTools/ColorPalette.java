/*
 * Provides static colour helpers: a fixed list of 26 colours built fresh on each call, a random
 * opaque colour from one shared Random, and a parser for comma-separated channel values.
 */
package gartero.OtherTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Random;

/**
 * Colour lists and colour parsing.
 */
public class ColorPalette {

    private static final Random RANDOM = new Random();

    private static final int[] PALETTE_26 = {
        0xE6194B, 0x3CB44B, 0xFFE119, 0x4363D8, 0xF58231, 0x911EB4, 0x46F0F0, 0xF032E6, 0xBCF60C,
        0xFABEBE, 0x008080, 0xE6BEFF, 0x9A6324, 0xFFFAC8, 0x800000, 0xAAFFC3, 0x808000, 0xFFD8B1,
        0x000075, 0x808080, 0x1F77B4, 0xFF7F0E, 0x2CA02C, 0xD62728, 0x9467BD, 0x8C564B};

    /** 26 distinct colours. */
    public static ArrayList<Color> selfdefined_26() {
        ArrayList<Color> colors = new ArrayList<>();
        for (int rgb : PALETTE_26) {
            colors.add(new Color(rgb));
        }
        return colors;
    }

    public static Color getRandColor() {
        return new Color(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    /** "r,g,b" or "r,g,b,a" (0..255 each). */
    public static Color parseRGBString(String rgb) {
        // Spaces around commas are allowed. Alpha defaults to 255 (opaque), so " 10, 20 ,30" gives
        // (10,20,30,255). Fewer than three parts, a non-number, or a value outside 0..255 throws
        // an exception.
        String[] v = rgb.trim().split("\\s*,\\s*");
        int a = v.length > 3 ? Integer.parseInt(v[3]) : 255;
        return new Color(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), a);
    }
}
