/*
 * Runs the full pipeline on the same test_data inputs through to Wald-test results and measures
 * how closely each reported column matches a results table exported from R. main repeats the
 * count, condition, size-factor, design and iterative dispersion steps, passes the GLM fits
 * together with raw counts and size factors to DESeqResults.fromGLMResults, then prints, saves and
 * compares the results. compareWithR loads the R table into named columns with loadRResults and
 * hands each Java and R pair to printMetricComparison; all matching is by row position, so both
 * tables must list genes in the same order.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DESeqResults;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.IterativeDispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Test statistical testing phase
 * Compares Java implementation vs R ObneLix Wald test results
 */
public class TestStatisticalTests {

    public static void main(String[] args) throws IOException {
        System.out.println("========== ObneLix Statistical Tests ==========\n");

        // Step 1: Read count data
        System.out.println("Reading count data...");
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        int[][] counts = (int[][]) countData.get("counts");
        List<String> geneNames = (List<String>) countData.get("geneNames");
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        System.out.println("Count matrix: " + geneNames.size() + " genes x " + sampleNames.size() + " samples");

        // Step 2: Create ColData
        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);

        // Step 3: Create DESeqDataSet
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Step 4: Estimate size factors
        System.out.println("\n========== STEP 1: Size Factor Estimation ==========");
        SizeFactorEstimator.estimateSizeFactors(dds);
        System.out.println("Size factors computed");

