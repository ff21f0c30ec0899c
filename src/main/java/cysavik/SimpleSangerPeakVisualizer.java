/*
 * Draws the four base traces of a Sanger sequencing read as a line chart, saves it to an SVG file
 * named after the input, and shows it in a window. A visualizer is built from an Ab1Reader.Ab1Data
 * and an optional list of break positions, and the canvas width is computed at construction.
 * generateVisualization then builds one JIGSubPanel by adding axes, ticks, traces, peak markers,
 * gap boxes and titles in that order. Every trace sample, peak and gap box goes through
 * getAdjustedX, which moves positions right by one gap width per break at or before them.
 */
package cysavik;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gartero.OtherTools.JIGUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGConstants;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

public class SimpleSangerPeakVisualizer {

    /**
     * Source read; every drawing method reads its traces, called sequence and peak positions from
     * here.
     */
    private Ab1Reader.Ab1Data ab1Data;
    private String outputFileName;

    private double canvasWidth;
    private double canvasHeight = 600;
    private static final double PIXELS_PER_CHARACTER = 16.0;

    /**
     * Trace indices where an empty gap is inserted before that sample, each adding GAP_WIDTH x
     * units to the plot and to the canvas.
     */
    private List<Integer> gapBreakPoints;
    private static final double GAP_WIDTH = 16.0;

    public SimpleSangerPeakVisualizer(Ab1Reader.Ab1Data ab1Data) {
        this.ab1Data = ab1Data;
        // The regex drops only the last extension, so "run.sample.ab1" gives
        // "sanger_peak_run.sample.svg"; the file is written relative to the working directory.
        this.outputFileName = "sanger_peak_" + ab1Data.getFileName().replaceAll("\\.[^.]+$", "") + ".svg";
        this.gapBreakPoints = new ArrayList<>();
        calculateCanvasWidth();
    }

    public SimpleSangerPeakVisualizer(Ab1Reader.Ab1Data ab1Data, List<Integer> gapBreakPoints) {
        this.ab1Data = ab1Data;
        // A null list becomes empty, and other lists are copied, so later changes to the caller's
        // list do not move the gaps.
        this.gapBreakPoints = gapBreakPoints != null ? new ArrayList<>(gapBreakPoints) : new ArrayList<>();
        // The distinct prefix keeps this output from overwriting the one made by the gap-free
        // constructor for the same input file.
        this.outputFileName = "sanger_peak_with_breaks_" + ab1Data.getFileName().replaceAll("\\.[^.]+$", "") + ".svg";
        calculateCanvasWidth();
    }

