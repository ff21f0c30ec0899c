/*
 * Reads a GFF3 file once and sums, for each transcript ID, its CDS and UTR nucleotide counts and
 * coordinate span. It then applies fixed CDS length bounds and UTR-to-transcript fraction limits,
 * and returns the findings sorted by ID. Child features are linked to transcripts only through
 * Parent values. Transcript lines are linked only through their ID, so the two can appear in
 * either order in the file. The UTR limits grow with a relax factor: check(Path) uses 0.30, and
 * main defaults to 0.5.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.quickDev;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks GFF3 for length-based anomalies.
 *
 * Rules:
 * 1) CDS length < 90 nt -> anomaly
 * 2) CDS length > 10500 nt -> anomaly
 * 3) 5'UTR length / transcript length > 15% -> anomaly (only if 5'UTR exists)
 * 4) 3'UTR length / transcript length > 30% -> anomaly (only if 3'UTR exists)
 *
 * Notes:
 * - Coordinates in GFF3 are 1-based inclusive: length = end - start + 1.
 * - Transcript length prefers the transcript line (type "mRNA"/"transcript") span if present;
 *   otherwise, it uses the span from min(start) to max(end) of its child features.
 * - We associate features by Parent=TranscriptID. If a feature lacks Parent, we skip length-ratio checks for UTRs.
 */
public class Gff3LengthAnomalyChecker {

    /**
     * Bounds are strict: a total of exactly 90 or 10500 nt passes. The relax factor does not
     * change them.
     */
    private static final int MIN_CDS_NT = 90;
    private static final int MAX_CDS_NT = 10500;
    // Base thresholds; can be relaxed by specifying a relaxFactor in check(path, relaxFactor)
    private static final double UTR5_FRAC_MAX = 0.15; // 15%
    /**
     * Base fractions. With relax 0.30 the effective limits become 0.195 and 0.39.
     */
    private static final double UTR3_FRAC_MAX = 0.30; // 30%

    /**
     * Per-ID accumulator, created on first mention by either a transcript line or a child's Parent
     * value. IDs referenced only as a Parent, such as a gene, also get one and are checked.
     */
    private static class Agg {
        final String id;
        // From transcript line if available
        Integer transStart;
        Integer transEnd;
        // From children span
        Integer minSpan;
        Integer maxSpan;
        // Aggregated lengths
        int cdsNt;
        int utr5Nt;
        int utr3Nt;

        Agg(String id) { this.id = id; }

        /**
         * Uses the transcript line's own span when one was seen, e.g. 100..1099 gives 1000.
         * Otherwise it uses the min/max of the child coordinates. The -1 result makes the caller
         * skip both UTR checks.
         */
        int transcriptLen() {
            // Prefer transcript line span
            if (transStart != null && transEnd != null && transEnd >= transStart) {
                return transEnd - transStart + 1;
            }
            // Fallback to children span
            if (minSpan != null && maxSpan != null && maxSpan >= minSpan) {
                return maxSpan - minSpan + 1;
            }
            return -1; // unknown
        }
    }

    /**
     * One finding for one transcript ID. It prints as "id: message".
     */
    public static class Issue {
        public final String transcriptId;
        public final String message;
        public Issue(String transcriptId, String message) {
            this.transcriptId = transcriptId;
            this.message = message;
        }
        @Override public String toString() {
            return transcriptId + ": " + message;
        }
    }

    /**
     * The default relax of 0.30 makes the 5'UTR limit 19.5% and the 3'UTR limit 39%.
     */
    public static List<Issue> check(Path gff3Path) throws IOException {
        return check(gff3Path, 0.30);
    }

