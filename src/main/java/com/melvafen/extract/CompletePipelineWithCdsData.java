/*
 * Builds a maximum-likelihood tree from per-gene nucleotide FASTA files by running three external
 * programs in turn: each chosen gene file is aligned with MUSCLE, then trimmed with trimAl, then
 * all trimmed alignments are joined into one species-by-position matrix that IQ-TREE analyses
 * under a DNA model. runCompleteAnalysis sets the order of steps. The private helpers each take
 * and return file paths, so data moves between stages only through files in the alignments,
 * trimmed, concatenated and phylogeny subfolders that the constructor creates. Tool locations come
 * from the shared toolPath helper in the protein pipeline, and a composition summary of one
 * concatenated row is printed last.
 */
package com.melvafen.extract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold only the output root and the resolved tool commands, so one pipeline can be run
 * on several input folders, though each run replaces the same fixed concatenated and tree file
 * names.
 */
public class CompletePipelineWithCdsData {
    private final String outputDir;
    /**
     * Each executable field holds either the fixed install path or a bare command name, resolved
     * once when the object is built.
     */
    private final String muscleExecutable;
    private final String trimalExecutable;
    private final String iqtreeExecutable;

    /**
     * Tools are resolved and the four output subfolders are created here, so every later step can
     * write straight into outputDir without checking for folders.
     */
    public CompletePipelineWithCdsData(String outputDir) {
        this.outputDir = outputDir;
        this.muscleExecutable = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\muscle.exe", "muscle");
        this.trimalExecutable = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\trimal.exe", "trimal");
        this.iqtreeExecutable = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\iqtree.exe", "iqtree");
        createDirectories();
    }

    /**
     * mkdirs also creates missing parents and returns false without throwing when a folder already
     * exists, so reruns into an existing output directory go through; the catch only sees runtime
     * exceptions such as a security refusal.
     */
    private void createDirectories() {
        try {
            new File(outputDir + "/alignments").mkdirs();
            new File(outputDir + "/trimmed").mkdirs();
            new File(outputDir + "/concatenated").mkdirs();
            new File(outputDir + "/phylogeny").mkdirs();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create directories", e);
        }
    }