        // Step 5: Create design matrix
        System.out.println("\n========== STEP 2: Design Matrix ==========");
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);
        String[] columnNames = DesignMatrix.getDesignMatrixColumnNames(dds);
        System.out.println("Design matrix: " + designMatrix.getRowDimension() + " x " +
                         designMatrix.getColumnDimension());
        System.out.println("Columns: " + String.join(", ", columnNames));

        // Step 6: Estimate dispersions and fit GLM
        System.out.println("\n========== STEP 3: Dispersion Estimation ==========");
        long startTime = System.currentTimeMillis();

        // The GLM results returned here feed the tests below directly, while the size factors
        // passed alongside them are read back from dds.
        NegativeBinomialGLM.GLMResult[] glmResults =
            IterativeDispersionEstimator.estimateDispersionsIterative(dds, designMatrix, 2);

        long endTime = System.currentTimeMillis();
        System.out.println("Dispersion estimation complete in " + (endTime - startTime) + " ms");

        // Step 7: Build DESeqResults
        System.out.println("\n========== STEP 4: Statistical Tests ==========");
        DESeqResults results = DESeqResults.fromGLMResults(
            geneNames,
            glmResults,
            counts,
            dds.getSizeFactors(),
            1
        );

        // Step 8: Print results for first 10 genes
        System.out.println("\nResults (first 10 genes):");
        System.out.println(String.format("%-15s %12s %12s %12s %12s %12s %12s",
            "Gene", "baseMean", "log2FC", "lfcSE", "stat", "pvalue", "padj"));
        // String.repeat requires Java 11 or later.
        System.out.println("─".repeat(105));

        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            System.out.println(String.format("%-15s %12.2f %12.6f %12.6f %12.6f %12.2e %12.2e",
                geneNames.get(i),
                results.getBaseMean()[i],
                results.getLog2FoldChange()[i],
                results.getLfcSE()[i],
                results.getWaldStatistic()[i],
                results.getPvalue()[i],
                results.getPadj()[i]));
        }

        // Step 9: Print summary
        results.printSummary(0.05);

        // Step 10: Save results for comparison
        saveResults(results, "test_data/java_results.csv");

        // Step 11: Compare with R
        System.out.println("\n========== STEP 5: Comparison with R ==========");
        // The R table is read only after the Java CSV has been written, so a failure while loading
        // R still leaves java_results.csv on disk.
        compareWithR(results, "test_data/r_results_realistic.csv");

        System.out.println("\n========== Test Complete ==========");
    }

    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        reader.readLine(); // Skip header

        List<String> conditions = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            conditions.add(parts[1].trim());
        }

        reader.close();

        ColData colData = new ColData(sampleNames);
        colData.addFactor("condition", conditions);

        return colData;
    }

    private static void saveResults(DESeqResults results, String filename) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));
        // The toCSV text is written unchanged, with nothing added here.
        writer.print(results.toCSV());
        writer.close();
        System.out.println("\nResults saved to " + filename);
    }

    /**
     * Each R column is fetched by its exact header name; a name absent from the file makes get
     * return null, which fails with NullPointerException on first use.
     */
    private static void compareWithR(DESeqResults javaResults, String rFile) throws IOException {
        // Load R results
        Map<String, double[]> rResults = loadRResults(rFile);

        double[] javaBaseMean = javaResults.getBaseMean();
        double[] javaLog2FC = javaResults.getLog2FoldChange();
        double[] javaLfcSE = javaResults.getLfcSE();
        double[] javaStat = javaResults.getWaldStatistic();
        double[] javaPvalue = javaResults.getPvalue();
        double[] javaPadj = javaResults.getPadj();

        double[] rBaseMean = rResults.get("baseMean");
        double[] rLog2FC = rResults.get("log2FoldChange");
        double[] rLfcSE = rResults.get("lfcSE");
        double[] rStat = rResults.get("stat");
        double[] rPvalue = rResults.get("pvalue");
        double[] rPadj = rResults.get("padj");

        System.out.println("\nComparison with R (first 10 genes):");
        System.out.println("Metric          Java             R                Diff             Status");
        System.out.println("─".repeat(80));

        // Compare first 10 genes
        for (int i = 0; i < Math.min(10, javaBaseMean.length); i++) {
            // Only baseMean is checked per gene, against a fixed absolute tolerance of 0.001; for
            // example 100.0004 against 100.0000 differs by 4e-4 and gets a check mark. The loop is
            // bounded by the Java length, so the R array needs at least as many rows.
            System.out.printf("baseMean   %15.6f  %15.6f  %15.2e  %s\n",
                javaBaseMean[i], rBaseMean[i], Math.abs(javaBaseMean[i] - rBaseMean[i]),
                Math.abs(javaBaseMean[i] - rBaseMean[i]) < 0.001 ? "✓" : "✗");
        }

        // Calculate overall statistics
        System.out.println("\n\nOverall Statistics:");
        printMetricComparison("baseMean", javaBaseMean, rBaseMean);
        printMetricComparison("log2FoldChange", javaLog2FC, rLog2FC);
        printMetricComparison("lfcSE", javaLfcSE, rLfcSE);
        printMetricComparison("stat", javaStat, rStat);
        printMetricComparison("pvalue", javaPvalue, rPvalue);
        printMetricComparison("padj", javaPadj, rPadj);
    }

    /**
     * Summarises one metric over every index where both values are finite, so a NaN from an R NA,
     * or an infinite value, drops that gene from all three figures. Indexing follows the Java
     * array, so r must be at least as long.
     */
    private static void printMetricComparison(String name, double[] java, double[] r) {
        double sumDiff = 0.0;
        double maxDiff = 0.0;
        double sumRelErr = 0.0;
        int count = 0;

        for (int i = 0; i < java.length; i++) {
            if (Double.isFinite(java[i]) && Double.isFinite(r[i])) {
                double diff = Math.abs(java[i] - r[i]);
                sumDiff += diff;
                maxDiff = Math.max(maxDiff, diff);

                // R values within 1e-10 of zero add nothing to the relative sum, but the gene
                // still counts in the divisor; for example a difference of 0.01 at r=0.5 plus one
                // pair at r=0 gives 0.02/2, shown as 1.00%.
                if (Math.abs(r[i]) > 1e-10) {
                    sumRelErr += Math.abs(diff / r[i]);
                }
                count++;
            }
        }

        // If no pair is finite, count is zero and both means print as NaN, since 0.0/0 in double
        // arithmetic is NaN.
        System.out.printf("%-18s Mean abs diff: %10.2e  Max abs diff: %10.2e  Mean rel err: %6.2f%%\n",
            name + ":", sumDiff / count, maxDiff, (sumRelErr / count) * 100);
    }

    /**
     * Parses a comma-separated file whose first column holds gene names, which are discarded;
     * every other header becomes a key with quotes and surrounding spaces removed. Fields are
     * split on plain commas, so quoted values containing commas are not handled.
     */
    private static Map<String, double[]> loadRResults(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        // Parse header
        String header = reader.readLine();
        String[] columns = header.split(",");

        Map<String, List<Double>> dataMap = new HashMap<>();
        for (int i = 1; i < columns.length; i++) {  // Skip gene column
            dataMap.put(columns[i].replace("\"", "").trim(), new ArrayList<>());
        }

        // Read values
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            // Each field is assigned to the header at the same position; "NA" or an empty field
            // becomes NaN, and anything else goes through Double.parseDouble, which throws
            // NumberFormatException on other text.
            for (int i = 1; i < parts.length; i++) {
                String colName = columns[i].replace("\"", "").trim();
                String value = parts[i].replace("\"", "").trim();

                if (value.equals("NA") || value.isEmpty()) {
                    dataMap.get(colName).add(Double.NaN);
                } else {
                    dataMap.get(colName).add(Double.parseDouble(value));
                }
            }
        }

        reader.close();

        // Convert to arrays
        Map<String, double[]> result = new HashMap<>();
        // Each column's list is unboxed into a primitive array; the HashMap keeps no column order,
        // so callers look columns up by name.
        for (Map.Entry<String, List<Double>> entry : dataMap.entrySet()) {
            List<Double> values = entry.getValue();
            double[] arr = new double[values.size()];
            for (int i = 0; i < values.size(); i++) {
                arr[i] = values.get(i);
            }
            result.put(entry.getKey(), arr);
        }

        return result;
    }
}
