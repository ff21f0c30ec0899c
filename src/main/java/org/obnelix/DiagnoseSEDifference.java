/*
 * Fits a negative binomial GLM for the first gene of a CSV count set, using iteratively reweighted
 * least squares with a ridge term, and prints every intermediate matrix and vector. main loads the
 * counts, the sample conditions and per-gene dispersions, estimates size factors and builds the
 * design matrix, then passes gene 0 to fitGLMWithDiagnostics. On convergence that method calls
 * computeBetaSEWithDiagnostics for sandwich standard errors. compareWithR then reads reference
 * coefficients and lfcSE values from R output files and converts between natural-log and log2
 * units, so the two sets of numbers are compared on the same scale.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;
import org.obnelix.math.MatrixUtils;
import org.obnelix.math.NegativeBinomial;

/**
 * Diagnose the standard error calculation difference.
 */
public class DiagnoseSEDifference {

    public static void main(String[] args) throws Exception {
        System.out.println("========== Diagnosing Standard Error Differences ==========\n");

        // Load data
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        // These unchecked casts rely on the map holding an int[][] under "counts" and string lists
        // under the two name keys; any other type fails here with a ClassCastException.
        int[][] counts = (int[][]) countData.get("counts");
        List<String> geneNames = (List<String>) countData.get("geneNames");
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        // Dispersions are matched to genes by row position, not by name, so row i of the file must
        // belong to gene i of the count matrix.
        double[] rDispersions = loadRDispersions();

        // The condition file's sample column is ignored; conditions are assigned to sampleNames
        // purely in file order.
        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Estimate size factors
        SizeFactorEstimator.estimateSizeFactors(dds);
        // Size factors must be estimated on dds before this read, because the GLM and the initial
        // beta both use them.
        double[] sizeFactors = dds.getSizeFactors();

        // Build design matrix
        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);

        // Get first gene for detailed diagnosis
        int geneIdx = 0;
        String geneName = geneNames.get(geneIdx);
        int[] geneCounts = counts[geneIdx];
        // Gene 0 takes the first dispersion row as its alpha, per the positional matching above.
        double alpha = rDispersions[geneIdx];

        System.out.println("Testing gene: " + geneName);
        System.out.println("Counts: " + Arrays.toString(geneCounts));
        System.out.println("Size factors: " + Arrays.toString(sizeFactors));
        System.out.println("Dispersion (alpha): " + alpha);
        System.out.println();

        // Initialize beta
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(
            geneCounts, sizeFactors, designMatrix.getColumnDimension()
        );
        System.out.println("Initial beta: " + Arrays.toString(betaInit));
        System.out.println();

        // Create ridge penalty
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(designMatrix.getColumnDimension());
        System.out.println("Lambda (ridge): " + Arrays.toString(lambda));
        System.out.println();

        // Fit GLM with detailed diagnostics
        NegativeBinomialGLM.GLMResult result = fitGLMWithDiagnostics(
            geneCounts, designMatrix, sizeFactors, alpha, betaInit, lambda
        );

        System.out.println("\n========== Final Results ==========");
        System.out.println("Beta: " + Arrays.toString(result.beta));
        System.out.println("BetaSE: " + Arrays.toString(result.betaSE));
        System.out.println("Converged: " + result.converged);
        System.out.println("Iterations: " + result.iterations);

