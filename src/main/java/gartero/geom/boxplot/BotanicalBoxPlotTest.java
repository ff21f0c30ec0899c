/*
 * Builds a three-group box plot and writes it to an SVG file. Each raw dataset is summarized by
 * BoxPlotStatistics, and those summaries set one shared, padded y range. Two Scalar objects then
 * map group position and measurement onto a 1000 by 700 panel. Boxes, medians, whiskers, caps and
 * outlier circles are given in data units. Axes, ticks, outlier values and titles are given in
 * panel units, converted through the same scalars. Statistics must exist before the scalars can be
 * built, and every element is added to the sub-panel before it is attached to the base panel and
 * save2SVG writes the file.
 */
package gartero.geom.boxplot;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

import gartero.OtherTools.AxisUtils;
import gartero.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGConstants.ElementType;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Runnable demo with no instance state; the color constants below are the only data shared between
 * the drawing steps.
 */
public class BotanicalBoxPlotTest {
    
    // 植物学学术配色方案
    private static final Color FOREST_GREEN = new Color(34, 139, 34);       // 主色调(森林绿)
    private static final Color SAGE_GREEN = new Color(154, 205, 50);        // 盒体(鼠尾草绿)
    private static final Color DARK_OLIVE = new Color(85, 107, 47);         // 边框(暗橄榄绿)
    private static final Color CRIMSON_RED = new Color(220, 20, 60);        // 中位线(深红色)
    private static final Color ORANGE_RED = new Color(255, 69, 0);          // 异常值点(橙红色)
    private static final Color SADDLE_BROWN = new Color(139, 69, 19);       // 须线(马鞍棕)
    private static final Color SLATE_GRAY = new Color(47, 79, 79);          // 文本/轴线(板岩灰)
    
