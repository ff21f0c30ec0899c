package alvaria;

import cysavik.Ab1Reader;
import cysavik.SequenceAligner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multi-Sequence Alignment Analyzer
 * 
 * Responsible for analyzing alignment results and identifying variations:
 * - Build coordinate mappings between alignment and reference positions
 * - Identify insertions, deletions, substitutions relative to reference
 * - Calculate position mapping for focus control
 * - Prepare data for synchronized visualization
 */
public class MultiSequenceAlignmentAnalyzer {
    
    /**
     * Comprehensive alignment analysis result
     */
    public static class AlignmentAnalysis {
        /**
         * Holds one alignment analysed against its reference. All positions are 0-based alignment
         * columns. The three variation sets are the union over every stored sample, so a column is
         * listed once however many samples differ there.
         */
        private String referenceId;
        private String alignedReference; // aligned reference sequence with gaps
        private Map<String, String> alignedSangerSequences = new LinkedHashMap<>(); // aligned Sanger sequences
        private Map<String, Ab1Reader.Ab1Data> sampleData = new LinkedHashMap<>(); // sample metadata
        
        // Variation detection relative to reference
        private Set<Integer> insertions = new LinkedHashSet<>(); // positions where reference has gaps but samples don't
        /**
         * A column lands here when the reference has a base and at least one sample has a gap.
         */
        private Set<Integer> deletions = new LinkedHashSet<>();  // positions where samples have gaps but reference doesn't
        private Set<Integer> substitutions = new LinkedHashSet<>(); // positions with different bases
        
        // Coordinate mapping
        private Map<Integer, Integer> alignmentToReferenceMap = new HashMap<>(); // alignment pos -> reference pos
        /**
         * Inverse of alignmentToReferenceMap. Gap columns in the reference have no entry in either
         * map.
         */
        private Map<Integer, Integer> referenceToAlignmentMap = new HashMap<>(); // reference pos -> alignment pos
        
        // Getters
        public String getReferenceId() { return referenceId; }
        public String getAlignedReference() { return alignedReference; }
        /**
         * The getters return the live collections, so callers that modify them change this
         * analysis.
         */
        public Map<String, String> getAlignedSangerSequences() { return alignedSangerSequences; }
        public Map<String, Ab1Reader.Ab1Data> getSampleData() { return sampleData; }
        public Set<Integer> getInsertions() { return insertions; }
        public Set<Integer> getDeletions() { return deletions; }
        public Set<Integer> getSubstitutions() { return substitutions; }
        public Map<Integer, Integer> getAlignmentToReferenceMap() { return alignmentToReferenceMap; }
        public Map<Integer, Integer> getReferenceToAlignmentMap() { return referenceToAlignmentMap; }
        
        // Setters
        public void setReferenceId(String referenceId) { this.referenceId = referenceId; }
        public void setAlignedReference(String alignedReference) { this.alignedReference = alignedReference; }
        
        public int getReferenceLength() {
            // Counts reference bases without gaps. For example, "AC-GT" gives 4, while
            // getAlignmentLength gives 5.
            return alignedReference != null ? alignedReference.replace("-", "").length() : 0;
        }
        
        public int getAlignmentLength() {
            return alignedReference != null ? alignedReference.length() : 0;
        }
        
        public int getNumSamples() { return alignedSangerSequences.size(); }
        
        /**
         * Get reference position for alignment position
         */
        public int getReferencePosition(int alignmentPos) {
            // Returns -1 for a reference gap column or a position outside the alignment. With
            // "A-CG", column 1 gives -1 and column 2 gives 1.
            return alignmentToReferenceMap.getOrDefault(alignmentPos, -1);
        }
        
        /**
         * Get alignment position for reference position  
         */
        public int getAlignmentPosition(int referencePos) {
            // Returns -1 when referencePos is negative or not less than getReferenceLength().
            return referenceToAlignmentMap.getOrDefault(referencePos, -1);
        }
    }
    
