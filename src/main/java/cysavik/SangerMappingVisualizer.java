/*
 * Plots four-channel Sanger trace intensities (A, T, C, G) for a window of per-base segments onto
 * one JIGSubPanel, which is saved to a file whose name ends in ".svg" and then shown.
 * generateVisualization calls createMainPanel, which selects the window's segments, derives the x
 * extent (including gap space) and the peak intensity, fixes the panel scalars, and then draws
 * axes, traces and title. drawMappedTraces picks one of three layouts: raw AB1 arrays cut at peak
 * positions, equal-width segments, or variable-width segments joined into continuous lines. The
 * display range, gap break points, mode flags and gap multiplier are shared fields, so every
 * setter must run before generateVisualization reads them.
 */
package cysavik;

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

public class SangerMappingVisualizer {

    /**
     * Segments are addressed by list index when the window is selected, while gap checks compare
     * segment.getBasePosition(); both numberings meet only where a segment's position equals its
     * index.
     */
    private List<BaseTraceMapper.BaseTraceSegment> segments;
    /**
     * Derived once in the constructor; the extension-stripping rule is shown on the first
     * constructor.
     */
    private String outputFileName;
    /**
     * Read only by the original-trace layout; the two shorter constructors leave it null, so that
     * layout falls back to continuous traces.
     */
    private Ab1Reader.Ab1Data ab1Data; // 原始数据引用

    // 图形参数
    private double canvasWidth = 1200;
    /**
     * The canvas spans 0..1200 by 0..600; createMainPanel carves margins out of these to get the
     * plot area.
     */
    private double canvasHeight = 600;
    /**
     * Inclusive start index into segments; setDisplayRange clamps it to at least 0.
     */
    private int displayStartBase = 0;
    /**
     * Inclusive end index; the default of 50 is not clamped until setDisplayRange runs, but
     * getDisplaySegments also stops at the list size.
     */
    private int displayEndBase = 50;
    private boolean showBaseLabels = true;
    private boolean showConfidence = true;
    /**
     * When set, a grey vertical line marks the start of each segment in both segment-based
     * layouts.
     */
    private boolean showSegmentBoundaries = true;

    // 等宽模式参数
    private boolean equalWidthMode = false;
    /**
     * In x data units, not canvas pixels: scalarX maps the whole computed width onto the
     * 1050-pixel plot, so 6 bases at 120 plus one 120-wide gap (840 units) are drawn about 1.25
     * pixels per unit.
     */
    private double baseWidth = 50.0;  // 每个碱基的固定宽度

    // 原始trace数据模式
    private boolean originalTraceMode = false;  // 使用原始trace数据绘制而不是分段

    // GAP相关字段
    private List<Integer> gapBreakPoints;
    /**
     * Scales every gap width in all three layouts; setGapWidthMultiplier keeps it at 1 or more.
     */
    private int gapWidthMultiplier = 1;  // GAP宽度倍数

    public SangerMappingVisualizer(List<BaseTraceMapper.BaseTraceSegment> segments, String fileName) {
        this.segments = segments;
        // The regex drops only the last extension, so "run.ab1" gives "sanger_mapping_run.svg" and
        // "a.b.ab1" gives "sanger_mapping_a.b.svg"; a null fileName throws here.
        this.outputFileName = "sanger_mapping_" + fileName.replaceAll("\\.[^.]+$", "") + ".svg";
        // Starts with no gaps, so every gap-width sum evaluates to zero until break points are
        // added.
        this.gapBreakPoints = new ArrayList<>();
        this.ab1Data = null;
    }

    // 构造函数重载：支持GAP断点
    public SangerMappingVisualizer(List<BaseTraceMapper.BaseTraceSegment> segments, String fileName, 
                                 List<Integer> gapBreakPoints) {
        this.segments = segments;
        this.outputFileName = "sanger_mapping_" + fileName.replaceAll("\\.[^.]+$", "") + ".svg";
        // Copied so that later changes to the caller's list don't shift the gaps drawn; null
        // becomes an empty list.
        this.gapBreakPoints = gapBreakPoints != null ? new ArrayList<>(gapBreakPoints) : new ArrayList<>();
        this.ab1Data = null;
    }

    // 完整构造函数：包含GAP断点和原始数据
    public SangerMappingVisualizer(List<BaseTraceMapper.BaseTraceSegment> segments, String fileName,
                                 List<Integer> gapBreakPoints, Ab1Reader.Ab1Data ab1Data) {
        // Same setup as the gap constructor, plus the raw AB1 data that the original-trace layout
        // needs.
        this.segments = segments;
        this.outputFileName = "sanger_mapping_" + fileName.replaceAll("\\.[^.]+$", "") + ".svg";
        this.gapBreakPoints = gapBreakPoints != null ? new ArrayList<>(gapBreakPoints) : new ArrayList<>();
        this.ab1Data = ab1Data;
    }

    /**
     * 设置显示范围
     */
    public void setDisplayRange(int startBase, int endBase) {
        // Negative starts clamp to 0; the end clamps to the last segment index, so with 30
        // segments a request for 0..50 becomes 0..29.
        this.displayStartBase = Math.max(0, startBase);
        // With an empty segment list the end becomes -1, the window is empty and createMainPanel
        // returns a bare panel.
        this.displayEndBase = Math.min(segments.size() - 1, endBase);
    }

    /**
     * 设置图形选项
     */
    public void setOptions(boolean showBaseLabels, boolean showConfidence, boolean showSegmentBoundaries) {
        // These flags are read while drawing, so changes after generateVisualization don't affect
        // the saved file.
        this.showBaseLabels = showBaseLabels;
        this.showConfidence = showConfidence;
        this.showSegmentBoundaries = showSegmentBoundaries;
    }

    /**
     * 设置等宽模式
     * @param equalWidthMode 是否启用等宽模式
     * @param baseWidth 每个碱基的固定宽度（像素）
     */
    public void setEqualWidthMode(boolean equalWidthMode, double baseWidth) {
        // baseWidth is also what each gap uses in equal-width mode, scaled by the multiplier.
        this.equalWidthMode = equalWidthMode;
        this.baseWidth = baseWidth;
    }

    /**
     * 设置等宽模式（使用默认宽度）
     */
    public void setEqualWidthMode(boolean equalWidthMode) {
        // The default of 50.0 matches the field's initial value.
        setEqualWidthMode(equalWidthMode, 50.0);  // 默认宽度
    }

    /**
     * 启用原始trace数据模式
     * @param originalTraceMode 是否使用原始trace数据绘制而不是分段
     */
    public void setOriginalTraceMode(boolean originalTraceMode) {
        // Takes effect only when ab1Data is present and has all four traces and the peak
        // positions; otherwise drawing falls back to continuous traces.
        this.originalTraceMode = originalTraceMode;
    }

    /**
     * 设置GAP宽度倍数
     * @param multiplier 宽度倍数（1=正常，2=双倍，3=三倍等）
     */
    public void setGapWidthMultiplier(int multiplier) {
        // Values below 1 clamp to 1, so 0 or -2 give normal-width gaps and gaps can never shrink
        // or vanish.
        this.gapWidthMultiplier = Math.max(1, multiplier);
    }

    /**
     * 添加GAP断点
     * @param breakPoint 在哪个碱基位置后插入GAP
     */
    public void addGapBreakPoint(int breakPoint) {
        // The duplicate check keeps each break point once; contains is a linear scan, which is
        // fine for a short list.
        if (!gapBreakPoints.contains(breakPoint)) {
            gapBreakPoints.add(breakPoint);
            // Re-sorting after every insert keeps the list ascending, which the title relies on to
            // show gaps in order.
            Collections.sort(gapBreakPoints);
        }
    }

