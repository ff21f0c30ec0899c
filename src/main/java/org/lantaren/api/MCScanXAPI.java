/*
 * Connects the synteny and duplicate-classification engines to file paths and to one shared
 * SyntenyParameters instance. Each public entry point validates its inputs and creates a new
 * LantaRen or DuplicateGeneClassifier. It hands that engine the current parameters, runs it, and
 * wraps the output path (plus the segments, for synteny) in a small result object. The
 * string-based overloads derive output names from a prefix and delegate to the
 * InputFiles/OutputOptions overloads. The parameters are held by reference, so setParameters, or
 * any change made to the object getParameters returns, affects every later call.
 */
package org.lantaren.api;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.lantaren.LantaRen;
import org.lantaren.classifier.DuplicateGeneClassifier;
import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;
import org.lantaren.core.BlastRecord;
import org.lantaren.core.Gene;
import org.lantaren.core.Segment;
import org.lantaren.core.SyntenyParameters;
import org.lantaren.enums.SimilarityFileType;
import org.lantaren.io.BlastFileParser;
import org.lantaren.io.GffFileParser;
import org.lantaren.util.FileTypeDetector;

public class MCScanXAPI {
    
    /**
     * Passed by reference to each engine this class creates and never copied here, so changes made
     * to it after construction apply to the next run.
     */
    private SyntenyParameters parameters;
    
    public MCScanXAPI() {
        this.parameters = new SyntenyParameters();
    }
    
    /**
     * The given instance is stored as-is and is not checked for null here.
     */
    public MCScanXAPI(SyntenyParameters parameters) {
        this.parameters = parameters;
    }
    
    /**
     * Both configs are validated before any work starts; the result pairs the engine's segments
     * with the collinearity path taken from outputOptions.
     */
    public SyntenyResult detectSynteny(InputFiles inputFiles, OutputOptions outputOptions) throws IOException {
        inputFiles.validate();
        outputOptions.validate();
        
        LantaRen lantaren = new LantaRen();
        lantaren.setParameters(parameters);
        // Pairwise-only mode is enabled exactly when HTML output is not requested.
        lantaren.setPairwiseOnly(!outputOptions.isGenerateHtml());
        
        lantaren.run(inputFiles, outputOptions);
        
        // Segments are read only after run returns, so they reflect this run.
        return new SyntenyResult(lantaren.getSegments(), outputOptions.getCollinearityFile());
    }
    
    /**
     * Delegates with HTML disabled, so the only output set is prefix + ".collinearity".
     */
    public SyntenyResult detectSynteny(String gffFile, String blastFile, String outputPrefix) throws IOException {
        return detectSynteny(gffFile, blastFile, outputPrefix, false);
    }
    
    /**
     * With prefix "out", the collinearity file is "out.collinearity" and, when generateHtml is
     * true, the HTML directory is "out.html".
     */
    public SyntenyResult detectSynteny(String gffFile, String blastFile, String outputPrefix, boolean generateHtml) throws IOException {
        InputFiles inputFiles = InputFiles.builder()
            .gffFile(gffFile)
            .blastFile(blastFile)
            .build();
            
        OutputOptions.Builder outputBuilder = OutputOptions.builder()
            .collinearityFile(outputPrefix + ".collinearity")
            .generateHtml(generateHtml);
            
        // The HTML directory is set only when requested; otherwise the builder's own value is left
        // in place.
        if (generateHtml) {
            outputBuilder.htmlDirectory(outputPrefix + ".html");
        }
        
        return detectSynteny(inputFiles, outputBuilder.build());
    }
    
    /**
     * A gene type output path is required; if it is null, IllegalArgumentException is thrown
     * before any classifier is created.
     */
    public ClassificationResult classifyDuplicateGenes(InputFiles inputFiles, OutputOptions outputOptions) throws IOException {
        // No outputOptions.validate(): it demands a collinearity path, which classification
        // does not use.
        inputFiles.validate();
        
        if (outputOptions.getGeneTypeFile() == null) {
            throw new IllegalArgumentException("Gene type output file must be specified in OutputOptions");
        }
        
        // A new classifier is created per call, so the shared parameters object is the only state
        // carried between calls.
        DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
        classifier.setParameters(this.parameters);
        classifier.classify(inputFiles, outputOptions);
        
        return new ClassificationResult(outputOptions.getGeneTypeFile());
    }
    
