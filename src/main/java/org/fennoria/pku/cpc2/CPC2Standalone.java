/*
 * Scores each transcript in a FASTA input as coding or noncoding and writes one tab-separated row
 * per transcript. main parses the flags and passes either a file path or the bundled example
 * resource to calculatePotential or calculatePotentialFromResource. Both parse the records into
 * Sequence objects and hand them to processSequences. That method finds the longest ORF with
 * FindCDS, translates it, computes an isoelectric point and a Fickett score, and combines them in
 * calculateSimpleProbability. One Fickett instance serves all sequences, while a new FindCDS is
 * built for each one, and rows are held in memory and written once at the end.
 */
package org.fennoria.pku.cpc2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.fennoria.pku.cpc2.core.Fickett;
import org.fennoria.pku.cpc2.core.FindCDS;
import org.fennoria.pku.cpc2.core.ProteinAnalysis;
import org.fennoria.pku.cpc2.model.ORFResult;
import org.fennoria.pku.cpc2.model.Sequence;

/**
 * 完全独立的CPC2程序，不依赖外部资源文件
 * 包含所有必要的数据和计算
 */
public class CPC2Standalone {

    private static final String VERSION = "1.0.1";
    /**
     * Letters removed from the translated peptide before the isoelectric point is computed; the
     * case-insensitive flag makes lowercase forms match too.
     */
    private static final Pattern AMBIGUOUS_PATTERN = Pattern.compile("[XBZJU]", Pattern.CASE_INSENSITIVE);
    /**
     * Turns RNA letters into DNA letters before the ORF search; matching is case-insensitive, so a
     * lowercase u is replaced as well.
     */
    private static final Pattern U_PATTERN = Pattern.compile("U", Pattern.CASE_INSENSITIVE);

    /**
     * Holds only lookup tables filled in its constructor, and the score method keeps its counts in
     * locals, so one instance can score every sequence in turn.
     */
    private final Fickett fickettCalculator;

    public CPC2Standalone() {
        this.fickettCalculator = new Fickett();
    }

