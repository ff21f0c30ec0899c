package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import java.util.List;

/**
 * Validates and corrects CDS phases according to genomic-order phase rules.
 * Phase rule: phase[0] = 0, phase[i] = (3 - (sum(length[0..i-1]) % 3)) % 3
 */
public class PhaseValidator {
    
    /**
     * Validates a transcript model and reports any phase errors.
     * 
     * @param transcript the transcript model to validate
     * @return ValidationResult containing the validation status and any issues found
     */
    public ValidationResult validateTranscript(TranscriptModel transcript) {
        // Emptiness is tested first. An empty model has total length 0, which is divisible by 3,
        // so without this check it would fall through and come back VALID with no features
        // checked.
        if (transcript.isEmpty()) {
            ValidationResult result = new ValidationResult(
                transcript.getTranscriptId(), 
                ValidationResult.Status.INVALID_LENGTH,
                0
            );
            result.addProblem("Transcript has no CDS features");
            return result;
        }
        
        // The length check runs before any phase comparison. A total not divisible by 3 returns at
        // once, so such a transcript never gets phase problems or corrections listed.
        long totalLength = transcript.getTotalCdsLength();
        if (totalLength % 3 != 0) {
            ValidationResult result = new ValidationResult(
                transcript.getTranscriptId(),
                ValidationResult.Status.INVALID_LENGTH,
                totalLength
            );
            result.addProblem("Total CDS length (" + totalLength + ") is not divisible by 3");
            return result;
        }
        
        return validatePhases(transcript);
    }
    
    /**
     * Validates phases in a transcript model according to genomic-order rules.
     * 
     * @param transcript the transcript model to validate
     * @return ValidationResult containing validation status and corrections
     */
    private ValidationResult validatePhases(TranscriptModel transcript) {
        
        // Phases are derived in 5'-to-3' order, not insertion order. Index i here lines up with
        // expectedPhases[i].
        List<CdsFeature> orderedCds = transcript.getCdsFeaturesInGenomicOrder();
        int[] expectedPhases = calculateExpectedPhases(orderedCds);
        
        boolean hasErrors = false;
        boolean canCorrect = true;
        
        ValidationResult result = new ValidationResult(
            transcript.getTranscriptId(),
            ValidationResult.Status.VALID,
            transcript.getTotalCdsLength()
        );
        
        for (int i = 0; i < orderedCds.size(); i++) {
            CdsFeature cds = orderedCds.get(i);
            int expectedPhase = expectedPhases[i];
            int actualPhase = cds.getPhase();
            
            // A missing phase is tested before the value comparison, so it is reported as missing
            // rather than as a mismatch against whatever getPhase() returns.
            if (cds.hasMissingPhase()) {
                hasErrors = true;
                String problem = String.format(
                    "CDS %s: missing phase information, expected %d (position %d-%d)",
                    cds.getCdsId(), expectedPhase, cds.getStart(), cds.getEnd()
                );
                result.addProblem(problem);
                
                String correction = String.format(
                    "CDS %s: set phase to %d (was missing)",
                    cds.getCdsId(), expectedPhase
                );
                result.addCorrection(correction);
                
                // The original CdsFeature is not modified here; the issue is only reported
                
            } else if (actualPhase != expectedPhase) {
                hasErrors = true;
                String problem = String.format(
                    "CDS %s: expected phase %d, found %d (position %d-%d)",
                    cds.getCdsId(), expectedPhase, actualPhase, 
                    cds.getStart(), cds.getEnd()
                );
                result.addProblem(problem);
                
                String correction = String.format(
                    "CDS %s: corrected phase from %d to %d",
                    cds.getCdsId(), actualPhase, expectedPhase
                );
                result.addCorrection(correction);
                
                // The original CdsFeature is not modified during validation
            }
        }
        
        // Status is final in ValidationResult, so a non-VALID outcome needs a new instance.
        // Problems and corrections are copied across in the order they were found.
        if (hasErrors) {
            ValidationResult.Status status = canCorrect ? 
                ValidationResult.Status.CORRECTED : 
                ValidationResult.Status.UNCORRECTABLE;
                
            ValidationResult correctedResult = new ValidationResult(
                transcript.getTranscriptId(),
                status,
                transcript.getTotalCdsLength()
            );
            
            // Copy problems and corrections
            for (String problem : result.getProblems()) {
                correctedResult.addProblem(problem);
            }
            for (String correction : result.getCorrections()) {
                correctedResult.addCorrection(correction);
            }
            
            return correctedResult;
        }
        
        return result;
    }
    
