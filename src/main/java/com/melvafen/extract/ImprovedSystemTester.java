/*
 * Runs the improved GenBank pipeline from the command line, printing progress for six numbered
 * steps. It parses the input path with ImprovedGenbankParser and hands the records to a single
 * ImprovedGeneExtractor, which groups protein genes by species. The extractor then builds a
 * GeneCountMatrix from those groups and selects suitable genes twice with different arguments.
 * Protein sequences for the relaxed selection are written as one FASTA file per gene. All
 * intermediate results then go to generateDetailedReport for a plain-text summary, and every file
 * lands under the output directory, which is created before step 1.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comprehensive test for the improved GenBank extraction system.
 */
public class ImprovedSystemTester {
    
    public static void main(String[] args) throws IOException {
        // The input path is required and the output directory is optional, so a call with no
        // arguments prints usage and exits with status 1.
        if (args.length < 1) {
            System.out.println("Usage: ImprovedSystemTester <genbank_file_or_directory> [output_directory]");
            System.out.println("  genbank_file_or_directory: Path to a GenBank file (.gb/.gbk/.gbf) or directory containing GenBank files");
            System.out.println("  output_directory: Directory for output files (default: improved_output)");
            System.exit(1);
        }
        
        String inputPath = args[0];
        // When no second argument is given, output goes to a directory named improved_output,
        // resolved against the working directory.
        String outputDir = args.length > 1 ? args[1] : "improved_output";
        
        System.out.println("=== Testing Improved GenBank System ===");
        System.out.println("Input: " + inputPath);
        System.out.println("Output directory: " + outputDir);
        
        // Create output directory
        new File(outputDir).mkdirs();
        
        // Any exception from the six steps is caught once at the end of this block, so a failure
        // in a later step leaves earlier files on disk and the process ends without a non-zero
        // exit.
        try {
            // Step 1: Parse GenBank files with improved parser
            System.out.println("\n1. Parsing GenBank files with improved parser...");
            ImprovedGenbankParser parser = new ImprovedGenbankParser();
            List<ImprovedGenbankRecord> records = parser.parseInput(inputPath);
            System.out.println("Parsed " + records.size() + " GenBank records");
            
            // Step 2: Extract protein genes by species
            System.out.println("\n2. Extracting protein genes by species...");
            ImprovedGeneExtractor extractor = new ImprovedGeneExtractor();
            // The returned map, keyed by species name, is the shared input for the console
            // summary, the matrix, sequence extraction and the report.
            Map<String, List<ProteinGene>> speciesGenes = extractor.extractProteinGenesBySpecies(records);
            
            // Show species summary
            for (Map.Entry<String, List<ProteinGene>> entry : speciesGenes.entrySet()) {
                String species = entry.getKey();
                List<ProteinGene> genes = entry.getValue();
                System.out.println("  " + species + ": " + genes.size() + " protein genes");
                
                // Show first few genes
                for (int i = 0; i < Math.min(3, genes.size()); i++) {
                    ProteinGene gene = genes.get(i);
                    System.out.println("    - " + gene.getName() + " (" + gene.getProduct() + ", " + gene.getProteinLength() + " aa)");
                }
                if (genes.size() > 3) {
                    System.out.println("    ... and " + (genes.size() - 3) + " more genes");
                }
            }
            
            // Step 3: Generate gene count matrix
            System.out.println("\n3. Generating gene count matrix...");
            // The same extractor builds the matrix from the grouped genes, so matrix species and
            // gene names come from speciesGenes rather than from the raw records.
            GeneCountMatrix matrix = extractor.generateGeneCountMatrix(speciesGenes);
            System.out.println("Matrix: " + matrix);
            System.out.println("Stats: " + matrix.getStats());
            
            // Export matrix to CSV
            String matrixPath = outputDir + "/gene_count_matrix.csv";
            matrix.exportToCsv(matrixPath);
            System.out.println("Gene count matrix exported to: " + matrixPath);
            
            // Step 4: Identify suitable genes for phylogenetic analysis
            System.out.println("\n4. Identifying suitable genes for phylogenetic analysis...");
            
            // Test with different criteria
            System.out.println("\n--- Strict criteria (100% presence, max 1 copy) ---");
            // The two selections differ only in their arguments, which the printed labels describe
            // as a presence percentage and a maximum copy count; the strict list is used only in
            // the report.
            List<String> strictGenes = extractor.identifySuitableGenes(matrix, 100.0, 1);
            
            System.out.println("\n--- Relaxed criteria (80% presence, max 2 copies) ---");
            List<String> relaxedGenes = extractor.identifySuitableGenes(matrix, 80.0, 2);
            
            // Step 5: Extract protein sequences for suitable genes
            if (!relaxedGenes.isEmpty()) {
                System.out.println("\n5. Extracting protein sequences for suitable genes...");
                // The result maps gene name to a map of species name to sequence, which the loop
                // below turns into one file per gene.
                Map<String, Map<String, String>> sequences = extractor.extractProteinSequencesForGenes(speciesGenes, relaxedGenes);
                
                System.out.println("Successfully extracted sequences for " + sequences.size() + " genes");
                
                // Create sequences directory
                String seqDir = outputDir + "/sequences";
                new File(seqDir).mkdirs();
                
                // Export sequences to FASTA format
                for (Map.Entry<String, Map<String, String>> geneEntry : sequences.entrySet()) {
                    String geneName = geneEntry.getKey();
                    Map<String, String> geneSeqs = geneEntry.getValue();
                    
                    // Each gene's file is named after the gene, so a second run into the same
                    // directory overwrites it.
                    String seqPath = seqDir + "/" + geneName + ".fasta";
                    try (PrintWriter writer = new PrintWriter(new FileWriter(seqPath))) {
                        for (Map.Entry<String, String> speciesSeq : geneSeqs.entrySet()) {
                            // Whitespace runs in the species name collapse to single underscores
                            // so the FASTA header is one token, e.g. "Genus  species" becomes
                            // "Genus_species".
                            String species = speciesSeq.getKey().replaceAll("\\s+", "_"); // Replace whitespace
                            String sequence = speciesSeq.getValue();
                            
                            writer.println(">" + species);
                            writer.println(sequence);
                        }
                    }
                    System.out.println("  " + geneName + ": " + geneSeqs.size() + " sequences -> " + seqPath);
                }
            }
            
            // Step 6: Generate detailed report
            System.out.println("\n6. Generating detailed analysis report...");
            String reportPath = outputDir + "/analysis_report.txt";
            // The report runs last because it needs the matrix and both gene selections produced
            // by the earlier steps.
            generateDetailedReport(records, speciesGenes, matrix, strictGenes, relaxedGenes, reportPath);
            System.out.println("Detailed report saved to: " + reportPath);
            
            System.out.println("\n=== Analysis completed successfully! ===");
            
        } catch (Exception e) {
            // Only the message and stack trace are printed; main then returns normally.
            System.err.println("Error during analysis: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Writes five report sections to reportPath in a fixed order: records, species with gene-type
     * counts, matrix statistics, both gene selections, and the 20 most widespread genes.
     */
    private static void generateDetailedReport(List<ImprovedGenbankRecord> records,
                                             Map<String, List<ProteinGene>> speciesGenes,
                                             GeneCountMatrix matrix,
                                             List<String> strictGenes,
                                             List<String> relaxedGenes,
                                             String reportPath) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(reportPath))) {
            writer.println("=== Improved GenBank Analysis Report ===");
            // The timestamp comes from Date.toString, so its format follows the JVM default locale
            // and time zone.
            writer.println("Generated: " + new Date());
            writer.println();
            
            writer.println("1. GenBank Records Summary:");
            writer.println("Total records parsed: " + records.size());
            for (ImprovedGenbankRecord record : records) {
                writer.println("  - " + record.getSpeciesName() + 
                              " (Locus: " + record.getLocus() + 
                              ", Features: " + record.getFeatures().size() + 
                              ", Seq length: " + record.getSequenceLength() + " bp)");
            }
            writer.println();
            
            writer.println("2. Species and Genes Summary:");
            writer.println("Total species: " + speciesGenes.size());
            writer.println("Total protein genes extracted: " + 
                          speciesGenes.values().stream().mapToInt(List::size).sum());
            writer.println();
            
            // Detailed species breakdown
            for (Map.Entry<String, List<ProteinGene>> entry : speciesGenes.entrySet()) {
                String species = entry.getKey();
                List<ProteinGene> genes = entry.getValue();
                
                writer.println("Species: " + species);
                writer.println("  Protein genes: " + genes.size());
                
                // Count genes by product type
                Map<String, Integer> geneTypes = new HashMap<>();
                for (ProteinGene gene : genes) {
                    String product = gene.getProduct();
                    // The checks are case-sensitive and the first match wins, so a product
                    // containing both "ribosomal" and "ATP" counts as ribosomal, and a null
                    // product counts as other.
                    if (product != null && product.contains("ribosomal")) {
                        geneTypes.put("ribosomal", geneTypes.getOrDefault("ribosomal", 0) + 1);
                    } else if (product != null && product.contains("photosystem")) {
                        geneTypes.put("photosystem", geneTypes.getOrDefault("photosystem", 0) + 1);
                    } else if (product != null && product.contains("ATP")) {
                        geneTypes.put("ATP_synthase", geneTypes.getOrDefault("ATP_synthase", 0) + 1);
                    } else {
                        geneTypes.put("other", geneTypes.getOrDefault("other", 0) + 1);
                    }
                }
                writer.println("  Gene types: " + geneTypes);
                writer.println();
            }
            
            writer.println("3. Gene Count Matrix Statistics:");
            writer.println(matrix.getStats());
            writer.println();
            
            writer.println("4. Phylogenetic Analysis Suitability:");
            writer.println("Strict criteria genes (100% presence, max 1 copy): " + strictGenes.size());
            for (String gene : strictGenes) {
                writer.println("  - " + gene);
            }
            writer.println();
            
            writer.println("Relaxed criteria genes (80% presence, max 2 copies): " + relaxedGenes.size());
            for (String gene : relaxedGenes) {
                writer.println("  - " + gene);
            }
            writer.println();
            
            // Top genes by frequency
            writer.println("5. Gene Frequency Analysis:");
            Map<String, Integer> geneFrequency = new HashMap<>();
            
            // A gene's frequency is the number of species with a count above zero, not its total
            // copy number, so three copies in one species still add 1.
            for (String species : matrix.getSpeciesNames()) {
                for (String gene : matrix.getGeneNames()) {
                    if (matrix.getGeneCount(species, gene) > 0) {
                        geneFrequency.put(gene, geneFrequency.getOrDefault(gene, 0) + 1);
                    }
                }
            }
            
            List<Map.Entry<String, Integer>> sortedFreq = new ArrayList<>(geneFrequency.entrySet());
            // Sorting is by descending species count only; genes with equal counts keep the
            // HashMap iteration order, which is unspecified.
            sortedFreq.sort((a, b) -> b.getValue().compareTo(a.getValue()));
            
            writer.println("Top 20 most frequent genes:");
            for (int i = 0; i < Math.min(20, sortedFreq.size()); i++) {
                Map.Entry<String, Integer> entry = sortedFreq.get(i);
                // The share is taken over all species in the matrix; a gene found in 4 of 5
                // species prints "4/5 species (80.0%)".
                double percentage = (double) entry.getValue() / matrix.getSpeciesNames().size() * 100;
                writer.printf("  %s: %d/%d species (%.1f%%)%n", 
                             entry.getKey(), entry.getValue(), matrix.getSpeciesNames().size(), percentage);
            }
            
            writer.println("\n=== End of Report ===");
        }
    }
}
