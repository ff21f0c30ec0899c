package brasalor.bioDoer.Eggnog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central list of eggNOG reference datasets: per scope <strong>3</strong> split chunks named
 * {@code <Scope>DB.001}, {@code <Scope>DB.002}, … downloaded from a share link per scope.
 * Payload files: {@code eggnog.db}, {@code <Scope>.dmnd}, {@code eggnog.taxa.db}.
 */
public final class EggnogDbConstants {

    /** Cache root subdirectory under the home directory. */
    public static final String CACHE_SUBDIR = "eggnog_mapper_db";
    /** Legacy single-file DIAMOND name (migrated if present). */
    public static final String LEGACY_EGGNOG_DMND = "eggnog_proteins.dmnd";
    public static final String FILE_EGGNOG_DB = "eggnog.db";
    public static final String FILE_TAXA_DB = "eggnog.taxa.db";

    /** DIAMOND filename inside each category directory: {@code <TaxonScope>.dmnd}. */
    public static String getDiamondDbFileName(String taxScope) {
        // Example: "Metazoa" gives "Metazoa.dmnd".
        return taxScope + ".dmnd";
    }

    /**
     * Both maps must hold the same keys. isKnownTaxScope checks only SHARE_URLS, so a scope
     * missing from PART_COUNTS counts as known but gets 0 parts.
     */
    private static final Map<String, String> SHARE_URLS;
    private static final Map<String, Integer> PART_COUNTS;
    static {
        // LinkedHashMap keeps insertion order, so allTaxScopes returns Viridiplantae,
        // Streptophyta, Metazoa, Fungi in that order.
        Map<String, String> u = new LinkedHashMap<>();
        u.put("Viridiplantae", "https://share.norvavo.com/s/EXAMPLE01");
        u.put("Streptophyta", "https://share.norvavo.com/s/EXAMPLE02");
        u.put("Metazoa", "https://share.norvavo.com/s/EXAMPLE03");
        u.put("Fungi", "https://share.norvavo.com/s/EXAMPLE04");
        SHARE_URLS = Collections.unmodifiableMap(u);
        Map<String, Integer> p = new LinkedHashMap<>();
        p.put("Viridiplantae", 3);
        p.put("Streptophyta", 3);
        p.put("Metazoa", 3);
        p.put("Fungi", 3);
        PART_COUNTS = Collections.unmodifiableMap(p);
    }

    private EggnogDbConstants() {}

    public static String[] allTaxScopes() {
        return SHARE_URLS.keySet().toArray(new String[0]);
    }

    public static boolean isKnownTaxScope(String tax) {
        return tax != null && SHARE_URLS.containsKey(tax);
    }

    public static String getShareUrl(String taxScope) {
        return SHARE_URLS.get(taxScope);
    }

    public static int getPartCount(String taxScope) {
        Integer n = PART_COUNTS.get(taxScope);
        // Unknown scopes, including null, report 0 parts instead of throwing.
        return n == null ? 0 : n;
    }

    /**
     * Split-chunk file prefix, e.g. {@code ViridiplantaeDB} → parts named {@code ViridiplantaeDB.001}, …
     *
     * @param taxScope manifest key, e.g. {@code Viridiplantae}
     * @return {@code <taxScope>DB}
     */
    public static String getSplitStem(String taxScope) {
        return taxScope + "DB";
    }

    /**
     * Ordered list of downloaded basenames: {@code <stem>.001}, {@code .002}, … (extension 3 digits).
     *
     * @param taxScope eggNOG taxon key
     * @return empty if unknown scope or zero parts configured
     */
    public static List<String> getPartFileNames(String taxScope) {
        int n = getPartCount(taxScope);
        String stem = getSplitStem(taxScope);
        List<String> names = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            // Example: "Fungi" with 3 parts gives FungiDB.001, FungiDB.002, FungiDB.003. From part
            // 1000 on, the suffix grows to four digits.
            names.add(stem + "." + String.format("%03d", i));
        }
        return names;
    }
}
