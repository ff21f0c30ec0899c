/*
 * Selects genes that occur exactly once in every species of a comma-separated copy-number table,
 * gathers each species' protein translation for them, and builds a species tree with external
 * command-line tools. runPhylogeneticAnalysis first filters the table with
 * identifySingleCopyGenes, then extractProteinSequences collects the translations. runFullAnalysis
 * aligns each gene with MUSCLE and trims it with trimAl. It then concatenates the trimmed
 * alignments into a PHYLIP supermatrix and runs IQ-TREE on it. Steps hand data to each other as
 * file paths under one output directory, whose five subfolders and the three tool paths are fixed
 * when the object is constructed.
 */
package com.melvafen.extract;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhylogeneticAnalysisPipeline {
    private final String outputDir;
    /**
     * Each step starts its tool through ProcessBuilder with one of these strings, so a bare name
     * relies on the operating system search path to be found.
     */
    private final String muscleExecutable;
    private final String trimalExecutable;
    private final String iqtreeExecutable;

    /**
     * Resolves each tool with findExecutable and then creates the output folders, so a failure to
     * create them surfaces here as a RuntimeException rather than during a later step.
     */
    public PhylogeneticAnalysisPipeline(String outputDir) {
        this.outputDir = outputDir;
        this.muscleExecutable = findExecutable("muscle");
        this.trimalExecutable = findExecutable("trimal");
        this.iqtreeExecutable = findExecutable("iqtree");
        createDirectories();
    }

    /**
     * Takes the three tool paths as given, with no existence check; a wrong path only shows up
     * when that step's process fails to start.
     */
    public PhylogeneticAnalysisPipeline(String outputDir, String muscleExecutable, String trimalExecutable, String iqtreeExecutable) {
        this.outputDir = outputDir;
        this.muscleExecutable = muscleExecutable;
        this.trimalExecutable = trimalExecutable;
        this.iqtreeExecutable = iqtreeExecutable;
        createDirectories();
    }

    /**
     * The five subfolders must exist before any step writes into them, because FileWriter and
     * Files.copy do not create missing parent folders. Files.createDirectories succeeds when a
     * folder already exists, so an output directory can be reused.
     */
    private void createDirectories() {
        try {
            Files.createDirectories(Paths.get(outputDir, "single_copy_genes"));
            Files.createDirectories(Paths.get(outputDir, "alignments"));
            Files.createDirectories(Paths.get(outputDir, "trimmed"));
            Files.createDirectories(Paths.get(outputDir, "concatenated"));
            Files.createDirectories(Paths.get(outputDir, "phylogeny"));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create output directories", e);
        }
    }

    /**
     * Delegates with test mode off, so every selected gene that has sequences is aligned.
     */
    public void runPhylogeneticAnalysis(String matrixFile, Map<String, List<Gene>> genesBySpecies) throws IOException {
        runPhylogeneticAnalysis(matrixFile, genesBySpecies, false);
    }

    public void runPhylogeneticAnalysis(String matrixFile,
                                       Map<String, List<Gene>> genesBySpecies,
                                       boolean test) throws IOException {
        System.out.println("Starting phylogenetic analysis pipeline...");

        List<String> singleCopyGenes = identifySingleCopyGenes(matrixFile);
        System.out.println("Found " + singleCopyGenes.size() + " single-copy protein genes");
        System.out.println("Single-copy genes: " + singleCopyGenes);

        Map<String, Map<String, String>> sequencesByGene =
            extractProteinSequences(singleCopyGenes, genesBySpecies);
        System.out.println("Extracted sequences for " + sequencesByGene.size() + " genes");

        // Test mode keeps the first five selected genes in matrix column order, and of those only
        // the ones that passed the extraction filter, so fewer than five may be analysed. The
        // species list still holds every species, so the supermatrix keeps all rows.
        if (test) {
            System.out.println("Test mode - analyzing first 5 genes only");
            List<String> limitedGenes = singleCopyGenes.subList(0, Math.min(5, singleCopyGenes.size()));
            Map<String, Map<String, String>> limitedSequences = new HashMap<>();
            for (String gene : limitedGenes) {
                if (sequencesByGene.containsKey(gene)) {
                    limitedSequences.put(gene, sequencesByGene.get(gene));
                }
            }
            System.out.println("Test genes: " + limitedGenes);
            runFullAnalysis(limitedGenes, limitedSequences, new ArrayList<>(genesBySpecies.keySet()));
        } else {
            runFullAnalysis(singleCopyGenes, sequencesByGene, new ArrayList<>(genesBySpecies.keySet()));
        }
    }

    /**
     * Aligns and trims each gene in list order, then concatenates the trimmed files and runs the
     * tree search; a RuntimeException from MUSCLE or IQ-TREE stops the whole run.
     */
    private void runFullAnalysis(List<String> genes, Map<String, Map<String, String>> sequencesByGene,
                               List<String> speciesList) throws IOException {
            Map<String, String> alignmentPaths = new HashMap<>();

            int step = 0;
            // The counter only advances for genes present in the map, and total is that map's
            // size, so progress ends at total/total, for example 3/3 when two of five listed genes
            // were dropped.
            int total = sequencesByGene.size();
            System.out.println("Processing " + total + " genes for alignment and trimming...");

            for (String gene : genes) {
                if (sequencesByGene.containsKey(gene)) {
                    step++;
                    System.out.println("Processing " + step + "/" + total + ": " + gene);
                    // Alignment writes the gene's FASTA input first and trimming reads the aligned
                    // file, so these calls must stay in this order; only the trimmed path is kept
                    // for concatenation.
                    String alignPath = performMultipleSequenceAlignment(gene, sequencesByGene.get(gene));
                    String trimmedPath = trimAlignment(gene, alignPath);
                    alignmentPaths.put(gene, trimmedPath);
                    System.out.println("  DONE: " + gene + " alignment and trimming completed");
                }
            }

            System.out.println("Concatenating sequences to generate supermatrix...");
            String supermatrixPath = concatenateAlignments(alignmentPaths, speciesList);
            System.out.println("DONE: Supermatrix generated: " + supermatrixPath);

            System.out.println("Building phylogenetic tree...");
            String treeFile = buildPhylogeneticTree(supermatrixPath);
            System.out.println("DONE: Phylogenetic analysis completed!");
            System.out.println("  Tree file: " + treeFile);
    }

    /**
     * Expects a first row of gene names from the second column on, and following rows that each
     * start with a species label followed by integer copy counts.
     */
    public List<String> identifySingleCopyGenes(String matrixFile) throws IOException {
        List<String> singleCopyGenes = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(matrixFile))) {
            String headerLine = reader.readLine();
            String[] headers = headerLine.split(",");

            List<String[]> speciesData = new ArrayList<>();
            String line;
            // Reading stops at end of file or at the first blank line, so rows after a blank line
            // are never considered.
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                speciesData.add(line.split(","));
            }

            System.out.println("Analyzing " + (headers.length - 1) + " genes across " + speciesData.size() + " species...");

            for (int i = 1; i < headers.length; i++) {
                String geneName = headers[i];

                if (isProteinCodingGene(geneName)) {
                    int speciesWithGene = 0;
                    int totalCopies = 0;
                    int maxCopies = 0;

                    for (String[] species : speciesData) {
                        // A row shorter than the header, or a non-numeric cell, counts as absence
                        // for that species, which keeps the gene below 100 percent presence.
                        if (i < species.length) {
                            try {
                                int copies = Integer.parseInt(species[i]);
                                if (copies > 0) {
                                    speciesWithGene++;
                                    totalCopies += copies;
                                    maxCopies = Math.max(maxCopies, copies);
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    // With four species each holding one copy, presence is 4/4*100 = 100, max is 1
                    // and average 4/4 = 1.0, so the gene is kept; one species with 0 gives 75
                    // percent and one with 2 gives max 2, and either rejects it. With no species
                    // rows the division yields NaN, which never equals 100.0, so nothing is
                    // selected.
                    double presencePct = (double) speciesWithGene / speciesData.size() * 100;
                    double avgCopiesPerSpecies = (double) totalCopies / Math.max(1, speciesWithGene);

                    if (presencePct == 100.0 && maxCopies == 1 && avgCopiesPerSpecies == 1.0) {
                        singleCopyGenes.add(geneName);
                        System.out.println("  " + geneName + ": " + String.format("%.1f%%", presencePct) +
                                         " presence, max " + maxCopies + " copies, avg " +
                                         String.format("%.2f", avgCopiesPerSpecies));
                    }
                }
            }
        }

        System.out.println("Found " + singleCopyGenes.size() + " suitable protein-coding genes");
        return singleCopyGenes;
    }

    /**
     * Any name beginning with trn or rrn, and the two listed names, are excluded before copy
     * numbers are examined.
     */
    private boolean isProteinCodingGene(String geneName) {
        return !geneName.startsWith("trn") && !geneName.startsWith("rrn") &&
               !geneName.equals("ycf15") && !geneName.equals("ycf68");
    }

    /**
     * For each requested gene, collects at most one protein translation per species from the
     * parsed records, keyed by species name.
     */
    public Map<String, Map<String, String>> extractProteinSequences(
            List<String> geneNames, Map<String, List<Gene>> genesBySpecies) {

        Map<String, Map<String, String>> sequencesByGene = new HashMap<>();

        for (String targetGene : geneNames) {
            Map<String, String> speciesSequences = new HashMap<>();

            for (Map.Entry<String, List<Gene>> entry : genesBySpecies.entrySet()) {
                String species = entry.getKey();

                for (Gene gene : entry.getValue()) {
                    boolean geneMatches = false;

                    // A record matches on exact gene name, or for matK on a product text
                    // containing maturase in any letter case; either way it must carry a protein
                    // sequence. The first matching record in the species' list wins and the break
                    // skips the rest.
                    if (targetGene.equals(gene.getName()) && gene.hasProteinSequence()) {
                        geneMatches = true;
                    } else if ("matK".equals(targetGene) && gene.getProduct() != null &&
                               gene.getProduct().toLowerCase().contains("maturase")) {
                        if (gene.hasProteinSequence()) {
                            geneMatches = true;
                        }
                    }

                    if (geneMatches) {
                        speciesSequences.put(species, gene.getTranslation());
                        break;
                    }
                }
            }

            // Genes found in fewer than two species are dropped, so later steps see only genes
            // with at least two sequences; a species lacking a kept gene has no entry and is
            // filled with missing data during concatenation.
            if (speciesSequences.size() > 1) {
                sequencesByGene.put(targetGene, speciesSequences);
            }
        }

        return sequencesByGene;
    }

    private void exportSequencesToFasta(Map<String, Map<String, String>> sequencesByGene) throws IOException {
        for (Map.Entry<String, Map<String, String>> entry : sequencesByGene.entrySet()) {
            String geneName = entry.getKey();
            Map<String, String> speciesSequences = entry.getValue();

            String fastaFile = Paths.get(outputDir, "single_copy_genes", geneName + ".fasta").toString();
            writeFastaFile(fastaFile, speciesSequences);
            System.out.println("Exported " + speciesSequences.size() + " sequences for " + geneName);
        }
    }

    /**
     * Writes the sequences as FASTA into single_copy_genes, runs MUSCLE with -in and -out into the
     * alignments folder, and returns the aligned file path.
     */
    public String performMultipleSequenceAlignment(String geneName, Map<String, String> sequences) throws IOException {
        String inputFile = Paths.get(outputDir, "single_copy_genes", geneName + ".fasta").toString();
        String outputFile = Paths.get(outputDir, "alignments", geneName + "_aligned.fasta").toString();

        writeFastaFile(inputFile, sequences);

        ProcessBuilder pb = new ProcessBuilder(muscleExecutable, "-in", inputFile, "-out", outputFile);
        // Merging stderr into stdout and draining it before waitFor keeps the child from blocking
        // on a full pipe buffer; the captured text goes into the exception when MUSCLE exits
        // non-zero.
        pb.redirectErrorStream(true);

        System.out.println("    Starting MUSCLE alignment for " + geneName + "...");

        try {
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    if (line.contains("Iteration") || line.contains("Refining")) {
                        System.out.println("      MUSCLE: " + line.trim());
                    }
                }
            }

            int exitCode = process.waitFor();

            if (exitCode != 0) {
                throw new RuntimeException("MUSCLE alignment failed for " + geneName +
                                         " (exit code " + exitCode + "): " + output.toString());
            }

            System.out.println("    MUSCLE alignment completed: " + geneName +
                             " (" + sequences.size() + " sequences)");
            return outputFile;

        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("MUSCLE process interrupted", e);
        }
    }

    /**
     * Runs trimAl in automated1 mode with original headers kept. On a non-zero exit, a failed
     * start or an interruption, the untrimmed alignment is copied into the trimmed folder instead,
     * so concatenation still finds a file for the gene; only an error from that copy escapes.
     */
    public String trimAlignment(String geneName, String alignmentFile) throws IOException {
        String trimmedFile = Paths.get(outputDir, "trimmed", geneName + "_trimmed.fasta").toString();

        ProcessBuilder pb = new ProcessBuilder(trimalExecutable,
            "-in", alignmentFile, "-out", trimmedFile, "-automated1", "-keepheader");
        pb.redirectErrorStream(true);

        System.out.println("    Starting trimAl trimming for " + geneName + "...");

        try {
            Process process = pb.start();

            StringBuilder errorOutput = new StringBuilder();
            // Output is read only to drain the pipe; it is neither printed nor inspected.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    errorOutput.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();

            if (exitCode != 0) {
                System.out.println("    trimAl failed for " + geneName + " - copying alignment as-is " +
                                 "(exit code: " + exitCode + ")");
                Files.copy(Paths.get(alignmentFile), Paths.get(trimmedFile), StandardCopyOption.REPLACE_EXISTING);
                return trimmedFile;
            }

            System.out.println("    trimAl trimming completed: " + geneName);
            return trimmedFile;

        } catch (IOException | InterruptedException e) {
            System.out.println("    trimAl not available for " + geneName + " - copying alignment as-is: " +
                             e.getMessage());
            // Files.copy replaces the trimmed file if it already exists.
            Files.copy(Paths.get(alignmentFile), Paths.get(trimmedFile), StandardCopyOption.REPLACE_EXISTING);
            return trimmedFile;
        }
    }

    /**
     * Builds one row per species by appending each gene's aligned sequence in the same gene order,
     * so columns line up across rows. Gene order follows the map's iteration order, and headers
     * that match no species in speciesOrder are ignored.
     */
    public String concatenateAlignments(Map<String, String> alignmentFiles, List<String> speciesOrder) throws IOException {
        Map<String, StringBuilder> concatenatedSequences = new HashMap<>();

        for (String species : speciesOrder) {
            concatenatedSequences.put(species, new StringBuilder());
        }

        for (Map.Entry<String, String> entry : alignmentFiles.entrySet()) {
            String geneName = entry.getKey();
            String alignmentFile = entry.getValue();

            Map<String, String> alignedSequences = readFastaFile(alignmentFile);

            System.out.println("    " + geneName + " sequences available: " + alignedSequences.keySet());

            for (String species : speciesOrder) {
                // A missing gene is padded with question marks of that alignment's length, which
                // keeps all rows equally long as long as each alignment's sequences share one
                // length.
                String seq = findSequenceForSpecies(species, alignedSequences);

                if (seq == null) {
                    System.out.println("    WARNING: No sequence found for " + species + " in " + geneName + ", using missing data");
                    seq = generateMissingDataSequence(alignedSequences);
                } else {
                    System.out.println("    Matched " + species + " with sequence length " + seq.length());
                }

                concatenatedSequences.get(species).append(seq);
            }
        }

        String concatenatedFile = Paths.get(outputDir, "concatenated", "OG_concatenated.phy").toString();
        writePhylipFile(concatenatedFile, concatenatedSequences);

        System.out.println("  Concatenated " + alignmentFiles.size() + " gene alignments");
        return concatenatedFile;
    }

    /**
     * Runs IQ-TREE on the supermatrix with 1000 ultrafast bootstrap replicates and an automatic
     * thread count, writing all outputs under the OG_tree prefix in the phylogeny folder.
     */
    public String buildPhylogeneticTree(String concatenatedFile) throws IOException {
        String prefix = Paths.get(outputDir, "phylogeny", "OG_tree").toString();

        ProcessBuilder pb = new ProcessBuilder(iqtreeExecutable,
            "-s", concatenatedFile,
            "-pre", prefix,
            "-bb", "1000",
            "-nt", "AUTO"
        );
        pb.redirectErrorStream(true);

        try {
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                // Only lines with these markers are echoed while running; the full output is kept
                // and printed if the run fails.
                if (line.contains("Model of substitution") ||
                    line.contains("Tree topologies") ||
                    line.contains("Total tree length") ||
                    line.contains("Analysis results") ||
                    line.contains("ERROR") ||
                    line.contains("WARNING")) {
                    System.out.println("  IQ-TREE: " + line);
                }
            }
            }

            int exitCode = process.waitFor();

            if (exitCode != 0) {
                System.out.println("IQ-TREE output:");
                System.out.println(output.toString());
                throw new RuntimeException("IQ-TREE failed with exit code: " + exitCode);
            }

            // The returned path is built from the prefix rather than checked on disk; IQ-TREE
            // names its final tree with this suffix.
            String treeFile = prefix + ".treefile";
            System.out.println("  Phylogenetic tree constructed: " + treeFile);
            return treeFile;

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("IQ-TREE process interrupted", e);
        }
    }

    /**
     * Whitespace in species names becomes underscores in headers and each sequence goes on one
     * line; an existing file of the same name is overwritten. Because of the underscores, later
     * lookups by species name depend on the token pass in findSequenceForSpecies.
     */
    private void writeFastaFile(String filename, Map<String, String> sequences) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(filename))) {
            for (Map.Entry<String, String> entry : sequences.entrySet()) {
                writer.println(">" + entry.getKey().replaceAll("\\s+", "_"));
                writer.println(entry.getValue());
            }
        }
    }

    /**
     * Joins wrapped sequence lines under their header. Text before the first header is discarded,
     * and a repeated header keeps the later sequence.
     */
    private Map<String, String> readFastaFile(String filename) throws IOException {
        Map<String, String> sequences = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            String currentHeader = null;
            StringBuilder currentSeq = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(">")) {
                    if (currentHeader != null) {
                        sequences.put(currentHeader, currentSeq.toString());
                    }
                    currentHeader = line.substring(1);
                    currentSeq = new StringBuilder();
                } else {
                    currentSeq.append(line);
                }
            }

            if (currentHeader != null) {
                sequences.put(currentHeader, currentSeq.toString());
            }
        }

        return sequences;
    }

    // Tries an exact header match, then a header containing every name token, then a genus prefix match.
    private String findSequenceForSpecies(String species, Map<String, String> sequences) {
        if (sequences.containsKey(species)) {
            return sequences.get(species);
        }

        // Example: species Homo sapiens misses the exact lookup against header Homo_sapiens, but
        // the lowercase tokens homo and sapiens both occur in homo_sapiens, so the second pass
        // returns it.
        String speciesLower = species.toLowerCase();

        String[] speciesTokens = speciesLower.split("\\s+");

        for (Map.Entry<String, String> entry : sequences.entrySet()) {
            String headerLower = entry.getKey().toLowerCase();

            boolean allTokensFound = true;
            for (String token : speciesTokens) {
                if (!headerLower.contains(token)) {
                    allTokensFound = false;
                    break;
                }
            }

            if (allTokensFound) {
                return entry.getValue();
            }
        }

        // The genus pass compares the first name token case-insensitively; with several headers of
        // that genus, whichever the map yields first is returned.
        String genusPart = species.split("\\s+")[0];

        for (Map.Entry<String, String> entry : sequences.entrySet()) {
            if (entry.getKey().toLowerCase().startsWith(genusPart.toLowerCase())) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Uses the first sequence's length, so an alignment of 250 columns gives 250 question marks;
     * an empty alignment adds nothing to the row.
     */
    private String generateMissingDataSequence(Map<String, String> sequences) {
        if (sequences.isEmpty()) return "";

        String firstSeq = sequences.values().iterator().next();
        return "?".repeat(firstSeq.length());
    }

    /**
     * Checks the bare name in the working directory, then two fixed Windows install paths,
     * returning the first that exists; if none exists the bare name is returned and left for the
     * operating system to resolve when the process starts.
     */
    private String findExecutable(String name) {
        String[] paths = {
            name,
            "C:\\Program Files\\TBtools\\bin\\" + name + ".exe",
            "C:\\Program Files\\TBtools\\bin\\" + name
        };

        for (String path : paths) {
            if (Files.exists(Paths.get(path))) {
                return path;
            }
        }
        return name;
    }

    private void writePhylipFile(String filename, Map<String, StringBuilder> sequences) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(filename))) {
            // The header line is the row count and the length of the first row, so every row is
            // expected to share that length.
            writer.println(sequences.size() + " " + sequences.values().iterator().next().length());

            Map<String, String> sanitizedNames = createUniqueSpeciesNames(sequences.keySet());

            for (Map.Entry<String, StringBuilder> entry : sequences.entrySet()) {
                String sanitizedName = sanitizedNames.get(entry.getKey());
                // %-10s left-justifies the name in a 10-character field followed by a space before
                // the sequence.
                writer.printf("%-10s %s%n", sanitizedName, entry.getValue().toString());
            }
        }
    }

    // Builds short taxon names of at most 10 characters for the PHYLIP output.
    private Map<String, String> createUniqueSpeciesNames(Set<String> speciesNames) {
        Map<String, String> uniqueNames = new HashMap<>();
        Map<String, Integer> nameCounts = new HashMap<>();

        for (String species : speciesNames) {
            // Example: Homo sapiens gives Hom, an underscore and sapien, Hom_sapien, exactly 10
            // characters; a one-word name such as Arabidopsis is cut to its first nine, Arabidops.
            String fullSanitized = species.replaceAll("\\s+", "_");
            String[] parts = species.split("\\s+");

            String uniquePart;
            if (parts.length >= 2) {
                uniquePart = parts[0].substring(0, Math.min(3, parts[0].length())) + "_" +
                           parts[1].substring(0, Math.min(6, parts[1].length()));
            } else {
                uniquePart = fullSanitized.substring(0, Math.min(9, fullSanitized.length()));
            }

            // A repeated short name is cut to eight characters and given its running count, so a
            // second Hom_sapien becomes Hom_sapi2 and a third Hom_sapi3; which species keeps the
            // unsuffixed name depends on set iteration order.
            if (nameCounts.containsKey(uniquePart)) {
                int count = nameCounts.get(uniquePart) + 1;
                nameCounts.put(uniquePart, count);
                uniquePart = uniquePart.substring(0, Math.min(8, uniquePart.length())) + count;
            } else {
                nameCounts.put(uniquePart, 1);
            }

            uniqueNames.put(species, uniquePart.substring(0, Math.min(10, uniquePart.length())));
        }

        return uniqueNames;
    }

    /**
     * Expects the matrix file and a GenBank directory, with an optional third argument --test for
     * test mode. Parsed records are grouped by species and passed with the matrix to the pipeline,
     * which writes into phylogenetic_analysis under the working directory.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("Usage: PhylogeneticAnalysisPipeline <gene_matrix_file> <genbank_dir>");
            System.exit(1);
        }

        String matrixFile = args[0];
        String genbankDir = args[1];

        PhylogeneticAnalysisPipeline pipeline = new PhylogeneticAnalysisPipeline("phylogenetic_analysis");

        GenbankParser parser = new GenbankParser();
        List<GenbankRecord> records = parser.parseDirectory(genbankDir);

        SpeciesGeneExtractor extractor = new SpeciesGeneExtractor();
        Map<String, List<Gene>> genesBySpecies = extractor.extractGenesBySpecies(records);

        boolean testMode = args.length > 2 && "--test".equals(args[2]);
        pipeline.runPhylogeneticAnalysis(matrixFile, genesBySpecies, testMode);
    }
}
