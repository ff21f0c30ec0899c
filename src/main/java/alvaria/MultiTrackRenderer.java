/*
 * Draws one sequencing-trace track onto a JIGSubPanel as JIGElement lines and text.
 * renderTrackSegments keeps only the segments whose base position lies in the requested range and
 * finds the largest channel value for scaling. It then adds, in this order, the four channel
 * curves, the optional base and position labels in a 30-unit strip below the curves, and the
 * optional red gap markers. Curves, labels and markers all lay out x from 0 by the same rule: a
 * full baseWidth per base and half of it per segment whose base is '-'. The three fields set by
 * the setters are read only while rendering, so they must be set before renderTrackSegments is
 * called.
 */
package alvaria;

import cysavik.Ab1Reader;
import cysavik.Ab1Reader.Ab1Data;
import cysavik.BaseTraceMapper;
import cysavik.BaseTraceMapper.BaseTraceSegment;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * 多轨道渲染组件
 * 负责渲染样本轨道，支持峰显示、GAP标记和碱基标签
 */
public class MultiTrackRenderer {
    
    /** 是否显示碱基标签 */
    private boolean showBaseLabels = true;
    
    /** 是否显示GAP标记 */
    private boolean showGapMarkers = true;
    
    /** 碱基宽度 */
    private double baseWidth = 20.0;
    
    /**
     * 设置是否显示碱基标签
     */
    public void setShowBaseLabels(boolean showBaseLabels) {
        this.showBaseLabels = showBaseLabels;
    }
    
    /**
     * 设置是否显示GAP标记
     */
    public void setShowGapMarkers(boolean showGapMarkers) {
        this.showGapMarkers = showGapMarkers;
    }
    
    /**
     * 设置碱基宽度
     */
    public void setBaseWidth(double baseWidth) {
        // Takes effect on the next render and is not range-checked: zero puts every slot at x 0,
        // and a negative width lays the track out leftwards from 0.
        this.baseWidth = baseWidth;
    }
    
    /**
     * 在轨道中渲染峰信号
     * @param panel JIGSubPanel轨道
     * @param segments BaseTraceSegment列表
     * @param sampleData 样本的AB1数据
     * @param trackY 轨道Y坐标
     * @param trackHeight 轨道高度
     * @param startPosition 起始位置
     * @param endPosition 结束位置
     * @param gapPositions GAP位置列表
     */
    public void renderTrackSegments(JIGSubPanel panel, 
                                  List<BaseTraceSegment> segments,
                                  Ab1Data sampleData,
                                  double trackY,
                                  double trackHeight,
                                  int startPosition,
                                  int endPosition,
                                  List<Integer> gapPositions) {
        
        // A null or empty segment list gets a grey placeholder box with a message instead of
        // curves, labels or markers.
        if (segments == null || segments.isEmpty()) {
            renderEmptyTrack(panel, trackY, trackHeight, "No data");
            return;
        }
        
        // 过滤出指定范围内的数据
        List<BaseTraceSegment> filteredSegments = filterSegmentsInRange(segments, startPosition, endPosition);
        
        // Filtering can leave nothing when no base position falls inside the range, which gets a
        // different placeholder message.
        if (filteredSegments.isEmpty()) {
            renderEmptyTrack(panel, trackY, trackHeight, "No data in range");
            return;
        }
        
        // 计算最大强度用于归一化
        int maxIntensity = calculateMaxIntensity(filteredSegments);
        
        // 渲染峰曲线
        renderPeakTraces(panel, filteredSegments, trackY, trackHeight - 30, maxIntensity, gapPositions);
        
        // 渲染碱基标签
        if (showBaseLabels) {
            // The curves use trackHeight - 30, so the labels sit on the curves' bottom edge; with
            // trackY 50 and trackHeight 200 the curves span y 50 to 220, the letters sit at 220
            // and the position numbers at 235.
            renderBaseLabels(panel, filteredSegments, trackY + (trackHeight - 30), gapPositions);
        }
        
        // 渲染GAP标记
        if (showGapMarkers && !gapPositions.isEmpty()) {
            // gapPositions is only dereferenced when showGapMarkers is true, so it must be
            // non-null in that case; the start and end positions are passed on so that gaps
            // outside the displayed range get no marker.
            renderGapMarkers(panel, filteredSegments, gapPositions, trackY, trackHeight - 30, startPosition, endPosition);
        }
    }
    
