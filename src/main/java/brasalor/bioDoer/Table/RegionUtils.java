/*
 * Turns every title's regions into per-chromosome coverage change points, then walks them in
 * position order, counting how many regions of each title are open. Each run of positions with the
 * same covering set becomes one piece under that set's tab-joined key. getOverlapRegionOf reads
 * these pieces back, so compute must run after setRegionMap and before any lookup.
 */
package brasalor.bioDoer.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Venn of genomic regions. Each title holds regions written "chr:start-end" or "chr\tstart\tend"
 * (1-based, inclusive). compute cuts the genome into pieces by which titles cover them; a piece's
 * key is the sorted set of covering titles. Results are written "chr:start-end".
 */
public class RegionUtils {

    /**
     * Group 1 is the chromosome and groups 2 and 3 are the two coordinates; text after them is
     * ignored, and regions that don't match are skipped.
     */
    private static final Pattern REGION = Pattern.compile("^\\s*(\\S+?)[:\\s]+(\\d+)[-\\s]+(\\d+)");

    private HashMap<String, ArrayList<String>> title2Regions = new HashMap<>();
    private final HashMap<String, ArrayList<String>> key2Pieces = new HashMap<>();

    /**
     * The map is kept as given, not copied; compute reads it when called.
     */
    public void setRegionMap(HashMap<String, ArrayList<String>> title2Regions) {
        this.title2Regions = title2Regions;
    }

    public void compute() {
        key2Pieces.clear();
        // chr -> position -> change of coverage per title, with half-open ends (end + 1).
        TreeMap<String, TreeMap<Long, HashMap<String, Integer>>> events = new TreeMap<>();
        for (Map.Entry<String, ArrayList<String>> e : title2Regions.entrySet()) {
            for (String region : e.getValue()) {
                Matcher m = REGION.matcher(region);
                if (!m.find()) {
                    continue;
                }
                // Reversed coordinates are swapped by min and max.
                long a = Long.parseLong(m.group(2)), b = Long.parseLong(m.group(3));
                TreeMap<Long, HashMap<String, Integer>> chrEvents = events.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                chrEvents.computeIfAbsent(Math.min(a, b), k -> new HashMap<>()).merge(e.getKey(), 1, Integer::sum);
                // The end + 1 gets -1, so touching regions of one title net to zero there and
                // merge into one piece, e.g. 1-10 and 11-20 give 1-20.
                chrEvents.computeIfAbsent(Math.max(a, b) + 1, k -> new HashMap<>()).merge(e.getKey(), -1, Integer::sum);
            }
        }
        // Example: X has chr1:1-10 and Y has chr1:5-20, giving events at 1, 5, 11 and 21. The
        // sweep opens X at 1, writes X chr1:1-4 at 5, writes key "X<tab>Y" chr1:5-10 at 11, and
        // writes Y chr1:11-20 at 21, where nothing covers.
        for (Map.Entry<String, TreeMap<Long, HashMap<String, Integer>>> chr : events.entrySet()) {
            HashMap<String, Integer> depth = new HashMap<>();
            String openKey = null;
            long openStart = 0;
            for (Map.Entry<Long, HashMap<String, Integer>> ev : chr.getValue().entrySet()) {
                for (Map.Entry<String, Integer> d : ev.getValue().entrySet()) {
                    depth.merge(d.getKey(), d.getValue(), Integer::sum);
                }
                TreeSet<String> covering = new TreeSet<>();
                depth.forEach((t, c) -> {
                    if (c > 0) {
                        covering.add(t);
                    }
                });
                String key = covering.isEmpty() ? null : String.join("\t", covering);
                if (key != null && key.equals(openKey)) {
                    continue;
                }
                if (openKey != null) {
                    key2Pieces.computeIfAbsent(openKey, k -> new ArrayList<>())
                            .add(chr.getKey() + ":" + openStart + "-" + (ev.getKey() - 1));
                }
                openKey = key;
                openStart = ev.getKey();
            }
        }
    }

    /** Pieces covered by exactly these titles and by no other. */
    public ArrayList<String> getOverlapRegionOf(String[] titles) {
        String key = String.join("\t", new TreeSet<>(Arrays.asList(titles)));
        // Returns a copy. A combination that was never seen gives an empty list, and duplicate
        // titles in the argument collapse.
        return new ArrayList<>(key2Pieces.getOrDefault(key, new ArrayList<>()));
    }
}
