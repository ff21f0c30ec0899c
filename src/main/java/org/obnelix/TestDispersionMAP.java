/*
 * Checks this Java dispersion pipeline against R reference CSVs, using the same count and
 * sample-condition inputs. Counts and conditions are loaded and size factors estimated on the
 * dataset first, because the iterative gene-wise dispersion step and the per-gene base means read
 * them back. The gene-wise estimates and the GLM fits then feed DispersionMAP, which returns the
 * fitted trend, the shrunken MAP values and the prior variance. Each gene is refit at its MAP
 * dispersion, and the coefficient-1 standard errors are compared with R's lfcSE before the results
 * are written to CSV.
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
import org.obnelix.analysis.DispersionMAP;
import org.obnelix.analysis.IterativeDispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Test Dispersion Fit and MAP estimation.
 *
 * This test:
 * 1. Performs gene-wise dispersion estimation
 * 2. Fits parametric dispersion curve
 * 3. Computes MAP estimates with empirical Bayes shrinkage
 * 4. Compares with R's ObneLix dispersions
 * 5. Re-runs GLM with dispMAP and compares standard errors
 *
 * Usage:
 *   java org.obnelix.TestDispersionMAP
 */
public class TestDispersionMAP {

    public static void main(String[] args) throws IOException {
        System.out.println("========== Testing Dispersion Fit and MAP ==========\n");

        // Read counts and colData
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        // Counts are indexed [gene][sample], which is why the base-mean loop below pairs column j
        // with sizeFactors[j].
        int[][] counts = (int[][]) countData.get("counts");
        @SuppressWarnings("unchecked")
        List<String> geneNames = (List<String>) countData.get("geneNames");
        @SuppressWarnings("unchecked")
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        // readColData pairs condition rows with sampleNames by position only, so rows in the
        // colData file must follow the same order as the count columns.
        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);

