/*
 * Command-line entry point that turns a directory of GenBank files into a gene-count CSV and then
 * hands it to PhylogeneticAnalysisPipeline. main parses every record with
 * GenbankParser.parseDirectory and groups genes by species with SpeciesGeneExtractor. It creates
 * the output directory, writes gene_matrix.csv through generateGeneMatrix and resolves three
 * executable paths. The matrix is written before the pipeline is built, and its path goes to
 * runPhylogeneticAnalysis together with the same genesBySpecies map.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fixed main runner for the phylogenetic analysis pipeline
 */
public class FixedPipelineRunner {
    
    public static void main(String[] args) throws IOException {
        // Both a GenBank directory and an output directory are required; with fewer arguments the
        // process exits with status 1 before anything is read.
        if (args.length < 2) {
            System.out.println("Usage: FixedPipelineRunner <genbank_dir> <output_dir>");
            System.exit(1);
        }
        
        String genbankDir = args[0];
        String outputDir = args[1];
        
        System.out.println("=== Fixed Phylogenetic Pipeline Runner ===");
        System.out.println("Input directory: " + genbankDir);
        System.out.println("Output directory: " + outputDir);
        
        // Step 1: Parse GenBank files
        System.out.println("\n1. Parsing GenBank files...");
        GenbankParser parser = new GenbankParser();
        List<GenbankRecord> records = parser.parseDirectory(genbankDir);
        System.out.println("   Parsed " + records.size() + " GenBank records");
        
        // Step 2: Extract genes by species
        System.out.println("\n2. Extracting genes by species...");
        SpeciesGeneExtractor extractor = new SpeciesGeneExtractor();
        Map<String, List<Gene>> genesBySpecies = extractor.extractGenesBySpecies(records);
        System.out.println("   Found " + genesBySpecies.size() + " species");
        
        // Step 3: Generate gene matrix
        System.out.println("\n3. Generating gene count matrix...");
        String geneMatrixPath = outputDir + "/gene_matrix.csv";
        // Creates the output directory and any missing parents before the CSV is opened; an
        // existing directory is left as is.
        new File(outputDir).mkdirs();
        generateGeneMatrix(genesBySpecies, geneMatrixPath);
        System.out.println("   Gene matrix saved: " + geneMatrixPath);
        
        // Step 4: Run phylogenetic analysis pipeline
        System.out.println("\n4. Starting phylogenetic analysis...");
        // Each executable path comes from CompletePipelineWithImprovedData.toolPath, given a
        // default Windows location and a short tool name.
        String muscleExe = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\muscle.exe", "muscle");
        String trimalExe = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\trimal.exe", "trimal");
        String iqtreeExe = CompletePipelineWithImprovedData.toolPath("C:\\Program Files\\TBtools\\bin\\iqtree.exe", "iqtree");
        
        PhylogeneticAnalysisPipeline pipeline = new PhylogeneticAnalysisPipeline(outputDir, muscleExe, trimalExe, iqtreeExe);
        pipeline.runPhylogeneticAnalysis(geneMatrixPath, genesBySpecies);
        
        System.out.println("\n=== Pipeline completed successfully! ===");
    }
    
    /**
     * Generates gene count matrix
     */
    private static void generateGeneMatrix(Map<String, List<Gene>> genesBySpecies, String outputPath) throws IOException {
        // Get all gene names
        Set<String> allGeneNames = new HashSet<>();
        // Columns are the union of gene names over all species, so every row has the same width
        // and a gene absent from a species is written as 0.
        for (List<Gene> genes : genesBySpecies.values()) {
            for (Gene gene : genes) {
                allGeneNames.add(gene.getName());
            }
        }
        
        List<String> sortedGeneNames = new ArrayList<>(allGeneNames);
        // Sorting both the gene and the species lists makes the file layout independent of HashSet
        // and map iteration order.
        Collections.sort(sortedGeneNames);
        
        // Sort species names
        List<String> sortedSpecies = new ArrayList<>(genesBySpecies.keySet());
        Collections.sort(sortedSpecies);
        
        // Write gene matrix file
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputPath))) {
            // Write header
            writer.print("Species");
            for (String geneName : sortedGeneNames) {
                // The header is Species followed by one comma-separated column per gene with no
                // quoting, e.g. Species,atpF,ycf2.
                writer.print("," + geneName);
            }
            writer.println();
            
            // Write data for each species
            for (String species : sortedSpecies) {
                writer.print(species);
                List<Gene> genes = genesBySpecies.get(species);
                
                // Count gene occurrences
                Map<String, Integer> geneCounts = new HashMap<>();
                for (Gene gene : genes) {
                    // Counts are occurrences of each name in the species' list, e.g. two ycf2
                    // entries give 2 in the ycf2 column.
                    geneCounts.put(gene.getName(), geneCounts.getOrDefault(gene.getName(), 0) + 1);
                }
                
                // Write counts
                for (String geneName : sortedGeneNames) {
                    int count = geneCounts.getOrDefault(geneName, 0);
                    writer.print("," + count);
                }
                writer.println();
            }
        }
    }
}