    /**
     * 过滤指定范围内的segments
     */
    private List<BaseTraceSegment> filterSegmentsInRange(List<BaseTraceSegment> segments, 
                                                        int startPosition, int endPosition) {
        List<BaseTraceSegment> filtered = new ArrayList<>();
        for (BaseTraceSegment segment : segments) {
            int pos = segment.getBasePosition();
            // Both bounds are inclusive, so 0 to 20 keeps up to 21 positions; input order is kept,
            // and the layout follows list order rather than position values.
            if (pos >= startPosition && pos <= endPosition) {
                filtered.add(segment);
            }
        }
        return filtered;
    }
    
    /**
     * 计算所有segment中的最大强度值
     */
    private int calculateMaxIntensity(List<BaseTraceSegment> segments) {
        // Starts at 0 and takes the largest sample over all four channels of every non-gap
        // segment, so every curve shares one vertical scale.
        int maxIntensity = 0;
        for (BaseTraceSegment segment : segments) {
            // 跳过GAP信号
            if (segment.getBase() == '-') {
                // Gap segments add no curve points, so their traces are left out of the scale as
                // well.
                continue;
            }
            
            int segmentMax = Math.max(
                Math.max(
                    Math.max(
                        getMaxInArray(segment.getTraceSegmentA()),
                        getMaxInArray(segment.getTraceSegmentT())
                    ),
                    getMaxInArray(segment.getTraceSegmentC())
                ),
                getMaxInArray(segment.getTraceSegmentG())
            );
            maxIntensity = Math.max(maxIntensity, segmentMax);
        }
        // The floor of 1 keeps the divisor in addChannelPoints nonzero when every channel is
        // missing, empty or all zero.
        return Math.max(maxIntensity, 1); // 避免除零
    }
    
    /**
     * 获取数组中的最大值
     */
    private int getMaxInArray(int[] array) {
        // A missing or empty channel counts as 0; the stream is non-empty past this check, so
        // orElse is never reached.
        if (array == null || array.length == 0) return 0;
        return Arrays.stream(array).max().orElse(0);
    }
    
    /**
     * 渲染峰曲线
     */
    private void renderPeakTraces(JIGSubPanel panel, 
                                List<BaseTraceSegment> segments,
                                double trackY, 
                                double trackHeight,
                                int maxIntensity,
                                List<Integer> gapPositions) {
        
        // 为每种碱基收集连续的坐标点
        Map<Character, List<Point2D.Double>> continuousTraces = buildContinuousTracePoints(
            segments, trackY, trackHeight, maxIntensity);
        
        // 渲染每种碱基的连续曲线
        drawTraceLine(panel, continuousTraces.get('A'), getBaseColor('A'));
        // The map from buildContinuousTracePoints always holds all four keys, so none of these
        // lookups returns null; colours come from getBaseColor.
        drawTraceLine(panel, continuousTraces.get('T'), getBaseColor('T'));
        drawTraceLine(panel, continuousTraces.get('C'), getBaseColor('C'));
        drawTraceLine(panel, continuousTraces.get('G'), getBaseColor('G'));
    }
    