        // Create CountMatrix
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);

        // Create DESeqDataSet
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Estimate size factors
        SizeFactorEstimator.estimateSizeFactors(dds);

        // Create design matrix
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);

        // Estimate gene-wise dispersions (using iterative method)
        System.out.println("Estimating gene-wise dispersions...");
        // The gene-wise estimates are read back from dds on the next line, so this call must store
        // them on the dataset; the returned GLM fits are kept for DispersionMAP.
        NegativeBinomialGLM.GLMResult[] glmResults =
            IterativeDispersionEstimator.estimateDispersionsIterative(dds, designMatrix, 2);

        // Get gene-wise dispersions
        double[] dispGeneEst = dds.getDispersionGeneEst();

        // Stops before the MAP step, because an absent or empty gene-wise array would leave
        // nothing to fit a trend to.
        if (dispGeneEst == null || dispGeneEst.length == 0) {
            throw new RuntimeException("No dispersions found");
        }

        // Compute baseMean for each gene
        double[] baseMeans = new double[geneNames.size()];
        double[] sizeFactors = dds.getSizeFactors();
        // baseMean is the mean of size-factor-normalised counts, for example counts 10 and 30 with
        // size factors 0.5 and 1.5 give (20 + 20) / 2 = 20. A zero size factor would make the sum
        // infinite.
        for (int i = 0; i < geneNames.size(); i++) {
            double sum = 0.0;
            for (int j = 0; j < counts[i].length; j++) {
                sum += counts[i][j] / sizeFactors[j];
            }
            baseMeans[i] = sum / counts[i].length;
        }

        System.out.println("Estimated " + geneNames.size() + " gene-wise dispersions\n");

        // Fit dispersion curve and compute MAP estimates
        System.out.println("Fitting dispersion curve and computing MAP estimates...");
        // The result carries dispFit, dispMAP, dispPriorVar and the fitted dispersionFunction, all
        // used below; the arrays are indexed by gene in the same order as geneNames.
        DispersionMAP.MAPResult mapResult = DispersionMAP.estimateDispersionsComplete(
            dds, designMatrix, glmResults, baseMeans, dispGeneEst,
            "parametric", 1e-8
        );

        System.out.println("Dispersion prior variance: " + mapResult.dispPriorVar);
        // Coefficients are printed only for a parametric fit, where index 0 is labelled asymptDisp
        // and index 1 extraPois.
        if (mapResult.dispersionFunction.fitType.equals("parametric")) {
            System.out.println("Parametric fit coefficients:");
            System.out.println("  asymptDisp: " + mapResult.dispersionFunction.coefficients[0]);
            System.out.println("  extraPois:  " + mapResult.dispersionFunction.coefficients[1]);
        }
        System.out.println();

        // Load R results
        System.out.println("========== Comparison with R ==========\n");

        // The R arrays are matched to Java genes purely by row position, so the reference file
        // must list genes in the same order and have at least as many rows.
        Map<String, double[]> rDisp = loadRDispersions("test_data/r_dispersions_realistic.csv");
        double[] rDispGeneEst = rDisp.get("dispGeneEst");
        double[] rDispFit = rDisp.get("dispFit");
        double[] rDispMAP = rDisp.get("dispMAP");

        // Compare dispersions (first 10 genes)
        System.out.println("First 10 genes:");
        System.out.println(String.format("%-10s %15s %15s %15s %15s %15s %15s",
            "Gene", "dispGeneEst", "R_dispGeneEst", "dispFit", "R_dispFit", "dispMAP", "R_dispMAP"));
        System.out.println("─".repeat(115));

        // The side-by-side table is capped at 10 genes, or fewer when the dataset is smaller.
        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            System.out.println(String.format("%-10s %15.6e %15.6e %15.6e %15.6e %15.6e %15.6e",
                geneNames.get(i),
                dispGeneEst[i], rDispGeneEst[i],
                mapResult.dispFit[i], rDispFit[i],
                mapResult.dispMAP[i], rDispMAP[i]));
        }

        System.out.println();
        System.out.println("Overall Statistics:");
        // Unlike the table, these summaries cover every gene.
        printComparison("dispFit", mapResult.dispFit, rDispFit);
        printComparison("dispMAP", mapResult.dispMAP, rDispMAP);

        // Re-run GLM with dispMAP values and compare standard errors
        System.out.println("\n========== Re-running GLM with dispMAP ==========\n");

        NegativeBinomialGLM.GLMResult[] glmResultsMAP = new NegativeBinomialGLM.GLMResult[geneNames.size()];
        // Each gene is refit independently with a fresh starting beta and ridge penalty sized to
        // the design's column count, so only the dispersion differs from the earlier fits.
        for (int i = 0; i < geneNames.size(); i++) {
            // Create initial beta from counts
            double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(
                counts[i], sizeFactors, designMatrix.getColumnDimension()
            );

            // Create ridge penalty
            double[] lambda = NegativeBinomialGLM.createRidgePenalty(designMatrix.getColumnDimension());

            // Re-fit GLM with dispMAP
            glmResultsMAP[i] = NegativeBinomialGLM.fitGLM(
                counts[i], designMatrix, sizeFactors, mapResult.dispMAP[i], betaInit, lambda
            );
        }

        // Convert GLM results to ObneLix results
        DESeqResults results = DESeqResults.fromGLMResults(
            geneNames,
            glmResultsMAP,
            counts,
            sizeFactors,
            1  // coefficient index
        );

        // Compare standard errors
        System.out.println("Comparison of standard errors (using dispMAP):\n");

        // The reference standard errors come from column 3 of the R results file and are matched
        // to genes by row position.
        Map<String, double[]> rResults = loadRResults("test_data/r_results_realistic.csv");
        double[] rLfcSE = rResults.get("lfcSE");

        System.out.println(String.format("%-10s %15s %15s %15s %10s",
            "Gene", "Java lfcSE", "R lfcSE", "Abs Diff", "Rel Err %"));
        System.out.println("─".repeat(70));

        double sumAbsDiff = 0.0;
        double sumRelErr = 0.0;
        // Held as a double so that the averages below divide without integer truncation; with no
        // genes it stays 0 and the averages become NaN.
        double count = 0.0;

        // Only the first 20 genes are compared; an R value of zero makes the relative error
        // infinite or NaN, which then spreads into the average.
        for (int i = 0; i < Math.min(20, geneNames.size()); i++) {
            double javaVal = results.getLfcSE()[i];
            double rVal = rLfcSE[i];
            double absDiff = Math.abs(javaVal - rVal);
            double relErr = 100.0 * absDiff / Math.abs(rVal);

            System.out.println(String.format("%-10s %15.6e %15.6e %15.3e %10.2f%%",
                geneNames.get(i), javaVal, rVal, absDiff, relErr));

            sumAbsDiff += absDiff;
            sumRelErr += relErr;
            count++;
        }

        System.out.println("\nAverage absolute difference: " + (sumAbsDiff / count));
        System.out.println("Average relative error: " + (sumRelErr / count) + "%");

        // Save Java results
        String outputFile = "test_data/java_results_with_map.csv";
        saveResults(results, outputFile);
        System.out.println("\nResults saved to " + outputFile);

        System.out.println("\n========== Test Complete ==========");
    }

    // Helper methods for reading data

    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        // Reads the header-skipped rows, taking the second comma-separated field of each as that
        // sample's condition and ignoring the first.
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        // Skip header
        reader.readLine();

        // Read conditions
        List<String> conditions = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            conditions.add(parts[1].trim());
        }
        reader.close();

        // Create with all sample names
        ColData colData = new ColData(sampleNames);

        // Add condition factor
        colData.addFactor("condition", conditions);

        return colData;
    }

    private static Map<String, double[]> loadRDispersions(String filename) throws IOException {
        // Columns 1, 2 and 3 of each row hold dispGeneEst, dispFit and dispMAP; column 0 is
        // skipped, and a row with fewer fields throws.
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            reader.readLine(); // Skip header

            List<Double> dispGeneEst = new ArrayList<>();
            List<Double> dispFit = new ArrayList<>();
            List<Double> dispMAP = new ArrayList<>();

            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                dispGeneEst.add(Double.parseDouble(parts[1]));
                dispFit.add(Double.parseDouble(parts[2]));
                dispMAP.add(Double.parseDouble(parts[3]));
            }

            Map<String, double[]> result = new HashMap<>();
            result.put("dispGeneEst", dispGeneEst.stream().mapToDouble(Double::doubleValue).toArray());
            result.put("dispFit", dispFit.stream().mapToDouble(Double::doubleValue).toArray());
            result.put("dispMAP", dispMAP.stream().mapToDouble(Double::doubleValue).toArray());

            return result;
        }
    }

    /**
     * Collects only column 3 of each row into the lfcSE array, keeping file row order.
     */
    private static Map<String, double[]> loadRResults(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        reader.readLine(); // Skip header

        List<Double> lfcSE = new ArrayList<>();

        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            lfcSE.add(Double.parseDouble(parts[3]));  // lfcSE is column 3 (0-indexed)
        }
        reader.close();

        Map<String, double[]> result = new HashMap<>();
        result.put("lfcSE", lfcSE.stream().mapToDouble(Double::doubleValue).toArray());

        return result;
    }

    /**
     * Mean and maximum absolute difference and mean percentage error over all Java values; rVals
     * must be at least as long as javaVals, and an empty input gives NaN means.
     */
    private static void printComparison(String name, double[] javaVals, double[] rVals) {
        double sumAbsDiff = 0.0;
        double maxAbsDiff = 0.0;
        double sumRelErr = 0.0;
        int count = 0;

        for (int i = 0; i < javaVals.length; i++) {
            double absDiff = Math.abs(javaVals[i] - rVals[i]);
            double relErr = 100.0 * absDiff / Math.abs(rVals[i]);

            sumAbsDiff += absDiff;
            maxAbsDiff = Math.max(maxAbsDiff, absDiff);
            sumRelErr += relErr;
            count++;
        }

        System.out.printf("%-15s Mean abs diff: %12.2e  Max abs diff: %12.2e  Mean rel err: %7.2f%%\n",
            name + ":",
            sumAbsDiff / count,
            maxAbsDiff,
            sumRelErr / count);
    }

    /**
     * Overwrites the file with whatever toCSV returns for the refit results.
     */
    private static void saveResults(DESeqResults results, String filename) throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));
        writer.print(results.toCSV());
        writer.close();
    }
}
