/*
 * Small string helpers: an ASCII check that is true for an empty string, and joins that pass
 * straight to String.join.
 */
package sybeLia;

import java.util.ArrayList;

public class StringTools {

    public static boolean isPureAscii(String text) {
        return text.chars().allMatch(c -> c < 128);
    }

    public static String join(ArrayList<String> items, String separator) {
        return String.join(separator, items);
    }

    public static String join(String[] items, String separator) {
        return String.join(separator, items);
    }
}
