/*
 * Runs a command-line phylogenetic analysis on GenBank input in one of two modes: amino acid or
 * CDS nucleotide. The main method parses the arguments, checks the input path through InputHandler
 * and turns the mode string into an AnalysisMode. It then hands the input path and output
 * directory to either the improved-data protein pipeline or the CDS pipeline. Two public helpers
 * can be called on their own. One runs both pipelines into sibling subdirectories. The other
 * parses the GenBank records once, extracts and filters protein and CDS genes from them, and
 * writes one FASTA file per gene.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Simple runner for phylogenetic analysis with protein vs CDS modes.
 * Can work with existing sequence files or extract from GenBank files.
 */
public class PhylogeneticAnalysisRunner {
    
    /**
     * Selects which pipeline main runs. Main upper-cases the lowercased -mode text before valueOf,
     * so "protein", "PROTEIN" and "Cds" all match, and any other word is rejected.
     */
    public enum AnalysisMode {
        PROTEIN,
        CDS
    }
    
    public static void main(String[] args) {
        // With no arguments at all, main prints usage and exits with status 1 before any parsing.
        if (args.length < 1) {
            printUsage();
            System.exit(1);
        }
        
        // Parse arguments
        String mode = "protein"; // default
        String inputPath = null;
        String outputDir = null;
        
        // Flags and positionals can be mixed, and a later value overwrites an earlier one. Unknown
        // flags, and a flag given as the last argument with no value, match no value-taking branch
        // and start with "-", so they are silently ignored. Positionals after the second are
        // dropped as well.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            // The bounds check guards the ++i read, and ++i also makes the loop skip the consumed
            // value. For example, "-mode cds x.gbk" sets mode to "cds", moves i to 1, and the loop
            // then takes x.gbk as the positional input.
            if (arg.equals("-mode") && i + 1 < args.length) {
                mode = args[++i].toLowerCase();
            } else if (arg.equals("-input") && i + 1 < args.length) {
                inputPath = args[++i];
            } else if (arg.equals("-output") && i + 1 < args.length) {
                outputDir = args[++i];
            } else if (!arg.startsWith("-")) {
                // Positional arguments: first is input path, second is output directory
                if (inputPath == null) {
                    inputPath = arg;
                } else if (outputDir == null) {
                    outputDir = arg;
                }
            }
        }
        
        // Validate inputs
        if (inputPath == null) {
            System.err.println("Error: Input file or directory is required");
            printUsage();
            System.exit(1);
        }
        
        // Use InputHandler to validate the input
        if (!InputHandler.validateInput(inputPath)) {
            System.err.println("Error: Invalid input path - must be a GenBank file or directory containing GenBank files");
            System.err.println("Path: " + inputPath);
            System.exit(1);
        }
        
        AnalysisMode analysisMode;
        try {
            // valueOf throws IllegalArgumentException for any text that is not exactly a constant
            // name after upper-casing. An empty -mode value is one such case.
            analysisMode = AnalysisMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            System.err.println("Error: Invalid mode '" + mode + "'. Must be 'protein' or 'cds'");
            printUsage();
            System.exit(1);
            // System.exit is an ordinary call as far as the compiler is concerned, so this return
            // is needed for analysisMode to be definitely assigned below.
            return;
        }
        
        // The default output folder depends on the mode, so with no output given, protein and CDS
        // runs land in different directories.
        if (outputDir == null) {
            outputDir = analysisMode == AnalysisMode.PROTEIN ? 
                       "protein_phylogeny_results" : "cds_phylogeny_results";
        }
        
        System.out.println("=== Phylogenetic Analysis Runner ===");
        System.out.println("Mode: " + analysisMode);
        System.out.println("Input: " + inputPath + " (" + InputHandler.describeInput(inputPath) + ")");
        System.out.println("Output directory: " + outputDir);
        System.out.println();
        
