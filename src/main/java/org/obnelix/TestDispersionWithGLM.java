/*
 * Runs the dispersion steps end to end on fixed CSV inputs under test_data and prints how far the
 * Java gene-wise dispersions are from values exported by R. main reads counts and sample
 * conditions, builds a DESeqDataSet with the formula ~condition, estimates size factors, builds
 * the design matrix, and then runs the iterative GLM-dispersion estimation on that same dataset
 * object, so the size factors are set before that call. The dispersions are then read back from
 * the dataset, written to a CSV and compared with the R file by array index, so both files must
 * list genes in the same order.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.IterativeDispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Test dispersion estimation with IRLS-based GLM fitting
 * Compares Java implementation vs R ObneLix results
 */
public class TestDispersionWithGLM {

    public static void main(String[] args) throws IOException {
        System.out.println("========== ObneLix Dispersion with IRLS GLM ==========\n");

        // Step 1: Read count data
        System.out.println("Reading count data...");
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        // readCountData returns an untyped map, so each entry is cast by key; a missing key yields
        // null and a value of another type throws ClassCastException.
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
        System.out.println("\n========== STEP 2: Design Matrix Construction ==========");
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);
        String[] columnNames = DesignMatrix.getDesignMatrixColumnNames(dds);
        System.out.println("Design matrix: " + designMatrix.getRowDimension() + " x " +
                         designMatrix.getColumnDimension());
        System.out.println("Columns: " + String.join(", ", columnNames));

        // Print first few rows
        System.out.println("\nDesign matrix:");
        // For at most four samples, prints only the first two design columns, each rounded to a
        // whole number; a design with fewer than two columns would make getEntry throw.
        for (int i = 0; i < Math.min(4, designMatrix.getRowDimension()); i++) {
            System.out.printf("  %s: [%.0f, %.0f]\n", sampleNames.get(i),
                designMatrix.getEntry(i, 0), designMatrix.getEntry(i, 1));
        }

        // Step 6: Estimate dispersions with IRLS optimization
        System.out.println("\n========== STEP 3: Iterative GLM-Dispersion Optimization ==========");
        // The timer brackets only the iterative estimation, not file reading or size factor
        // estimation.
        long startTime = System.currentTimeMillis();

        NegativeBinomialGLM.GLMResult[] glmResults =
            IterativeDispersionEstimator.estimateDispersionsIterative(dds, designMatrix, 2);

        long endTime = System.currentTimeMillis();
        System.out.println("\nIterative optimization complete in " + (endTime - startTime) + " ms");

        // Print some GLM fit details
        System.out.println("\nFinal fitted values for first gene:");
        System.out.println("  Beta coefficients: " + Arrays.toString(glmResults[0].beta));
        // Arrays.copyOf pads with zeros when a gene has fewer than four fitted means, so trailing
        // 0.0 entries would not come from the fit.
        System.out.println("  Fitted mu (first 4 samples): " +
            Arrays.toString(Arrays.copyOf(glmResults[0].mu, 4)));

        // Step 7: Extract gene-wise dispersions
        double[] dispGeneEst = dds.getDispersionGeneEst();

        // The dispersions printed here are read from dds after the iterative estimation, so they
        // are whatever that call left stored on the dataset.
        System.out.println("\nGene-wise dispersions (first 10 genes):");
        System.out.println(String.format("%-15s %15s", "Gene", "Dispersion"));
        System.out.println("---------------------------------------");
        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            System.out.println(String.format("%-15s %15.6f", geneNames.get(i), dispGeneEst[i]));
        }

        // Step 8: Save dispersions for comparison
        saveDispersions(dispGeneEst, geneNames, "test_data/java_dispersions_glm.csv");

        // Step 9: Compare with R
        System.out.println("\n========== STEP 4: Comparison with R ==========");

        // R values are matched to genes purely by position; the column name dispGeneEst selects
        // which R column is loaded.
        double[] rDispGeneEst = TestDispersion.loadRDispersions("test_data/r_dispersions_realistic.csv", "dispGeneEst");

        System.out.println("\nComparison (first 10 genes):");
        System.out.println(String.format("%-15s %15s %15s %15s", "Gene", "Java", "R", "Diff"));
        System.out.println("----------------------------------------------------------------");

        double sumDiff = 0.0;
        double maxDiff = 0.0;
        int numCompared = 0;

        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            // Genes beyond the end of the R array are skipped rather than compared, so the table
            // can show fewer than ten rows.
            if (i < rDispGeneEst.length) {
                double diff = Math.abs(dispGeneEst[i] - rDispGeneEst[i]);
                sumDiff += diff;
                maxDiff = Math.max(maxDiff, diff);
                numCompared++;

                System.out.println(String.format("%-15s %15.6f %15.6f %15.2e",
                    geneNames.get(i), dispGeneEst[i], rDispGeneEst[i], diff));
            }
        }

        // Calculate statistics for all compared genes
        sumDiff = 0.0;
        // The first-ten totals are discarded; the summary below is recomputed over every index
        // present in both arrays, which is the smaller of the two lengths.
        maxDiff = 0.0;
        numCompared = 0;
        for (int i = 0; i < Math.min(geneNames.size(), rDispGeneEst.length); i++) {
            double diff = Math.abs(dispGeneEst[i] - rDispGeneEst[i]);
            sumDiff += diff;
            maxDiff = Math.max(maxDiff, diff);
            numCompared++;
        }

        if (numCompared > 0) {
            System.out.println("\nFull dataset summary:");
            System.out.println("  Average difference: " + String.format("%.2e", sumDiff / numCompared));
            System.out.println("  Maximum difference: " + String.format("%.2e", maxDiff));

            // Calculate relative error
            double sumR = 0.0;
            for (int i = 0; i < numCompared; i++) {
                sumR += rDispGeneEst[i];
            }
            double avgR = sumR / numCompared;
            // Divides the mean absolute difference by the mean R dispersion over the same genes,
            // for example a mean difference of 0.002 and a mean R value of 0.1 give 2.00%; it is a
            // ratio of averages, not an average of per-gene ratios.
            double relativeError = (sumDiff / numCompared) / avgR * 100;
            System.out.println("  Relative error: " + String.format("%.2f%%", relativeError));
        }

        System.out.println("\n========== Test Complete ==========");
    }

    /**
     * Takes the second comma-separated field of each non-header line as that sample's condition,
     * in file order; the first field is ignored, so rows must already follow the order of
     * sampleNames, and a line with fewer than two fields throws ArrayIndexOutOfBoundsException.
     */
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

    private static void saveDispersions(double[] dispersions, List<String> geneNames,
                                       String filename) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));

        writer.println("gene,dispersion");
        for (int i = 0; i < geneNames.size(); i++) {
            // Locale.ROOT forces a '.' decimal separator so the comma-delimited file stays
            // parseable under locales that write decimals with a comma; dispersions must hold at
            // least as many entries as there are gene names.
            writer.printf(Locale.ROOT, "%s,%.10f\n", geneNames.get(i), dispersions[i]);
        }

        writer.close();
        System.out.println("Dispersions saved to " + filename);
    }
}