    public ClassificationResult classifyDuplicateGenes(String gffFile, String blastFile, String outputPrefix) throws IOException {
        InputFiles inputFiles = InputFiles.builder()
            .gffFile(gffFile)
            .blastFile(blastFile)
            .build();
        
        // Uses the fluent setter on a plain OutputOptions rather than the builder; with prefix
        // "out", results go to "out.gene_type".
        OutputOptions outputOptions = new OutputOptions().setGeneTypeFile(outputPrefix + ".gene_type");
        
        return classifyDuplicateGenes(inputFiles, outputOptions);
    }
    
    /**
     * Both inputs are checked for existence and readability, but the output path is not checked;
     * the result simply points at whatever path was given.
     */
    public ClassificationResult classifyFromLantaRenResults(String gffFile, String collinearityFile, 
                                                 String outputFile) throws IOException {
        validateFile(gffFile);
        validateFile(collinearityFile);
        
        DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
        classifier.setParameters(this.parameters);  // Set user-specified parameters
        classifier.classifyFromLantaRenResults(gffFile, collinearityFile, outputFile);
        
        return new ClassificationResult(outputFile);
    }
    
    /**
     * Same as the three-path variant, except that a BLAST file is also validated and passed to the
     * classifier.
     */
    public ClassificationResult classifyFromLantaRenResults(String gffFile, String blastFile,
                                                 String collinearityFile, 
                                                 String outputFile) throws IOException {
        validateFile(gffFile);
        validateFile(blastFile);
        validateFile(collinearityFile);
        
        DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
        classifier.setParameters(this.parameters);  // Set user-specified parameters
        classifier.classifyFromLantaRenResults(gffFile, blastFile, collinearityFile, outputFile);
        
        return new ClassificationResult(outputFile);
    }
    
    /**
     * Unlike classifyDuplicateGenes, this requires a collinearity input in InputFiles as well as a
     * gene type output path; if either is missing, IllegalArgumentException is thrown.
     */
    public ClassificationResult classifyFromLantaRenResults(InputFiles inputFiles,
                                                 OutputOptions outputOptions) throws IOException {
        inputFiles.validate();
        // No outputOptions.validate(): it demands a collinearity output path, which this method
        // does not use.
        
        if (inputFiles.getCollinearityFile() == null) {
            throw new IllegalArgumentException("Collinearity file must be specified in InputFiles for this method");
        }
        
        if (outputOptions.getGeneTypeFile() == null) {
            throw new IllegalArgumentException("Gene type output file must be specified in OutputOptions");
        }
        
        DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
        classifier.setParameters(this.parameters);  // Set user-specified parameters
        classifier.classifyFromLantaRenResults(inputFiles, outputOptions);
        
        return new ClassificationResult(outputOptions.getGeneTypeFile());
    }
    
    /**
     * The file is checked for existence and readability before GffFileParser builds the gene map
     * that is returned.
     */
    public Map<String, Gene> parseGffFile(String gffFile) throws IOException {
        validateFile(gffFile);
        return GffFileParser.parseGffFile(gffFile);
    }
    
    /**
     * Defaults to detecting the file type from the file itself.
     */
    public List<BlastRecord> parseSimilarityFile(String similarityFile, Map<String, Gene> geneMap) throws IOException {
        return parseSimilarityFile(similarityFile, geneMap, SimilarityFileType.AUTO_DETECT);
    }
    