    /**
     * Run checks with a relax factor applied to UTR fraction thresholds.
     * effective thresholds = base * (1 + relaxFactor)
     * CDS thresholds remain unchanged.
     */
    public static List<Issue> check(Path gff3Path, double relaxFactor) throws IOException {
        Map<String, Agg> idToAgg = new HashMap<>();

        try (BufferedReader br = Files.newBufferedReader(gff3Path, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines and every line starting with "#", including "##" directives, are
                // ignored.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a line with an empty attributes
                // column still counts as nine columns.
                String[] cols = line.split("\t", -1);
                // Lines with any other column count are dropped silently and produce no issue.
                if (cols.length != 9) continue; // not a GFF3 line

                String seqid = cols[0];
                String type = cols[2];
                String startStr = cols[3];
                String endStr = cols[4];
                String attrs = cols[8];

                Integer start = parsePosInt(startStr);
                Integer end = parsePosInt(endStr);
                // Non-numeric, zero or negative coordinates, or end before start, cause the whole
                // line to be ignored.
                if (start == null || end == null || end < start) continue;

                String typeLc = type.toLowerCase(Locale.ROOT);
                // The type is compared in lower case. Only mRNA and transcript lines go to the ID
                // branch; every other type, including gene and exon, is handled as a child.
                boolean isTranscript = typeLc.equals("mrna") || typeLc.equals("transcript");

                if (isTranscript) {
                    // Only the first comma-separated ID is used. A transcript line without an ID
                    // contributes nothing, and its own Parent is never followed.
                    String id = parseAttrFirst(attrs, "ID");
                    if (id != null && !id.isEmpty()) {
                        Agg agg = idToAgg.computeIfAbsent(id, Agg::new);
                        // If the same ID appears on two transcript lines, the later line's
                        // coordinates replace the earlier ones.
                        agg.transStart = start;
                        agg.transEnd = end;
                        // Also fold into span bounds
                        updateSpan(agg, start, end);
                    }
                    continue;
                }

                // For features with Parent, aggregate by transcript ID
                List<String> parents = parseAttrMulti(attrs, "Parent");
                // Features without a Parent, such as top-level gene lines, add nothing.
                if (parents.isEmpty()) continue;
                // A feature listing several parents is counted in full for each of them.
                for (String parent : parents) {
                    Agg agg = idToAgg.computeIfAbsent(parent, Agg::new);
                    // Every child type widens the span, including exons and types that add no
                    // length.
                    updateSpan(agg, start, end);
                    if (typeLc.equals("cds")) {
                        // Segment lengths are summed without merging overlaps. For example, CDS
                        // 1..100 plus 201..300 gives cdsNt = 200.
                        agg.cdsNt += (end - start + 1);
                    } else if (isUtr5(typeLc)) {
                        agg.utr5Nt += (end - start + 1);
                    } else if (isUtr3(typeLc)) {
                        agg.utr3Nt += (end - start + 1);
                    }
                }
            }
        }

        List<Issue> issues = new ArrayList<>();
        // A negative relax factor is clamped to 0, so the limits never fall below the base values.
        double utr5Max = UTR5_FRAC_MAX * (1.0 + Math.max(0.0, relaxFactor));
        double utr3Max = UTR3_FRAC_MAX * (1.0 + Math.max(0.0, relaxFactor));
        for (Agg a : idToAgg.values()) {
            // Rule 1 & 2: CDS length checks (if CDS features exist)
            if (a.cdsNt > 0) {
                if (a.cdsNt < MIN_CDS_NT) {
                    issues.add(new Issue(a.id, "CDS too short: " + a.cdsNt + " nt (< " + MIN_CDS_NT + ")"));
                }
                if (a.cdsNt > MAX_CDS_NT) {
                    issues.add(new Issue(a.id, "CDS too long: " + a.cdsNt + " nt (> " + MAX_CDS_NT + ")"));
                }
            }

            // Rule 3 & 4: UTR ratios (only when respective UTR exists and transcript length known)
            int tlen = a.transcriptLen();
            // Example at relax 0.30: utr5 = 200 and tlen = 1000 give a ratio of 0.20, which is
            // above 0.195 and is reported.
            if (tlen > 0) {
                if (a.utr5Nt > 0) {
                    double ratio = (double) a.utr5Nt / (double) tlen;
                    if (ratio > utr5Max) {
                        issues.add(new Issue(a.id, String.format(Locale.ROOT,
                                "5'UTR fraction %.2f%% exceeds %.2f%% (utr5=%d, transcript=%d)",
                                100.0 * ratio, 100.0 * utr5Max, a.utr5Nt, tlen)));
                    }
                }
                if (a.utr3Nt > 0) {
                    double ratio = (double) a.utr3Nt / (double) tlen;
                    if (ratio > utr3Max) {
                        issues.add(new Issue(a.id, String.format(Locale.ROOT,
                                "3'UTR fraction %.2f%% exceeds %.2f%% (utr3=%d, transcript=%d)",
                                100.0 * ratio, 100.0 * utr3Max, a.utr3Nt, tlen)));
                    }
                }
            }
        }

        // HashMap iteration order is arbitrary, so this sort fixes the output order. List.sort is
        // stable, so one transcript's issues keep the order CDS, then 5'UTR, then 3'UTR.
        issues.sort(Comparator.comparing(i -> i.transcriptId));
        return issues;
    }

    /**
     * A null bound means no coordinate has been seen yet, so the first value sets both bounds.
     */
    private static void updateSpan(Agg agg, int start, int end) {
        if (agg.minSpan == null || start < agg.minSpan) agg.minSpan = start;
        if (agg.maxSpan == null || end > agg.maxSpan) agg.maxSpan = end;
    }

