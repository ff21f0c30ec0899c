/*
 * Collects BLAT settings through its setters and turns them into one BlatRequest when run() is
 * called. Numeric options are stored as boxed values, and each one is sent only after its setter
 * has been called. The database, query and output files must all be set before run(), because
 * their absolute paths are read without a check. With auto-detect on, a sample of the residues in
 * each FASTA decides which protein options to add. Raw extra options go in last, unparsed, and the
 * built request is handed to BlatRunner, whose result or exception reaches the caller.
 */
package brasalor.bioDoer.BLAT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.zenriria.blat.api.BlatRequest;
import org.zenriria.blat.api.BlatRunException;
import org.zenriria.blat.api.BlatRunResult;
import org.zenriria.blat.api.BlatRunner;

/**
 * Runs the in-program BLAT search of a query FASTA against a database FASTA. Options left unset
 * keep BLAT's own defaults.
 */
public class BlatExecutor {

    private File databaseFile;
    private File queryFile;
    private File outputFile;
    /**
     * Each boxed field stays null until its setter is called; null means the option is left out of
     * the request.
     */
    private Integer minScore;
    private Double minIdentity;
    private boolean noHead;
    private String outFormat;
    private boolean autoDetectMode;
    private Integer tileSize;
    private Integer stepSize;
    private Integer minMatch;
    private Integer maxGap;
    private Integer maxIntron;
    /**
     * Starts as "" and its setter turns null into "", so run() can trim and split it without a
     * null check.
     */
    private String extraOptionsRaw = "";

    public void setDatabaseFile(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    public void setQueryFile(File queryFile) {
        this.queryFile = queryFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setMinScore(int minScore) {
        this.minScore = minScore;
    }

    public void setMinIdentity(double minIdentity) {
        this.minIdentity = minIdentity;
    }

    public void setNoHead(boolean noHead) {
        this.noHead = noHead;
    }

    /** psl, pslx, axt, maf, sim4, wublast, blast, blast8 or blast9. */
    public void setOutFormat(String outFormat) {
        this.outFormat = outFormat;
    }

    /** When true, protein inputs get -prot (both protein) or -t=dnax -q=prot (protein query). */
    public void setAutoDetectMode(boolean autoDetectMode) {
        this.autoDetectMode = autoDetectMode;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public void setMinMatch(int minMatch) {
        this.minMatch = minMatch;
    }

    public void setMaxGap(int maxGap) {
        this.maxGap = maxGap;
    }

    public void setMaxIntron(int maxIntron) {
        this.maxIntron = maxIntron;
    }

    /** Options as typed on a BLAT command line, separated by white space. */
    public void setExtraOptionsRaw(String extraOptionsRaw) {
        this.extraOptionsRaw = extraOptionsRaw == null ? "" : extraOptionsRaw;
    }

    public BlatRunResult run() throws BlatRunException {
        // If databaseFile, queryFile or outputFile was never set, getAbsolutePath throws
        // NullPointerException here, before any option is added.
        BlatRequest.Builder b = BlatRequest.builder()
                .database(databaseFile.getAbsolutePath())
                .query(queryFile.getAbsolutePath())
                .output(outputFile.getAbsolutePath());
        if (minScore != null) {
            b.addOption("minScore", String.valueOf(minScore));
        }
        if (minIdentity != null) {
            b.addOption("minIdentity", String.valueOf(minIdentity));
        }
        // A blank or all-whitespace format is skipped instead of being sent as an empty out value.
        if (outFormat != null && !outFormat.trim().isEmpty()) {
            b.addOption("out", outFormat.trim());
        }
        if (noHead) {
            b.addFlag("noHead");
        }
        if (tileSize != null) {
            b.addOption("tileSize", String.valueOf(tileSize));
        }
        if (stepSize != null) {
            b.addOption("stepSize", String.valueOf(stepSize));
        }
        if (minMatch != null) {
            b.addOption("minMatch", String.valueOf(minMatch));
        }
        if (maxGap != null) {
            b.addOption("maxGap", String.valueOf(maxGap));
        }
        if (maxIntron != null) {
            b.addOption("maxIntron", String.valueOf(maxIntron));
        }
        // The database is tested first. A protein database gives -prot whatever the query is. Only
        // a nucleotide database with a protein query gives -t=dnax -q=prot. Two nucleotide files
        // add nothing.
        if (autoDetectMode) {
            if (isProtein(databaseFile)) {
                b.addFlag("prot");
            } else if (isProtein(queryFile)) {
                b.addOption("t", "dnax");
                b.addOption("q", "prot");
            }
        }
        // Trimming first avoids a leading empty token, and an all-blank string splits into a
        // single "" that the isEmpty check drops. For example, " -fine  -repMatch=1024" yields
        // "-fine" and "-repMatch=1024", each passed through unchanged.
        for (String opt : extraOptionsRaw.trim().split("\\s+")) {
            if (!opt.isEmpty()) {
                b.addRawOption(opt);
            }
        }
        return new BlatRunner().runOrThrow(b.build());
    }

    /** True when under 90% of the first residues (up to 10000) are A, C, G, T, U or N. */
    private static boolean isProtein(File fasta) {
        int total = 0, nucl = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(fasta))) {
            String line;
            // The 10000 limit is checked only between lines, and every letter of the current line
            // is counted, so total can go past 10000. Header lines starting with ">" are skipped.
            while ((line = br.readLine()) != null && total < 10000) {
                if (line.startsWith(">")) {
                    continue;
                }
                for (char c : line.trim().toUpperCase().toCharArray()) {
                    if (Character.isLetter(c)) {
                        total++;
                        // Example: 100 letters with 95 in ACGTUN gives 95, which is not under 90,
                        // so the file counts as nucleotide.
                        if ("ACGTUN".indexOf(c) >= 0) {
                            nucl++;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A file that cannot be read counts as not protein, so no protein option is added
            // because of it.
            return false;
        }
        // total > 0 makes an empty or header-only file count as not protein. Example: 100 letters
        // with 89 nucleotides gives 89 < 90.0, so the file counts as protein.
        return total > 0 && nucl < 0.9 * total;
    }
}
