/*
 * Runs one pass over the FASTA file, building per-sequence rows and a summary text, and caches
 * both. rows doubles as the cache flag: the setters reset it to null. Every getter calls
 * ensureStat, which reruns stat() only while rows is null.
 */
package brasalor.bioIO.FastX.FastaIndex;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sequence statistics of a FASTA file: count, total length, N50, GC and a per-sequence table.
 * The getters read the file on first use when stat() was not called.
 */
public class QuickStatFasta {

    private File inFasta;
    private boolean getLengthOnly = false;
    private List<String[]> rows;
    private String summaryInfo;

    public void setInFasta(File inFasta) {
        this.inFasta = inFasta;
        this.rows = null;
    }

    public void setGetLengthOnly(boolean getLengthOnly) {
        this.getLengthOnly = getLengthOnly;
        this.rows = null;
    }

    public void stat() throws IOException {
        rows = new ArrayList<>();
        List<Long> lengths = new ArrayList<>();
        // gc, at and n sum over all sequences, while g, a and nn are the per-sequence counts.
        long total = 0, gc = 0, at = 0, n = 0;
        FastaReader fr = new FastaReader(inFasta);
        while (fr.hasNext()) {
            Fasta fa = fr.getNext();
            // Whitespace is removed before counting, so lengths cover sequence characters only.
            String seq = fa.getSeq().replaceAll("\\s+", "");
            long g = 0, a = 0, nn = 0;
            for (int i = 0; i < seq.length(); i++) {
                // Case is ignored, and U counts with A and T. N and other IUPAC codes stay out of
                // the GC denominator, so the GC of ACGN is 2 of 3, which gives 66.67.
                switch (Character.toUpperCase(seq.charAt(i))) {
                    case 'G': case 'C': g++; break;
                    case 'A': case 'T': case 'U': a++; break;
                    case 'N': nn++; break;
                    default:
                }
            }
            gc += g;
            at += a;
            n += nn;
            total += seq.length();
            lengths.add((long) seq.length());
            rows.add(getLengthOnly ? new String[]{fa.getFormatId(), Integer.toString(seq.length())}
                    : new String[]{fa.getFormatId(), Integer.toString(seq.length()), percent(g, g + a), Long.toString(nn)});
        }
        fr.close();
        int seqCounts = lengths.size();
        // N50 walks the lengths from longest down until the running sum reaches half the total.
        // For 40, 30, 20, 10 (total 100) the sum reaches 70 at the second length, so N50 is 30 and
        // L50 is 2.
        lengths.sort(Collections.reverseOrder());
        // An empty file leaves total at 0, so N50 and L50 stay 0 and the summary reports zeros.
        long n50 = 0, l50 = 0, sum = 0;
        for (long len : lengths) {
            sum += len;
            l50++;
            if (sum * 2 >= total) {
                n50 = len;
                break;
            }
        }
        summaryInfo = "Number of sequences:\t" + seqCounts
                + "\nTotal length:\t" + total
                + "\nMax length:\t" + (seqCounts > 0 ? lengths.get(0) : 0)
                + "\nMin length:\t" + (seqCounts > 0 ? lengths.get(seqCounts - 1) : 0)
                + "\nAverage length:\t" + (seqCounts > 0 ? String.format("%.2f", (double) total / seqCounts) : "0")
                + "\nN50:\t" + n50
                + "\nL50:\t" + l50
                + "\nGC content (%):\t" + percent(gc, gc + at)
                + "\nNumber of N:\t" + n;
    }

    /**
     * Returns 0.00 when the denominator is zero, as for a sequence made only of N.
     */
    private static String percent(long part, long all) {
        return all == 0 ? "0.00" : String.format("%.2f", 100.0 * part / all);
    }

    private void ensureStat() {
        if (rows == null) {
            try {
                stat();
            } catch (IOException e) {
                // getSummaryInfo and getSeqCounts do not declare IOException, so a read failure is
                // rethrown as UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Writes one line per sequence: ID and length, plus GC (%) and N count unless getLengthOnly. */
    public void outputSeqInfo2File(File outFile) throws IOException {
        ensureStat();
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            bw.write(getLengthOnly ? "SeqID\tLength\n" : "SeqID\tLength\tGC(%)\tNumberOfN\n");
            for (String[] row : rows) {
                bw.write(String.join("\t", row) + "\n");
            }
        }
    }

    public String getSummaryInfo() {
        ensureStat();
        return summaryInfo;
    }

    public int getSeqCounts() {
        ensureStat();
        return rows.size();
    }
}
