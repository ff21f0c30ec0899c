/*
 * Reads the ID list once and splits it into match entries and region lines. It then streams the
 * FASTA file, writing every line of each record whose header key matches an entry. If there are
 * region lines, it reads the FASTA file a second time with FastaReader to append the requested
 * subsequences. hitEntries collects every entry or region name that produced output, and the
 * missed list is built from it at the end. The options decide the matching mode: exact lookup, a
 * regular expression, or a whole-word match.
 */
package brasalor.GUIexcutors.FastaExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

/**
 * Writes the FASTA records whose header matches an entry of an ID list, in the order of the FASTA
 * file, and reports the entries that matched nothing. A 3-column line {@code id start end} or a
 * 4-column line {@code geneName chrName start end} writes bases start..end (1-based, inclusive) of
 * record id (chrName) under id (geneName), after the whole records.
 */
public final class AmazingFastaExtractorService {

    /**
     * An immutable summary of one run: how many records and regions were written, which list
     * entries matched nothing, and the output path.
     */
    public static final class ProcessResult {
        private final int extractedCount;
        private final List<String> missedIds;
        private final String outputPath;

        ProcessResult(int extractedCount, List<String> missedIds, String outputPath) {
            this.extractedCount = extractedCount;
            this.missedIds = missedIds;
            this.outputPath = outputPath;
        }

        public int getExtractedCount() {
            return extractedCount;
        }

        public int getMissedCount() {
            return missedIds.size();
        }

        public List<String> getMissedIds() {
            return missedIds;
        }

        public String getOutputPath() {
            return outputPath;
        }
    }

    /**
     * Both files are opened with FileReader and FileWriter in the platform default charset, and
     * any IOException goes to the caller.
     */
    public ProcessResult process(File inFasta, File idListFile, File outFile, AmazingFastaExtractorOptions options)
            throws IOException {
        // list entry -> its matcher (pattern modes) ; entries are kept in list order
        LinkedHashMap<String, Pattern> entries = new LinkedHashMap<>();
        // Each region keeps its split columns so the last two are the range and the one before
        // them is the record ID.
        List<String[]> regions = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(idListFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Trimming first keeps leading spaces from making an empty first column; an empty
                // line gives one empty column and is skipped below.
                String[] cols = line.trim().split("\\s+");
                // A line is a region only when spaces separate columns and the last two columns
                // are digits; "g1 chr1 100 200" is a region, while "g1 chr1 100" is not, since
                // "chr1" is not all digits.
                if (!options.isDontTreatSpaceAsColSep() && (cols.length == 3 || cols.length == 4)
                        && cols[cols.length - 2].matches("\\d+") && cols[cols.length - 1].matches("\\d+")) {
                    regions.add(cols);
                    continue;
                }
                String entry = options.isDontTreatSpaceAsColSep() ? line.trim() : cols[0];
                // Duplicate entries are kept once, so a repeated ID is neither matched twice nor
                // reported as missed twice.
                if (entry.isEmpty() || entries.containsKey(entry)) {
                    continue;
                }
                Pattern p = null;
                if (options.isUsePattern() || options.isWholeWordMatch()) {
                    String regex = options.isUsePattern() ? entry : Pattern.quote(entry);
                    if (options.isWholeWordMatch()) {
                        // The lookarounds treat letters, digits, _, . and - as word characters;
                        // "AT1G01010" does not match inside "AT1G01010.1", because a dot follows
                        // it.
                        regex = "(?<![\\w.-])(?:" + regex + ")(?![\\w.-])";
                    }
                    p = Pattern.compile(regex, options.isCaseInsensitive() ? Pattern.CASE_INSENSITIVE : 0);
                }
                entries.put(entry, p);
            }
        }
        // With neither pattern option set, entries have a null Pattern and are matched only
        // through the map below.
        boolean exact = !options.isUsePattern() && !options.isWholeWordMatch();
        // exact mode: key (lower-cased when case-insensitive) -> list entry
        LinkedHashMap<String, String> exactKeys = new LinkedHashMap<>();
        for (String e : entries.keySet()) {
            // In case-insensitive mode, entries that differ only in case share one key and the
            // later one wins, so the earlier is reported as missed.
            exactKeys.put(options.isCaseInsensitive() ? e.toLowerCase(Locale.ROOT) : e, e);
        }
        HashSet<String> hitEntries = new HashSet<>();
        int extracted = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(inFasta));
                BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            String line;
            // The flag stays set through the sequence lines after a matching header, so the whole
            // record is copied.
            boolean writing = false;
            while ((line = br.readLine()) != null) {
                if (line.startsWith(">")) {
                    String header = line.substring(1).trim();
                    String key = options.isDontTreatSpaceAsColSep() ? header : header.split("\\s+")[0];
                    // Cleared at every header, so a record is written only when its own header
                    // matches.
                    writing = false;
                    if (exact) {
                        String e = exactKeys.get(options.isCaseInsensitive() ? key.toLowerCase(Locale.ROOT) : key);
                        if (e != null) {
                            hitEntries.add(e);
                            writing = true;
                        }
                    } else {
                        // There is no break, so a header matching several entries marks all of
                        // them as hit; the record is still written and counted once.
                        for (Map.Entry<String, Pattern> e : entries.entrySet()) {
                            if (e.getValue().matcher(key).find()) {
                                hitEntries.add(e.getKey());
                                writing = true;
                            }
                        }
                    }
                    if (writing) {
                        extracted++;
                    }
                }
                if (writing) {
                    bw.write(line);
                    bw.newLine();
                }
            }
            // The second pass re-reads the FASTA file from the start, so regions come after all
            // whole records in the output.
            if (!regions.isEmpty()) {
                FastaReader fr = new FastaReader(inFasta);
                try {
                    while (fr.hasNext()) {
                        Fasta f = fr.getNext();
                        for (String[] r : regions) {
                            // The third-from-last column is the record ID in both forms: column 0
                            // of a 3-column line and column 1 of a 4-column line.
                            if (r[r.length - 3].equals(f.getFormatId())) {
                                // Converts 1-based inclusive bounds to substring bounds; start
                                // 100, end 200 gives substring(99, 200), which is 101 bases. An
                                // end beyond the sequence length throws
                                // StringIndexOutOfBoundsException out of process.
                                bw.write(">" + r[0] + "\n" + f.getSeq().substring(Integer.parseInt(r[r.length - 2]) - 1,
                                        Integer.parseInt(r[r.length - 1])) + "\n");
                                // The region's first column is recorded as hit, and it is written
                                // once per record whose ID matches.
                                hitEntries.add(r[0]);
                                extracted++;
                            }
                        }
                    }
                } finally {
                    fr.close();
                }
            }
        }
        // Missed entries come in list order, followed by the names of regions that matched no
        // record.
        List<String> missed = new ArrayList<>();
        for (String e : entries.keySet()) {
            if (!hitEntries.contains(e)) {
                missed.add(e);
            }
        }
        for (String[] r : regions) {
            if (!hitEntries.contains(r[0])) {
                missed.add(r[0]);
            }
        }
        return new ProcessResult(extracted, missed, outFile.getAbsolutePath());
    }
}