    /**
     * Analyze alignment results from SequenceAligner
     * 
     * @param alignmentResult result from SequenceAligner.performAlignment()
     * @param sampleDataList list of sample data for metadata
     * @return comprehensive analysis result
     */
    public AlignmentAnalysis analyzeAlignment(SequenceAligner.AlignmentResult alignmentResult, 
                                            List<Ab1Reader.Ab1Data> sampleDataList) throws Exception {
        
        // Throws when the reference ID is absent from the aligned sequences. A sample with no
        // matching aligned sequence is skipped with a warning, not treated as an error.
        AlignmentAnalysis analysis = new AlignmentAnalysis();
        
        Map<String, String> alignedSequences = alignmentResult.getAlignedSequences();
        String referenceId = alignmentResult.getReferenceId();
        
        // Step 1: Set basic information
        if (!alignedSequences.containsKey(referenceId)) {
            throw new IllegalArgumentException("Reference sequence not found in alignment: " + referenceId);
        }
        
        String alignedReference = alignedSequences.get(referenceId);
        analysis.setReferenceId(referenceId);
        analysis.setAlignedReference(alignedReference);
        
        // Step 2: Build coordinate mapping
        buildCoordinateMapping(analysis, alignedReference);
        
        // Step 3: Process each Sanger sequence
        int sampleIndex = 0;
        // Samples are keyed by file name. A repeated name replaces the earlier stored sequence and
        // data but keeps its original map position. The variation sets still hold columns from
        // both.
        for (Ab1Reader.Ab1Data sampleData : sampleDataList) {
            String sampleId = sampleData.getFileName();
            
            // Find corresponding aligned sequence in alignmentResult
            String alignedSequence = findAlignedSequence(alignedSequences, sampleData.getSequence(), referenceId);
            
            if (alignedSequence == null) {
                System.err.println("Warning: Could not find alignment for sample: " + sampleId);
                continue;
            }
            
            // Store sample data
            analysis.getAlignedSangerSequences().put(sampleId, alignedSequence);
            analysis.getSampleData().put(sampleId, sampleData);
            
            // Runs after the sample is stored, so a sample rejected for length mismatch stays in
            // the analysis without adding variations.
            this.analyzeVariations(analysis, alignedReference, alignedSequence, sampleId);
            sampleIndex++;
        }
        System.out.printf("Analysis completed: %d samples, %d insertions, %d deletions, %d substitutions%n",
                analysis.getNumSamples(),
                analysis.getInsertions().size(),
                analysis.getDeletions().size(),
                analysis.getSubstitutions().size());
        
        return analysis;
    }
    
    /**
     * Build bidirectional coordinate mapping between alignment and reference positions
     */
    private void buildCoordinateMapping(AlignmentAnalysis analysis, String alignedReference) {
        // Walks the reference once and numbers only non-gap columns. For "A-CG" this gives 0->0,
        // 2->1, 3->2, and column 1 stays unmapped.
        int referencePos = 0; // Reference sequence position (without gaps)
        
        for (int alignPos = 0; alignPos < alignedReference.length(); alignPos++) {
            char refChar = alignedReference.charAt(alignPos);
            
            if (refChar != '-') {
                // Not a gap - maps to a reference position
                analysis.getAlignmentToReferenceMap().put(alignPos, referencePos);
                analysis.getReferenceToAlignmentMap().put(referencePos, alignPos);
                referencePos++;
            }
            // For gaps, alignment position doesn't map to a reference position
        }
    }
    
    /**
     * Find aligned sequence for a given sample
     */
    private String findAlignedSequence(Map<String, String> alignedSequences, String sampleSequence, String referenceId) {
        // Try to match by content similarity (remove gaps and compare)
        for (Map.Entry<String, String> entry : alignedSequences.entrySet()) {
            // Returns the first non-reference entry that matches, in map iteration order. Two
            // samples can resolve to the same aligned sequence.
            String seqId = entry.getKey();
            if (seqId.equals(referenceId)) continue; // Skip reference
            
            String alignedSeq = entry.getValue();
            String unalignedSeq = alignedSeq.replace("-", "");
            
            // Check if sequences match (may be truncated)
            if (sequencesMatch(sampleSequence, unalignedSeq)) {
                return alignedSeq;
            }
        }
        
        return null;
    }
    
