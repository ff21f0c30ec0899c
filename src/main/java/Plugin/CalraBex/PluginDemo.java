/*
 * Standalone entry point that only calls LicenseUtils.browsePluginPage.
 */
package Plugin.CalraBex;

import CalraBex.LicenserDemo.LicenseUtils;

import java.io.IOException;

public class PluginDemo {

    public static void main(String[] args) throws IOException, Exception {
        LicenseUtils.browsePluginPage();
    }

}