        // Compare with R
        compareWithR(geneName, result);
    }

    /**
     * Fit GLM with detailed diagnostics.
     */
    private static NegativeBinomialGLM.GLMResult fitGLMWithDiagnostics(
        int[] counts, RealMatrix designMatrix, double[] sizeFactors,
        double alpha, double[] betaInit, double[] lambda) {

        int numSamples = counts.length;
        int numCoef = designMatrix.getColumnDimension();

        // The counts are copied to doubles so that the residual (y - mu) / mu in the working
        // response is computed in floating point.
        double[] y = new double[numSamples];
        for (int i = 0; i < numSamples; i++) {
            y[i] = counts[i];
        }

        // Working on a copy keeps the caller's initial coefficients apart from the ones updated by
        // the loop.
        double[] beta = betaInit.clone();

        // Create ridge penalty matrix
        RealMatrix ridge = MatrixUtils.createDiagonalMatrix(lambda);
        System.out.println("Ridge matrix:");
        printMatrix(ridge);

        final int MAX_ITER = 100;
        final double TOL = 1e-8;
        // Flooring mu at 0.5 keeps log(mu / s) finite and (y - mu) / mu bounded when a sample's
        // fitted mean falls near zero; for example, a raw mu of 0.2 is used as 0.5.
        final double MIN_MU = 0.5;

        double dev = 0.0;
        double devOld = 0.0;
        boolean converged = false;

        int iterations = 0;

        // Each pass recomputes mu, the weights and the working response from the current beta,
        // solves the ridge-penalised normal equations, and accepts the new beta only if no
        // coefficient exceeds 30 in magnitude.
        for (int iter = 0; iter < MAX_ITER; iter++) {
            iterations = iter + 1;

            // Compute mu = sizeFactors * exp(X * beta), bounded below by MIN_MU
            RealVector betaVec = MatrixUtils.createVector(beta);
            RealVector muVec = designMatrix.operate(betaVec);
            double[] mu = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                // The mean is the size factor times exp of the linear predictor; with s = 1.2 and
                // X·beta = 2, mu = 1.2 * 7.389 = 8.867.
                mu[i] = sizeFactors[i] * Math.exp(muVec.getEntry(i));
                mu[i] = Math.max(mu[i], MIN_MU);
            }

            if (iter == 0) {
                System.out.println("\nIteration " + iter + ":");
                System.out.println("Mu: " + Arrays.toString(mu));
            }

            // Compute weights: W = mu / (1 + alpha * mu)
            double[] w = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                // These are the negative binomial IRLS weights; with mu = 10 and alpha = 0.1, w =
                // 10 / 2 = 5, and alpha = 0 reduces them to Poisson weights w = mu.
                w[i] = mu[i] / (1.0 + alpha * mu[i]);
            }

            if (iter == 0) {
                System.out.println("Weights: " + Arrays.toString(w));
            }

            // Compute working response z
            double[] z = new double[numSamples];
            for (int i = 0; i < numSamples; i++) {
                // log(mu / s) gives back the linear predictor unless the 0.5 floor was applied.
                // With y = 12, mu = 10 and s = 1, z = 2.3026 + 0.2 = 2.5026.
                z[i] = Math.log(mu[i] / sizeFactors[i]) + (y[i] - mu[i]) / mu[i];
            }

            if (iter == 0) {
                System.out.println("Working response z: " + Arrays.toString(z));
            }

            // Compute X'WX
            RealMatrix XtWX = computeXtWX(designMatrix, w);
            if (iter == 0) {
                System.out.println("\nX'WX matrix:");
                printMatrix(XtWX);
            }

            // Add ridge: X'WX + diag(lambda)
            RealMatrix XtWXplusRidge = XtWX.add(ridge);
            if (iter == 0) {
                System.out.println("\nX'WX + ridge matrix:");
                printMatrix(XtWXplusRidge);
            }

            // Compute X'Wz
            RealVector XtWz = computeXtWz(designMatrix, w, z);
            if (iter == 0) {
                System.out.println("\nX'Wz vector: " + XtWz);
            }

            // Solve: beta_new = (X'WX + ridge)^-1 * X'Wz
            try {
                // A singular matrix makes the LU solver throw; the catch below then ends the loop,
                // and the result is returned unconverged with the last accepted beta.
                DecompositionSolver solver = new LUDecomposition(XtWXplusRidge).getSolver();
                RealVector betaNew = solver.solve(XtWz);

                // Check for divergence
                boolean diverged = false;
                for (int i = 0; i < numCoef; i++) {
                    // Any coefficient beyond ±30 on the natural-log scale counts as divergence;
                    // the loop stops without replacing beta, so the previous estimate is kept.
                    if (Math.abs(betaNew.getEntry(i)) > 30.0) {
                        diverged = true;
                        break;
                    }
                }

                if (diverged) {
                    break;
                }

                beta = betaNew.toArray();

                if (iter == 0) {
                    System.out.println("\nUpdated beta: " + Arrays.toString(beta));
                }

                // Compute deviance
                RealVector updatedBetaVec = MatrixUtils.createVector(beta);
                // mu is recomputed from the newly accepted beta so that the deviance, and later
                // the final weights, match the coefficients that would be returned.
                RealVector updatedMuVec = designMatrix.operate(updatedBetaVec);
                double[] updatedMu = new double[numSamples];
                for (int i = 0; i < numSamples; i++) {
                    updatedMu[i] = sizeFactors[i] * Math.exp(updatedMuVec.getEntry(i));
                    updatedMu[i] = Math.max(updatedMu[i], MIN_MU);
                }

                dev = 0.0;
                for (int i = 0; i < numSamples; i++) {
                    // The deviance here is minus twice the summed log-likelihood, not the
                    // difference from a saturated model. Only its change between iterations is
                    // used.
                    dev += -2.0 * NegativeBinomial.logLikelihood(counts[i], updatedMu[i], alpha);
                }
                mu = updatedMu;

                // Check convergence
                double convTest = Math.abs(dev - devOld) / (Math.abs(dev) + 0.1);
                // The first pass is never accepted as converged because devOld still holds its
                // starting 0.0 and not a real previous deviance.
                if (iter > 0 && convTest < TOL) {
                    converged = true;

                    // Compute final W from final mu
                    double[] finalW = new double[numSamples];
                    // The standard errors use weights recomputed at the final beta, not the
                    // weights that produced this iteration's solve.
                    for (int i = 0; i < numSamples; i++) {
                        finalW[i] = mu[i] / (1.0 + alpha * mu[i]);
                    }

                    System.out.println("\n========== Final Convergence ==========");
                    System.out.println("Final beta: " + Arrays.toString(beta));
                    System.out.println("Final mu: " + Arrays.toString(mu));
                    System.out.println("Final weights: " + Arrays.toString(finalW));
                    System.out.println("Deviance: " + dev);

                    // Compute final X'WX
                    RealMatrix finalXtWX = computeXtWX(designMatrix, finalW);
                    System.out.println("\nFinal X'WX:");
                    printMatrix(finalXtWX);

                    // Compute final X'WX + ridge
                    RealMatrix finalXtWXplusRidge = finalXtWX.add(ridge);
                    System.out.println("\nFinal X'WX + ridge:");
                    printMatrix(finalXtWXplusRidge);

                    // Compute standard errors
                    double[] betaSE = computeBetaSEWithDiagnostics(finalXtWX, finalXtWXplusRidge);

                    NegativeBinomialGLM.GLMResult res = new NegativeBinomialGLM.GLMResult(numCoef, numSamples);
                    res.beta = beta;
                    res.betaSE = betaSE;
                    res.mu = mu;
                    res.deviance = dev;
                    res.iterations = iterations;
                    res.converged = converged;

                    return res;
                }

                // This is reached only when the convergence test fails, so the next pass compares
                // against this iteration's deviance.
                devOld = dev;

            } catch (Exception e) {
                break;
            }
        }

        // On failure, divergence or running out of iterations, betaSE, mu and deviance are not
        // assigned here and keep whatever GLMResult's constructor sets.
        NegativeBinomialGLM.GLMResult res = new NegativeBinomialGLM.GLMResult(numCoef, numSamples);
        res.beta = beta;
        res.converged = false;
        res.iterations = iterations;
        return res;
    }

    /**
     * Compute beta standard errors with diagnostics.
     */
    private static double[] computeBetaSEWithDiagnostics(RealMatrix XtWX, RealMatrix XtWXplusRidge) {
        int p = XtWX.getRowDimension();

        System.out.println("\n========== Computing Standard Errors ==========");

        try {
            // Compute inverse of X'WX + ridge
            DecompositionSolver solver = new LUDecomposition(XtWXplusRidge).getSolver();
            // The inverse is formed explicitly because the sandwich product needs the full matrix
            // and not only a solution vector.
            RealMatrix invXtWXplusRidge = solver.getInverse();

            System.out.println("\n(X'WX + ridge)^-1:");
            printMatrix(invXtWXplusRidge);

            // Sandwich SE: sigma = (X'WX + ridge)^-1 * X'WX * (X'WX + ridge)^-1
            RealMatrix temp = invXtWXplusRidge.multiply(XtWX);
            System.out.println("\n(X'WX + ridge)^-1 * X'WX:");
            printMatrix(temp);

            RealMatrix sigma = temp.multiply(invXtWXplusRidge);
            System.out.println("\nSigma (sandwich covariance):");
            printMatrix(sigma);

            // Extract diagonal as variances
            double[] betaSE = new double[p];
            System.out.println("\nDiagonal of sigma (variances):");
            for (int i = 0; i < p; i++) {
                double variance = sigma.getEntry(i, i);
                System.out.printf("  Var[beta[%d]] = %.15e\n", i, variance);
                // A slightly negative diagonal from rounding is clamped to zero, so the square
                // root gives 0 instead of NaN.
                betaSE[i] = Math.sqrt(Math.max(0.0, variance));
                System.out.printf("  SE[beta[%d]]  = %.15e (ln scale)\n", i, betaSE[i]);

                // Convert to log2 scale
                double log2SE = betaSE[i] / Math.log(2.0);
                System.out.printf("  SE[beta[%d]]  = %.15e (log2 scale)\n", i, log2SE);
            }

            return betaSE;

        } catch (Exception e) {
            // Any failure, such as a singular penalised matrix, yields an all-NaN SE array of
            // length p instead of an exception.
            System.out.println("ERROR computing SE: " + e.getMessage());
            double[] betaSE = new double[p];
            for (int i = 0; i < p; i++) {
                betaSE[i] = Double.NaN;
            }
            return betaSE;
        }
    }

    /**
     * Compute X' * W * X.
     */
    private static RealMatrix computeXtWX(RealMatrix X, double[] w) {
        int n = X.getRowDimension();
        int p = X.getColumnDimension();

        // The result is a p by p matrix filled in place, where p is the number of design columns.
        RealMatrix XtWX = MatrixUtils.createMatrix(new double[p][p]);

        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                double sum = 0.0;
                for (int k = 0; k < n; k++) {
                    // Entry (i, j) is the weighted sum over samples of X[k][i] * w[k] * X[k][j],
                    // which makes the matrix symmetric.
                    sum += X.getEntry(k, i) * w[k] * X.getEntry(k, j);
                }
                XtWX.setEntry(i, j, sum);
            }
        }

        return XtWX;
    }

    /**
     * Compute X' * W * z.
     */
    private static RealVector computeXtWz(RealMatrix X, double[] w, double[] z) {
        int n = X.getRowDimension();
        int p = X.getColumnDimension();

        double[] XtWz = new double[p];

        for (int i = 0; i < p; i++) {
            double sum = 0.0;
            for (int k = 0; k < n; k++) {
                // Component i is the sum over samples of X[k][i] * w[k] * z[k], which is the
                // right-hand side of the IRLS normal equations.
                sum += X.getEntry(k, i) * w[k] * z[k];
            }
            XtWz[i] = sum;
        }

        return MatrixUtils.createVector(XtWz);
    }

    /**
     * Print matrix in readable format.
     */
    private static void printMatrix(RealMatrix m) {
        for (int i = 0; i < m.getRowDimension(); i++) {
            for (int j = 0; j < m.getColumnDimension(); j++) {
                // Full scientific precision is printed so that small differences from the
                // reference values stay visible.
                System.out.printf("%18.15e ", m.getEntry(i, j));
            }
            System.out.println();
        }
    }

    /**
     * Read colData from CSV.
     */
    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        String line;
        // The header row is read and discarded.
        reader.readLine();

        List<String> conditions = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            // The condition is taken from the second field; a line with no comma, including an
            // empty line, throws ArrayIndexOutOfBoundsException.
            conditions.add(parts[1].trim());
        }

        reader.close();

        ColData colData = new ColData(sampleNames);
        colData.addFactor("condition", conditions);

        return colData;
    }

    /**
     * Load R's estimated dispersions.
     */
    private static double[] loadRDispersions() throws IOException {
        List<Double> dispersions = new ArrayList<>();

        BufferedReader reader = new BufferedReader(new FileReader("test_data/r_dispersions_realistic.csv"));
        String line = reader.readLine(); // header

        try {
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Only the second column is parsed; the gene name in the first column is ignored,
                // which is why matching is positional.
                dispersions.add(Double.parseDouble(parts[1]));
            }
        } finally {
            reader.close();
        }

        // The boxed list is unboxed into a primitive array in file order.
        return dispersions.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Compare with R results.
     */
    private static void compareWithR(String geneName, NegativeBinomialGLM.GLMResult result) throws IOException {
        System.out.println("\n========== Comparison with R ==========");

        // Load R coefficients
        BufferedReader reader = new BufferedReader(new FileReader("test_data/r_coefficients_realistic.csv"));
        String line = reader.readLine(); // header

        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            // Surrounding quotes are removed because quoted gene names would otherwise never equal
            // the plain names from the count file.
            String gene = parts[0].replace("\"", "");

            if (!gene.equals(geneName)) continue;

            double rIntercept = Double.parseDouble(parts[1]);
            double rTreatment = Double.parseDouble(parts[2]);

            // Convert to ln scale
            double rInterceptLn = rIntercept * Math.log(2.0);
            double rTreatmentLn = rTreatment * Math.log(2.0);

            System.out.println("\nBeta coefficients (ln scale):");
            System.out.printf("  Intercept:  Java = %.15e, R = %.15e, Diff = %.3e\n",
                result.beta[0], rInterceptLn, Math.abs(result.beta[0] - rInterceptLn));
            System.out.printf("  Treatment:  Java = %.15e, R = %.15e, Diff = %.3e\n",
                result.beta[1], rTreatmentLn, Math.abs(result.beta[1] - rTreatmentLn));

            // Only the first row whose gene matches is compared.
            break;
        }
        reader.close();

        // Load R SEs
        reader = new BufferedReader(new FileReader("test_data/r_results_realistic.csv"));
        line = reader.readLine(); // header

        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            String gene = parts[0].replace("\"", "");

            if (!gene.equals(geneName)) continue;

            // The fourth field is read as the reference log2 fold change standard error.
            double rLfcSE = Double.parseDouble(parts[3]); // lfcSE column

            // Convert our SE to log2 scale
            double javaLfcSE = result.betaSE[1] / Math.log(2.0);

            System.out.println("\nStandard Error (log2 scale):");
            System.out.printf("  Treatment SE:  Java = %.15e, R = %.15e\n", javaLfcSE, rLfcSE);
            System.out.printf("  Absolute diff: %.3e\n", Math.abs(javaLfcSE - rLfcSE));
            // The relative difference is a percentage of the reference SE, so a zero reference
            // value gives infinity or NaN.
            System.out.printf("  Relative diff: %.2f%%\n", 100.0 * Math.abs(javaLfcSE - rLfcSE) / rLfcSE);

            break;
        }
        reader.close();
    }
}
