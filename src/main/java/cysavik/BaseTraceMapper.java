/*
 * Splits a parsed trace file into one segment per called base, pairing the i-th base with the i-th
 * peak position. Each segment reaches halfway to the neighbouring peaks, is clamped to the
 * shortest of the four channels, and gets copies of that slice from all four. Confidence is the
 * called base's highest sample divided by that sample plus the highest sample among the other
 * three channels. createMapping reads the length of every trace, so all four traces must be
 * present as well as the sequence and peaks. printMappingStats summarises a finished mapping.
 */
package cysavik;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps base calls to their corresponding trace data segments
 */
public class BaseTraceMapper {
    
    /**
     * Represents the mapping between a base and its trace segment
     */
    public static class BaseTraceSegment {
        /**
         * The called character as it appears in the sequence; it may be lower case or a non-ACGT
         * symbol.
         */
        private char base;
        /**
         * Zero-based index into the called sequence, which is also the index of this base's peak.
         */
        private int basePosition;      // Position in sequence
        private int peakPosition;      // Peak position in trace
        /**
         * Start and end are inclusive trace indices; see getSegmentLength.
         */
        private int startPosition;     // Start of trace region
        private int endPosition;       // End of trace region
        private int[] traceSegmentA;   // A trace values for this region
        private int[] traceSegmentT;   // T trace values for this region  
        private int[] traceSegmentC;   // C trace values for this region
        private int[] traceSegmentG;   // G trace values for this region
        /**
         * A fraction between the called channel and the strongest other channel, or 0.0 when it
         * cannot be computed.
         */
        private double confidence;     // Base quality/confidence score
        
        public BaseTraceSegment(char base, int basePosition, int peakPosition) {
            this.base = base;
            this.basePosition = basePosition;
            this.peakPosition = peakPosition;
            // Starts at 1.0 and is replaced by createMapping once the trace slices are set.
            this.confidence = 1.0;
        }
        
        // Getters
        public char getBase() { return base; }
        public int getBasePosition() { return basePosition; }
        public int getPeakPosition() { return peakPosition; }
        public int getStartPosition() { return startPosition; }
        public int getEndPosition() { return endPosition; }
        public int[] getTraceSegmentA() { return traceSegmentA; }
        public int[] getTraceSegmentT() { return traceSegmentT; }
        public int[] getTraceSegmentC() { return traceSegmentC; }
        public int[] getTraceSegmentG() { return traceSegmentG; }
        public double getConfidence() { return confidence; }
        
        // Setters
        public void setStartPosition(int startPosition) { this.startPosition = startPosition; }
        public void setEndPosition(int endPosition) { this.endPosition = endPosition; }
        public void setTraceSegmentA(int[] traceSegmentA) { this.traceSegmentA = traceSegmentA; }
        public void setTraceSegmentT(int[] traceSegmentT) { this.traceSegmentT = traceSegmentT; }
        public void setTraceSegmentC(int[] traceSegmentC) { this.traceSegmentC = traceSegmentC; }
        public void setTraceSegmentG(int[] traceSegmentG) { this.traceSegmentG = traceSegmentG; }
        public void setConfidence(double confidence) { this.confidence = confidence; }
        
        /**
         * Get trace segment for the called base
         */
        public int[] getTraceSegmentForBase(char targetBase) {
            // Lower-case calls are accepted; any other symbol, such as N or '-', returns null.
            switch (Character.toUpperCase(targetBase)) {
                case 'A': return traceSegmentA;
                case 'T': return traceSegmentT;
                case 'C': return traceSegmentC;
                case 'G': return traceSegmentG;
                default: return null;
            }
        }
        
        /**
         * Get length of the segment
         */
        public int getSegmentLength() {
            // Both ends are inclusive, so start 106 and end 117 give 12 samples.
            return endPosition - startPosition + 1;
        }
        
