/*
 * Replays the gene-wise dispersion fit for one gene with hard-coded counts and size factors,
 * printing each intermediate value. It takes the smaller of a rough estimate and a moment estimate
 * as the start, fits a GLM there, and optimises the log dispersion from that point. The fitted
 * value is kept only if the log posterior rose by more than a relative tolerance. The chosen value
 * is then reported as a relative error against a fixed reference constant.
 */
package org.obnelix;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.DispersionInitializer;
import org.obnelix.analysis.NegativeBinomialGLM;

public class DebugConvergenceValidation {
    
    public static void main(String[] args) {
        System.out.println("=== Debug Convergence Validation Logic ===\n");
        
        String gene = "LITCHI001000";
        
        // 数据
        int[] counts = {3319, 3235, 3197, 4518, 5104, 4503};
        double[] sizeFactors = {1.104437, 1.1157789, 1.0870429, 1.041987, 0.8975092, 0.8305164};
        // Column 0 is all ones, and column 1 marks the last three samples.
        double[][] designData = {
            {1, 0}, {1, 0}, {1, 0},  // Control
            {1, 1}, {1, 1}, {1, 1}   // Treated
        };
        RealMatrix designMatrix = new Array2DRowRealMatrix(designData);
        
        // 计算baseMean和baseVar
        double[] normCounts = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            normCounts[i] = counts[i] / sizeFactors[i];
        }
        
        double sum = 0;
        double sumSq = 0;
        for (double nc : normCounts) {
            sum += nc;
            sumSq += nc * nc;
        }
        double baseMean = sum / normCounts.length;
        // Unbiased variance, dividing by n - 1 = 5.
        double baseVar = (sumSq - sum * sum / normCounts.length) / (normCounts.length - 1);
        
        // Rough estimate
        double[][] normCountsMatrix = {normCounts};
        double[] roughDisp = DispersionInitializer.roughDispEstimate(normCountsMatrix, designMatrix);
        
        // Moment estimate
        double xim = 0;
        for (double sf : sizeFactors) {
            xim += 1.0 / sf;
        }
        xim /= sizeFactors.length;
        
        double momentsDisp = (baseVar - xim * baseMean) / (baseMean * baseMean);
        
        // Clipping
        double minDisp = 1e-8;
        double maxDisp = Math.max(10.0, sizeFactors.length);
        // Unlike the pipeline, which starts from the moment estimate alone, this takes the smaller
        // of the two estimates before clipping to [1e-8, 10].
        double initialAlpha = Math.min(roughDisp[0], momentsDisp);
        initialAlpha = Math.max(minDisp, Math.min(initialAlpha, maxDisp));
        
        System.out.printf("initial_alpha: %.10f\n", initialAlpha);
        
        // 拟合GLM
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = NegativeBinomialGLM.createRidgePenalty(2);
        
        NegativeBinomialGLM.GLMResult glmResult = NegativeBinomialGLM.fitGLM(
            counts, designMatrix, sizeFactors, initialAlpha, betaInit, lambda
        );
        
        // 计算initial_lp
        double initialLogAlpha = Math.log(initialAlpha);
        // Uses the same fixed arguments later given to the fit and to last_lp, so the two scores
        // are comparable.
        double initial_lp = DispersionEstimator.logPosterior(
            initialLogAlpha, counts, glmResult.mu,
            0, 1.0, false, designMatrix, true
        );
        
        System.out.printf("initial_lp:    %.10f\n\n", initial_lp);
        
        // 拟合dispersion
        DispersionEstimator.DispersionResult result = 
            DispersionEstimator.fitDispersionWithIter(
                counts, glmResult.mu, initialLogAlpha,
                0, 1.0, false, designMatrix, true
            );
        
        double logAlpha = result.logAlpha;
        double fittedAlpha = Math.exp(logAlpha);
        
        // 计算last_lp
        double last_lp = DispersionEstimator.logPosterior(
            logAlpha, counts, glmResult.mu,
            0, 1.0, false, designMatrix, true
        );
        
        System.out.printf("Fitted logAlpha:   %.10f\n", logAlpha);
        System.out.printf("Fitted alpha:      %.10f\n", fittedAlpha);
        System.out.printf("Iterations:        %d\n\n", result.iterations);
        
        System.out.printf("last_lp:           %.10f\n", last_lp);
        System.out.printf("Improvement:       %.10f\n", last_lp - initial_lp);
        System.out.printf("Abs improvement:   %.10f\n", Math.abs(last_lp - initial_lp));
        System.out.printf("Threshold:         %.10f\n\n", Math.abs(initial_lp) / 1e6);
        
        // 验证逻辑
        boolean noIncrease = last_lp < initial_lp + Math.abs(initial_lp) / 1e6;
        
        // noIncrease is true unless last_lp beats initial_lp by more than a millionth of
        // |initial_lp|. For initial_lp -50 the tolerance is 5e-5, so -49.99996 is rejected and
        // -49.9999 is accepted.
        System.out.printf("No increase: %s\n\n", noIncrease);
        
        if (noIncrease) {
            System.out.println("❌ REJECTED by convergence validation");
            System.out.printf("   Will revert to initial_alpha: %.10f\n", initialAlpha);
        } else {
            System.out.println("✅ ACCEPTED");
            System.out.printf("   Final alpha: %.10f\n", fittedAlpha);
        }
        
        System.out.println("\n=== Comparison with R ===");
        System.out.println("R dispGeneEst: 0.0094299787");
        // Keeps the starting alpha on rejection and the fitted alpha otherwise.
        double finalAlpha = noIncrease ? initialAlpha : fittedAlpha;
        System.out.printf("Java dispGeneEst: %.10f\n", finalAlpha);
        
        double diff = Math.abs(finalAlpha - 0.0094299787);
        // Gives a percentage of the reference. For example, 0.0099 would give about 4.98%.
        double relErr = (diff / 0.0094299787) * 100;
        System.out.printf("Relative error: %.4f%%\n", relErr);
        
        System.out.println("\n=== Analysis ===");
        if (noIncrease) {
            System.out.println("问题：优化结果被拒绝");
            System.out.println("原因：log-posterior改善量小于阈值");
            System.out.printf("改善量: %.2e (需要 > %.2e)\n", 
                Math.abs(last_lp - initial_lp),
                Math.abs(initial_lp) / 1e6);
            
            // Compared exactly, so any change in the fitted value, however small, prints the
            // percentage change.
            if (fittedAlpha != initialAlpha) {
                System.out.println("\n但是优化确实改变了alpha值：");
                System.out.printf("  initial: %.10f\n", initialAlpha);
                System.out.printf("  fitted:  %.10f\n", fittedAlpha);
                System.out.printf("  改变:    %.2f%%\n", Math.abs(fittedAlpha - initialAlpha) / initialAlpha * 100);
            }
        }
    }
}
