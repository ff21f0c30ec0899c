/*
 * Runs the original extraction pipeline: parses every GenBank file in a directory with
 * GenbankParser and groups genes by species with SpeciesGeneExtractor. GeneCountMatrixGenerator
 * then turns them into two matrices, one from the per-species gene counts and one built directly
 * from the records. OutputWriter writes the matrices, a per-species gene list, protein FASTA and a
 * summary report. An optional --phylogeny flag passes the written count matrix and the species
 * gene map to PhylogeneticAnalysisPipeline.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Main {
    
    public static void main(String[] args) {
        // Only the input directory is required; without it usage is printed and the process exits
        // with status 1.
        if (args.length < 1) {
            System.out.println("Usage: java -jar OGGenbankExtract.jar <input_directory> [output_directory] [--phylogeny]");
            System.out.println("  input_directory  - Directory containing GenBank files (.gb, .gbk, .gbf)");
            System.out.println("  output_directory - Directory for output files (default: current directory)");
            System.out.println("  --phylogeny      - Run phylogenetic analysis after gene extraction");
            System.exit(1);
        }
        
        String inputDirectory = args[0];
        // Output defaults to the current working directory.
        String outputDirectory = ".";
        boolean runPhylogeny = false;
        
        // Parse additional arguments
        for (int i = 1; i < args.length; i++) {
            if ("--phylogeny".equals(args[i])) {
                runPhylogeny = true;
            } else {
                outputDirectory = args[i];
            }
        }
        
        try {
            System.out.println("Starting GenBank extraction process...");
            System.out.println("Input directory: " + inputDirectory);
            System.out.println("Output directory: " + outputDirectory);
            System.out.println();
            
            // Step 1: Parse all GenBank files
            GenbankParser parser = new GenbankParser();
            List<GenbankRecord> records = parser.parseDirectory(inputDirectory);
            
            // An empty result stops the run with status 1 before any output directory or file is
            // created.
            if (records.isEmpty()) {
                System.out.println("No GenBank files found in the specified directory.");
                System.exit(1);
            }
            
            System.out.printf("Parsed %d GenBank records%n", records.size());
            
            // Step 2: Extract genes by species
            SpeciesGeneExtractor extractor = new SpeciesGeneExtractor();
            Map<String, List<Gene>> genesBySpecies = extractor.extractGenesBySpecies(records);
            
            // The summary is printed before any file is written; the count matrix below is built
            // from the grouped genes, while the protein matrix is built straight from the parsed
            // records.
            extractor.printSpeciesSummary(genesBySpecies);
            
            // Step 3: Generate matrices
            GeneCountMatrixGenerator matrixGenerator = new GeneCountMatrixGenerator();
            
            // Gene count matrix
            GeneCountMatrixGenerator.MatrixData countMatrix = matrixGenerator.generateMatrix(
                extractor.createGeneCountMatrix(genesBySpecies));
            
            // Protein genes matrix
            GeneCountMatrixGenerator.MatrixData proteinMatrix = matrixGenerator.generateProteinMatrix(records);
            
            // Step 4: Write output files
            
            // Create output directory if it doesn't exist
            File outputDir = new File(outputDirectory);
            // The output directory is created only after parsing has produced records.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            
            OutputWriter writer = new OutputWriter();
            
            // Write gene count matrix
            String timestamp = String.valueOf(System.currentTimeMillis());
            // One timestamp, in milliseconds, is shared by all five file names, so files from one
            // run carry the same suffix and a later run never overwrites them.
            String countMatrixFile = outputDirectory + "/all_genes_matrix_" + timestamp + ".csv";
            writer.writeMatrixToCSV(countMatrix, countMatrixFile);
            System.out.println("All genes matrix written to: " + countMatrixFile);
            
            // Write protein genes matrix
            String proteinMatrixFile = outputDirectory + "/protein_genes_matrix_" + timestamp + ".csv";
            writer.writeMatrixToCSV(proteinMatrix, proteinMatrixFile);
            System.out.println("Protein genes matrix written to: " + proteinMatrixFile);
            
            // Write gene list by species
            String geneListFile = outputDirectory + "/gene_list_by_species_" + timestamp + ".tsv";
            writer.writeGeneListBySpecies(genesBySpecies, geneListFile);
            System.out.println("Gene list by species written to: " + geneListFile);
            
            // Write protein sequences
            Map<String, List<Gene>> proteinGenes = extractor.getProteinCodingGenes(genesBySpecies);
            // The FASTA is written from the protein-coding subset of genesBySpecies, while the
            // gene list above covers every extracted gene.
            String proteinFile = outputDirectory + "/protein_sequences_" + timestamp + ".fasta";
            writer.writeProteinSequences(proteinGenes, proteinFile);
            System.out.println("Protein sequences written to: " + proteinFile);
            
            // Write summary report
            String summaryFile = outputDirectory + "/extraction_summary_" + timestamp + ".txt";
            // The summary takes the count matrix, not the protein matrix, so its species and gene
            // totals reflect all extracted genes.
            writer.writeSummaryReport(records, countMatrix, summaryFile);
            System.out.println("Summary report written to: " + summaryFile);
            
            System.out.println();
            System.out.println("GenBank extraction completed successfully!");
            
            // Step 5: Run phylogenetic analysis if requested
            if (runPhylogeny) {
                System.out.println();
                System.out.println("Starting phylogenetic analysis...");
                try {
                    // Phylogeny output goes to a fixed phylogenetic_results directory regardless
                    // of the output directory argument, and it reads back the count-matrix CSV
                    // written above.
                    new PhylogeneticAnalysisPipeline("phylogenetic_results").runPhylogeneticAnalysis(countMatrixFile, genesBySpecies);
                } catch (IOException e) {
                    // This failure is caught on its own, so the extraction files remain and the
                    // process does not take the exit path below.
                    System.err.println("Phylogenetic analysis failed: " + e.getMessage());
                }
            }
            
        } catch (IOException e) {
            // Any I/O failure during parsing or writing prints the trace and exits with status 1,
            // possibly leaving some output files already written.
            System.err.println("Error processing GenBank files: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