        @Override
        public String toString() {
            return String.format("BaseTraceSegment{base=%c, pos=%d, peak=%d, range=[%d-%d], length=%d, conf=%.2f}", 
                               base, basePosition, peakPosition, startPosition, endPosition, 
                               getSegmentLength(), confidence);
        }
    }
    
    /**
     * Create base-trace mapping for AB1 data
     */
    public static List<BaseTraceSegment> createMapping(Ab1Reader.Ab1Data data) {
        if (data.getSequence() == null || data.getPeakPositions() == null) {
            throw new IllegalArgumentException("Sequence and peak positions are required");
        }
        
        String sequence = data.getSequence();
        int[] peakPositions = data.getPeakPositions();
        int[] tracesA = data.getTraceA();
        int[] tracesT = data.getTraceT();
        int[] tracesC = data.getTraceC();
        int[] tracesG = data.getTraceG();
        
        List<BaseTraceSegment> mapping = new ArrayList<>();
        
        // Stops at the shorter of the sequence and the peak array, so extra bases or extra peaks
        // get no segment.
        for (int i = 0; i < Math.min(sequence.length(), peakPositions.length); i++) {
            char base = sequence.charAt(i);
            int peakPos = peakPositions[i];
            
            BaseTraceSegment segment = new BaseTraceSegment(base, i, peakPos);
            
            // Calculate trace region around this peak
            // Use half-distance to neighboring peaks as boundaries
            int startPos, endPos;
            
            if (i == 0) {
                startPos = 0;
            } else {
                // Midpoint with the previous peak, using integer division: peaks at 100 and 112
                // give a start of 106.
                startPos = (peakPositions[i-1] + peakPos) / 2;
            }
            
            // The last segment runs to the final index of the shortest trace rather than to a
            // midpoint.
            if (i == sequence.length() - 1 || i == peakPositions.length - 1) {
                endPos = Math.min(Math.min(tracesA.length, tracesT.length), 
                                Math.min(tracesC.length, tracesG.length)) - 1;
            } else {
                // One before the next midpoint, so segments do not overlap: peaks 112 and 124 end
                // this segment at 117 and the next begins at 118.
                endPos = (peakPos + peakPositions[i+1]) / 2 - 1;
            }
            
            // Bounds checking
            startPos = Math.max(0, startPos);
            // Clamping to the shortest channel keeps every copyOfRange within the same range for
            // all four traces.
            endPos = Math.min(endPos, Math.min(Math.min(tracesA.length, tracesT.length), 
                                             Math.min(tracesC.length, tracesG.length)) - 1);
            
            // Ensure at least one data point
            if (startPos > endPos) {
                endPos = startPos;
            }
            
            segment.setStartPosition(startPos);
            segment.setEndPosition(endPos);
            
            // Extract trace segments
            if (endPos >= startPos) {
                // Copies keep each segment independent of the source arrays, and the end is passed
                // plus one because copyOfRange excludes its upper bound.
                segment.setTraceSegmentA(Arrays.copyOfRange(tracesA, startPos, endPos + 1));
                segment.setTraceSegmentT(Arrays.copyOfRange(tracesT, startPos, endPos + 1));
                segment.setTraceSegmentC(Arrays.copyOfRange(tracesC, startPos, endPos + 1));
                segment.setTraceSegmentG(Arrays.copyOfRange(tracesG, startPos, endPos + 1));
                
                // Calculate confidence based on trace quality
                double confidence = calculateConfidence(segment, base);
                segment.setConfidence(confidence);
            }
            
            mapping.add(segment);
        }
        
        return mapping;
    }
    