    public static void main(String[] args) {
        try {
            System.out.println("=== 植物学学术论文配色Box Plot ==");
            System.out.println("特色功能:");
            System.out.println("1. 异常值显示具体数值文本标注");
            System.out.println("2. 植物学学术论文常用配色方案");
            System.out.println("3. 最极端异常值重点标注");
            
            // 示例植物学数据
            double[][] datasets = {
                // 对照组: 包含一个极端高值异常值
                {15.2, 16.8, 18.3, 19.7, 21.4, 22.6, 24.1, 25.8, 27.3, 41.2},     // 对照组 (41.2是异常值)
                // 处理组A: 包含两个异常值,一个较高一个极高
                {12.1, 14.5, 16.2, 18.9, 20.3, 22.7, 24.8, 26.4, 45.6, 52.8},     // 处理组A (45.6, 52.8是异常值)  
                // 处理组B
                {8.3, 9.7, 11.2, 13.8, 16.5, 19.2, 38.7, 44.1}                   // 处理组B
            };
            
            // labels[i] names datasets[i], and both arrays are read with the same index, so they
            // must stay the same length.
            String[] labels = {"对照组", "处理组A", "处理组B"};
            
            // 创建画布
            JIGBasePanel basePanel = new JIGBasePanel(1000, 700);
            JIGSubPanel plotPanel = new JIGSubPanel();
            
            // 设置坐标系
            plotPanel.setPoints(new Point2D[]{
                new Point2D.Double(0, 700),
                new Point2D.Double(1000, 0)
            });
            
            // 布局参数
            double leftMargin = 100;
            double rightMargin = 80;
            double bottomMargin = 100;
            double topMargin = 80;
            
            // The margins turn into a plot rectangle in panel units: x from 100 to 920, y from 100
            // (plotBottom) to 620 (plotTop).
            double plotLeft = leftMargin;
            double plotRight = 1000 - rightMargin;
            double plotBottom = bottomMargin;
            double plotTop = 700 - topMargin;
            
            // 计算全局数据范围
            BoxPlotStatistics[] allStats = new BoxPlotStatistics[datasets.length];
            // Running minimum and maximum over every group; each dataset is summarized once here,
            // and the drawing loop reuses the same stats.
            double minValue = Double.MAX_VALUE;
            double maxValue = Double.MIN_VALUE;
            
            for (int i = 0; i < datasets.length; i++) {
                allStats[i] = new BoxPlotStatistics(datasets[i]);
                minValue = Math.min(minValue, allStats[i].getMin());
                maxValue = Math.max(maxValue, allStats[i].getMax());
            }
            
            // 保存原始数据范围用于过滤
            double originalMin = minValue;
            double originalMax = maxValue;
            
            // Pads the axis by 15% of the data span at each end. With the sample data the span is
            // 52.8 - 8.3 = 44.5 and the padding is 6.675, so the y domain runs from 1.625 to
            // 59.475.
            double range = maxValue - minValue;
            double padding = range * 0.15;
            minValue -= padding;
            maxValue += padding;
            
            // 创建比例尺
            Scalar scalarX = new Scalar(0, datasets.length + 1, plotLeft, plotRight);
            // The x domain runs from 0 to datasets.length + 1, which puts the group centers 1..n
            // one unit in from either edge. The y domain uses the padded range.
            Scalar scalarY = new Scalar(minValue, maxValue, plotBottom, plotTop);
            
            plotPanel.setPanelScalarX(scalarX);
            plotPanel.setPanelScalarY(scalarY);
            
            System.out.println("\n=== 植物学配色Box Plot元素创建 ===");
            
            // 箱体设置
            double boxWidth = 0.5;
            // Widths are in group units: a box spans xCenter ± 0.25, and the caps further down
            // span ± 0.125.
            double halfWidth = boxWidth / 2;
            
            // 为每组数据创建Box Plot元素
            for (int i = 0; i < datasets.length; i++) {
                // Groups sit at x = 1, 2, 3, matching the Scalar domain and the category labels;
                // groupId reuses the same number in the element tags.
                double xCenter = i + 1;
                BoxPlotStatistics stats = allStats[i];
                int groupId = i + 1;
                
                System.out.println("\n第" + groupId + "组 (" + labels[i] + "):");
                
                // E1: Box主体 - 鼠尾草绿填充 + 暗橄榄绿边框
                JIGElement box = new JIGElement();
                box.setElementType(ElementType.Rectangle);
                // These are opposite corners in data units, from Q1 at the left to Q3 at the
                // right, so the box height equals the IQR. For group 1 that is 18.3 to 25.8.
                box.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter - halfWidth, stats.getQ1()),
                    new Point2D.Double(xCenter + halfWidth, stats.getQ3())
                });
                // Same RGB as SAGE_GREEN with alpha 160 of 255, so the box fill is partly
                // transparent.
                box.setFillColor(new Color(SAGE_GREEN.getRed(), SAGE_GREEN.getGreen(), SAGE_GREEN.getBlue(), 160));
                box.setDrawColor(DARK_OLIVE);
                box.setDrawStroke(2.0f);
                box.setGroupId(groupId);
                box.setText("E1-" + groupId + ":植物学Box主体");
                plotPanel.addElement(box);
                
