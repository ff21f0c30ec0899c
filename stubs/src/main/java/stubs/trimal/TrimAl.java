// Replacement for the trimAl program (served by no registry), run through the "trimal" script in the bin folder.
package stubs.trimal;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Trims gap-rich columns of a FASTA alignment.
 * <p>
 * Usage: trimal -in &lt;aln.fa&gt; -out &lt;out&gt; [-automated1] [-keepheader] [-fasta | -phylip]
 * <ul>
 *   <li>Columns holding only gaps are removed. With -automated1 the gap counts of the columns are also sorted and
 *   split at their widest jump; the columns above it are removed, but a column gapped in at most a fifth of the
 *   sequences always stays.</li>
 *   <li>Names end at the first blank unless -keepheader is given. Output is FASTA unless -phylip is given.</li>
 * </ul>
 */
public class TrimAl {

    public static void main(String[] args) {
        String in = null, out = null, format = "-fasta";
        boolean keepHeader = false, automated = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-in": in = args[++i]; break;
                case "-out": out = args[++i]; break;
                case "-keepheader": keepHeader = true; break;
                case "-fasta": case "-phylip": format = args[i]; break;
                case "-automated1": automated = true; break;
                default:
                    System.err.println("trimal: unknown option " + args[i]);
                    System.exit(1);
            }
        }
        if (in == null || out == null) {
            System.err.println("Usage: trimal -in <aln.fa> -out <out> [-automated1] [-keepheader] [-fasta|-phylip]");
            System.exit(1);
        }
        try {
            List<String> names = new ArrayList<>();
            List<StringBuilder> seqs = new ArrayList<>();
            for (String line : Files.readAllLines(new File(in).toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(">")) {
                    String name = line.substring(1).trim();
                    names.add(keepHeader || name.isEmpty() ? name : name.split("\\s+")[0]);
                    seqs.add(new StringBuilder());
                } else if (!seqs.isEmpty()) {
                    seqs.get(seqs.size() - 1).append(line.replaceAll("\\s+", ""));
                }
            }
            if (seqs.isEmpty()) {
                throw new IOException("no sequences in " + in);
            }
            int width = seqs.get(0).length();
            for (int s = 0; s < seqs.size(); s++) {
                if (seqs.get(s).length() != width) {
                    throw new IOException("sequences are not aligned: " + names.get(s) + " has length "
                            + seqs.get(s).length() + ", expected " + width);
                }
            }
            int n = seqs.size();
            int[] gaps = new int[width];
            for (int c = 0; c < width; c++) {
                for (StringBuilder seq : seqs) {
                    char ch = seq.charAt(c);
                    if (ch == '-' || ch == '.' || ch == '?') gaps[c]++;
                }
            }
            int maxGaps = automated ? Math.min(n - 1, Math.max(n / 5, widestJumpCut(gaps))) : n - 1;

            List<StringBuilder> trimmed = new ArrayList<>();
            for (StringBuilder seq : seqs) {
                StringBuilder t = new StringBuilder();
                for (int c = 0; c < width; c++) {
                    if (gaps[c] <= maxGaps) t.append(seq.charAt(c));
                }
                trimmed.add(t);
            }
            try (PrintWriter pw = new PrintWriter(new File(out), "UTF-8")) {
                if (format.equals("-phylip")) {
                    pw.println(" " + names.size() + " " + trimmed.get(0).length());
                    for (int s = 0; s < names.size(); s++) {
                        pw.println(names.get(s).replace(' ', '_') + "  " + trimmed.get(s));
                    }
                } else {
                    for (int s = 0; s < names.size(); s++) {
                        pw.println(">" + names.get(s));
                        StringBuilder t = trimmed.get(s);
                        for (int p = 0; p < t.length(); p += 60) {
                            pw.println(t.substring(p, Math.min(t.length(), p + 60)));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("trimal: " + e.getMessage());
            System.exit(1);
        }
    }

    /** The gap count below the widest (of equals, the last) jump between the sorted distinct gap counts; the largest when there is one. */
    static int widestJumpCut(int[] gaps) {
        int[] sorted = Arrays.stream(gaps).distinct().sorted().toArray();
        int cut = sorted[sorted.length - 1];
        int widest = 0;
        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i] - sorted[i - 1] >= widest) {
                widest = sorted[i] - sorted[i - 1];
                cut = sorted[i - 1];
            }
        }
        return cut;
    }
}