    /**
     * Expects one file per gene named exactly gene + .fasta; any IOException or tool failure stops
     * the run at that stage and leaves earlier stage outputs on disk.
     */
    public void runCompleteAnalysis(String sequenceDir) throws IOException {
        System.out.println("=== Complete CDS Nucleotide Phylogenetic Analysis Pipeline ===");

        // 检查输入文件
        File[] files = new File(sequenceDir).listFiles((dir, name) -> name.endsWith(".fasta"));
        // listFiles returns null when the path is not a readable directory; the suffix filter is
        // case-sensitive, so a file ending in .FASTA or .fa is never seen.
        if (files == null || files.length == 0) {
            throw new IOException("No FASTA files found in " + sequenceDir);
        }

        // 可用的基因名（文件名去掉.fasta）
        List<String> availableGenes = new ArrayList<>();
        for (File file : files) {
            // For example rbcL.fasta becomes rbcL; names are compared exactly, so rbcl.fasta would
            // not match the target rbcL.
            availableGenes.add(file.getName().replace(".fasta", ""));
        }

        // 单拷贝基因列表（与蛋白质版本相同）
        List<String> targetGenes = Arrays.asList(
                "accD", "atpA", "atpB", "atpE", "atpF", "atpH", "atpI",
                "ccsA", "cemA", "clpP", "matK",
                "ndhA", "ndhC", "ndhD", "ndhE", "ndhF", "ndhG", "ndhH", "ndhI", "ndhJ", "ndhK",
                "petA", "petB", "petD", "petG", "petL", "petN",
                "psaA", "psaB", "psaC", "psaI", "psaJ",
                "psbA", "psbB", "psbC", "psbD", "psbE", "psbF", "psbH", "psbI", "psbJ", "psbK", "psbL", "psbM", "psbN", "psbT", "psbZ",
                "rbcL", "rpl20", "rpl33", "rpl36",
                "rpoA", "rpoB", "rpoC1", "rpoC2",
                "rps11", "rps14", "rps15", "rps16", "rps18", "rps2",
                "ycf3", "ycf4"
        );

        // 只处理存在的基因
        List<String> presentGenes = new ArrayList<>();
        // Iterating the fixed target list rather than the files means any FASTA file whose name is
        // not in the list is ignored, and missing targets are skipped without a message.
        for (String gene : targetGenes) {
            if (availableGenes.contains(gene)) {
                presentGenes.add(gene);
            }
        }

        // Failing here ensures that later steps have at least one alignment; concatenation and the
        // per-gene average in the statistics both depend on that.
        if (presentGenes.isEmpty()) {
            throw new IOException("None of the target genes has a FASTA file in " + sequenceDir);
        }

        System.out.println("Processing " + presentGenes.size() + " single-copy CDS genes for phylogenetic analysis");
        System.out.println("Target genes: " + presentGenes);

        // 步骤1: 对每个基因进行CDS序列比对
        Map<String, String> alignedPaths = new HashMap<>();
        // presentGenes is non-empty here, so at least one gene is aligned.
        int count = 0;
        // Each gene is aligned and then trimmed before the next one starts, so a MUSCLE failure on
        // any gene aborts the run before concatenation.
        for (String gene : presentGenes) {
            count++;
            System.out.println("\nProcessing gene " + count + "/" + presentGenes.size() + ": " + gene);

            // 比对
            String alignedPath = performAlignment(gene, sequenceDir + "/" + gene + ".fasta");

            // 修剪
            String trimmedPath = trimAlignment(gene, alignedPath);

            // The HashMap iteration order of this map, not the target list order, fixes both the
            // gene order in the concatenated matrix and the order in which species are first met
            // below.
            alignedPaths.put(gene, trimmedPath);
            System.out.println("  Completed: " + gene);
        }

        // 步骤2: 获取物种顺序
        List<String> speciesOrder = new ArrayList<>();
        // Species lists are merged in first-seen order: if one trimmed file lists A,B and the next
        // lists B,C, the matrix rows become A,B,C, and C is padded for the first gene during
        // concatenation.
        for (String trimmedPath : alignedPaths.values()) {
            for (String species : getSpeciesOrder(trimmedPath)) {
                if (!speciesOrder.contains(species)) {
                    speciesOrder.add(species);
                }
            }
        }
        // Every species seen in any gene file gets a row in the matrix.
        System.out.println("\nSpecies order detected: " + speciesOrder);

        // 步骤3: 串联序列
        System.out.println("\nConcatenating CDS sequences...");
        String concatenatedPath = concatenateSequences(alignedPaths, speciesOrder);

        // 步骤4: 构建系统发育树
        System.out.println("\nBuilding phylogenetic tree with DNA substitution models...");
        String treePath = buildDnaTree(concatenatedPath);

        System.out.println("\n=== CDS Analysis Complete! ===");
        System.out.println("Concatenated CDS alignment: " + concatenatedPath);
        System.out.println("Phylogenetic tree: " + treePath);

        // 报告统计信息
        printSequenceStatistics(concatenatedPath, presentGenes.size());
    }

