/*
 * Builds three example violin plots from seeded random samples and writes each to an SVG file in
 * the working directory, printing its absolute path and size. Two private generators turn a seed
 * into normal or uniform samples, so every run produces the same data and the same pictures. Each
 * demo method follows one order: build the data, construct a ViolinPlot, set title, labels, colors
 * and sometimes size, call generate, then saveToSVG. main runs the three demos in sequence inside
 * one try block, so an exception in an earlier demo skips the later ones and is printed with its
 * stack trace.
 */
package gartero.geom.violin;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Demonstration of ViolinPlot functionality with various datasets
 * Creates multiple violin plots and saves them as SVG files
 */
public class ViolinPlotDemo {
    
    /**
     * Generate normally distributed data
     */
    private static double[] generateNormalData(int n, double mean, double stdDev, long seed) {
        // A new Random built from the given seed means the returned array depends only on the four
        // arguments.
        Random random = new Random(seed);
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            // nextGaussian returns standard normal draws with mean 0 and deviation 1, so scaling
            // then shifting sets the spread and center; a draw of 1.5 with stdDev 20 and mean 75
            // becomes 105.
            data[i] = random.nextGaussian() * stdDev + mean;
        }
        return data;
    }
    
    /**
     * Generate uniformly distributed data
     */
    private static double[] generateUniformData(int n, double min, double max, long seed) {
        Random random = new Random(seed);
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            // nextDouble lies in [0, 1), so results lie in [min, max); with min 30 and max 80 a
            // draw of 0.5 gives 55.
            data[i] = min + random.nextDouble() * (max - min);
        }
        return data;
    }
    
    /**
     * Create a single violin plot demonstration
     */
    public static void createSingleViolinDemo() throws Exception {
        System.out.println("Creating single violin plot demo...");
        
        // Generate normal distribution data
        double[] data = generateNormalData(150, 75.0, 20.0, 12345);
        
        // The single-array constructor yields one violin from the whole sample.
        ViolinPlot violinPlot = new ViolinPlot(data);
        violinPlot.setPlotTitle("Single Violin Plot - Normal Distribution");
        violinPlot.setYAxisLabel("Measurement Values");
        violinPlot.setXAxisLabel("Sample");
        violinPlot.setViolinFillColor(new Color(70, 130, 180, 120)); // SteelBlue
        violinPlot.setViolinBorderColor(new Color(25, 25, 112)); // MidnightBlue
        // Every setter runs before generate and the save comes after it, the same order used by
        // all demos and tests here.
        violinPlot.generate();
        
        File svgFile = new File("single_violin_demo.svg");
        violinPlot.saveToSVG(svgFile);
        System.out.println("Single violin plot saved to: " + svgFile.getAbsolutePath());
        // length is read after the save, so it reports the size in bytes of the file just written.
        System.out.println("File size: " + svgFile.length() + " bytes");
    }
    
    /**
     * Create multiple violin plots demonstration
     */
    public static void createMultipleViolinsDemo() throws Exception {
        System.out.println("Creating multiple violin plots demo...");
        
        // Generate different types of distributions
        ArrayList<double[]> datasets = new ArrayList<>();
        // The labels follow the same order as the four add calls below, one label per dataset.
        String[] labels = {"Control", "Treatment A", "Treatment B", "Treatment C"};
        
        // Normal distribution (control)
        datasets.add(generateNormalData(120, 50.0, 12.0, 111));
        
        // Normal with higher mean and variance (treatment A)
        datasets.add(generateNormalData(110, 65.0, 15.0, 222));
        
        // Normal with lower variance (treatment B)
        datasets.add(generateNormalData(100, 55.0, 8.0, 333));
        
        // Bimodal distribution (treatment C)
        double[] bimodal = new double[130];
        // Two 65-point clusters centered at 40 and 70 with deviation 6 sit about five deviations
        // apart, so the combined sample has two separate peaks.
        double[] part1 = generateNormalData(65, 40.0, 6.0, 444);
        double[] part2 = generateNormalData(65, 70.0, 6.0, 555);
        // The first copy fills indices 0 to 64 and the second fills 65 to 129, exactly covering
        // the 130-element array.
        System.arraycopy(part1, 0, bimodal, 0, 65);
        System.arraycopy(part2, 0, bimodal, 65, 65);
        datasets.add(bimodal);
        
        ViolinPlot violinPlot = new ViolinPlot(datasets, labels);
        violinPlot.setPlotTitle("Treatment Comparison - Multiple Violin Plots");
        violinPlot.setYAxisLabel("Response Value");
        violinPlot.setXAxisLabel("Treatment Groups");
        violinPlot.setViolinFillColor(new Color(255, 99, 71, 100)); // Tomato with transparency
        violinPlot.setViolinBorderColor(new Color(139, 69, 19)); // SaddleBrown
        // This demo alone enlarges the canvas, giving the four violins more horizontal room.
        violinPlot.setTotalGraphWidth(1000);
        violinPlot.setTotalGraphHeight(700);
        violinPlot.generate();
        
        File svgFile = new File("multiple_violins_demo.svg");
        violinPlot.saveToSVG(svgFile);
        System.out.println("Multiple violin plots saved to: " + svgFile.getAbsolutePath());
        System.out.println("File size: " + svgFile.length() + " bytes");
    }
    
    /**
     * Create a demonstration with extreme values
     */
    public static void createExtremeValuesDemo() throws Exception {
        System.out.println("Creating extreme values violin plot demo...");
        
        // A list is used because the 80 generated values and the appended outliers are combined
        // before the final length is known.
        ArrayList<Double> dataList = new ArrayList<>();
        
        // Main distribution
        double[] mainData = generateNormalData(80, 100.0, 15.0, 666);
        for (double value : mainData) {
            dataList.add(value);
        }
        
        // Add some outliers
        dataList.add(150.0);
        dataList.add(155.0);
        dataList.add(30.0);
        dataList.add(25.0);
        
        // Unboxing into a primitive array of 84 values (80 plus 4 outliers) fits the double[]
        // constructor used below.
        double[] data = new double[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            data[i] = dataList.get(i);
        }
        
        ViolinPlot violinPlot = new ViolinPlot(data);
        violinPlot.setPlotTitle("Distribution with Outliers - Violin Plot");
        violinPlot.setYAxisLabel("Values");
        violinPlot.setViolinFillColor(new Color(50, 205, 50, 120)); // LimeGreen
        violinPlot.setViolinBorderColor(new Color(34, 139, 34)); // ForestGreen
        violinPlot.generate();
        
        File svgFile = new File("extreme_values_violin_demo.svg");
        violinPlot.saveToSVG(svgFile);
        System.out.println("Extreme values violin plot saved to: " + svgFile.getAbsolutePath());
        System.out.println("File size: " + svgFile.length() + " bytes");
    }
    
    /**
     * Main method to run all demonstrations
     */
    public static void main(String[] args) {
        // One catch covers all three demos, so a failure in any of them skips the rest and the
        // final success lines.
        try {
            System.out.println("=== ViolinPlot Demo Suite ===");
            System.out.println();
            
            createSingleViolinDemo();
            System.out.println();
            
            createMultipleViolinsDemo();
            System.out.println();
            
            createExtremeValuesDemo();
            System.out.println();
            
            System.out.println("=== All demos completed successfully! ===");
            System.out.println("Check the generated SVG files:");
            System.out.println("- single_violin_demo.svg");
            System.out.println("- multiple_violins_demo.svg");
            System.out.println("- extreme_values_violin_demo.svg");
            
        } catch (Exception e) {
            System.err.println("Error running demos: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