        // Any exception from either pipeline is caught here, reported with its stack trace, and
        // turned into exit status 1.
        try {
            if (analysisMode == AnalysisMode.PROTEIN) {
                runProteinAnalysis(inputPath, outputDir);
            } else {
                runCdsAnalysis(inputPath, outputDir);
            }
                
        } catch (Exception e) {
            System.err.println("Analysis failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Run protein-based analysis using the protein pipeline
     */
    private static void runProteinAnalysis(String inputPath, String outputDir) throws IOException {
        System.out.println("Starting PROTEIN-based phylogenetic analysis...");
        System.out.println("This will use amino acid sequences with cpREV substitution model");
        System.out.println();
        
        // The summary lines after this call are fixed text. They appear only when
        // runCompleteAnalysis returns without throwing and do not reflect what the pipeline
        // actually produced.
        CompletePipelineWithImprovedData pipeline = new CompletePipelineWithImprovedData(outputDir);
        pipeline.runCompleteAnalysis(inputPath);
        
        System.out.println();
        System.out.println("=== PROTEIN Analysis Summary ===");
        System.out.println("OK Amino acid sequences processed");
        System.out.println("OK cpREV substitution model used");
        System.out.println("OK Results saved to: " + outputDir);
    }
    
    /**
     * Run CDS-based analysis using the CDS pipeline
     */
    private static void runCdsAnalysis(String inputPath, String outputDir) throws IOException {
        System.out.println("Starting CDS nucleotide phylogenetic analysis...");
        System.out.println("This will use DNA sequences with GTR+F+I+G4 substitution model");
        System.out.println();
        
        // The CDS run mirrors the protein run: one pipeline per output directory, with the whole
        // input path handed over unchanged.
        CompletePipelineWithCdsData pipeline = new CompletePipelineWithCdsData(outputDir);
        pipeline.runCompleteAnalysis(inputPath);
        
        System.out.println();
        System.out.println("=== CDS Analysis Summary ===");
        System.out.println("OK CDS nucleotide sequences processed");
        System.out.println("OK GTR+F+I+G4 substitution model used");
        System.out.println("OK Results saved to: " + outputDir);
    }
    
    /**
     * Run both analyses for comparison
     */
    public static void runBothAnalyses(String inputPath, String baseOutputDir) throws IOException {
        // The protein run always goes first, and an IOException from it propagates before the CDS
        // run starts. Subdirectory paths are built with a literal "/", so a base of "out" gives
        // "out/protein_analysis" and "out/cds_analysis".
        System.out.println("=== Running Both Protein and CDS Analyses ===");
        System.out.println();
        
        // Run protein analysis
        String proteinDir = baseOutputDir + "/protein_analysis";
        System.out.println("1. Running protein analysis...");
        runProteinAnalysis(inputPath, proteinDir);
        
        System.out.println();
        
        // Run CDS analysis
        String cdsDir = baseOutputDir + "/cds_analysis";
        System.out.println("2. Running CDS analysis...");
        runCdsAnalysis(inputPath, cdsDir);
        
        System.out.println();
        System.out.println("=== Comparative Analysis Complete ===");
        System.out.println("Protein results: " + proteinDir);
        System.out.println("CDS results: " + cdsDir);
        System.out.println();
        System.out.println("You can now compare the two phylogenetic trees to assess:");
        System.out.println("- Topological differences between protein and nucleotide trees");
        System.out.println("- Bootstrap support values");
        System.out.println("- Branch lengths and evolutionary rates");
    }
    
    /**
     * Generate protein and CDS sequence files from GenBank data
     */
    public static void generateSequenceFiles(String genbankInput, String baseOutputDir) throws IOException {
        // The GenBank input is parsed once, and the same record list feeds both extractors. Each
        // extractor goes through the same four steps: genes by species, a gene count matrix, a
        // list of suitable genes with identical thresholds, and sequences for those genes.
        System.out.println("=== Generating Sequence Files from GenBank Data ===");
        
        // Create output directories
        String proteinDir = baseOutputDir + "/protein_sequences";
        String cdsDir = baseOutputDir + "/cds_sequences";
        
        // Both directories are created up front because FileWriter cannot create missing parent
        // folders. The boolean results are not checked, so a failed mkdirs shows up later as an
        // IOException when a file is opened.
        new File(proteinDir).mkdirs();
        new File(cdsDir).mkdirs();
        
        // Parse GenBank input (file or directory)
        List<ImprovedGenbankRecord> records = InputHandler.parseGenbankInput(genbankInput);
        
        // Extract protein sequences
        System.out.println("\nExtracting protein sequences...");
        ImprovedGeneExtractor proteinExtractor = new ImprovedGeneExtractor();
        Map<String, List<ProteinGene>> speciesProteinGenes = 
            proteinExtractor.extractProteinGenesBySpecies(records);
        
        GeneCountMatrix geneCountMatrix = 
            proteinExtractor.generateGeneCountMatrix(speciesProteinGenes);
        
        List<String> suitableProteinGenes = 
            proteinExtractor.identifySuitableGenes(geneCountMatrix, 100.0, 1);
        
        Map<String, Map<String, String>> proteinSequences = 
            proteinExtractor.extractProteinSequencesForGenes(speciesProteinGenes, suitableProteinGenes);
        
        // Extract CDS sequences
        System.out.println("\nExtracting CDS sequences...");
        CdsGeneExtractor cdsExtractor = new CdsGeneExtractor();
        Map<String, List<AnnotatedGene>> speciesCdsGenes = 
            cdsExtractor.extractCdsGenesBySpecies(records);
        
        GeneCountMatrix cdsGeneCountMatrix = 
            cdsExtractor.generateGeneCountMatrix(speciesCdsGenes);
        
        List<String> suitableCdsGenes = 
            cdsExtractor.identifySuitableGenes(cdsGeneCountMatrix, 100.0, 1);
        
        Map<String, Map<String, String>> cdsSequences = 
            cdsExtractor.extractCdsSequencesForGenes(speciesCdsGenes, suitableCdsGenes);
        
        // Write protein sequence files
        writeSequenceFiles(proteinSequences, proteinDir, "protein");
        
        // Write CDS sequence files
        writeSequenceFiles(cdsSequences, cdsDir, "CDS");
        
        // Print statistics
        cdsExtractor.printCdsStatistics(cdsSequences);
        
        System.out.println("\n=== Sequence File Generation Complete ===");
        System.out.println("Protein sequences: " + proteinDir);
        System.out.println("CDS sequences: " + cdsDir);
        System.out.println("\nReady for phylogenetic analysis!");
    }
    
    /**
     * Helper method to write one FASTA file per gene
     */
    private static void writeSequenceFiles(Map<String, Map<String, String>> sequences, 
                                         String outputDir, String type) throws IOException {
        // Writes one file per gene key at outputDir/geneName.fasta, replacing any existing file of
        // that name. An empty map writes nothing but still prints the zero-count line.
        int filesWritten = 0;
        
        for (Map.Entry<String, Map<String, String>> geneEntry : sequences.entrySet()) {
            String geneName = geneEntry.getKey();
            Map<String, String> speciesSequences = geneEntry.getValue();
            
            String fileName = outputDir + "/" + geneName + ".fasta";
            
            try (PrintWriter writer = new PrintWriter(
                    new FileWriter(fileName))) {
                
                for (Map.Entry<String, String> speciesEntry : speciesSequences.entrySet()) {
                    // Spaces in species names become underscores in the FASTA header. For example,
                    // "Clematis alpina" is written as ">Clematis_alpina", with the whole sequence
                    // on the following single line.
                    String speciesName = speciesEntry.getKey().replace(" ", "_");
                    String sequence = speciesEntry.getValue();
                    
                    writer.println(">" + speciesName);
                    writer.println(sequence);
                }
                
                // PrintWriter swallows IOExceptions, so checkError is the only signal of a failed
                // write. It flushes first, so buffered output is checked too, and a failure here
                // aborts the remaining genes.
                if (writer.checkError()) {
                    throw new IOException("Failed to write " + fileName);
                }
            }
            
            // The counter is incremented only after the file has been written, checked and closed
            // without error.
            filesWritten++;
        }
        
        System.out.println("Generated " + filesWritten + " " + type + " sequence files in " + outputDir);
    }
    
    /**
     * Print usage information
     */
    private static void printUsage() {
        // Usage goes to standard output, even when it is printed on an error path next to messages
        // on standard error.
        System.out.println("Phylogenetic Analysis Runner");
        System.out.println();
        System.out.println("Usage modes:");
        System.out.println("1. Run analysis with pre-generated sequence files:");
        System.out.println("   java PhylogeneticAnalysisRunner -mode <protein|cds> -input <sequence_dir> [-output <output_dir>]");
        System.out.println("   java PhylogeneticAnalysisRunner <sequence_dir> [output_dir]  # defaults to protein mode");
        System.out.println();
        System.out.println("2. Generate sequence files from GenBank data first:");
        System.out.println("   Use ImprovedSystemTester or CdsSystemTester to generate sequence files, then run analysis");
        System.out.println();
        System.out.println("Parameters:");
        System.out.println("  -mode protein    Use amino acid sequences (cpREV model)");
        System.out.println("  -mode cds        Use nucleotide sequences (GTR+F+I+G4 model)"); 
        System.out.println("  -input <path>    GenBank file, directory with GenBank files, or sequence directory");
        System.out.println("  -output <dir>    Output directory for results");
        System.out.println();
        System.out.println("Input options:");
        System.out.println("  - Single GenBank file (.gb, .gbk, .gbf)");
        System.out.println("  - Directory containing GenBank files");
        System.out.println("  - Directory containing pre-generated FASTA sequences");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  java PhylogeneticAnalysisRunner -mode protein demodata/");
        System.out.println("  java PhylogeneticAnalysisRunner -mode cds single_file.gbk");
        System.out.println("  java PhylogeneticAnalysisRunner -mode protein protein_sequences/ output/");
    }
}
