package org.qualetec.libprimer3;

/**
 * Sequencing parameters for primer3 design.
 * These parameters control how primers are placed for sequencing a long template.
 */
public class SequencingParameters {
    
    /** Distance between the target start and the first primer */
    public int lead;
    
    /** Spacing between successive primers */
    public int spacing;
    
    /** Segment size for each primer */
    public int interval;
    
    /** Expected accuracy in bp */
    public int accuracy;
    
    /**
     * Default constructor
     * Defaults: lead=50, spacing=500, interval=500, accuracy=20
     */
    public SequencingParameters() {
        // These defaults are repeated in resetToDefaults, so both must change together.
        this.lead = 50;
        this.spacing = 500;
        this.interval = 500;
        this.accuracy = 20;
    }
    
    /**
     * Constructor with all parameters
     * @param lead Distance between the target start and the first primer
     * @param spacing Spacing between primers (must be > 0)
     * @param interval Segment size for each primer (must be > 0)
     * @param accuracy Expected sequencing accuracy (must be > 0)
     */
    public SequencingParameters(int lead, int spacing, int interval, int accuracy) {
        // Values are stored unchecked. Call validate or getValidationError before use.
        this.lead = lead;
        this.spacing = spacing;
        this.interval = interval;
        this.accuracy = accuracy;
    }
    
    /**
     * Copy constructor
     * @param other SequencingParameters to copy from
     */
    public SequencingParameters(SequencingParameters other) {
        if (other == null) {
            throw new IllegalArgumentException("Cannot copy from null SequencingParameters");
        }
        this.lead = other.lead;
        this.spacing = other.spacing;
        this.interval = other.interval;
        this.accuracy = other.accuracy;
    }
    
    /**
     * Validate the sequencing parameters
     * 
     * @return true if all parameters are valid
     */
    public boolean validate() {
        // lead may be zero; the other three must be strictly positive.
        return lead >= 0 && 
               spacing > 0 && 
               interval > 0 && 
               accuracy > 0;
    }
    
    /**
     * Get validation error message if parameters are invalid
     * 
     * @return Error message or null if valid
     */
    public String getValidationError() {
        // Every failing field is listed, not just the first. trim drops only the final space:
        // spacing 0 gives "Invalid sequencing parameters: spacing must be > 0 (got 0);".
        if (!validate()) {
            StringBuilder error = new StringBuilder("Invalid sequencing parameters: ");
            if (lead < 0) {
                error.append("lead must be >= 0 (got ").append(lead).append("); ");
            }
            if (spacing <= 0) {
                error.append("spacing must be > 0 (got ").append(spacing).append("); ");
            }
            if (interval <= 0) {
                error.append("interval must be > 0 (got ").append(interval).append("); ");
            }
            if (accuracy <= 0) {
                error.append("accuracy must be > 0 (got ").append(accuracy).append("); ");
            }
            return error.toString().trim();
        }
        return null;
    }
    
    /**
     * Calculate the number of primers needed for a given target region length
     * 
     * @param targetLength Length of the target region to sequence
     * @return Number of primers needed
     */
    public int calculateNumPrimers(int targetLength) {
        // A non-positive spacing returns 0 here, which avoids dividing by zero. Only lead and
        // spacing count. Target length 1200 with lead 50 leaves 1100, and ceil(1100 / 500) = 3
        // gives 3 primers. A target of 80 clamps to 0 and still gives 1 primer.
        if (targetLength <= 0 || spacing <= 0) {
            return 0;
        }
        // Account for lead on both ends
        int effectiveLength = Math.max(0, targetLength - 2 * lead);
        // Calculate number of intervals needed
        int numIntervals = (int) Math.ceil((double) effectiveLength / spacing);
        // Each primer starts one interval, so the initial primer is already counted
        return Math.max(1, numIntervals);
    }
    
    /**
     * Calculate primer positions for sequencing
     * Returns array of primer start positions
     * 
     * @param targetStart Start of target region
     * @param targetEnd End of target region
     * @return Array of primer start positions
     */
    public int[] calculatePrimerPositions(int targetStart, int targetEnd) {
        // targetEnd is inclusive: 100..1299 is 1200 bases.
        int targetLength = targetEnd - targetStart + 1;
        int numPrimers = calculateNumPrimers(targetLength);
        
        if (numPrimers <= 0) {
            return new int[0];
        }
        
        int[] positions = new int[numPrimers];
        // Positions step by spacing from targetStart + lead. With 100..1299 and the defaults they
        // are 150, 650 and 1150.
        int startPos = targetStart + lead;
        
        for (int i = 0; i < numPrimers; i++) {
            positions[i] = startPos + i * spacing;
        }
        
        return positions;
    }
    
    /**
     * Reset to default values
     */
    public void resetToDefaults() {
        this.lead = 50;
        this.spacing = 500;
        this.interval = 500;
        this.accuracy = 20;
    }
    
    @Override
    public String toString() {
        return String.format("SequencingParameters[lead=%d, spacing=%d, interval=%d, accuracy=%d]",
                           lead, spacing, interval, accuracy);
    }
    
    /**
     * equals and hashCode use the same four fields and must stay in step.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        SequencingParameters other = (SequencingParameters) obj;
        return lead == other.lead &&
               spacing == other.spacing &&
               interval == other.interval &&
               accuracy == other.accuracy;
    }
    
    @Override
    public int hashCode() {
        // This is the usual 31-multiplier combination of the same fields that equals compares.
        int result = lead;
        result = 31 * result + spacing;
        result = 31 * result + interval;
        result = 31 * result + accuracy;
        return result;
    }
}
