/*
 * Runs the same align, trim, concatenate and tree sequence as the nucleotide pipeline, but treats
 * the data as amino acids. Missing genes are padded with '?', the matrix is written as
 * OG_concatenated_protein.fasta, and IQ-TREE runs with the cpREV model and the AA sequence type.
 * runCompleteAnalysis drives the steps and passes file paths from one private helper to the next,
 * keeping every intermediate file under the output directory's four subfolders. The static
 * toolPath helper is also used by the nucleotide pipeline's constructor, so changing its fallback
 * rule changes both classes.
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
 * Holds only the output root and the tool commands; because output names are fixed, a second run
 * into the same folder replaces the previous matrix and tree.
 */
public class CompletePipelineWithImprovedData {
    private final String outputDir;
    private final String muscleExecutable;
    private final String trimalExecutable;
    private final String iqtreeExecutable;

    /**
     * Tools are resolved and folders made before any run, so the helper methods can write into the
     * subfolders directly.
     */
    public CompletePipelineWithImprovedData(String outputDir) {
        this.outputDir = outputDir;
        this.muscleExecutable = toolPath("C:\\Program Files\\TBtools\\bin\\muscle.exe", "muscle");
        this.trimalExecutable = toolPath("C:\\Program Files\\TBtools\\bin\\trimal.exe", "trimal");
        this.iqtreeExecutable = toolPath("C:\\Program Files\\TBtools\\bin\\iqtree.exe", "iqtree");
        createDirectories();
    }

    /**
     * The fixed install path when it exists, else the bare name, which the process start looks up
     * on PATH.
     */
    static String toolPath(String fixedPath, String name) {
        // exists() is checked once per tool when a pipeline is built; if the fixed path appears
        // later, a pipeline that is already built keeps using the bare name.
        return new File(fixedPath).exists() ? fixedPath : name;
    }

    /**
     * Repeated runs go through because mkdirs returns false without throwing for an existing
     * folder; only runtime exceptions reach the catch.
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
     * Expects gene.fasta files in sequenceDir and stops at the first failing stage with an
     * exception, leaving earlier per-gene files in place; this version prints no composition
     * summary.
     */
    public void runCompleteAnalysis(String sequenceDir) throws IOException {
        System.out.println("=== Complete Phylogenetic Analysis Pipeline ===");

        // 检查输入文件
        File[] files = new File(sequenceDir).listFiles((dir, name) -> name.endsWith(".fasta"));
        // A null listing means the path is not a readable directory; the filter matches only the
        // lowercase .fasta suffix.
        if (files == null || files.length == 0) {
            throw new IOException("No FASTA files found in " + sequenceDir);
        }

        // 可用的基因名（文件名去掉.fasta）
        List<String> availableGenes = new ArrayList<>();
        for (File file : files) {
            // For example psbA.fasta yields psbA, which is then matched case-sensitively against
            // the target list.
            availableGenes.add(file.getName().replace(".fasta", ""));
        }

        // 单拷贝基因列表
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
        // Selection follows the fixed target list, so FASTA files with other names are ignored and
        // absent targets are skipped without a message.
        for (String gene : targetGenes) {
            if (availableGenes.contains(gene)) {
                presentGenes.add(gene);
            }
        }

        // This check ensures at least one alignment, which concatenateSequences needs to size the
        // matrix.
        if (presentGenes.isEmpty()) {
            throw new IOException("None of the target genes has a FASTA file in " + sequenceDir);
        }

        System.out.println("Processing " + presentGenes.size() + " single-copy genes for phylogenetic analysis");
        System.out.println("Target genes: " + presentGenes);

        // 步骤1: 对每个基因进行序列比对
        Map<String, String> alignedFiles = new HashMap<>();
        // presentGenes is non-empty here, so at least one gene is aligned.
        int count = 0;
        // Genes run one at a time; a MUSCLE failure throws out of the loop, while a trimAl failure
        // only falls back to the untrimmed alignment.
        for (String gene : presentGenes) {
            count++;
            System.out.println("\nProcessing gene " + count + "/" + presentGenes.size() + ": " + gene);

            // 比对
            String alignedFile = performAlignment(gene, sequenceDir + "/" + gene + ".fasta");

            // 修剪
            String trimmedFile = trimAlignment(gene, alignedFile);

            // HashMap iteration decides both the concatenation order and the order in which
            // species are first seen.
            alignedFiles.put(gene, trimmedFile);
            System.out.println("  Completed: " + gene);
        }

        // 步骤2: 获取物种顺序（所有基因应该有相同的物种顺序）
        List<String> speciesOrder = new ArrayList<>();
        // Merges headers in first-seen order: gene files listing A,B and then A,C give rows A,B,C,
        // and C is padded for the first gene.
        for (String trimmedFile : alignedFiles.values()) {
            for (String species : getSpeciesOrder(trimmedFile)) {
                if (!speciesOrder.contains(species)) {
                    speciesOrder.add(species);
                }
            }
        }
        // Every species seen in any gene file gets a row in the matrix.
        System.out.println("\nSpecies order detected: " + speciesOrder);

        // 步骤3: 串联序列
        System.out.println("\nConcatenating sequences...");
        String concatenatedFile = concatenateSequences(alignedFiles, speciesOrder);

        // 步骤4: 构建系统发育树
        System.out.println("\nBuilding phylogenetic tree...");
        String treeFile = buildTree(concatenatedFile);

        System.out.println("\n=== Analysis Complete! ===");
        System.out.println("Concatenated alignment: " + concatenatedFile);
        System.out.println("Phylogenetic tree: " + treeFile);
    }