    /**
     * 设置GAP断点列表
     * @param breakPoints GAP断点位置列表
     */
    public void setGapBreakPoints(List<Integer> breakPoints) {
        // Replaces the whole list with a sorted copy; null clears all gaps.
        this.gapBreakPoints = breakPoints != null ? new ArrayList<>(breakPoints) : new ArrayList<>();
        Collections.sort(this.gapBreakPoints);
    }

    /**
     * 生成Sanger mapping可视化图
     */
    public void generateVisualization() throws Exception {
        // The panel is fully built before saving, so the file and the on-screen view show the same
        // elements.
        JIGSubPanel subPanel = createMainPanel();
        
        // 导出文件
        JIGUtils.quickSave(new File(outputFileName), subPanel);
        System.out.println("Sanger mapping visualization exported to: " + outputFileName);
        
        // 显示图形
        JIGUtils.quickShow(new JIGSubPanel[]{subPanel});
    }

    /**
     * 创建主面板
     */
    private JIGSubPanel createMainPanel() {
        JIGSubPanel subPanel = new JIGSubPanel();
        subPanel.setComponentType(JIGConstants.ComponentType.Panel);
        // The panel's bounding box is the full canvas, from (0,0) to (1200,600).
        subPanel.setPoints(new Point2D[]{
            new Point2D.Double(0, 0),
            new Point2D.Double(canvasWidth, canvasHeight)
        });

        // 获取显示的segments
        List<BaseTraceMapper.BaseTraceSegment> displaySegments = getDisplaySegments();
        
        // No axes or title are drawn for an empty window; the empty panel is still saved and
        // shown.
        if (displaySegments.isEmpty()) {
            System.out.println("No segments in display range");
            return subPanel;
        }

        // 计算坐标系
        double totalDisplayWidth = calculateTotalDisplayWidth(displaySegments);
        int maxIntensity = calculateMaxIntensity(displaySegments);
        
        // 定义边距
        double leftMargin = 100;
        double rightMargin = 50;
        double topMargin = 100;
        double bottomMargin = 150;
        
        // 计算绘图区域
        double plotWidth = canvasWidth - leftMargin - rightMargin;
        double plotHeight = canvasHeight - topMargin - bottomMargin;
        
        // 创建坐标缩放器
        Scalar scalarX = new Scalar(0, totalDisplayWidth, leftMargin, leftMargin + plotWidth);
        // The Y scalar is inverted: 110% of the peak maps to the top margin (y=100) and 0 maps to
        // 450, leaving 10% headroom for the title and putting negative data values into the bottom
        // margin, where labels go.
        Scalar scalarY = new Scalar(maxIntensity * 1.1, 0, topMargin, canvasHeight - bottomMargin);

        // These domain extents are what the drawing helpers receive; maxY includes the 10%
        // headroom, so a peak of 1000 gives maxY 1100 and gap markers reaching 990.
        double maxX = totalDisplayWidth;
        double maxY = maxIntensity * 1.1;

        // 设置面板的坐标系
        subPanel.setPanelScalarX(scalarX);
        subPanel.setPanelScalarY(scalarY);

        // 绘制坐标轴
        drawAxes(subPanel, scalarX, scalarY, (int)totalDisplayWidth, maxIntensity);
        
        // 绘制映射的trace数据
        drawMappedTraces(subPanel, displaySegments, maxX, maxY);
        
        // 添加标签
        addLabels(subPanel, displaySegments, maxX, maxY);

        return subPanel;
    }

    /**
     * 获取在显示范围内的segments
     */
    private List<BaseTraceMapper.BaseTraceSegment> getDisplaySegments() {
        // Returns a new list each call; getAdjustedX and drawGapMarker call this again rather than
        // reusing the window.
        List<BaseTraceMapper.BaseTraceSegment> displaySegments = new ArrayList<>();
        // Both bounds are inclusive, and the size check protects against an unclamped
        // displayEndBase.
        for (int i = displayStartBase; i <= displayEndBase && i < segments.size(); i++) {
            displaySegments.add(segments.get(i));
        }
        return displaySegments;
    }

    /**
     * 计算显示区域的总trace点数
     */
    private int calculateTotalTracePoints(List<BaseTraceMapper.BaseTraceSegment> displaySegments) {
        // Sums segment lengths, which are the x extent of each segment in variable-width mode.
        int totalPoints = 0;
        for (BaseTraceMapper.BaseTraceSegment segment : displaySegments) {
            totalPoints += segment.getSegmentLength();
        }
        return totalPoints;
    }

    /**
     * 计算最大信号强度
     */
    private int calculateMaxIntensity(List<BaseTraceMapper.BaseTraceSegment> displaySegments) {
        // Starting at 0 means a window whose channels are all null or empty yields 0.
        int maxIntensity = 0;
        for (BaseTraceMapper.BaseTraceSegment segment : displaySegments) {
            // Each of the four channels is checked for every segment, so the Y scale fits the
            // tallest peak of any base.
            maxIntensity = Math.max(maxIntensity, getMaxIntensityInSegment(segment.getTraceSegmentA()));
            maxIntensity = Math.max(maxIntensity, getMaxIntensityInSegment(segment.getTraceSegmentT()));
            maxIntensity = Math.max(maxIntensity, getMaxIntensityInSegment(segment.getTraceSegmentC()));
            maxIntensity = Math.max(maxIntensity, getMaxIntensityInSegment(segment.getTraceSegmentG()));
        }
        return maxIntensity;
    }

    /**
     * 计算GAP的实际像素宽度
     * @param displaySegments 当前显示的segments
     * @return GAP的像素宽度
     */
    private double calculateGapWidth(List<BaseTraceMapper.BaseTraceSegment> displaySegments) {
        // Gap widths are in x data units like everything else, so they scale together with the
        // traces.
        if (equalWidthMode) {
            // 等宽模式：GAP等于一个碱基宽度，再乘以倍数
            return baseWidth * gapWidthMultiplier;
        } else {
            // 变宽模式：基于平均segment长度计算
            if (displaySegments.isEmpty()) {
                // Only a fallback: createMainPanel returns before drawing for an empty window.
                return 50.0 * gapWidthMultiplier;
            }
            // Example: segment lengths 10, 12 and 14 average 12, so with multiplier 2 each gap is
            // 24 units.
            double avgSegmentLength = (double) calculateTotalTracePoints(displaySegments) / displaySegments.size();
            return avgSegmentLength * gapWidthMultiplier;
        }
    }

    /**
     * 计算显示区域的总宽度（考虑等宽模式和GAP）
     */
    private double calculateTotalDisplayWidth(List<BaseTraceMapper.BaseTraceSegment> displaySegments) {
        // This local shadows the field; the field is read through this.baseWidth on the next
        // branch.
        double baseWidth;
        if (equalWidthMode) {
            baseWidth = displaySegments.size() * this.baseWidth;
        } else {
            baseWidth = calculateTotalTracePoints(displaySegments);
        }
        
        // 计算需要添加的GAP宽度
        int gapCount = 0;
        // Only gaps whose position lies inside the inclusive display range add width, e.g. range
        // 0..20 with gaps at 10 and 30 counts one.
        for (Integer gapPoint : gapBreakPoints) {
            if (gapPoint >= displayStartBase && gapPoint <= displayEndBase) {
                gapCount++;
            }
        }
        
        // Every gap in the window gets the same width, so the total is count times one gap width.
        double gapWidth = gapCount * calculateGapWidth(displaySegments);
        
        return baseWidth + gapWidth;
    }

