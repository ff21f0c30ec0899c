/*
 * Standalone entry point passing a local HTML report path, a window title and true to BrowseLinks.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import brasalor.GUIexcutors.TBtools;

public class NewClass {
    public static void main(String[] args) {
        TBtools.getInstance().BrowseLinks("I:\\EasyMT稿件\\graph\\GraphData\\himt_mitochondrial.html", "Quality Assessment Report", true);
    }
}
