package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the result of validating phases for a transcript model.
 */
public class ValidationResult {
    
    /**
     * Status of the validation.
     */
    public enum Status {
        VALID,              // All phases are correct
        CORRECTED,          // Phases were corrected
        INVALID_LENGTH,     // Total CDS length is not divisible by 3
        UNCORRECTABLE       // Phases cannot be corrected
    }
    
    private final String transcriptId;
    /**
     * Status is final, so a different outcome needs a new instance built with its own problems and
     * corrections.
     */
    private final Status status;
    private final List<String> problems;
    private final List<String> corrections;
    private final long totalCdsLength;
    
    public ValidationResult(String transcriptId, Status status, long totalCdsLength) {
        this.transcriptId = transcriptId;
        this.status = status;
        this.totalCdsLength = totalCdsLength;
        this.problems = new ArrayList<>();
        this.corrections = new ArrayList<>();
    }
    
    /**
     * Get the transcript ID that was validated.
     */
    public String getTranscriptId() {
        return transcriptId;
    }
    
    /**
     * Get the validation status.
     */
    public Status getStatus() {
        return status;
    }
    
    /**
     * Get list of problems found during validation.
     */
    public List<String> getProblems() {
        // This returns a copy so callers cannot change the stored list. addProblem is the only way
        // to extend it.
        return new ArrayList<>(problems);
    }
    
    /**
     * Get list of corrections for CDS features.
     */
    public List<String> getCorrections() {
        return new ArrayList<>(corrections);
    }
    
    /**
     * Get the total CDS length for this transcript.
     */
    public long getTotalCdsLength() {
        return totalCdsLength;
    }
    
    /**
     * Add a problem description.
     */
    public void addProblem(String problem) {
        problems.add(problem);
    }
    
    /**
     * Add a correction description.
     */
    public void addCorrection(String correction) {
        corrections.add(correction);
    }
    
    /**
     * Check if this result indicates problems that cannot be fixed.
     */
    public boolean isProblematic() {
        // isProblematic and isValid split the four statuses between them, so each status makes
        // exactly one of them true.
        return status == Status.INVALID_LENGTH || status == Status.UNCORRECTABLE;
    }
    
    /**
     * Check if the transcript is valid (either originally valid or successfully corrected).
     */
    public boolean isValid() {
        return status == Status.VALID || status == Status.CORRECTED;
    }
    
    /**
     * Get a human-readable description of the validation status.
     */
    public String getStatusDescription() {
        switch (status) {
            case VALID:
                return "All CDS phases are correct";
            case CORRECTED:
                return "Phase errors corrected";
            case INVALID_LENGTH:
                // An empty transcript also gets INVALID_LENGTH, with length 0. For that case the
                // problem list, not this text, gives the specific cause.
                return "Total CDS length (" + totalCdsLength + ") is not divisible by 3";
            case UNCORRECTABLE:
                return "Phase errors cannot be corrected";
            // This is reached only if a constant is added to Status without a case here.
            default:
                return "Unknown status";
        }
    }
    
    /**
     * Get a detailed report of the validation result.
     */
    public String getDetailedReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("Transcript: ").append(transcriptId).append("\n");
        sb.append("Status: ").append(getStatusDescription()).append("\n");
        sb.append("Total CDS Length: ").append(totalCdsLength).append("\n");
        
        // Sections with no entries are left out entirely, so a result with no problems or
        // corrections prints only the three header lines.
        if (!problems.isEmpty()) {
            sb.append("Problems:\n");
            for (String problem : problems) {
                sb.append("  - ").append(problem).append("\n");
            }
        }
        
        if (!corrections.isEmpty()) {
            sb.append("Corrections:\n");
            for (String correction : corrections) {
                sb.append("  - ").append(correction).append("\n");
            }
        }
        
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return String.format("ValidationResult{transcriptId='%s', status=%s, totalCdsLength=%d, problems=%d, corrections=%d}",
            transcriptId, status, totalCdsLength, problems.size(), corrections.size());
    }
}
