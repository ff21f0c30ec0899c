/*
 * Repeats the dispersion fit for a single gene step by step so that the intermediate values can be
 * inspected. main loads the realistic files, computes size factors and builds the design matrix.
 * It then fits a negative binomial GLM for gene index 12 at a fixed starting dispersion of 0.1.
 * The fitted means go to DispersionEstimator.fitDispersion, and the result is compared with the R
 * reference read through TestDispersion.loadRDispersions.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Debug test for dispersion estimation
 */
public class TestDispersionDebug {

    public static void main(String[] args) throws IOException {
        System.out.println("========== Dispersion Debugging (Single Gene) ==========\n");

        // Load data
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        int[][] counts = (int[][]) countData.get("counts");
        List<String> geneNames = (List<String>) countData.get("geneNames");
        List<String> sampleNames = (List<String>) countData.get("sampleNames");
        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);

        // Create dataset
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Compute size factors
        SizeFactorEstimator.estimateSizeFactors(dds);
        System.out.println("Size factors computed");

        // Create design matrix
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);

        // Test on gene 13 (index 12)
        int geneIndex = 12;
        String geneName = geneNames.get(geneIndex);
        int[] geneCounts = dds.getCounts().getGeneCounts(geneIndex);
        double[] sizeFactors = dds.getSizeFactors();

        System.out.println("\n========== Testing Gene: " + geneName + " ==========");
        System.out.println("Counts: " + Arrays.toString(geneCounts));
        System.out.println("Size factors: " + Arrays.toString(sizeFactors));

        // Step 1: Fit GLM with initial dispersion
        double initialAlpha = 0.1;
        // The literal 2 is passed to both helpers as their coefficient count, so both calls must
        // change together if the design gains columns.
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(2);

        System.out.println("\n--- GLM Fitting (alpha=0.1) ---");
        NegativeBinomialGLM.GLMResult glmResult = NegativeBinomialGLM.fitGLM(
            geneCounts, designMatrix, sizeFactors, initialAlpha, betaInit, lambda
        );

        System.out.println("Beta: " + Arrays.toString(glmResult.beta));
        // Arrays.copyOf pads with zeros when there are fewer than four samples, so short data
        // prints trailing 0.0 values instead of failing.
        System.out.println("Fitted mu (first 4): " + Arrays.toString(Arrays.copyOf(glmResult.mu, 4)));
        System.out.println("Converged: " + glmResult.converged);

        // Step 2: Fit dispersion
        System.out.println("\n--- Dispersion Estimation with Cox-Reid ---");
        double initialLogAlpha = Math.log(initialAlpha);
        // The fit works on the log scale: it starts at log(0.1), about -2.303, and returns a log
        // dispersion that is exponentiated below.
        double logAlphaFinal = DispersionEstimator.fitDispersion(
            geneCounts, glmResult.mu, initialLogAlpha, 0, 1.0, false, designMatrix, true
        );
        double alphaFinal = Math.exp(logAlphaFinal);

        System.out.println("Initial alpha: " + initialAlpha);
        System.out.println("Final alpha: " + alphaFinal);
        System.out.println("Final log(alpha): " + logAlphaFinal);

        // Load R result for comparison
        double[] rDisp = TestDispersion.loadRDispersions("test_data/r_dispersions_realistic.csv", "dispGeneEst");
        System.out.println("R dispersion: " + rDisp[geneIndex]);
        System.out.println("Difference: " + (alphaFinal - rDisp[geneIndex]));
        // The relative error is the absolute difference divided by the R value; Java 0.11 against
        // R 0.10 prints 10.00%, and an R value of zero gives Infinity or NaN.
        System.out.println("Relative error: " +
            String.format("%.2f%%", 100.0 * Math.abs(alphaFinal - rDisp[geneIndex]) / rDisp[geneIndex]));

        System.out.println("\n========== Debug Complete ==========");
    }

    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        // The header is skipped and the condition is taken from the second field, paired with
        // sampleNames only by row order.
        reader.readLine();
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
}
