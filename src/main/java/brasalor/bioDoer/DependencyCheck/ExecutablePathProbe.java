package brasalor.bioDoer.DependencyCheck;

import java.io.File;
import java.io.IOException;

/**
 * Looks for a file name in the directories of the PATH environment variable.
 */
public class ExecutablePathProbe {

    /** @return the first existing {@code <dir>/<fileName>} along PATH, or null */
    public static File findFirstOnPathForFileName(String fileName) throws IOException {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            File f = new File(dir, fileName);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }
}
