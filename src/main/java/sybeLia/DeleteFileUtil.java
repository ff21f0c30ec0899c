package sybeLia;

import java.io.File;

public class DeleteFileUtil {

    /**
     * Deletes a regular file; false when it is missing, a directory or cannot be deleted.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        return file.isFile() && file.delete();
    }

    /**
     * Deletes a directory with everything in it; false when it is not a directory or anything in
     * it cannot be deleted.
     */
    public static boolean deleteDirectory(String dirName) {
        File dir = new File(dirName);
        if (!dir.isDirectory()) {
            return false;
        }
        boolean ok = true;
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            ok &= child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())
                    ? deleteDirectory(child.getAbsolutePath()) : child.delete();
        }
        return dir.delete() && ok;
    }
}
