/*
 * Holds the paths a synteny run reads: a GFF file plus either a similarity file or a collinearity
 * file, and the similarity format to expect. Values arrive through constructors, chaining setters
 * that return this, or the nested Builder, whose build() runs validate() before handing the object
 * back. validate() checks the required combinations; setters and constructors accept any value,
 * null included.
 */
package org.lantaren.config;

import org.lantaren.enums.SimilarityFileType;

/**
 * Input file configuration for LantaRen analysis
 */
public class InputFiles {
    private String gffFile;
    private String similarityFile;
    private String collinearityFile;
    /**
     * Starts as AUTO_DETECT in every constructor except the one taking a type, which stores
     * whatever is passed, null included.
     */
    private SimilarityFileType similarityType;
    
    public InputFiles() {
        this.similarityType = SimilarityFileType.AUTO_DETECT;
    }
    
    public InputFiles(String gffFile, String similarityFile) {
        this.gffFile = gffFile;
        this.similarityFile = similarityFile;
        this.similarityType = SimilarityFileType.AUTO_DETECT;
    }
    
    public InputFiles(String gffFile, String similarityFile, SimilarityFileType similarityType) {
        this.gffFile = gffFile;
        this.similarityFile = similarityFile;
        this.similarityType = similarityType;
    }
    
    /**
     * The boolean only selects this overload over the (String, String) one; the second path goes
     * to collinearityFile and similarityFile stays null.
     */
    public InputFiles(String gffFile, String collinearityFile, boolean isCollinearity) {
        this.gffFile = gffFile;
        this.collinearityFile = collinearityFile;
        this.similarityType = SimilarityFileType.AUTO_DETECT;
    }
    
    // Getters and setters
    public String getGffFile() {
        return gffFile;
    }
    
    public InputFiles setGffFile(String gffFile) {
        this.gffFile = gffFile;
        return this;
    }
    
    public String getSimilarityFile() {
        return similarityFile;
    }
    
    public InputFiles setSimilarityFile(String similarityFile) {
        this.similarityFile = similarityFile;
        return this;
    }
    
    public String getCollinearityFile() {
        return collinearityFile;
    }
    
    public InputFiles setCollinearityFile(String collinearityFile) {
        this.collinearityFile = collinearityFile;
        return this;
    }
    
    public SimilarityFileType getSimilarityType() {
        return similarityType;
    }
    
    public InputFiles setSimilarityType(SimilarityFileType similarityType) {
        this.similarityType = similarityType;
        return this;
    }
    
    /**
     * Validates the input file configuration
     */
    public void validate() {
        // Paths are trimmed before the emptiness test, so a whitespace-only path such as "  "
        // counts as missing and fails just like null.
        if (gffFile == null || gffFile.trim().isEmpty()) {
            throw new IllegalStateException("GFF file path is required");
        }
        
        boolean hasSimilarityFile = similarityFile != null && !similarityFile.trim().isEmpty();
        boolean hasCollinearityFile = collinearityFile != null && !collinearityFile.trim().isEmpty();
        
        // Both paths may be set at once; only having neither is rejected.
        if (!hasSimilarityFile && !hasCollinearityFile) {
            throw new IllegalStateException("Either similarity file or collinearity file path is required");
        }
        
        // The type is checked only when a similarity path is present, so a collinearity-only setup
        // passes with a null type.
        if (hasSimilarityFile && similarityType == null) {
            throw new IllegalStateException("Similarity file type must be specified when similarity file is provided");
        }
    }
    
    /**
     * Builder pattern for InputFiles
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Wraps one InputFiles made by the no-arg constructor, so the type starts as AUTO_DETECT;
     * build() returns that same instance each time, so builder calls made after build() change an
     * object already handed out.
     */
    public static class Builder {
        private InputFiles inputFiles = new InputFiles();
        
        public Builder gffFile(String gffFile) {
            inputFiles.setGffFile(gffFile);
            return this;
        }
        
        public Builder similarityFile(String similarityFile) {
            inputFiles.setSimilarityFile(similarityFile);
            return this;
        }
        
        public Builder similarityType(SimilarityFileType similarityType) {
            inputFiles.setSimilarityType(similarityType);
            return this;
        }
        
        public Builder collinearityFile(String collinearityFile) {
            inputFiles.setCollinearityFile(collinearityFile);
            return this;
        }
        
        /**
         * Sets path and type together; a later similarityFile() or similarityType() call
         * overwrites either half, so call order decides the final pair, e.g. blastFile(p) then
         * similarityType(AUTO_DETECT) leaves p with AUTO_DETECT.
         */
        public Builder blastFile(String blastFile) {
            inputFiles.setSimilarityFile(blastFile);
            inputFiles.setSimilarityType(SimilarityFileType.BLAST);
            return this;
        }
        
        public Builder homologyFile(String homologyFile) {
            inputFiles.setSimilarityFile(homologyFile);
            inputFiles.setSimilarityType(SimilarityFileType.HOMOLOGY);
            return this;
        }
        
        public InputFiles build() {
            inputFiles.validate();
            return inputFiles;
        }
    }
    
    @Override
    public String toString() {
        return String.format("InputFiles{gffFile='%s', similarityFile='%s', similarityType=%s}", 
                           gffFile, similarityFile, similarityType);
    }
}