    /**
     * Calculate confidence score for a base based on its trace data
     */
    private static double calculateConfidence(BaseTraceSegment segment, char baseCall) {
        // Upper-casing here makes the exclusion tests below match lower-case calls as well.
        baseCall = Character.toUpperCase(baseCall);
        int[] traceForBase = segment.getTraceSegmentForBase(baseCall);
        
        if (traceForBase == null || traceForBase.length == 0) {
            // A call other than A, C, G or T has no channel of its own and scores 0.0.
            return 0.0;
        }
        
        // Calculate signal-to-noise ratio
        int maxSignal = Arrays.stream(traceForBase).max().orElse(0);
        
        // Get signal from other bases
        int maxOther = 0;
        // Only the three channels other than the called base count as competing signal.
        if (baseCall != 'A') maxOther = Math.max(maxOther, 
            Arrays.stream(segment.getTraceSegmentA()).max().orElse(0));
        if (baseCall != 'T') maxOther = Math.max(maxOther, 
            Arrays.stream(segment.getTraceSegmentT()).max().orElse(0));
        if (baseCall != 'C') maxOther = Math.max(maxOther, 
            Arrays.stream(segment.getTraceSegmentC()).max().orElse(0));
        if (baseCall != 'G') maxOther = Math.max(maxOther, 
            Arrays.stream(segment.getTraceSegmentG()).max().orElse(0));
        
        // Calculate confidence as ratio of target signal to total signal
        if (maxSignal + maxOther == 0) {
            return 0.0;
        }
        
        // For example, a called-channel maximum of 800 against a strongest competitor of 200 gives
        // 800 / 1000 = 0.8.
        return (double) maxSignal / (maxSignal + maxOther);
    }
    
    /**
     * Print mapping statistics and sample data
     */
    public static void printMappingStats(List<BaseTraceSegment> mapping) {
        System.out.println("=== Base-Trace Mapping Statistics ===");
        System.out.printf("Total segments: %d%n", mapping.size());
        
        // Count bases
        Map<Character, Integer> baseCounts = new HashMap<>();
        double avgConfidence = 0;
        // An int sum of the segment lengths, divided as a double when printed.
        int avgSegmentLength = 0;
        
        for (BaseTraceSegment segment : mapping) {
            char base = segment.getBase();
            baseCounts.put(base, baseCounts.getOrDefault(base, 0) + 1);
            avgConfidence += segment.getConfidence();
            avgSegmentLength += segment.getSegmentLength();
        }
        
        System.out.println("Base distribution:");
        // HashMap iteration means the base counts print in no fixed order.
        baseCounts.forEach((base, count) -> 
            System.out.printf("  %c: %d (%.1f%%)%n", base, count, 100.0 * count / mapping.size()));
        
        // An empty mapping makes both averages 0 divided by 0, which prints as NaN.
        System.out.printf("Average confidence: %.3f%n", avgConfidence / mapping.size());
        System.out.printf("Average segment length: %.1f%n", (double) avgSegmentLength / mapping.size());
        
        // Show first few segments
        System.out.println("Detailed sample segments:");
        // Shows at most the first ten segments using their toString form.
        for (int i = 0; i < Math.min(10, mapping.size()); i++) {
            BaseTraceSegment seg = mapping.get(i);
            System.out.printf("  %d: %s%n", i, seg);
        }
    }
    
    /**
     * Main method for testing
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== Base-Trace Mapper Test ===");
        
        // A fixed relative path, resolved from the working directory.
        File testFile = new File("demodata/13.P-F.10144028.W01368B01.D08.ab1");
        if (!testFile.exists()) {
            System.err.println("Test file not found: " + testFile.getAbsolutePath());
            return;
        }
        
        Ab1Reader.Ab1Data data = Ab1Reader.readAb1File(testFile);
        System.out.printf("Loaded AB1 data: %s%n", data.getFileName());
        System.out.printf("Sequence length: %d%n", data.getSequence().length());
        System.out.printf("Peak positions: %d%n", data.getPeakPositions().length);
        System.out.printf("Trace lengths: A=%d, T=%d, C=%d, G=%d%n",
                         data.getTraceA().length, data.getTraceT().length, 
                         data.getTraceC().length, data.getTraceG().length);
        
        List<BaseTraceSegment> mapping = BaseTraceMapper.createMapping(data);
        printMappingStats(mapping);
    }
}
