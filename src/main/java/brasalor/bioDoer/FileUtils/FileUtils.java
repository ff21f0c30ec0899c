package brasalor.bioDoer.FileUtils;

import java.io.File;
import java.io.IOException;

import sybeLia.FileTools;

/**
 * File helpers of the bioDoer tools; the reading itself is sybeLia.FileTools'.
 */
public class FileUtils {

    public static String fileToString(File inFile) throws IOException {
        return FileTools.fileToString(inFile);
    }
}
