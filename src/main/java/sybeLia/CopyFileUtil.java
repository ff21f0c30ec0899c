package sybeLia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CopyFileUtil {

    /**
     * Copies one regular file, creating the target's folders. Returns false, without throwing,
     * when the source is not a regular file, the target exists and overwrite is false, or the
     * copy fails.
     */
    public static boolean copyFile(String srcFileName, String destFileName, boolean overwrite) {
        File src = new File(srcFileName);
        File dest = new File(destFileName);
        if (!src.isFile()) {
            System.err.println("Copy skipped, not a file: " + srcFileName);
            return false;
        }
        if (dest.exists() && !overwrite) {
            System.err.println("Copy skipped, target exists: " + destFileName);
            return false;
        }
        try {
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            System.err.println("Copy failed: " + ex);
            return false;
        }
    }
}
