/*
 * Rebuilds a one-gene, six-sample data set from the demo count CSV, runs the library's gene-wise
 * dispersion estimate on it and prints the result against fixed reference figures on standard
 * error. main loads all counts, picks six columns for the test gene and wraps them in CountMatrix,
 * ColData and DESeqDataSet. It then sets fixed size factors, the base mean and variance, and the
 * design matrix. An initial GLM fit goes to DispersionEstimator.estimateDispersionsGeneEstWithGLM,
 * and the estimate is read back from the data set. The helpers parse the CSV, compute the mean and
 * sample variance, and format output.
 */
package org.obnelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * 调试单个小dispersion基因（LITCHI022041）
 */
public class DebugSmallDispersionGene {

    private static final String TEST_GENE = "LITCHI022041";
    /**
     * Used below as the reference start value: an estimate within 1e-10 of it is reported as
     * unchanged.
     */
    private static final double EXPECTED_INITIAL_ALPHA = 0.0110871856;
    private static final double EXPECTED_R_FINAL = 0.0144543904;
    /**
     * Printed for comparison only; nothing checks the Java iteration count against it.
     */
    private static final int EXPECTED_R_ITERS = 9;

    public static void main(String[] args) throws Exception {
        System.err.println("========================================");
        System.err.println("调试小dispersion基因: " + TEST_GENE);
        System.err.println("========================================\n");

        // === 1. 加载数据 ===
        String demoDirPath = "demodata";
        Path countsPath = Paths.get(demoDirPath, "gene_count_matrix.csv");

        // Keys are gene names from the first CSV column; values hold every sample column in file
        // order.
        Map<String, int[]> counts = loadCountMatrix(countsPath);

        // 只使用6个样本（2组）
        List<String> sampleList = Arrays.asList(
            "J21J26_1", "J21J26_2", "J21J26_3",   // J21: index 0,1,2
            "T21J26_1", "T21J26_2", "T21J26_3"    // T21: index 3,4,5
        );

        // conditions, sampleList, geneCounts and sizeFactors must stay aligned index by index,
        // with entries 0–2 forming one group and entries 3–5 the other.
        String[] conditions = {"J21", "J21", "J21", "T21", "T21", "T21"};

        // 提取目标基因的counts
        int[] allGeneCounts = counts.get(TEST_GENE);
        // A missing gene ends the run with exit status 1 before any column is read.
        if (allGeneCounts == null) {
            System.err.println("ERROR: Gene " + TEST_GENE + " not found!");
            System.exit(1);
        }

        // 提取特定样本的counts
        // 对应索引：3, 4, 5, 9, 10, 11
        int[] geneCounts = new int[6];
        // Indices count the sample columns after the gene-name column, so index 3 is the fourth
        // count on the row.
        geneCounts[0] = allGeneCounts[3];  // J21J26_1
        geneCounts[1] = allGeneCounts[4];  // J21J26_2
        geneCounts[2] = allGeneCounts[5];  // J21J26_3
        geneCounts[3] = allGeneCounts[9];  // T21J26_1
        geneCounts[4] = allGeneCounts[10]; // T21J26_2
        geneCounts[5] = allGeneCounts[11]; // T21J26_3

        System.err.println("Raw counts: " + Arrays.toString(geneCounts));

        // 构建DESeqDataSet
        List<String> geneList = Arrays.asList(new String[]{TEST_GENE});
        // One gene row by six sample columns, the shape CountMatrix takes alongside geneList and
        // sampleList.
        int[][] countMatrix = new int[1][sampleList.size()];
        for (int j = 0; j < sampleList.size(); j++) {
            countMatrix[0][j] = geneCounts[j];
        }

        ColData colData = new ColData(sampleList);
        colData.addFactor("condition", Arrays.asList(conditions));

        CountMatrix countMatrixObj = new CountMatrix(countMatrix, geneList, sampleList);
        DESeqDataSet dds = new DESeqDataSet(countMatrixObj, colData, "~condition");

        // 设置sizeFactors（来自R）
        double[] sizeFactors = {
            1.1044370457,  // J21_1
            1.1157788854,  // J21_2
            1.0870429452,  // J21_3
            1.0419869964,  // T21_1
            0.8975091936,  // T21_2
            0.8305164307   // T21_3
        };
        // The size factors are set directly, so the normalization below uses exactly these values
        // rather than an estimate.
        dds.setSizeFactors(sizeFactors);

        System.err.println("Size factors (from R): " + formatArray(sizeFactors));

        // 计算baseMean和baseVar
        double[] normCounts = dds.getNormalizedCounts(0);
        System.err.println("Normalized counts: " + formatArray(normCounts));

        // baseMean and baseVar are computed here and stored on the data set before the estimation
        // runs.
        double baseMean = mean(normCounts);
        double baseVar = variance(normCounts);
        dds.setBaseMeans(new double[]{baseMean});
        dds.setBaseVars(new double[]{baseVar});

        System.err.println(String.format("baseMean: %.10f", baseMean));
        System.err.println(String.format("baseVar: %.10f\n", baseVar));

        // 创建design matrix
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);
        dds.setDesignMatrix(designMatrix);

        System.err.println("Design matrix:");
        printMatrix(designMatrix);
        System.err.println();

        // === 2. 运行Java的dispersion估计 ===
        System.err.println("=== Java Dispersion Optimization ===");

        // 设置调试基因
        System.setProperty("obnelix.debug.gene", TEST_GENE);

