package sybeLia.LicenseHub;

import java.io.File;
import java.io.IOException;

import sybeLia.FileReader.BioFileReader_charSet;

/**
 * Where the JxBrowser licence key comes from: the system property jxbrowser.license.key, else the
 * line "jxbrowserLicenseKey:KEY" of the main config file ~/.TBtools/TBtools.config. No key is
 * made up: without a setting the key is "".
 */
public class GetLicense {

    public static String getJxBroswerLicense() {
        String key = System.getProperty("jxbrowser.license.key");
        if (key != null && !key.isEmpty()) {
            return key;
        }
        File config = new File(new File(System.getProperty("user.home"), ".TBtools"), "TBtools.config");
        if (config.isFile()) {
            try {
                BioFileReader_charSet bio = new BioFileReader_charSet(config);
                String inLine;
                while ((inLine = bio.readLine()) != null) {
                    if (inLine.startsWith("jxbrowserLicenseKey:")) {
                        key = inLine.substring("jxbrowserLicenseKey:".length()).trim();
                    }
                }
                bio.close();
            } catch (IOException ex) {
                System.err.println("Cannot read " + config + ": " + ex);
            }
        }
        return key == null ? "" : key;
    }
}