    /**
     * Calculates the expected phases for a list of CDS features in genomic order.
     * Phase rule: phase[0] = 0, phase[i] = (3 - (sum(length[0..i-1]) % 3)) % 3
     * 
     * @param orderedCds CDS features in genomic order
     * @return array of expected phases
     */
    public int[] calculateExpectedPhases(List<CdsFeature> orderedCds) {
        // Empty input gives an empty array rather than an error.
        if (orderedCds.isEmpty()) {
            return new int[0];
        }
        
        int[] phases = new int[orderedCds.size()];
        long cumulativeLength = 0;
        
        for (int i = 0; i < orderedCds.size(); i++) {
            CdsFeature cds = orderedCds.get(i);
            
            if (i == 0) {
                // First CDS always has phase 0
                phases[i] = 0;
            } else {
                // Calculate phase based on cumulative length of previous CDS features
                int remainder = (int) (cumulativeLength % 3);
                // This is the same as (3 - remainder) % 3. For lengths 154 then 281, the
                // cumulative length is 154 with remainder 1, so the second feature gets phase 2.
                // The cumulative 435 has remainder 0, so the third gets phase 0.
                phases[i] = remainder == 0 ? 0 : (3 - remainder);
            }
            
            // The length is added after the phase is set, so each feature's phase depends only on
            // the features before it.
            cumulativeLength += cds.getLength();
        }
        
        return phases;
    }
    
    /**
     * Applies phase corrections to a transcript model.
     * This method modifies the CdsFeature objects in-place.
     * 
     * @param transcript the transcript model to correct
     * @return ValidationResult indicating if corrections were applied
     */
    public ValidationResult correctPhases(TranscriptModel transcript) {
        // Validation runs in full first. Features are changed only when the status is neither
        // INVALID_LENGTH nor VALID.
        ValidationResult validation = validateTranscript(transcript);
        
        if (validation.getStatus() == ValidationResult.Status.INVALID_LENGTH) {
            return validation; // Cannot correct length issues
        }
        
        if (validation.getStatus() == ValidationResult.Status.VALID) {
            return validation; // No corrections needed
        }
        
        ValidationResult originalValidation = validation;
        
        // Re-sorting the same insertion-ordered list with the same stable comparator gives the
        // same order as during validation, so expectedPhases[i] matches the feature validated at
        // position i.
        List<CdsFeature> orderedCds = transcript.getCdsFeaturesInGenomicOrder();
        int[] expectedPhases = calculateExpectedPhases(orderedCds);
        
        for (int i = 0; i < orderedCds.size(); i++) {
            CdsFeature cds = orderedCds.get(i);
            // The sorted list is new, but it holds the model's own CdsFeature objects, so this
            // changes the transcript in place. Features that were already correct are rewritten
            // with the same value.
            cds.setPhase(expectedPhases[i]);
        }
        
        ValidationResult correctedResult = new ValidationResult(
            transcript.getTranscriptId(),
            ValidationResult.Status.CORRECTED,
            transcript.getTotalCdsLength()
        );
        
        // Copy all problems and corrections from original validation
        for (String problem : originalValidation.getProblems()) {
            correctedResult.addProblem(problem);
        }
        for (String correction : originalValidation.getCorrections()) {
            correctedResult.addCorrection(correction);
        }
        
        return correctedResult;
    }
    
    /**
     * Checks if a single CDS feature has the correct phase.
     * The expected phase depends on the cumulative length of all preceding CDS features.
     * 
     * Phase rule: expected = (3 - cumulativePreviousLength % 3) % 3
     * - Phase 0: previous lengths ended exactly at codon boundary
     * - Phase 1: 1 base completes the previous codon
     * - Phase 2: 2 bases complete the previous codon
     *
     * @param cds the CDS feature to check
     * @param cumulativePreviousLength total length of all preceding CDS features
     * @return true if the phase is correct, false otherwise
     */
    public boolean isPhaseCorrect(CdsFeature cds, long cumulativePreviousLength) {
        // This expects a non-negative length, because Java's % keeps the sign. For example, 154
        // gives (3 - 1) % 3 = 2, and 435 gives 0.
        int expectedPhase = (int) ((3 - cumulativePreviousLength % 3) % 3);
        return cds.getPhase() == expectedPhase;
    }
}
