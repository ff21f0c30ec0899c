/*
 * Checks the phase column of CDS lines in a GFF3 file. It reads the file once, reports malformed
 * lines immediately and groups valid CDS records by their first Parent. Each group is then ordered
 * in transcription direction, and each phase is compared with the one implied by the CDS length
 * before it. A total length that is not a multiple of 3 is also flagged. Result.ok is true only
 * when no issue of any kind was recorded. main exits with 2 when no argument is given and with 1
 * when issues are found.
 */
package brasalor.bioDoer.GXFUtils.GSAssess.quickDev;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validate CDS phase in GFF3 according to spec:
 * For CDS segments within the same CDS parent (e.g., same transcript/protein), if oriented by strand (+ start->end, - end->start),
 * the expected Phase for segment i equals (3 - (cumulative CDS length before segment) % 3) % 3,
 * where cumulative length uses total CDS nucleotides (assume no stop codon included in CDS).
 *
 * This class groups CDS features by Parent attribute and checks phase consistency.
 */
public class Gff3PhaseValidator {

    /**
     * Line numbers are 1-based and count every physical line, including comments. parentId is null
     * for column-count and missing-Parent issues.
     */
    public static class Issue {
        public final int lineNumber;
        public final String parentId;
        public final String message;

        public Issue(int lineNumber, String parentId, String message) {
            this.lineNumber = lineNumber;
            this.parentId = parentId;
            this.message = message;
        }

        @Override
        public String toString() {
            return "line " + lineNumber + (parentId != null ? ", parent=" + parentId : "") + ": " + message;
        }
    }

    /**
     * ok is exactly issues.isEmpty(), as set by validateCdsPhase.
     */
    public static class Result {
        public final boolean ok;
        public final List<Issue> issues;
        public Result(boolean ok, List<Issue> issues) {
            this.ok = ok;
            this.issues = issues;
        }
    }

    private static class CdsRecord {
        String parent;
        int start;  // 1-based, inclusive
        int end;    // inclusive
        char strand;
        int phase;  // 0,1,2
        int line;   // for reporting

        /**
         * The clamp never applies to stored records, because parsing already rejects end < start,
         * so every length is at least 1.
         */
        int length() {
            return Math.max(0, end - start + 1);
        }
    }

    public static Result validateCdsPhase(Path gff3Path) throws IOException {
        Map<String, List<CdsRecord>> parentToCds = new HashMap<>();
        List<Issue> issues = new ArrayList<>();

        try (BufferedReader reader = Files.newBufferedReader(gff3Path, StandardCharsets.UTF_8)) {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cols = line.split("\t", -1);
                // A wrong column count is reported for every line type, not only CDS, because this
                // check runs before the type filter.
                if (cols.length != 9) {
                    issues.add(new Issue(lineNo, null, "Invalid column count: " + cols.length));
                    continue;
                }
                String type = cols[2];
                if (!"CDS".equalsIgnoreCase(type)) continue;

                String startStr = cols[3];
                String endStr = cols[4];
                String strandStr = cols[6];
                String phaseStr = cols[7];
                String attrs = cols[8];

                // Only the first Parent value is used. "Parent=" with nothing after it yields an
                // empty string and is reported as missing.
                String parent = parseParent(attrs);
                if (parent == null || parent.isEmpty()) {
                    issues.add(new Issue(lineNo, null, "Missing Parent attribute"));
                    continue;
                }

                Integer start = parsePositiveInt(startStr);
                Integer end = parsePositiveInt(endStr);
                if (start == null || end == null || end < start) {
                    issues.add(new Issue(lineNo, parent, "Invalid start/end: " + startStr + "-" + endStr));
                    continue;
                }

                // Only the first character of the strand column is examined, so "." and an empty
                // column are both rejected.
                char strand = strandStr.isEmpty() ? '?' : strandStr.charAt(0);
                if (strand != '+' && strand != '-') {
                    issues.add(new Issue(lineNo, parent, "Invalid strand: " + strandStr));
                    continue;
                }

                // A "." phase is rejected for CDS lines, as is anything other than the exact
                // strings 0, 1 or 2.
                Integer phase = parsePhase(phaseStr);
                if (phase == null) {
                    issues.add(new Issue(lineNo, parent, "Invalid phase: " + phaseStr));
                    continue;
                }

                CdsRecord rec = new CdsRecord();
                rec.parent = parent;
                rec.start = start;
                rec.end = end;
                rec.strand = strand;
                rec.phase = phase;
                rec.line = lineNo;

                parentToCds.computeIfAbsent(parent, k -> new ArrayList<>()).add(rec);
            }
        }