    public List<BlastRecord> parseSimilarityFile(String similarityFile, Map<String, Gene> geneMap, SimilarityFileType fileType) throws IOException {
        validateFile(similarityFile);
        
        // AUTO_DETECT is replaced by the detected type, so the branches below always compare
        // against a concrete type.
        if (fileType == SimilarityFileType.AUTO_DETECT) {
            fileType = FileTypeDetector.detectSimilarityFileType(similarityFile);
        }
        
        // Only BLAST parsing receives the shared parameters; homology parsing gets just the gene
        // map.
        if (fileType == SimilarityFileType.BLAST) {
            return BlastFileParser.parseBlastFile(similarityFile, geneMap, parameters);
        } else if (fileType == SimilarityFileType.HOMOLOGY) {
            return BlastFileParser.parseHomologyFile(similarityFile, geneMap);
        } else {
            // Any type other than BLAST or HOMOLOGY, including one returned by detection, raises
            // IOException.
            throw new IOException("Unsupported similarity file type: " + fileType);
        }
    }
    
    /**
     * Forces BLAST parsing, so the file type is never detected.
     */
    public List<BlastRecord> parseBlastFile(String blastFile, Map<String, Gene> geneMap) throws IOException {
        return parseSimilarityFile(blastFile, geneMap, SimilarityFileType.BLAST);
    }
    
    public SyntenyParameters getParameters() {
        return parameters;
    }
    
    public void setParameters(SyntenyParameters parameters) {
        this.parameters = parameters;
    }
    
    /**
     * Static, so parameters can be built before an API instance exists and then passed to its
     * constructor.
     */
    public static ParametersBuilder parametersBuilder() {
        return new ParametersBuilder();
    }
    
    /**
     * Checks the two paths in order; the first one that fails throws.
     */
    private void validateInputFiles(String gffFile, String blastFile) throws IOException {
        validateFile(gffFile);
        validateFile(blastFile);
    }
    
    /**
     * Existence is checked before readability, so a missing file reports "File not found" rather
     * than "Cannot read file"; throwing stops the caller before any engine is built.
     */
    private void validateFile(String filename) throws IOException {
        File file = new File(filename);
        if (!file.exists()) {
            throw new IOException("File not found: " + filename);
        }
        if (!file.canRead()) {
            throw new IOException("Cannot read file: " + filename);
        }
    }
    
    /**
     * Every setter writes straight into one SyntenyParameters instance and returns the builder for
     * chaining; values that are not set keep the defaults from the SyntenyParameters constructor.
     */
    public static class ParametersBuilder {
        private SyntenyParameters params;
        
        public ParametersBuilder() {
            this.params = new SyntenyParameters();
        }
        
        public ParametersBuilder matchScore(int score) {
            params.setMatchScore(score);
            return this;
        }
        
        public ParametersBuilder matchSize(int size) {
            params.setMatchSize(size);
            return this;
        }
        
        public ParametersBuilder gapPenalty(int penalty) {
            params.setGapPenalty(penalty);
            return this;
        }
        
        public ParametersBuilder eValue(double eValue) {
            params.setEValue(eValue);
            return this;
        }
        
        public ParametersBuilder maxGaps(int maxGaps) {
            params.setMaxGaps(maxGaps);
            return this;
        }
        
        public ParametersBuilder overlapWindow(int window) {
            params.setOverlapWindow(window);
            return this;
        }
        
        public ParametersBuilder inSynteny(int pattern) {
            params.setInSynteny(pattern);
            return this;
        }
        
        /**
         * Returns the same instance the setters changed, not a copy, so calling setters after
         * build also changes the object already returned.
         */
        public SyntenyParameters build() {
            return params;
        }
    }
    
    /**
     * Holds the segment list exactly as received from the engine, without copying it.
     */
    public static class SyntenyResult {
        private final List<Segment> segments;
        private final String outputFile;
        
        public SyntenyResult(List<Segment> segments, String outputFile) {
            this.segments = segments;
            this.outputFile = outputFile;
        }
        
        public List<Segment> getSegments() {
            return segments;
        }
        
        public String getOutputFile() {
            return outputFile;
        }
        
        /**
         * Throws NullPointerException if the stored segment list is null.
         */
        public int getSegmentCount() {
            return segments.size();
        }
    }
    
    /**
     * Carries only the output path; the classified genes themselves must be read from that file.
     */
    public static class ClassificationResult {
        private final String outputFile;
        
        public ClassificationResult(String outputFile) {
            this.outputFile = outputFile;
        }
        
        public String getOutputFile() {
            return outputFile;
        }
    }
}