    /**
     * 获取segment中的最大强度值
     */
    private int getMaxIntensityInSegment(int[] traceData) {
        // Null or empty channels count as zero intensity, so missing data never raises the scale.
        if (traceData == null || traceData.length == 0) return 0;
        return Arrays.stream(traceData).max().orElse(0);
    }

    /**
     * 根据之前的GAP数量计算调整后的X坐标
     */
    private double getAdjustedX(int basePosition, double originalX) {
        // With no gaps the input x is returned unchanged.
        if (gapBreakPoints.isEmpty()) {
            return originalX;
        }
        int gapCount = 0;
        for (Integer gapPoint : gapBreakPoints) {
            // Counts the gaps at or before basePosition inside the window, e.g. gaps at 5 and 12
            // with window 0..20 shift position 12 by two gap widths and position 8 by one.
            if (gapPoint >= displayStartBase && gapPoint <= basePosition && gapPoint <= displayEndBase) {
                gapCount++;
            }
        }
        // Recomputes the window and gap width per call, so the offset follows the current
        // settings.
        return originalX + gapCount * calculateGapWidth(getDisplaySegments());
    }

    /**
     * 判断该碱基位置前是否有GAP
     */
    private boolean isGapBefore(int basePosition) {
        // An exact match against the segment's own base position; a break point that matches no
        // displayed segment draws no gap in the segment-based layouts.
        return gapBreakPoints.contains(basePosition);
    }

    /**
     * 绘制GAP标记（背景区域、两侧边界线和文字）
     */
    private void drawGapMarker(JIGSubPanel subPanel, double gapStartX, double maxY) {
        // Uses the segment-based gap width; the original-trace layout passes its own width to the
        // overload instead.
        drawGapMarker(subPanel, gapStartX, maxY, calculateGapWidth(getDisplaySegments()));
    }

    /**
     * 绘制给定宽度的GAP标记（背景区域、两侧边界线和文字）
     */
    private void drawGapMarker(JIGSubPanel subPanel, double gapStartX, double maxY, double gapWidth) {

        // The shaded band spans the full gap width, from the x axis to 90% of maxY, so it stays
        // below the title at 105%.
        JIGElement gapArea = new JIGElement();
        gapArea.setElementType(JIGConstants.ElementType.Rectangle);
        gapArea.setPoints(new Point2D[]{
            new Point2D.Double(gapStartX, 0),
            new Point2D.Double(gapStartX + gapWidth, maxY * 0.9)
        });
        // Alpha 128 makes the band half transparent, so traces drawn in the same area stay
        // visible.
        gapArea.setFillColor(new Color(240, 240, 240, 128));
        gapArea.setDrawColor(Color.LIGHT_GRAY);
        subPanel.addElement(gapArea);

        // Red edges of stroke 2 mark where the trace is cut on both sides of the gap.
        JIGElement leftLine = new JIGElement();
        leftLine.setElementType(JIGConstants.ElementType.Line);
        leftLine.setPoints(new Point2D[]{
            new Point2D.Double(gapStartX, 0),
            new Point2D.Double(gapStartX, maxY * 0.9)
        });
        leftLine.setDrawColor(Color.RED);
        leftLine.setDrawStroke(2.0f);
        subPanel.addElement(leftLine);

        JIGElement rightLine = new JIGElement();
        rightLine.setElementType(JIGConstants.ElementType.Line);
        rightLine.setPoints(new Point2D[]{
            new Point2D.Double(gapStartX + gapWidth, 0),
            new Point2D.Double(gapStartX + gapWidth, maxY * 0.9)
        });
        rightLine.setDrawColor(Color.RED);
        rightLine.setDrawStroke(2.0f);
        subPanel.addElement(rightLine);

        JIGElement gapText = new JIGElement();
        gapText.setElementType(JIGConstants.ElementType.Text);
        // The "GAP" text sits at the horizontal centre of the band and half of maxY.
        gapText.setPoints(new Point2D[]{new Point2D.Double(gapStartX + gapWidth / 2, maxY * 0.5)});
        gapText.setText("GAP");
        gapText.setDrawColor(Color.RED);
        gapText.setFont(new Font("Arial", Font.BOLD, 12));
        subPanel.addElement(gapText);
    }

    /**
     * 绘制映射的trace数据
     */
    private void drawMappedTraces(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, 
                                 double totalWidth, double maxY) {
        // Only one layout draws per panel; the width computed earlier assumed the segment-based
        // spacing for all three.
        if (originalTraceMode) {
            // 原始trace数据模式：直接使用原始trace数据绘制
            drawOriginalTraceMode(subPanel, displaySegments, maxY);
        } else if (equalWidthMode) {
            // 等宽模式：分别绘制每个segment
            drawSegmentBasedTraces(subPanel, displaySegments, maxY);
        } else {
            // 变宽模式：绘制连续的trace线条
            drawContinuousTraces(subPanel, displaySegments, maxY);
        }
    }

