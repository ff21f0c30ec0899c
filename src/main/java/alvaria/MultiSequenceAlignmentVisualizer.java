package alvaria;

import cysavik.Ab1Reader;
import cysavik.AlignmentVisualizer;
import cysavik.BaseTraceMapper;
import cysavik.SangerMappingVisualizer;
import cysavik.SequenceAligner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-Sequence Alignment Visualizer
 * 
 * Displays multi-track visualization that demonstrates alignment:
 * - Each track corresponds to one AB1 file
 * - Tracks are aligned horizontally with gaps causing horizontal movement
 * - Reference sequence as base row
 * - Coordinates following aligned positions
 * - Uses existing AlignmentVisualizer + SangerMappingVisualizer
 */
public class MultiSequenceAlignmentVisualizer {
    
    /**
     * ab1DataList follows the order of ab1Files, minus any file that failed to load, so indexes in
     * the two lists can differ.
     */
    private SequenceAligner.AlignmentResult alignmentResult;
    private List<File> ab1Files;
    private List<Ab1Reader.Ab1Data> ab1DataList;
    
    // Display range
    private int displayStartBase = 0;
    /**
     * Both ends are inclusive alignment columns, so the default shows 31 columns.
     */
    private int displayEndBase = 30;
    
    public MultiSequenceAlignmentVisualizer(SequenceAligner.AlignmentResult alignmentResult, 
                                          List<File> ab1Files) {
        this.alignmentResult = alignmentResult;
        this.ab1Files = ab1Files;
        // Must exist before loadAb1Data runs, since loading appends to it.
        this.ab1DataList = new ArrayList<>();
        loadAb1Data();
    }
    
    /**
     * Load AB1 data for all files
     */
    private void loadAb1Data() {
        // A file that cannot be read is reported and left out rather than stopping the whole load.
        for (File ab1File : ab1Files) {
            try {
                Ab1Reader.Ab1Data data = Ab1Reader.readAb1File(ab1File);
                ab1DataList.add(data);
                System.out.println("Loaded AB1 data: " + ab1File.getName() + 
                    " (sequence length: " + data.getSequence().length() + ")");
            } catch (Exception e) {
                System.err.println("Failed to load AB1 file: " + ab1File.getName() + " - " + e.getMessage());
            }
        }
    }
    
    /**
     * Set display range for visualization
     */
    public void setDisplayRange(int startBase, int endBase) {
        // Not validated. startBase must not exceed any displayed sequence's length or exceed
        // endBase + 1, or the later substring calls throw.
        this.displayStartBase = startBase;
        this.displayEndBase = endBase;
    }
    
    /**
     * Generate multi-track alignment visualization
     */
    public void generateVisualization() throws Exception {
        System.out.println("=== Generating Multi-Sequence Alignment Visualization ===");
        
        // Step 1: Display alignment information
        displayAlignmentInfo();
        
        // Step 2: Generate gap positions for visualization
        List<Integer> gapPositions = detectGapPositions();
        // Gaps are found first because every track needs them to place its break points.
        System.out.println("Gap positions in range [" + displayStartBase + "-" + displayEndBase + "]: " + gapPositions);
        
        // Step 3: Generate individual track visualizations with alignment
        generateIndividualTrackVisualizations(gapPositions);
        
        // Step 4: Generate text alignment view
        generateAlignmentTextView();
        
        System.out.println("\nMulti-sequence alignment visualization completed!");
    }
    
    /**
     * Display alignment information
     */
    private void displayAlignmentInfo() {
        System.out.println("Alignment Info:");
        System.out.println("  Reference ID: " + alignmentResult.getReferenceId());
        System.out.println("  Alignment length: " + alignmentResult.getAlignmentLength());
        System.out.println("  Number of sequences: " + alignmentResult.getSequenceIds().size());
        System.out.println("  Display range: " + displayStartBase + "-" + displayEndBase);
        System.out.println();
    }
    
    /**
     * Detect gap positions in the alignment range
     */
    private List<Integer> detectGapPositions() {
        // Use GapHandler to get precise gap segments
        return new GapHandler(alignmentResult).detectGapsInRange(displayStartBase, displayEndBase);
    }
    