    /**
     * 构建每种碱基的连续坐标点序列
     */
    private Map<Character, List<Point2D.Double>> buildContinuousTracePoints(
            List<BaseTraceSegment> segments, double trackY, double trackHeight, int maxIntensity) {
        
        // Each of the four lists collects the points of one channel across all segments, in
        // segment order, with a null entry wherever a gap segment breaks the curve.
        Map<Character, List<Point2D.Double>> traces = new HashMap<>();
        traces.put('A', new ArrayList<>());
        traces.put('T', new ArrayList<>());
        traces.put('C', new ArrayList<>());
        traces.put('G', new ArrayList<>());
        
        // The x cursor starts at 0 whatever startPosition is; with width 20, a base, a gap and a
        // base start at x 0, 20 and 30.
        double currentX = 0.0;
        
        for (BaseTraceSegment segment : segments) {
            if (segment.getBase() == '-') {
                // GAP位置：在所有traces中添加null表示断开
                traces.get('A').add(null);
                traces.get('T').add(null);
                traces.get('C').add(null);
                traces.get('G').add(null);
                // The half-width advance with no points leaves a blank space in every curve where
                // the gap lies.
                currentX += baseWidth * 0.5; // GAP宽度较小
            } else {
                // 添加这个segment的点到各个trace中
                addSegmentTracePoints(traces, segment, currentX, baseWidth, 
                                    trackY, trackHeight, maxIntensity);
                // A base segment occupies exactly one baseWidth, which matches the advance used by
                // the labels and the gap markers.
                currentX += baseWidth;
            }
        }
        
        return traces;
    }
    
    /**
     * 为一个segment的所有碱基添加坐标点
     */
    private void addSegmentTracePoints(Map<Character, List<Point2D.Double>> traces, BaseTraceSegment segment,
                                     double startX, double width, double trackY,
                                     double trackHeight, int maxIntensity) {
        
        // 为A碱基添加点
        addChannelPoints(traces.get('A'), segment.getTraceSegmentA(), startX, width, trackY, trackHeight, maxIntensity);
        
        // 为T碱基添加点
        addChannelPoints(traces.get('T'), segment.getTraceSegmentT(), startX, width, trackY, trackHeight, maxIntensity);
        
        // 为C碱基添加点
        addChannelPoints(traces.get('C'), segment.getTraceSegmentC(), startX, width, trackY, trackHeight, maxIntensity);
        
        // 为G碱基添加点
        addChannelPoints(traces.get('G'), segment.getTraceSegmentG(), startX, width, trackY, trackHeight, maxIntensity);
    }
    
    /**
     * 为一个碱基通道添加坐标点
     */
    private void addChannelPoints(List<Point2D.Double> tracePoints, int[] channelData, 
                                double startX, double width, double trackY, 
                                double trackHeight, int maxIntensity) {
        
        // A missing channel still gets a flat line along the baseline across the whole slot, so
        // the curve continues through it.
        if (channelData == null || channelData.length == 0) {
            // 如果没有数据，添加基线点
            tracePoints.add(new Point2D.Double(startX, trackY + trackHeight));
            tracePoints.add(new Point2D.Double(startX + width, trackY + trackHeight));
            return;
        }
        
        for (int i = 0; i < channelData.length; i++) {
            // Samples spread evenly over the slot including both ends: 5 samples at width 20 land
            // at x 0, 5, 10, 15 and 20, so the last point of one segment shares its x with the
            // first point of the next; a single sample sits at startX.
            double x = startX + (i * width / Math.max(channelData.length - 1, 1));
            double intensity = channelData[i];
            // Screen y grows downward, so a value equal to maxIntensity lands at trackY and 0
            // lands at trackY + trackHeight; with trackY 50, height 170, maximum 1000 and value
            // 500, y is 135.
            double y = trackY + trackHeight - (intensity / maxIntensity) * trackHeight;
            
            tracePoints.add(new Point2D.Double(x, y));
        }
    }
    