        // Per parent, sort by strand direction and validate phase rule
        for (Map.Entry<String, List<CdsRecord>> e : parentToCds.entrySet()) {
            String parent = e.getKey();
            List<CdsRecord> cdsList = e.getValue();
            if (cdsList.isEmpty()) continue;

            // Use the first record's strand (assume consistent)
            char strand = cdsList.get(0).strand;
            // Sort according to transcription order
            cdsList.sort((a, b) -> {
                if (strand == '+') {
                    return Integer.compare(a.start, b.start);
                } else {
                    return Integer.compare(b.start, a.start); // descending start
                }
            });

            int cum = 0; // cumulative length before current segment
            for (CdsRecord cds : cdsList) {
                // Example with segment lengths 100, 50 and 60: the first segment expects 0. At cum
                // 100, 100 % 3 = 1, so the next expects 2. At cum 150 the remainder is 0, so the
                // last expects 0, and the total of 210 passes.
                int expectedPhase = (3 - (cum % 3)) % 3;
                if (cds.phase != expectedPhase) {
                    issues.add(new Issue(cds.line, parent,
                            "Phase=" + cds.phase + " but expected=" + expectedPhase +
                            ", cumLen=" + cum));
                }
                cum += cds.length();
            }

            // Optional: check total CDS length multiple of 3
            if (cum % 3 != 0) {
                // Not strictly required by phase rule, but often indicates issue
                CdsRecord last = cdsList.get(cdsList.size() - 1);
                // The issue is attached to the last segment in transcription order, which on the
                // minus strand is the one with the smallest start.
                issues.add(new Issue(last.line, parent,
                        "Total CDS length not multiple of 3: " + cum));
            }
        }

        return new Result(issues.isEmpty(), issues);
    }

    /**
     * Returns null for non-numeric text, values outside int range, zero and negatives.
     */
    private static Integer parsePositiveInt(String s) {
        try {
            int v = Integer.parseInt(s);
            return v > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Surrounding spaces are not trimmed, so " 1" is rejected.
     */
    private static Integer parsePhase(String s) {
        if (s == null || s.isEmpty() || ".".equals(s)) return null;
        if ("0".equals(s) || "1".equals(s) || "2".equals(s)) {
            return Integer.parseInt(s);
        }
        return null;
    }

    /**
     * The value before the first comma is returned untrimmed. It may be empty, which the caller
     * reports as missing.
     */
    private static String parseParent(String attrs) {
        // attributes field: semicolon-separated list of key=value, values may be comma-separated
        String[] parts = attrs.split(";");
        for (String part : parts) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            if (eq <= 0) continue;
            String key = p.substring(0, eq).trim();
            String val = p.substring(eq + 1).trim();
            if (key.equalsIgnoreCase("Parent")) {
                // Some files could list multiple parents comma-separated; take the first
                int comma = val.indexOf(',');
                return comma >= 0 ? val.substring(0, comma) : val;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java com.example.gff3.Gff3PhaseValidator <file.gff3>");
            System.exit(2);
        }
        Path path = Paths.get(args[0]);
        // The process exits with status 1 only when issues exist; success falls through to a
        // normal exit.
        Result result = validateCdsPhase(path);
        if (result.ok) {
            System.out.println("OK: All CDS phases valid.");
        } else {
            System.out.println("Invalid: " + result.issues.size() + " issue(s)");
            for (Issue issue : result.issues) {
                System.out.println(issue);
            }
            System.exit(1);
        }
    }
}
