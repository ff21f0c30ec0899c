/*
 * Compares each sample's aligned sequence with the aligned reference to produce per-column
 * insertion, deletion and substitution events, then turns those events into horizontal shifts for
 * drawing traces. Calls are meant to run in order: extractInDelEvents, then
 * calculateCoordinateAdjustments on its events, then adjustTraceCoordinates for trace points and
 * createInDelMarkers for labels, both of which take the resulting CoordinateAdjustment. baseWidth
 * and insertionSpaceFactor are the only handler state. They size the space reserved per inserted
 * base and convert trace x values into position indexes, so they should be set before adjustments
 * are computed and kept unchanged while points are adjusted.
 */
package alvaria;

import cysavik.Ab1Reader;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles processing of insertion/deletion events and coordinate adjustments
 * for proper alignment of trace data
 */
public class InDelHandler {
    
    // Configuration
    private double baseWidth = 50.0;  // Base width in trace view coordinates
    /**
     * The space reserved per inserted base is baseWidth × insertionSpaceFactor, which is 50 × 1.2
     * = 60 with the defaults; baseWidth also divides trace x values in adjustTraceCoordinates.
     */
    private double insertionSpaceFactor = 1.2;  // Additional space for insertions
    
    /**
     * Represents an insertion/deletion event
     */
    public static class InDelEvent {
        /**
         * SUBSTITUTION events add no space in calculateCoordinateAdjustments, but they still
         * create a shift entry at their reference position.
         */
        public enum Type { INSERTION, DELETION, SUBSTITUTION }
        
        private Type type;
        private int alignmentPosition;
        /**
         * This is -1 for insertions created by extractSampleInDels, because an inserted column has
         * no reference base; otherwise it is the value the analysis reports for that column.
         */
        private int referencePosition;
        private String sampleId;
        private char referenceBase;
        private char sampleBase;
        /**
         * Stays -1 when no trace data exists, for every deletion, and when
         * findCorrespondingPeakPosition cannot map the column.
         */
        private int peakPosition;  // Corresponding position in .ab1 trace
        /**
         * Starts at 1.0, and only setConfidence changes it.
         */
        private double confidence;
        
        public InDelEvent(Type type, int alignmentPos, int refPos, String sampleId) {
            this.type = type;
            this.alignmentPosition = alignmentPos;
            this.referencePosition = refPos;
            this.sampleId = sampleId;
            this.confidence = 1.0;
            this.peakPosition = -1;
        }
        
        // Getters
        public Type getType() { return type; }
        public int getAlignmentPosition() { return alignmentPosition; }
        public int getReferencePosition() { return referencePosition; }
        public String getSampleId() { return sampleId; }
        public char getReferenceBase() { return referenceBase; }
        public char getSampleBase() { return sampleBase; }
        public int getPeakPosition() { return peakPosition; }
        public double getConfidence() { return confidence; }
        
        // Setters
        public void setReferenceBase(char base) { this.referenceBase = base; }
        public void setSampleBase(char base) { this.sampleBase = base; }
        public void setPeakPosition(int pos) { this.peakPosition = pos; }
        public void setConfidence(double conf) { this.confidence = conf; }
        
        @Override
        public String toString() {
            return String.format("%s at align=%d, ref=%d, sample=%s, %c->%c", 
                type, alignmentPosition, referencePosition, sampleId, 
                referenceBase, sampleBase);
        }
    }
    
    /**
     * Represents coordinate adjustments for trace visualization
     */
    public static class CoordinateAdjustment {
        /**
         * Keyed by reference position. Each value is the total insertion space accumulated at and
         * before that position, written by calculateCoordinateAdjustments through the live map
         * that getPositionShifts returns.
         */
        private Map<Integer, Double> positionShifts;  // referencePos -> shift amount
        /**
         * Holds the space added at one position only, not a running total.
         */
        private Map<Integer, Double> insertionSpaces; // referencePos -> extra space
        private double totalInsertionSpace;
        
        public CoordinateAdjustment() {
            this.positionShifts = new HashMap<>();
            this.insertionSpaces = new HashMap<>();
            this.totalInsertionSpace = 0.0;
        }
        
        // Getters
        public Map<Integer, Double> getPositionShifts() { return positionShifts; }
        public Map<Integer, Double> getInsertionSpaces() { return insertionSpaces; }
        public double getTotalInsertionSpace() { return totalInsertionSpace; }
        
