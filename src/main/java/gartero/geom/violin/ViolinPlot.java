/*
 * Builds a violin plot of one or more numeric samples as drawing elements and writes it to SVG or
 * PDF. Callers set the data and style, call generate, and then call getPanel or a save method.
 * generate chooses the datasets and finds one padded y range shared by all of them. It then
 * creates a sub-panel whose x scale gives each violin one unit, and for each dataset adds a
 * mirrored Gaussian-kernel density polygon and a box plot with whiskers and outlier markers. Axis
 * ticks, names and the title come last. With label display on, each drawn piece also gets a small
 * blue tag numbered within its group.
 */
package gartero.geom.violin;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import gartero.OtherTools.AxisUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants.ComponentType;
import gartero.engine.JIGConstants.ElementType;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

public class ViolinPlot {

    /**
     * Single sample, used only when multipleDataSets is empty.
     */
    private double[] data;
    /**
     * Takes priority over data whenever it is non-empty; each array becomes one violin, in list
     * order.
     */
    private ArrayList<double[]> multipleDataSets;
    /**
     * Category names matched to multipleDataSets by index; drawn only when there is more than one
     * violin.
     */
    private String[] dataLabels;
    private boolean showElementLabels = false;
    /**
     * Running numbers for the debug tags, one counter per group: G1 violins, G2 box parts, G3
     * outliers, G4 ticks and category names, G5 axis title and plot title. generate resets all
     * five to 1.
     */
    private int g1Counter = 1;
    private int g2Counter = 1;
    private int g3Counter = 1;
    private int g4Counter = 1;
    private int g5Counter = 1;
    private Color violinFillColor = new Color(70, 130, 180, 100);
    private Color violinBorderColor = Color.BLACK;
    private Color boxPlotColor = Color.WHITE;
    private Color medianLineColor = Color.RED;
    private float violinBorderStroke = 1.0f;
    private float boxPlotStroke = 1.0f;
    private float medianLineStroke = 1.0f;
    private int totalGraphWidth = 800;
    private int totalGraphHeight = 600;
    private int violinWidth = 80;
    private int marginLeft = 100;
    private int marginRight = 50;
    private int marginTop = 50;
    private int marginBottom = 100;
    /**
     * Number of evenly spaced heights at which each density is sampled; each violin outline gets
     * twice this many vertices.
     */
    private int densityPoints = 200;
    /**
     * Scales the rule-of-thumb kernel bandwidth; values above 1 give smoother, wider violins.
     */
    private double bandwidthMultiplier = 1.2;
    private Font axisLabelFont = new Font("Arial", Font.PLAIN, 14);
    private Font tickLabelFont = new Font("Arial", Font.PLAIN, 12);
    private String xAxisLabel = "Groups";
    private String yAxisLabel = "Values";
    private String plotTitle = "";
    /**
     * Stays null until generate runs; both save methods check for this.
     */
    private JIGBasePanel jigPanel;
    /**
     * Holds every plotted element in data units; x is the violin slot and y is the data value.
     */
    private JIGSubPanel mainPanel;

    /**
     * The array is cloned, so later changes to the caller's array do not alter the plot.
     * multipleDataSets starts empty so generate falls back to this sample.
     */
    public ViolinPlot(double[] data) {
        this.multipleDataSets = new ArrayList<>();
        this.data = data.clone();
    }

    /**
     * Each set is cloned separately; a null list or a null set inside it makes clone throw.
     */
    public ViolinPlot(ArrayList<double[]> dataSets, String[] labels) {
        this.multipleDataSets = new ArrayList<>();
        for (double[] dataSet : dataSets) {
            this.multipleDataSets.add(dataSet.clone());
        }
        this.dataLabels = labels != null ? labels.clone() : null;
    }
    
    public double[] getData() {
        return data != null ? data.clone() : null;
    }
    
    public void setData(double[] data) {
        this.data = data.clone();
    }
    
    public ArrayList<double[]> getMultipleDataSets() {
        return new ArrayList<>(multipleDataSets);
    }
    
    public void setMultipleDataSets(ArrayList<double[]> dataSets) {
        this.multipleDataSets = new ArrayList<>();
        for (double[] dataSet : dataSets) {
            this.multipleDataSets.add(dataSet.clone());
        }
    }
    
