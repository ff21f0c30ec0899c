package org.qualetec.libprimer3;

/**
 * Task type enumeration.
 * Defines what type of primer design task to perform.
 */
public enum TaskType {
    
    /** Pick PCR primers */
    PICK_PCR_PRIMERS(0, "pick_pcr_primers", "PCR Primers"),
    
    /** Pick PCR primers and hybridization probe */
    PICK_PCR_PRIMERS_AND_PROBE(1, "pick_pcr_primers_and_hyb_probe", "PCR Primers + Probe"),
    
    /** Pick only primers on left side */
    PICK_LEFT_ONLY(2, "pick_left_only", "Left Primer Only"),
    
    /** Pick only primers on right side */
    PICK_RIGHT_ONLY(3, "pick_right_only", "Right Primer Only"),
    
    /** Pick only hybridization probe */
    PICK_PROBE_ONLY(4, "pick_hyb_probe_only", "Probe Only"),
    
    /** Generic task */
    GENERIC(5, "generic", "Generic"),
    
    /** Pick cloning primers */
    PICK_CLONING_PRIMERS(6, "pick_cloning_primers", "Cloning Primers"),
    
    /** Pick discriminative primers */
    PICK_DISCRIMINATIVE_PRIMERS(7, "pick_discriminative_primers", "Discriminative Primers"),
    
    /** Pick sequencing primers */
    PICK_SEQUENCING_PRIMERS(8, "pick_sequencing_primers", "Sequencing Primers"),
    
    /** Pick primer list */
    PICK_PRIMER_LIST(9, "pick_primer_list", "Primer List"),
    
    /** Check primers */
    CHECK_PRIMERS(10, "check_primers", "Check Primers");
    
    /**
     * fromValue searches on value, so values must stay unique across constants.
     */
    private final int value;
    private final String identifier;
    private final String description;
    
    /**
     * Constructor for TaskType enum
     * 
     * @param value Integer value of the task type
     * @param identifier String identifier used in input files
     * @param description Human readable description
     */
    TaskType(int value, String identifier, String description) {
        this.value = value;
        this.identifier = identifier;
        this.description = description;
    }
    
    /**
     * Get the integer value of this task type
     * 
     * @return Task type value
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Get the string identifier used in input files
     * 
     * @return Identifier string
     */
    public String getIdentifier() {
        return identifier;
    }
    
    /**
     * Get the human-readable description
     * 
     * @return Description string
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Check if this task type picks left primers
     * 
     * @return true if left primers are picked
     */
    public boolean picksLeft() {
        // GENERIC, PICK_PRIMER_LIST, CHECK_PRIMERS and PICK_PROBE_ONLY report no left primers
        // here.
        return this == PICK_PCR_PRIMERS || 
               this == PICK_PCR_PRIMERS_AND_PROBE ||
               this == PICK_LEFT_ONLY ||
               this == PICK_CLONING_PRIMERS ||
               this == PICK_DISCRIMINATIVE_PRIMERS ||
               this == PICK_SEQUENCING_PRIMERS;
    }
    
    /**
     * Check if this task type picks right primers
     * 
     * @return true if right primers are picked
     */
    public boolean picksRight() {
        // The same four tasks as in picksLeft report no right primers here.
        return this == PICK_PCR_PRIMERS || 
               this == PICK_PCR_PRIMERS_AND_PROBE ||
               this == PICK_RIGHT_ONLY ||
               this == PICK_CLONING_PRIMERS ||
               this == PICK_DISCRIMINATIVE_PRIMERS ||
               this == PICK_SEQUENCING_PRIMERS;
    }
    
    /**
     * Check if this task type picks internal oligos (probes)
     * 
     * @return true if internal oligos are picked
     */
    public boolean picksInternal() {
        // Only these two tasks report internal oligos. PICK_PROBE_ONLY picks nothing else.
        return this == PICK_PCR_PRIMERS_AND_PROBE ||
               this == PICK_PROBE_ONLY;
    }
    
    /**
     * Check if this task type returns pairs (always true except for primer list)
     * 
     * @return true if returns primer pairs
     */
    public boolean returnsPairs() {
        // Single-side, probe-only, generic and check tasks all report true here too.
        return this != PICK_PRIMER_LIST;
    }
    
    /**
     * Check if this is a check mode (doesn't generate new primers)
     * 
     * @return true if in check mode
     */
    public boolean isCheckMode() {
        return this == CHECK_PRIMERS;
    }
    
    /**
     * Get TaskType from integer value
     * 
     * @param value Integer task type value
     * @return Corresponding TaskType or null if not found
     */
    public static TaskType fromValue(int value) {
        // An unknown value returns null rather than throwing, so callers must check for null.
        for (TaskType task : values()) {
            if (task.value == value) {
                return task;
            }
        }
        return null;
    }
    
    /**
     * Get TaskType from string identifier
     * 
     * @param identifier String identifier
     * @return Corresponding TaskType or null if not found
     */
    public static TaskType fromIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (TaskType task : values()) {
            // Case is ignored, so "PICK_LEFT_ONLY" matches. Whitespace is not trimmed, so "
            // generic" returns null.
            if (task.identifier.equalsIgnoreCase(identifier)) {
                return task;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        // This differs from name() and getIdentifier(). valueOf and fromIdentifier do not accept
        // this text.
        return description + " (" + identifier + ")";
    }
}