        /**
         * put replaces any earlier value for the same position, but the total still adds the new
         * amount, so each position should be added only once; calculateCoordinateAdjustments does
         * this because it visits each key once.
         */
        public void addInsertionSpace(int refPosition, double space) {
            insertionSpaces.put(refPosition, space);
            totalInsertionSpace += space;
        }
        
        /**
         * A position without an entry gets no shift. With a shift of 120.0 stored at position 3,
         * position 3 returns 123.0.
         */
        public double getAdjustedPosition(int referencePos) {
            return referencePos + positionShifts.getOrDefault(referencePos, 0.0);
        }
    }
    
    public InDelHandler() {}
    
    /**
     * Extracts InDel events from alignment analysis
     */
    public List<InDelEvent> extractInDelEvents(MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis) {
        List<InDelEvent> events = new ArrayList<>();
        
        String alignedRef = analysis.getAlignedReference();
        Map<String, String> alignedSeqs = analysis.getAlignedSangerSequences();
        
        // Process each sample
        for (Map.Entry<String, String> entry : alignedSeqs.entrySet()) {
            // Samples are visited in the map's iteration order. List.sort is stable, so after the
            // final sort, events in the same column stay in that sample order.
            String sampleId = entry.getKey();
            String alignedSeq = entry.getValue();
            
            // When the sample data has no entry for a sample, the trace is null and that sample's
            // events keep a peak position of -1.
            events.addAll(extractSampleInDels(alignedRef, alignedSeq, sampleId, analysis, 
                                            analysis.getSampleData().get(sampleId)));
        }
        
        // Sort by alignment position
        events.sort(Comparator.comparingInt(InDelEvent::getAlignmentPosition));
        
        System.out.printf("Extracted %d InDel events%n", events.size());
        return events;
    }
    
    /**
     * Extracts InDel events for a single sample
     */
    private List<InDelEvent> extractSampleInDels(String alignedRef, String alignedSeq, 
                                               String sampleId, 
                                               MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis,
                                               Ab1Reader.Ab1Data traceData) {
        List<InDelEvent> events = new ArrayList<>();
        
        // The aligned sample must be at least as long as the aligned reference, because both
        // strings are indexed by the same column.
        for (int i = 0; i < alignedRef.length(); i++) {
            char refChar = alignedRef.charAt(i);
            char seqChar = alignedSeq.charAt(i);
            
            InDelEvent event = null;
            
            // A column where both strings have '-', or both have the same character, produces no
            // event. Characters are compared raw, so 'a' against 'A' counts as a substitution.
            if (refChar == '-' && seqChar != '-') {
                // Insertion: gap in reference, base in sequence
                event = new InDelEvent(InDelEvent.Type.INSERTION, i, -1, sampleId);
                event.setReferenceBase('-');
                event.setSampleBase(seqChar);
                
            } else if (refChar != '-' && seqChar == '-') {
                // Deletion: base in reference, gap in sequence
                int refPos = analysis.getReferencePosition(i);
                event = new InDelEvent(InDelEvent.Type.DELETION, i, refPos, sampleId);
                event.setReferenceBase(refChar);
                event.setSampleBase('-');
                
            } else if (refChar != '-' && seqChar != '-' && refChar != seqChar) {
                // Substitution: different bases in reference and sequence
                int refPos = analysis.getReferencePosition(i);
                event = new InDelEvent(InDelEvent.Type.SUBSTITUTION, i, refPos, sampleId);
                event.setReferenceBase(refChar);
                event.setSampleBase(seqChar);
            }
            
            if (event != null) {
                // Map to trace coordinates if possible
                if (traceData != null && event.getType() != InDelEvent.Type.DELETION) {
                    // Deletions are skipped because the sample has no base, and so no peak, in
                    // that column; insertions and substitutions look up the trace peak of the
                    // sample's base here.
                    event.setPeakPosition(findCorrespondingPeakPosition(i, alignedSeq, traceData));
                }
                
                events.add(event);
            }
        }
        
        return events;
    }
    
    /**
     * Maps alignment position to trace data peak position
     */
    private int findCorrespondingPeakPosition(int alignPos, String alignedSeq, 
                                            Ab1Reader.Ab1Data traceData) {
        // Converts the alignment column into an index into the ungapped sample by counting the
        // non-gap characters before it, then reads that index from the trace's peak positions. For
        // "A-CG" at column 2, one base precedes C, so the peak at index 1 is returned. A gap
        // column, a column past the string, or an index beyond the peak array gives -1.
        int sequencePosition = 0;
        
        // Count non-gap characters up to alignPos
        for (int i = 0; i <= alignPos && i < alignedSeq.length(); i++) {
            if (alignedSeq.charAt(i) != '-') {
                if (i == alignPos && sequencePosition < traceData.getPeakPositions().length) {
                    return traceData.getPeakPositions()[sequencePosition];
                }
                sequencePosition++;
            }
        }
        
        return -1;  // Position not found
    }
    