    public String[] getDataLabels() {
        return dataLabels != null ? dataLabels.clone() : null;
    }
    
    public void setDataLabels(String[] labels) {
        this.dataLabels = labels != null ? labels.clone() : null;
    }

    public Color getViolinFillColor() {
        return violinFillColor;
    }

    public void setViolinFillColor(Color color) {
        this.violinFillColor = color;
    }

    public Color getViolinBorderColor() {
        return violinBorderColor;
    }

    public void setViolinBorderColor(Color color) {
        this.violinBorderColor = color;
    }

    public int getTotalGraphWidth() {
        return totalGraphWidth;
    }

    public void setTotalGraphWidth(int width) {
        this.totalGraphWidth = width;
    }

    public int getTotalGraphHeight() {
        return totalGraphHeight;
    }

    public void setTotalGraphHeight(int height) {
        this.totalGraphHeight = height;
    }

    public String getXAxisLabel() {
        return xAxisLabel;
    }

    public void setXAxisLabel(String label) {
        this.xAxisLabel = label;
    }

    public String getYAxisLabel() {
        return yAxisLabel;
    }

    public void setYAxisLabel(String label) {
        this.yAxisLabel = label;
    }

    public String getPlotTitle() {
        return plotTitle;
    }

    public void setPlotTitle(String title) {
        this.plotTitle = title;
    }

    public boolean isShowElementLabels() {
        return showElementLabels;
    }

    public void setShowElementLabels(boolean showElementLabels) {
        this.showElementLabels = showElementLabels;
    }

    /**
     * min and max here are the whisker ends, meaning the extreme values inside the fences, not the
     * raw extremes of the data.
     */
    private static class StatsSummary {
        double min, max, q1, median, q3, mean;
        double lowerFence, upperFence;
        ArrayList<Double> outliers = new ArrayList<Double>();
    }

    /**
     * Returns null for null or empty input. Example with 1, 2, 3, 4, 100: q1 = 2, median = 3, q3 =
     * 4, IQR = 2, fences -1 and 7. 100 becomes an outlier, so the whiskers end at 1 and 4.
     */
    private StatsSummary calculateStats(double[] dataset) {
        if (dataset == null || dataset.length == 0) {
            return null;
        }
        double[] sorted = dataset.clone();
        Arrays.sort(sorted);
        StatsSummary stats = new StatsSummary();
        stats.q1 = getQuantile(sorted, 0.25);
        stats.median = getQuantile(sorted, 0.5);
        stats.q3 = getQuantile(sorted, 0.75);
        double iqr = stats.q3 - stats.q1;
        stats.lowerFence = stats.q1 - 1.5 * iqr;
        stats.upperFence = stats.q3 + 1.5 * iqr;
        // Seeding min with the upper fence and max with the lower fence lets the first in-fence
        // value replace both.
        stats.min = stats.upperFence;
        stats.max = stats.lowerFence;
        for (double value : sorted) {
            if (value < stats.lowerFence || value > stats.upperFence) {
                stats.outliers.add(value);
            } else {
                if (value < stats.min) {
                    stats.min = value;
                }
                if (value > stats.max) {
                    stats.max = value;
                }
            }
        }
        // Reached only when no value lies inside the fences; the whiskers then collapse onto the
        // box edges.
        if (stats.min > stats.max) {
            stats.min = stats.q1;
            stats.max = stats.q3;
        }
        double sum = 0;
        for (double value : dataset) {
            sum += value;
        }
        stats.mean = sum / dataset.length;
        return stats;
    }

    /**
     * Linear interpolation between order statistics at position quantile × (n − 1). For 1, 2, 3, 4
     * and 0.25 the position is 0.75, giving 1 + 0.75 × (2 − 1) = 1.75.
     */
    private double getQuantile(double[] sortedData, double quantile) {
        if (sortedData.length == 0) {
            return 0;
        }
        if (sortedData.length == 1) {
            return sortedData[0];
        }
        double index = quantile * (sortedData.length - 1);
        int lowerIndex = (int) Math.floor(index);
        int upperIndex = (int) Math.ceil(index);
        if (lowerIndex == upperIndex) {
            return sortedData[lowerIndex];
        } else {
            double lowerValue = sortedData[lowerIndex];
            double upperValue = sortedData[upperIndex];
            double weight = index - lowerIndex;
            return lowerValue + weight * (upperValue - lowerValue);
        }
    }

