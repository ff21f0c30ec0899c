package cysavik;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Visualizes multiple sequence alignments using GarteRo
 * Creates color-coded, formatted alignment display
 */
public class AlignmentVisualizer {
    
    /**
     * The sequences, their order and the reference all come from this result; it is read on every
     * createVisualization call.
     */
    private SequenceAligner.AlignmentResult alignmentResult;
    private Font sequenceFont;
    private int basesPerLine;
    private double baseWidth;
    private double baseHeight;
    private boolean colorBases;
    private boolean showSequenceIds;
    
    /**
     * Create a visualizer for the given alignment result
     */
    public AlignmentVisualizer(SequenceAligner.AlignmentResult alignmentResult) {
        this.alignmentResult = alignmentResult;
        this.sequenceFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        this.basesPerLine = 80;                      // 默认每行碱基数
        this.baseWidth = 10.0;                       // 默认碱基宽度
        this.baseHeight = 15.0;                      // 默认碱基高度
        this.colorBases = true;                      // 默认启用碱基颜色
        this.showSequenceIds = true;                 // 默认显示序列ID
    }
    
    /**
     * Set the font used for sequence display
     */
    public void setSequenceFont(Font font) {
        this.sequenceFont = font;
    }
    
    /**
     * Set number of bases per line
     */
    public void setBasesPerLine(int basesPerLine) {
        // Must be positive. Zero makes the line-count division throw ArithmeticException.
        this.basesPerLine = basesPerLine;
    }
    
    /**
     * Set base width and height in pixels
     */
    public void setBaseSize(double width, double height) {
        this.baseWidth = width;
        this.baseHeight = height;
    }
    
    /**
     * Enable or disable base coloring
     */
    public void setColorBases(boolean colorBases) {
        this.colorBases = colorBases;
    }
    
    /**
     * Enable or disable sequence IDs display
     */
    public void setShowSequenceIds(boolean showSequenceIds) {
        this.showSequenceIds = showSequenceIds;
    }
    
    /**
     * Create GarteRo visualization of the alignment
     */
    public JIGSubPanel createVisualization() {
        Map<String, String> alignedSequences = alignmentResult.getAlignedSequences();
        int alignmentLength = alignmentResult.getAlignmentLength();
        // Height is sized from the map's entry count, while rows are drawn per getSequenceIds().
        // Both must describe the same sequences.
        int numSequences = alignedSequences.size();
        
        // Calculate panel dimensions
        int numLines = (alignmentLength + basesPerLine - 1) / basesPerLine;
        // 200 units are reserved for sequence IDs.
        double leftMargin = showSequenceIds ? 200 : 0;
        double panelWidth = leftMargin + basesPerLine * baseWidth;
        // Each block holds numSequences rows plus a 20-unit gap. For example, 3 sequences of
        // height 15 and 200 columns at 60 per line give 4 * (45 + 20) = 260.
        double panelHeight = numLines * (numSequences * baseHeight + 20);
        
        // Create panel
        JIGSubPanel panel = new JIGSubPanel();
        panel.setComponentType(JIGConstants.ComponentType.Panel);
        panel.setPoints(new Point2D[]{
            new Point2D.Double(50, 50),              // 左下角
            new Point2D.Double(50 + panelWidth, 50 + panelHeight)  // 右上角
        });
        
        // Set panel scalars
        Scalar xScalar = new Scalar(0, panelWidth, 0, panelWidth);
        // Offset 0 is the top row, at the panel's top edge, as rows and blocks are laid out
        // downward.
        Scalar yScalar = new Scalar(0, panelHeight, 50, 50 + panelHeight);
        panel.setPanelScalarX(xScalar);
        panel.setPanelScalarY(yScalar);
        
        // Create color map for nucleotides
        HashMap<Character, Color> nucleotideColors = createNucleotideColorMap();
        
        // Draw alignment in lines
        double currentYOffset = 0;
        for (int lineStart = 0, lineIndex = 0; lineStart < alignmentLength; 
             lineStart += basesPerLine, lineIndex++) {
            
            int lineEnd = Math.min(lineStart + basesPerLine, alignmentLength);
            if (lineIndex > 0) {
                // This matches the +20 per block counted in panelHeight.
                currentYOffset += 20; // Space between blocks
            }
            
            // Draw each sequence in this line
            for (String seqId : alignmentResult.getSequenceIds()) {
                // Every ID must be a key whose sequence spans alignmentLength; otherwise charAt
                // fails.
                String sequence = alignedSequences.get(seqId);
                double yPos = currentYOffset;
                
                // Draw sequence ID if enabled
                if (showSequenceIds) {
                    JIGElement seqIdElement = new JIGElement();
                    seqIdElement.setElementType(JIGConstants.ElementType.Text);
                    seqIdElement.setText(seqId);
                    seqIdElement.setPoints(new Point2D[]{
                        new Point2D.Double(5, yPos)
                    });
                    seqIdElement.setDrawColor(Color.BLACK);
                    seqIdElement.setFont(sequenceFont);
                    seqIdElement.setRelativePosArr(new Float[]{0f, 0.5f});
                    panel.addElement(seqIdElement);
                }
                
                // Draw each base in this sequence for this line
                String referenceId = alignmentResult.getReferenceId();
                boolean isReference = seqId.equals(referenceId);
                
                for (int i = lineStart; i < lineEnd; i++) {
                    char currentBase = sequence.charAt(i);
                    // Without a reference, or on the reference row, refBase stays ' '. Every real
                    // base then differs from it, so a rectangle is always drawn.
                    char refBase = ' ';
                    
                    // Get reference base for comparison if needed
                    if (!isReference && referenceId != null) {
                        // The reference sequence must be at least as long as the current line end.
                        String refSeq = alignedSequences.get(referenceId);
                        refBase = refSeq.charAt(i);
                    }
                    
                    double xPos = leftMargin + (i - lineStart) * baseWidth;
                    
                    // 启用颜色或与参考不同时绘制背景矩形
                    if (colorBases || currentBase != refBase) {
                        // Create background rectangle for the base
                        JIGElement rect = new JIGElement();
                        rect.setElementType(JIGConstants.ElementType.Rectangle);
                        // The rectangle is centred vertically on yPos, spanning baseHeight/2 above
                        // and below.
                        rect.setPoints(new Point2D[]{
                            new Point2D.Double(xPos, yPos - baseHeight/2),
                            new Point2D.Double(xPos + baseWidth, yPos + baseHeight/2)
                        });
                        
                        // Set background color
                        Color bgColor = getBaseColor(currentBase, refBase, isReference, nucleotideColors);
                        // A null fill leaves only the grey outline. This happens for bases
                        // matching the reference, or reference characters missing from the colour
                        // map.
                        if (bgColor != null) {
                            rect.setFillColor(bgColor);
                        }
                        
                        rect.setDrawColor(Color.LIGHT_GRAY);
                        panel.addElement(rect);
                    }
                    
                    // Always create text element for the base (必须始终显示碱基文本)
                    JIGElement textElement = new JIGElement();
                    textElement.setElementType(JIGConstants.ElementType.Text);
                    textElement.setText(String.valueOf(currentBase));
                    textElement.setPoints(new Point2D[]{
                        new Point2D.Double(xPos + baseWidth/2, yPos)
                    });
                    textElement.setDrawColor(getTextColor(currentBase, refBase, isReference));
                    textElement.setFont(sequenceFont);
                    textElement.setRelativePosArr(new Float[]{-0.5f, 0.5f});
                    panel.addElement(textElement);
                }
                
                // Move down to the next sequence row
                currentYOffset += baseHeight;
            }
        }
        
        return panel;
    }
    