    /**
     * 绘制连续的峰曲线
     */
    private void drawTraceLine(JIGSubPanel panel, List<Point2D.Double> points, Color color) {
        // Fewer than two points cannot form a line, so nothing is added.
        if (points == null || points.size() < 2) {
            return;
        }
        
        Point2D.Double lastPoint = null;
        
        for (Point2D.Double point : points) {
            // Resetting lastPoint means no line joins the points on either side of a gap.
            if (point == null) {
                // 遇到GAP，断开线条
                lastPoint = null;
                continue;
            }
            
            if (lastPoint != null) {
                // 画线段连接上一个点
                JIGElement line = new JIGElement();
                line.setElementType(JIGConstants.ElementType.Line);
                line.setPoints(new Point2D[]{lastPoint, point});
                line.setDrawColor(color);
                line.setDrawStroke(1.0f);
                panel.addElement(line);
            }
            
            lastPoint = point;
        }
    }
    
    /**
     * 渲染碱基标签
     */
    private void renderBaseLabels(JIGSubPanel panel, 
                                List<BaseTraceSegment> segments,
                                double labelY,
                                List<Integer> gapPositions) {
        
        // The same x rule as the curves keeps each letter under its own slot.
        double currentX = 0.0;
        
        for (BaseTraceSegment segment : segments) {
            char base = segment.getBase();
            int position = segment.getBasePosition();
            
            // Gap segments get no label but still take half a slot, so the labels that follow stay
            // aligned with the curves.
            if (base == '-') {
                // GAP位置
                currentX += baseWidth * 0.5;
                continue;
            }
            
            // 绘制碱基字符
            JIGElement baseText = new JIGElement();
            baseText.setElementType(JIGConstants.ElementType.Text);
            // The letter is centred in its slot, at the bottom edge of the curve area.
            baseText.setPoints(new Point2D[]{new Point2D.Double(currentX + baseWidth/2, labelY)});
            baseText.setText(String.valueOf(base));
            baseText.setDrawColor(getBaseColor(base));
            baseText.setFont(new Font("Arial", Font.BOLD, 12));
            panel.addElement(baseText);
            
            // 绘制位置编号
            JIGElement posText = new JIGElement();
            posText.setElementType(JIGConstants.ElementType.Text);
            // The base position number sits 15 units below its letter.
            posText.setPoints(new Point2D[]{new Point2D.Double(currentX + baseWidth/2, labelY + 15)});
            posText.setText(String.valueOf(position));
            posText.setDrawColor(Color.GRAY);
            posText.setFont(new Font("Arial", Font.PLAIN, 10));
            panel.addElement(posText);
            
            currentX += baseWidth;
        }
    }
    
    /**
     * 渲染GAP标记
     */
    private void renderGapMarkers(JIGSubPanel panel, 
                                List<BaseTraceSegment> segments,
                                List<Integer> gapPositions,
                                double trackY,
                                double trackHeight,
                                int startPosition,
                                int endPosition) {
        
        for (Integer gapPos : gapPositions) {
            // Gaps outside the inclusive display range are skipped, matching the filter applied to
            // the segments.
            if (gapPos >= startPosition && gapPos <= endPosition) {
                // Marker x follows the segment layout of the curves and labels: a full baseWidth
                // per base and half of it per gap, centred in the slot of the segment at gapPos.
                // A position with no segment gets the boundary where it would lie. With a base at
                // every position from 0, gap 5 and width 30 give 165.
                double gapX = 0.0;
                for (BaseTraceSegment segment : segments) {
                    double slot = segment.getBase() == '-' ? baseWidth * 0.5 : baseWidth;
                    if (segment.getBasePosition() >= gapPos) {
                        gapX += segment.getBasePosition() == gapPos ? slot/2 : 0;
                        break;
                    }
                    gapX += slot;
                }
                
                // 绘制红色GAP线
                JIGElement gapLine = new JIGElement();
                gapLine.setElementType(JIGConstants.ElementType.Line);
                gapLine.setPoints(new Point2D[]{
                    new Point2D.Double(gapX, trackY),
                    new Point2D.Double(gapX, trackY + trackHeight)
                });
                gapLine.setDrawColor(Color.RED);
                gapLine.setDrawStroke(2.0f);
                panel.addElement(gapLine);
                
                // 绘制GAP标签
                JIGElement gapLabel = new JIGElement();
                gapLabel.setElementType(JIGConstants.ElementType.Text);
                // The label sits 5 units above the top of the curve area, on the marker's x.
                gapLabel.setPoints(new Point2D[]{new Point2D.Double(gapX, trackY - 5)});
                gapLabel.setText("GAP");
                gapLabel.setDrawColor(Color.RED);
                gapLabel.setFont(new Font("Arial", Font.BOLD, 8));
                panel.addElement(gapLabel);
            }
        }
    }
    