    /**
     * Runs MUSCLE on one raw gene file and returns the aligned file path; a non-zero exit becomes
     * a RuntimeException naming the gene, while a missing executable surfaces as the IOException
     * from start.
     */
    private String performAlignment(String gene, String inputFile) throws IOException {
        String outputFile = outputDir + "/alignments/" + gene + "_aligned.fasta";

        ProcessBuilder pb = new ProcessBuilder(
                muscleExecutable,
                "-in", inputFile,
                "-out", outputFile
        );
        // Merging stderr into stdout lets one read loop drain everything the tool prints.
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            // Closing the child's stdin at once means a tool that reads standard input sees
            // end-of-input instead of waiting.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                // MUSCLE 输出进度信息
                String line;
                // The output is read to the end before waitFor, because a child that fills an
                // unread pipe buffer can block forever; only lines mentioning Iteration or
                // Refining are echoed.
                while ((line = reader.readLine()) != null) {
                    if (line.contains("Iteration") || line.contains("Refining")) {
                        System.out.println("    MUSCLE: " + line.trim());
                    }
                }
            }

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("MUSCLE failed for " + gene + " (exit code: " + exitCode + ")");
            }

            System.out.println("  OK CDS alignment completed");
            return outputFile;

        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to callers after it is
            // wrapped in an unchecked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("MUSCLE interrupted", e);
        }
    }

    /**
     * Trims one alignment with trimAl's automated1 mode, and -keepheader keeps the full header
     * text that later steps match on; both the success and fallback branches return the path in
     * the trimmed folder.
     */
    private String trimAlignment(String gene, String inputFile) throws IOException {
        String outputFile = outputDir + "/trimmed/" + gene + "_trimmed.fasta";

        ProcessBuilder pb = new ProcessBuilder(
                trimalExecutable,
                "-in", inputFile,
                "-out", outputFile,
                "-automated1",
                "-keepheader"
        );
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            process.getOutputStream().close();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\\n");
                }
            }

            // A non-zero trimAl exit does not stop the run: the untrimmed alignment is copied to
            // the trimmed path, so concatenation still finds one file per gene under the expected
            // name.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                System.out.println("  WARN trimAl failed, copying original alignment (exit code: " + exitCode + ")");
                copyFile(inputFile, outputFile);
            } else {
                System.out.println("  OK CDS trimming completed");
            }

            return outputFile;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("trimAl interrupted", e);
        }
    }

    /**
     * Copies the file byte for byte in 8 KB chunks; the destination is created or truncated, and
     * both streams close even if a read or write fails.
     */
    private void copyFile(String source, String destination) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Returns the text after '>' on each header line with surrounding spaces removed, in file
     * order and without repeats; a line counts as a header only when '>' is its first character.
     */
    private List<String> getSpeciesOrder(String alignmentFile) throws IOException {
        List<String> species = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(alignmentFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(">")) {
                    String speciesName = line.substring(1).trim();
                    if (!species.contains(speciesName)) {
                        species.add(speciesName);
                    }
                }
            }
        }
        return species;
    }

    /**
     * Builds one row per species by appending each gene's aligned sequence in turn, so each row's
     * length is the sum of the per-gene alignment widths when every trimmed file has rows of equal
     * length.
     */
    private String concatenateSequences(Map<String, String> alignedFiles, List<String> speciesOrder) throws IOException {
        // 存储每个物种的完整序列
        Map<String, StringBuilder> speciesSequences = new HashMap<>();
        for (String species : speciesOrder) {
            speciesSequences.put(species, new StringBuilder());
        }

        // 逐个基因处理
        int geneCount = 0;
        for (Map.Entry<String, String> entry : alignedFiles.entrySet()) {
            String gene = entry.getKey();
            String alignedFile = entry.getValue();
            geneCount++;

            // 读取这个基因的所有序列
            Map<String, String> geneSequences = readFastaFile(alignedFile);
            System.out.println("  Gene " + geneCount + ": " + gene + " (" + geneSequences.size() + " sequences)");

            // 为每个物种拼接这个基因的序列
            for (String species : speciesOrder) {
                // Lookup is by exact header text, so a species must carry an identical header in
                // every gene file to land in one row.
                String sequence = geneSequences.get(species);
                if (sequence != null) {
                    // 直接拼接CDS序列，不需要处理间隙字符
                    speciesSequences.get(species).append(sequence);
                } else {
                    // 缺失数据用N填充（表示缺失或未知核苷酸）
                    int length = getSequenceLength(geneSequences);
                    // The pad length comes from one present sequence of this gene: if the rbcL
                    // trimmed alignment has 1,428 columns and species C lacks it, C gets 1,428 N
                    // characters, which keeps its row in step with the rest.
                    speciesSequences.get(species).append("N".repeat(length));
                    System.out.println("    Missing data for " + species + " in " + gene);
                }
            }
        }

        // 输出FASTA格式
        String outputFile = outputDir + "/concatenated/OG_concatenated_cds.fasta";
        // The first row's length stands for the whole matrix, since all rows grow by the same
        // amount per gene; HashMap order decides which row that is.
        int totalLength = speciesSequences.values().iterator().next().length();

        // Rows are written in speciesOrder, each sequence on a single unwrapped line; FileWriter
        // uses the platform default encoding and replaces any earlier file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            for (String species : speciesOrder) {
                String sequence = speciesSequences.get(species).toString();

                // FASTA格式
                writer.println(">" + species);
                writer.println(sequence);
            }
        }

        System.out.println("Concatenated CDS matrix: " + speciesOrder.size() + " species, " +
                totalLength + " nucleotides (FASTA format)");
        return outputFile;
    }

    /**
     * Parses FASTA into header-to-sequence pairs and joins wrapped sequence lines after trimming
     * each; text before the first header is dropped when that header starts a new buffer, and a
     * repeated header keeps only its last sequence.
     */
    private Map<String, String> readFastaFile(String fastaFile) throws IOException {
        Map<String, String> sequences = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(fastaFile))) {
            String currentHeader = null;
            StringBuilder currentSequence = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(">")) {
                    // 保存之前的序列
                    if (currentHeader != null) {
                        sequences.put(currentHeader, currentSequence.toString());
                    }
                    // 开始新序列
                    currentHeader = line.substring(1).trim();
                    currentSequence = new StringBuilder();
                } else {
                    currentSequence.append(line);
                }
            }

            // 处理最后一个序列
            if (currentHeader != null) {
                sequences.put(currentHeader, currentSequence.toString());
            }
        }

        return sequences;
    }

    /**
     * Takes the length of whichever sequence HashMap iteration yields first, which equals the
     * alignment width when all rows of the gene are aligned.
     */
    private int getSequenceLength(Map<String, String> sequences) {
        return sequences.values().iterator().next().length();
    }

    /**
     * Runs IQ-TREE on the concatenated nucleotide matrix with a fixed model, 1000 ultrafast
     * bootstrap replicates and an automatic thread count; results share the OG_cds_tree prefix,
     * and the returned .treefile path is built from that prefix, not checked on disk.
     */
    private String buildDnaTree(String concatenatedFile) throws IOException {
        String treePrefix = outputDir + "/phylogeny/OG_cds_tree";

        ProcessBuilder pb = new ProcessBuilder(
                iqtreeExecutable,
                "-s", concatenatedFile,
                "-pre", treePrefix,
                "-m", "GTR+F+I+G4",  // DNA 替代模型，适合CDS数据
                "-bb", "1000",
                "-nt", "AUTO",
                "-st", "DNA"  // 指定为DNA序列
        );
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines containing one of these markers are echoed, but the loop still reads
                // every line, so IQ-TREE never stalls on a full output pipe.
                if (line.contains("Model of substitution") ||
                        line.contains("Tree topologies") ||
                        line.contains("Total tree length") ||
                        line.contains("Analysis results") ||
                        line.contains("Bootstrap") ||
                        line.contains("FINALIZING") ||
                        line.contains("Best score") ||
                        line.contains("ERROR") ||
                        line.contains("WARNING")) {
                    System.out.println("  IQ-TREE: " + line);
                }
            }

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("IQ-TREE failed with exit code: " + exitCode);
            }

            String treeFile = treePrefix + ".treefile";
            System.out.println("OK CDS phylogenetic tree completed!");
            return treeFile;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("IQ-TREE interrupted", e);
        }
    }

    /**
     * Reads the concatenated file back to summarise it; geneCount is at least one here because
     * runCompleteAnalysis rejects an empty gene list.
     */
    private void printSequenceStatistics(String concatenatedFile, int geneCount) throws IOException {
        System.out.println("\n=== CDS Sequence Statistics ===");

        Map<String, String> sequences = readFastaFile(concatenatedFile);
        if (!sequences.isEmpty()) {
            String firstSequence = sequences.values().iterator().next();
            int totalLength = firstSequence.length();
            // This is integer division, so 45,000 columns over 40 genes gives 1,125 bp; it
            // averages the final trimmed widths, not the raw gene lengths.
            int averageGeneLength = totalLength / geneCount;

            // 计算A、T、G、C含量
            int countA = 0, countT = 0, countG = 0, countC = 0, countN = 0;
            // Only the first row returned by the HashMap is counted; gaps and other letters fall
            // into no bucket but still count in totalLength, so the percentages for the four bases
            // plus N can sum to less than 100.
            for (char nucleotide : firstSequence.toCharArray()) {
                switch (Character.toUpperCase(nucleotide)) {
                    case 'A': countA++; break;
                    case 'T': countT++; break;
                    case 'G': countG++; break;
                    case 'C': countC++; break;
                    case 'N': countN++; break;
                }
            }

            System.out.println("Species count: " + sequences.size());
            System.out.println("Total alignment length: " + totalLength + " nucleotides");
            System.out.println("Average gene length: " + averageGeneLength + " bp");
            System.out.println("Nucleotide composition (first sequence):");
            System.out.printf("  A: %d (%.1f%%), T: %d (%.1f%%), G: %d (%.1f%%), C: %d (%.1f%%)%n",
                    countA, 100.0 * countA / totalLength,
                    countT, 100.0 * countT / totalLength,
                    countG, 100.0 * countG / totalLength,
                    countC, 100.0 * countC / totalLength);
            System.out.printf("  N (missing): %d (%.1f%%)%n",
                    countN, 100.0 * countN / totalLength);
            System.out.printf("  GC content: %.1f%%%n",
                    100.0 * (countG + countC) / totalLength);
        }
    }

    /**
     * Takes the input folder and an optional output folder, which defaults to
     * cds_phylogeny_results relative to the working directory.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: CompletePipelineWithCdsData <sequence_directory> [output_directory]");
            System.exit(1);
        }

        String sequenceDir = args[0];
        String outputDir = args.length > 1 ? args[1] : "cds_phylogeny_results";

        CompletePipelineWithCdsData pipeline = new CompletePipelineWithCdsData(outputDir);
        pipeline.runCompleteAnalysis(sequenceDir);
    }
}