    /**
     * Replaces the width set at construction; it must be called before generateVisualization,
     * since createMainPanel reads both fields.
     */
    public void setCanvasSize(double width, double height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    /**
     * Width depends on the called sequence if present, otherwise on the longest trace, and grows
     * by one GAP_WIDTH per break. Example: 700 bases and 3 breaks give 700*16 + 80 + 50 + 48 =
     * 11378 pixels. With no sequence and no A trace the length stays 0 and the 400 minimum
     * applies.
     */
    private void calculateCanvasWidth() {
        int sequenceLength = 0;
        if (ab1Data.getSequence() != null && !ab1Data.getSequence().isEmpty()) {
            sequenceLength = ab1Data.getSequence().length();
        } else if (ab1Data.getTraceA() != null) {
            sequenceLength = Math.max(Math.max(ab1Data.getTraceA().length, ab1Data.getTraceC() != null ? ab1Data.getTraceC().length : 0),
                    Math.max(ab1Data.getTraceG() != null ? ab1Data.getTraceG().length : 0,
                            ab1Data.getTraceT() != null ? ab1Data.getTraceT().length : 0));
        }

        final double leftMargin = 80.0;
        final double rightMargin = 50.0;
        double originalPlotWidth = sequenceLength * PIXELS_PER_CHARACTER;
        double gapSpace = gapBreakPoints.size() * GAP_WIDTH;

        this.canvasWidth = Math.max(400, originalPlotWidth + leftMargin + rightMargin + gapSpace);
    }

    /**
     * All four traces must be present because createMainPanel and calculateMaxIntensity read each
     * array's length without null checks; the file is saved before the window is shown.
     */
    public void generateVisualization() throws Exception {
        if (ab1Data.getTraceA() == null || ab1Data.getTraceC() == null ||
                ab1Data.getTraceG() == null || ab1Data.getTraceT() == null) {
            throw new IllegalStateException("Missing trace data for visualization");
        }

        JIGSubPanel mainPanel = createMainPanel();
        File outputFile = new File(outputFileName);
        JIGUtils.quickSave(outputFile, mainPanel);

        System.out.println("Sanger peak visualization exported to: " + outputFileName);
        JIGUtils.quickShow(new JIGSubPanel[]{mainPanel});
    }

    private JIGSubPanel createMainPanel() {
        JIGSubPanel panel = new JIGSubPanel();
        panel.setComponentType(JIGConstants.ComponentType.Panel);
        panel.setPoints(new Point2D[]{
                new Point2D.Double(0, 0),
                new Point2D.Double(canvasWidth, canvasHeight)
        });

        // The x range uses the longest trace rather than the called sequence length used for the
        // canvas width.
        int seqLength = Math.max(Math.max(ab1Data.getTraceA().length, ab1Data.getTraceC().length),
                Math.max(ab1Data.getTraceG().length, ab1Data.getTraceT().length));
        int maxIntensity = calculateMaxIntensity();

        final double leftMargin = 80.0;
        final double rightMargin = 50.0;
        final double topMargin = 80.0;
        final double bottomMargin = 100.0;

        double plotWidth = canvasWidth - leftMargin - rightMargin;
        double plotHeight = canvasHeight - topMargin - bottomMargin;

        // The domain end adds the largest possible shift, so the last sample after every break, at
        // most seqLength-1 + breaks*GAP_WIDTH, still falls inside the plot.
        Scalar scalarX = new Scalar(0, seqLength + gapBreakPoints.size() * GAP_WIDTH, leftMargin, leftMargin + plotWidth);
        // The domain is inverted so intensity 0 maps to the bottom margin and the top maps to
        // topMargin. The 10% headroom above the highest sample leaves room for peak markers at
        // 1.05 and base letters at 1.08. With height 600, y runs from 500 up to 80.
        Scalar scalarY = new Scalar(maxIntensity * 1.1, 0, topMargin, canvasHeight - bottomMargin);

        panel.setPanelScalarX(scalarX);
        panel.setPanelScalarY(scalarY);

        drawAxes(panel, scalarX, scalarY, seqLength, maxIntensity);
        // Traces are added in this fixed A, T, G, C order with the same colors getBaseColor gives
        // to base letters.
        drawTraceWithBreaks(panel, ab1Data.getTraceA(), scalarX, scalarY, new Color(0, 150, 0), "A");
        drawTraceWithBreaks(panel, ab1Data.getTraceT(), scalarX, scalarY, new Color(255, 0, 0), "T");
        drawTraceWithBreaks(panel, ab1Data.getTraceG(), scalarX, scalarY, Color.BLACK, "G");
        drawTraceWithBreaks(panel, ab1Data.getTraceC(), scalarX, scalarY, new Color(0, 0, 255), "C");

        if (ab1Data.getPeakPositions() != null && ab1Data.getSequence() != null) {
            drawPeakMarkers(panel, scalarX, scalarY, maxIntensity);
        }

        // Gap boxes are added after the traces and peaks, and titles are added last.
        drawBreakMarkers(panel, scalarX, scalarY, maxIntensity);
        addLabels(panel, scalarX, scalarY);

        return panel;
    }

    /**
     * Takes the single highest sample across all four channels so they share one y scale; it
     * returns 0 when every trace is empty.
     */
    private int calculateMaxIntensity() {
        int maxVal = 0;
        for (int val : ab1Data.getTraceA()) maxVal = Math.max(maxVal, val);
        for (int val : ab1Data.getTraceT()) maxVal = Math.max(maxVal, val);
        for (int val : ab1Data.getTraceG()) maxVal = Math.max(maxVal, val);
        for (int val : ab1Data.getTraceC()) maxVal = Math.max(maxVal, val);
        return maxVal;
    }

    /**
     * Both axes are given in data coordinates; the x axis spans raw positions 0 to seqLength with
     * no gap offsets added.
     */
    private void drawAxes(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, int seqLength, int maxIntensity) {
        JIGElement xAxis = new JIGElement();
        xAxis.setElementType(JIGConstants.ElementType.Line);
        xAxis.setPoints(new Point2D[]{
                new Point2D.Double(0, 0),
                new Point2D.Double(seqLength, 0)
        });
        xAxis.setDrawColor(Color.BLACK);
        xAxis.setDrawStroke(1.5f);
        panel.addElement(xAxis);

        JIGElement yAxis = new JIGElement();
        yAxis.setElementType(JIGConstants.ElementType.Line);
        yAxis.setPoints(new Point2D[]{
                new Point2D.Double(0, 0),
                new Point2D.Double(0, maxIntensity * 1.1)
        });
        yAxis.setDrawColor(Color.BLACK);
        yAxis.setDrawStroke(1.5f);
        panel.addElement(yAxis);

        addAxisTicks(panel, scalarX, scalarY, seqLength, maxIntensity);
    }

    private void addAxisTicks(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, int seqLength, int maxIntensity) {
        // Integer division aims for about ten ticks, with a floor of 1 for short traces. Example:
        // seqLength 8000 gives interval 800 and ticks 0, 800, ..., 8000.
        int tickInterval = Math.max(1, seqLength / 10);
        for (int i = 0; i <= seqLength; i += tickInterval) {
            JIGElement tick = new JIGElement();
            tick.setElementType(JIGConstants.ElementType.Line);
            tick.setPoints(new Point2D[]{
                    new Point2D.Double(i, 0),
                    new Point2D.Double(i, -maxIntensity * 0.02)
            });
            tick.setDrawColor(Color.BLACK);
            tick.setDrawStroke(1.0f);
            panel.addElement(tick);

            JIGElement label = new JIGElement();
            label.setElementType(JIGConstants.ElementType.Text);
            // Labels show raw trace indices; gap offsets are not applied to tick positions.
            label.setText(String.valueOf(i));
            label.setPoints(new Point2D[]{new Point2D.Double(i, -maxIntensity * 0.05)});
            label.setDrawColor(Color.BLACK);
            label.setFont(new Font("Arial", Font.PLAIN, 10));
            label.setRelativePosArr(new Float[]{-0.5f, 1.0f});
            panel.addElement(label);
        }

        // Example: maxIntensity 1234 gives interval 246 and ticks 0, 246, 492, 738, 984, 1230,
        // since 1476 exceeds the maximum.
        int intensityInterval = Math.max(1, maxIntensity / 5);
        for (int i = 0; i <= maxIntensity; i += intensityInterval) {
            JIGElement tick = new JIGElement();
            tick.setElementType(JIGConstants.ElementType.Line);
            tick.setPoints(new Point2D[]{
                    new Point2D.Double(0, i),
                    new Point2D.Double(-seqLength * 0.01, i)
            });
            tick.setDrawColor(Color.BLACK);
            tick.setDrawStroke(1.0f);
            panel.addElement(tick);

            JIGElement label = new JIGElement();
            label.setElementType(JIGConstants.ElementType.Text);
            label.setText(String.valueOf(i));
            label.setPoints(new Point2D[]{new Point2D.Double(-seqLength * 0.02, i)});
            label.setDrawColor(Color.BLACK);
            label.setFont(new Font("Arial", Font.PLAIN, 10));
            label.setRelativePosArr(new Float[]{-1.0f, 0.5f});
            panel.addElement(label);
        }
    }

    // 坐标映射计算（核心）：每个不大于该位置的间隙点都使X右移一个间隙宽度
    private double getAdjustedX(int originalGenomicPos) {
        // Each break at or before the position adds one GAP_WIDTH. With breaks 5, 15, 25: position
        // 4 stays 4, 5 becomes 21, 20 becomes 52 and 30 becomes 78. The list is scanned in full,
        // so order and duplicates matter only through the count, and a repeated break shifts
        // twice.
        if (gapBreakPoints.isEmpty()) return originalGenomicPos;

        int gapsBefore = 0;
        for (Integer breakPos : gapBreakPoints) {
            if (breakPos <= originalGenomicPos) gapsBefore++;
        }
        return originalGenomicPos + (gapsBefore * GAP_WIDTH);
    }

    private void drawTraceWithBreaks(JIGSubPanel panel, int[] trace, Scalar scalarX, Scalar scalarY,
                                     Color color, String baseLabel) {
        // Empty or null traces add nothing, not even the base label.
        if (trace == null || trace.length == 0) return;

        // 直接在调整后的X坐标上绘制完整的trace
        drawTraceWithOriginalWidth(panel, trace, color, baseLabel);
    }

    // 绘制完整的trace，X坐标按间隙进行调整
    private void drawTraceWithOriginalWidth(JIGSubPanel panel, int[] trace, Color color, String baseLabel) {
        // 绘制线条
        for (int i = 0; i < trace.length - 1; i++) {
            // Each endpoint is shifted on its own, so the segment that crosses a break spans the
            // gap. With a break at 5, the segment from sample 4 to 5 runs from x 4 to x 21.
            double x1 = getAdjustedX(i);
            double x2 = getAdjustedX(i + 1);

            JIGElement line = new JIGElement();
            line.setElementType(JIGConstants.ElementType.Line);
            line.setPoints(new Point2D[]{
                    new Point2D.Double(x1, trace[i]),
                    new Point2D.Double(x2, trace[i + 1])
            });
            line.setDrawColor(color);
            line.setDrawStroke(1.0f);
            panel.addElement(line);
        }

        // 主标签放在最后
        if (trace.length > 0) {
            JIGElement label = new JIGElement();
            label.setElementType(JIGConstants.ElementType.Text);
            label.setText(baseLabel);
            // 放在最后一个点的位置
            label.setPoints(new Point2D[]{new Point2D.Double(getAdjustedX(trace.length - 1), trace[trace.length - 1])});
            label.setDrawColor(color);
            label.setFont(new Font("Arial", Font.BOLD, 12));
            label.setRelativePosArr(new Float[]{-0.2f, 0.5f});
            panel.addElement(label);
        }
    }

    // 当前未被调用
    private void drawTraceSegment(JIGSubPanel panel, int[] trace, int start, int end, Color color) {
        for (int i = start; i < end; i++) {
            JIGElement line = new JIGElement();
            line.setElementType(JIGConstants.ElementType.Line);
            line.setPoints(new Point2D[]{
                    new Point2D.Double(i, trace[i]),
                    new Point2D.Double(i + 1, trace[i + 1])
            });
            line.setDrawColor(color);
            line.setDrawStroke(1.0f);
            panel.addElement(line);
        }
    }

    private void drawBreakMarkers(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, int maxIntensity) {
        for (Integer position : gapBreakPoints) {
            // Breaks are checked against the A trace length only; negative or out-of-range ones
            // draw nothing but still widen the canvas and shift positions in getAdjustedX.
            if (position >= 0 && position < ab1Data.getTraceA().length) {
                // 这里的 x 是调整后的 x
                double x = getAdjustedX(position) - GAP_WIDTH;

                JIGElement background = new JIGElement();
                background.setElementType(JIGConstants.ElementType.Rectangle);
                background.setPoints(new Point2D[]{
                        new Point2D.Double(x, 0),
                        new Point2D.Double(x + GAP_WIDTH, maxIntensity * 1.1)
                });
                // The fill is translucent, with alpha 150 of 255.
                background.setFillColor(new Color(220, 220, 220, 150));
                background.setDrawColor(Color.LIGHT_GRAY);
                background.setDrawStroke(1.0f);
                panel.addElement(background);

                JIGElement leftBound = new JIGElement();
                leftBound.setElementType(JIGConstants.ElementType.Line);
                leftBound.setPoints(new Point2D[]{
                        new Point2D.Double(x, 0),
                        new Point2D.Double(x, maxIntensity * 1.1)
                });
                leftBound.setDrawColor(Color.RED);
                leftBound.setDrawStroke(1.5f);
                panel.addElement(leftBound);

                JIGElement rightBound = new JIGElement();
                rightBound.setElementType(JIGConstants.ElementType.Line);
                rightBound.setPoints(new Point2D[]{
                        new Point2D.Double(x + GAP_WIDTH, 0),
                        new Point2D.Double(x + GAP_WIDTH, maxIntensity * 1.1)
                });
                rightBound.setDrawColor(Color.RED);
                rightBound.setDrawStroke(1.5f);
                panel.addElement(rightBound);

                JIGElement gapText = new JIGElement();
                gapText.setElementType(JIGConstants.ElementType.Text);
                gapText.setText("GAP");
                // Centred horizontally in the box at half the maximum intensity.
                gapText.setPoints(new Point2D[]{new Point2D.Double(x + GAP_WIDTH / 2, maxIntensity * 0.5)});
                gapText.setDrawColor(Color.RED);
                gapText.setFont(new Font("Arial", Font.BOLD, 10));
                gapText.setRelativePosArr(new Float[]{-0.5f, 0.5f});
                panel.addElement(gapText);
            }
        }
    }

    private void drawPeakMarkers(JIGSubPanel panel, Scalar scalarX, Scalar scalarY, int maxIntensity) {
        int[] peakPos = ab1Data.getPeakPositions();
        String sequence = ab1Data.getSequence();

        // Repeats the caller's null check, so the method can also be called on its own.
        if (peakPos == null || sequence == null) return;

        // Peak i is paired with called base i, stopping at the shorter of the two so neither index
        // runs out of bounds.
        for (int i = 0; i < Math.min(peakPos.length, sequence.length()); i++) {
            int pos = peakPos[i];
            char base = sequence.charAt(i);

            // 调整 X 坐标
            double adjustedX = getAdjustedX(pos);

            JIGElement marker = new JIGElement();
            marker.setElementType(JIGConstants.ElementType.Line);
            marker.setPoints(new Point2D[]{
                    new Point2D.Double(adjustedX, 0),
                    new Point2D.Double(adjustedX, maxIntensity * 1.05)
            });
            marker.setDrawColor(Color.GRAY);
            marker.setDrawStroke(0.5f);
            panel.addElement(marker);

            JIGElement baseLabel = new JIGElement();
            baseLabel.setElementType(JIGConstants.ElementType.Text);
            baseLabel.setText(String.valueOf(base));
            // Letters sit above the marker tops at 1.05 and below the 1.1 scale top.
            baseLabel.setPoints(new Point2D[]{new Point2D.Double(adjustedX, maxIntensity * 1.08)});
            baseLabel.setDrawColor(getBaseColor(base));
            baseLabel.setFont(new Font("Arial", Font.BOLD, 10));
            baseLabel.setRelativePosArr(new Float[]{-0.5f, 0.5f});
            panel.addElement(baseLabel);
        }
    }

    /**
     * Colors match the trace colors in createMainPanel; anything other than uppercase A, T, G or
     * C, such as N or a lowercase letter, is gray.
     */
    private Color getBaseColor(char base) {
        switch (base) {
            case 'A': return new Color(0, 150, 0);
            case 'T': return new Color(255, 0, 0);
            case 'G': return Color.BLACK;
            case 'C': return new Color(0, 0, 255);
            default: return Color.GRAY;
        }
    }

    private void addLabels(JIGSubPanel panel, Scalar scalarX, Scalar scalarY) {
        JIGElement title = new JIGElement();
        title.setElementType(JIGConstants.ElementType.Text);
        // Title, axis names and their positions come from the canvas size and file name, not from
        // the data range.
        title.setText("Sanger Sequencing Peak Visualization - " + ab1Data.getFileName());
        title.setPoints(new Point2D[]{new Point2D.Double(canvasWidth / 2, 30)});
        title.setDrawColor(Color.BLACK);
        title.setFont(new Font("Arial", Font.BOLD, 16));
        title.setRelativePosArr(new Float[]{-0.5f, 0.5f});
        panel.addElement(title);

        JIGElement xLabel = new JIGElement();
        xLabel.setElementType(JIGConstants.ElementType.Text);
        xLabel.setText("Position");
        xLabel.setPoints(new Point2D[]{new Point2D.Double(canvasWidth / 2, canvasHeight - 20)});
        xLabel.setDrawColor(Color.BLACK);
        xLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        xLabel.setRelativePosArr(new Float[]{-0.5f, 0.5f});
        panel.addElement(xLabel);

        JIGElement yLabel = new JIGElement();
        yLabel.setElementType(JIGConstants.ElementType.Text);
        yLabel.setText("Intensity");
        yLabel.setPoints(new Point2D[]{new Point2D.Double(20, canvasHeight / 2)});
        yLabel.setDrawColor(Color.BLACK);
        yLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        yLabel.setRelativePosArr(new Float[]{-0.5f, 0.5f});
        // Rotated by 90 to run along the vertical axis.
        yLabel.setAngle(90);
        panel.addElement(yLabel);
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public static void main(String[] args) throws Exception {
        // Relative path, resolved against the working directory; when the file is missing only a
        // message is printed.
        File testFile = new File("demodata/13.P-F.10144028.W01368B01.D08.ab1");

        if (testFile.exists()) {
            Ab1Reader.Ab1Data ab1Data = Ab1Reader.readAb1File(testFile);

            System.out.println("=== Testing Normal Peak Visualization ===");
            SimpleSangerPeakVisualizer visualizer1 = new SimpleSangerPeakVisualizer(ab1Data);
            visualizer1.generateVisualization();

            System.out.println("=== Testing Gap Insertion ===");
            // Example breaks used to show gap insertion; they widen the canvas by 48 pixels and
            // give a separate output file because of the different prefix.
            List<Integer> gaps = Arrays.asList(5, 15, 25);
            SimpleSangerPeakVisualizer visualizer2 = new SimpleSangerPeakVisualizer(ab1Data, gaps);
            visualizer2.generateVisualization();

        } else {
            System.err.println("Test file not found: " + testFile.getAbsolutePath());
        }
    }
}