    /**
     * 原始trace数据模式：直接使用GAP断点作为分割点
     */
    private void drawOriginalTraceMode(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, double maxY) {
        // Without raw data this layout cannot run, so it warns on stderr and draws the
        // variable-width layout instead.
        if (ab1Data == null) {
            System.err.println("Warning: Ab1Data not available for original trace mode, falling back to continuous traces");
            drawContinuousTraces(subPanel, displaySegments, maxY);
            return;
        }

        // 获取原始trace数据
        int[] originalTraceA = ab1Data.getTraceA();
        int[] originalTraceT = ab1Data.getTraceT();
        int[] originalTraceC = ab1Data.getTraceC();
        int[] originalTraceG = ab1Data.getTraceG();
        int[] peakPositions = ab1Data.getPeakPositions();

        // All four channels and the peak table are needed, since the same index is read from each
        // array.
        if (originalTraceA == null || originalTraceT == null || originalTraceC == null || originalTraceG == null || peakPositions == null) {
            System.err.println("Warning: Missing trace data, falling back to continuous traces");
            drawContinuousTraces(subPanel, displaySegments, maxY);
            return;
        }

        // 计算显示范围对应的trace索引范围
        int startIndex = displayStartBase < peakPositions.length ? peakPositions[displayStartBase] : 0;
        int endIndex;

        // The window ends midway between the last base's peak and the next peak; e.g. peaks 17 and
        // 29 give sample 23.
        if (displayEndBase < peakPositions.length) {
            if (displayEndBase + 1 < peakPositions.length) {
                endIndex = (peakPositions[displayEndBase] + peakPositions[displayEndBase + 1]) / 2;
            } else {
                // With no following peak, the end falls back to the last sample index all four
                // channels share.
                endIndex = Math.min(originalTraceA.length - 1, 
                                Math.min(originalTraceT.length - 1,
                                        Math.min(originalTraceC.length - 1, originalTraceG.length - 1)));
            }
        } else {
            // The same shared last index is used when the end base lies beyond the peak table.
            endIndex = Math.min(originalTraceA.length - 1, 
                            Math.min(originalTraceT.length - 1,
                                    Math.min(originalTraceC.length - 1, originalTraceG.length - 1)));
        }

        // 构建trace点数据，根据GAP断点分段
        Map<Character, List<Point2D.Double>> tracePointsMap = buildOriginalTracePoints(
            startIndex, endIndex, originalTraceA, originalTraceT, originalTraceC, originalTraceG, peakPositions);

        // 绘制每个碱基的trace线条
        drawContinuousTraceLine(subPanel, tracePointsMap.get('A'), getBaseColor('A'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('T'), getBaseColor('T'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('C'), getBaseColor('C'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('G'), getBaseColor('G'));

        // 绘制标注
        drawOriginalTraceAnnotations(subPanel, displaySegments, maxY, peakPositions);
    }

    /**
     * 构建原始trace模式的点数据，根据GAP断点分段
     */
    private Map<Character, List<Point2D.Double>> buildOriginalTracePoints(int startIndex, int endIndex,
                                                                        int[] traceA, int[] traceT, int[] traceC, int[] traceG,
                                                                        int[] peakPositions) {
        // All four lists are created up front so the later get calls never return null.
        Map<Character, List<Point2D.Double>> tracePointsMap = new HashMap<>();
        tracePointsMap.put('A', new ArrayList<>());
        tracePointsMap.put('T', new ArrayList<>());
        tracePointsMap.put('C', new ArrayList<>());
        tracePointsMap.put('G', new ArrayList<>());

        // 计算GAP的中间断点（用于添加中断标记）
        List<Integer> gapMidPoints = calculateGapMidpoints(peakPositions, startIndex);

        // 构建连续的数据点
        for (int i = startIndex; i <= endIndex && i < Math.min(traceA.length, Math.min(traceT.length, Math.min(traceC.length, traceG.length))); i++) {
            // Relative x makes the first sample sit at x=0, matching the left end of the X axis.
            double relativeX = i - startIndex;
            
            // A trace
            tracePointsMap.get('A').add(new Point2D.Double(relativeX, traceA[i]));
            // T trace
            tracePointsMap.get('T').add(new Point2D.Double(relativeX, traceT[i]));
            // C trace
            tracePointsMap.get('C').add(new Point2D.Double(relativeX, traceC[i]));
            // G trace
            tracePointsMap.get('G').add(new Point2D.Double(relativeX, traceG[i]));
        }

        // 如果有GAP，需要在trace点列表中添加null标记来表示断点
        if (!gapMidPoints.isEmpty()) {
            // Skipped with no midpoints, leaving one unbroken line per channel.
            insertGapBreaks(tracePointsMap, gapMidPoints, startIndex, endIndex);
        }

        return tracePointsMap;
    }

    /**
     * 计算GAP中间断点位置
     */
    private List<Integer> calculateGapMidpoints(int[] peakPositions, int startIndex) {
        List<Integer> gapMidPoints = new ArrayList<>();
        
        // Only break points inside the display range and inside the peak table produce a midpoint.
        for (Integer breakPoint : gapBreakPoints) {
            if (breakPoint >= displayStartBase && breakPoint <= displayEndBase && breakPoint < peakPositions.length) {
                int currentPeakPos = peakPositions[breakPoint];
                // For the last peak there is no neighbour, so a point 50 samples further on stands
                // in for it.
                int nextPeakPos = breakPoint + 1 < peakPositions.length ? peakPositions[breakPoint + 1] : currentPeakPos + 50;
                
                // GAP中间位置
                int gapMidPos = (currentPeakPos + nextPeakPos) / 2;
                int relativeGapMidPos = gapMidPos - startIndex;
                
                // A midpoint before the window start would fall left of the data and is dropped.
                if (relativeGapMidPos >= 0) {
                    gapMidPoints.add(relativeGapMidPos);
                }
            }
        }
        
        // Sorted so insertGapBreaks and the annotation offsets can rely on ascending order.
        Collections.sort(gapMidPoints);
        return gapMidPoints;
    }

    /**
     * 在trace点列表中插入GAP断点标记
     */
    private void insertGapBreaks(Map<Character, List<Point2D.Double>> tracePointsMap, 
                               List<Integer> gapMidPoints, int startIndex, int endIndex) {
        // 为每个GAP在中间位置插入null点，这样trace线条会在GAP处断开
        for (int i = gapMidPoints.size() - 1; i >= 0; i--) {  // 从后往前插入，避免索引变化
            // Walking from the last gap backwards matters: findInsertIndex compares the stored x
            // values with unshifted midpoints, and only points after the current gap have been
            // shifted so far, so earlier positions are still found correctly.
            int gapPos = gapMidPoints.get(i);
            
            // 找到需要插入null的位置
            int insertIndex = findInsertIndex(tracePointsMap.get('A'), gapPos);
            
            if (insertIndex >= 0) {
                // 在所有trace中插入null点
                tracePointsMap.get('A').add(insertIndex, null);
                tracePointsMap.get('T').add(insertIndex, null);
                tracePointsMap.get('C').add(insertIndex, null);
                tracePointsMap.get('G').add(insertIndex, null);
                
                // 调整GAP后的所有点位置
                adjustPointsAfterGap(tracePointsMap, insertIndex + 1, calculateGapWidthForOriginalTrace(endIndex - startIndex));
            }
        }
    }

    /**
     * 找到插入GAP断点的位置
     */
    private int findInsertIndex(List<Point2D.Double> pointList, int gapPos) {
        // Null breaks are skipped, so an inserted break never satisfies the x test itself.
        for (int i = 0; i < pointList.size(); i++) {
            Point2D.Double point = pointList.get(i);
            if (point != null && point.x >= gapPos) {
                return i;
            }
        }
        // If every point lies before the gap, the break is appended at the end of the list.
        return pointList.size();
    }

    /**
     * 调整GAP后的所有点位置
     */
    private void adjustPointsAfterGap(Map<Character, List<Point2D.Double>> tracePointsMap, int startIndex, double gapWidth) {
        // Shifts all four channels by the same amount so they stay aligned.
        for (char base : tracePointsMap.keySet()) {
            List<Point2D.Double> pointList = tracePointsMap.get(base);
            
            for (int i = startIndex; i < pointList.size(); i++) {
                Point2D.Double point = pointList.get(i);
                // Null break markers have no coordinates and are left in place.
                if (point != null) {
                    // 将点向右移动GAP宽度
                    pointList.set(i, new Point2D.Double(point.x + gapWidth, point.y));
                }
            }
        }
    }

    /**
     * 计算原始trace模式下的GAP宽度
     */
    private double calculateGapWidthForOriginalTrace(int totalTracePoints) {
        // 基于总trace点数的合理比例
        double baseRatio = 0.05;  // GAP宽度为总宽度的5%
        // Example: a 400-sample window gives a 20-sample gap at multiplier 1 and 40 at multiplier
        // 2.
        return totalTracePoints * baseRatio * gapWidthMultiplier;
    }

    /**
     * 绘制原始trace模式的标注
     */
    private void drawOriginalTraceAnnotations(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, 
                                            double maxY, int[] peakPositions) {
        // These bounds repeat drawOriginalTraceMode's rules exactly; if one changes the other must
        // too, or markers and labels drift off the shifted traces.
        int startIndex = displayStartBase < peakPositions.length ? peakPositions[displayStartBase] : 0;
        int endIndex;
        
        if (displayEndBase < peakPositions.length) {
            if (displayEndBase + 1 < peakPositions.length) {
                endIndex = (peakPositions[displayEndBase] + peakPositions[displayEndBase + 1]) / 2;
            } else {
                endIndex = Math.min(ab1Data.getTraceA().length - 1, 
                                Math.min(ab1Data.getTraceT().length - 1,
                                        Math.min(ab1Data.getTraceC().length - 1, ab1Data.getTraceG().length - 1)));
            }
        } else {
            endIndex = Math.min(ab1Data.getTraceA().length - 1, 
                            Math.min(ab1Data.getTraceT().length - 1,
                                    Math.min(ab1Data.getTraceC().length - 1, ab1Data.getTraceG().length - 1)));
        }
        
        // Same width that insertGapBreaks shifted the points by, so markers cover the shifted
        // space exactly.
        double gapWidth = calculateGapWidthForOriginalTrace(endIndex - startIndex);
        List<Integer> gapMidPoints = calculateGapMidpoints(peakPositions, startIndex);
        
        // 绘制GAP标记
        for (int i = 0; i < gapMidPoints.size(); i++) {
            // Adding i gap widths converts the i-th unshifted midpoint into shifted coordinates,
            // e.g. midpoints 66 and 150 with width 20 place markers at 66 and 170.
            double gapX = gapMidPoints.get(i) + (i * gapWidth);  // 考虑累计偏移
            drawGapMarker(subPanel, gapX, maxY, gapWidth);
        }
        
        // 绘制碱基标签（在原始mode下可选）
        if (showBaseLabels && displaySegments != null) {
            // Labels come from the segments, but their x comes from the raw peak table indexed by
            // base position.
            for (BaseTraceMapper.BaseTraceSegment segment : displaySegments) {
                int basePos = segment.getBasePosition();
                // Only bases inside the window that also have a recorded peak get labels.
                if (basePos >= displayStartBase && basePos <= displayEndBase && basePos < peakPositions.length) {
                    int relativePeakPos = peakPositions[basePos] - startIndex;
                    
                    // 计算这个峰位置前有多少个GAP
                    int gapOffset = 0;
                    for (Integer gapMid : gapMidPoints) {
                        // A strict comparison: a peak exactly at a gap midpoint is not shifted by
                        // that gap.
                        if (relativePeakPos > gapMid) {
                            gapOffset++;
                        }
                    }
                    
                    // Example: peak at relative 80 with one earlier gap of width 20 is labelled at
                    // x=100.
                    double adjustedX = relativePeakPos + (gapOffset * gapWidth);
                    
                    // 绘制碱基字母标签
                    JIGElement baseLabel = new JIGElement();
                    baseLabel.setElementType(JIGConstants.ElementType.Text);
                    // The letter goes 15% of maxY below the axis, in the bottom margin, with the
                    // position number at 25% below it.
                    baseLabel.setPoints(new Point2D[]{new Point2D.Double(adjustedX, -maxY * 0.15)});
                    baseLabel.setText(String.valueOf(segment.getBase()));
                    baseLabel.setDrawColor(getBaseColor(segment.getBase()));
                    baseLabel.setFont(new Font("Arial", Font.BOLD, 16));
                    subPanel.addElement(baseLabel);
                    
                    // 绘制位置标签
                    JIGElement posLabel = new JIGElement();
                    posLabel.setElementType(JIGConstants.ElementType.Text);
                    posLabel.setPoints(new Point2D[]{new Point2D.Double(adjustedX, -maxY * 0.25)});
                    posLabel.setText(String.valueOf(basePos));
                    posLabel.setDrawColor(Color.BLACK);
                    posLabel.setFont(new Font("Arial", Font.PLAIN, 10));
                    subPanel.addElement(posLabel);
                }
            }
        }
    }

    /**
     * 变宽模式：绘制连续的trace线条
     */
    private void drawContinuousTraces(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, double layerMaxY) {
        // 为每个trace准备连续的数据点列表
        Map<Character, List<Point2D.Double>> tracePointsMap = buildContinuousTracePoints(displaySegments);
        
        // 绘制每个碱基的连续trace线条
        drawContinuousTraceLine(subPanel, tracePointsMap.get('A'), getBaseColor('A'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('T'), getBaseColor('T'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('C'), getBaseColor('C'));
        drawContinuousTraceLine(subPanel, tracePointsMap.get('G'), getBaseColor('G'));
        
        // 在上层绘制激活信息和GAP标记
        drawContinuousTraceAnnotations(subPanel, displaySegments, layerMaxY);
    }

    /**
     * 等宽模式：按segment绘制
     */
    private void drawSegmentBasedTraces(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, double layerMaxY) {
        // Running x position; it grows by one gap width before each gapped segment and by one
        // segment width after each segment.
        double currentX = 0;
        
        for (int i = 0; i < displaySegments.size(); i++) {
            BaseTraceMapper.BaseTraceSegment segment = displaySegments.get(i);
            
            // 检查是否需要在前面添加GAP
            if (isGapBefore(segment.getBasePosition())) {
                // The marker is drawn at the current x, then x moves past it, so the next segment
                // starts right after the gap.
                drawGapMarker(subPanel, currentX, layerMaxY);
                currentX += calculateGapWidth(displaySegments);
            }
            
            // This method is reached only when equalWidthMode is set, so every segment gets
            // baseWidth here.
            double segmentWidth = equalWidthMode ? baseWidth : segment.getSegmentLength();
            double segmentStartX = currentX;
            
            // 绘制segment边界
            if (showSegmentBoundaries) {
                drawSegmentBoundary(subPanel, segmentStartX, segment, layerMaxY);
            }
            
            // 绘制各个碱基的trace
            drawTraceSegment(subPanel, segment.getTraceSegmentA(), segmentStartX, segmentWidth, getBaseColor('A'), segment);
            // Each channel is stretched over the same slot, so all four align under one base.
            drawTraceSegment(subPanel, segment.getTraceSegmentT(), segmentStartX, segmentWidth, getBaseColor('T'), segment);
            drawTraceSegment(subPanel, segment.getTraceSegmentC(), segmentStartX, segmentWidth, getBaseColor('C'), segment);
            drawTraceSegment(subPanel, segment.getTraceSegmentG(), segmentStartX, segmentWidth, getBaseColor('G'), segment);
            
            // 在顶层突出显示被选中的碱基
            highlightCalledBase(subPanel, segment, segmentStartX, segmentWidth, layerMaxY);
            
            // 添加碱基标签
            if (showBaseLabels) {
                addBaseLabel(subPanel, segment, segmentStartX, segmentWidth, layerMaxY);
            }
            
            // Advancing after drawing keeps the next segment's left edge on this one's right edge.
            currentX += segmentWidth;
        }
    }

    /**
     * 构建连续的trace点数据
     */
    private Map<Character, List<Point2D.Double>> buildContinuousTracePoints(List<BaseTraceMapper.BaseTraceSegment> displaySegments) {
        // One point list per base letter, filled in lockstep so break markers fall at the same
        // index in each.
        Map<Character, List<Point2D.Double>> tracePointsMap = new HashMap<>();
        tracePointsMap.put('A', new ArrayList<>());
        tracePointsMap.put('T', new ArrayList<>());
        tracePointsMap.put('C', new ArrayList<>());
        tracePointsMap.put('G', new ArrayList<>());
        
        double currentX = 0;
        
        for (int i = 0; i < displaySegments.size(); i++) {
            BaseTraceMapper.BaseTraceSegment segment = displaySegments.get(i);
            
            // 检查是否需要在前面添加GAP
            if (isGapBefore(segment.getBasePosition())) {
                // 添加断点标记（null表示这里不绘制线条）
                tracePointsMap.get('A').add(null);
                tracePointsMap.get('T').add(null);
                tracePointsMap.get('C').add(null);
                tracePointsMap.get('G').add(null);
                // x then jumps by one gap width, leaving empty space that
                // drawContinuousTraceAnnotations fills with a marker.
                currentX += calculateGapWidth(displaySegments);
            }
            
            // Variable width: a segment takes as many x units as it has trace points.
            double effectiveWidth = segment.getSegmentLength();
            
            // 为每个trace添加点数据
            addSegmentPointsToTrace(tracePointsMap.get('A'), segment.getTraceSegmentA(), currentX, effectiveWidth);
            addSegmentPointsToTrace(tracePointsMap.get('T'), segment.getTraceSegmentT(), currentX, effectiveWidth);
            addSegmentPointsToTrace(tracePointsMap.get('C'), segment.getTraceSegmentC(), currentX, effectiveWidth);
            addSegmentPointsToTrace(tracePointsMap.get('G'), segment.getTraceSegmentG(), currentX, effectiveWidth);
            
            // The next segment starts where this one's last sample landed, so the lines join
            // without a jump in x.
            currentX += effectiveWidth;
        }
        
        return tracePointsMap;
    }

    /**
     * 向trace点列表添加segment的点数据
     */
    private void addSegmentPointsToTrace(List<Point2D.Double> pointList, int[] traceData, double startX, double segmentWidth) {
        // Null or empty channels add no points, which leaves that channel's line shorter rather
        // than breaking the others.
        if (traceData == null || traceData.length == 0) {
            return;
        }
        
        for (int i = 0; i < traceData.length; i++) {
            // Samples are spread evenly from startX to startX+segmentWidth inclusive; e.g. 5
            // samples over width 12 from 30 land at 30, 33, 36, 39 and 42.
            double x = startX + (i * segmentWidth / (traceData.length - 1));
            double y = traceData[i];
            pointList.add(new Point2D.Double(x, y));
        }
    }

    /**
     * 绘制连续的trace线条
     */
    private void drawContinuousTraceLine(JIGSubPanel subPanel, List<Point2D.Double> pointList, Color traceColor) {
        // Nothing is drawn for a missing or empty list, as happens for the fallback maps.
        if (pointList == null || pointList.isEmpty()) {
            return;
        }
        
        Point2D.Double lastPoint = null;
        
        for (Point2D.Double currentPoint : pointList) {
            if (currentPoint == null) {
                // 断点，不绘制线条
                lastPoint = null;
                continue;
            }
            
            // Each consecutive pair of real points becomes one separate Line element, so n points
            // give n-1 lines per unbroken run.
            if (lastPoint != null) {
                // 绘制从lastPoint到currentPoint的线条
                JIGElement line = new JIGElement();
                line.setElementType(JIGConstants.ElementType.Line);
                line.setPoints(new Point2D[]{
                    new Point2D.Double(lastPoint.x, lastPoint.y),
                    new Point2D.Double(currentPoint.x, currentPoint.y)
                });
                line.setDrawColor(traceColor);
                line.setDrawStroke(1.0f);
                subPanel.addElement(line);
            }
            
            lastPoint = currentPoint;
        }
    }

    /**
     * 绘制连续trace的上层标注（segment边界、碱基调用等）
     */
    private void drawContinuousTraceAnnotations(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, double layerMaxY) {
        // Must advance x exactly as buildContinuousTracePoints does, or boundaries and labels
        // drift from the traces.
        double currentX = 0;
        
        for (int i = 0; i < displaySegments.size(); i++) {
            BaseTraceMapper.BaseTraceSegment segment = displaySegments.get(i);
            
            // 检查是否需要在前面添加GAP
            if (isGapBefore(segment.getBasePosition())) {
                // The gap marker uses the default gap width, the same width
                // buildContinuousTracePoints skipped.
                drawGapMarker(subPanel, currentX, layerMaxY);
                currentX += calculateGapWidth(displaySegments);
            }
            
            // Same effective width as the point builder, keeping highlight bars and labels centred
            // under each segment's samples.
            double effectiveWidth = segment.getSegmentLength();  // 变宽模式下使用实际长度
            double segmentStartX = currentX;
            
            // 绘制segment边界
            if (showSegmentBoundaries) {
                drawSegmentBoundary(subPanel, segmentStartX, segment, layerMaxY);
            }
            
            // 突出显示被选中的碱基
            highlightCalledBase(subPanel, segment, segmentStartX, effectiveWidth, layerMaxY);
            
            // 添加碱基标签
            if (showBaseLabels) {
                addBaseLabel(subPanel, segment, segmentStartX, effectiveWidth, layerMaxY);
            }
            
            currentX += effectiveWidth;
        }
    }

    /**
     * 绘制单个trace segment
     */
    private void drawTraceSegment(JIGSubPanel subPanel, int[] traceData, double startX, double width, Color color, BaseTraceMapper.BaseTraceSegment segment) {
        // Empty channels are skipped; the segment argument is not used for drawing.
        if (traceData == null || traceData.length == 0) {
            return;
        }
        drawLineTraceSegment(subPanel, traceData, startX, width, color, 1.0f);
    }


    /**
     * 找到实际的峰碱基（信号强度最高的碱基）
     */
    private char findActualPeakBase(BaseTraceMapper.BaseTraceSegment segment) {
        // Compares each channel's single highest sample in the segment.
        int maxA = getMaxIntensity(segment.getTraceSegmentA());
        int maxT = getMaxIntensity(segment.getTraceSegmentT());
        int maxC = getMaxIntensity(segment.getTraceSegmentC());
        int maxG = getMaxIntensity(segment.getTraceSegmentG());
        
        int maxIntensity = Math.max(Math.max(maxA, maxT), Math.max(maxC, maxG));
        
        // Ties resolve in A, T, C, G order, so equal A and G peaks return 'A'.
        if (maxA == maxIntensity) return 'A';
        if (maxT == maxIntensity) return 'T';
        if (maxC == maxIntensity) return 'C';
        if (maxG == maxIntensity) return 'G';
        
        return segment.getBase();  // 默认返回调用的碱基
    }

    /**
     * 获取trace数据的最大强度
     */
    private int getMaxIntensity(int[] traceData) {
        // Same rule as getMaxIntensityInSegment: null or empty counts as 0.
        if (traceData == null || traceData.length == 0) return 0;
        return Arrays.stream(traceData).max().orElse(0);
    }

    /**
     * 根据颜色获取对应的碱基
     */
    private char getBaseFromColor(Color color) {
        // Reverses getBaseColor via Color.equals; grey, the colour for unknown bases, maps to '?'.
        if (color.equals(getBaseColor('A'))) return 'A';
        if (color.equals(getBaseColor('T'))) return 'T';
        if (color.equals(getBaseColor('C'))) return 'C';
        if (color.equals(getBaseColor('G'))) return 'G';
        return '?';
    }

    /**
     * 绘制线条式trace segment（连接点）
     */
    private void drawLineTraceSegment(JIGSubPanel subPanel, int[] traceData, double startX, double width, Color traceColor, float strokeWidth) {
        // At least two samples are needed to form one line.
        if (traceData == null || traceData.length <= 1) {
            return;
        }

        // 绘制连接线段
        for (int i = 0; i < traceData.length - 1; i++) {
            // Same even spacing as addSegmentPointsToTrace, so sample i is at startX +
            // i*width/(n-1) and the last one lands on startX+width.
            double x1 = startX + (i * width / (traceData.length - 1));
            double x2 = startX + ((i + 1) * width / (traceData.length - 1));
            double y1 = traceData[i];
            double y2 = traceData[i + 1];

            // One Line element per neighbouring pair, so a 10-sample channel adds 9 elements.
            JIGElement line = new JIGElement();
            line.setElementType(JIGConstants.ElementType.Line);
            line.setPoints(new Point2D[]{
                new Point2D.Double(x1, y1),
                new Point2D.Double(x2, y2)
            });
            line.setDrawColor(traceColor);
            line.setDrawStroke(strokeWidth);
            subPanel.addElement(line);
        }
    }

    /**
     * 绘制segment边界
     */
    private void drawSegmentBoundary(JIGSubPanel subPanel, double startX, BaseTraceMapper.BaseTraceSegment segment, double maxY) {
        // 绘制segment开始边界
        JIGElement boundary = new JIGElement();
        // A vertical line at the segment's left edge, from the axis to 90% of maxY.
        boundary.setElementType(JIGConstants.ElementType.Line);
        boundary.setPoints(new Point2D[]{
            new Point2D.Double(startX, 0),
            new Point2D.Double(startX, maxY * 0.9)
        });
        // Grey at stroke 0.5 keeps the boundary fainter than the trace lines.
        boundary.setDrawColor(Color.GRAY);
        boundary.setDrawStroke(0.5f);
        subPanel.addElement(boundary);
    }

    /**
     * 突出显示被选中的碱基
     */
    private void highlightCalledBase(JIGSubPanel subPanel, BaseTraceMapper.BaseTraceSegment segment, double startX, double width, double maxY) {
        // 在segment底部绘制一个彩色条指示被选中的碱基
        char calledBase = segment.getBase();
        // Coloured by the called base from the segment, not by the tallest channel.
        Color baseColor = getBaseColor(calledBase);
        
        JIGElement highlight = new JIGElement();
        highlight.setElementType(JIGConstants.ElementType.Line);
        // A horizontal bar just below the axis, at -5% of maxY, spanning the full segment width.
        highlight.setPoints(new Point2D[]{
            new Point2D.Double(startX, -maxY * 0.05),
            new Point2D.Double(startX + width, -maxY * 0.05)
        });
        highlight.setDrawColor(baseColor);
        // Stroke 4 makes the called-base bar stand out from the stroke-1 traces.
        highlight.setDrawStroke(4.0f);
        subPanel.addElement(highlight);
    }

    /**
     * 添加碱基标签
     */
    private void addBaseLabel(JIGSubPanel subPanel, BaseTraceMapper.BaseTraceSegment segment, double startX, double width, double maxY) {
        // 碱基字母标签
        JIGElement baseLabel = new JIGElement();
        baseLabel.setElementType(JIGConstants.ElementType.Text);
        // Centred horizontally in the segment, 15% of maxY below the axis.
        baseLabel.setPoints(new Point2D[]{new Point2D.Double(startX + width/2, -maxY * 0.15)});
        baseLabel.setText(String.valueOf(segment.getBase()));
        baseLabel.setDrawColor(getBaseColor(segment.getBase()));
        baseLabel.setFont(new Font("Arial", Font.BOLD, 16));
        subPanel.addElement(baseLabel);

        // 位置标签
        JIGElement posLabel = new JIGElement();
        posLabel.setElementType(JIGConstants.ElementType.Text);
        // The base position number sits below the letter, at 25% of maxY under the axis.
        posLabel.setPoints(new Point2D[]{new Point2D.Double(startX + width/2, -maxY * 0.25)});
        posLabel.setText(String.valueOf(segment.getBasePosition()));
        posLabel.setDrawColor(Color.BLACK);
        posLabel.setFont(new Font("Arial", Font.PLAIN, 10));
        subPanel.addElement(posLabel);
    }

    /**
     * 添加质量指示
     */
    private void addConfidenceIndicator(JIGSubPanel subPanel, BaseTraceMapper.BaseTraceSegment segment, double startX, double width, double maxY) {
        // Three bands: above 0.8 is green, above 0.5 orange, otherwise red; exactly 0.8 is orange
        // and exactly 0.5 red.
        double confidence = segment.getConfidence();
        Color confidenceColor;
        
        if (confidence > 0.8) {
            confidenceColor = Color.GREEN;
        } else if (confidence > 0.5) {
            confidenceColor = Color.ORANGE;
        } else {
            confidenceColor = Color.RED;
        }
        
        // 在segment顶部绘制质量指示条
        JIGElement confidenceBar = new JIGElement();
        confidenceBar.setElementType(JIGConstants.ElementType.Rectangle);
        // A small block in the rightmost 10% of the segment, between 95% and 100% of maxY.
        confidenceBar.setPoints(new Point2D[]{
            new Point2D.Double(startX + width * 0.9, maxY * 0.95),
            new Point2D.Double(startX + width, maxY)
        });
        confidenceBar.setDrawColor(confidenceColor);
        confidenceBar.setFillColor(confidenceColor);
        subPanel.addElement(confidenceBar);
    }

    /**
     * 获取碱基对应的颜色
     */
    private Color getBaseColor(char base) {
        // Case-insensitive, so 'a' and 'A' share green; any other letter, such as 'N', is grey.
        switch (Character.toUpperCase(base)) {
            case 'A': return Color.GREEN;
            case 'T': return Color.RED;
            case 'C': return Color.BLUE;
            case 'G': return Color.BLACK;
            default: return Color.GRAY;
        }
    }

    /**
     * 绘制坐标轴
     */
    private void drawAxes(JIGSubPanel subPanel, Scalar scalarX, Scalar scalarY, int totalWidth, int maxIntensity) {
        // X轴
        JIGElement xAxis = new JIGElement();
        // Drawn in data units at y=0 across the full width, so the panel scalars place it at the
        // bottom of the plot area.
        xAxis.setElementType(JIGConstants.ElementType.Line);
        xAxis.setPoints(new Point2D[]{
            new Point2D.Double(0, 0),
            new Point2D.Double(totalWidth, 0)
        });
        xAxis.setDrawColor(Color.BLACK);
        xAxis.setDrawStroke(1.0f);
        subPanel.addElement(xAxis);

        // Y轴
        JIGElement yAxis = new JIGElement();
        // Ends at the raw peak intensity, below the 10% headroom.
        yAxis.setElementType(JIGConstants.ElementType.Line);
        yAxis.setPoints(new Point2D[]{
            new Point2D.Double(0, 0),
            new Point2D.Double(0, maxIntensity)
        });
        yAxis.setDrawColor(Color.BLACK);
        yAxis.setDrawStroke(1.0f);
        subPanel.addElement(yAxis);

        // 添加Y轴刻度
        int numTicks = 10;
        // Integer division gives about ten ticks, e.g. peak 1234 gives interval 123 and ticks 0,
        // 123, ..., 1230; peaks under 10 fall back to interval 1 so the loop always advances.
        int tickInterval = Math.max(1, maxIntensity / numTicks);
        for (int i = 0; i <= maxIntensity; i += tickInterval) {
            JIGElement tick = new JIGElement();
            tick.setElementType(JIGConstants.ElementType.Line);
            tick.setPoints(new Point2D[]{
                new Point2D.Double(-totalWidth * 0.01, i),
                new Point2D.Double(0, i)
            });
            tick.setDrawColor(Color.BLACK);
            tick.setDrawStroke(1.0f);
            subPanel.addElement(tick);

            JIGElement tickLabel = new JIGElement();
            tickLabel.setElementType(JIGConstants.ElementType.Text);
            tickLabel.setPoints(new Point2D[]{new Point2D.Double(-totalWidth * 0.05, i)});
            tickLabel.setText(String.valueOf(i));
            tickLabel.setDrawColor(Color.BLACK);
            tickLabel.setFont(new Font("Arial", Font.PLAIN, 10));
            subPanel.addElement(tickLabel);
        }
    }

    /**
     * 添加标签
     */
    private void addLabels(JIGSubPanel subPanel, List<BaseTraceMapper.BaseTraceSegment> displaySegments, double totalWidth, double maxIntensity) {
        // 标题
        JIGElement title = new JIGElement();
        title.setElementType(JIGConstants.ElementType.Text);
        // The title sits at 105% of maxY, in the headroom above the tallest trace; maxY here
        // already includes the 10% padding.
        title.setPoints(new Point2D[]{new Point2D.Double(totalWidth/2, maxIntensity * 1.05)});
        
        // 根据显示模式添加相应的标题
        title.setText(generateTitleWithParameters());
        title.setDrawColor(Color.BLACK);
        title.setFont(new Font("Arial", Font.BOLD, 14));
        subPanel.addElement(title);

        // Y轴标签
        JIGElement yLabel = new JIGElement();
        yLabel.setElementType(JIGConstants.ElementType.Text);
        // The label sits 8% of the total width left of the Y axis, inside the left margin.
        yLabel.setPoints(new Point2D[]{new Point2D.Double(-totalWidth * 0.08, maxIntensity/2)});
        yLabel.setText("Signal Intensity");
        yLabel.setDrawColor(Color.BLACK);
        yLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        subPanel.addElement(yLabel);
    }

    /**
     * 生成包含参数信息的标题
     */
    private String generateTitleWithParameters() {
        StringBuilder title = new StringBuilder();
        // Example with range 0..20, a gap at 10, multiplier 1 and default options: "Sanger Peak
        // Mapping (Bases 0-20) with GAPs at [10] - Original Mode (Segment-based) [Labels
        // Boundaries]".
        title.append("Sanger Peak Mapping (Bases ")
             .append(displayStartBase)
             .append("-")
             .append(displayEndBase)
             .append(")");
        
        // 添加GAP信息
        if (!gapBreakPoints.isEmpty()) {
            List<Integer> filteredGaps = new ArrayList<>();
            for (Integer gap : gapBreakPoints) {
                // Lists only gaps inside the display range, with the same inclusive test used for
                // width.
                if (gap >= displayStartBase && gap <= displayEndBase) {
                    filteredGaps.add(gap);
                }
            }
            if (!filteredGaps.isEmpty()) {
                title.append(" with GAPs at ");
                title.append(filteredGaps);
                // The multiplier is shown only when it widens gaps past the default.
                if (gapWidthMultiplier > 1) {
                    title.append(" (Gap Width: ").append(gapWidthMultiplier).append("x)");
                }
            }
        }
        
        // 显示模式信息
        if (originalTraceMode) {
            title.append(" - Original Trace Mode (No Segmentation)");
        } else if (equalWidthMode) {
            title.append(" - Equal Width Mode (")
                 .append((int)baseWidth)
                 .append("px/base)");
        } else {
            title.append(" - Original Mode (Segment-based)");
        }
        
        // 添加其他显示选项信息
        StringBuilder options = new StringBuilder();
        if (showBaseLabels) options.append("Labels ");
        if (showSegmentBoundaries) options.append("Boundaries ");
        
        if (options.length() > 0) {
            // Trimming drops the trailing space, and the bracket is omitted when neither option is
            // on.
            title.append(" [").append(options.toString().trim()).append("]");
        }
        
        return title.toString();
    }

    /**
     * 添加图例
     */
    private void addLegend(JIGSubPanel subPanel, double totalWidth, double maxIntensity) {
        // Items start at 75% of the width and 80% of the height and step down by 8% of the height
        // each.
        double legendX = totalWidth * 0.75;
        double legendY = maxIntensity * 0.8;
        double itemHeight = maxIntensity * 0.08;
        
        char[] bases = {'A', 'T', 'C', 'G'};
        
        for (int i = 0; i < bases.length; i++) {
            char base = bases[i];
            Color color = getBaseColor(base);
            
            // 图例颜色块
            JIGElement legendBox = new JIGElement();
            legendBox.setElementType(JIGConstants.ElementType.Rectangle);
            // Each colour box is 3% of the width wide and 4% of the height tall, with its text 5%
            // to the right.
            legendBox.setPoints(new Point2D[]{
                new Point2D.Double(legendX, legendY - i * itemHeight),
                new Point2D.Double(legendX + totalWidth * 0.03, legendY - i * itemHeight + maxIntensity * 0.04)
            });
            legendBox.setDrawColor(color);
            legendBox.setFillColor(color);
            subPanel.addElement(legendBox);
            
            // 图例文本
            JIGElement legendText = new JIGElement();
            legendText.setElementType(JIGConstants.ElementType.Text);
            legendText.setPoints(new Point2D[]{new Point2D.Double(legendX + totalWidth * 0.05, legendY - i * itemHeight + maxIntensity * 0.02)});
            legendText.setText(String.valueOf(base));
            legendText.setDrawColor(Color.BLACK);
            legendText.setFont(new Font("Arial", Font.PLAIN, 12));
            subPanel.addElement(legendText);
        }
    }

    /**
     * 主方法 - 测试可视化功能
     */
    public static void main(String[] args) throws Exception {
        System.out.println("=== Sanger Mapping Visualization ===");
        System.out.println();
        
        // A relative path, so it resolves against the working directory; when absent, main prints
        // the absolute path and stops.
        File ab1File = new File("demodata/13.P-F.10144028.W01368B01.D08.ab1");
        
        if (!ab1File.exists()) {
            System.err.println("Test file not found: " + ab1File.getAbsolutePath());
            return;
        }

        // 读取AB1文件
        Ab1Reader.Ab1Data ab1Data = Ab1Reader.readAb1File(ab1File);
        
        // 创建碱基-trace映射
        List<BaseTraceMapper.BaseTraceSegment> segments = BaseTraceMapper.createMapping(ab1Data);

        System.out.println("=== TEST 1: Original Mode with GAP ===");
        // Variable-width layout over bases 0..20 with one gap; no raw data is passed.
        SangerMappingVisualizer visualizer1 = new SangerMappingVisualizer(segments, "original_with_gap_" + ab1File.getName(), 
                                                                        Arrays.asList(10));
        visualizer1.setDisplayRange(0, 20);
        visualizer1.setGapWidthMultiplier(1);
        visualizer1.generateVisualization();
        System.out.println("Generated: Original mode with GAP at position 10");

        System.out.println();

        System.out.println("=== TEST 2: Original Trace Mode (No Segmentation) ===");
        // Passing ab1Data is what lets this run use the raw traces instead of falling back.
        SangerMappingVisualizer visualizer2 = new SangerMappingVisualizer(segments, "original_trace_mode_" + ab1File.getName(), 
                                                            Arrays.asList(10), ab1Data);
        visualizer2.setDisplayRange(0, 20);
        visualizer2.setOriginalTraceMode(true);  // 启用原始trace模式
        visualizer2.setGapWidthMultiplier(1);
        visualizer2.generateVisualization();
        System.out.println("Generated: Original trace mode (no segmentation) with GAP at position 10");

        System.out.println();

        System.out.println("=== TEST 6: Detailed View with GAP ===");
        SangerMappingVisualizer visualizer6 = new SangerMappingVisualizer(segments, "detail_with_gap_" + ab1File.getName(), 
                                                        Arrays.asList(102));
        // A six-base close-up at 120 units per base; the gap at 102 lies inside the range, so it
        // widens the plot and appears in the title.
        visualizer6.setDisplayRange(100, 105);
        visualizer6.setEqualWidthMode(true, 120.0);
        visualizer6.setGapWidthMultiplier(1);
        // Each run saves its own file, named from its prefix, and shows its panel before the next
        // one starts.
        visualizer6.generateVisualization();
        System.out.println("Generated: Detailed view with GAP at position 102");

        System.out.println();
        System.out.println("=== All Tests Completed Successfully ===");
    }
}
