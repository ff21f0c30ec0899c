package org.qualetec.libprimer3;

/**
 * Output format types for primer3 results.
 * 
 * <p>Determines the format of primer3 output results.</p>
 */
public enum OutputType {
    
    /**
     * Standard primer pair output format.
     */
    PRIMER_PAIRS(0, "primer_pairs", "Primer Pairs"),
    
    /**
     * Primer list output format.
     */
    PRIMER_LIST(1, "primer_list", "Primer List");
    
    private final int value;
    private final String identifier;
    private final String description;
    
    /**
     * The value is explicit rather than the ordinal, so reordering the constants does not change
     * what fromValue matches.
     */
    OutputType(int value, String identifier, String description) {
        this.value = value;
        this.identifier = identifier;
        this.description = description;
    }
    
    /**
     * Gets the integer value of this output type.
     * 
     * @return the integer value
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Gets the string identifier used in APIs.
     * 
     * @return the identifier string 
     */
    public String getIdentifier() {
        return identifier;
    }
    
    /**
     * Gets the human-readable description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    // Convenience methods
    
    /**
     * Checks if this output type is pairs.
     * 
     * @return true if this is PRIMER_PAIRS
     */
    public boolean isPairs() {
        return this == PRIMER_PAIRS;
    }
    
    /**
     * Checks if this output type is list.
     * 
     * @return true if this is PRIMER_LIST
     */
    public boolean isList() {
        return this == PRIMER_LIST;
    }
    
    /**
     * Static factory method to get OutputType from integer value.
     * 
     * @param value the integer value 
     * @return the corresponding OutputType, or null if not found
     */
    public static OutputType fromValue(int value) {
        // An unknown value returns null rather than throwing, so callers must handle null.
        for (OutputType output : values()) {
            if (output.value == value) {
                return output;
            }
        }
        return null;
    }
    
    /**
     * Static factory method to get OutputType from identifier.
     * 
     * @param identifier the string identifier 
     * @return the corresponding OutputType, or null if not found
     */
    public static OutputType fromIdentifier(String identifier) {
        // A null identifier returns null instead of throwing.
        if (identifier == null) {
            return null;
        }
        
        for (OutputType output : values()) {
            // Matching ignores case, so "PRIMER_LIST" and "primer_list" both resolve.
            if (output.identifier.equalsIgnoreCase(identifier)) {
                return output;
            }
        }
        return null;
    }
    
    /**
     * Gets the default output type for a given task type.
     * 
     * @param task the task type
     * @return the default output type
     */
    public static OutputType getDefaultForTask(TaskType task) {
        // Only PICK_PRIMER_LIST maps to a list. Every other task, and null, gives PRIMER_PAIRS.
        if (task == TaskType.PICK_PRIMER_LIST) {
            return PRIMER_LIST;
        }
        return PRIMER_PAIRS;
    }
    
    @Override 
    public String toString() {
        // This gives e.g. "Primer Pairs (primer_pairs)". It is not the constant name, so valueOf
        // cannot parse it; use fromIdentifier with the identifier instead.
        return description + " (" + identifier + ")"; 
    }
    
}
