/*
 * Runs a BLAST+ comparison of two FASTA files through external programs and reports expected
 * failures as a ResultType instead of throwing. compare checks the subject path, finds makeblastdb
 * and the search program on PATH, and picks the program from the residue makeup of both files when
 * none is specified. It then builds the subject database in a fresh temporary folder, runs the
 * search with the settings held in the fields, and removes that folder afterwards whether the
 * search succeeds or fails.
 */
package brasalor.bioDoer.BLAST;

import brasalor.bioDoer.DependencyCheck.ExecutablePathProbe;
import brasalor.bioIO.BioSoftPipeServer.ExternalProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import sybeLia.SystemCommander;

/**
 * BLAST+ search of a query set against a subject set: makeblastdb on the subject (in a temporary
 * folder), then blastn/blastp/blastx/tblastn chosen from the two sequence types unless one is
 * specified.
 */
public class CompareTwoSeqSet {

    public enum ResultType {
        SUCCESS, WhiteSpaceInDBFile, NoBlastProgInEnvironment, NoMakeBlastDBInEnvironment, MakeBlastDBFailed, BlastFailed
    }

    private String queryFasta;
    private String subjectFasta;
    private String outBlastResult;
    private int threadNum = 2;
    private String evalue = "1e-5";
    private String numberOfBlastHit = "500";
    private String numberOfAlignment = "250";
    private String specifiedBlastType = "";
    /**
     * Kept as text so it may carry column names after the number, such as "6 qseqid sseqid".
     */
    private String outFmt = "5";
    private String otherMakeDbOpts = "";
    private String otherBlastDbOpts = "";

    public void setQueryFasta(String queryFasta) {
        this.queryFasta = queryFasta;
    }

    public void setSubjectFasta(String subjectFasta) {
        this.subjectFasta = subjectFasta;
    }

    public void setOutBlastResult(String outBlastResult) {
        this.outBlastResult = outBlastResult;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }

    public void setEvalue(String evalue) {
        this.evalue = evalue;
    }

    public void setNumberOfBlastHit(String numberOfBlastHit) {
        this.numberOfBlastHit = numberOfBlastHit;
    }

    public void setNumberOfAlignment(String numberOfAlignment) {
        this.numberOfAlignment = numberOfAlignment;
    }

    /** "" chooses the program from the sequence types. */
    public void setSpecifiedBlastType(String specifiedBlastType) {
        this.specifiedBlastType = specifiedBlastType == null ? "" : specifiedBlastType.trim();
    }

    public void setOutFmt(String outFmt) {
        this.outFmt = outFmt;
    }

    public void setOtherMakeDbOpts(String otherMakeDbOpts) {
        this.otherMakeDbOpts = otherMakeDbOpts;
    }

    public void setOtherBlastDbOpts(String otherBlastDbOpts) {
        this.otherBlastDbOpts = otherBlastDbOpts;
    }

    public ResultType compare() throws IOException, InterruptedException {
        // makeblastdb reads a space-separated list of files from -in.
        if (subjectFasta.matches(".*\\s.*")) {
            return ResultType.WhiteSpaceInDBFile;
        }
        String makeDb = exe("makeblastdb");
        if (makeDb == null) {
            return ResultType.NoMakeBlastDBInEnvironment;
        }
        String program = specifiedBlastType;
        if (program.isEmpty()) {
            boolean qNucl = isNucleotide(queryFasta), sNucl = isNucleotide(subjectFasta);
            // A nucleotide query and subject give blastn, nucleotide against protein gives blastx,
            // protein against nucleotide gives tblastn, and two protein sets give blastp.
            program = qNucl ? (sNucl ? "blastn" : "blastx") : (sNucl ? "tblastn" : "blastp");
        }
        String blast = exe(program);
        if (blast == null) {
            return ResultType.NoBlastProgInEnvironment;
        }
        // blastn, tblastn and tblastx search nucleotide databases; any other program name gets a
        // protein database.
        boolean nuclDb = program.equals("blastn") || program.equals("tblastn") || program.equals("tblastx");
        File dbDir = Files.createTempDirectory("TBtools.blastdb").toFile();
        try {
            String db = new File(dbDir, "subject").getAbsolutePath();
            List<String> cmd = new ArrayList<>(Arrays.asList(makeDb, "-in", subjectFasta, "-dbtype",
                    nuclDb ? "nucl" : "prot", "-out", db));
            addOptions(cmd, otherMakeDbOpts);
            // A nonzero exit status from makeblastdb stops before the search runs; the finally
            // block still removes the folder.
            if (ExternalProgram.exitStatus(cmd) != 0) {
                return ResultType.MakeBlastDBFailed;
            }
            cmd = new ArrayList<>(Arrays.asList(blast, "-query", queryFasta, "-db", db, "-out", outBlastResult,
                    "-evalue", evalue, "-num_threads", String.valueOf(threadNum), "-outfmt", outFmt.trim()));
            // Formats up to 4 list descriptions and alignments; the others only take a hit count.
            if (Integer.parseInt(outFmt.trim().split("\\s+")[0]) <= 4) {
                cmd.addAll(Arrays.asList("-num_descriptions", numberOfBlastHit, "-num_alignments", numberOfAlignment));
            } else {
                cmd.addAll(Arrays.asList("-max_target_seqs", numberOfBlastHit));
            }
            addOptions(cmd, otherBlastDbOpts);
            return ExternalProgram.exitStatus(cmd) == 0 ? ResultType.SUCCESS : ResultType.BlastFailed;
        } finally {
            try (Stream<java.nio.file.Path> s = Files.walk(dbDir.toPath())) {
                // Paths are deleted deepest first, so files go before the folder that holds them.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static String exe(String name) throws IOException {
        boolean win = SystemCommander.getOsType() == SystemCommander.OsType.Windows;
        // On Windows the name gets .exe; a result that is not a regular file counts as not found
        // and gives null.
        File f = ExecutablePathProbe.findFirstOnPathForFileName(win ? name + ".exe" : name);
        return f != null && f.isFile() ? f.getAbsolutePath() : null;
    }

    private static void addOptions(List<String> cmd, String opts) {
        if (opts != null && !opts.trim().isEmpty()) {
            // Extra options are split on whitespace with no quoting, so a single option value
            // cannot contain spaces.
            cmd.addAll(Arrays.asList(opts.trim().split("\\s+")));
        }
    }

    /** True when at least 90% of the first residues (up to 10000) are A, C, G, T, U or N. */
    private static boolean isNucleotide(String fasta) throws IOException {
        int total = 0, nucl = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(fasta))) {
            String line;
            // The 10000 limit is checked once per line, so the last line read may push the count a
            // little past it.
            while ((line = br.readLine()) != null && total < 10000) {
                if (line.startsWith(">")) {
                    continue;
                }
                for (char c : line.trim().toUpperCase().toCharArray()) {
                    // Alignment gaps and stop symbols are skipped and count toward neither total.
                    if (c == '-' || c == '*') {
                        continue;
                    }
                    total++;
                    if ("ACGTUN".indexOf(c) >= 0) {
                        nucl++;
                    }
                }
            }
        }
        // An empty file, or one with no residues, is treated as protein; 95 ACGTUN letters among
        // 100 gives 95 >= 90, so the file counts as nucleotide.
        return total > 0 && nucl >= 0.9 * total;
    }
}