    /**
     * Generate individual track visualizations
     */
    private void generateIndividualTrackVisualizations(List<Integer> gapPositions) throws Exception {
        String referenceId = alignmentResult.getReferenceId();
        String refAligned = alignmentResult.getAlignedSequence(referenceId);
        
        System.out.println("Reference sequence [" + displayStartBase + "-" + displayEndBase + "]:");
        // The end is made exclusive by adding 1 and clipped to the sequence length. For example,
        // range 10–25 prints 16 columns.
        String refDisplay = refAligned.substring(displayStartBase, 
            Math.min(displayEndBase + 1, refAligned.length()));
        System.out.println("  " + refDisplay);
        System.out.println();
        
        // Generate visualization for each sample
        int trackIndex = 1;
        for (Ab1Reader.Ab1Data ab1Data : ab1DataList) {
            // The name is the file name without a lowercase ".ab1" suffix and is matched against
            // alignment IDs by substring.
            String sampleName = extractSampleName(ab1Data.getFileName());
            System.out.println("Generating visualization for sample " + trackIndex + ": " + sampleName);
            
            // Find corresponding aligned sequence
            String sampleAligned = findAlignedSequenceForSample(sampleName);
            if (sampleAligned != null) {
                String alignedDisplay = sampleAligned.substring(displayStartBase, 
                    Math.min(displayEndBase + 1, sampleAligned.length()));
                System.out.println("  Aligned sequence: " + alignedDisplay);
                
                // Create base mapping for this sample
                List mapping = BaseTraceMapper.createMapping(ab1Data);
                
                // Generate individual visualization with gap awareness
                SangerMappingVisualizer visualizer = new SangerMappingVisualizer(
                    mapping, "track" + trackIndex + "_" + sampleName);
                visualizer.setDisplayRange(displayStartBase, displayEndBase);
                visualizer.setEqualWidthMode(true, 40);
                
                // Set gap break points to show alignment-based segmentation
                // Need to convert alignment gap positions to original sequence positions
                List<Integer> originalGapPositions = convertAlignmentGapsToOriginalPositions(
                    gapPositions, sampleAligned);
                // Break points are given in the sample's own ungapped base positions, not
                // alignment columns.
                visualizer.setGapBreakPoints(originalGapPositions);
                visualizer.setGapWidthMultiplier(2);
                
                visualizer.generateVisualization();
                
                // Small delay to allow windows to open sequentially
                Thread.sleep(1000);
                
            } else {
                System.out.println("  Warning: Could not find aligned sequence for sample: " + sampleName);
            }
            // Advances even when no aligned sequence was found, so a track number always equals
            // the sample's place in the loaded list.
            trackIndex++;
            System.out.println();
        }
    }
    
    /**
     * Extract sample name from filename
     */
    private String extractSampleName(String fileName) {
        // Only an exact lowercase ".ab1" is stripped. "x.AB1" keeps its suffix.
        String name = fileName; // remove .ab1
        if (name.endsWith(".ab1")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }
    
    /**
     * Find aligned sequence for a specific sample
     */
    private String findAlignedSequenceForSample(String sampleName) {
        // The matching ID can be the reference ID.
        return alignmentResult.findAlignedSequence(sampleName);
    }
    
    /**
     * Convert gap positions from alignment coordinates to original sequence coordinates
     * This is crucial for SangerMappingVisualizer to correctly show gaps
     */
    private List<Integer> convertAlignmentGapsToOriginalPositions(List<Integer> alignmentGaps, String alignedSequence) {
        // Example: aligned "A-CG" with gap columns [1, 2] gives [1]. Column 1 is skipped because
        // the sample has a gap there, and column 2 holds the sample's second base, index 1.
        List<Integer> originalGaps = new ArrayList<>();
        int originalPos = 0;
        
        for (int alignPos = 0; alignPos < alignedSequence.length(); alignPos++) {
            char c = alignedSequence.charAt(alignPos);
            
            // If this alignment position is a gap column and the sample has a base there
            if (alignmentGaps.contains(alignPos) && c != '-') {
                originalGaps.add(originalPos);
            }
            
            // Move original position forward (only for non-gap bases)
            if (c != '-') {
                originalPos++;
            }
        }
        
        return originalGaps;
    }
    
    /**
     * Generate text view of alignment
     */
    private void generateAlignmentTextView() throws Exception {
        System.out.println("=== Alignment Text View ===");
        
        // Configure AlignmentVisualizer (GUI window is not shown)
        AlignmentVisualizer visualizer = new AlignmentVisualizer(alignmentResult);
        visualizer.setBasesPerLine(60);
        visualizer.setShowSequenceIds(true);
        visualizer.setColorBases(false); // no colors for better compatibility
        
        System.out.println("Text visualization would be generated using AlignmentVisualizer");
        System.out.println("(GUI visualization skipped to avoid display issues)");
        
        // Display summary information
        System.out.println("\nAlignment segment [" + displayStartBase + "-" + displayEndBase + "]:");
        // Every aligned sequence is printed, the reference included, with its ID left-justified to
        // 20 characters.
        for (String seqId : alignmentResult.getSequenceIds()) {
            String aligned = alignmentResult.getAlignedSequence(seqId);
            
            // Show displayed segment
            String segment = aligned.substring(displayStartBase, 
                Math.min(displayEndBase + 1, aligned.length()));
            System.out.printf("%-20s: %s\n", seqId, segment);
        }
    }
    
    /**
     * Test the multi-sequence alignment visualizer
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== Multi-Sequence Alignment Visualizer Test ===");
        
        // Step 1: Create alignment using SequenceAligner
        File referenceFile = new File("demodata/ref.fa");
        SequenceAligner aligner = new SequenceAligner(referenceFile);
        
        List<File> ab1Files = Arrays.asList(
            new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
            new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
            new File("demodata/5.P-F.10144020.W01368A05.C12.ab1")
        );
        
        aligner.addAb1Files(ab1Files);
        SequenceAligner.AlignmentResult alignmentResult = aligner.performAlignment();
        
        // Step 2: Create visualizer and generate visualization
        MultiSequenceAlignmentVisualizer visualizer = new MultiSequenceAlignmentVisualizer(
            alignmentResult, ab1Files);
        // Prints alignment columns 10 through 25 inclusive.
        visualizer.setDisplayRange(10, 25); // test range
        visualizer.generateVisualization();
        
        // Clean up
        aligner.cleanup();
        
        System.out.println("\nTest completed!");
    }
}
