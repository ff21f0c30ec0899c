package sybeLia;

import java.io.File;
import java.net.URISyntaxException;

public class getProgramPath {

    /**
     * The folder holding the jar the class was loaded from, or the classes folder itself when the
     * class was not loaded from a jar.
     */
    public static String getJarRealPath(Class<?> cls) {
        File location;
        try {
            location = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            location = new File(cls.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
        return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
    }
}