    /**
     * Calculates coordinate adjustments for trace alignment
     */
    public CoordinateAdjustment calculateCoordinateAdjustments(List<InDelEvent> events,
                                                             MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis) {
        CoordinateAdjustment adjustment = new CoordinateAdjustment();
        
        // Group events by reference position
        Map<Integer, List<InDelEvent>> eventsByRefPos = new TreeMap<>();
        
        // Events with a non-negative reference position are grouped under it, so deletions and
        // substitutions from every sample at one reference base share a group.
        for (InDelEvent event : events) {
            int refPos = event.getReferencePosition();
            if (refPos >= 0) {
                eventsByRefPos.computeIfAbsent(refPos, k -> new ArrayList<>()).add(event);
            } else if (event.getType() == InDelEvent.Type.INSERTION) {
                // Find previous reference position for insertions
                int prevRefPos = findPreviousReferencePosition(event.getAlignmentPosition(), analysis);
                if (prevRefPos >= 0) {
                    eventsByRefPos.computeIfAbsent(prevRefPos, k -> new ArrayList<>()).add(event);
                }
            }
        }
        
        // Calculate shifts
        double cumulativeShift = 0.0;
        
        // TreeMap iterates in ascending reference position, and the running cumulativeShift
        // depends on that order: each stored shift includes the insertions at its own position and
        // at all earlier positions.
        for (Map.Entry<Integer, List<InDelEvent>> entry : eventsByRefPos.entrySet()) {
            int refPos = entry.getKey();
            List<InDelEvent> posEvents = entry.getValue();
            
            // Count insertions at this position
            int insertionCount = (int) posEvents.stream()
                    .filter(e -> e.getType() == InDelEvent.Type.INSERTION)
                    .count();
            
            // Every insertion event counts, across samples and across consecutive inserted
            // columns. With the defaults, two insertions anchored at position 3 reserve 2 × 50 ×
            // 1.2 = 120, and every keyed position from 3 onward carries at least 120.
            if (insertionCount > 0) {
                // Add space for insertions
                double insertionSpace = insertionCount * baseWidth * insertionSpaceFactor;
                // A position with only deletions or substitutions skips this branch, but it still
                // gets an entry below that holds the shift carried so far.
                adjustment.addInsertionSpace(refPos, insertionSpace);
                cumulativeShift += insertionSpace;
            }
            
            // Set cumulative shift for this position
            adjustment.getPositionShifts().put(refPos, cumulativeShift);
        }
        
        System.out.printf("Calculated coordinate adjustments: %d positions, total shift: %.1f%n",
                         adjustment.getPositionShifts().size(), cumulativeShift);
        
        return adjustment;
    }
    
    /**
     * Finds the most recent reference position before given alignment position
     */
    private int findPreviousReferencePosition(int alignPos, 
                                            MultiSequenceAlignmentAnalyzer.AlignmentAnalysis analysis) {
        // Scans leftward from the column before alignPos and returns the first reference position
        // the analysis reports as non-negative.
        for (int i = alignPos - 1; i >= 0; i--) {
            int refPos = analysis.getReferencePosition(i);
            if (refPos >= 0) {
                return refPos;
            }
        }
        // Also reached when alignPos is 0 or negative, because the loop then does not run.
        return 0;  // Default to start
    }
    
