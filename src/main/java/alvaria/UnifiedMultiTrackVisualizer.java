/*
 * Draws a Sanger sequencing alignment as one vector panel. A row of coloured reference boxes sits
 * at the top, and below it one track per loaded AB1 read shows its four channel waveforms on the
 * alignment's column grid. The constructor takes an alignment result and parses the AB1 files.
 * generateVisualization may widen the range to the whole alignment and resize the layout, then
 * createUnifiedPanel stacks the tracks from top to bottom. For each sample, drawing maps residue
 * index to alignment column, residue to peak sample, and trace sample to x position. The range,
 * column width, track height, colour and font fields are shared by every drawing method and must
 * be set before generation. The GUI entry points instead take file paths, run a new
 * SequenceAligner, copy their settings into a fresh instance and return that instance's panel.
 */
package alvaria;

import cysavik.Ab1Reader;
import cysavik.BaseTraceMapper;
import cysavik.BaseTraceMapper.BaseTraceSegment;
import cysavik.SequenceAligner;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gartero.OtherTools.JIGUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Unified multi-track sequencing visualizer
 * Display all sequencing traces in one panel
 * Reference sequence at top, multiple sequencing tracks below
 * Traces show complete segmented waveforms rather than simple vertical lines
 */
public class UnifiedMultiTrackVisualizer {

    // Data from other modules
    private SequenceAligner.AlignmentResult alignmentResult;
    /**
     * Files handed to the constructor. Loading walks them in this order, so tracks follow it,
     * except for any file whose read throws.
     */
    private List<File> ab1Files;
    /**
     * Parsed data for each file that loaded, so it is shorter than ab1Files when a read fails. Its
     * size sets the number of sample tracks, and adjustCanvasForGlobalDisplay also reads it when
     * budgeting height.
     */
    private List<Ab1Reader.Ab1Data> ab1DataList;
    
    // 局部显示范围设置
    private int displayStartBase = 100;  // 默认显示开始碱基位置
    /**
     * The display range is an inclusive pair of 0-based alignment columns. The defaults 100 to 125
     * give 26 columns. generateVisualization overwrites both values when global mode is set.
     */
    private int displayEndBase = 125;    // 默认显示结束碱基位置
    
    // Canvas and layout parameters
    private double canvasWidth = 1400;
    /**
     * Recomputed by adjustCanvasForGlobalDisplay for global views. createUnifiedPanel sizes the
     * actual panel from its own copy of the same stacking formula.
     */
    private double canvasHeight = 1000;
    private double referenceTrackHeight = 60;   // 参考序列track高度
    /**
     * Track height also sets the vertical scale of every waveform. The 10 px margins at top and
     * bottom leave height minus 20 for the full intensity range, so 200 px gives 180 px from zero
     * up to the read's maximum.
     */
    private double sampleTrackHeight = 200;     // 每个样品track默认高度200px
    private double trackSpacing = 20;           // track间距
    /**
     * Horizontal pixels per alignment column. The reference boxes, gap boxes, waveforms, peak
     * markers and letters all use it. In global mode without GUI paths, it is replaced by a value
     * derived from the alignment length.
     */
    private double baseWidth = 50;              // High enough to show base details 
    
    // Color settings for different bases (user specified colors)
    private Color colorA = new Color(0, 102, 255);    // 蓝色 #0066ff for A
    /**
     * Channel colours are read only through getBaseColor. setReferenceSequenceColors and
     * setColorsForGUI replace all four at once.
     */
    private Color colorT = new Color(255, 153, 51);   // 橙色 #ff9933 for T
    private Color colorG = new Color(51, 204, 51);    // 绿色 #33cc33 for G
    private Color colorC = new Color(255, 51, 0);     // 红色 #ff3300 for C
    
    // Display mode
    private boolean globalDisplayMode = false;   // 控制是否显示整个alignment
    
    // GUI配置参数
    private String guiReferenceFilePath;         // GUI设置的参考文件路径
    /**
     * If either GUI path is non-null, adjustCanvasForGlobalDisplay takes the branch that keeps the
     * user's baseWidth and sampleTrackHeight instead of deriving them.
     */
    private List<String> guiAb1FilePaths;        // GUI设置的AB1文件路径
    /**
     * Assigned only at the end of generateVisualization on this same instance, and read by
     * exportSVG. The GUI generate methods draw on a separate instance and return its panel, so
     * their output never lands here.
     */
    private JIGSubPanel lastGeneratedPanel;      // 存储最后生成的面板，用于导出
    
    // GUI外观参数
    private int guiBaseFontSize = 14;            // GUI设置的字体大小
    /**
     * Display flags set by the GUI setters or by applyGUIParameters. The GUI generate methods pass
     * them into the instance they build.
     */
    private boolean guiShowTopBases = false;     // GUI设置：是否显示顶部碱基 (TraceViewer style)
    private boolean guiShowBottomBases = true;   // GUI设置：是否显示底部碱基 (突出显示FASTA序列)
    private boolean guiShowLegend = false;       // GUI设置：是否显示图例 (TraceViewer style)
    private boolean guiShowAxes = true;          // GUI设置：是否显示坐标轴 (TraceViewer style)
    private boolean guiShowRuler = true;         // GUI设置：是否显示标尺 (TraceViewer style)
    private boolean guiShowGaps = true;          // GUI设置：是否显示Gap

    // Peak位置数据结构
    private static class PeakInfo {
        /**
         * Ties one base to three coordinate systems: its alignment column, its index in the
         * un-gapped sample sequence, and its sample index in the trace arrays. Lists of these are
         * scanned linearly by findPeakInfoForAlignPos, buildTraceToAlignmentMap and
         * calculateAccurateXCoordinate.
         */
        int alignPos;       // 对齐序列中的位置
        int originalPos;    // 原始序列中的位置  
        int peakPos;        // AB1文件中的Peak位置
        
        PeakInfo(int alignPos, int originalPos, int peakPos) {
            this.alignPos = alignPos;
            this.originalPos = originalPos;
            this.peakPos = peakPos;
        }
        
        @Override
        public String toString() {
            return String.format("PeakInfo{align=%d, orig=%d, peak=%d}", alignPos, originalPos, peakPos);
        }
    }

    // 对齐段数据结构
    private static class AlignmentSegment {
        /**
         * A gap-free run of alignment columns with inclusive ends. The original coordinates come
         * from convertAlignmentToOriginal, so they count residues of the first aligned row in the
         * alignment result.
         */
        int alignStart;     // 对齐开始位置
        int alignEnd;       // 对齐结束位置  
        int originalStart;  // 原始序列开始位置
        int originalEnd;    // 原始序列结束位置
        
        AlignmentSegment(int alignStart, int alignEnd, int originalStart, int originalEnd) {
            this.alignStart = alignStart;
            this.alignEnd = alignEnd;
            this.originalStart = originalStart;
            this.originalEnd = originalEnd;
        }
        
        @Override
        public String toString() {
            return String.format("AlignmentSegment{align=%d-%d, orig=%d-%d}", 
                alignStart, alignEnd, originalStart, originalEnd);
        }
    }

    /**
     * Constructor
     */
    public UnifiedMultiTrackVisualizer(SequenceAligner.AlignmentResult alignmentResult, List<File> ab1Files) {
        // The alignment result is kept as given and queried during drawing. The AB1 files are
        // parsed right away, so the instance can draw as soon as it exists.
        this.alignmentResult = alignmentResult;
        this.ab1Files = ab1Files;
        this.ab1DataList = new ArrayList<>();
        
        // Every file is parsed up front. Later drawing reuses the parsed traces and never reads
        // the files again.
        loadAb1Data();
    }

