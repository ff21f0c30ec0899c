/*
 * Replays the iterative dispersion estimate by hand for the gene at index 12, printing every
 * intermediate value. Each round fits the negative binomial GLM at a fixed dispersion to get the
 * means mu, then fits a log dispersion to those means. Between rounds the dispersion is
 * exponentiated and clamped to [1e-8, 10] and the previous beta is reused as the start. The final
 * clamped value is compared with 1e-8.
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
 * Verbose test to debug dispersion optimization for gene13.
 * Traces through the iterative dispersion estimation at each step.
 */
public class TestDispersionVerbose {
    public static void main(String[] args) throws IOException {
        // Read counts and colData
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        int[][] counts = (int[][]) countData.get("counts");
        @SuppressWarnings("unchecked")
        List<String> geneNames = (List<String>) countData.get("geneNames");
        @SuppressWarnings("unchecked")
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Estimate size factors
        SizeFactorEstimator.estimateSizeFactors(dds);

        // Create design matrix
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);

        // Focus on gene13 (1-indexed) = index 12
        int geneIndex = 12;
        // Index 12 is zero-based, so this is the 13th gene row.
        int[] geneCounts = dds.getCounts().getGeneCounts(geneIndex);
        double[] sizeFactors = dds.getSizeFactors();

        System.out.println("=== Gene13 Verbose Debug ===");
        System.out.println("Counts: " + Arrays.toString(geneCounts));
        System.out.println("Size factors: " + Arrays.toString(sizeFactors));
        System.out.println();

        // Initialize
        double alpha1 = 0.1;
        double logAlpha1;

        // ====== ITERATION 1 ======
        System.out.println("--- Iteration 1 ---");

        // Step 1: Fit GLM with alpha1=0.1
        double[] betaInit1 = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
        // Both the penalty and the first starting beta are built for 2 coefficients, so the design
        // matrix must have exactly two columns.
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(2);
        NegativeBinomialGLM.GLMResult glm1 = NegativeBinomialGLM.fitGLM(
            geneCounts, designMatrix, sizeFactors, alpha1, betaInit1, lambda
        );
        System.out.println("GLM1 beta: " + Arrays.toString(glm1.beta));
        System.out.println("GLM1 mu: " + Arrays.toString(glm1.mu));

        // Step 2: Fit dispersion
        double logAlpha1_init = Math.log(alpha1);
        System.out.println("\nFitting dispersion (init logAlpha=" + logAlpha1_init + ")");
        // fitDispersion works on the log scale, which is why the start is log(0.1) and its result
        // is exponentiated on the next lines.
        logAlpha1 = DispersionEstimator.fitDispersion(
            geneCounts, glm1.mu, logAlpha1_init, 0.0, 1.0, false, designMatrix, true
        );
        double alpha1_final = Math.exp(logAlpha1);
        System.out.println("After iter1: logAlpha=" + logAlpha1 + ", alpha=" + alpha1_final);

        // ====== ITERATION 2 ======
        System.out.println("\n--- Iteration 2 ---");

        // Step 3: Fit GLM with the clamped alpha1_final
        double alpha2 = Math.max(1e-8, Math.min(alpha1_final, 10.0));  // Clamp before using
        // The clamp maps, for example, 25 to 10 and 1e-12 to 1e-8, so the GLM never receives a
        // dispersion outside [1e-8, 10].
        System.out.println("Starting alpha2: " + alpha2);

        // Warm-starts the second fit from the first round's coefficients instead of rebuilding
        // them from the counts.
        double[] betaInit2 = glm1.beta;  // Use previous beta
        NegativeBinomialGLM.GLMResult glm2 = NegativeBinomialGLM.fitGLM(
            geneCounts, designMatrix, sizeFactors, alpha2, betaInit2, lambda
        );
        System.out.println("GLM2 beta: " + Arrays.toString(glm2.beta));
        System.out.println("GLM2 mu: " + Arrays.toString(glm2.mu));

        // Step 4: Fit dispersion
        double logAlpha2_init = Math.log(alpha2);
        System.out.println("\nFitting dispersion (init logAlpha=" + logAlpha2_init + ")");

        double logAlpha2 = DispersionEstimator.fitDispersion(
            geneCounts, glm2.mu, logAlpha2_init, 0.0, 1.0, false, designMatrix, true
        );
        double alpha2_final = Math.exp(logAlpha2);
        System.out.println("After iter2: logAlpha=" + logAlpha2 + ", alpha=" + alpha2_final);

        // Final clamp
        double alphaFinal = Math.max(1e-8, Math.min(alpha2_final, 10.0));
        System.out.println("\nFinal after clamping: " + alphaFinal);
        System.out.println("R value: 1e-8");
        // Passes when the clamped value lies strictly between 9e-9 and 1.1e-8; because of the
        // lower clamp, this holds whenever the second round's dispersion is below about 1.1e-8.
        System.out.println("Match: " + (Math.abs(alphaFinal - 1e-8) < 1e-9));
    }

    /**
     * Pairs the second field of each data row with sampleNames by position, so the file rows must
     * follow the count-column order.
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
}