        // 先fit GLM with initial alpha = 0.1
        double roughAlpha = 0.1;
        // The coefficient count of 2 matches the intercept-plus-condition design, and lambda gives
        // each coefficient a ridge penalty of 1e-6.
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
        double[] lambda = {1e-6, 1e-6}; // ridge惩罚
        // This rough fit at alpha 0.1 supplies the starting GLM result that the estimator
        // receives.
        NegativeBinomialGLM.GLMResult initialGLM = NegativeBinomialGLM.fitGLM(
            geneCounts, designMatrix, sizeFactors, roughAlpha, betaInit, lambda);

        // 执行dispersion估计
        NegativeBinomialGLM.GLMResult[] glmResults = {initialGLM};
        // glmResults holds a single entry, for gene 0 in dds; the estimate is written into dds and
        // read back on the next line.
        DispersionEstimator.estimateDispersionsGeneEstWithGLM(dds, glmResults);

        double[] dispGeneEst = dds.getDispersionGeneEst();

        System.err.println("\n=== Java Result ===");
        System.err.println(String.format("Java dispGeneEst: %.10f", dispGeneEst[0]));

        System.err.println("\n=== Comparison with R ===");
        System.err.println(String.format("R dispGeneEst: %.10f", EXPECTED_R_FINAL));
        System.err.println(String.format("R dispIter: %d", EXPECTED_R_ITERS));

        // Relative error in percent: an estimate of 0.0150 gives |0.0150 − 0.0144543904| /
        // 0.0144543904 × 100 ≈ 3.77%.
        double javaError = Math.abs(dispGeneEst[0] - EXPECTED_R_FINAL) / EXPECTED_R_FINAL * 100;
        System.err.println(String.format("\nJava vs R error: %.4f%%", javaError));

        // 判断Java是否优化了
        if (Math.abs(dispGeneEst[0] - EXPECTED_INITIAL_ALPHA) < 1e-10) {
            System.err.println("⚠️  Java使用了initial_alpha（未优化或优化被拒绝）");
        } else {
            System.err.println("✓ Java进行了优化");
            // Percent change from the start value; landing exactly on EXPECTED_R_FINAL would give
            // (0.0144543904 − 0.0110871856) / 0.0110871856 × 100 ≈ 30.37%.
            double javaChange = (dispGeneEst[0] - EXPECTED_INITIAL_ALPHA) / EXPECTED_INITIAL_ALPHA * 100;
            System.err.println(String.format("  改变: %.2f%%", javaChange));
        }

        // 判断R是否优化了
        if (Math.abs(0.003367204799999999) < 1e-10) {
            System.err.println("R使用了initial_alpha（未优化）");
        } else {
            System.err.println("✓ R进行了优化");
            double rChange = 30.37023931483567;
            System.err.println(String.format("  改变: %.2f%%", rChange));
        }

        System.err.println("\n========================================");
        System.err.println("Conclusion:");
        // At most one conclusion line prints; if Java moved but landed more than 0.1% (about
        // 1.45e-5) away from EXPECTED_R_FINAL, no branch matches and nothing is printed between
        // the banners.
        if (Math.abs(dispGeneEst[0] - EXPECTED_INITIAL_ALPHA) < 1e-10 &&
            Math.abs(0.003367204799999999) > 1e-10) {
            System.err.println("[X] Java uses initial_alpha, but R optimized -> mismatch");
            System.err.println("   Reason: Java's convergence check incorrectly rejected optimization result");
        } else if (Math.abs(dispGeneEst[0] - EXPECTED_INITIAL_ALPHA) > 1e-10 &&
                   Math.abs(0.003367204799999999) < 1e-10) {
            System.err.println("[X] Java optimized, but R uses initial_alpha -> mismatch");
        } else if (Math.abs(dispGeneEst[0] - EXPECTED_R_FINAL) < EXPECTED_R_FINAL * 0.001) {
            System.err.println("[OK] Java and R match");
        }
        System.err.println("========================================");
    }

    // === Helper methods ===

    private static Map<String, int[]> loadCountMatrix(Path path) throws IOException {
        // LinkedHashMap keeps genes in file order; a repeated gene name overwrites the earlier
        // counts but keeps the first position.
        Map<String, int[]> counts = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(path);

        // Skip header
        String[] header = lines.get(0).split(",");
        int numSamples = header.length - 1;

        for (int i = 1; i < lines.size(); i++) {
            // Splitting on every comma assumes that no field contains one; a short row throws
            // ArrayIndexOutOfBoundsException and a non-integer count throws NumberFormatException.
            String[] parts = lines.get(i).split(",");
            // Only the gene name has its double quotes stripped, so quoted counts would fail to
            // parse.
            String geneName = parts[0].replace("\"", "");

            int[] geneCounts = new int[numSamples];
            for (int j = 0; j < numSamples; j++) {
                geneCounts[j] = Integer.parseInt(parts[j + 1]);
            }

            counts.put(geneName, geneCounts);
        }

        return counts;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double v : values) sum += v;
        // An empty array gives 0/0, which is NaN.
        return sum / values.length;
    }

    private static double variance(double[] values) {
        double m = mean(values);
        double sum = 0;
        for (double v : values) {
            sum += Math.pow(v - m, 2);
        }
        // Divides by n − 1 to give the sample variance: values 2 and 4 have mean 3 and variance (1
        // + 1) / 1 = 2. A single value gives 0/0, which is NaN.
        return sum / (values.length - 1);
    }

    private static String formatArray(double[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(String.format("%.6f", arr[i]));
        }
        return sb.toString();
    }

    private static void printMatrix(RealMatrix matrix) {
        for (int i = 0; i < matrix.getRowDimension(); i++) {
            for (int j = 0; j < matrix.getColumnDimension(); j++) {
                System.err.print(String.format("%10.6f ", matrix.getEntry(i, j)));
            }
            System.err.println();
        }
    }
}