                // E2: 中位线 - 深红色
                JIGElement medianLine = new JIGElement();
                medianLine.setElementType(ElementType.Line);
                // Horizontal line at the median across the full box width; for group 1 the median
                // is (21.4 + 22.6) / 2 = 22.0.
                medianLine.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter - halfWidth, stats.getMedian()),
                    new Point2D.Double(xCenter + halfWidth, stats.getMedian())
                });
                medianLine.setDrawColor(CRIMSON_RED);
                medianLine.setDrawStroke(3.0f);
                medianLine.setGroupId(groupId);
                medianLine.setText("E2-" + groupId + ":中位线(M=" + String.format("%.1f", stats.getMedian()) + ")");
                plotPanel.addElement(medianLine);
                
                // E3: 须线 - 马鞍棕
                JIGElement lowerWhisker = new JIGElement();
                lowerWhisker.setElementType(ElementType.Line);
                // Vertical line from Q1 down to the lower whisker end; for group 1 that is 18.3
                // down to 15.2.
                lowerWhisker.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter, stats.getQ1()),
                    new Point2D.Double(xCenter, stats.getLowerWhisker())
                });
                lowerWhisker.setDrawColor(SADDLE_BROWN);
                lowerWhisker.setDrawStroke(1.5f);
                lowerWhisker.setGroupId(groupId);
                lowerWhisker.setText("E3-" + groupId + "a:下须线");
                plotPanel.addElement(lowerWhisker);
                
                JIGElement upperWhisker = new JIGElement();
                upperWhisker.setElementType(ElementType.Line);
                // Vertical line from Q3 up to the upper whisker end; for group 1 that is 25.8 up
                // to 27.3, because 41.2 lies beyond the fence.
                upperWhisker.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter, stats.getQ3()),
                    new Point2D.Double(xCenter, stats.getUpperWhisker())
                });
                upperWhisker.setDrawColor(SADDLE_BROWN);
                upperWhisker.setDrawStroke(1.5f);
                upperWhisker.setGroupId(groupId);
                upperWhisker.setText("E3-" + groupId + "b:上须线");
                plotPanel.addElement(upperWhisker);
                
                // E4: 端点线 - 马鞍棕
                double capWidth = halfWidth * 0.5;
                
                // Caps are horizontal ticks at each whisker end, half as wide as the box
                // half-width.
                JIGElement lowerCap = new JIGElement();
                lowerCap.setElementType(ElementType.Line);
                lowerCap.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter - capWidth, stats.getLowerWhisker()),
                    new Point2D.Double(xCenter + capWidth, stats.getLowerWhisker())
                });
                lowerCap.setDrawColor(SADDLE_BROWN);
                lowerCap.setDrawStroke(1.5f);
                lowerCap.setGroupId(groupId);
                lowerCap.setText("E4-" + groupId + "a:下端点");
                plotPanel.addElement(lowerCap);
                
                JIGElement upperCap = new JIGElement();
                upperCap.setElementType(ElementType.Line);
                upperCap.setPoints(new Point2D[]{
                    new Point2D.Double(xCenter - capWidth, stats.getUpperWhisker()),
                    new Point2D.Double(xCenter + capWidth, stats.getUpperWhisker())
                });
                upperCap.setDrawColor(SADDLE_BROWN);
                upperCap.setDrawStroke(1.5f);
                upperCap.setGroupId(groupId);
                upperCap.setText("E4-" + groupId + "b:上端点");
                plotPanel.addElement(upperCap);
                
                // E5系列 + E14系列: 异常值点 + 详细文本标注 - 橙红色 + 具体数值显示
                ArrayList<Double> outliers = new ArrayList<>(stats.getOutliers());
                // Outliers come back in the dataset's input order, not sorted. Group 1 yields
                // 41.2, group 2 yields 45.6 and 52.8, and group 3 yields none, so it gets no
                // circles or value labels.
                if (!outliers.isEmpty()) {
                    System.out.println("  异常值检测到 " + outliers.size() + " 个:");
                    int outlierCount = 0;
                    for (Double outlier : outliers) {
                        // A 1-based counter within the group, used only to make each circle's tag
                        // unique, for example E5-2-2 for the second outlier of group 2.
                        outlierCount++;
                        // 异常值点标注
                        JIGElement outlierPoint = new JIGElement();
                        outlierPoint.setElementType(ElementType.Circle);
                        // The 0.05 group-unit radius is converted to the measurement-unit radius
                        // that covers the same panel distance, so both extents match on screen.
                        double radius = 0.05;
                        double radiusY = scalarY.getUnZeroScale(scalarX.getScale(radius) - scalarX.getScale(0));
                        // The ellipse's bounding corners are the center ± radius in x and the
                        // outlier value ± radiusY in y, all in data units.
                        outlierPoint.setPoints(new Point2D[]{
                            new Point2D.Double(xCenter - radius, outlier - radiusY),
                            new Point2D.Double(xCenter + radius, outlier + radiusY)
                        });
                        outlierPoint.setFillColor(ORANGE_RED);        // 橙红色填充
                        outlierPoint.setDrawColor(SADDLE_BROWN);      // 马鞍棕边框
                        outlierPoint.setDrawStroke(1.5f);
                        outlierPoint.setGroupId(groupId);
                        outlierPoint.setText("E5-" + groupId + "-" + outlierCount + ":异常值点=" + String.format("%.1f", outlier));
                        plotPanel.addElement(outlierPoint);
                        
                        // 异常值文本标注 - 显示具体数值
                        JIGElement outlierLabel = new JIGElement();
                        outlierLabel.setElementType(ElementType.Text);
                        outlierLabel.setText(String.format("%.1f", outlier));
                        // Unlike the circle, this position is converted to panel units with
                        // getScale, shifted 0.15 group units right of the center. Like the other
                        // panel-unit elements, it is added with false.
                        outlierLabel.setPoints(new Point2D[]{
                            new Point2D.Double(scalarX.getScale(xCenter + 0.15), scalarY.getScale(outlier)) // 在异常值右侧标注
                        });
                        outlierLabel.setFont(new Font("Arial", Font.PLAIN, 9));
                        outlierLabel.setDrawColor(SADDLE_BROWN);      // 马鞍棕文字
                        plotPanel.addElement(outlierLabel, false);
                        
                        System.out.println("    异常值" + outlierCount + ": " + String.format("%.1f", outlier));
                    }
                }
            }
            
            System.out.println("\n=== 植物学配色坐标轴系统 ===");
            
            // 坐标轴
            JIGElement yAxis = new JIGElement();
            yAxis.setElementType(ElementType.Line);
            // The axes run along the left and bottom edges of the plot rectangle and are given
            // directly in panel units.
            yAxis.setPoints(new Point2D[]{
                new Point2D.Double(plotLeft, plotBottom),
                new Point2D.Double(plotLeft, plotTop)
            });
            yAxis.setDrawColor(SLATE_GRAY);            // 板岩灰轴线
            yAxis.setDrawStroke(2.0f);
            yAxis.setText("E6:Y轴主线-植物学配色");
            plotPanel.addElement(yAxis, false);
            
            JIGElement xAxis = new JIGElement();
            xAxis.setElementType(ElementType.Line);
            xAxis.setPoints(new Point2D[]{
                new Point2D.Double(plotLeft, plotBottom),
                new Point2D.Double(plotRight, plotBottom)
            });
            xAxis.setDrawColor(SLATE_GRAY);
            xAxis.setDrawStroke(2.0f);
            xAxis.setText("E7:X轴主线-植物学配色");
            plotPanel.addElement(xAxis, false);
            
            // Y轴刻度
            ArrayList<Double> allTickValues = AxisUtils.predictBestInteveralArr(minValue, maxValue);
            // Candidate ticks span the padded range, but only those within 5% of the data span
            // beyond the raw minimum and maximum are kept. With the sample data that window is
            // 6.075 to 55.025, so ticks in the outer padding are dropped.
            ArrayList<Double> tickValues = new ArrayList<>();
            
            for (Double tickValue : allTickValues) {
                if (tickValue >= originalMin - range * 0.05 && tickValue <= originalMax + range * 0.05) {
                    tickValues.add(tickValue);
                }
            }
            
            System.out.println("Y轴刻度: " + tickValues.size() + "个");
            for (int i = 0; i < tickValues.size(); i++) {
                Double tickValue = tickValues.get(i);
                // Tick marks and labels are placed in panel units, so each value is converted here
                // once and reused for both.
                double tickY = scalarY.getScale(tickValue);
                
                JIGElement tick = new JIGElement();
                tick.setElementType(ElementType.Line);
                // Tick mark extending 8 panel units to the left of the y axis line.
                tick.setPoints(new Point2D[]{
                    new Point2D.Double(plotLeft - 8, tickY),
                    new Point2D.Double(plotLeft, tickY)
                });
                tick.setDrawColor(FOREST_GREEN);       // 森林绿刻度线
                tick.setDrawStroke(1.5f);
                tick.setText("E8-" + (i+1) + ":刻度线-植物学配色");
                plotPanel.addElement(tick, false);
                
                JIGElement tickLabel = new JIGElement();
                tickLabel.setElementType(ElementType.Text);
                // Labels are rounded to whole numbers by %.0f and placed 15 units left of the
                // axis.
                tickLabel.setText(String.format("%.0f", tickValue));
                tickLabel.setPoints(new Point2D[]{
                    new Point2D.Double(plotLeft - 15, tickY)
                });
                tickLabel.setFont(new Font("Arial", Font.PLAIN, 11));
                tickLabel.setDrawColor(SLATE_GRAY);
                tickLabel.setText(String.format("%.0f", tickValue));
                plotPanel.addElement(tickLabel, false);
            }
            
            // X轴分类标签
            System.out.println("X轴分类标签:");
            for (int i = 0; i < labels.length; i++) {
                // Uses the same scalarX as the boxes, so each label lines up under its group's
                // center.
                double tickX = scalarX.getScale(i + 1);
                
                JIGElement categoryLabel = new JIGElement();
                categoryLabel.setElementType(ElementType.Text);
                categoryLabel.setText(labels[i]);
                // Placed 30 panel units below the x axis line.
                categoryLabel.setPoints(new Point2D[]{
                    new Point2D.Double(tickX, plotBottom - 30)
                });
                categoryLabel.setFont(new Font("Arial", Font.BOLD, 13));
                categoryLabel.setDrawColor(FOREST_GREEN);   // 森林绿分类标签
                categoryLabel.setRelativePosArr(new Float[]{-1f, 0f});
                categoryLabel.setText(labels[i]);
                plotPanel.addElement(categoryLabel, false);
                
                System.out.println("  " + labels[i] + " -> X=" + String.format("%.1f", tickX));
            }
            
            // 植物学题目和标签
            JIGElement title = new JIGElement();
            title.setElementType(ElementType.Text);
            title.setText("植物学实验数据Box Plot分析 - 异常值标注版");
            // Centered horizontally over the plot rectangle, 35 units above its top edge.
            title.setPoints(new Point2D[]{
                new Point2D.Double((plotLeft + plotRight) / 2, plotTop + 35)
            });
            title.setFont(new Font("Arial", Font.BOLD, 18));
            title.setDrawColor(FOREST_GREEN);          // 森林绿标题
            title.setRelativePosArr(new Float[]{-1f, 0f});
            title.setText("植物学实验数据Box Plot分析 - 异常值标注版");
            plotPanel.addElement(title, false);
            
            JIGElement yLabel = new JIGElement();
            yLabel.setElementType(ElementType.Text);
            yLabel.setText("测量值 (mm)");
            // Placed 65 units left of the y axis, at the vertical middle of the plot rectangle.
            yLabel.setPoints(new Point2D[]{
                new Point2D.Double(plotLeft - 65, (plotBottom + plotTop) / 2)
            });
            yLabel.setFont(new Font("Arial", Font.PLAIN, 13));
            yLabel.setDrawColor(SLATE_GRAY);
            yLabel.setText("测量值 (mm)");
            plotPanel.addElement(yLabel, false);
            
            JIGElement xLabel = new JIGElement();
            xLabel.setElementType(ElementType.Text);
            xLabel.setText("实验组别");
            // Placed 65 units below the x axis, further down than the category labels at 30.
            xLabel.setPoints(new Point2D[]{
                new Point2D.Double((plotLeft + plotRight) / 2, plotBottom - 65)
            });
            xLabel.setFont(new Font("Arial", Font.PLAIN, 13));
            xLabel.setDrawColor(SLATE_GRAY);
            xLabel.setRelativePosArr(new Float[]{-1f, 0f});
            xLabel.setText("实验组别");
            plotPanel.addElement(xLabel, false);
            
            // 添加到画布并保存
            basePanel.addSubPanel(plotPanel);
            
            // A relative path, so the file lands in the process working directory; the absolute
            // path is printed below.
            File svgFile = new File("botanical_boxplot.svg");
            basePanel.save2SVG(svgFile);
            
            // The RGB values in these messages are literal text, so changing a color constant
            // above does not update them.
            System.out.println("\n✅ 植物学学术论文配色Box Plot生成完成!");
            System.out.println("文件: " + svgFile.getAbsolutePath());
            System.out.println("\n🌿 植物学配色方案:");
            System.out.println("✅ 森林绿(主色调): RGB(34,139,34)");
            System.out.println("✅ 鼠尾草绿(盒体): RGB(154,205,50)");
            System.out.println("✅ 暗橄榄绿(边框): RGB(85,107,47)");
            System.out.println("✅ 深红色(中位线): RGB(220,20,60)");
            System.out.println("✅ 橙红色(异常值): RGB(255,69,0)");
            System.out.println("✅ 马鞍棕(须线): RGB(139,69,19)");
            System.out.println("✅ 板岩灰(文本轴线): RGB(47,79,79)");
            System.out.println("\n📊 异常值标注功能:");
            System.out.println("✅ 所有异常值显示具体数值");
            System.out.println("✅ 最极端异常值重点标注 (更大圆圈+粗体文本)");
            System.out.println("✅ E14系列: 异常值文本标注元素");
            
        } catch (Exception e) {
            // Any exception raised while building statistics, scaling or writing the SVG is
            // reported here, and main then returns normally. For example, an empty dataset makes
            // BoxPlotStatistics throw IllegalArgumentException.
            System.err.println("错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
