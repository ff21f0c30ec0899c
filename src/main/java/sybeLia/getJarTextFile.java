/*
 * Streams a class-path resource into a new temporary file; try-with-resources closes the stream
 * whether the copy succeeds or throws.
 */
package sybeLia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class getJarTextFile {

    /**
     * Copies a class-path resource to a temporary file (deleted on exit) and returns its path.
     */
    public static String getStripts(Class<?> cls, String resourcePath, String tmpPrefix, String tmpSuffix) throws IOException {
        try (InputStream in = cls.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File tmp = File.createTempFile(tmpPrefix, "." + tmpSuffix);
            tmp.deleteOnExit();
            // createTempFile has already made the empty file, so without REPLACE_EXISTING the copy
            // would fail with FileAlreadyExistsException.
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tmp.getAbsolutePath();
        }
    }
}
