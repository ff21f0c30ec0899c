package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a transcript model containing all CDS features for a single transcript.
 */
public class TranscriptModel {
    
    private final String transcriptId;
    private final List<CdsFeature> cdsFeatures;
    private final char strand; // All added CDS features must share this strand
    
    public TranscriptModel(String transcriptId, char strand) {
        this.transcriptId = transcriptId;
        this.strand = strand;
        this.cdsFeatures = new ArrayList<>();
    }
    
    /**
     * Add a CDS feature to this transcript model.
     * 
     * @param cdsFeature the CDS feature to add
     * @throws IllegalArgumentException if the CDS feature belongs to a different transcript
     *         or lies on a different strand
     */
    public void addCdsFeature(CdsFeature cdsFeature) {
        // Both checks run before adding, so a rejected feature leaves the model unchanged. The
        // same feature can be added twice and then counts twice in the total length.
        if (!cdsFeature.getTranscriptId().equals(transcriptId)) {
            throw new IllegalArgumentException("CDS feature transcript ID does not match: " + 
                cdsFeature.getTranscriptId() + " vs " + transcriptId);
        }
        if (cdsFeature.getStrand() != strand) {
            throw new IllegalArgumentException("CDS feature strand does not match transcript strand: " +
                cdsFeature.getStrand() + " vs " + strand);
        }
        
        cdsFeatures.add(cdsFeature);
    }
    
    /**
     * Get the transcript identifier.
     */
    public String getTranscriptId() {
        return transcriptId;
    }
    
    /**
     * Get the strand (+ or -).
     */
    public char getStrand() {
        return strand;
    }
    
    /**
     * Get all CDS features for this transcript.
     */
    public List<CdsFeature> getCdsFeatures() {
        // Only the list is copied. Callers cannot add or remove features, but the elements are the
        // model's own objects.
        return new ArrayList<>(cdsFeatures);
    }
    
    /**
     * Get CDS features sorted in genomic order (5' to 3').
     * For plus strand: sort by start position (ascending)
     * For any other strand: sort by end position (descending)
     */
    public List<CdsFeature> getCdsFeaturesInGenomicOrder() {
        List<CdsFeature> sorted = new ArrayList<>(cdsFeatures);
        
        // Any strand other than '+' sorts as minus, by descending end. List.sort is stable, so
        // features with equal keys keep their insertion order.
        if (strand == '+') {
            sorted.sort(Comparator.comparingLong(CdsFeature::getStart));
        } else {
            sorted.sort(Comparator.comparingLong(CdsFeature::getEnd).reversed());
        }
        
        return sorted;
    }
    
    /**
     * Get the total CDS length for this transcript.
     */
    public long getTotalCdsLength() {
        // The sum does not depend on ordering. For example, 154+281+120+390+153+192 = 1290, which
        // is divisible by 3.
        return cdsFeatures.stream()
                .mapToLong(CdsFeature::getLength)
                .sum();
    }
    
    /**
     * Check if the total CDS length is valid for protein coding (divisible by 3).
     */
    public boolean isLengthValidForCoding() {
        return getTotalCdsLength() % 3 == 0;
    }
    
    /**
     * Get the number of CDS features in this transcript.
     */
    public int getCdsCount() {
        return cdsFeatures.size();
    }
    
    /**
     * Check if this transcript has no CDS features.
     */
    public boolean isEmpty() {
        return cdsFeatures.isEmpty();
    }
    
    /**
     * Check if this is a plus-strand transcript.
     */
    public boolean isPositiveStrand() {
        return strand == '+';
    }
    
    /**
     * Check if this is a minus-strand transcript.
     */
    public boolean isNegativeStrand() {
        // This is true only for '-'. A model with another strand character is neither positive nor
        // negative here, though it sorts as minus.
        return strand == '-';
    }
    
    @Override
    public String toString() {
        return String.format("TranscriptModel{transcriptId='%s', strand=%c, cdsCount=%d, totalLength=%d, validLength=%b}",
            transcriptId, strand, getCdsCount(), getTotalCdsLength(), isLengthValidForCoding());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        
        TranscriptModel that = (TranscriptModel) obj;
        // Insertion order counts, so the same features added in a different order make the models
        // unequal. transcriptId must be non-null, since it is dereferenced here and in hashCode.
        return strand == that.strand &&
               transcriptId.equals(that.transcriptId) &&
               cdsFeatures.equals(that.cdsFeatures);
    }
    
    @Override
    public int hashCode() {
        int result = transcriptId.hashCode();
        result = 31 * result + (int) strand;
        result = 31 * result + cdsFeatures.hashCode();
        return result;
    }
}
