/*
 * Holds where analysis results are written: a required collinearity output path, an optional
 * gene-type file, and an HTML directory that matters only while generateHtml is on. Settings come
 * from constructors, chaining setters or the Builder, whose build() calls validate();
 * createDirectories() then makes the missing folders on disk and does not itself validate.
 */
package org.lantaren.config;

import java.io.File;

/**
 * Output configuration for LantaRen analysis results
 */
public class OutputOptions {
    private String collinearityFile;
    private String htmlDirectory;
    private String geneTypeFile;
    private boolean generateHtml;
    private boolean overwriteExisting;
    
    /**
     * Defaults are HTML output off and overwriteExisting on; the other constructors chain here, so
     * they inherit these before changing anything.
     */
    public OutputOptions() {
        this.generateHtml = false;
        this.overwriteExisting = true;
    }
    
    public OutputOptions(String collinearityFile) {
        this();
        this.collinearityFile = collinearityFile;
    }
    
    public OutputOptions(String collinearityFile, String htmlDirectory) {
        this(collinearityFile);
        this.htmlDirectory = htmlDirectory;
        // Any non-null directory enables HTML, even a blank one, which validate() then rejects.
        this.generateHtml = htmlDirectory != null;
    }
    
    // Getters and setters
    public String getCollinearityFile() {
        return collinearityFile;
    }
    
    public OutputOptions setCollinearityFile(String collinearityFile) {
        this.collinearityFile = collinearityFile;
        return this;
    }
    
    public String getHtmlDirectory() {
        return htmlDirectory;
    }
    
    public OutputOptions setHtmlDirectory(String htmlDirectory) {
        this.htmlDirectory = htmlDirectory;
        return this;
    }
    
    public String getGeneTypeFile() {
        return geneTypeFile;
    }
    
    public OutputOptions setGeneTypeFile(String geneTypeFile) {
        this.geneTypeFile = geneTypeFile;
        return this;
    }
    
    public boolean isGenerateHtml() {
        return generateHtml;
    }
    
    public OutputOptions setGenerateHtml(boolean generateHtml) {
        this.generateHtml = generateHtml;
        return this;
    }
    
    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }
    
    public OutputOptions setOverwriteExisting(boolean overwriteExisting) {
        this.overwriteExisting = overwriteExisting;
        return this;
    }
    
    /**
     * Validates the output configuration
     */
    public void validate() {
        if (collinearityFile == null || collinearityFile.trim().isEmpty()) {
            throw new IllegalStateException("Collinearity output file path is required");
        }
        
        // A directory set while generateHtml is false is not checked at all.
        if (generateHtml && (htmlDirectory == null || htmlDirectory.trim().isEmpty())) {
            throw new IllegalStateException("HTML directory is required when HTML generation is enabled");
        }
    }
    
    /**
     * Creates necessary output directories
     */
    public void createDirectories() {
        // For file outputs only the parent folder is made; a bare name such as "out.txt" has no
        // parent, so nothing is created and no error is raised.
        if (collinearityFile != null) {
            File collinearityParent = new File(collinearityFile).getParentFile();
            if (collinearityParent != null && !collinearityParent.exists()) {
                // mkdirs() reports failure by returning false rather than throwing, so the result
                // is turned into a RuntimeException; a folder that already exists is skipped by
                // the exists() test first.
                if (!collinearityParent.mkdirs()) {
                    throw new RuntimeException("Failed to create directory: " + collinearityParent.getAbsolutePath());
                }
            }
        }
        
        // Here the path itself is the folder to create, not its parent, and it is skipped whenever
        // HTML is off even if a directory is set.
        if (generateHtml && htmlDirectory != null) {
            File htmlDir = new File(htmlDirectory);
            if (!htmlDir.exists()) {
                if (!htmlDir.mkdirs()) {
                    throw new RuntimeException("Failed to create HTML directory: " + htmlDirectory);
                }
            }
        }
        
        if (geneTypeFile != null) {
            File geneTypeParent = new File(geneTypeFile).getParentFile();
            if (geneTypeParent != null && !geneTypeParent.exists()) {
                if (!geneTypeParent.mkdirs()) {
                    throw new RuntimeException("Failed to create directory: " + geneTypeParent.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Builder pattern for OutputOptions
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Works on a single OutputOptions from the no-arg constructor, so unset values keep the
     * defaults above; build() returns that same instance on every call.
     */
    public static class Builder {
        private OutputOptions options = new OutputOptions();
        
        public Builder collinearityFile(String collinearityFile) {
            this.options.setCollinearityFile(collinearityFile);
            return this;
        }
        
        /**
         * Also turns HTML on; a later generateHtml(false) turns it off again while keeping the
         * directory, so the last of the two calls wins.
         */
        public Builder htmlDirectory(String htmlDirectory) {
            this.options.setHtmlDirectory(htmlDirectory);
            this.options.setGenerateHtml(true);
            return this;
        }
        
        public Builder geneTypeFile(String geneTypeFile) {
            this.options.setGeneTypeFile(geneTypeFile);
            return this;
        }
        
        public Builder generateHtml(boolean generateHtml) {
            this.options.setGenerateHtml(generateHtml);
            return this;
        }
        
        public Builder overwriteExisting(boolean overwriteExisting) {
            this.options.setOverwriteExisting(overwriteExisting);
            return this;
        }
        
        public OutputOptions build() {
            options.validate();
            return options;
        }
    }
    
    @Override
    public String toString() {
        return String.format("OutputOptions{collinearityFile='%s', htmlDirectory='%s', geneTypeFile='%s', " +
                           "generateHtml=%s, overwriteExisting=%s}", 
                           collinearityFile, htmlDirectory, geneTypeFile, generateHtml, overwriteExisting);
    }
}
