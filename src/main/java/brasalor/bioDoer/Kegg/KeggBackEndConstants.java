package brasalor.bioDoer.Kegg;

import java.util.Arrays;

/**
 * The predefined KEGG backends (BRITE .keg files) offered for download, and their file names.
 * "Custom" is the panel's mode for a user's own file and is not a backend type.
 */
public final class KeggBackEndConstants {

    public static final String[] BACKEND_TYPES = {"Plants", "Animals"};

    private KeggBackEndConstants() {
    }

    public static boolean isPredefinedType(String type) {
        return type != null && Arrays.asList(BACKEND_TYPES).contains(type);
    }

    /** Example: "Plants" gives "KEGG_Plants.keg". */
    public static String getBackendFileName(String type) {
        return "KEGG_" + type + ".keg";
    }

    /** The backend file name plus ".md5", the name the verification reads beside the backend. */
    public static String getMd5FileName(String type) {
        return getBackendFileName(type) + ".md5";
    }
}
