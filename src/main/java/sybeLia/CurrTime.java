/*
 * Formats the current local time, readable for logs or digits-only for file names, with a new
 * formatter on each call.
 */
package sybeLia;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CurrTime {

    /** For log lines, e.g. 2024-01-31 13:05:09. */
    public static String fetchPretty() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** For file names, e.g. 20240131130509. */
    public static String fetchClean() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