    // Gaussian kernel density estimate with a rule-of-thumb bandwidth
    private double[] estimateDensity(double[] dataset, double[] evaluationPoints) {
        if (dataset == null || dataset.length == 0) {
            return new double[evaluationPoints.length];
        }
        double std = calculateStandardDeviation(dataset);
        // Rule-of-thumb width 1.06·σ·n^(-1/5), scaled by bandwidthMultiplier. For n = 32 and σ =
        // 2: 32^-0.2 = 0.5, so 1.2 × 1.06 × 2 × 0.5 = 1.272.
        double bandwidth = bandwidthMultiplier * 1.06 * std * Math.pow(dataset.length, -0.2);
        double[] densities = new double[evaluationPoints.length];
        for (int i = 0; i < evaluationPoints.length; i++) {
            double density = 0.0;
            double evalPoint = evaluationPoints[i];
            for (double dataPoint : dataset) {
                double z = (evalPoint - dataPoint) / bandwidth;
                density += Math.exp(-0.5 * z * z);
            }
            // Dividing by n·h·√(2π) makes each kernel a normal density with unit area. If every
            // value is equal, σ and h are 0, z becomes NaN, and plotSingleViolin's maxDensity
            // check then skips the violin.
            densities[i] = density / (dataset.length * bandwidth * Math.sqrt(2 * Math.PI));
        }
        return densities;
    }

    private double calculateStandardDeviation(double[] data) {
        // A single value gets a spread of 1, so its bandwidth is not zero.
        if (data.length <= 1) {
            return 1.0;
        }
        double mean = 0.0;
        for (double value : data) {
            mean += value;
        }
        mean /= data.length;
        double sumSquaredDiff = 0.0;
        for (double value : data) {
            double diff = value - mean;
            sumSquaredDiff += diff * diff;
        }
        // Sample standard deviation, dividing by n − 1.
        return Math.sqrt(sumSquaredDiff / (data.length - 1));
    }

    /**
     * Rebuilds the whole plot from scratch each call. It throws IllegalStateException when neither
     * multipleDataSets nor data holds values. Datasets are plotted first, then the axes.
     */
    public void generate() throws Exception {
        this.jigPanel = new JIGBasePanel(totalGraphWidth, totalGraphHeight);
        g1Counter = 1;
        g2Counter = 1;
        g3Counter = 1;
        g4Counter = 1;
        g5Counter = 1;
        ArrayList<double[]> datasetsToPlot = new ArrayList<>();
        // Empty arrays inside multipleDataSets keep their slot on the x axis but draw nothing.
        if (multipleDataSets != null && !multipleDataSets.isEmpty()) {
            datasetsToPlot.addAll(multipleDataSets);
        } else if (data != null && data.length > 0) {
            datasetsToPlot.add(data);
        } else {
            throw new IllegalStateException("No data provided for violin plot");
        }
        double globalMin = Double.MAX_VALUE;
        double globalMax = -Double.MAX_VALUE;
        for (double[] dataset : datasetsToPlot) {
            for (double value : dataset) {
                if (value < globalMin) {
                    globalMin = value;
                }
                if (value > globalMax) {
                    globalMax = value;
                }
            }
        }
        double range = globalMax - globalMin;
        // Equal values would give a zero-height axis, so the axis is made one unit high instead
        // (0.5 either side of the value).
        if (range == 0) {
            range = 10.0;
        }
        // Adds 5% padding at each end; for values 10 to 30 the range is 20 and the axis runs from
        // 9 to 31.
        globalMin -= range * 0.05;
        globalMax += range * 0.05;
        // mainPanel must exist before any violin or axis element is added to it.
        createMainPanel(globalMin, globalMax, datasetsToPlot.size());
        for (int i = 0; i < datasetsToPlot.size(); i++) {
            plotSingleViolin(datasetsToPlot.get(i), i, globalMin, globalMax);
        }
        addAxes(globalMin, globalMax, datasetsToPlot.size());
    }