    /**
     * Adjusts trace coordinates based on InDel events
     */
    public List<Point2D.Double> adjustTraceCoordinates(List<Point2D.Double> originalPoints,
                                                      CoordinateAdjustment adjustment,
                                                      int alignmentOffset) {
        List<Point2D.Double> adjustedPoints = new ArrayList<>();
        
        for (Point2D.Double point : originalPoints) {
            double originalX = point.getX();
            // Dividing the trace x by baseWidth and adding alignmentOffset gives a position index
            // that can be compared with the shift keys. With offset 10, x 175 and baseWidth 50,
            // baseX is 13.5.
            double baseX = alignmentOffset + (originalX / baseWidth);
            
            // Calculate adjusted X position
            double adjustedX = originalX;
            
            // Find the cumulative shift of the nearest preceding position
            int bestShiftPos = Integer.MIN_VALUE;
            // Uses the shift stored at the largest key not above baseX, found by a linear scan of
            // all entries for each point, so the cost grows with points times positions. With keys
            // 3→120, 12→120 and 20→180, baseX 13.5 selects key 12 and x 175 becomes 295. A baseX
            // below every key leaves x unchanged.
            double applicableShift = 0.0;
            for (Map.Entry<Integer, Double> shiftEntry : adjustment.getPositionShifts().entrySet()) {
                int shiftPos = shiftEntry.getKey();
                double shift = shiftEntry.getValue();
                
                if (baseX >= shiftPos && shiftPos > bestShiftPos) {
                    bestShiftPos = shiftPos;
                    applicableShift = shift;
                }
            }
            adjustedX += applicableShift;
            
            // y is kept, and a new point is built each time, so the points in the input list are
            // not modified.
            adjustedPoints.add(new Point2D.Double(adjustedX, point.getY()));
        }
        
        return adjustedPoints;
    }
    
    /**
     * Creates InDel markers for visualization
     */
    public Map<String, Object> createInDelMarkers(List<InDelEvent> events, 
                                                CoordinateAdjustment adjustment) {
        // The returned map always has the keys insertions, deletions and substitutions, each a
        // list of per-event maps. Bases are stored as boxed characters, and position is the raw
        // reference position, which is -1 for insertions from extractSampleInDels.
        Map<String, Object> markers = new HashMap<>();
        
        List<Map<String, Object>> insertionMarkers = new ArrayList<>();
        List<Map<String, Object>> deletionMarkers = new ArrayList<>();
        List<Map<String, Object>> substitutionMarkers = new ArrayList<>();
        
        for (InDelEvent event : events) {
            Map<String, Object> marker = new HashMap<>();
            marker.put("type", event.getType().toString());
            marker.put("position", event.getReferencePosition());
            marker.put("sampleId", event.getSampleId());
            marker.put("refBase", event.getReferenceBase());
            marker.put("sampleBase", event.getSampleBase());
            
            // adjustedPosition is added only when a reference position exists, so those insertions
            // carry no adjusted value.
            if (event.getReferencePosition() >= 0) {
                marker.put("adjustedPosition", adjustment.getAdjustedPosition(event.getReferencePosition()));
            }
            
            switch (event.getType()) {
                case INSERTION:
                    insertionMarkers.add(marker);
                    break;
                case DELETION:
                    deletionMarkers.add(marker);
                    break;
                case SUBSTITUTION:
                    substitutionMarkers.add(marker);
                    break;
            }
        }
        
        markers.put("insertions", insertionMarkers);
        markers.put("deletions", deletionMarkers);
        markers.put("substitutions", substitutionMarkers);
        
        return markers;
    }
    
    /**
     * Sets the base width for coordinate calculations
     */
    public void setBaseWidth(double baseWidth) {
        // Affects both the insertion space computed afterwards and the x-to-position conversion in
        // adjustTraceCoordinates; a value of 0 makes that division yield infinity or NaN.
        this.baseWidth = baseWidth;
    }
    
    /**
     * Sets the space factor for insertions
     */
    public void setInsertionSpaceFactor(double factor) {
        // Only calculateCoordinateAdjustments reads this, so it must be set before that call to
        // have any effect.
        this.insertionSpaceFactor = factor;
    }
    
    // ==================== Testing Methods ====================
    
    public static void main(String[] args) {
        // Builds three events directly with the constructor and prints them, without any alignment
        // analysis; their bases are never set, so they print as the default char value.
        System.out.println("=== InDelHandler Test ===");
        
        // Create test data
        InDelHandler indelHandler = new InDelHandler();
        
        // Mock InDel events for testing
        List<InDelEvent> testEvents = Arrays.asList(
            new InDelEvent(InDelEvent.Type.INSERTION, 5, -1, "sample1"),
            new InDelEvent(InDelEvent.Type.DELETION, 10, 8, "sample1"),
            new InDelEvent(InDelEvent.Type.SUBSTITUTION, 15, 12, "sample1")
        );
        
        System.out.printf("Test events: %d%n", testEvents.size());
        
        for (InDelEvent event : testEvents) {
            System.out.println("  " + event);
        }
        
        System.out.println("InDelHandler test completed.");
    }
}