    /**
     * 渲染空轨道
     */
    private void renderEmptyTrack(JIGSubPanel panel, double trackY, double trackHeight, String message) {
        // The box has a fixed width from x 0 to 800 that ignores baseWidth, and the message is
        // drawn near its middle at x 400.
        JIGElement bg = new JIGElement();
        bg.setElementType(JIGConstants.ElementType.Rectangle);
        bg.setPoints(new Point2D[]{
            new Point2D.Double(0, trackY),
            new Point2D.Double(800, trackY + trackHeight)
        });
        bg.setFillColor(new Color(245, 245, 245));
        bg.setDrawColor(Color.LIGHT_GRAY);
        panel.addElement(bg);
        
        JIGElement text = new JIGElement();
        text.setElementType(JIGConstants.ElementType.Text);
        text.setPoints(new Point2D[]{new Point2D.Double(400, trackY + trackHeight/2)});
        text.setText(message);
        text.setDrawColor(Color.GRAY);
        text.setFont(new Font("Arial", Font.ITALIC, 12));
        panel.addElement(text);
    }
    
    /**
     * 获取碱基颜色
     */
    private Color getBaseColor(char base) {
        // Matching ignores case; any other character, such as '-', is drawn grey.
        switch (Character.toUpperCase(base)) {
            case 'A': return Color.GREEN;
            case 'T': return Color.RED;
            case 'C': return Color.BLUE;
            case 'G': return Color.BLACK;
            default: return Color.GRAY;
        }
    }
    
    /**
     * 测试方法
     */
    public static void main(String[] args) throws Exception {
        // Builds a 1000 by 400 panel, loads a sample AB1 file if it exists, and renders positions
        // 0 to 20 at width 30 with gaps at 5, 10 and 15. It then prints the element count and
        // saves the panel as SVG.
        System.out.println("=== Testing Multi Track Renderer ===");
        
        // 创建测试面板
        JIGSubPanel panel = new JIGSubPanel();
        panel.setComponentType(JIGConstants.ComponentType.Panel);
        panel.setPoints(new Point2D[]{
            new Point2D.Double(0, 0),
            new Point2D.Double(1000, 400)
        });
        
        // 加载测试数据
        File ab1File = new File("demodata/13.P-F.10144028.W01368B01.D08.ab1");
        // A missing input file ends the test with a message rather than an exception.
        if (!ab1File.exists()) {
            System.err.println("Test file not found: " + ab1File.getAbsolutePath());
            return;
        }
        
        Ab1Data ab1Data = Ab1Reader.readAb1File(ab1File);
        List<BaseTraceSegment> segments = BaseTraceMapper.createMapping(ab1Data);
        
        // 创建渲染器
        MultiTrackRenderer renderer = new MultiTrackRenderer();
        renderer.setBaseWidth(30);
        
        // 渲染轨道
        renderer.renderTrackSegments(
            panel, segments, ab1Data, 
            50, 200, // trackY, trackHeight
            0, 20,   // startPos, endPos
            Arrays.asList(5, 10, 15) // gapPositions
        );
        
        System.out.println("Multi-track rendering test completed!");
        System.out.println("Panel elements: " + panel.getElementList().size());
        
        // 保存测试结果
        try {
            // A failed save is only reported, not rethrown, so main still ends normally.
            JIGUtils.quickSave(new File("multitrack_renderer_test.svg"), panel);
            System.out.println("Test result saved to: multitrack_renderer_test.svg");
        } catch (Exception e) {
            System.err.println("Failed to save test result: " + e.getMessage());
        }
    }
}