    private void createMainPanel(double yMin, double yMax, int numViolins) {
        mainPanel = new JIGSubPanel();
        mainPanel.setComponentType(ComponentType.Panel);
        Point2D panelStart = new Point2D.Double(marginLeft, marginTop);
        Point2D panelEnd = new Point2D.Double(totalGraphWidth - marginRight, totalGraphHeight - marginBottom);
        mainPanel.setPoints(new Point2D[] { panelStart, panelEnd });
        mainPanel.setDrawColor(Color.BLACK);
        mainPanel.setDrawStroke(1.0f);
        // The x range 0 to n + 1 puts violin i at x = i + 1, leaving one unit of margin at each
        // side. The y scale runs from yMax to yMin, so larger values are drawn higher.
        Scalar xScalar = new Scalar(0, numViolins + 1, marginLeft, totalGraphWidth - marginRight);
        Scalar yScalar = new Scalar(yMax, yMin, marginTop, totalGraphHeight - marginBottom);
        mainPanel.setPanelScalarX(xScalar);
        mainPanel.setPanelScalarY(yScalar);
        jigPanel.addSubPanel(mainPanel);
    }

    private void plotSingleViolin(double[] dataset, int position, double globalMin, double globalMax) {
        if (dataset == null || dataset.length == 0) {
            return;
        }
        StatsSummary stats = calculateStats(dataset);
        // Sampling spans the shared padded axis range, not this dataset's range. With min 0, max
        // 199 and 200 points, the step is exactly 1.
        double[] evalPoints = new double[densityPoints];
        for (int i = 0; i < densityPoints; i++) {
            evalPoints[i] = globalMin + (globalMax - globalMin) * i / (densityPoints - 1);
        }
        double[] densities = estimateDensity(dataset, evalPoints);
        double maxDensity = 0;
        for (double density : densities) {
            if (density > maxDensity) {
                maxDensity = density;
            }
        }
        // Skips the violin and its box when no density is positive, including when every density
        // is NaN.
        if (maxDensity > 0) {
            // position + 1 matches the x scale, where slot 0 is the left margin.
            createViolinShape(evalPoints, densities, maxDensity, position + 1);
            addBoxPlot(stats, position + 1);
        }
    }

    private void createViolinShape(double[] evalPoints, double[] densities, double maxDensity, int centerX) {
        ArrayList<Point2D> violinPoints = new ArrayList<>();
        // At its peak a violin is 0.8 units wide out of 1 unit of spacing. Each violin is scaled
        // to its own peak, so widths are not comparable between groups.
        double maxViolinHalfWidth = 0.4;
        // The right edge is traced bottom to top and the left edge top to bottom, so the polygon
        // closes without crossing itself.
        for (int i = 0; i < evalPoints.length; i++) {
            double normalizedDensity = densities[i] / maxDensity;
            double width = normalizedDensity * maxViolinHalfWidth;
            violinPoints.add(new Point2D.Double(centerX + width, evalPoints[i]));
        }
        for (int i = evalPoints.length - 1; i >= 0; i--) {
            double normalizedDensity = densities[i] / maxDensity;
            double width = normalizedDensity * maxViolinHalfWidth;
            violinPoints.add(new Point2D.Double(centerX - width, evalPoints[i]));
        }
        JIGElement violinShape = new JIGElement();
        violinShape.setElementType(ElementType.Polygon);
        violinShape.setPoints(violinPoints.toArray(new Point2D[0]));
        violinShape.setFillColor(violinFillColor);
        violinShape.setDrawColor(violinBorderColor);
        violinShape.setDrawStroke(0.8f);
        mainPanel.addElement(violinShape);
        if (showElementLabels) {
            // The tag sits 0.1 units right of the widest possible extent, at the vertical middle
            // of the axis.
            addElementLabel("G1-" + g1Counter++, centerX + maxViolinHalfWidth + 0.1, (evalPoints[0] + evalPoints[evalPoints.length - 1]) / 2);
        }
    }