    /**
     * 读取资源文件的全部内容
     */
    private String readResourceFile(String resourcePath) throws IOException {
        // Appends a newline after every line, so the text ends in a newline even if the resource
        // does not; a missing resource raises FileNotFoundException instead of returning null.
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            return content.toString();
        }
    }

    /**
     * 从资源文件读取FASTA
     */
    private List<Sequence> readFastaResource(String resourcePath) throws IOException {
        // Parses the same FASTA layout as readFastaSimple, but from a classpath resource; see that
        // method for how headers, descriptions and stray lines are handled.
        List<Sequence> sequences = new ArrayList<>();

        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {

            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line;
                String currentSeqId = null;
                String currentDescription = "";
                StringBuilder currentSequence = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();

                    if (line.startsWith(">")) {
                        if (currentSeqId != null) {
                            sequences.add(new Sequence(currentSeqId, currentSequence.toString(), currentDescription));
                        }

                        String[] parts = line.substring(1).split("\\s+", 2);
                        currentSeqId = parts[0];
                        currentDescription = parts.length > 1 ? parts[1] : "";
                        currentSequence = new StringBuilder();
                    } else {
                        if (currentSeqId != null) {
                            currentSequence.append(line);
                        }
                    }
                }

                if (currentSeqId != null) {
                    sequences.add(new Sequence(currentSeqId, currentSequence.toString(), currentDescription));
                }
            }
        }

        return sequences;
    }

    public static void main(String[] args) {
        // With no arguments at all, usage is printed and the process exits with status 1.
        if (args.length == 0) {
            printUsage();
            System.exit(1);
        }

        String inputFile = null;
        // Used as a prefix: processSequences appends ".txt" to it when writing, so a trailing
        // ".txt" of the -o name is cut here and the file is written under the name given.
        String outputPrefix = "cpc2output";
        String strand = "+";
        boolean withOrf = false;
        boolean useExample = false;

        // Flags are read left to right, so a later -i or -o replaces an earlier one; a value flag
        // given last with nothing after it is ignored, and any unrecognised argument is skipped
        // without a message.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-i":
                    if (i + 1 < args.length) inputFile = args[++i];
                    break;
                case "-o":
                    // For example, both "-o run1.txt" and "-o run1" produce run1.txt, while "-o
                    // run1.tsv" produces run1.tsv.txt.
                    if (i + 1 < args.length) outputPrefix = args[++i].replaceFirst("\\.txt$", "");
                    break;
                case "-r":
                    // Selecting "-" makes FindCDS search the reverse complement in addition to the
                    // forward strand, not instead of it.
                    strand = "-";
                    break;
                case "--ORF":
                    withOrf = true;
                    break;
                case "--example":
                    useExample = true;
                    break;
                case "-h":
                case "--help":
                    printUsage();
                    System.exit(0);
                    break;
            }
        }

        // 检查参数
        if (inputFile == null && !useExample) {
            System.err.println("[ERROR] Input file is required (or use --example for builtin data)");
            printUsage();
            System.exit(1);
        }

        // Only existence is checked here; a directory or an unreadable path fails later inside
        // readFastaSimple and is reported by the catch below.
        if (!useExample && !new File(inputFile).exists()) {
            System.err.println("[ERROR] Input file not found: " + inputFile);
            System.exit(1);
        }

        try {
            CPC2Standalone standalone = new CPC2Standalone();
            long startTime = System.currentTimeMillis();

            if (useExample) {
                System.err.println("[INFO] Using builtin example data");
                // The example resource path is fixed and goes through the same processing and
                // output naming as a user file.
                standalone.calculatePotentialFromResource("/data/example.fa", strand, withOrf, outputPrefix);
            } else {
                standalone.calculatePotential(inputFile, strand, withOrf, outputPrefix);
            }

            long endTime = System.currentTimeMillis();
            // Integer division truncates, so a run of 1999 ms reports 1s and any run under a
            // second reports 0s.
            long costTime = (endTime - startTime) / 1000;
            System.err.println("[INFO] Cost time: " + costTime + "s");
        } catch (Exception e) {
            // Any failure that reaches here, including I/O errors while reading or writing, ends
            // the run with status 1 after the message and stack trace go to stderr.
            System.err.println("[ERROR] " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Help goes to stdout, while the status and error messages in the rest of the program go to
     * stderr.
     */
    private static void printUsage() {
        System.out.println("CPC2 Java Standalone Version " + VERSION);
        System.out.println("Usage: java -jar cpc2-standalone.jar [options] -i input.fasta -o output_file");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  -i FILE    Input sequence in FASTA format [Required unless --example]");
        System.out.println("  -o FILE    Output file [Default: cpc2output.txt]");
        System.out.println("  -r         Also check the reverse strand [Default: FALSE]");
        System.out.println("  --ORF      Output the start position of longest ORF [Default: FALSE]");
        System.out.println("  --example  Use builtin example data (no -i required)");
        System.out.println("  -h, --help Show this help message");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java -jar cpc2-standalone.jar -i input.fa -o results.txt");
        System.out.println("  java -jar cpc2-standalone.jar --example -o example_results.txt");
        System.out.println();
        System.out.println("Note: This is a fully standalone version with all dependencies embedded");
    }

    /**
     * 从资源文件计算（用于--example模式）
     */
    public void calculatePotentialFromResource(String resourcePath, String strand, boolean withOrf, String outputPrefix)
            throws Exception {
        System.err.println("[INFO] Processing sequences from builtin resource...");

        List<Sequence> sequences = readFastaResource(resourcePath);
        // The list starts empty; processSequences fills it and also writes it out.
        List<String[]> results = new ArrayList<>();

        // 使用相同的处理逻辑
        processSequences(sequences, strand, withOrf, outputPrefix, results);
    }

    public void calculatePotential(String inputFile, String strand, boolean withOrf, String outputPrefix)
            throws Exception {
        System.err.println("[INFO] Processing sequences...");

        List<Sequence> sequences = readFastaSimple(inputFile);
        List<String[]> results = new ArrayList<>();

        // 使用相同的处理逻辑
        processSequences(sequences, strand, withOrf, outputPrefix, results);
    }

    /**
     * Rows are built in input order and written only after the loop, so an exception that escapes
     * the loop leaves no output file written.
     */
    private void processSequences(List<Sequence> sequences, String strand, boolean withOrf,
                                 String outputPrefix, List<String[]> results) throws Exception {

        for (Sequence seq : sequences) {
            String sequenceId = seq.getId();
            // The text is trimmed, then U becomes T and the whole string is uppercased, so FindCDS
            // and Fickett see uppercase DNA letters plus any other characters that were present.
            String rnaSequence = seq.getSequence().trim();

            // 转换U为T
            rnaSequence = U_PATTERN.matcher(rnaSequence).replaceAll("T").toUpperCase();

            FindCDS findCDS = new FindCDS(rnaSequence);
            // A fresh FindCDS for each sequence is needed because FindCDS keeps its best ORF from
            // one call to the next.
            ORFResult orfResult = findCDS.findLongestORF(strand);

            int peptideLength = 0;
            int orfStart = 0;
            double pI = 0.0;
            // Integrity is 1 when the ORF ends at a stop codon and -1 when it runs to the end of
            // the sequence.
            int integrity = orfResult.getIntegrity();

            if (orfResult.getLength() > 0) {
                try {
                    String proteinSequence = ProteinAnalysis.translate(orfResult.getOrfSequence());
                    peptideLength = proteinSequence.length();
                    // Converts the 0-based start index to 1-based, so an ATG at index 0 is
                    // reported as 1; on the reverse strand this index counts along the reverse
                    // complement, not along the input.
                    orfStart = orfResult.getStartPosition() + 1;

                    // Ambiguity letters and stop symbols are removed so that only the remaining
                    // residues reach ProteinAnalysis; if nothing remains, pI stays 0.0.
                    String cleaned = AMBIGUOUS_PATTERN.matcher(proteinSequence).replaceAll("");
                    cleaned = cleaned.replace("*", "");

                    if (!cleaned.isEmpty()) {
                        ProteinAnalysis analysis = new ProteinAnalysis(cleaned);
                        pI = analysis.calculateIsoelectricPoint();
                    }
                } catch (Exception e) {
                    // A failure in translation or in the pI calculation is logged as a warning,
                    // and the sequence is scored as if it had no ORF instead of stopping the run.
                    System.err.println("[WARN] Error processing sequence " + sequenceId + ": " + e.getMessage());
                    peptideLength = 0;
                    orfStart = 0;
                    integrity = -1;
                    pI = 0.0;
                }
            } else {
                // With no ORF, pI keeps its initial 0.0 and integrity is forced to -1 whatever
                // FindCDS reported.
                peptideLength = 0;
                orfStart = 0;
                integrity = -1;
            }

            // The Fickett score uses the whole transcript rather than the ORF, so it is computed
            // even when no ORF was found.
            double fickettScore = fickettCalculator.calculateFickettScore(rnaSequence);

            // 简化的编码概率计算
            double codingProbability = calculateSimpleProbability(peptideLength, fickettScore, pI, integrity);
            // A probability of exactly 0.5 counts as coding.
            String label = codingProbability >= 0.5 ? "coding" : "noncoding";

            // 准备输出
            List<String> rowList = new ArrayList<>();
            // The column order here must match the header arrays below; ORF_Start is added only
            // with --ORF, just before coding_probability.
            rowList.add(sequenceId);
            rowList.add(String.valueOf(rnaSequence.length()));
            rowList.add(String.valueOf(peptideLength));
            // String.format uses the default locale, so the decimal separator may come out as a
            // comma on some systems.
            rowList.add(String.format("%.6f", fickettScore));
            rowList.add(String.format("%.6f", pI));
            rowList.add(String.valueOf(integrity));

            if (withOrf) {
                rowList.add(String.valueOf(orfStart));
            }

            rowList.add(String.format("%.6f", codingProbability));
            rowList.add(label);

            results.add(rowList.toArray(new String[0]));
        }

        // 写入结果
        String[] headers = withOrf ?
            new String[]{"#ID", "transcript_length", "peptide_length", "Fickett_score", "pI", "ORF_integrity", "ORF_Start", "coding_probability", "label"} :
            new String[]{"#ID", "transcript_length", "peptide_length", "Fickett_score", "pI", "ORF_integrity", "coding_probability", "label"};

        // FileWriter replaces any existing file of that name instead of appending to it.
        writeResults(outputPrefix + ".txt", results, headers);
        System.err.println("[INFO] Running Done!");
        System.err.println("[INFO] Output written to: " + outputPrefix + ".txt");
    }

    /**
     * 简单读取FASTA文件
     */
    private List<Sequence> readFastaSimple(String filename) throws IOException {
        // Each line is trimmed. A line starting with ">" closes the previous record and splits
        // into an ID up to the first whitespace plus an optional description. Lines before the
        // first header are dropped and blank lines add nothing. A header with no sequence lines
        // yields an empty sequence, and duplicate IDs are kept as separate records.
        List<Sequence> sequences = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            String currentSeqId = null;
            String currentDescription = "";
            StringBuilder currentSequence = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith(">")) {
                    if (currentSeqId != null) {
                        sequences.add(new Sequence(currentSeqId, currentSequence.toString(), currentDescription));
                    }

                    String[] parts = line.substring(1).split("\\s+", 2);
                    currentSeqId = parts[0];
                    currentDescription = parts.length > 1 ? parts[1] : "";
                    currentSequence = new StringBuilder();
                } else {
                    if (currentSeqId != null) {
                        currentSequence.append(line);
                    }
                }
            }

            // The last record has no following header to close it, so it is added after the loop.
            if (currentSeqId != null) {
                sequences.add(new Sequence(currentSeqId, currentSequence.toString(), currentDescription));
            }
        }

        return sequences;
    }

    private void writeResults(String outputFile, List<String[]> results, String[] headers)
            throws IOException {
        // FileWriter uses the platform default charset, and newLine writes the platform line
        // separator.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write(String.join("\t", headers));
            writer.newLine();

            for (String[] row : results) {
                writer.write(String.join("\t", row));
                writer.newLine();
            }
        }
    }

    /**
     * Adds fixed increments for ORF length, Fickett score, a complete ORF and a pI strictly
     * between 5 and 9, so the sum lies between 0.0 and 0.8. Example: 120 residues (+0.3), Fickett
     * 1.2 (+0.2), integrity 1 (+0.2) and pI 7.0 (+0.1) give 0.8, labelled coding; 60 residues with
     * Fickett 0.7 alone give 0.2, labelled noncoding. A pI of 0.0 from a missing ORF never earns
     * the pI increment.
     */
    private double calculateSimpleProbability(int peptideLength, double fickettScore, double pI, int integrity) {
        // 简化的概率计算（基于启发式规则）
        double prob = 0.0;

        // 长ORF更可能是编码
        if (peptideLength > 100) prob += 0.3;
        else if (peptideLength > 50) prob += 0.1;

        // Fickett score
        if (fickettScore > 1.0) prob += 0.2;
        else if (fickettScore > 0.5) prob += 0.1;

        // ORF完整性
        if (integrity == 1) prob += 0.2;

        // pI在合理范围内
        if (pI > 5.0 && pI < 9.0) prob += 0.1;

        return Math.min(1.0, Math.max(0.0, prob));
    }
}