    /**
     * Create color mapping for nucleotides
     */
    private HashMap<Character, Color> createNucleotideColorMap() {
        HashMap<Character, Color> colorMap = new HashMap<>();
        colorMap.put('A', new Color(16, 209, 0));    // Green
        colorMap.put('T', new Color(251, 10, 13));   // Red
        colorMap.put('C', new Color(9, 105, 162));   // Blue
        colorMap.put('G', new Color(255, 140, 0));   // Orange
        colorMap.put('-', new Color(240, 240, 240)); // Light gray for gaps
        colorMap.put('N', new Color(200, 200, 200)); // Gray for unknown
        return colorMap;
    }
    
    /**
     * Get background color for a base in the alignment
     */
    private Color getBaseColor(char currentBase, char refBase, boolean isReference, 
                              HashMap<Character, Color> nucleotideColors) {
        // With no reference, refBase is ' ', so every non-gap base is shaded as a mismatch and '-'
        // as an indel.
        if (isReference) {
            // Reference sequence: use standard nucleotide colors
            return colorBases ? nucleotideColors.get(currentBase) : new Color(245, 245, 245);
        } else {
            // Compare to reference
            if (currentBase == refBase) {
                return null; // No background color for matching bases
            } else if (currentBase == '-' || refBase == '-') {
                return new Color(255, 200, 200); // Light red for indels
            } else {
                return new Color(255, 255, 150); // Light yellow for mismatches
            }
        }
    }
    
    /**
     * Get text color for a base in the alignment
     */
    private Color getTextColor(char currentBase, char refBase, boolean isReference) {
        // Only matching non-reference bases are dimmed.
        if (isReference) {
            return Color.BLACK;
        } else if (currentBase == refBase) {
            return Color.DARK_GRAY; // Dim text for matching bases
        } else {
            return Color.BLACK; // Black text for differences
        }
    }
    
    /**
     * Main method for testing the visualization
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== Testing Alignment Visualization ===");
        
        // Create aligner and perform alignment
        SequenceAligner aligner = new SequenceAligner(new File("demodata/ref.fa"));
        List<File> ab1Files = Arrays.asList(
            new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
            new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
            new File("demodata/5.P-F.10144020.W01368A05.C12.ab1")
        );
        aligner.addAb1Files(ab1Files);
        
        SequenceAligner.AlignmentResult result = aligner.performAlignment();
        
        // Create visualizer
        AlignmentVisualizer visualizer = new AlignmentVisualizer(result);
        visualizer.setBasesPerLine(60);
        
        // Create visualization panel
        JIGSubPanel panel = visualizer.createVisualization();
        
        System.out.println("Alignment visualization created successfully!");
        System.out.println("Panel bounds: " + Arrays.toString(panel.getPoints()));
        System.out.println("Number of elements: " + panel.getElementList().size());
        
        aligner.cleanup();
    }
}