    /**
     * Check if two sequences match (with tolerance for truncation)
     */
    private boolean sequencesMatch(String seq1, String seq2) {
        // Truncation is accepted in either direction, so a sample read contained in the aligned
        // sequence, or containing it, matches.
        if (seq1.equals(seq2)) return true;
        
        // Check if one contains the other (for truncated sequences)
        if (seq1.contains(seq2) || seq2.contains(seq1)) {
            return true;
        }
        
        // Check similarity for minor differences
        int minLen = Math.min(seq1.length(), seq2.length());
        int maxLen = Math.max(seq1.length(), seq2.length());
        
        if (maxLen == 0) return true;
        
        int matches = 0;
        for (int i = 0; i < minLen; i++) {
            if (seq1.charAt(i) == seq2.charAt(i)) {
                matches++;
            }
        }
        
        // Compares only from the start, column by column, and divides by the longer length, so a
        // shift of one base fails. For example, lengths 100 and 95 with 90 equal positions give
        // 0.9, which passes.
        double similarity = (double) matches / maxLen;
        return similarity >= 0.9; // 90% similarity threshold
    }
    
    /**
     * Analyze variations between reference and Sanger sequence
     */
    private void analyzeVariations(AlignmentAnalysis analysis, String refAligned, String sangerAligned, String sampleId) {
        // Both strings must be the same aligned width so columns line up. Otherwise this sample
        // contributes no variations.
        if (refAligned.length() != sangerAligned.length()) {
            System.err.println("Warning: Alignment length mismatch for sample " + sampleId);
            return;
        }
        
        // A column where both sides are gaps is counted as nothing.
        for (int pos = 0; pos < refAligned.length(); pos++) {
            char refChar = refAligned.charAt(pos);
            char sangerChar = sangerAligned.charAt(pos);
            
            // Detect insertions: reference has gap, Sanger sequence does not have a gap
            if (refChar == '-' && sangerChar != '-') {
                analysis.getInsertions().add(pos);
            }
            // Detect deletions: reference has no gap, Sanger sequence has a gap
            else if (refChar != '-' && sangerChar == '-') {
                analysis.getDeletions().add(pos);
            }
            // Detect substitutions: both have no gap, but bases are different
            else if (refChar != '-' && sangerChar != '-' && refChar != sangerChar) {
                analysis.getSubstitutions().add(pos);
            }
        }
    }
    
    /**
     * Get sample-specific variation summary
     */
    public Map<String, Object> getSampleVariationSummary(AlignmentAnalysis analysis, String sampleId) {
        // Recomputes this sample's variations on their own, because the analysis sets mix all
        // samples. An unknown sample ID yields an empty map with none of the keys.
        Map<String, Object> summary = new HashMap<>();
        
        String sangerAligned = analysis.getAlignedSangerSequences().get(sampleId);
        if (sangerAligned == null) {
            return summary;
        }
        
        String refAligned = analysis.getAlignedReference();
        
        // Sample-specific variations
        List<Integer> insertions = new ArrayList<>();
        List<Integer> deletions = new ArrayList<>();  
        List<Integer> substitutions = new ArrayList<>();
        
        for (int pos = 0; pos < Math.min(refAligned.length(), sangerAligned.length()); pos++) {
            char refChar = refAligned.charAt(pos);
            char sangerChar = sangerAligned.charAt(pos);
            
            if (refChar == '-' && sangerChar != '-') {
                insertions.add(pos);
            } else if (refChar != '-' && sangerChar == '-') {
                deletions.add(pos);
            } else if (refChar != '-' && sangerChar != '-' && refChar != sangerChar) {
                substitutions.add(pos);
            }
        }
        
        // Keys hold position lists in ascending column order. total_variations is their combined
        // size.
        summary.put("insertions", insertions);
        summary.put("deletions", deletions);
        summary.put("substitutions", substitutions);
        summary.put("total_variations", insertions.size() + deletions.size() + substitutions.size());
        
        return summary;
    }
    
    /**
     * Test method to verify the analyzer
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== MultiSequenceAlignmentAnalyzer Test ===");
        
        // Note: In real usage, this would receive AlignmentResult from SequenceAligner
        System.out.println("Use GeneEditVisualizationMain to test this class.");
    }
}
