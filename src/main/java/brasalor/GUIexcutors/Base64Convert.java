package brasalor.GUIexcutors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Base64 text of a file, used to embed screenshots as data URIs in the running report.
 */
public class Base64Convert {

    public static String GetImageStr(String imagePath) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(imagePath)));
    }
}