    private void addBoxPlot(StatsSummary stats, int centerX) {
        // The box and median line are 0.1 x units wide.
        double boxHalfWidth = 0.05;
        JIGElement box = new JIGElement();
        box.setElementType(ElementType.Rectangle);
        // The rectangle is given by two opposite corners, spanning q1 to q3 vertically.
        box.setPoints(new Point2D[] { new Point2D.Double(centerX - boxHalfWidth, stats.q1), new Point2D.Double(centerX + boxHalfWidth, stats.q3) });
        box.setFillColor(boxPlotColor);
        box.setDrawColor(Color.BLACK);
        box.setDrawStroke(boxPlotStroke);
        mainPanel.addElement(box);
        if (showElementLabels) {
            addElementLabel("G2-" + g2Counter++, centerX + boxHalfWidth + 0.05, (stats.q1 + stats.q3) / 2);
        }
        JIGElement medianLine = new JIGElement();
        medianLine.setElementType(ElementType.Line);
        medianLine.setPoints(new Point2D[] { new Point2D.Double(centerX - boxHalfWidth, stats.median), new Point2D.Double(centerX + boxHalfWidth, stats.median) });
        medianLine.setDrawColor(medianLineColor);
        medianLine.setDrawStroke(medianLineStroke);
        mainPanel.addElement(medianLine);
        if (showElementLabels) {
            addElementLabel("G2-" + g2Counter++, centerX + boxHalfWidth + 0.05, stats.median);
        }
        // Whiskers run from the box edges to the in-fence extremes, so outliers are never covered
        // by a whisker.
        JIGElement lowerWhisker = new JIGElement();
        lowerWhisker.setElementType(ElementType.Line);
        lowerWhisker.setPoints(new Point2D[] { new Point2D.Double(centerX, stats.q1), new Point2D.Double(centerX, stats.min) });
        lowerWhisker.setDrawColor(Color.BLACK);
        lowerWhisker.setDrawStroke(0.8f);
        mainPanel.addElement(lowerWhisker);
        if (showElementLabels) {
            addElementLabel("G2-" + g2Counter++, centerX + 0.05, (stats.q1 + stats.min) / 2);
        }
        JIGElement upperWhisker = new JIGElement();
        upperWhisker.setElementType(ElementType.Line);
        upperWhisker.setPoints(new Point2D[] { new Point2D.Double(centerX, stats.q3), new Point2D.Double(centerX, stats.max) });
        upperWhisker.setDrawColor(Color.BLACK);
        upperWhisker.setDrawStroke(0.8f);
        mainPanel.addElement(upperWhisker);
        if (showElementLabels) {
            addElementLabel("G2-" + g2Counter++, centerX + 0.05, (stats.q3 + stats.max) / 2);
        }
        // The radius is 0.015 x units; the y radius is the data length that covers the same pixels,
        // so the marker is a circle whatever the two scales.
        for (double outlierValue : stats.outliers) {
            JIGElement outlierPoint = new JIGElement();
            outlierPoint.setElementType(ElementType.Circle);
            double radius = 0.015;
            Scalar xs = mainPanel.getPanelScalarX();
            double radiusY = Math.abs(mainPanel.getPanelScalarY().getUnZeroScale(xs.getScale(radius) - xs.getScale(0)));
            outlierPoint.setPoints(new Point2D[] { new Point2D.Double(centerX - radius, outlierValue - radiusY), new Point2D.Double(centerX + radius, outlierValue + radiusY) });
            outlierPoint.setFillColor(Color.BLACK);
            outlierPoint.setDrawColor(Color.BLACK);
            outlierPoint.setDrawStroke(0.5f);
            mainPanel.addElement(outlierPoint);
            if (showElementLabels) {
                addElementLabel("G3-" + g3Counter++, centerX + radius + 0.05, outlierValue);
            }
        }
    }

    /**
     * Draws an 8-point blue tag at data coordinates (x, y) on mainPanel.
     */
    private void addElementLabel(String label, double x, double y) {
        JIGElement labelElement = new JIGElement();
        labelElement.setElementType(ElementType.Text);
        labelElement.setText(label);
        labelElement.setPoints(new Point2D[] { new Point2D.Double(x, y) });
        labelElement.setFont(new Font("Arial", Font.PLAIN, 8));
        labelElement.setDrawColor(Color.BLUE);
        mainPanel.addElement(labelElement);
    }

