package sybeLia;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class WebTools {

    /**
     * Saves the body of a URL to a file; a failure is thrown as UncheckedIOException.
     */
    public static void downloadFile(String url, String outPath) {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, Paths.get(outPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException("Download failed: " + url, ex);
        }
    }
}