    /**
     * Returns null for non-numeric text, values outside int range, zero and negatives. Callers
     * treat null as an unusable line.
     */
    private static Integer parsePosInt(String s) {
        try {
            int v = Integer.parseInt(s);
            return v > 0 ? v : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Expects an already lower-cased type and accepts three spellings. The same holds for the 3'
     * variant below.
     */
    private static boolean isUtr5(String typeLc) {
        return typeLc.equals("five_prime_utr") || typeLc.equals("five_prime_utr_region") || typeLc.equals("5'utr");
    }
    private static boolean isUtr3(String typeLc) {
        return typeLc.equals("three_prime_utr") || typeLc.equals("three_prime_utr_region") || typeLc.equals("3'utr");
    }

    /**
     * Keys match case-insensitively, and only the first matching pair is used. "ID=t1,t2" yields
     * "t1", while an empty value yields null. Pieces without '=' or starting with '=' are skipped.
     */
    private static String parseAttrFirst(String attrs, String key) {
        String[] parts = attrs.split(";");
        for (String p : parts) {
            String t = p.trim();
            if (t.isEmpty()) continue;
            int eq = t.indexOf('=');
            if (eq <= 0) continue;
            String k = t.substring(0, eq).trim();
            if (k.equalsIgnoreCase(key)) {
                String v = t.substring(eq + 1).trim();
                if (v.isEmpty()) return null;
                int comma = v.indexOf(',');
                return comma >= 0 ? v.substring(0, comma) : v; // return first entry if multiple
            }
        }
        return null;
    }

    /**
     * Splits the first matching value on commas, trims each entry and drops empties, so
     * "Parent=t1, t2," yields [t1, t2]. Returns an empty list when the key is absent or empty.
     */
    private static List<String> parseAttrMulti(String attrs, String key) {
        String[] parts = attrs.split(";");
        for (String p : parts) {
            String t = p.trim();
            if (t.isEmpty()) continue;
            int eq = t.indexOf('=');
            if (eq <= 0) continue;
            String k = t.substring(0, eq).trim();
            if (k.equalsIgnoreCase(key)) {
                String v = t.substring(eq + 1).trim();
                if (v.isEmpty()) return Collections.emptyList();
                String[] ids = v.split(",");
                List<String> list = new ArrayList<>(ids.length);
                for (String id : ids) {
                    String s = id.trim();
                    if (!s.isEmpty()) list.add(s);
                }
                return list;
            }
        }
        return Collections.emptyList();
    }

    public static void main(String[] args) throws Exception {
        args=new String[]{"I:\\Reference Genome\\GSAman\\testGeneStructure\\genomeInit\\ChineseLong_genome_v3.V3_1.representative.gff3"};
        if (args.length == 0) {
            System.err.println("Usage: java com.example.gff3.Gff3LengthAnomalyChecker <file.gff3>");
            System.exit(2);
        }
        Path path = Paths.get(args[0]);
        // optional second arg: relax factor (e.g., 0.1 => +10%), or percentage like "10%"
        double relax = 0.5; // default: +50% relaxation
        // The optional second argument is the relax factor. "10%" becomes 0.10, "20" becomes 0.20
        // because values above 1 are read as percents, and "1" stays 1.0. Unparsable text keeps
        // 0.5, and negatives become 0.
        if (args.length >= 2) {
            String relaxArg = args[1].trim();
            try {
                if (relaxArg.endsWith("%")) {
                    double p = Double.parseDouble(relaxArg.substring(0, relaxArg.length() - 1));
                    relax = p / 100.0;
                } else {
                    double v = Double.parseDouble(relaxArg);
                    relax = v > 1.0 ? v / 100.0 : v; // allow 20 to mean 20%
                }
                if (relax < 0) relax = 0;
            } catch (NumberFormatException ignore) { /* keep default */ }
        }
        List<Issue> issues = check(path, relax);
        if (issues.isEmpty()) {
            System.out.println("OK: No length anomalies found.");
        } else {
            // The header recomputes the effective limits the same way check does; the default 0.5
            // shows 22.50% and 45.00%.
            System.out.println(String.format(Locale.ROOT,
                    "Found %d issue(s) [UTR5 max=%.2f%%, UTR3 max=%.2f%%]:", issues.size(),
                    UTR5_FRAC_MAX * (1.0 + Math.max(0.0, relax)) * 100.0,
                    UTR3_FRAC_MAX * (1.0 + Math.max(0.0, relax)) * 100.0));
            for (Issue i : issues) {
                System.out.println(i);
            }
        }
    }
}
