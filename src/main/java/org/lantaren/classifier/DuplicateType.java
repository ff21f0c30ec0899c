package org.lantaren.classifier;

/**
 * Gene duplication type enumeration
 * Based on LantaRen classification system
 */
public enum DuplicateType {
    /**
     * Codes are written to the gene type file and order the types: a higher code takes precedence
     * during classification.
     */
    SINGLETON(0, "singleton"),      // No BLAST matches <= e_value
    DISPERSED(1, "dispersed"),      // BLAST matches exist but not in synteny blocks
    PROXIMAL(2, "proximal"),        // Nearby gene pairs within n_proximal with BLAST matches
    TANDEM(3, "tandem"),            // Consecutive gene clusters
    SEGMENTAL(4, "segmental");      // Genes in syntenic blocks

    private final int code;
    private final String description;

    DuplicateType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Convert from code to enum type
     */
    public static DuplicateType fromCode(int code) {
        for (DuplicateType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Only the codes 0 to 4 are valid. Any other value throws.
        throw new IllegalArgumentException("Unknown duplicate type code: " + code);
    }

    /**
     * Printing a type gives its lowercase description, not the constant name.
     */
    @Override
    public String toString() {
        return description;
    }
}
