package CalraBex.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes a download link safe to request: every character that may not stand in a URL (spaces,
 * non-ASCII letters, quotes and the like) is percent-encoded as UTF-8. Characters that already
 * have a meaning in a URL, and existing %XX escapes, are kept, so encoding twice changes nothing.
 */
public class UltimateURLEncoder {

    private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            + "-._~:/?#[]@!$&'()*+,;=%";

    public static URL encodeToURL(String link) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        for (byte b : link.trim().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 128 && ALLOWED.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return new URL(sb.toString());
    }
}
