/*
 * Opens the plugin page browser window with a loading progress bar.
 */
package CalraBex.LicenserDemo;

import java.io.IOException;

public class PluginDemo {
    public static void main(String[] args) throws IOException, Exception {
        //用我们完全自定义的浏览器弹窗，具备更多新功能
        LicenseUtils.browsePluginPage();
    }
}
