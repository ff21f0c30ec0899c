package brasalor.bioDoer.GarteRoToolkit.Dist;

import java.util.LinkedHashMap;

import sybeLia.DataStructure.DataFrame.Double.SimpleDataframe;

/**
 * Pairwise distances between the rows of a table, as the map HclustAdvanced clusters.
 */
public class GetDistanceMapAdvanced {

    public enum DistMethod {
        Euclidean
    }

    /** Euclidean is the only method. */
    public void setUseMethod(DistMethod useMethod) {
    }

    /** Row name to row name to distance, for every pair of rows (both ways) in row order. */
    public LinkedHashMap<String, LinkedHashMap<String, Double>> getDistanceMap(SimpleDataframe df) {
        String[] names = df.getRowNames();
        LinkedHashMap<String, LinkedHashMap<String, Double>> map = new LinkedHashMap<String, LinkedHashMap<String, Double>>();
        for (String name : names) {
            map.put(name, new LinkedHashMap<String, Double>());
        }
        for (int i = 0; i < names.length; i++) {
            for (int j = i + 1; j < names.length; j++) {
                double d = DistanceAdvanced.getEuclideanDistance(df.getRow(names[i]), df.getRow(names[j]));
                map.get(names[i]).put(names[j], d);
                map.get(names[j]).put(names[i], d);
            }
        }
        return map;
    }
}
