/*
 * Collects per-gene differential expression results as parallel arrays indexed by gene and renders
 * them as CSV or a printed summary. fromGLMResults builds them from fitted GLMs. It averages
 * size-factor-normalized counts into baseMean and converts the chosen coefficient and its standard
 * error to log2 scale. It runs a Wald test on the natural-log values for the statistic and
 * p-value, then adjusts p-values with independent filtering.
 */
package org.obnelix.analysis;

import java.util.List;
import java.util.Locale;

/**
 * Differential expression analysis results
 */
public class DESeqResults {
    
    private final List<String> geneNames;
    private final double[] baseMean;
    private final double[] log2FoldChange;
    private final double[] lfcSE;
    private final double[] waldStatistic;
    private final double[] pvalue;
    private final double[] padj;
    
    /**
     * Creates a new DESeqResults object
     */
    public DESeqResults(List<String> geneNames, double[] baseMean, double[] log2FoldChange,
                        double[] lfcSE, double[] waldStatistic, double[] pvalue, double[] padj) {
        // References are stored as passed and the getters hand back the same arrays, so a caller's
        // later changes show through here; every array must hold at least as many entries as
        // geneNames.
        this.geneNames = geneNames;
        this.baseMean = baseMean;
        this.log2FoldChange = log2FoldChange;
        this.lfcSE = lfcSE;
        this.waldStatistic = waldStatistic;
        this.pvalue = pvalue;
        this.padj = padj;
    }
    
    // Getters
    public List<String> getGeneNames() { return geneNames; }
    public double[] getBaseMean() { return baseMean; }
    public double[] getLog2FoldChange() { return log2FoldChange; }
    public double[] getLfcSE() { return lfcSE; }
    public double[] getWaldStatistic() { return waldStatistic; }
    public double[] getPvalue() { return pvalue; }
    public double[] getPadj() { return padj; }
    
    public int getNumGenes() {
        return geneNames.size();
    }
    
    /**
     * Converts results to CSV format string
     */
    public String toCSV() {
        StringBuilder sb = new StringBuilder();
        sb.append("gene,baseMean,log2FoldChange,lfcSE,stat,pvalue,padj\n");
        
        for (int i = 0; i < geneNames.size(); i++) {
            // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, and
            // the %.15e format keeps very small p-values readable instead of printing them as
            // zero.
            sb.append(String.format(Locale.ROOT, "%s,%.15f,%.15f,%.15f,%.15f,%.15e,%.15e\n",
                geneNames.get(i),
                baseMean[i],
                log2FoldChange[i],
                lfcSE[i],
                waldStatistic[i],
                pvalue[i],
                padj[i]));
        }
        
        return sb.toString();
    }
    
    /**
     * Prints summary statistics
     */
    public void printSummary(double padjThreshold) {
        int numSignificant = 0;
        int numUpregulated = 0;
        int numDownregulated = 0;
        
        for (int i = 0; i < geneNames.size(); i++) {
            // Genes whose padj is NaN are never counted as significant.
            if (!Double.isNaN(padj[i]) && padj[i] < padjThreshold) {
                numSignificant++;
                // A log2 fold change of exactly 0 falls into the downregulated count.
                if (log2FoldChange[i] > 0) {
                    numUpregulated++;
                } else {
                    numDownregulated++;
                }
            }
        }
        
        System.out.println("\nDifferential Expression Summary (padj < " + padjThreshold + "):");
        System.out.println("  Total genes:        " + geneNames.size());
        System.out.println("  Significant genes:  " + numSignificant);
        System.out.println("  Upregulated:        " + numUpregulated);
        System.out.println("  Downregulated:      " + numDownregulated);
    }
    
    /**
     * Creates DESeqResults from GLM results
     */
    public static DESeqResults fromGLMResults(List<String> geneNames,
                                              NegativeBinomialGLM.GLMResult[] glmResults,
                                              int[][] counts,
                                              double[] sizeFactors,
                                              int treatmentCoefIndex) {
        int numGenes = geneNames.size();

        // Calculate baseMean
        double[] baseMean = new double[numGenes];

        for (int i = 0; i < numGenes; i++) {
            // For baseMean: mean of normalized counts (ObneLix standard)
            baseMean[i] = calculateBaseMean(counts[i], sizeFactors);
        }
        
        // Calculate log2FoldChange from natural log by multiplying with log2(e)
        double LOG2_E = 1.0 / StrictMath.log(2.0);

        // LOG2_E is 1 / ln 2 ≈ 1.4427, so a natural-log beta of 0.6931 becomes a log2 fold change
        // of 1.0; the standard error is scaled by the same factor.
        double[] log2FoldChange = new double[numGenes];
        double[] lfcSE = new double[numGenes];
        for (int i = 0; i < numGenes; i++) {
            // Convert natural log beta to log2 using multiplication
            log2FoldChange[i] = glmResults[i].beta[treatmentCoefIndex] * LOG2_E;
            lfcSE[i] = glmResults[i].betaSE[treatmentCoefIndex] * LOG2_E;
        }
        
        // Perform Wald tests
        double[] waldStatistic = new double[numGenes];
        double[] pvalue = new double[numGenes];
        
        for (int i = 0; i < numGenes; i++) {
            // The test receives the natural-log beta and SE, each wrapped as a one-element array;
            // row 0 of the result holds the statistic and row 1 the p-value.
            double[][] waldResult = WaldTest.performWaldTest(
                new double[]{glmResults[i].beta[treatmentCoefIndex]},
                new double[]{glmResults[i].betaSE[treatmentCoefIndex]}
            );
            waldStatistic[i] = waldResult[0][0];
            pvalue[i] = waldResult[1][0];
        }

        // Adjust p-values using BH method with independent filtering
        double[] padj;
        final boolean USE_INDEPENDENT_FILTERING = true;  // Set to false to disable

        if (USE_INDEPENDENT_FILTERING) {
            // Filtering uses baseMean alongside the raw p-values, with 0.1 as the padj level the
            // filter targets.
            double alpha = 0.1;  // Default padj threshold for filtering
            padj = IndependentFiltering.applyIndependentFiltering(baseMean, pvalue, alpha);
            System.err.println("Using independent filtering");
        } else {
            padj = WaldTest.adjustPValuesBH(pvalue);
            System.err.println("Using standard BH correction (no independent filtering)");
        }

        return new DESeqResults(geneNames, baseMean, log2FoldChange, lfcSE,
                               waldStatistic, pvalue, padj);
    }
    
    /**
     * Calculates baseMean (mean of normalized counts)
     */
    private static double calculateBaseMean(int[] counts, double[] sizeFactors) {
        // Example: counts {10, 20} with size factors {1, 2} give (10 + 10) / 2 = 10; an empty
        // counts array yields NaN from 0.0 / 0.
        double sum = 0.0;
        for (int i = 0; i < counts.length; i++) {
            sum += (double) counts[i] / sizeFactors[i];
        }
        return sum / counts.length;
    }
    
}