    /**
     * Aligns one gene file with MUSCLE into alignments/gene_aligned.fasta; a non-zero exit throws
     * with the gene name, and a missing executable throws the IOException from start.
     */
    private String performAlignment(String gene, String inputFile) throws IOException {
        String outputFile = outputDir + "/alignments/" + gene + "_aligned.fasta";

        ProcessBuilder pb = new ProcessBuilder(
                muscleExecutable,
                "-in", inputFile,
                "-out", outputFile
        );
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            // Closing stdin right away stops a tool that reads standard input from waiting for
            // data that never comes.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                // MUSCLE 输出进度信息
                String line;
                // Draining the merged output to end-of-stream before waitFor keeps the child from
                // blocking on a full pipe; only Iteration and Refining lines are printed.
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

            System.out.println("  OK Alignment completed");
            return outputFile;

        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("MUSCLE interrupted", e);
        }
    }

    /**
     * Trims with trimAl's automated1 mode, and -keepheader keeps the full header text used for
     * matching across genes; both branches return the trimmed-folder path.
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
                    output.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();
            // On failure the raw alignment is copied under the trimmed name, so later steps still
            // find one file per gene.
            if (exitCode != 0) {
                System.out.println("  WARN trimAl failed, copying original alignment (exit code: " + exitCode + ")");
                copyFile(inputFile, outputFile);
            } else {
                System.out.println("  OK Trimming completed");
            }

            return outputFile;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("trimAl interrupted", e);
        }
    }

    /**
     * Copies in 8 KB chunks and replaces any existing destination; try-with-resources closes both
     * streams on error.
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
     * Collects header names in file order without repeats; a header line is recognised only when
     * '>' is its first character, and the name is trimmed.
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
     * Appends each gene's aligned rows onto per-species builders, so all rows end at equal length
     * when each trimmed alignment is rectangular; gene order follows the map's iteration.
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
                // Matching is by exact header text, so a species needs the same header in every
                // gene file to stay in one row.
                String sequence = geneSequences.get(species);
                if (sequence != null) {
                    speciesSequences.get(species).append(sequence);
                } else {
                    // 缺失数据用?填充
                    int length = getSequenceLength(geneSequences);
                    // The pad width is the length of the first sequence in this gene: a 500-column
                    // alignment missing species B gives B 500 '?' characters.
                    speciesSequences.get(species).append("?".repeat(length));
                    System.out.println("    Missing data for " + species + " in " + gene);
                }
            }
        }

        // 输出FASTA格式
        String outputFile = outputDir + "/concatenated/OG_concatenated_protein.fasta";
        // Any row's length equals the matrix width, so the first builder the HashMap yields is
        // used.
        int totalLength = speciesSequences.values().iterator().next().length();

        // Each species becomes a header line and one unwrapped sequence line, in speciesOrder; an
        // existing file is replaced.
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputFile))) {
            for (String species : speciesOrder) {
                String sequence = speciesSequences.get(species).toString();

                // FASTA格式输出
                writer.println(">" + species);
                writer.println(sequence);
            }
        }

        System.out.println("Concatenated matrix: " + speciesOrder.size() + " species, " +
                totalLength + " positions (FASTA format)");
        return outputFile;
    }

    /**
     * Reads FASTA into a header-to-sequence map and concatenates trimmed continuation lines; lines
     * before the first header are discarded, and a repeated header keeps its last sequence.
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
     * Gives the width of this gene's alignment from whichever sequence the map iterates first; the
     * map must not be empty.
     */
    private int getSequenceLength(Map<String, String> sequences) {
        return sequences.values().iterator().next().length();
    }

    private String createShortName(String speciesName) {
        // 创建短物种名
        String[] parts = speciesName.split("_");
        if (parts.length >= 2) {
            return parts[0].substring(0, Math.min(3, parts[0].length())) + "_" +
                    parts[1].substring(0, Math.min(6, parts[1].length()));
        }
        return speciesName.substring(0, Math.min(10, speciesName.length()));
    }

    /**
     * Runs IQ-TREE on the concatenated amino-acid matrix with the cpREV model, 1000 ultrafast
     * bootstrap replicates and an automatic thread count; the returned .treefile path is derived
     * from the prefix, not checked for existence.
     */
    private String buildTree(String concatenatedFile) throws IOException {
        String treePrefix = outputDir + "/phylogeny/OG_protein_tree";

        ProcessBuilder pb = new ProcessBuilder(
                iqtreeExecutable,
                "-s", concatenatedFile,
                "-pre", treePrefix,
                "-m", "cpREV",         // 叶绿体蛋白专用模型
                "-bb", "1000",
                "-nt", "AUTO",
                "-st", "AA"            // 指定为氨基酸序列
        );
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // IQ-TREE 输出很多信息，我们只显示关键进度
            String line;
            // Every line is read so the pipe never fills, even though most lines are not shown.
            while ((line = reader.readLine()) != null) {
                // 只显示重要的进度信息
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
            System.out.println("OK Phylogenetic tree completed!");
            return treeFile;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("IQ-TREE interrupted", e);
        }
    }

    /**
     * Takes the input folder and an optional output folder, which defaults to phylogeny_results
     * under the working directory.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: CompletePipelineWithImprovedData <sequence_directory> [output_directory]");
            System.exit(1);
        }

        String sequenceDir = args[0];
        String outputDir = args.length > 1 ? args[1] : "phylogeny_results";

        CompletePipelineWithImprovedData pipeline = new CompletePipelineWithImprovedData(outputDir);
        pipeline.runCompleteAnalysis(sequenceDir);
    }
}
