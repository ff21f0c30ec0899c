/*
 * Exercises ViolinPlot through a plain main method instead of a test framework: each check builds
 * a plot, tests a condition, prints a pass or error line and returns a boolean, turning any
 * exception into false. runAllTests calls the six checks in order, counts the passes against a
 * fixed total, and then opens Swing windows for manual inspection. The private generators reseed
 * with a constant on every call, so calls with the same count return the same underlying random
 * draws. Only testSVGExport touches the file system, writing one SVG in the working directory and
 * removing it after its checks pass.
 */
package gartero.geom.violin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Test suite for ViolinPlot functionality
 * Tests creation, rendering, customization, and SVG export
 */
public class ViolinPlotTest {
    
    /**
     * Test single violin plot creation
     */
    public static boolean testSingleViolinPlot() {
        try {
            System.out.println("Testing single violin plot creation...");
            
            // Test data - normal distribution
            double[] data = generateNormalData(100, 50.0, 15.0);
            
            // The single-array constructor is used here, the same path as the single violin in the
            // demo.
            ViolinPlot violinPlot = new ViolinPlot(data);
            violinPlot.setPlotTitle("Single Violin Plot Test");
            violinPlot.setYAxisLabel("Test Values");
            // generate must run before getPanel is inspected; the only condition checked is that a
            // panel exists.
            violinPlot.generate();
            
            // Check if panel was created
            if (violinPlot.getPanel() == null) {
                System.err.println("ERROR: Panel not created");
                return false;
            }
            
            System.out.println("[PASS] Single violin plot test passed");
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in single violin plot test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Test multiple violin plots with different distributions
     */
    public static boolean testMultipleViolinPlots() {
        try {
            System.out.println("Testing multiple violin plots...");
            
            // Create multiple datasets with different distributions
            ArrayList<double[]> datasets = new ArrayList<>();
            // Three labels, matched by position to the three datasets added below.
            String[] labels = {"Normal", "Uniform", "Bimodal"};
            
            // Normal distribution
            datasets.add(generateNormalData(80, 50.0, 10.0));
            
            // Uniform distribution
            datasets.add(generateUniformData(70, 30.0, 80.0));
            
            // Bimodal distribution
            double[] bimodal = new double[90];
            // Because generateNormalData reseeds with 42 on every call, part1 and part2 hold the
            // same standard-normal draws, one centered at 25 and one at 75, so the two humps have
            // identical shapes.
            double[] part1 = generateNormalData(45, 25.0, 5.0);
            double[] part2 = generateNormalData(45, 75.0, 5.0);
            // Copies fill indices 0 to 44 and 45 to 89, exactly covering the 90-element array.
            System.arraycopy(part1, 0, bimodal, 0, 45);
            System.arraycopy(part2, 0, bimodal, 45, 45);
            datasets.add(bimodal);
            
            ViolinPlot violinPlot = new ViolinPlot(datasets, labels);
            violinPlot.setPlotTitle("Multiple Violin Plots Test");
            violinPlot.setYAxisLabel("Values");
            violinPlot.setXAxisLabel("Distributions");
            violinPlot.setViolinFillColor(new Color(100, 150, 200, 120));
            violinPlot.setViolinBorderColor(Color.DARK_GRAY);
            // Only panel creation is checked; labels and colors are set but their effect is not
            // verified.
            violinPlot.generate();
            
            // Check if panel was created
            if (violinPlot.getPanel() == null) {
                System.err.println("ERROR: Panel not created for multiple violins");
                return false;
            }
            
            System.out.println("[PASS] Multiple violin plots test passed");
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in multiple violin plots test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Test edge cases with very small datasets
     */
    public static boolean testEdgeCases() {
        try {
            System.out.println("Testing edge cases...");
            
            // Test 1: Single data point
            double[] singleValue = {42.0};
            // A one-element sample has no spread at all; the check passes as long as generate
            // returns and a panel exists.
            ViolinPlot singlePlot = new ViolinPlot(singleValue);
            singlePlot.setPlotTitle("Single Value Test");
            singlePlot.generate();
            
            // Each of the three edge cases returns false at its own check, so later cases run only
            // if earlier ones pass; an exception from any of them goes to the single catch below.
            if (singlePlot.getPanel() == null) {
                System.err.println("ERROR: Single value test failed");
                return false;
            }
            
            // Test 2: Two identical values
            double[] twoIdentical = {25.0, 25.0};
            // Two equal values also give zero spread, but with more than one point.
            ViolinPlot identicalPlot = new ViolinPlot(twoIdentical);
            identicalPlot.setPlotTitle("Identical Values Test");
            identicalPlot.generate();
            
            if (identicalPlot.getPanel() == null) {
                System.err.println("ERROR: Identical values test failed");
                return false;
            }
            
            // Test 3: Very small dataset
            double[] smallData = {10.0, 15.0, 20.0};
            // Three evenly spaced points, the smallest sample here with a nonzero spread.
            ViolinPlot smallPlot = new ViolinPlot(smallData);
            smallPlot.setPlotTitle("Small Dataset Test");
            smallPlot.generate();
            
            if (smallPlot.getPanel() == null) {
                System.err.println("ERROR: Small dataset test failed");
                return false;
            }
            
            System.out.println("[PASS] Edge cases test passed");
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in edge cases test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Test customization features
     */
    public static boolean testCustomization() {
        try {
            System.out.println("Testing customization features...");
            
            // 60 points centered at 100 with deviation 20, taken from the same seed-42 draws as
            // every other normal sample in this class.
            double[] data = generateNormalData(60, 100.0, 20.0);
            ViolinPlot violinPlot = new ViolinPlot(data);
            
            // Test custom dimensions
            violinPlot.setTotalGraphWidth(1000);
            // Size, colors and labels are all set before generate, so they are in place when the
            // panel is built.
            violinPlot.setTotalGraphHeight(700);
            
            // Test color customization
            violinPlot.setViolinFillColor(new Color(255, 100, 100, 150));
            violinPlot.setViolinBorderColor(Color.RED);
            
            // Test label customization
            violinPlot.setPlotTitle("Customization Test Plot");
            violinPlot.setXAxisLabel("Custom X Label");
            violinPlot.setYAxisLabel("Custom Y Label");
            
            // The checks below read the panel, so they depend on generate having created it.
            violinPlot.generate();
            
            // Verify the panel exists and the dimensions were applied
            if (violinPlot.getPanel() == null) {
                System.err.println("ERROR: Customization test failed");
                return false;
            }
            
            // The panel's own width and height are compared, not the stored settings, so this
            // passes only if generate leaves the panel at exactly 1000 by 700.
            if (violinPlot.getPanel().getWidth() != 1000 || violinPlot.getPanel().getHeight() != 700) {
                System.err.println("ERROR: Custom dimensions not applied correctly");
                return false;
            }
            
            System.out.println("[PASS] Customization test passed");
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in customization test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Test SVG export functionality
     */
    public static boolean testSVGExport() {
        try {
            System.out.println("Testing SVG export...");
            
            double[] data = generateNormalData(50, 75.0, 12.0);
            ViolinPlot violinPlot = new ViolinPlot(data);
            violinPlot.setPlotTitle("SVG Export Test");
            violinPlot.generate();
            
            // Save to SVG file
            File svgFile = new File("test_violin_plot.svg");
            // The path is relative, so the file lands in the process's working directory;
            // existence and a nonzero length are the only checks made on it.
            violinPlot.saveToSVG(svgFile);
            
            // Check if file was created
            if (!svgFile.exists()) {
                System.err.println("ERROR: SVG file not created");
                return false;
            }
            
            // Check if file has content
            if (svgFile.length() == 0) {
                System.err.println("ERROR: SVG file is empty");
                return false;
            }
            
            // The size is printed before the delete, since File.length returns 0 once the file is
            // gone; the result of delete is not checked, and an early return above leaves the file
            // in place.
            System.out.println("[PASS] SVG export test passed (file size: " + svgFile.length() + " bytes)");
            
            // Clean up test file
            svgFile.delete();
            
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in SVG export test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Test getter and setter methods
     */
    public static boolean testGettersAndSetters() {
        try {
            System.out.println("Testing getters and setters...");
            
            // Five values are used so that the later three-value array has a different length and
            // a stale getter result would be detected.
            double[] originalData = {1.0, 2.0, 3.0, 4.0, 5.0};
            ViolinPlot violinPlot = new ViolinPlot(originalData);
            
            // Test data getter/setter
            double[] retrievedData = violinPlot.getData();
            // Only lengths are compared, not the values themselves.
            if (retrievedData.length != originalData.length) {
                System.err.println("ERROR: Data length mismatch");
                return false;
            }
            
            double[] newData = {10.0, 20.0, 30.0};
            // Replacing the data after construction is checked in the same way, by length only.
            violinPlot.setData(newData);
            double[] retrievedNewData = violinPlot.getData();
            if (retrievedNewData.length != newData.length) {
                System.err.println("ERROR: New data not set correctly");
                return false;
            }
            
            // Test color getter/setter
            Color testColor = new Color(123, 45, 67);
            violinPlot.setViolinFillColor(testColor);
            // Color.equals compares the packed red, green, blue and alpha value, so a different
            // instance with the same components still matches.
            if (!violinPlot.getViolinFillColor().equals(testColor)) {
                System.err.println("ERROR: Color not set correctly");
                return false;
            }
            
            // Test dimension getters/setters
            violinPlot.setTotalGraphWidth(1200);
            violinPlot.setTotalGraphHeight(800);
            // Only the stored settings are compared; generate is never called here, so no panel is
            // involved.
            if (violinPlot.getTotalGraphWidth() != 1200 || violinPlot.getTotalGraphHeight() != 800) {
                System.err.println("ERROR: Dimensions not set correctly");
                return false;
            }
            
            // Test string getters/setters
            String testTitle = "Test Title";
            String testXLabel = "Test X";
            String testYLabel = "Test Y";
            
            violinPlot.setPlotTitle(testTitle);
            violinPlot.setXAxisLabel(testXLabel);
            violinPlot.setYAxisLabel(testYLabel);
            
            // The || chain stops at the first mismatch; a null returned by any getter throws
            // NullPointerException, which the catch reports as a failure.
            if (!violinPlot.getPlotTitle().equals(testTitle) ||
                !violinPlot.getXAxisLabel().equals(testXLabel) ||
                !violinPlot.getYAxisLabel().equals(testYLabel)) {
                System.err.println("ERROR: Labels not set correctly");
                return false;
            }
            
            System.out.println("[PASS] Getters and setters test passed");
            return true;
            
        } catch (Exception e) {
            System.err.println("ERROR in getters and setters test: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Visual test method to display plots in a window
     * This method creates actual visual plots for manual verification
     */
    public static void visualTest() {
        try {
            System.out.println("Running visual tests...");
            
            // Test 1: Single violin plot
            double[] data1 = generateNormalData(100, 50.0, 15.0);
            // Same sample as testSingleViolinPlot (100 points, mean 50, deviation 15, seed 42),
            // shown on screen instead of being checked.
            ViolinPlot plot1 = new ViolinPlot(data1);
            plot1.setPlotTitle("Visual Test - Single Violin");
            plot1.setYAxisLabel("Values");
            plot1.generate();
            
            // The window opens and the method moves on at once; nothing waits for the user to look
            // or close it.
            showPlotInWindow(plot1, "Single Violin Plot");
            
            // Test 2: Multiple violin plots
            ArrayList<double[]> datasets = new ArrayList<>();
            String[] labels = {"Group A", "Group B", "Group C"};
            datasets.add(generateNormalData(80, 30.0, 8.0));
            datasets.add(generateNormalData(90, 50.0, 12.0));
            datasets.add(generateNormalData(70, 80.0, 10.0));
            
            // Three groups with separated means, 30, 50 and 80, so the violins should appear at
            // clearly different heights.
            ViolinPlot plot2 = new ViolinPlot(datasets, labels);
            plot2.setPlotTitle("Visual Test - Multiple Violins");
            plot2.setYAxisLabel("Measurements");
            plot2.setXAxisLabel("Groups");
            plot2.setViolinFillColor(new Color(70, 130, 180, 120));
            plot2.generate();
            
            showPlotInWindow(plot2, "Multiple Violin Plots");
            
            System.out.println("Visual tests displayed - check windows for correct rendering");
            
        } catch (Exception e) {
            System.err.println("ERROR in visual test: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Display a plot in a JFrame window
     */
    private static void showPlotInWindow(ViolinPlot plot, String title) {
        // DISPOSE_ON_CLOSE closes only this window, so closing one plot leaves the other open and
        // does not exit the process.
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        
        // The scroll pane wraps the plot's panel so that a panel larger than the window can still
        // be scrolled through.
        JScrollPane scrollPane = new JScrollPane(plot.getPanel());
        frame.add(scrollPane, BorderLayout.CENTER);
        
        // pack sizes the frame from the preferred size of its contents, so the window follows the
        // plot panel's size.
        frame.pack();
        frame.setVisible(true);
    }
    
    /**
     * Generate normally distributed data
     */
    private static double[] generateNormalData(int n, double mean, double stdDev) {
        // Reseeding with 42 on every call means the mean and stdDev only scale and shift one fixed
        // sequence of draws, so results are the same on every run and every call.
        Random random = new Random(42); // Fixed seed for reproducible tests
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            data[i] = random.nextGaussian() * stdDev + mean;
        }
        return data;
    }
    
    /**
     * Generate uniformly distributed data
     */
    private static double[] generateUniformData(int n, double min, double max) {
        // A constant seed of 123 makes every uniform sample of the same length come from the same
        // draws.
        Random random = new Random(123); // Fixed seed for reproducible tests
        double[] data = new double[n];
        for (int i = 0; i < n; i++) {
            // With the multiple-violin test's bounds of 30 and 80, each value lies in [30, 80).
            data[i] = min + random.nextDouble() * (max - min);
        }
        return data;
    }
    
    /**
     * Run all tests and report results
     */
    public static void runAllTests() {
        System.out.println("=== Running ViolinPlot Unit Tests ===");
        
        int passedTests = 0;
        // The total is fixed and must match the number of test calls below, currently six.
        int totalTests = 6;
        
        // Each call runs even if an earlier one failed, because every test catches its own
        // exceptions and returns false.
        if (testSingleViolinPlot()) passedTests++;
        if (testMultipleViolinPlots()) passedTests++;
        if (testEdgeCases()) passedTests++;
        if (testCustomization()) passedTests++;
        if (testSVGExport()) passedTests++;
        if (testGettersAndSetters()) passedTests++;
        
        System.out.println("\n=== Test Results ===");
        System.out.println("Passed: " + passedTests + "/" + totalTests);
        
        // Success is reported only when every counted test passed.
        if (passedTests == totalTests) {
            System.out.println("[SUCCESS] All tests passed!");
        } else {
            System.out.println("[FAIL] Some tests failed. Check error messages above.");
        }
        
        System.out.println("\n=== Running Visual Tests ===");
        // The visual tests run whatever the results, opening windows that stay up after this
        // method returns.
        visualTest();
    }
    
    /**
     * Main method to run tests
     */
    public static void main(String[] args) {
        // Runs the six checks and then the visual tests; any failure is only printed, so main
        // returns normally either way.
        runAllTests();
    }
}