    /**
     * Load all AB1 file data
     */
    private void loadAb1Data() {
        // Each file is read on its own. A failure is logged and the loop moves on, so one bad file
        // drops its track instead of aborting construction.
        for (File file : ab1Files) {
            try {
                Ab1Reader.Ab1Data data = Ab1Reader.readAb1File(file);
                ab1DataList.add(data);
                System.out.println("Loaded AB1 data: " + file.getName() + " (sequence length: " + data.getSequence().length() + ")");
            } catch (Exception e) {
                System.err.println("Failed to load AB1 file: " + file.getName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Set local display range for better detail visualization
     */
    public void setDisplayRange(int startBase, int endBase) {
        // The range is stored as given, with no ordering or bounds check. Drawing loops stop at
        // the end of each aligned row, so an end past it only widens the empty layout. If
        // setGlobalDisplay was called earlier, generateVisualization replaces this range.
        this.displayStartBase = startBase;
        this.displayEndBase = endBase;
        System.out.println("设置局部显示范围: " + startBase + "-" + endBase + "bp");
    }
    
    /**
     * Set to display entire alignment (global mode)
     */
    public void setGlobalDisplay() {
        // Only sets the flag. The range and layout are worked out later in generateVisualization,
        // once the alignment length is known, and nothing clears the flag again.
        this.globalDisplayMode = true;
        System.out.println("设置为全局alignment显示");
    }
    
    /**
     * Export current visualization to SVG file
     */
    public boolean exportSVG(String outputPath) {
        // Exporting needs a prior generateVisualization on this same instance; otherwise it
        // returns false without touching the file system.
        if (lastGeneratedPanel == null) {
            System.out.println("Error: No visualization has been generated yet.");
            return false;
        }
        
        try {
            // Any exception from saving is caught, logged and turned into a false return, so
            // callers learn of a failure only through the boolean.
            JIGUtils.quickSave(new File(outputPath), lastGeneratedPanel);
            System.out.println("SVG exported successfully to: " + outputPath);
            return true;
        } catch (Exception e) {
            System.out.println("Error exporting SVG: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Check if current display is in global mode
     */
    private boolean isGlobalDisplay() {
        return globalDisplayMode;
    }

    /**
     * Generate unified multi-track visualization
     */
    public void generateVisualization() throws Exception {
        // Layout and drawing read the range and size fields, so setDisplayRange, setGlobalDisplay
        // and the GUI setters must run before this call. Each call builds a new panel from
        // scratch.
        System.out.println("=== Generating Unified Multi-Track Visualization ===");
        
        // Handle global display mode
        if (isGlobalDisplay()) {
            // Global mode has to be resolved before the panel is built. It rewrites
            // displayStartBase and displayEndBase, and through adjustCanvasForGlobalDisplay it may
            // change baseWidth and sampleTrackHeight, all of which createUnifiedPanel reads. The
            // finished panel is stored afterwards for exportSVG.
            determineGlobalDisplayRange();
        }
        
        System.out.println("Display range: " + displayStartBase + "-" + displayEndBase);

        // Create main panel
        JIGSubPanel mainPanel = createUnifiedPanel();

        System.out.println("Unified multi-track visualization completed!");
        
        // Save the generated panel for export
        this.lastGeneratedPanel = mainPanel;
    }
    
    /**
     * Determine the global display range (entire alignment)
     */
    private void determineGlobalDisplayRange() {
        String refId = alignmentResult.getReferenceId();
        // The reference's gapped row sets the column count for the whole view, because every
        // sample row in the alignment has the same length.
        String alignedRef = alignmentResult.getAlignedSequence(refId);
        
        if (alignedRef != null) {
            displayStartBase = 0;
            // The end is inclusive: a 1,200-column alignment gives the range 0 to 1199.
            displayEndBase = alignedRef.length() - 1;
            System.out.println("确定全局显示范围: 0-" + displayEndBase + "bp (alignment长度: " + alignedRef.length() + ")");
            
            // For global view, adjust canvas size dynamically
            adjustCanvasForGlobalDisplay();
        } else {
            // Without a reference row, the range falls back to columns 0 to 100 and the canvas and
            // column width are left as they were.
            System.err.println("Warning: Could not determine global range, falling back to default");
            displayStartBase = 0;
            displayEndBase = 100;  // fallback
        }
    }
    
    /**
     * 智能调整画布尺寸 - 保护GUI参数，仅在内部模式下优化
     */
    private void adjustCanvasForGlobalDisplay() {
        // Inclusive count of columns in view, so 0 to 1199 gives 1200.
        int alignmentLength = displayEndBase - displayStartBase + 1;
        // Room left of the columns for track labels and padding. The same 400 px appears in the
        // width formula of createUnifiedPanel.
        double leftMargin = 400.0;
        
        // 检查是否为GUI模式（有自定义GUI参数时保护用户设置）
        boolean isGUIMode = (guiReferenceFilePath != null || guiAb1FilePaths != null);
        // Only printed at the end, to show how far the track height departs from 180 px.
        double heightScaleFactor = 1.0;
        
        // GUI mode keeps the user's column width and track height and only widens the canvas to
        // fit them. For example, 500 columns at 12 px give 400 + 500 × 12 = 6400 px.
        if (isGUIMode) {
            // GUI模式下保护用户设置的参数，只调整必要的画布尺寸
            System.out.println("GUI模式: 使用用户设置的碱基宽度=" + baseWidth);
            
            // 仅根据用户设置计算画布宽度
            canvasWidth = leftMargin + alignmentLength * baseWidth;
            
            // 保持用户设置的轨道高度，仅计算相对默认高度的比例
            System.out.println("GUI模式: 使用用户设置的轨道高度=" + sampleTrackHeight);
            // In this branch the factor only reports the user's height relative to 180 px, for
            // example 1.11 for 200 px.
            heightScaleFactor = sampleTrackHeight / 180.0;
            
        } else {
            // 内部模式：根据序列长度智能调整显示参数确保碱基细节可见
            
            // 设置最大宽度限制
            double maxWidth = 12000.0;
            
            // 智能计算baseWidth - 确保碱基细节可见
            double optimalBaseWidth;
            double minBaseWidth = 3.0;   // 最小宽度3px，确保碱基可见
            double maxBaseWidth = 50.0;  // 最大宽度50px，避免过度放大
            
            // Column width is the space left after the margin, (12000 − 400) / length, clamped
            // into a band that narrows as the alignment grows. For 50 columns, 232 is capped to
            // 50; for 300, 38.7 is capped to 30; for 800, 14.5 is kept; for 2000, 5.8 is kept
            // above the 3 px floor.
            if (alignmentLength <= 100) {
                // 短序列：最大碱基清晰度
                optimalBaseWidth = Math.min(maxBaseWidth, Math.max(20.0, (maxWidth - leftMargin) / alignmentLength));
            } else if (alignmentLength <= 500) {
                // 中等序列：保持良好的碱基清晰度  
                optimalBaseWidth = Math.min(30.0, Math.max(8.0, (maxWidth - leftMargin) / alignmentLength));
            } else if (alignmentLength <= 1000) {
                // 长序列：适度压缩但保持可见性
                optimalBaseWidth = Math.min(15.0, Math.max(5.0, (maxWidth - leftMargin) / alignmentLength));
            } else {
                // 超长序列：压缩但确保最小可见宽度
                optimalBaseWidth = Math.max(minBaseWidth, (maxWidth - leftMargin) / alignmentLength);
            }
            
            // 设置调整后的baseWidth
            baseWidth = optimalBaseWidth;
            // The canvas width stays within 12000 px except beyond about 3,866 columns, where the
            // 3 px floor wins. For example, 5,000 columns give 400 + 5000 × 3 = 15,400 px.
            canvasWidth = leftMargin + alignmentLength * baseWidth;
            
            // 根据basewidth智能调整sampleTrackHeight - 确保足够的波峰高度显示
            if (baseWidth < 10.0) {
                // 对于窄baseWidth，增加高度确保波峰可见
                heightScaleFactor = Math.max(1.0, 10.0 / baseWidth);  // 极窄时增加更多高度
                // Narrow columns get taller tracks in proportion. At 5.8 px the factor is 10 / 5.8
                // ≈ 1.72, so the height becomes 180 × 1.72 ≈ 310 px. The 150 px floor never binds
                // because the factor is at least 1. Widths of 10 px or more reset the height to
                // 180 px.
                sampleTrackHeight = Math.max(150.0, 180.0 * heightScaleFactor);
            } else {
                // 对于正常baseWidth，使用默认高度
                sampleTrackHeight = 180.0;
            }
        }
        
        // 计算动态画布高度以容纳调整后的高度
        int sampleCount = (ab1DataList != null) ? ab1DataList.size() : 3;
        // Height stacks the reference row, one spacer, one track plus spacer per sample, and 200
        // px at the bottom. Three samples at 310 px give 60 + 20 + 3 × 330 + 200 = 1270 px. Three
        // samples are assumed when the data list is absent.
        canvasHeight = referenceTrackHeight + trackSpacing + sampleCount * (sampleTrackHeight + trackSpacing) + 200;  // 增加底部空间
        
        System.out.println("自动调整画布尺寸 (alignment长度=" + alignmentLength + "bp):");
        System.out.println("  - 画布: " + String.format("%.0f", canvasWidth) + "x" + String.format("%.0f", canvasHeight));
        System.out.println("  - baseWidth: " + String.format("%.2f", baseWidth) + "px");
        System.out.println("  - sampleTrackHeight: " + String.format("%.0f", sampleTrackHeight) + "px");
        System.out.println("  - 高度调整因子: " + String.format("%.2f", heightScaleFactor));
    }

    /**
     * Create unified panel containing all tracks
     */
    private JIGSubPanel createUnifiedPanel() {
        // Builds the whole figure in one pass: panel bounds and identity scalars, the reference
        // row on top, one sample track per loaded AB1 entry stacked downward, then the title.
        JIGSubPanel panel = new JIGSubPanel();
        panel.setComponentType(JIGConstants.ComponentType.Panel);
        
        // Calculate panel size
        int trackCount = ab1DataList.size();
        // Same stacking formula as the canvas height. With the defaults and three samples it gives
        // 60 + 20 + 3 × 220 + 200 = 940 px. The width for the default 100 to 125 range at 50 px is
        // 400 + 26 × 50 = 1700 px.
        double panelHeight = referenceTrackHeight + trackSpacing + trackCount * (sampleTrackHeight + trackSpacing) + 200;
        double panelWidth = 400 + (displayEndBase - displayStartBase + 1) * baseWidth;
        
        // Set panel bounds
        panel.setPoints(new Point2D[]{
            new Point2D.Double(0, 0),
            new Point2D.Double(panelWidth, panelHeight)
        });
        
        // Set the panel scalars
        Scalar scalarX = new Scalar(0, panelWidth, 0, panelWidth); // Linear from 0 to panelWidth
        // Both scalars map 0..size onto 0..size, so every element coordinate below is in plain
        // panel pixels.
        Scalar scalarY = new Scalar(0, panelHeight, 0, panelHeight); // Linear from 0 to panelHeight
        panel.setPanelScalarX(scalarX);
        panel.setPanelScalarY(scalarY);

        // Calculate gap positions for track breaking
        GapHandler tempHandler = new GapHandler(alignmentResult);
        // The list from GapHandler covers the inclusive display range of the alignment result. It
        // is printed and handed to drawReferenceTrack.
        List<Integer> gapPositions = tempHandler.detectGapsInRange(displayStartBase, displayEndBase);
        System.out.println("Gap positions: " + gapPositions);

        // 1. Reference sequence track (top)
        double trackStartX = 300;
        // Columns begin at x = 300, leaving room for labels at x = 20 and 100 px spare on the
        // right within the 400 px margin. The reference row starts at y = 100, below the title at
        // y = 30 and the position numbers at y = 85.
        double currentY = 100;
        
        // Add reference track (no background, similar to JalView style)
        drawReferenceTrack(panel, trackStartX, currentY, gapPositions);
        
        // 2. Sequence tracks with complete traces
        currentY += referenceTrackHeight + trackSpacing;
        // Tracks follow the order of ab1DataList. trackIndex is 1-based for the label. Each track
        // moves y down by its height plus the spacing, which matches the panel height formula so
        // the last track ends 200 px above the bottom.
        for (int i = 0; i < ab1DataList.size(); i++) {
            Ab1Reader.Ab1Data data = ab1DataList.get(i);
            // The name is the file name without a trailing lowercase .ab1. drawSampleTrack derives
            // it again itself to look up the aligned row.
            String sampleName = extractSampleName(data.getFileName());
            
            drawSampleTrack(panel, data, sampleName, trackStartX, currentY, i + 1);
            currentY += sampleTrackHeight + trackSpacing;
        }

        // 3. Add title and labels
        addTitleAndLabels(panel, panelWidth, panelHeight);

        return panel;
    }

    /**
     * Draw simplified reference track (similar to JalView style)
     */
    private void drawReferenceTrack(JIGSubPanel panel, double startX, double startY, List<Integer> gapPositions) {
        // Add track label
        JIGElement label = new JIGElement();
        label.setElementType(JIGConstants.ElementType.Text);
        label.setPoints(new Point2D[]{new Point2D.Double(20, startY + referenceTrackHeight / 2)});
        label.setText("Reference");
        label.setDrawColor(Color.BLACK);
        label.setFont(createFont("Arial", Font.BOLD, 1.0f));
        panel.addElement(label);

        // Get reference sequence
        String refId = alignmentResult.getReferenceId();
        // Looking up the row by getReferenceId gives the gapped reference. The loop below stops at
        // the end of that row even if the range goes further.
        String alignedRefSeq = alignmentResult.getAlignedSequence(refId);

        // Draw simplified reference bases
        for (int i = displayStartBase; i <= displayEndBase && i < alignedRefSeq.length(); i++) {
            char base = alignedRefSeq.charAt(i);
            // Column centre: for column 103, with the range starting at 100 and 50 px columns, x =
            // 300 + 3 × 50 + 25 = 475. Every track uses this grid, so bases line up vertically
            // between rows.
            double x = startX + (i - displayStartBase) * baseWidth + baseWidth / 2;

            // Reference bases using simple rectangles (no complex peaks/letters)
            JIGElement baseRect = new JIGElement();
            // Each box covers the middle 80 percent of its column and is inset 5 px top and
            // bottom, so neighbouring boxes are separated by a 20 percent gutter.
            baseRect.setElementType(JIGConstants.ElementType.Rectangle);
            baseRect.setPoints(new Point2D[]{
                new Point2D.Double(x - baseWidth * 0.4, startY + 5),
                new Point2D.Double(x + baseWidth * 0.4, startY + referenceTrackHeight - 5)
            });
            
            // Gap columns still get a pale box so the reference row has no holes. Only residue
            // columns get the base colour and a white letter.
            if (base != '-') {
                baseRect.setFillColor(getBaseColor(base));
                baseRect.setDrawColor(Color.GRAY);
            } else {
                // Gap - light colored rectangle
                baseRect.setFillColor(new Color(245, 245, 245));
                baseRect.setDrawColor(Color.LIGHT_GRAY);
            }
            panel.addElement(baseRect);

            // Add letters for reference bases (white text on colored background)
            if (base != '-') {
                JIGElement baseLabel = new JIGElement();
                baseLabel.setElementType(JIGConstants.ElementType.Text);
                baseLabel.setPoints(new Point2D[]{new Point2D.Double(x, startY + referenceTrackHeight / 2)});
                baseLabel.setText(String.valueOf(base));
                baseLabel.setDrawColor(Color.WHITE);
                baseLabel.setFont(createFont("Arial", Font.BOLD, 1.0f));
                // The relative offsets centre the letter on x. Its size comes from createFont, so
                // it scales with guiBaseFontSize.
                baseLabel.setRelativePosArr(new Float[]{-0.5f, 0.5f});
                panel.addElement(baseLabel);
            }
            
            // Position numbers (every 5 bases, like JalView)
            if (i % 5 == 0) {
                // Numbers show the 0-based alignment column, not a reference residue count. They
                // appear on multiples of 5, placed 15 px above the row.
                JIGElement posLabel = new JIGElement();
                posLabel.setElementType(JIGConstants.ElementType.Text);
                posLabel.setPoints(new Point2D[]{new Point2D.Double(x, startY - 15)});
                posLabel.setText(String.valueOf(i));
                posLabel.setDrawColor(Color.BLACK);
                posLabel.setFont(createFont("Arial", Font.PLAIN, 0.7f));
                panel.addElement(posLabel);
            }
        }
    }

    /**
     * Draw complete sample track with segmented traces (TraceViewer-style alignment)
     */
    private void drawSampleTrack(JIGSubPanel panel, Ab1Reader.Ab1Data data, String sampleName, 
                                double startX, double startY, int trackIndex) {
        // Track label - done by drawing elements directly
        JIGElement label = new JIGElement();
        // A track is laid out from its top-left corner (startX, startY). The label sits at x = 20,
        // halfway down the track.
        label.setElementType(JIGConstants.ElementType.Text);
        label.setPoints(new Point2D[]{new Point2D.Double(20, startY + sampleTrackHeight / 2)});
        label.setText("Sample " + trackIndex + ": " + sampleName);
        label.setDrawColor(Color.BLACK);
        label.setFont(createFont("Arial", Font.BOLD, 0.85f));
        panel.addElement(label);

        // Align the sample sequence
        String alignedSampleName = findAlignedSequenceForSample(extractSampleName(data.getFileName()));
        // The string returned by findAlignedSequenceForSample is used as the sample's gapped
        // aligned row. When it is null, only the label and a red note are drawn, and the track
        // still keeps its vertical slot.
        if (alignedSampleName == null) {
            // If alignment not found, show a warning in the track area
            JIGElement warningLabel = new JIGElement();
            warningLabel.setElementType(JIGConstants.ElementType.Text);
            // The note sits 200 px into the track area, halfway down, in italic at 0.85 times the
            // base font size.
            warningLabel.setPoints(new Point2D[]{new Point2D.Double(startX + 200, startY + sampleTrackHeight / 2)});
            warningLabel.setText("Alignment not found");
            warningLabel.setDrawColor(Color.RED);
            warningLabel.setFont(createFont("Arial", Font.ITALIC, 0.85f));
            panel.addElement(warningLabel);
            // Returning here skips the background, the BaseTraceMapper call and all waveforms for
            // this sample.
            return;
        }

        // Get base-trace mapping for this specific data
        List<BaseTraceSegment> mapping = BaseTraceMapper.createMapping(data);
        
        // Draw background for the track
        double trackWidth = (displayEndBase - displayStartBase + 1) * baseWidth;
        // The background spans exactly the columns in range, so its right edge lines up with the
        // reference row's last column.
        JIGElement trackBg = new JIGElement();
        trackBg.setElementType(JIGConstants.ElementType.Rectangle);
        trackBg.setPoints(new Point2D[]{
            new Point2D.Double(startX, startY),
            new Point2D.Double(startX + trackWidth, startY + sampleTrackHeight)
        });
        trackBg.setFillColor(new Color(250, 250, 250));
        trackBg.setDrawColor(Color.LIGHT_GRAY);
        panel.addElement(trackBg);

        // Draw aligned traces (the core functionality)
        drawAlignedTraces(panel, data, mapping, alignedSampleName, startX, startY);
    }

    /**
     * Build mapping from original sequence positions to alignment positions
     */
    private Map<Integer, Integer> buildPositionMapping(String alignedSequence) {
        // Maps each residue's index in the un-gapped sample to its alignment column by counting
        // non-gap characters. For "AC-GT" the map is 0→0, 1→1, 2→3, 3→4. Gap columns get no entry,
        // so a reverse lookup on them returns null.
        Map<Integer, Integer> mapping = new HashMap<>();
        int originalPos = 0;
        
        for (int alignPos = 0; alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            
            if (alignChar != '-') {
                mapping.put(originalPos, alignPos);
                originalPos++;
            }
        }
        
        return mapping;
    }
    
    /**
     * Find original position from alignment position
     */
    private Integer findOriginalPositionForAlignment(int alignPos, Map<Integer, Integer> positionMapping) {
        // Reverse lookup by a linear scan over all entries, so each call costs time proportional
        // to the sequence length. The map's values are distinct, so at most one key matches.
        for (Map.Entry<Integer, Integer> entry : positionMapping.entrySet()) {
            if (entry.getValue() == alignPos) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Gap positions in sample tracks are left blank; nothing is drawn here
     */
    private void drawGapInTrack(JIGSubPanel panel, double x, double startY) {
    }
    
    /**
     * Draw trace waveforms and base labels for one aligned sample
     */
    private void drawAlignedTraces(JIGSubPanel panel, Ab1Reader.Ab1Data data, List<BaseTraceSegment> mapping, 
                                  String alignedSequence, double startX, double startY) {
        
        // 建立位置映射（不保存列表，直接使用）
        Map<Integer, Integer> positionMap = buildPositionMapping(alignedSequence);
        
        // Calculate maximum intensity for scaling
        int maxIntensity = calculateMaxIntensity(mapping);
        
        // 提取当前显示范围内的Gap位置
        List<Integer> displayRangeGaps = extractGapPositionsInRange(alignedSequence, displayStartBase, displayEndBase);
        
        // Draw the trace waveforms in uniform width mode
        drawOriginalTraceForAlignment(panel, data, alignedSequence, positionMap, startX, startY, maxIntensity, displayRangeGaps);
        
        // Draw base labels for the aligned sequence  
        drawAlignedBaseLabels(panel, mapping, alignedSequence, positionMap, startX, startY, displayRangeGaps);
    }
    
    /**
     * Draw original trace for uniform width mode, bypassing segment mapping  
     */
    private void drawOriginalTraceForAlignment(JIGSubPanel panel, Ab1Reader.Ab1Data data, String alignedSeq,
                                               Map<Integer, Integer> positionMap, double startX, double startY, int maxIntensity, List<Integer> displayRangeGaps) {
        System.out.println("=== 基于ab1viz原理的等宽Gap绘制 ===");
        
        // 获取原始Trace数据
        int[] traceA = data.getTraceA();
        int[] traceT = data.getTraceT();  
        int[] traceC = data.getTraceC();
        int[] traceG = data.getTraceG();
        int[] peakPos = data.getPeakPositions();
        
        // All five arrays are needed. If any is null, no gap box, waveform or peak marker is
        // drawn, while the caller still adds the base letters afterwards.
        if (traceA == null || traceT == null || traceC == null || traceG == null || peakPos == null) {
            System.err.println("Warning: Missing trace data for cysavik-style uniform width mode");
            return;
        }
        
        System.out.println("显示范围Gap位置: " + displayRangeGaps);
        
        // 先绘制连续轨迹，然后在Gap位置标记空白区域
        drawCysavikStyleUniformTraces(panel, alignedSeq, positionMap, traceA, traceT, traceC, traceG, peakPos, 
                                    displayRangeGaps, startX, startY, maxIntensity);
    }
    
    /**
     * 获取当前样本的索引 (用于调试)
     */
    private int getCurrentSampleIndex(String sampleName) {
        // 这里简化实现，返回0作为默认索引
        return 0;
    }
    
    /**
     * Get trace position from alignment position for uniform width mode
     */
    private int getTracePositionForAlignment(int alignPos, Map<Integer, Integer> positionMap, int[] peakPos) {
        // 反向查找原始位置
        Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMap);
        // Returns -1 for gap columns and for residues beyond the peak table, so callers must check
        // before indexing trace arrays.
        if (originalPos == null) {
            System.err.println("Warning: No original position found for alignment position " + alignPos);
            return -1;
        }
        
        if (originalPos >= peakPos.length) {
            System.err.println("Warning: Original position " + originalPos + " exceeds peak positions length " + peakPos.length);
            return -1;
        }
        
        // Otherwise the result is the trace sample at which this residue's peak was recorded.
        return peakPos[originalPos];
    }
    
    /**
     * 提取指定范围内的Gap位置列表
     */
    private List<Integer> extractGapPositionsInRange(String alignedSequence, int startPos, int endPos) {
        // Collects the gap columns of this sample's own aligned row within the inclusive range, in
        // ascending order. Columns beyond the row's end are ignored.
        List<Integer> gaps = new ArrayList<>();
        for (int i = startPos; i <= endPos && i < alignedSequence.length(); i++) {
            if (alignedSequence.charAt(i) == '-') {
                gaps.add(i);
            }
        }
        return gaps;
    }
    
    /**
     * ab1viz风格的等宽轨迹绘制 - 连续轨迹 + Gap插入
     */
    private void drawCysavikStyleUniformTraces(JIGSubPanel panel, String alignedSeq, Map<Integer, Integer> positionMap,
                                            int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos,
                                            List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // The three steps differ only in layering: gap boxes are added first, waveforms next and
        // peak markers last. All three use the plain column grid with no gap offset.
        System.out.println("=== Ab1viz风格等宽轨迹绘制 ===");
        System.out.println("基础宽度: " + baseWidth + "px/base, Gap数量: " + displayRangeGaps.size());
        
        // 首先绘制Gap空间标记
        drawGapRegions(panel, displayRangeGaps, startX, startY, maxIntensity);
        
        // 绘制连续不断的Trace轨迹
        drawFullyContinuousTraces(panel, alignedSeq, positionMap, traceA, traceT, traceC, traceG, peakPos, 
                                displayRangeGaps, startX, startY, maxIntensity);
        
        // 绘制Peak标记
        drawPeakMarkersWithGapAdjustment(panel, alignedSeq, positionMap, peakPos, displayRangeGaps, startX, startY, maxIntensity);
    }
    
    /**
     * 获取考虑Gap空间调整后的X坐标
     */
    private double getAdjustedXCoordinate(int alignPos, List<Integer> displayRangeGaps, double startX) {
        // Shifts a column right by one extra column for every listed gap that lies at or after the
        // range start and before the column. With range start 100, gaps at 103 and 105, column
        // 106, startX 300 and 50 px columns: 300 + 300 + 100 + 25 = 725.
        double baseX = startX + (alignPos - displayStartBase) * baseWidth;
        
        // 计算这个位置之前有多少个Gap，需要增加额外空间
        int gapsBefore = 0;
        for (int gapPos : displayRangeGaps) {
            // Gaps before the range start do not count, and a gap at the column itself does not
            // shift that column.
            if (gapPos >= displayStartBase && gapPos < alignPos) {
                gapsBefore++;
            }
        }
        
        // 每个Gap增加一个额外的baseWidth空间
        double gapOffset = gapsBefore * baseWidth;
        
        // Adding half a column returns the shifted column's centre rather than its left edge.
        return baseX + gapOffset + baseWidth / 2;
    }
    
    /**
     * 绘制Gap区域的简洁标记
     */
    private void drawGapRegions(JIGSubPanel panel, List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        for (int gapPos : displayRangeGaps) {
            // Gap boxes use the plain column grid, like the reference row and the waveforms. A box
            // therefore sits exactly under the reference column where this sample has its gap.
            double gapX = startX + (gapPos - displayStartBase) * baseWidth;
            
            // 绘制Gap区域背景
            JIGElement gapRegion = new JIGElement();
            gapRegion.setElementType(JIGConstants.ElementType.Rectangle);
            gapRegion.setPoints(new Point2D[]{
                new Point2D.Double(gapX, startY + 10),
                new Point2D.Double(gapX + baseWidth, startY + sampleTrackHeight - 10)
            });
            // An alpha of 100 out of 255 keeps the box faint. The 10 px insets match the
            // waveform's vertical margins.
            gapRegion.setFillColor(new Color(240, 240, 240, 100));  // 很淡的灰色背景
            gapRegion.setDrawColor(Color.LIGHT_GRAY);
            gapRegion.setDrawStroke(0.5f);
            panel.addElement(gapRegion);
            
            // 绘制Gap边界线
            JIGElement leftLine = new JIGElement();
            leftLine.setElementType(JIGConstants.ElementType.Line);
            leftLine.setPoints(new Point2D[]{
                new Point2D.Double(gapX, startY + 10),
                new Point2D.Double(gapX, startY + sampleTrackHeight - 10)
            });
            leftLine.setDrawColor(new Color(200, 200, 200));
            leftLine.setDrawStroke(1.0f);
            panel.addElement(leftLine);
            
            JIGElement rightLine = new JIGElement();
            rightLine.setElementType(JIGConstants.ElementType.Line);
            rightLine.setPoints(new Point2D[]{
                new Point2D.Double(gapX + baseWidth, startY + 10),
                new Point2D.Double(gapX + baseWidth, startY + sampleTrackHeight - 10)
            });
            rightLine.setDrawColor(new Color(200, 200, 200));
            rightLine.setDrawStroke(1.0f);
            panel.addElement(rightLine);
        }
    }
    
    /**
     * 绘制具有正确Gap坐标调整的连续轨迹
     */
    private void drawContinuousTracesWithGapAdjustment(JIGSubPanel panel, String alignedSeq, Map<Integer, Integer> positionMap,
                                                      int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos,
                                                      List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // Passes every argument unchanged to drawDirectPeakBasedTraces.
        System.out.println("=== 简化坐标映射：直接基于Peak位置的精确trace绘制 ===");
        
        // 直接精确实现，确保每个比对位置都对应原始peak数据
        drawDirectPeakBasedTraces(panel, alignedSeq, positionMap, traceA, traceT, traceC, traceG, peakPos, 
                                 displayRangeGaps, startX, startY, maxIntensity);
    }
    
    /**
     * 创建临时的Ab1Data对象用于BaseTraceMapper
     */
    private Ab1Reader.Ab1Data createTempAb1Data(int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos) {
        // 基于peak位置重构序列
        StringBuilder sequence = new StringBuilder();
        for (int i = 0; i < peakPos.length; i++) {
            int peakIndex = peakPos[i];
            if (peakIndex < traceA.length && peakIndex < traceT.length && 
                peakIndex < traceC.length && peakIndex < traceG.length) {
                
                int maxTrace = Math.max(Math.max(traceA[peakIndex], traceT[peakIndex]), 
                                      Math.max(traceC[peakIndex], traceG[peakIndex]));
                
                if (maxTrace == traceA[peakIndex]) sequence.append('A');
                else if (maxTrace == traceT[peakIndex]) sequence.append('T');
                else if (maxTrace == traceG[peakIndex]) sequence.append('G');
                else sequence.append('C');
            } else {
                sequence.append('N');
            }
        }
        
        // Builds a fresh Ab1Data holding the given trace and peak arrays, which go to its setters
        // as passed.
        Ab1Reader.Ab1Data tempData = new Ab1Reader.Ab1Data("temp_for_mapping");
        tempData.setTraceA(traceA);
        tempData.setTraceT(traceT);
        tempData.setTraceC(traceC);
        tempData.setTraceG(traceG);
        tempData.setPeakPositions(peakPos);
        // The sequence is one N per peak, capped at 1,000 characters. With a null or empty peak
        // array, the sequence is never set.
        if (peakPos != null && peakPos.length > 0) {
            // 创建简单的序列字符串
            StringBuilder simpleSeq = new StringBuilder();
            for (int i = 0; i < peakPos.length && i < 1000; i++) {
                simpleSeq.append('N');
            }
            tempData.setSequence(simpleSeq.toString());
        }
        
        return tempData;
    }
    
    /**
     * 创建从对齐位置到原始位置的反向映射
     */
    private Map<Integer, Integer> createAlignmentToOriginalMapping(Map<Integer, Integer> positionMap) {
        // Inverts original→column into column→original. Each column holds at most one residue, so
        // no entries collide and the size equals the number of residues.
        Map<Integer, Integer> reverseMapping = new HashMap<>();
        
        for (Map.Entry<Integer, Integer> entry : positionMap.entrySet()) {
            Integer originalPos = entry.getKey();
            Integer alignmentPos = entry.getValue();
            
            // The null check guards only boxed values in the map; buildPositionMapping stores no
            // nulls.
            if (alignmentPos != null) {
                reverseMapping.put(alignmentPos, originalPos);
            }
        }
        
        System.out.println("创建反向映射：" + reverseMapping.size() + " 个比对位置");
        return reverseMapping;
    }
    
    /**
     * 使用两层映射方法绘制trace
     */
    private void drawTracesWithTwoLayerMapping(JIGSubPanel panel, String alignedSeq, Map<Integer, Integer> positionMap,
                                              List<BaseTraceSegment> mapping, int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                              List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        System.out.println("=== 两层映射trace绘制 ===");
        
        // Walks the residue columns in range and skips gaps. The segment index comes from
        // positionMap looked up with the column as key, and columns with no entry or an index past
        // the segment list are skipped.
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSeq.length(); alignPos++) {
            char alignChar = alignedSeq.charAt(alignPos);
            
            if (alignChar == '-') continue;
            
            // 第一层映射：比对位置 -> 原始segment ID
            Integer segmentId = positionMap.get(alignPos);
            if (segmentId == null || segmentId >= mapping.size()) {
                continue;
            }
            
            BaseTraceSegment segment = mapping.get(segmentId);
            
            // 绘制单个trace片段，考虑Gap空间调整
            drawSegmentTracesWithGapCoordinateAdjustment(panel, segment, alignPos, displayRangeGaps, startX, startY, maxIntensity);
        }
    }
    
    /**
     * 绘制单个segment的trace，包含Gap空间坐标调整
     */
    private void drawSegmentTracesWithGapCoordinateAdjustment(JIGSubPanel panel, BaseTraceSegment segment, int alignPos,
                                                            List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // Spreads one segment's four arrays across one column. The column's left edge is the
        // gap-shifted centre minus half a column.
        int[] traceA = segment.getTraceSegmentA();
        int[] traceT = segment.getTraceSegmentT();
        int[] traceC = segment.getTraceSegmentC();
        int[] traceG = segment.getTraceSegmentG();
        
        if (traceA == null || traceT == null || traceC == null || traceG == null) {
            return;
        }
        
        // 使用调整后的X坐标
        double adjustedSegmentLeft = getAdjustedXCoordinate(alignPos, displayRangeGaps, startX) - baseWidth / 2;
        
        // 绘制四个通道的trace
        int segmentLength = Math.min(Math.min(traceA.length, traceT.length), 
                                   Math.min(traceC.length, traceG.length));
        
        // Sample i sits at i / n of the column. With 10 samples and 50 px, neighbours are 5 px
        // apart and the last lands at 45 px, so n − 1 line pieces are drawn per channel.
        for (int i = 0; i < segmentLength - 1; i++) {
            double x1 = adjustedSegmentLeft + (i * baseWidth / segmentLength);
            double x2 = adjustedSegmentLeft + ((i + 1) * baseWidth / segmentLength);
            
            // Y坐标缩放系数
            double scaleFactor = (sampleTrackHeight - 20) / maxIntensity;
            
            // 绘制A通道
            drawTraceSegment(panel, x1, x2, traceA[i], traceA[i + 1], scaleFactor, startY, getBaseColor('A'));
            
            // 绘制T通道
            drawTraceSegment(panel, x1, x2, traceT[i], traceT[i + 1], scaleFactor, startY, getBaseColor('T'));
            
            // 绘制C通道
            drawTraceSegment(panel, x1, x2, traceC[i], traceC[i + 1], scaleFactor, startY, getBaseColor('C'));
            
            // 绘制G通道
            drawTraceSegment(panel, x1, x2, traceG[i], traceG[i + 1], scaleFactor, startY, getBaseColor('G'));
        }
    }
    
    /**
     * 绘制单个trace线段
     */
    private void drawTraceSegment(JIGSubPanel panel, double x1, double x2, 
                                 int intensity1, int intensity2, double scaleFactor, double startY, Color color) {
        // Intensity maps to y by rising from the track's lower margin. With height 200 and scale
        // 180 / 1000, an intensity of 500 lands at startY + 190 − 90 = startY + 100. Zero always
        // lands at startY + height − 10.
        JIGElement line = new JIGElement();
        line.setElementType(JIGConstants.ElementType.Line);
        line.setPoints(new Point2D[]{
            new Point2D.Double(x1, startY + sampleTrackHeight - 10 - intensity1 * scaleFactor),
            new Point2D.Double(x2, startY + sampleTrackHeight - 10 - intensity2 * scaleFactor)
        });
        line.setDrawColor(color);
        line.setDrawStroke(1.0f);
        panel.addElement(line);
    }
    
    /**
     * 直接基于Peak位置的精确trace绘制
     * 确保每个比对位置都正确绘制对应的trace数据
     */
    private void drawDirectPeakBasedTraces(JIGSubPanel panel, String alignedSeq, Map<Integer, Integer> positionMap,
                                          int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos,
                                          List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        System.out.println("=== 修复后的正确trace绘制 ===");
        
        // 基于实际显示位置逐个绘制，确保每个显示位置都对应正确的原始位置
        System.out.println("期望显示的碱基范围：" + displayStartBase + "-" + displayEndBase + "bp");
        System.out.println("比对映射数量：" + positionMap.size());
        
        // displayIndex counts every column in range, gaps included. It always equals the column
        // minus the range start, so each base lands in its own grid column.
        int displayIndex = 0; // 显示位置索引
        // Both limits apply: the inclusive range end and the end of the sample's aligned row.
        for (int displayAlignPos = displayStartBase; displayAlignPos <= displayEndBase && displayAlignPos < alignedSeq.length(); displayAlignPos++) {
            char alignChar = alignedSeq.charAt(displayAlignPos);
            
            // Gap columns draw nothing but still advance displayIndex below, which leaves their
            // column empty.
            if (alignChar == '-') {
                // Gap处理 - 显示空白
                System.out.println("比对位置" + displayAlignPos + "(显示" + displayIndex + ") → Gap");
            } else {
                // 找到对应的原始序列位置
                Integer originalPos = null;
                // The reverse lookup is repeated for each residue column. Gap columns skip it
                // because they hold no residue.
                for (Map.Entry<Integer, Integer> entry : positionMap.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().equals(displayAlignPos)) {
                        originalPos = entry.getKey();
                        break;
                    }
                }
                
                if (originalPos != null && originalPos < peakPos.length) {
                    // 计算该碱基在peak位置附近的trace范围
                    int peakStart = peakPos[originalPos];
                    // Each residue owns the trace samples between the midpoints to its neighbours'
                    // peaks. With peaks 10, 22 and 35, the middle residue gets samples 16 to 28.
                    // The first residue starts at sample 0.
                    int startTrace = 0;
                    int endTrace = 0;
                    
                    // 计算实际的trace范围
                    if (originalPos == 0) {
                        // 第一个位置：从trace开始
                        startTrace = 0;
                    } else {
                        // 从前一个peak到当前peak的中点
                        startTrace = (peakPos[originalPos - 1] + peakStart) / 2;
                    }
                    
                    // The last residue has no next peak, so it takes a fixed 50-sample tail, cut
                    // at the A channel's last sample.
                    if (originalPos == peakPos.length - 1) {
                        // 最后一个位置：到当前peak后50个点，但不超过trace结束
                        endTrace = Math.min(traceA.length - 1, peakStart + 50);
                    } else {
                        // 从当前peak到下一个peak的中点
                        endTrace = (peakStart + peakPos[originalPos + 1]) / 2;
                    }
                    
                    // 绘制这个碱基对应的trace片段
                    drawTraceSectionWithCorrectCoordinates(panel, displayAlignPos, displayIndex, startTrace, endTrace, 
                                                         originalPos, traceA, traceT, traceC, traceG, startX, startY, maxIntensity);
                    System.out.println("比对位置" + displayAlignPos + "(显示" + displayIndex + ") → 原始" + originalPos + " → trace[" + startTrace + "-" + endTrace + "]");
                } else {
                    System.out.println("警告：比对位置" + displayAlignPos + "无对应的原始序列位置");
                }
            }
            
            displayIndex++;
        }
        
        System.out.println("修复后的trace绘制完成");
    }
    
    /**
     * 绘制trace片段，包含正确的坐标映射
     */
    private void drawTraceSectionWithCorrectCoordinates(JIGSubPanel panel, int alignPos, int displayIndex, int startTrace, int endTrace, int originalPos,
                                                      int[] traceA, int[] traceT, int[] traceC, int[] traceG, 
                                                      double startX, double startY, int maxIntensity) {
        // Clamps the range to the shortest channel so all four arrays can be indexed. An empty or
        // inverted range draws nothing and only logs.
        int maxTraceIndex = Math.min(Math.min(traceA.length, traceT.length), 
                                   Math.min(traceC.length, traceG.length));
        
        int actualStart = Math.max(0, startTrace);
        int actualEnd = Math.min(endTrace, maxTraceIndex - 1);
        
        if (actualStart >= actualEnd) {
            System.out.println("警告：无效的trace范围 [" + actualStart + "-" + actualEnd + "] for originalPos=" + originalPos);
            return;
        }
        
        System.out.println("碱基" + originalPos + "(显示位置" + displayIndex + ") → trace范围[" + actualStart + "-" + actualEnd + "]");
        
        int segmentCount = actualEnd - actualStart + 1;
        if (segmentCount <= 0) return;
        
        // 基于显示位置计算X坐标，相邻片段之间略微重叠
        double overlap = baseWidth * 0.02;
        // Every column after the first starts 2 percent of a column early, and the closing piece
        // ends the same amount past the right edge. At 50 px columns, neighbouring residues
        // overlap by 2 px and the waveform reads as one line.
        double leftX = startX + displayIndex * baseWidth - (displayIndex > 0 ? overlap : 0.0);
        
        // 绘制trace线段
        double scaleFactor = (sampleTrackHeight - 20) / maxIntensity;
        // Aims at about eight pieces per residue: 13 samples give step 1, 40 give step 5. Each
        // piece joins sample i to sample i + step, placed at i / count of the column width.
        int step = Math.max(1, segmentCount / 8);
        
        for (int i = 0; i < segmentCount - step; i += step) {
            int idx1 = actualStart + i;
            int idx2 = actualStart + i + step;
            
            double x1 = leftX + (i * baseWidth / segmentCount);
            double x2 = leftX + ((i + step) * baseWidth / segmentCount);
            
            drawTraceSegment(panel, x1, x2, traceA[idx1], traceA[idx2], scaleFactor, startY, getBaseColor('A'));
            drawTraceSegment(panel, x1, x2, traceT[idx1], traceT[idx2], scaleFactor, startY, getBaseColor('T'));
            drawTraceSegment(panel, x1, x2, traceC[idx1], traceC[idx2], scaleFactor, startY, getBaseColor('C'));
            drawTraceSegment(panel, x1, x2, traceG[idx1], traceG[idx2], scaleFactor, startY, getBaseColor('G'));
        }
        
        // 添加最后一段
        if (segmentCount > step) {
            // The closing piece runs from sample count − step to the last sample and stretches to
            // the overlapped right edge. With 20 samples and step 2, the loop ends with samples
            // 16→18 and this piece adds 18→19.
            int idx1 = actualStart + segmentCount - step;
            int idx2 = actualStart + segmentCount - 1;
            
            double x1 = leftX + ((segmentCount - step) * baseWidth / segmentCount);
            double x2 = leftX + baseWidth + overlap;
            
            drawTraceSegment(panel, x1, x2, traceA[idx1], traceA[idx2], scaleFactor, startY, getBaseColor('A'));
            drawTraceSegment(panel, x1, x2, traceT[idx1], traceT[idx2], scaleFactor, startY, getBaseColor('T'));
            drawTraceSegment(panel, x1, x2, traceC[idx1], traceC[idx2], scaleFactor, startY, getBaseColor('C'));
            drawTraceSegment(panel, x1, x2, traceG[idx1], traceG[idx2], scaleFactor, startY, getBaseColor('G'));
        }
    }
    
    /**
     * 绘制trace片段，包含Gap空间调整的坐标
     */
    private void drawTraceSectionWithGapAdjustment(JIGSubPanel panel, int alignPos, int startTrace, int endTrace,
                                                  int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                                  List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        int maxTraceIndex = Math.min(Math.min(traceA.length, traceT.length), 
                                   Math.min(traceC.length, traceG.length));
        
        // Range handling matches drawTraceSectionWithCorrectCoordinates: clamp to the shortest
        // channel, and give up on an empty or inverted range.
        int actualStart = Math.max(0, startTrace);
        int actualEnd = Math.min(endTrace, maxTraceIndex - 1);
        
        if (actualStart >= actualEnd) {
            System.out.println("警告：无效的trace范围 [" + actualStart + "-" + actualEnd + "] for alignPos=" + alignPos);
            return;
        }
        
        System.out.println("截取trace信号：alignPos=" + alignPos + ", traceRange=[" + actualStart + "-" + actualEnd + "], length=" + (actualEnd - actualStart));
        
        // 提取片段数组
        int segmentCount = actualEnd - actualStart + 1;
        // Copies the clamped range into per-channel arrays so the loop can index from 0. The count
        // adds 1 because both ends are inclusive.
        int[] segmentA = new int[segmentCount];
        int[] segmentT = new int[segmentCount];
        int[] segmentC = new int[segmentCount];
        int[] segmentG = new int[segmentCount];
        
        for (int i = 0; i < segmentCount; i++) {
            int traceIdx = actualStart + i;
            segmentA[i] = traceA[traceIdx];
            segmentT[i] = traceT[traceIdx];
            segmentC[i] = traceC[traceIdx];
            segmentG[i] = traceG[traceIdx];
        }
        
        // 使用Gap空间调整后的X坐标
        double adjustedSegmentLeft = getAdjustedXCoordinate(alignPos, displayRangeGaps, startX) - baseWidth / 2;
        double scaleFactor = (sampleTrackHeight - 20) / maxIntensity;
        
        // 绘制四个通道
        int step = Math.max(1, segmentCount / 10);  // 减少绘制点数
        // Aims at about ten pieces per residue: 40 samples give step 4, and each piece joins
        // sample i to i + step.
        for (int i = 0; i < segmentCount - step; i += step) {
            double x1 = adjustedSegmentLeft + (i * baseWidth / segmentCount);
            double x2 = adjustedSegmentLeft + ((i + step) * baseWidth / segmentCount);
            
            drawTraceSegment(panel, x1, x2, segmentA[i], segmentA[i + step], scaleFactor, startY, getBaseColor('A'));
            drawTraceSegment(panel, x1, x2, segmentT[i], segmentT[i + step], scaleFactor, startY, getBaseColor('T'));
            drawTraceSegment(panel, x1, x2, segmentC[i], segmentC[i + step], scaleFactor, startY, getBaseColor('C'));
            drawTraceSegment(panel, x1, x2, segmentG[i], segmentG[i + step], scaleFactor, startY, getBaseColor('G'));
        }
    }
    
    /**
     * 构建包含Gap空间调整的连续轨迹
     */
    private void buildTracesFromSegmentsWithGapAdjustment(JIGSubPanel panel, String alignedSequence,
                                                       Map<Integer, Integer> positionMap,
                                                       List<BaseTraceSegment> mapping,
                                                       List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // 基于segment数据构建trace
        System.out.println("基于BaseTraceMapper段构建连续轨迹");
        
        // 遍历对齐位置，构建segment连续的轨迹
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            
            // Gap columns are skipped, leaving their column blank in every channel.
            if (alignChar == '-') continue; // 跳过gap，留下空白
            
            // 找到对应的原始位置
            Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMap);
            // Segments are indexed by original residue position. The reverse lookup turns a column
            // into an index into the BaseTraceMapper list, and columns whose residue has no
            // segment stay empty.
            if (originalPos != null && originalPos < mapping.size()) {
                BaseTraceSegment segment = mapping.get(originalPos);
                
                // 绘制segment对应的trace区域
                drawSegmentTraceWithGapAdjustment(panel, segment, alignPos, displayRangeGaps, startX, startY, maxIntensity);
            }
        }
    }
    
    /**
     * 绘制基于BaseTraceSegment的trace，考虑Gap调整
     */
    private void drawSegmentTraceWithGapAdjustment(JIGSubPanel panel, BaseTraceSegment segment, int alignPos,
                                                  List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        int[] traceA = segment.getTraceSegmentA();
        int[] traceT = segment.getTraceSegmentT();
        int[] traceC = segment.getTraceSegmentC();
        int[] traceG = segment.getTraceSegmentG();
        
        // A segment lacking any of its four channel arrays is skipped whole.
        if (traceA == null || traceT == null || traceC == null || traceG == null) {
            return;
        }
        
        // 使用调整后的X坐标
        double adjustedSegmentLeft = getAdjustedXCoordinate(alignPos, displayRangeGaps, startX) - baseWidth / 2;
        
        // 绘制segment的trace数据
        for (int i = 0; i < traceA.length - 1; i++) {
            // Same even spread as the integer-scaled variant, but y is computed here from the
            // ratio to maxIntensity. Both give startY + height − 10 at zero and startY + 10 at the
            // maximum.
            double x1 = adjustedSegmentLeft + (i * baseWidth / traceA.length);
            double x2 = adjustedSegmentLeft + ((i + 1) * baseWidth / traceA.length);
            
            // Calculate y-coordinates
            double y1_a = startY + sampleTrackHeight - 10 - (traceA[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
            double y2_a = startY + sampleTrackHeight - 10 - (traceA[i + 1] / (double)maxIntensity) * (sampleTrackHeight - 20);
            
            double y1_t = startY + sampleTrackHeight - 10 - (traceT[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
            double y2_t = startY + sampleTrackHeight - 10 - (traceT[i + 1] / (double)maxIntensity) * (sampleTrackHeight - 20);
            
            double y1_c = startY + sampleTrackHeight - 10 - (traceC[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
            double y2_c = startY + sampleTrackHeight - 10 - (traceC[i + 1] / (double)maxIntensity) * (sampleTrackHeight - 20);
            
            double y1_g = startY + sampleTrackHeight - 10 - (traceG[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
            double y2_g = startY + sampleTrackHeight - 10 - (traceG[i + 1] / (double)maxIntensity) * (sampleTrackHeight - 20);
            
            drawTraceSegment(panel, x1, y1_a, x2, y2_a, getBaseColor('A'));
            drawTraceSegment(panel, x1, y1_t, x2, y2_t, getBaseColor('T'));
            drawTraceSegment(panel, x1, y1_c, x2, y2_c, getBaseColor('C'));
            drawTraceSegment(panel, x1, y1_g, x2, y2_g, getBaseColor('G'));
        }
    }
    
    /**
     * 绘制单段trace线段的辅助方法
     */
    private void drawTraceSegment(JIGSubPanel panel, double x1, double y1, double x2, double y2, Color color) {
        // This overload takes finished y values. The other drawTraceSegment takes raw intensities
        // plus a scale factor.
        JIGElement line = new JIGElement();
        line.setElementType(JIGConstants.ElementType.Line);
        line.setPoints(new Point2D[]{
            new Point2D.Double(x1, y1),
            new Point2D.Double(x2, y2)
        });
        line.setDrawColor(color);
        line.setDrawStroke(1f);
        panel.addElement(line);
    }
    
    /**
     * 构建简化的trace（基于peak位置，使用正确坐标）
     */
    private void buildSimplifiedTracesWithGapAdjustment(JIGSubPanel panel, String alignedSequence,
                                                       Map<Integer, Integer> positionMap,
                                                       int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos,
                                                       List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // Draws one point per residue at its peak sample and joins them per channel, giving a
        // coarse outline of peak heights rather than full waveforms.
        System.out.println("简化回退模式：基于Peak点构建轨迹");
        
        // 收集每个可见碱基通道的点
        Map<Character, List<Point2D.Double>> tracePts = new HashMap<>();
        tracePts.put('A', new ArrayList<>());
        tracePts.put('T', new ArrayList<>());
        tracePts.put('C', new ArrayList<>());
        tracePts.put('G', new ArrayList<>());
        
        // 遍历对齐位置，使用Gap调整后的坐标
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            
            // Columns are placed with the gap-shifted x, so each earlier gap in the list pushes
            // later residues one column to the right.
            double x = getAdjustedXCoordinate(alignPos, displayRangeGaps, startX);
            
            // A gap adds null to every channel, which drawSmoothTraceLine treats as a break in the
            // line.
            if (alignChar == '-') {
                // Gap点处理 - 使用null值断开轨迹
                tracePts.get('A').add(null);
                tracePts.get('T').add(null);
                tracePts.get('C').add(null);
                tracePts.get('G').add(null);
                continue;
            }
            
            // 找到对应的原始位置和peak
            Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMap);
            
            // Residues without a peak entry, or whose peak lies outside the shortest channel, add
            // nothing. The line then joins straight across them.
            if (originalPos != null && originalPos < peakPos.length) {
                int peakIndex = peakPos[originalPos];
                if (peakIndex >= 0 && peakIndex < Math.min(Math.min(traceA.length, traceT.length), 
                                                          Math.min(traceC.length, traceG.length))) {
                    
                    // 归一化Y坐标
                    double yA = startY + sampleTrackHeight - 10 - (traceA[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yT = startY + sampleTrackHeight - 10 - (traceT[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yC = startY + sampleTrackHeight - 10 - (traceC[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yG = startY + sampleTrackHeight - 10 - (traceG[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    
                    tracePts.get('A').add(new Point2D.Double(x, yA));
                    tracePts.get('T').add(new Point2D.Double(x, yT));
                    tracePts.get('C').add(new Point2D.Double(x, yC));
                    tracePts.get('G').add(new Point2D.Double(x, yG));
                }
            }
        }
        
        // 绘制平滑轨迹
        drawSmoothTraceLine(panel, tracePts.get('A'), getBaseColor('A'));
        drawSmoothTraceLine(panel, tracePts.get('T'), getBaseColor('T'));
        drawSmoothTraceLine(panel, tracePts.get('C'), getBaseColor('C'));
        drawSmoothTraceLine(panel, tracePts.get('G'), getBaseColor('G'));
    }
    
    /**
     * 绘制Peak标记
     */
    private void drawPeakMarkersWithGapAdjustment(JIGSubPanel panel, String alignedSequence,
                                                 Map<Integer, Integer> positionMap, int[] peakPos,
                                                 List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        // 添加Peak标记作为视觉参考
        System.out.println("绘制Peak标记，包含Gap坐标调整");
        
        // Draws a faint vertical line at the centre of each residue column that has a peak entry.
        // It uses the plain column grid and spans the track between its 10 px margins.
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            if (alignChar == '-') continue;
            
            Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMap);
            if (originalPos != null && originalPos < peakPos.length) {
                // 碱基中心的X坐标
                double centerX = startX + (alignPos - displayStartBase) * baseWidth + baseWidth / 2;
                
                // 绘制淡化的Peak垂直线标记
                JIGElement peakMarker = new JIGElement();
                peakMarker.setElementType(JIGConstants.ElementType.Line);
                peakMarker.setPoints(new Point2D[]{
                    new Point2D.Double(centerX, startY + 10),
                    new Point2D.Double(centerX, startY + sampleTrackHeight - 10)
                });
                peakMarker.setDrawColor(new Color(180, 180, 180));  // 淡灰色标记
                peakMarker.setDrawStroke(0.5f);
                panel.addElement(peakMarker);
            }
        }
    }
    
    /**
     * 构建等宽模式的trace点 - 直接使用碱基-峰值映射
     */
    private Map<Character, List<Point2D.Double>> buildUniformWidthTracePoints(String alignedSequence,
                                                                              Map<Integer, Integer> positionMap,
                                                                              int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                                                              int[] peakPos,
                                                                              double startX, double startY, int maxIntensity) {
        // Builds four parallel point lists, one per channel, for a polyline renderer that treats
        // nulls as breaks.
        Map<Character, List<Point2D.Double>> tracePoints = new HashMap<>();
        tracePoints.put('A', new ArrayList<>());
        tracePoints.put('T', new ArrayList<>());
        tracePoints.put('C', new ArrayList<>());
        tracePoints.put('G', new ArrayList<>());
        
        System.out.println("=== 等宽模式：直接碱基-Peak映射 ===");
        
        // 遍历所有碱基位置，每个位置画一个点
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            // Every column in range adds exactly one entry per channel, either a point or a null.
            // The four lists therefore stay as long as the number of columns walked.
            double centerX = startX + (alignPos - displayStartBase) * baseWidth + baseWidth / 2;
            
            if (alignChar == '-') {
                // Gap位置：留空白，画断点（null值）
                addGapPoint(tracePoints, centerX, startY);
                if (alignPos % 10 == 0) { // 每10个位置打印一次
                    System.out.println("  Gap位置" + alignPos + " -> 断点");
                }
            } else {
                // 正常碱基：查找对应的原始位置
                Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMap);
                // A residue without a peak entry, or with a peak outside every channel's length,
                // becomes a null below, like a gap.
                if (originalPos != null && originalPos < peakPos.length) {
                    int peakIndex = peakPos[originalPos];
                    
                    // 验证peak位置在有效范围内
                    if (peakIndex >= 0 && peakIndex < Math.min(Math.min(traceA.length, traceT.length), 
                                                              Math.min(traceC.length, traceG.length))) {
                        
                        // 计算四个通道的强度坐标
                        double yA = startY + sampleTrackHeight - 10 - (traceA[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                        double yT = startY + sampleTrackHeight - 10 - (traceT[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                        double yC = startY + sampleTrackHeight - 10 - (traceC[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                        double yG = startY + sampleTrackHeight - 10 - (traceG[peakIndex] / (double)maxIntensity) * (sampleTrackHeight - 20);
                        
                        // 向四个通道各添加一个点
                        tracePoints.get('A').add(new Point2D.Double(centerX, yA));
                        tracePoints.get('T').add(new Point2D.Double(centerX, yT));
                        tracePoints.get('C').add(new Point2D.Double(centerX, yC));
                        tracePoints.get('G').add(new Point2D.Double(centerX, yG));
                        
                        // 每隔20个点打印一次验证
                        if (alignPos % 20 == 0) {
                            System.out.println("  对齐位置" + alignPos + " (原始" + originalPos + ") -> Peak位置" + peakIndex + " -> 信号A=" + traceA[peakIndex] + " T=" + traceT[peakIndex]);
                        }
                    } else {
                        // Peak位置无效，当作gap处理
                        System.err.println("Warning: Peak位置" + peakIndex + "超出trace数组边界");
                        // An out-of-range peak is treated like a gap, breaking the line rather
                        // than joining across it.
                        addGapPoint(tracePoints, centerX, startY);
                    }
                } else {
                    // 没有对应的原始位置，当作gap处理
                    System.err.println("Warning: 对齐位置" + alignPos + "无对应原始位置");
                    addGapPoint(tracePoints, centerX, startY);
                }
            }
        }
        
        System.out.println("等宽模式构建完成 - 轨迹点数: A=" + tracePoints.get('A').size());
        
        return tracePoints;
    }
    
    /**
     * 添加Gap断点到轨迹
     */
    private void addGapPoint(Map<Character, List<Point2D.Double>> tracePoints, double centerX, double startY) {
        // 对于gap位置，我们添加null点来实现断开效果
        tracePoints.get('A').add(null);
        // A null in each channel keeps the four lists in step and splits the line at this column.
        tracePoints.get('T').add(null);
        tracePoints.get('C').add(null);
        tracePoints.get('G').add(null);
    }
    
    /**
     * 按照坐标转换链构建轨迹
     *
     * 坐标转换链：对齐位置 → 原始序列位置 → peak时间位置 → trace数据
     */
    private Map<Character, List<Point2D.Double>> buildOriginalTracePointsForAlignment(int alignStartPos, int alignEndPos,
                                                                                     int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                                                                     int[] peakPos, String alignedSequence,
                                                                                     Map<Integer, Integer> positionMap,
                                                                                     double startX, double startY, int maxIntensity) {
        // Follows the chain column → residue → peak sample → trace value, one gap-free run at a
        // time, producing dense points that follow the raw waveform.
        Map<Character, List<Point2D.Double>> tracePoints = new HashMap<>();
        tracePoints.put('A', new ArrayList<>());
        tracePoints.put('T', new ArrayList<>());
        tracePoints.put('C', new ArrayList<>());
        tracePoints.put('G', new ArrayList<>());

        System.out.println("=== 重构：按照正确坐标转换链构建轨迹 ===");
        System.out.println("对齐显示范围: " + displayStartBase + "-" + displayEndBase);

        // 分析对齐序列，找出需要连续绘制的段
        List<AlignmentSegment> segments = analyzeAlignmentSegments(alignedSequence, displayStartBase, displayEndBase);
        System.out.println("检测到 " + segments.size() + " 个连续段:");
        for (int i = 0; i < segments.size(); i++) {
            AlignmentSegment seg = segments.get(i);
            System.out.println("  段" + (i+1) + ": 对齐位置 " + seg.alignStart + "-" + seg.alignEnd +
                             " (原始位置 " + seg.originalStart + "-" + seg.originalEnd + ")");
        }

        // 为每个段构建连续的trace
        for (AlignmentSegment segment : segments) {
            // Each gap-free run becomes one stretch of points, and a null between runs lifts the
            // line over the gap. The check against the last run uses object identity, which is
            // exact because every run is a new object.
            processAlignmentSegment(segment, traceA, traceT, traceC, traceG, peakPos, alignedSequence,
                                  positionMap, startX, startY, maxIntensity, tracePoints);

            // 段之间插入断点，避免线条连续
            if (segment != segments.get(segments.size() - 1)) {
                tracePoints.get('A').add(null);
                tracePoints.get('T').add(null);
                tracePoints.get('C').add(null);
                tracePoints.get('G').add(null);
                System.out.println("插入段间断点");
            }
        }

        System.out.println("重构完成 - 总轨迹点数: A=" + tracePoints.get('A').size());
        return tracePoints;
    }

    /**
     * 分析对齐序列，找出连续的对齐段
     */
    private List<AlignmentSegment> analyzeAlignmentSegments(String alignedSequence, int startPos, int endPos) {
        // Splits the range into maximal gap-free runs. For "AC--GT" over columns 0 to 5, the runs
        // are 0–1 and 4–5.
        List<AlignmentSegment> segments = new ArrayList<>();
        // -1 means no run is currently open.
        int segmentStart = -1;

        for (int alignPos = startPos; alignPos <= endPos && alignPos < alignedSequence.length(); alignPos++) {
            char c = alignedSequence.charAt(alignPos);

            if (c != '-') {
                // 非gap位置
                if (segmentStart == -1) {
                    segmentStart = alignPos;
                }
            } else {
                // gap位置，结束当前段
                if (segmentStart != -1) {
                    // A gap closes the open run at the column just before it.
                    segments.add(createAlignmentSegment(segmentStart, alignPos - 1));
                    segmentStart = -1;
                }
            }
        }

        // 处理最后一段
        if (segmentStart != -1) {
            // A run still open after the loop is closed at endPos itself.
            segments.add(createAlignmentSegment(segmentStart, endPos));
        }

        return segments;
    }

    /**
     * 创建对齐段对象，包含坐标映射信息
     */
    private AlignmentSegment createAlignmentSegment(int alignStart, int alignEnd) {
        // 将对齐坐标转换为原始坐标
        int originalStart = convertAlignmentToOriginal(alignStart);
        // Both ends go through the reference-based conversion, so a run's original coordinates
        // count residues of the first aligned row.
        int originalEnd = convertAlignmentToOriginal(alignEnd);

        return new AlignmentSegment(alignStart, alignEnd, originalStart, originalEnd);
    }

    /**
     * 处理单个对齐段，构建连续的轨迹
     */
    private void processAlignmentSegment(AlignmentSegment segment, int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                       int[] peakPos, String alignedSequence, Map<Integer, Integer> positionMap,
                                       double startX, double startY, int maxIntensity, Map<Character, List<Point2D.Double>> tracePoints) {
        System.out.println("处理段: 对齐" + segment.alignStart + "-" + segment.alignEnd +
                         " → 原始" + segment.originalStart + "-" + segment.originalEnd);

        // 计算对应的trace范围
        int traceStartPos = calculateTraceSegmentStart(segment.originalStart, peakPos);
        // The trace window is widened a little past the run's first and last peaks.
        // calculateTraceSegmentEnd gets the A channel's length as its upper limit.
        int traceEndPos = calculateTraceSegmentEnd(segment.originalEnd, peakPos, traceA.length);

        System.out.println("  对应Trace范围: " + traceStartPos + "-" + traceEndPos);

        // 构建该段的连续轨迹
        buildContinuousSegmentTrace(segment, traceStartPos, traceEndPos, traceA, traceT, traceC, traceG,
                                   peakPos, startX, startY, maxIntensity, tracePoints);
    }

    /**
     * 计算trace段的起始位置
     */
    private int calculateTraceSegmentStart(int originalStart, int[] peakPos) {
        // A run starting at residue 0, or any negative index, starts at the first trace sample.
        if (originalStart <= 0) {
            return 0;
        }

        // 使用前一个碱基的peak位置，并向前扩展一些
        if (originalStart < peakPos.length) {
            // Example with peaks 10, 22, 35, 47 and start 2: the previous peak is 22 and the next
            // is 35. The midpoint of the two earlier peaks is 16, and a quarter-gap step back
            // gives 22 − 13 / 4 = 19. The larger value, 19, is returned.
            int currentPeak = originalStart > 0 ? peakPos[originalStart - 1] : 0;
            int nextPeak = peakPos[originalStart];
            int extendedStart = 0;
            // For start 1 there is no earlier pair, so the midpoint floor stays 0 and only the
            // quarter-gap rule applies.
            if (originalStart > 1) {
                // 前两个peak的中点
                extendedStart = (peakPos[originalStart - 2] + currentPeak) / 2;
            }

            // 计算向前扩展的位置（用于显示平滑过渡）
            int adjustedStart = Math.max(extendedStart, currentPeak - (nextPeak - currentPeak) / 4);

            System.out.println("    起始边界扩展: 原始位置" + originalStart + " -> 前一peak=" + currentPeak +
                             " -> 扩展起始=" + adjustedStart);
            return Math.max(0, adjustedStart);
        }

        // A start at or past the end of the peak table falls back to the last peak's sample.
        return peakPos.length > 0 ? peakPos[peakPos.length - 1] : 0;
    }

    /**
     * 计算trace段的结束位置
     */
    private int calculateTraceSegmentEnd(int originalEnd, int[] peakPos, int maxTraceLength) {
        // A run ending at or after the last residue with a peak takes the trace through to its
        // final sample.
        if (originalEnd >= peakPos.length - 1) {
            return maxTraceLength - 1;
        }

        // 使用后一个碱基的peak位置，并向后扩展一些
        if (originalEnd >= 0 && originalEnd < peakPos.length - 1) {
            // Example with peaks 10, 22, 35, 47, end 1 and 100 samples: the next peak is 35. The
            // quarter-gap reach is 35 + 3 = 38 and the ceiling is (35 + 47) / 2 − 1 = 40, so 38 is
            // returned.
            int currentPeak = peakPos[originalEnd];
            int nextPeak = peakPos[originalEnd + 1];
            int extendedEnd = maxTraceLength - 1;
            // Without a peak two residues ahead, the ceiling stays at the last trace sample.
            if (originalEnd + 2 < peakPos.length) {
                // 后两个peak的中点之前
                extendedEnd = (nextPeak + peakPos[originalEnd + 2]) / 2 - 1;
            }

            // 计算向后扩展的位置（用于显示平滑过渡）
            int adjustedEnd = Math.min(extendedEnd, nextPeak + (nextPeak - currentPeak) / 4);

            System.out.println("    结束边界扩展: 原始位置" + originalEnd + " -> 下一peak=" + nextPeak +
                             " -> 扩展结束=" + adjustedEnd);
            // The result never passes the last trace sample. A negative end skips the branch and
            // also returns that sample.
            return Math.min(maxTraceLength - 1, adjustedEnd);
        }

        return maxTraceLength - 1;
    }

    /**
     * 构建单个段的连续轨迹 - 每个计算出的trace位置都添加一个点
     */
    private void buildContinuousSegmentTrace(AlignmentSegment segment, int traceStart, int traceEnd,
                                          int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                          int[] peakPos, double startX, double startY, int maxIntensity,
                                          Map<Character, List<Point2D.Double>> tracePoints) {

        // 构建对齐位置到trace位置的映射
        Map<Integer, Integer> alignToTrace = buildAlignToTraceMapping(segment, peakPos);

        // 为每个trace位置添加点（建立连续轨迹）
        for (int tracePos = traceStart; tracePos <= traceEnd; tracePos++) {
            // Every trace sample in the window becomes one point per channel, skipping samples
            // outside the shortest channel. x comes from the sample's interpolated fractional
            // column, so peaks land on column centres and samples between peaks spread evenly.
            if (tracePos >= 0 && tracePos < Math.min(traceA.length, Math.min(traceT.length, Math.min(traceC.length, traceG.length)))) {

                // 计算对应的X坐标
                double xCoord = startX + (interpolateAlignmentPosition(tracePos, alignToTrace, segment) - displayStartBase) * baseWidth + baseWidth / 2;

                // 计算四个通道的强度Y坐标
                double yA = startY + sampleTrackHeight - 10 - (traceA[tracePos] / (double)maxIntensity) * (sampleTrackHeight - 20);
                double yT = startY + sampleTrackHeight - 10 - (traceT[tracePos] / (double)maxIntensity) * (sampleTrackHeight - 20);
                double yC = startY + sampleTrackHeight - 10 - (traceC[tracePos] / (double)maxIntensity) * (sampleTrackHeight - 20);
                double yG = startY + sampleTrackHeight - 10 - (traceG[tracePos] / (double)maxIntensity) * (sampleTrackHeight - 20);

                // 为四个通道添加点
                tracePoints.get('A').add(new Point2D.Double(xCoord, yA));
                tracePoints.get('T').add(new Point2D.Double(xCoord, yT));
                tracePoints.get('C').add(new Point2D.Double(xCoord, yC));
                tracePoints.get('G').add(new Point2D.Double(xCoord, yG));
            }
        }

        // The printed count is the window size, not the number of points actually added.
        System.out.println("  段轨迹构建完成 - 点数: " + (traceEnd - traceStart + 1));
    }

    /**
     * 构建从对齐位置到trace位置的映射
     */
    private Map<Integer, Integer> buildAlignToTraceMapping(AlignmentSegment segment, int[] peakPos) {
        // Columns are converted to residue indices through the reference row, then to peak
        // samples. Residues past the peak table get no entry.
        Map<Integer, Integer> mapping = new HashMap<>();

        // 映射有peak的位置
        for (int alignPos = segment.alignStart; alignPos <= segment.alignEnd; alignPos++) {
            int originalPos = convertAlignmentToOriginal(alignPos);
            if (originalPos >= 0 && originalPos < peakPos.length) {
                int tracePos = peakPos[originalPos];
                mapping.put(alignPos, tracePos);
            }
        }

        return mapping;
    }

    /**
     * 对对齐位置进行插值，用于填补trace位置
     */
    private double interpolateAlignmentPosition(int tracePos, Map<Integer, Integer> alignToTrace, AlignmentSegment segment) {
        // 找到最接近的已知点
        Integer lowerAlignPos = null, upperAlignPos = null;
        Integer lowerTracePos = null, upperTracePos = null;

        // One pass finds the nearest peak at or below the sample and the nearest at or above it.
        // With 5→100 and 6→112, sample 106 interpolates to column 5.5. Sample 100 matches both
        // sides and returns 5.
        for (Map.Entry<Integer, Integer> entry : alignToTrace.entrySet()) {
            int alignPos = entry.getKey();
            int peakPosForAlign = entry.getValue();

            // 找到最接近的下方点
            if (peakPosForAlign <= tracePos && (lowerTracePos == null || peakPosForAlign > lowerTracePos)) {
                lowerAlignPos = alignPos;
                lowerTracePos = peakPosForAlign;
            }

            // 找到最接近的上方点
            if (peakPosForAlign >= tracePos && (upperTracePos == null || peakPosForAlign < upperTracePos)) {
                upperAlignPos = alignPos;
                upperTracePos = peakPosForAlign;
            }
        }

        // 如果找不到合适的插值点，使用段的边界
        if (lowerAlignPos == null || upperAlignPos == null || lowerTracePos == null || upperTracePos == null) {
            // Outside all peaks, the nearest side is used unchanged, so samples before the first
            // peak pile onto that column. With no peaks at all, the run's first column is used.
            if (lowerAlignPos != null) {
                return lowerAlignPos;
            } else if (upperAlignPos != null) {
                return upperAlignPos;
            } else {
                return segment.alignStart;
            }
        }

        // 线性插值
        if (lowerTracePos.equals(upperTracePos)) {
            // Equal bracketing samples mean the sample sits exactly on a peak. The lower column is
            // used, which also avoids dividing by zero.
            return lowerAlignPos;
        } else {
            double ratio = (double)(tracePos - lowerTracePos) / (upperTracePos - lowerTracePos);
            return lowerAlignPos + ratio * (upperAlignPos - lowerAlignPos);
        }
    }

    /**
     * 将对齐坐标转换为原始坐标
     */
    private int convertAlignmentToOriginal(int alignPos) {
        // 通过alignmentResult中的参考序列比对结果进行转换
        if (alignmentResult == null || alignmentResult.getAlignedSequences() == null || alignmentResult.getAlignedSequences().isEmpty()) {
            // With no alignment data, the column is returned as is.
            System.err.println("Warning: No alignment result available, using direct mapping");
            return alignPos;  // 回退到直接映射
        }

        // The conversion always counts against the first aligned row of the result.
        String referenceAligned = alignmentResult.getAlignedSequences().get(0);  // 第一个是参考序列
        if (referenceAligned == null) {
            System.err.println("Warning: Reference aligned sequence is null, using direct mapping");
            return alignPos;
        }
        
        // Counts non-gap characters before the column. For "AC-GT", column 3 gives 2, and column
        // 2, a gap, also gives 2, the index of the next residue. Columns past the row's end return
        // the total residue count.
        int originalPos = 0;
        for (int i = 0; i <= alignPos && i < referenceAligned.length(); i++) {
            if (referenceAligned.charAt(i) != '-') {
                if (i == alignPos) {
                    return originalPos;
                }
                originalPos++;
            }
        }
        return originalPos;
    }

    /**
     * 从PeakInfo列表中查找特定对齐位置的信息
     */
    private PeakInfo findPeakInfoForAlignPos(List<PeakInfo> peakInfos, int alignPos) {
        // Linear scan that returns the first entry with a matching column, or null.
        for (PeakInfo peakInfo : peakInfos) {
            if (peakInfo.alignPos == alignPos) {
                return peakInfo;
            }
        }
        return null;
    }

    
    /**
     * 构建连续轨迹并正确处理Gap断开
     */
    private void buildContinuousTraceWithGapHandling(Map<Character, List<Point2D.Double>> tracePoints,
                                                   int startSignal, int endSignal,
                                                   int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                                   List<PeakInfo> peakInfos, String alignedSequence,
                                                   double startX, double startY, int maxIntensity) {
        // Emits one point per trace sample but breaks the line near gaps, judging each sample's
        // column from the nearest peak.
        System.out.println("=== 构建连续轨迹 + 智能Gap处理 ===");
        
        // 构建trace信号到对齐位置的映射
        Map<Integer, Integer> traceToAlignMap = buildTraceToAlignmentMap(peakInfos, startSignal, endSignal);
        
        // Walks every trace sample in the inclusive window. Samples outside the shortest channel
        // add nothing.
        for (int i = startSignal; i <= endSignal; i++) {
            if (i >= 0 && i < Math.min(Math.min(traceA.length, traceT.length), Math.min(traceC.length, traceG.length))) {
                
                // 计算X坐标 - 考虑实际的对齐位置
                double accurateX = calculateAccurateXCoordinate(i, peakInfos, startX);
                
                // 检查是否在Gap区域
                Integer alignPos = traceToAlignMap.get(i);
                // The sample's column comes from the ±10 window map. Samples not near any peak
                // have no column, count as not near a gap, and are drawn.
                boolean isInGapRegion = isNearGapPosition(alignPos, alignedSequence);
                
                // A sample whose column lies within two columns of a gap adds nulls. The line
                // therefore breaks over that whole neighbourhood, not just the gap column.
                if (isInGapRegion) {
                    // 在Gap区域，添加null来断开轨迹
                    tracePoints.get('A').add(null);
                    tracePoints.get('T').add(null);
                    tracePoints.get('C').add(null);
                    tracePoints.get('G').add(null);
                    System.out.println("Gap断开: trace位置" + i + " (对齐位置" + alignPos + ")");
                } else {
                    // 非Gap区域，正常绘制
                    double yA = startY + sampleTrackHeight - 10 - (traceA[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yT = startY + sampleTrackHeight - 10 - (traceT[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yC = startY + sampleTrackHeight - 10 - (traceC[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    double yG = startY + sampleTrackHeight - 10 - (traceG[i] / (double)maxIntensity) * (sampleTrackHeight - 20);
                    
                    tracePoints.get('A').add(new Point2D.Double(accurateX, yA));
                    tracePoints.get('T').add(new Point2D.Double(accurateX, yT));
                    tracePoints.get('C').add(new Point2D.Double(accurateX, yC));
                    tracePoints.get('G').add(new Point2D.Double(accurateX, yG));
                }
            }
        }
        
        System.out.println("连续轨迹构建完成 - 轨迹点数: A=" + tracePoints.get('A').size());
    }

    /**
     * 构建trace信号到对齐位置的映射
     */
    private Map<Integer, Integer> buildTraceToAlignmentMap(List<PeakInfo> peakInfos, int startSignal, int endSignal) {
        Map<Integer, Integer> map = new HashMap<>();
        
        // Each peak inside the window claims the 21 samples from 10 before to 10 after it, clipped
        // to the window. Where two peaks' claims overlap, the peak later in the list wins because
        // put replaces the entry.
        for (PeakInfo peakInfo : peakInfos) {
            if (peakInfo.peakPos >= startSignal && peakInfo.peakPos <= endSignal) {
                // 为每个peak位置创建前后±10个信号点的映射
                for (int offset = -10; offset <= 10; offset++) {
                    int signalIndex = peakInfo.peakPos + offset;
                    if (signalIndex >= startSignal && signalIndex <= endSignal) {
                        map.put(signalIndex, peakInfo.alignPos);
                    }
                }
            }
        }
        
        return map;
    }

    /**
     * 判断是否在Gap位置附近
     */
    private boolean isNearGapPosition(Integer alignPos, String alignedSequence) {
        // A null column, or one outside the row, counts as not near a gap.
        if (alignPos == null || alignPos < 0 || alignPos >= alignedSequence.length()) {
            return false;
        }
        
        // 检查当前位置和前后2个位置是否有Gap
        for (int offset = -2; offset <= 2; offset++) {
            // Checks the column and two on each side, clipped to the row. With a gap at 105,
            // columns 103 to 107 report true.
            int checkPos = alignPos + offset;
            if (checkPos >= 0 && checkPos < alignedSequence.length()) {
                if (alignedSequence.charAt(checkPos) == '-') {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * 计算准确的X坐标
     */
    private double calculateAccurateXCoordinate(int signalIndex, List<PeakInfo> peakInfos, double startX) {
        // 找到最接近的peak位置
        PeakInfo closestBefore = null, closestAfter = null;
        
        // For a list in ascending peak order, the last entry at or below the sample and the first
        // one above it bracket the sample. The loop stops at that first one.
        for (PeakInfo peakInfo : peakInfos) {
            if (peakInfo.peakPos <= signalIndex) {
                closestBefore = peakInfo;
            } else if (peakInfo.peakPos > signalIndex && closestAfter == null) {
                closestAfter = peakInfo;
                break;
            }
        }
        
        // 插值计算
        if (closestBefore != null && closestAfter != null) {
            // Between two peaks the column is interpolated linearly. Peaks at 200 (column 10) and
            // 212 (column 11) put sample 206 at column 10.5, which then goes through the usual
            // centre formula.
            double ratio = (double) (signalIndex - closestBefore.peakPos) / (closestAfter.peakPos - closestBefore.peakPos);
            double interpolatedAlignPos = closestBefore.alignPos + ratio * (closestAfter.alignPos - closestBefore.alignPos);
            return startX + (interpolatedAlignPos - displayStartBase) * baseWidth + baseWidth / 2;
        } else if (closestBefore != null) {
            // Past the last peak, the column advances 0.1 per sample, so sample 205 after column
            // 10 at sample 200 gives 10.5. Before the first peak it moves back at the same rate.
            return startX + (closestBefore.alignPos + (signalIndex - closestBefore.peakPos) * 0.1 - displayStartBase) * baseWidth + baseWidth / 2;
        } else if (closestAfter != null) {
            return startX + (closestAfter.alignPos - (closestAfter.peakPos - signalIndex) * 0.1 - displayStartBase) * baseWidth + baseWidth / 2;
        }
        
        // 默认计算
        return startX + (signalIndex / (double) peakInfos.get(peakInfos.size() - 1).peakPos) * (displayEndBase - displayStartBase + 1) * baseWidth;
    }
    
    /**
     * 绘制平滑轨迹线条
     */
    private void drawSmoothTraceLine(JIGSubPanel panel, List<Point2D.Double> points, Color color) {
        if (points == null || points.isEmpty()) return;
        
        // 全局alignment显示：线宽随baseWidth变化
        boolean isGlobal = isGlobalDisplay();
        // In global mode the stroke thins as columns widen: 3 − 0.1 × width, with a floor of 1.
        // Columns of 5.8 px give 2.42, and 20 px or more give 1. Regional mode always uses 1.
        float lineWidth = isGlobal ? Math.max(1f, 3f - (float)baseWidth * 0.1f) : 1;  // TraceViewer style
        
        Point2D.Double lastPoint = null;
        
        for (Point2D.Double point : points) {
            // A null clears the previous point, so no line crosses a gap, and the next real point
            // starts a new polyline.
            if (point == null) {
                // Gap point - this creates a break in the line
                lastPoint = null;
                continue;
            }
            
            // Draw connection to previous point
            if (lastPoint != null) {
                JIGElement connector = new JIGElement();
                connector.setElementType(JIGConstants.ElementType.Line);
                connector.setPoints(new Point2D[]{
                    new Point2D.Double(lastPoint.x, lastPoint.y),
                    new Point2D.Double(point.x, point.y)
                });
                connector.setDrawColor(color);
                connector.setDrawStroke(lineWidth);
                connector.setRelativePosArr(new Float[]{0f, 0f});
                panel.addElement(connector);
                lastPoint = point;
            } else {
                lastPoint = point;
            }
        }
    }

    /**
     * Draw base labels for aligned sequence (which letters to display)
     */
    private void drawAlignedBaseLabels(JIGSubPanel panel, List<BaseTraceSegment> mapping, 
                                      String alignedSequence, Map<Integer, Integer> positionMapping,
                                      double startX, double startY, List<Integer> displayRangeGaps) {
        
        // Letters come from the residue's BaseTraceMapper segment, not from the aligned row. They
        // are placed 10 px below the track on the plain column grid. Gap columns and residues
        // without a segment get no letter.
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            
            // Calculate coordinates like in drawSampleTrack
            double x = startX + (alignPos - displayStartBase) * baseWidth + baseWidth / 2;
            
            // Skip gap positions
            if (alignChar == '-') {
                continue;
            }
            
            // Find original position for this alignment position
            Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMapping);
            if (originalPos == null || originalPos >= mapping.size()) continue;
            
            BaseTraceSegment segment = mapping.get(originalPos);
            
            // Draw base label with correct color (under the traces)
            drawAlignedBaseLabel(panel, segment, x, startY + sampleTrackHeight + 10);
        }
    }

    /**
     * Draw segment-based traces with TraceViewer-style connected waveforms
     */
    private void drawSegmentBasedTraces(JIGSubPanel panel, List<BaseTraceSegment> mapping, String alignedSequence,
                                       Map<Integer, Integer> positionMapping, double startX, double startY, int maxIntensity) {
        // Phase 1: Collect all trace points for each channel across segments
        Map<Character, List<Point2D.Double>> tracePoints = buildContinuousTracePointsForAlignment(mapping, alignedSequence, 
                                                                                               positionMapping, startX, startY, maxIntensity);
        
        // Phase 2: Draw continuous waveforms that flow across segments
        drawContinuousTraceLine(panel, tracePoints.get('A'), getBaseColor('A'));
        // Points for all four channels are built first, then each channel is drawn on its own with
        // the gap-aware renderer, so lines never jump between channels.
        drawContinuousTraceLine(panel, tracePoints.get('T'), getBaseColor('T'));
        drawContinuousTraceLine(panel, tracePoints.get('C'), getBaseColor('C'));
        drawContinuousTraceLine(panel, tracePoints.get('G'), getBaseColor('G'));
    }
    
    /**
     * Build continuous trace points for each channel across all segments for aligned sequence
     */
    private Map<Character, List<Point2D.Double>> buildContinuousTracePointsForAlignment(List<BaseTraceSegment> mapping, String alignedSequence,
                                                                                       Map<Integer, Integer> positionMapping, double startX, double startY, int maxIntensity) {
        System.out.println("=== Segment模式构建连续轨迹点 ===");
        System.out.println("显示范围: " + displayStartBase + "-" + displayEndBase);
        
        // Initialize channel point lists
        Map<Character, List<Point2D.Double>> channelPoints = new HashMap<>();
        channelPoints.put('A', new ArrayList<>());
        channelPoints.put('T', new ArrayList<>());
        channelPoints.put('C', new ArrayList<>());
        channelPoints.put('G', new ArrayList<>());
        
        // These counters only feed the log lines.
        int gapCount = 0;
        int segmentCount = 0;
        
        // 使用与Gap检测一致的显示坐标系统
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSequence.length(); alignPos++) {
            char alignChar = alignedSequence.charAt(alignPos);
            double x = startX + (alignPos - displayStartBase) * baseWidth + baseWidth / 2;
            
            // A gap column adds one null per channel, which both renderers in
            // drawContinuousTraceLine treat as a break.
            if (alignChar == '-') {
                // Gap处理：插入断开标记
                channelPoints.get('A').add(null);
                channelPoints.get('T').add(null);
                channelPoints.get('C').add(null);
                channelPoints.get('G').add(null);
                gapCount++;
                System.out.println("Gap处理: 位置" + alignPos + " 插入断开标记");
                continue;
            }
            
            // Non-gap位置：计算对应的segment
            Integer originalPos = findOriginalPositionForAlignment(alignPos, positionMapping);
            // Each residue contributes whatever addSegmentPointsToContinuousTrace produces.
            // Columns whose residue has no segment add nothing, and the line joins straight across
            // them.
            if (originalPos != null && originalPos < mapping.size()) {
                BaseTraceSegment segment = mapping.get(originalPos);
                
                // 将segment的trace点添加到连续轨迹
                addSegmentPointsToContinuousTrace(channelPoints, segment, x, startY, maxIntensity);
                segmentCount++;
            }
        }
        
        System.out.println("Segment模式统计: Gap=" + gapCount + ", Segment=" + segmentCount);
        System.out.println("最终轨迹点数量 - A: " + channelPoints.get('A').size());
        System.out.println("=== Segment模式轨迹点构建完成 ===");
        
        return channelPoints;
    }
    
    /**
     * Add points from a segment to the continuous trace
     */
    private void addSegmentPointsToContinuousTrace(Map<Character, List<Point2D.Double>> channelPoints, 
                                                  BaseTraceSegment segment, double centerX, double startY, int maxIntensity) {
        // Points spread over the middle 80 percent of the column, the same width as the reference
        // boxes.
        double traceWidth = baseWidth * 0.8; // Slightly narrower than base width
        
        // Add points for each channel
        addChannelPointsToContinuousTrace(channelPoints.get('A'), segment.getTraceSegmentA(), centerX, traceWidth, startY, maxIntensity);
        addChannelPointsToContinuousTrace(channelPoints.get('T'), segment.getTraceSegmentT(), centerX, traceWidth, startY, maxIntensity);
        addChannelPointsToContinuousTrace(channelPoints.get('C'), segment.getTraceSegmentC(), centerX, traceWidth, startY, maxIntensity);
        addChannelPointsToContinuousTrace(channelPoints.get('G'), segment.getTraceSegmentG(), centerX, traceWidth, startY, maxIntensity);
    }
    
    /**
     * Add trace points for one channel to the continuous line
     * Uses a fixed low point density to keep the channels visually separate
     */
    private void addChannelPointsToContinuousTrace(List<Point2D.Double> channelPointList, int[] traceData, 
                                                   double centerX, double traceWidth, double startY, int maxIntensity) {
        // A null or empty channel array adds no points, so that channel simply joins across this
        // residue.
        if (traceData == null || traceData.length == 0) return;
        
        // Use very low, fixed point density
        int targetPoints = 1; // Few points per segment
        // With one target point, each residue contributes a single sample per channel, taken from
        // the middle of its segment.
        targetPoints = Math.max(1, Math.min(targetPoints, traceData.length)); // At least 1 point
        
        // Generate points across the trace width
        for (int i = 0; i < targetPoints; i++) {
            // With one point the ratio is 0.5, which puts x at the column centre. With more
            // points, the ratios run from 0 to 1 across the 80 percent band.
            double ratio = targetPoints > 1 ? (double)i / (targetPoints - 1) : 0.5;
            // The truncated index is computed, but y comes from the interpolated reading at the
            // exact fractional position.
            int traceIndex = (int) (ratio * (traceData.length - 1));
            
            // Spread traceX across the base width
            double traceX = centerX - traceWidth / 2 + (ratio * traceWidth);
            
            // Interpolate trace value for smooth curves
            double interpolatedValue = interpolateTraceValue(traceData, ratio * (traceData.length - 1));
            
            // Normalize intensity
            double normalizedIntensity = interpolatedValue / maxIntensity;
            double traceY = startY + sampleTrackHeight - 10 - (normalizedIntensity * (sampleTrackHeight - 20));
            
            channelPointList.add(new Point2D.Double(traceX, traceY));
        }
    }
    
    /**
     * Interpolate trace value at fractional position for smooth curves
     */
    private double interpolateTraceValue(int[] traceData, double position) {
        if (traceData == null || traceData.length == 0) return 0;
        
        // Reads a fractional sample position by linear interpolation: position 2.5 in the values
        // 0, 10, 20, 30 gives 25. Positions at or past the last index return the last value.
        int index1 = (int) position;
        int index2 = index1 + 1;
        double fraction = position - index1;
        
        if (index1 >= traceData.length - 1) {
            return traceData[traceData.length - 1];
        }
        
        // Linear interpolation between two points
        double value1 = traceData[index1];
        double value2 = traceData[index2];
        return value1 + (value2 - value1) * fraction;
    }
    
    /**
     * Draw continuous trace line that flows through segments with Gap handling
     * In global display mode, use simple connected lines; in regional mode, use curved segments
     */
    private void drawContinuousTraceLine(JIGSubPanel panel, List<Point2D.Double> points, Color color) {
        if (points == null || points.isEmpty()) return;
        
        boolean isGlobalDisplay = isGlobalDisplay();
        
        // Global views draw plain polylines with a stroke that depends on the column width.
        // Regional views split the points at nulls and draw each run as a Catmull-Rom curve.
        if (isGlobalDisplay) {
            // Global display: Use simple connected lines
            drawSimpleContinuousLine(panel, points, color);
        } else {
            // Regional display: Use curved segments for better visualization
            List<List<Point2D.Double>> continuousSegments = splitPointsByGaps(points);
            for (List<Point2D.Double> segment : continuousSegments) {
                // A run of one point cannot form a curve and is dropped.
                if (segment.size() < 2) continue;
                drawSmoothCurveSegment(panel, segment, color);
            }
        }
    }
    
    /**
     * Draw simple continuous line for global alignment view
     */
    private void drawSimpleContinuousLine(JIGSubPanel panel, List<Point2D.Double> points, Color color) {
        // Simple line connection with slight thickness to show density
        float lineWidth = Math.max(1.5f, 4f - (float)baseWidth * 0.2f);
        
        // The stroke is 4 − 0.2 × column width, with a floor of 1.5: columns of 5.8 px give 2.84,
        // and 12.5 px or more give 1.5. Nulls clear the previous point, as in drawSmoothTraceLine.
        Point2D.Double lastPoint = null;
        for (Point2D.Double point : points) {
            if (point == null) {
                // Gap point - break the line
                lastPoint = null;
                continue;
            }
            
            // Draw line segment to previous point
            if (lastPoint != null) {
                JIGElement line = new JIGElement();
                line.setElementType(JIGConstants.ElementType.Line);
                line.setPoints(new Point2D[]{
                    new Point2D.Double(lastPoint.x, lastPoint.y),
                    new Point2D.Double(point.x, point.y)
                });
                line.setDrawColor(color);
                line.setDrawStroke(lineWidth);
                line.setRelativePosArr(new Float[]{0f, 0f});
                panel.addElement(line);
                lastPoint = point;
            } else {
                lastPoint = point;
            }
        }
    }
    
    /**
     * Split points list by null values (gaps) into continuous segments
     */
    private List<List<Point2D.Double>> splitPointsByGaps(List<Point2D.Double> points) {
        // Cuts the list at nulls into runs of real points. Consecutive nulls, or nulls at either
        // end, produce no empty runs. For p1, p2, null, null, p3 the result is [p1, p2] and [p3].
        List<List<Point2D.Double>> segments = new ArrayList<>();
        List<Point2D.Double> currentSegment = new ArrayList<>();
        
        for (Point2D.Double point : points) {
            if (point == null) {
                // Gap encountered - finish current segment
                if (!currentSegment.isEmpty()) {
                    // A copy is stored because the working list is cleared and reused for the next
                    // run.
                    segments.add(new ArrayList<>(currentSegment));
                    currentSegment.clear();
                }
            } else {
                // Add point to current segment
                currentSegment.add(point);
            }
        }
        
        // Add final segment
        if (!currentSegment.isEmpty()) {
            // The last run is stored without a copy because the working list is not touched again.
            segments.add(currentSegment);
        }
        
        return segments;
    }
    
    /**
     * Draw smooth curved segment of trace
     */
    private void drawSmoothCurveSegment(JIGSubPanel panel, List<Point2D.Double> points, Color color) {
        if (points.size() < 2) return;
        
        // Create smooth curve using Catmull-Rom spline interpolation
        List<Point2D.Double> smoothPoints = interpolateCatmullRom(points, 3); // 3 subdivisions per segment
        
        // Draw smooth curve
        for (int i = 0; i < smoothPoints.size() - 1; i++) {
            // Joins each interpolated point to the next with a thin line. Points repeated where
            // spans meet give zero-length pieces.
            Point2D.Double p1 = smoothPoints.get(i);
            Point2D.Double p2 = smoothPoints.get(i + 1);
            
            JIGElement line = new JIGElement();
            line.setElementType(JIGConstants.ElementType.Line);
            line.setPoints(new Point2D[]{
                new Point2D.Double(p1.x, p1.y),
                new Point2D.Double(p2.x, p2.y)
            });
            line.setDrawColor(color);
            line.setDrawStroke(1); // Thin stroke
            line.setRelativePosArr(new Float[]{0f, 0f});
            panel.addElement(line);
        }
    }
    
    /**
     * Interpolate points using Catmull-Rom spline for smooth curves
     */
    private List<Point2D.Double> interpolateCatmullRom(List<Point2D.Double> points, int subdivisions) {
        // With fewer than two points the input list itself is returned.
        if (points.size() < 2) return points;
        
        List<Point2D.Double> result = new ArrayList<>();
        
        // Add extra points at beginning and end for proper curve
        List<Point2D.Double> extendedPoints = new ArrayList<>();
        // Phantom end points come from reflecting the second point through the first, and the
        // second-to-last through the last. This makes the curve's end tangents follow the first
        // and last spans.
        Point2D.Double first = points.get(0);
        Point2D.Double second = points.get(1);
        extendedPoints.add(new Point2D.Double(first.x - (second.x - first.x), 
                                             first.y - (second.y - first.y)));
        extendedPoints.addAll(points);
        Point2D.Double last = points.get(points.size() - 1);
        Point2D.Double beforeLast = points.get(points.size() - 2);
        extendedPoints.add(new Point2D.Double(last.x + (last.x - beforeLast.x),
                                             last.y + (last.y - beforeLast.y)));
        
        // Each real span p1→p2 uses its outer neighbours as p0 and p3. n points give n − 1 spans
        // of subdivisions + 1 samples each, with span ends repeated, so 4 points and 3
        // subdivisions give 12 points.
        for (int i = 1; i < extendedPoints.size() - 2; i++) {
            Point2D.Double p0 = extendedPoints.get(i - 1);
            Point2D.Double p1 = extendedPoints.get(i);
            Point2D.Double p2 = extendedPoints.get(i + 1);
            Point2D.Double p3 = extendedPoints.get(i + 2);
            
            // Generate subdivisions using Catmull-Rom formula
            for (int j = 0; j <= subdivisions; j++) {
                // t runs 0, 1/3, 2/3, 1 for three subdivisions.
                double t = (double) j / subdivisions;
                Point2D.Double interpolated = catmullRomInterpolate(p0, p1, p2, p3, t);
                result.add(interpolated);
            }
        }
        
        return result;
    }
    
    /**
     * Catmull-Rom spline interpolation formula
     */
    private Point2D.Double catmullRomInterpolate(Point2D.Double p0, Point2D.Double p1, 
                                               Point2D.Double p2, Point2D.Double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        
        // Uniform Catmull-Rom in expanded polynomial form. At t = 0 it returns p1 and at t = 1 it
        // returns p2, so the curve passes through every original point.
        double x = 0.5 * ((2 * p1.x) +
                          (-p0.x + p2.x) * t +
                          (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 +
                          (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3);
        
        double y = 0.5 * ((2 * p1.y) +
                          (-p0.y + p2.y) * t +
                          (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 +
                          (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3);
        
        return new Point2D.Double(x, y);
    }
    
    /**
     * Draw one channel's trace within a base, centered at the given position
     */
    private void drawChannelPeakAtPosition(JIGSubPanel panel, int[] trace, double centerX, 
                                          double startY, int maxIntensity, Color color) {
        // Spreads one channel's samples across the middle 80 percent of a column, first sample at
        // the band's left edge and last at its right. Fewer than two samples draw nothing. With 5
        // samples and 50 px columns, the band is 40 px and samples sit 10 px apart.
        if (trace == null || trace.length <= 1) return;
        
        double traceWidth = baseWidth * 0.8; // Slightly narrower than base width
        
        // Draw connected line segments for this channel within the segment
        for (int i = 0; i < trace.length - 1; i++) {
            double x1 = centerX - traceWidth / 2 + (i * traceWidth / (trace.length - 1));
            double x2 = centerX - traceWidth / 2 + ((i + 1) * traceWidth / (trace.length - 1));
            
            double intensity1 = trace[i] / (double) maxIntensity;
            double intensity2 = trace[i + 1] / (double) maxIntensity;
            
            double y1 = startY + sampleTrackHeight - 10 - (intensity1 * (sampleTrackHeight - 20));
            double y2 = startY + sampleTrackHeight - 10 - (intensity2 * (sampleTrackHeight - 20));
            
            // Draw line segment with precise color
            JIGElement lineSeg = new JIGElement();
            lineSeg.setElementType(JIGConstants.ElementType.Line);
            lineSeg.setPoints(new Point2D[] {
                new Point2D.Double(x1, y1),
                new Point2D.Double(x2, y2)
            });
            lineSeg.setDrawColor(color);
            lineSeg.setDrawStroke(1f); // Standard trace line width
            lineSeg.setRelativePosArr(new Float[] {0f, 0f});
            panel.addElement(lineSeg);
        }
    }

    /**
     * Draw aligned base label (single base for aligned sequence)
     */
    private void drawAlignedBaseLabel(JIGSubPanel panel, BaseTraceSegment segment,
                                     double x, double y) {
        // Only A, C, G and T, in either case, are drawn, and they are upper-cased. Any other call,
        // such as N, leaves the column without a letter. The font is 1.3 times the base size,
        // which is 18 at the default 14.
        char base = segment.getBase();
        
        // Only draw for valid bases
        if (base != 'A' && base != 'T' && base != 'C' && base != 'G' && 
            base != 'a' && base != 't' && base != 'c' && base != 'g') {
            return;
        }
        
        JIGElement baseElement = new JIGElement();
        baseElement.setElementType(JIGConstants.ElementType.Text);
        baseElement.setPoints(new Point2D[]{
            new Point2D.Double(x, y)
        });
        baseElement.setText(String.valueOf(Character.toUpperCase(base)));
        
        // Set color based on base type - with larger, more prominent font
        baseElement.setDrawColor(getBaseColor(base));
        baseElement.setFont(createFont("Arial", Font.BOLD, 1.3f));
        baseElement.setRelativePosArr(new Float[]{-0.5f, 0.5f});
        
        panel.addElement(baseElement);
    }

    /**
     * Find corresponding aligned sequence for a sample
     */
    private String findAlignedSequenceForSample(String sampleName) {
        // Delegates to the alignment result. Whether it returns a gapped row or null decides
        // whether drawSampleTrack draws traces or a warning.
        return alignmentResult.findAlignedSequence(sampleName);
    }

    /**
     * Filter segments within specified range
     */
    private List<BaseTraceSegment> filterSegmentsInRange(List<BaseTraceSegment> mapping, int startBase, int endBase) {
        // Keeps the segments whose base position lies in the inclusive range, in list order.
        List<BaseTraceSegment> filtered = new ArrayList<>();
        
        for (BaseTraceSegment segment : mapping) {
            int pos = segment.getBasePosition();
            if (pos >= startBase && pos <= endBase) {
                filtered.add(segment);
            }
        }
        
        return filtered;
    }

    /**
     * Calculate maximum signal intensity for scaling
     */
    private int calculateMaxIntensity(List<BaseTraceSegment> mapping) {
        // The scale comes from the highest sample in any channel of any segment across the whole
        // read, not just the visible range. Zooming in therefore never rescales the waveforms.
        int max = 0;
        
        for (BaseTraceSegment segment : mapping) {
            max = Math.max(max, getMaxInArray(segment.getTraceSegmentA()));
            max = Math.max(max, getMaxInArray(segment.getTraceSegmentT()));
            max = Math.max(max, getMaxInArray(segment.getTraceSegmentC()));
            max = Math.max(max, getMaxInArray(segment.getTraceSegmentG()));
        }
        
        // A floor of 1 keeps the y scaling finite when every sample is zero or the list is empty.
        return Math.max(max, 1); // Avoid division by zero
    }

    /**
     * Get maximum value in array
     */
    private int getMaxInArray(int[] array) {
        // Null and empty arrays count as 0, so they never raise the maximum.
        if (array == null || array.length == 0) return 0;
        return Arrays.stream(array).max().orElse(0);
    }

    /**
     * Extract sample name from file name
     */
    private String extractSampleName(String fileName) {
        // Remove .ab1 extension and return base name
        if (fileName.endsWith(".ab1")) {
            // Only a lowercase .ab1 suffix is removed, so "x.AB1" stays whole. The result is used
            // both for the track label and for the alignment lookup.
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Method to set reference sequence colors
     */
    public void setReferenceSequenceColors(Color colorA, Color colorT, Color colorG, Color colorC) {
        // Replaces all four channel colours, which getBaseColor then hands to the reference boxes,
        // waveforms and letters alike.
        this.colorA = colorA;
        this.colorT = colorT;
        this.colorG = colorG;
        this.colorC = colorC;
    }

    /**
     * Get color for a base based on user specifications
     */
    private Color getBaseColor(char base) {
        // User specified colors: A蓝、T橙、G绿、C红
        switch (Character.toUpperCase(base)) {
            // Case-insensitive. Every other character, including N and the gap sign, is drawn in
            // gray.
            case 'A': return colorA;  // 蓝色 #0066ff
            case 'T': return colorT;  // 橙色 #ff9933
            case 'G': return colorG;  // 绿色 #33cc33
            case 'C': return colorC;  // 红色 #ff3300
            default: return java.awt.Color.GRAY;
        }
    }

    /**
     * Add title and labels to the panel
     */
    private void addTitleAndLabels(JIGSubPanel panel, double panelWidth, double panelHeight) {
        // Main title
        JIGElement title = new JIGElement();
        title.setElementType(JIGConstants.ElementType.Text);
        // The title is centred on the panel width, 30 px from the top, and shows the inclusive
        // range.
        title.setPoints(new Point2D[]{new Point2D.Double(panelWidth / 2, 30)});
        title.setText("Multi-Sample Sanger Sequencing Alignment Visualization" +
                " (Bases " + displayStartBase + "-" + displayEndBase + ")");
        title.setDrawColor(java.awt.Color.BLACK);
        title.setFont(createFont("Arial", Font.BOLD, 1.15f));
        panel.addElement(title);
    }

    /**
     * Test method for UnifiedMultiTrackVisualizer with dual visualization mode
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== Unified Multi-Track Visualizer Test - 双模式评估 ===");
        
        File refFile = new File("demodata/ref.fa");
        SequenceAligner aligner = new SequenceAligner(refFile);
        
        List<File> ab1Files = Arrays.asList(
            new File("demodata/13.P-F.10144028.W01368B01.D08.ab1"),
            new File("demodata/14.P-F.10144029.W01368B02.D09.ab1"),
            new File("demodata/5.P-F.10144020.W01368A05.C12.ab1")
        );
        
        // Demonstration run: one alignment feeds two visualizers, one for the whole alignment and
        // one for columns 300 to 400.
        aligner.addAb1Files(ab1Files);
        SequenceAligner.AlignmentResult alignResult = aligner.performAlignment();
        
        // 模式1：全局alignment显示 - 评估整体GAP处理
        System.out.println("\n=== 模式1：全局显示 (整个alignment) - 评估整体GAP处理 ===");
        UnifiedMultiTrackVisualizer visualizerGlobal = new UnifiedMultiTrackVisualizer(alignResult, ab1Files);
        System.out.println("使用用户指定配色: A(蓝色#0066ff) T(橙色#ff9933) G(绿色#33cc33) C(红色#ff3300)");
        visualizerGlobal.setGlobalDisplay();
        visualizerGlobal.generateVisualization();
        
        // 模式2：区域显示 - 专注GAP区域细节
        System.out.println("\n=== 模式2：区域显示 (300-400bp) - 专注GAP区域细节 ===");
        UnifiedMultiTrackVisualizer visualizerRegion = new UnifiedMultiTrackVisualizer(alignResult, ab1Files);
        // The regional run keeps the default 50 px columns and 200 px tracks, because only global
        // mode resizes them.
        visualizerRegion.setDisplayRange(300, 400);
        System.out.println("设置局部显示范围: 300-400bp");
        visualizerRegion.generateVisualization();
        
        // Cleanup runs once, after both visualizers have drawn from the shared alignment result.
        aligner.cleanup();
        
        System.out.println("\n=== 双模式输出完成！===");
        System.out.println("生成的文件:");
        System.out.println("- unified_multitrack_global.svg (全局显示)");
        System.out.println("- unified_multitrack_300_400.svg (区域显示 300-400bp)"); 
        System.out.println("\n请分别评估两个文件中的GAP处理效果：");
        System.out.println("1. 全局文件：整体GAP分布和trace连续性");
        System.out.println("2. 区域文件：GAP边界处理和trace断开效果");
    }
    
    /**
     * 完全连续的trace绘制方法 - 创建无Gap的轨迹信号
     */
    private void drawFullyContinuousTraces(JIGSubPanel panel, String alignedSeq, Map<Integer, Integer> positionMap,
                                          int[] traceA, int[] traceT, int[] traceC, int[] traceG, int[] peakPos,
                                          List<Integer> displayRangeGaps, double startX, double startY, int maxIntensity) {
        System.out.println("=== 完全连续trace绘制 ===");
        
        // 收集所有trace点的X坐标映射，确保连续性
        Map<Integer, Double> traceToXMap = new HashMap<>();
        // Two maps keyed by trace sample index, one holding the x position and one the owning
        // alignment column. Together they let the channel renderer draw in sample order while
        // still knowing where the alignment has gaps.
        Map<Integer, Integer> traceToAlignMap = new HashMap<>();
        
        // 第一遍：建立trace点到X坐标的映射
        for (int alignPos = displayStartBase; alignPos <= displayEndBase && alignPos < alignedSeq.length(); alignPos++) {
            char alignChar = alignedSeq.charAt(alignPos);
            // Gap columns own no trace samples.
            if (alignChar == '-') continue;
            
            // 找到对应的原始位置和trace范围
            Integer originalPos = null;
            // Reverse lookup of the residue for this column. The map's values are never null, so
            // equals is called directly.
            for (Map.Entry<Integer, Integer> entry : positionMap.entrySet()) {
                if (entry.getValue().equals(alignPos)) {
                    originalPos = entry.getKey();
                    break;
                }
            }
            
            // Each residue owns samples from the midpoint with its previous peak to the midpoint
            // with its next, so peaks 10, 22, 35 give the middle residue samples 16 to 28. The
            // first residue starts at sample 0, and the last ends 50 samples after its peak or at
            // the A channel's end.
            if (originalPos != null && originalPos < peakPos.length) {
                int tracePoint = peakPos[originalPos];
                
                // 为每个碱基分配连续的trace范围，扩展到相邻碱基的中点
                int startTrace = 0;
                int endTrace = 0;
                
                if (originalPos == 0) {
                    startTrace = 0;  // 第一个碱基从开头开始
                } else {
                    // 与前一个碱基的中点
                    int prevPeak = peakPos[originalPos - 1];
                    startTrace = (prevPeak + tracePoint) / 2;
                }
                
                if (originalPos == peakPos.length - 1) {
                    // 最后一个碱基延续到peak后50个点，但不超过trace结束
                    endTrace = Math.min(traceA.length - 1, tracePoint + 50);
                } else {
                    // 与后一个碱基的中点
                    int nextPeak = peakPos[originalPos + 1];
                    endTrace = (tracePoint + nextPeak) / 2;
                }
                
                // 为这个碱基的trace范围建立X坐标映射
                double baseX = startX + (alignPos - displayStartBase) * baseWidth + baseWidth / 2;
                
                // Boundary samples are shared by neighbouring residues, and the later column's put
                // wins.
                for (int traceIdx = startTrace; traceIdx <= endTrace; traceIdx++) {
                    if (traceIdx < traceA.length) {
                        // 线性插值X坐标，确保trace图连续
                        double progress = (double)(traceIdx - startTrace) / Math.max(1, endTrace - startTrace);
                        // The owned samples are stretched across the full column. For samples 16
                        // to 28 in a 50 px column starting at 400, peak sample 22 lands at 400 + 6
                        // / 12 × 50 = 425, the centre.
                        double interpolatedX = baseX - baseWidth / 2 + progress * baseWidth;
                        traceToXMap.put(traceIdx, interpolatedX);
                        traceToAlignMap.put(traceIdx, alignPos);
                    }
                }
            }
        }
        
        // 绘制连续轨迹 - 只在对齐位置的Gap点断开
        drawContinuousTraceChannelWithAlignmentGapDetection(panel, traceA, traceToXMap, traceToAlignMap, alignedSeq, startY, maxIntensity, getBaseColor('A'));
        // All four channels use the same sample-to-x map, so their waveforms share one horizontal
        // axis.
        drawContinuousTraceChannelWithAlignmentGapDetection(panel, traceT, traceToXMap, traceToAlignMap, alignedSeq, startY, maxIntensity, getBaseColor('T'));
        drawContinuousTraceChannelWithAlignmentGapDetection(panel, traceC, traceToXMap, traceToAlignMap, alignedSeq, startY, maxIntensity, getBaseColor('C'));
        drawContinuousTraceChannelWithAlignmentGapDetection(panel, traceG, traceToXMap, traceToAlignMap, alignedSeq, startY, maxIntensity, getBaseColor('G'));
        
        System.out.println("完全连续trace绘制完成，映射了 " + traceToXMap.size() + " 个trace点");
    }
    
    /**
     * 绘制单个通道的连续trace轨迹 - 只在真正的Gap位置断开
     */
    private void drawContinuousTraceChannelWithAlignmentGapDetection(JIGSubPanel panel, int[] traceChannel, 
                                                                   Map<Integer, Double> traceToXMap, 
                                                                   Map<Integer, Integer> traceToAlignMap,
                                                                   String alignedSeq, double startY, int maxIntensity, Color color) {
        // Same vertical scale as elsewhere: (height − 20) / maxIntensity per unit of intensity.
        double yScale = (sampleTrackHeight - 20) / (double) maxIntensity;
        
        // 获取排序后的trace位置列表
        List<Integer> sortedTracePoints = new ArrayList<>(traceToXMap.keySet());
        // Sorting by sample index puts neighbouring samples side by side in recording order before
        // they are joined.
        Collections.sort(sortedTracePoints);
        
        // 连接相邻的trace点，但在真正的Gap位置断开
        for (int i = 0; i < sortedTracePoints.size() - 1; i++) {
            int trace1 = sortedTracePoints.get(i);
            int trace2 = sortedTracePoints.get(i + 1);
            
            // 确保trace点在通道数据范围内
            if (trace1 >= traceChannel.length || trace2 >= traceChannel.length) continue;
            
            // 获取X坐标和对应的对齐位置
            Double x1 = traceToXMap.get(trace1);
            Double x2 = traceToXMap.get(trace2);
            Integer align1 = traceToAlignMap.get(trace1);
            Integer align2 = traceToAlignMap.get(trace2);
            
            // Pairs lacking an x position or a column are skipped.
            if (x1 == null || x2 == null || align1 == null || align2 == null) continue;
            
            // 只在对齐位置之间真正存在Gap时才断开
            boolean canConnect = !hasGapBetweenAlignmentPositions(align1, align2, alignedSeq);
            
            // Two neighbouring samples are joined unless a gap column lies strictly between their
            // columns. Samples in the same or adjacent columns always join.
            if (canConnect) {
                double y1 = startY + sampleTrackHeight - 10 - traceChannel[trace1] * yScale;
                double y2 = startY + sampleTrackHeight - 10 - traceChannel[trace2] * yScale;
                
                JIGElement line = new JIGElement();
                line.setElementType(JIGConstants.ElementType.Line);
                line.setPoints(new Point2D[]{
                    new Point2D.Double(x1, y1),
                    new Point2D.Double(x2, y2)
                });
                line.setDrawColor(color);
                line.setDrawStroke(1f);
                panel.addElement(line);
            } else {
                System.out.println("方案3 GAP断开: alignment位置" + align1 + "->" + align2 + " (trace[" + trace1 + "]->[" + trace2 + "])");
            }
        }
    }
    
    /**
     * 检查两个对齐位置之间是否真正存在Gap字符
     */
    private boolean hasGapBetweenAlignmentPositions(int align1, int align2, String alignedSeq) {
        // Order-independent, since the pair is sorted first. Columns 104 and 106 with a gap at 105
        // return true; 104 and 105 return false because no column lies strictly between them.
        int start = Math.min(align1, align2);
        int end = Math.max(align1, align2);
        
        // 检查对齐位置之间是否有'-'字符（Gap）
        for (int i = start + 1; i < end && i < alignedSeq.length(); i++) {
            if (alignedSeq.charAt(i) == '-') {
                return true;  // 找到Gap字符，说明这里应该断开
            }
        }
        return false;  // 没有Gap字符，可以连续绘制
    }
    
    /**
     * 绘制单个通道的连续trace轨迹 - 按距离判断是否连接
     */
    private void drawContinuousTraceChannel(JIGSubPanel panel, int[] traceChannel, Map<Integer, Double> traceToXMap, 
                                          double startY, int maxIntensity, Color color) {
        // Variant that decides breaks by distance rather than by reading the aligned row, through
        // shouldConnectTracePoints.
        double yScale = (sampleTrackHeight - 20) / (double) maxIntensity;
        
        // 获取排序后的trace位置列表
        List<Integer> sortedTracePoints = new ArrayList<>(traceToXMap.keySet());
        Collections.sort(sortedTracePoints);
        
        // 连接相邻的trace点，但避免跨越Gap区域的异常连接
        for (int i = 0; i < sortedTracePoints.size() - 1; i++) {
            int trace1 = sortedTracePoints.get(i);
            int trace2 = sortedTracePoints.get(i + 1);
            
            // 确保trace点在通道数据范围内
            if (trace1 >= traceChannel.length || trace2 >= traceChannel.length) continue;
            
            // 获取X坐标
            Double x1 = traceToXMap.get(trace1);
            Double x2 = traceToXMap.get(trace2);
            
            if (x1 == null || x2 == null) continue;
            
            // 安全检查：只连接距离合理的点，避免过长的连接线
            if (!shouldConnectTracePoints(trace1, trace2, x1, x2)) continue;
            
            double y1 = startY + sampleTrackHeight - 10 - traceChannel[trace1] * yScale;
            double y2 = startY + sampleTrackHeight - 10 - traceChannel[trace2] * yScale;
            
            JIGElement line = new JIGElement();
            line.setElementType(JIGConstants.ElementType.Line);
            line.setPoints(new Point2D[]{
                new Point2D.Double(x1, y1),
                new Point2D.Double(x2, y2)
            });
            line.setDrawColor(color);
            line.setDrawStroke(1f);
            panel.addElement(line);
        }
    }
    
    /**
     * 检查两个trace点是否应该连接（避免Gap区域的异常连接）
     */
    private boolean shouldConnectTracePoints(int trace1, int trace2, double x1, double x2) {
        // 检查trace位置距离是否合理
        if (Math.abs(trace2 - trace1) > 50) return false;  // 距离太远，可能跨越Gap
        
        // 检查X坐标距离是否合理
        double distance = Math.abs(x2 - x1);
        // Two limits break the line: samples more than 50 apart, or points more than 1.5 columns
        // apart on screen. At 50 px columns the screen limit is 75 px.
        double maxExpectedDistance = baseWidth * 1.5;  // 允许50%的变化
        
        // 如果X坐标距离过大，说明trace点跨越了Gap区域，必须断开
        if (distance > maxExpectedDistance) {
            System.out.println("GAP断开检测: trace[" + trace1 + "]->[" + trace2 + "] X距离=" + String.format("%.1f", distance) + " > 阈值=" + String.format("%.1f", maxExpectedDistance));
            return false;
        }
        
        return true;
    }
    
    // === GUI交互支持方法 ===
    
    /**
     * 默认构造函数 - 供GUI使用，稍后设置数据
     */
    public UnifiedMultiTrackVisualizer() {
    }
    
    /**
     * 设置参考序列文件 (GUI使用)
     */
    public void setReferenceFile(String filePath) {
        // Setting this path also marks the instance as GUI-driven for
        // adjustCanvasForGlobalDisplay. It and setAb1Files must both be set before
        // generateGlobalVisualization or generateRegionalVisualization, which is how a no-argument
        // instance gets its data.
        this.guiReferenceFilePath = filePath;
    }
    
    /**
     * 设置AB1文件列表 (GUI使用)
     */
    public void setAb1Files(List<String> filePaths) {
        // The list is kept as passed. An empty list is rejected later by the generate methods.
        this.guiAb1FilePaths = filePaths;
    }
    
    /**
     * 设置GUI颜色参数
     */
    public void setColorsForGUI(Color colorA, Color colorT, Color colorG, Color colorC) {
        // Same effect as setReferenceSequenceColors. The generate methods copy the colours into
        // the instance they build.
        setReferenceSequenceColors(colorA, colorT, colorG, colorC);
    }
    
    /**
     * 设置字体大小 (GUI参数)
     */
    public void setBaseFontSize(int fontSize) {
        // Base size for createFont, which every text element multiplies by its own factor.
        this.guiBaseFontSize = fontSize;
    }
    
    /**
     * 设置轨道高度 (GUI参数)
     */
    public void setTrackHeight(double height) {
        // Taken as given. In GUI mode adjustCanvasForGlobalDisplay keeps it, and the generate
        // methods copy it into the instance they build.
        this.sampleTrackHeight = height;
    }
    
    /**
     * 设置碱基宽度 (GUI参数)
     */
    public void setBaseWidth(double width) {
        // Pixels per column, kept by the GUI branch of adjustCanvasForGlobalDisplay. The canvas
        // width then grows as 400 + columns × width.
        this.baseWidth = width;
    }
    
    /**
     * 设置是否显示顶部碱基 (GUI参数)
     */
    public void setShowTopBases(boolean show) {
        this.guiShowTopBases = show;
    }
    
    /**
     * 设置是否显示底部碱基 (GUI参数)
     */
    public void setShowBottomBases(boolean show) {
        this.guiShowBottomBases = show;
    }
    
    /**
     * 设置是否显示图例 (GUI参数)
     */
    public void setShowLegend(boolean show) {
        this.guiShowLegend = show;
    }
    
    /**
     * 设置是否显示坐标轴 (GUI参数)
     */
    public void setShowAxes(boolean show) {
        this.guiShowAxes = show;
    }
    
    /**
     * 设置是否显示标尺 (GUI参数)
     */
    public void setShowRuler(boolean show) {
        this.guiShowRuler = show;
    }
    
    /**
     * 设置是否显示Gap (GUI参数)
     */
    public void setShowGaps(boolean show) {
        this.guiShowGaps = show;
    }
    
    /**
     * 为GUI创建动态字体 - 使用GUI设置的字体大小
     */
    private Font createFont(String name, int style, float sizeMultiplier) {
        // Sizes are rounded from the base size times the multiplier. At 14, factor 0.7 gives 10,
        // 0.85 gives 12, 1.15 gives 16 and 1.3 gives 18.
        int actualSize = Math.round(guiBaseFontSize * sizeMultiplier);
        return new Font(name, style, actualSize);
    }
    
    /**
     * 应用所有GUI交互参数到可视化器
     */
    private void applyGUIParameters(int fontSize, boolean showTopBases, boolean showBottomBases,
                                   boolean showLegend, boolean showAxes, boolean showRuler, boolean showGaps) {
        // Applies all appearance settings at once and logs them. The generate methods call it on
        // their new instance with this instance's values.
        this.guiBaseFontSize = fontSize;
        this.guiShowTopBases = showTopBases;
        this.guiShowBottomBases = showBottomBases;
        this.guiShowLegend = showLegend;
        this.guiShowAxes = showAxes;
        this.guiShowRuler = showRuler;
        this.guiShowGaps = showGaps;
        
        System.out.println("应用GUI参数:");
        System.out.println("  字体大小: " + fontSize);
        System.out.println("  显示顶部碱基: " + showTopBases);
        System.out.println("  显示底部碱基: " + showBottomBases);
        System.out.println("  显示图例: " + showLegend);
        System.out.println("  显示坐标轴: " + showAxes);
        System.out.println("  显示标尺: " + showRuler);
        System.out.println("  显示Gap: " + showGaps);
    }
    
    /**
     * 生成全局可视化 - GUI接口方法，包含所有GUI交互参数
     */
    public JIGSubPanel generateGlobalVisualization() throws Exception {
        // Both the reference path and a non-empty AB1 path list are required, or an
        // IllegalStateException is thrown before any file is touched.
        if (guiReferenceFilePath == null || guiAb1FilePaths == null || guiAb1FilePaths.isEmpty()) {
            throw new IllegalStateException("请先设置参考序列文件和AB1文件");
        }
        
        // 创建序列比对器
        File refFile = new File(guiReferenceFilePath);
        // A new aligner and visualizer are built on every call, so each call reads and aligns the
        // files again.
        SequenceAligner aligner = new SequenceAligner(refFile);
        
        // 添加AB1文件
        List<File> ab1Files = new ArrayList<>();
        for (String filePath : guiAb1FilePaths) {
            ab1Files.add(new File(filePath));
        }
        aligner.addAb1Files(ab1Files);
        
        // 执行比对
        SequenceAligner.AlignmentResult result = aligner.performAlignment();
        
        // 创建并配置可视化器
        UnifiedMultiTrackVisualizer visualizer = new UnifiedMultiTrackVisualizer(result, ab1Files);
        
        // 设置GUI参数
        visualizer.guiReferenceFilePath = this.guiReferenceFilePath;
        // Copying the GUI paths makes the new instance take the GUI branch in
        // adjustCanvasForGlobalDisplay, which keeps the copied baseWidth and sampleTrackHeight
        // instead of deriving them.
        visualizer.guiAb1FilePaths = this.guiAb1FilePaths;
        
        // 继承当前所有GUI设置的参数
        visualizer.colorA = this.colorA;
        // Colours, width and height must be copied before generateVisualization, which reads them
        // while sizing and drawing.
        visualizer.colorT = this.colorT;
        visualizer.colorG = this.colorG;
        visualizer.colorC = this.colorC;
        visualizer.baseWidth = this.baseWidth;
        visualizer.sampleTrackHeight = this.sampleTrackHeight;
        
        // 应用外观参数并设置全局显示模式
        visualizer.applyGUIParameters(guiBaseFontSize, guiShowTopBases, guiShowBottomBases, 
                                     guiShowLegend, guiShowAxes, guiShowRuler, guiShowGaps);
        visualizer.setGlobalDisplay();
        visualizer.generateVisualization();
        
        // The panel belongs to the new instance. This instance's lastGeneratedPanel is left as it
        // was, so exportSVG on this object does not see the result.
        return visualizer.lastGeneratedPanel;
    }
    
    /**
     * 生成局部可视化 - GUI接口方法，包含所有GUI交互参数
     */
    public JIGSubPanel generateRegionalVisualization(int startBase, int endBase) throws Exception {
        if (guiReferenceFilePath == null || guiAb1FilePaths == null || guiAb1FilePaths.isEmpty()) {
            throw new IllegalStateException("请先设置参考序列文件和AB1文件");
        }
        
        // 创建序列比对器
        File refFile = new File(guiReferenceFilePath);
        SequenceAligner aligner = new SequenceAligner(refFile);
        
        // 添加AB1文件
        List<File> ab1Files = new ArrayList<>();
        for (String filePath : guiAb1FilePaths) {
            ab1Files.add(new File(filePath));
        }
        aligner.addAb1Files(ab1Files);
        
        // 执行比对
        SequenceAligner.AlignmentResult result = aligner.performAlignment();
        
        // 创建并配置可视化器
        UnifiedMultiTrackVisualizer visualizer = new UnifiedMultiTrackVisualizer(result, ab1Files);
        
        // 设置GUI参数
        visualizer.guiReferenceFilePath = this.guiReferenceFilePath;
        visualizer.guiAb1FilePaths = this.guiAb1FilePaths;
        
        // 继承当前所有GUI设置的参数
        visualizer.colorA = this.colorA;
        visualizer.colorT = this.colorT;
        visualizer.colorG = this.colorG;
        visualizer.colorC = this.colorC;
        visualizer.baseWidth = this.baseWidth;
        visualizer.sampleTrackHeight = this.sampleTrackHeight;
        
        // 应用外观参数并设置局部显示模式
        visualizer.applyGUIParameters(guiBaseFontSize, guiShowTopBases, guiShowBottomBases, 
                                     guiShowLegend, guiShowAxes, guiShowRuler, guiShowGaps);
        // The range is passed through unchecked. The new instance is never put in global mode, so
        // the range stays as given.
        visualizer.setDisplayRange(startBase, endBase);
        visualizer.generateVisualization();
        
        return visualizer.lastGeneratedPanel;
    }
    
    /**
     * 导出为SVG格式
     */
    public void exportToSVG(String outputPath) throws Exception {
        // Always renders the global view, running a new alignment, then passes the panel and
        // target file to JIGUtils.quickSave. Exceptions propagate to the caller.
        JIGSubPanel panel = generateGlobalVisualization();
        JIGUtils.quickSave(new File(outputPath), panel);
        System.out.println("SVG已导出到: " + outputPath);
    }
    
    /**
     * 导出为PNG格式 - 实际以SVG格式保存，可用工具转换
     */
    public void exportToPNG(String outputPath) throws Exception {
        JIGSubPanel panel = generateGlobalVisualization();
        
        try {
            // A trailing lowercase .png, .jpg or .jpeg becomes .svg. Any other path, including
            // upper-case extensions, is used unchanged with the same saved content.
            String svgPath = outputPath.replaceAll("\\.(png|jpg|jpeg)$", ".svg");
            JIGUtils.quickSave(new File(svgPath), panel);
            System.out.println("已导出为SVG格式: " + svgPath);
            System.out.println("提示：您可以使用在线工具将SVG转换为PNG/JPG");
        } catch (Exception e) {
            // A save failure comes back as a plain Exception carrying only the original message.
            throw new Exception("导出失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取可视化配置摘要
     */
    public String getVisualizationSummary() {
        // Reports the reference file's name, the number of AB1 paths, and the current column width
        // and track height. A placeholder is used when no reference is chosen, and 0 when no AB1
        // list is set.
        StringBuilder summary = new StringBuilder();
        summary.append("可视化配置摘要:\n");
        summary.append("- 参考序列: ").append(guiReferenceFilePath != null ? new File(guiReferenceFilePath).getName() : "未选择").append("\n");
        summary.append("- AB1文件数: ").append(guiAb1FilePaths != null ? guiAb1FilePaths.size() : 0).append("\n");
        summary.append("- 碱基宽度: ").append(baseWidth).append("px\n");
        summary.append("- 轨道高度: ").append(sampleTrackHeight).append("px\n");
        return summary.toString();
    }

}
