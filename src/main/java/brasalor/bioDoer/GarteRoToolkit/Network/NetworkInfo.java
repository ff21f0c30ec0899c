/*
 * Holds a layout result: node coordinates and named links, in insertion order.
 */
package brasalor.bioDoer.GarteRoToolkit.Network;

import java.util.LinkedHashMap;

public class NetworkInfo {
    public LinkedHashMap<String, double[]> node2Pos;
    public LinkedHashMap<String, String[]> nodeLinks;
}
