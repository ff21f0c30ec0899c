package org.lantaren.enums;

/**
 * Enumeration of supported similarity file types.
 */
public enum SimilarityFileType {
    /**
     * Format determined from the file content
     */
    AUTO_DETECT("Auto-detect based on file content"),
    
    /**
     * BLAST tabular format (m8)
     */
    BLAST("BLAST tabular format (m8)"),

    /**
     * Homology file format with at least 2 columns (gene1 gene2)
     */
    HOMOLOGY("Homology file format");
    
    private final String description;
    
    SimilarityFileType(String description) {
        this.description = description;
    }
    
    /**
     * Get a human-readable description of the file format
     * @return Description string
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Check if this file type is the BLAST format
     * @return true for BLAST, false otherwise
     */
    public boolean isBlastFormat() {
        // AUTO_DETECT is neither BLAST nor HOMOLOGY, so both this check and isHomologyFormat
        // return false for it.
        return this == BLAST;
    }
    
    /**
     * Check if this file type is the homology format
     * @return true for HOMOLOGY, false otherwise
     */
    public boolean isHomologyFormat() {
        return this == HOMOLOGY;
    }
    
    @Override
    public String toString() {
        // Produces text such as "BLAST: BLAST tabular format (m8)", so parse constants with
        // valueOf on name(), not on this string.
        return name() + ": " + description;
    }
}