    private void addAxes(double yMin, double yMax, int numViolins) {
        // Ticks from AxisUtils can fall outside the padded range, so only those within yMin to
        // yMax are drawn.
        ArrayList<Double> yTicks = AxisUtils.predictBestInteveralArr(yMin, yMax);
        for (Double tickValue : yTicks) {
            if (tickValue >= yMin && tickValue <= yMax) {
                JIGElement tick = new JIGElement();
                tick.setElementType(ElementType.Line);
                // x = 0 is the left edge of the plot area; the tick extends 0.05 units into the
                // left margin, and its text at −0.2 lies further out.
                tick.setPoints(new Point2D[] { new Point2D.Double(0, tickValue), new Point2D.Double(-0.05, tickValue) });
                tick.setDrawColor(Color.BLACK);
                tick.setDrawStroke(1.0f);
                mainPanel.addElement(tick);
                JIGElement tickLabel = new JIGElement();
                tickLabel.setElementType(ElementType.Text);
                // Tick text always shows exactly one decimal place.
                tickLabel.setText(String.format("%.1f", tickValue));
                tickLabel.setPoints(new Point2D[] { new Point2D.Double(-0.2, tickValue) });
                tickLabel.setFont(tickLabelFont);
                tickLabel.setDrawColor(Color.BLACK);
                mainPanel.addElement(tickLabel);
                if (showElementLabels) {
                    addElementLabel("G4-" + g4Counter++, -0.4, tickValue);
                }
            }
        }
        // Extra labels beyond the number of violins are ignored; with fewer labels, the remaining
        // violins stay unnamed. Names sit 5% of the y span below yMin, which is under the plot
        // area.
        if (numViolins > 1 && dataLabels != null) {
            for (int i = 0; i < Math.min(numViolins, dataLabels.length); i++) {
                JIGElement xLabel = new JIGElement();
                xLabel.setElementType(ElementType.Text);
                xLabel.setText(dataLabels[i]);
                xLabel.setPoints(new Point2D[] { new Point2D.Double(i + 1, yMin - (yMax - yMin) * 0.05) });
                xLabel.setFont(tickLabelFont);
                xLabel.setDrawColor(Color.BLACK);
                mainPanel.addElement(xLabel);
                if (showElementLabels) {
                    addElementLabel("G4-" + g4Counter++, i + 1 + 0.3, yMin - (yMax - yMin) * 0.05);
                }
            }
        }
        // A null yAxisLabel would throw here; an empty one suppresses the axis title.
        if (!yAxisLabel.isEmpty()) {
            JIGElement yAxisLabelElement = new JIGElement();
            yAxisLabelElement.setElementType(ElementType.Text);
            yAxisLabelElement.setText(yAxisLabel);
            yAxisLabelElement.setPoints(new Point2D[] { new Point2D.Double(-0.8, (yMin + yMax) / 2) });
            yAxisLabelElement.setFont(axisLabelFont);
            yAxisLabelElement.setDrawColor(Color.BLACK);
            // The axis title is rotated 90 degrees and placed at x = −0.8, left of the tick
            // labels.
            yAxisLabelElement.setAngle(90f);
            mainPanel.addElement(yAxisLabelElement);
            if (showElementLabels) {
                addElementLabel("G5-" + g5Counter++, -1.0, (yMin + yMax) / 2);
            }
        }
        if (!plotTitle.isEmpty()) {
            JIGElement titleElement = new JIGElement();
            titleElement.setElementType(ElementType.Text);
            titleElement.setText(plotTitle);
            // Centred at (n + 1) / 2, the middle of the x scale, and 10% of the y span above the
            // top of the axis.
            titleElement.setPoints(new Point2D[] { new Point2D.Double((numViolins + 1) / 2.0, yMax + (yMax - yMin) * 0.1) });
            titleElement.setFont(new Font("Arial", Font.BOLD, 16));
            titleElement.setDrawColor(Color.BLACK);
            mainPanel.addElement(titleElement);
            if (showElementLabels) {
                addElementLabel("G5-" + g5Counter++, (numViolins + 1) / 2.0 + 0.5, yMax + (yMax - yMin) * 0.1);
            }
        }
    }

    /**
     * Returns null before the first generate.
     */
    public JIGBasePanel getPanel() {
        return jigPanel;
    }

    /**
     * Writes nothing if generate has not been called yet.
     */
    public void saveToSVG(File outputFile) throws IOException {
        if (jigPanel != null) {
            jigPanel.save2SVG(outputFile);
        }
    }

    /**
     * Like saveToSVG, this is a no-op until generate has built the panel.
     */
    public void saveToPDF(File outputFile) throws IOException {
        if (jigPanel != null) {
            jigPanel.save2PDF(outputFile);
        }
    }
}
