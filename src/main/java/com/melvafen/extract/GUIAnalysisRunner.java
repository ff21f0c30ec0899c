/*
 * Runs one of two analysis flows and reports each stage to an AnalysisProgressListener. PROTEIN
 * uses ImprovedGeneExtractor with CompletePipelineWithImprovedData, and CDS uses CdsGeneExtractor
 * with CompletePipelineWithCdsData. Both parse input through InputHandler, build a
 * GeneCountMatrix, pick suitable genes by threshold and minGenes, write one FASTA file per gene
 * under outputDir/sequences, then run the pipeline on that directory. Work runs synchronously in
 * the thread that calls runAnalysis; cancelAnalysis sets a flag that the flows poll between steps,
 * so a step already running is not interrupted.
 */
package com.melvafen.extract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Background task wrapper for running analysis in GUI
 */
public class GUIAnalysisRunner {
    
    public enum AnalysisMode {
        PROTEIN, CDS
    }
    
    private AnalysisProgressListener progressListener;
    /**
     * volatile so a cancelAnalysis call made from another thread is seen by the thread running the
     * analysis.
     */
    private volatile boolean cancelled = false;
    
    public GUIAnalysisRunner(AnalysisProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    
    public void runAnalysis(AnalysisMode mode, String inputPath, String outputDir, double threshold, int minGenes) {
        // Resetting here lets a cancelled runner be reused; it also means a cancel issued before
        // runAnalysis starts has no effect on this run.
        cancelled = false;
        
        try {
            // Validate input
            if (!InputHandler.validateInput(inputPath)) {
                // Invalid input is reported with a null exception, and the method returns before
                // any output directory is created.
                progressListener.onError("Invalid input path: " + inputPath, null);
                return;
            }
            
            // Create output directory
            File outDir = new File(outputDir);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            
            progressListener.onProgress(5, "Starting analysis...");
            
            if (mode == AnalysisMode.PROTEIN) {
                runProteinAnalysisWithProgress(inputPath, outputDir, threshold, minGenes);
            } else {
                runCdsAnalysisWithProgress(inputPath, outputDir, threshold, minGenes);
            }
            
        } catch (Exception e) {
            // After a cancel, failures are not reported, because cancelAnalysis has already sent
            // onCancelled; otherwise the message and exception go to onError.
            if (!cancelled) {
                progressListener.onError("Analysis failed: " + e.getMessage(), e);
            }
        }
    }
    
    private void runProteinAnalysisWithProgress(String inputPath, String outputDir, double threshold, int minGenes) throws IOException {
        // Each cancellation check returns silently, so neither onComplete nor onError is sent for
        // a cancelled run.
        if (cancelled) return;
        
        progressListener.onProgress(10, "Parsing GenBank files...");
        List<ImprovedGenbankRecord> records = InputHandler.parseGenbankInput(inputPath);
        
        if (cancelled) return;
        progressListener.onProgress(20, "Parsed " + records.size() + " GenBank records");
        
        if (cancelled) return;
        progressListener.onProgress(30, "Extracting protein sequences...");
        ImprovedGeneExtractor extractor = new ImprovedGeneExtractor();
        Map<String, List<ProteinGene>> genesBySpecies = extractor.extractProteinGenesBySpecies(records);
        
        if (cancelled) return;
        progressListener.onProgress(40, "Generating gene count matrix...");
        GeneCountMatrix geneCountMatrix = extractor.generateGeneCountMatrix(genesBySpecies);
        
        if (cancelled) return;
        progressListener.onProgress(45, "Identifying suitable genes...");
        // threshold and minGenes are passed through unchanged; how they select genes is decided
        // inside identifySuitableGenes.
        List<String> suitableGenes = extractor.identifySuitableGenes(geneCountMatrix, threshold, minGenes);
        progressListener.onProgress(50, "Found " + suitableGenes.size() + " suitable genes");
        
        // An empty selection ends the run through onError instead of handing empty sequence sets
        // to the pipeline, and onComplete is not sent.
        if (suitableGenes.isEmpty()) {
            progressListener.onError("No suitable genes found with current criteria", null);
            return;
        }
        
        if (cancelled) return;
        progressListener.onProgress(55, "Extracting sequences for suitable genes...");
        Map<String, Map<String, String>> proteinSequences = extractor.extractProteinSequencesForGenes(genesBySpecies, suitableGenes);
        
        if (cancelled) return;
        progressListener.onProgress(60, "Starting phylogenetic analysis pipeline...");
        // The pipeline object is created before the FASTA files are written, but it is only run
        // after they exist, on the same sequences directory.
        CompletePipelineWithImprovedData pipeline = new CompletePipelineWithImprovedData(outputDir);
        
        // Write sequences to files
        writeSequenceFiles(proteinSequences, outputDir + "/sequences", "protein");
        
        if (cancelled) return;
        progressListener.onProgress(70, "Running MUSCLE alignment...");
        
        // Run the complete analysis
        progressListener.onProgress(75, "Running phylogenetic pipeline (this may take several minutes)...");
        // No cancellation check is possible during this long call; a cancel made meanwhile takes
        // effect after it returns, and onComplete is then skipped.
        pipeline.runCompleteAnalysis(outputDir + "/sequences");
        
        if (cancelled) return;
        progressListener.onProgress(100, "Analysis completed successfully!");
        progressListener.onComplete(outputDir);
    }
    
    /**
     * Same step order and progress percentages as the protein flow, but with CDS nucleotide
     * sequences, the CDS extractor and CompletePipelineWithCdsData.
     */
    private void runCdsAnalysisWithProgress(String inputPath, String outputDir, double threshold, int minGenes) throws IOException {
        if (cancelled) return;
        
        progressListener.onProgress(10, "Parsing GenBank files for CDS extraction...");
        List<ImprovedGenbankRecord> records = InputHandler.parseGenbankInput(inputPath);
        
        if (cancelled) return;
        progressListener.onProgress(20, "Parsed " + records.size() + " GenBank records");
        
        if (cancelled) return;
        progressListener.onProgress(30, "Extracting CDS nucleotide sequences...");
        CdsGeneExtractor extractor = new CdsGeneExtractor();
        Map<String, List<AnnotatedGene>> genesBySpecies = extractor.extractCdsGenesBySpecies(records);
        
        if (cancelled) return;
        progressListener.onProgress(40, "Generating gene count matrix...");
        GeneCountMatrix geneCountMatrix = extractor.generateGeneCountMatrix(genesBySpecies);
        
        if (cancelled) return;
        progressListener.onProgress(45, "Identifying suitable genes...");
        List<String> suitableGenes = extractor.identifySuitableGenes(geneCountMatrix, threshold, minGenes);
        progressListener.onProgress(50, "Found " + suitableGenes.size() + " suitable genes");
        
        if (suitableGenes.isEmpty()) {
            progressListener.onError("No suitable genes found with current criteria", null);
            return;
        }
        
        if (cancelled) return;
        progressListener.onProgress(55, "Extracting CDS sequences for suitable genes...");
        Map<String, Map<String, String>> cdsSequences = extractor.extractCdsSequencesForGenes(genesBySpecies, suitableGenes);
        
        if (cancelled) return;
        progressListener.onProgress(60, "Starting CDS phylogenetic analysis pipeline...");
        CompletePipelineWithCdsData pipeline = new CompletePipelineWithCdsData(outputDir);
        
        // Write sequences to files
        writeSequenceFiles(cdsSequences, outputDir + "/sequences", "CDS");
        
        if (cancelled) return;
        progressListener.onProgress(70, "Running MUSCLE alignment for CDS sequences...");
        
        // Run the complete analysis
        progressListener.onProgress(75, "Running CDS phylogenetic pipeline (this may take several minutes)...");
        pipeline.runCompleteAnalysis(outputDir + "/sequences");
        
        if (cancelled) return;
        progressListener.onProgress(100, "CDS analysis completed successfully!");
        progressListener.onComplete(outputDir);
    }
    
    /**
     * sequences maps each gene name to a species-to-sequence map; each gene becomes one
     * <gene>.fasta file in sequencesDir, replacing any existing file of that name.
     */
    private void writeSequenceFiles(Map<String, Map<String, String>> sequences, String sequencesDir, String type) throws IOException {
        File dir = new File(sequencesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        int current = 0;
        
        for (Map.Entry<String, Map<String, String>> geneEntry : sequences.entrySet()) {
            String geneName = geneEntry.getKey();
            Map<String, String> speciesSequences = geneEntry.getValue();
            
            // Gene names come from the input data, so each file name is resolved through
            // resolveInsideDirectory to keep the write inside sequencesDir.
            String fastaFile = resolveInsideDirectory(dir, geneName + ".fasta").getPath();
            
            try (PrintWriter writer = new PrintWriter(new FileWriter(fastaFile))) {
                for (Map.Entry<String, String> seqEntry : speciesSequences.entrySet()) {
                    // Spaces become underscores so the header line, e.g. >Clematis_crassifolia,
                    // carries the whole species name as one token.
                    String species = seqEntry.getKey().replace(" ", "_");
                    String sequence = seqEntry.getValue();
                    
                    writer.println(">" + species);
                    writer.println(sequence);
                }
                
                // PrintWriter does not throw on write errors, so checkError is how a failure is
                // detected; the thrown IOException stops the remaining genes and reaches
                // runAnalysis.
                if (writer.checkError()) {
                    throw new IOException("Failed to write " + fastaFile);
                }
            }
            
            current++;
        }
    }
    
    /**
     * Canonicalizing both paths resolves .. and symbolic links before the prefix check. A name
     * like ../x.fasta resolves outside base and is rejected, as is a name that resolves to base
     * itself.
     */
    private static File resolveInsideDirectory(File dir, String fileName) throws IOException {
        File base = dir.getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IOException("Invalid output file name: " + fileName);
        }
        return target;
    }
    
    /**
     * Sets the flag first, then notifies the listener right away on the calling thread, before the
     * analysis thread reaches its next check.
     */
    public void cancelAnalysis() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.onCancelled();
        }
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
}
