/*
 * Runs a negative binomial differential-expression pipeline over a CSV table of gene counts. For
 * each comparison it picks a control group and a treated group of columns, estimates size factors,
 * and fits per-gene GLMs three times with refined dispersions: moment estimates, then gene-wise
 * MLE, then MAP. It then computes Wald results and writes three CSV files. A DESeqDataSet carries
 * size factors, base values, the design matrix and dispersions between steps, so the steps in
 * runComparison must keep their written order.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;
import org.obnelix.analysis.DESeqResults;
import org.obnelix.analysis.DesignMatrix;
import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.DispersionMAP;
import org.obnelix.analysis.NegativeBinomialGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

public class DESeqAnalysis {
    
    /**
     * Expects a first row with a corner cell followed by sample names, and each later row with a
     * gene name followed by integer counts. No quoting is interpreted. A non-integer count throws
     * NumberFormatException. Because String.split drops trailing empty fields, a row ending in
     * commas has too few fields and is skipped like any other mismatched row.
     */
    public static Map<String, Object> readCountMatrix(String filename) throws IOException {
        List<String> geneNames = new ArrayList<>();
        List<String> sampleNames = new ArrayList<>();
        List<int[]> countRows = new ArrayList<>();
        
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String headerLine = br.readLine();
            if (headerLine == null) throw new IOException("Empty file");
            
            String[] headers = headerLine.split(",");
            for (int i = 1; i < headers.length; i++) {
                sampleNames.add(headers[i].trim());
            }
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                // 跳过列数与表头不一致的行
                if (parts.length != headers.length) continue;
                
                geneNames.add(parts[0].trim());
                int[] counts = new int[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    counts[i - 1] = Integer.parseInt(parts[i].trim());
                }
                countRows.add(counts);
            }
        }
        
        // Gene names and count rows are appended together, so index i always means the same gene
        // in both. The row arrays are reused, not copied.
        int[][] countMatrix = new int[geneNames.size()][];
        for (int i = 0; i < geneNames.size(); i++) {
            countMatrix[i] = countRows.get(i);
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("geneNames", geneNames);
        result.put("sampleNames", sampleNames);
        result.put("countMatrix", countMatrix);
        
        return result;
    }
    
    /**
     * Builds a new matrix whose column j is input column sampleIndices[j], so the index order sets
     * the column order and a repeated index repeats a column. For example, {3, 4, 5, 0, 1, 2} puts
     * input columns 3 to 5 first. An index beyond a row's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[][] subsetSamples(int[][] countMatrix, int[] sampleIndices) {
        int[][] subset = new int[countMatrix.length][sampleIndices.length];
        for (int i = 0; i < countMatrix.length; i++) {
            for (int j = 0; j < sampleIndices.length; j++) {
                subset[i][j] = countMatrix[i][sampleIndices[j]];
            }
        }
        return subset;
    }
    
    /**
     * Keeps, in input order, each gene whose counts summed across samples reach minCount.
     * keptIndices holds original row numbers, for example {0, 2} when row 1 falls short, so other
     * per-gene arrays can be subset the same way. Kept rows are shared with the input matrix.
     */
    public static Map<String, Object> filterLowCountGenes(
            List<String> geneNames, 
            int[][] countMatrix, 
            int minCount) {
        
        List<String> filteredGenes = new ArrayList<>();
        List<int[]> filteredCounts = new ArrayList<>();
        List<Integer> keptIndices = new ArrayList<>();
        
        for (int i = 0; i < countMatrix.length; i++) {
            int totalCount = 0;
            for (int count : countMatrix[i]) {
                totalCount += count;
            }
            
            if (totalCount >= minCount) {
                filteredGenes.add(geneNames.get(i));
                filteredCounts.add(countMatrix[i]);
                keptIndices.add(i);
            }
        }
        
        int[][] filteredMatrix = filteredCounts.toArray(new int[0][]);
        
        Map<String, Object> result = new HashMap<>();
        result.put("geneNames", filteredGenes);
        result.put("countMatrix", filteredMatrix);
        result.put("keptIndices", keptIndices);
        
        return result;
    }
    
    /**
     * Runs one two-group comparison, with group2 as control and group1 as treated. Results go to
     * files named from outputPrefix, and a summary is printed at a 0.05 threshold at the end.
     */
    public static void runComparison(
            List<String> geneNames,
            int[][] countMatrix,
            List<String> sampleNames,
            int[] group1Indices, 
            int[] group2Indices, 
            String comparisonName,
            String outputPrefix) throws IOException {
    
    System.out.println("\n========================================");
    System.out.println("Running: " + comparisonName);
    System.out.println("========================================");
    
    // group2 为对照组，排在前面；group1 为处理组
    int[] allIndices = new int[group1Indices.length + group2Indices.length];
    // In main's first call, group1 {3, 4, 5} and group2 {0, 1, 2} give allIndices {0, 1, 2, 3, 4,
    // 5}. The condition labels built below line up with these columns position by position.
    System.arraycopy(group2Indices, 0, allIndices, 0, group2Indices.length);
    System.arraycopy(group1Indices, 0, allIndices, group2Indices.length, group1Indices.length);
    
    int[][] subsetCounts = subsetSamples(countMatrix, allIndices);
    // 不进行任何基因过滤，使用所有基因
    List<String> filteredGenes = geneNames;
    int[][] filteredCounts = subsetCounts;
    
    int numGenes = filteredCounts.length;
    // The sample count is read from the first gene row, so an empty gene list throws here.
    int numSamples = filteredCounts[0].length;
    
    System.out.println("Genes: " + geneNames.size() + " (no pre-filtering)");
    System.out.println("Samples: " + numSamples + " (" + group2Indices.length + " control + " + group1Indices.length + " treated)");
    
    List<String> compSampleNames = new ArrayList<>();
    for (int idx : allIndices) {
        compSampleNames.add(sampleNames.get(idx));
    }
    
    CountMatrix cm = new CountMatrix(filteredCounts, filteredGenes, compSampleNames);
    ColData colData = new ColData(compSampleNames);
    
    List<String> conditions = new ArrayList<>();
    // Labels are appended in the same control-then-treated order as allIndices. Changing one order
    // without the other would swap the groups.
    for (int i = 0; i < group2Indices.length; i++) conditions.add("control");
    for (int i = 0; i < group1Indices.length; i++) conditions.add("treated");
    
    colData.addFactor("condition", conditions);
    
    DESeqDataSet dds = new DESeqDataSet(cm, colData, "~condition");
    
    System.out.println("\n[1/5] Estimating size factors...");
    // Runs first because every later step reads the size factors it stores in dds.
    SizeFactorEstimator.estimateSizeFactors(dds);
    
    double[] sizeFactors = dds.getSizeFactors();
    System.out.print("  Size factors: ");
    for (double sf : sizeFactors) System.out.printf("%.4f ", sf);
    System.out.println();
    
    // 计算baseMean和baseVar（需要在初始dispersion估计之前计算）
    double[] baseMean = new double[numGenes];
    double[] baseVar = new double[numGenes];
    for (int i = 0; i < numGenes; i++) {
        double[] normCounts = dds.getNormalizedCounts(i);
        double sum = 0;
        double sumSq = 0;
        for (double nc : normCounts) {
            sum += nc;
            sumSq += nc * nc;
        }
        baseMean[i] = sum / numSamples;
        // Computes the mean and the unbiased variance from running sums as (sum of squares - sum^2
        // / n) / (n - 1). For example, {10, 20, 30} gives sum 60 and sum of squares 1400, so the
        // mean is 20 and the variance is (1400 - 1200) / 2 = 100. With a single sample the divisor
        // is zero.
        baseVar[i] = (sumSq - sum * sum / numSamples) / (numSamples - 1);
    }
    
    // 设置baseMeans和baseVars到dds
    dds.setBaseMeans(baseMean);
    dds.setBaseVars(baseVar);
    
    System.out.println("\n[2/5] Creating design matrix...");
    RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);
    dds.setDesignMatrix(designMatrix);
    System.out.println("  Design: " + designMatrix.getRowDimension() + " x " + designMatrix.getColumnDimension());
    
    // 第1次GLM拟合：使用初始dispersion（用于dispersion估计）
    // 注意：这次GLM的结果不用于最终分析，只用于计算dispersion
    // 初始dispersion使用moment estimate
    System.out.println("\n[3/5] Initial GLM fitting for dispersion estimation...");
    
    double minDisp = 1e-8;
    double maxDisp = Math.max(10.0, dds.getNumSamples());
    
    // 计算xim（用于moment estimate）
    double xim = 0;
    // xim is the mean reciprocal size factor. For example, factors 1.0 and 0.5 give (1 + 2) / 2 =
    // 1.5.
    for (double sf : sizeFactors) {
        xim += 1.0 / sf;
    }
    xim /= sizeFactors.length;
    
    // 计算每个基因的初始alpha（使用moment estimate）
    double[] initialAlphas = new double[numGenes];
    // Example: baseMean 100, baseVar 250 and xim 1.5 give (250 - 150) / 10000 = 0.01, inside the
    // clip range. A negative estimate is raised to minDisp by the clip. maxDisp is at least 10,
    // and six samples give exactly 10.
    for (int i = 0; i < numGenes; i++) {
        // Moment estimate: (baseVar - xim * baseMean) / (baseMean^2)
        double momentsDisp = (baseVar[i] - xim * baseMean[i]) / (baseMean[i] * baseMean[i]);
        
        // Clip到[minDisp, maxDisp]
        initialAlphas[i] = Math.max(minDisp, Math.min(momentsDisp, maxDisp));
        
        // 处理NaN和非正数
        if (!Double.isFinite(initialAlphas[i]) || initialAlphas[i] <= 0) {
            // A gene with zero baseMean yields 0/0 = NaN. Math.min and Math.max pass NaN through,
            // so such genes fall back to 0.1 here.
            initialAlphas[i] = 0.1;
        }
    }
    
    // 第1次GLM拟合：用于dispersion估计
    NegativeBinomialGLM.GLMResult[] initialGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
    
    for (int i = 0; i < numGenes; i++) {
        int[] counts = filteredCounts[i];
        
        // The starting coefficients and the two ridge weights are sized for two coefficients. The
        // same setup is repeated in all three fitting passes, so a design with another column
        // count would need all three changed.
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = {1e-6, 1e-6};
        
        NegativeBinomialGLM.GLMResult result = NegativeBinomialGLM.fitGLM(
            counts,
            designMatrix,
            sizeFactors,
            initialAlphas[i],  // 使用初始dispersion（用于dispersion估计）
            betaInit,
            lambda
        );
        
        // These first-pass fits are used only by the gene-wise dispersion estimate below.
        initialGLMs[i] = result;
        
        if ((i + 1) % 5000 == 0) {
            System.out.println("    Processed " + (i + 1) + "/" + numGenes + " genes");
        }
    }
    
    System.out.println("\n[4/5] Estimating dispersions...");
    
    // 计算gene-wise MLE dispersion
    System.out.println("  [4a] Gene-wise MLE dispersion estimates...");
    
    // Stores the gene-wise estimates in dds. They are read straight back to seed the second pass
    // and are written to the dispersions file.
    DispersionEstimator.estimateDispersionsGeneEstWithGLM(dds, initialGLMs);
    double[] dispGeneEst = dds.getDispersionGeneEst();
    
    // 第2次GLM拟合：使用gene-wise MLE dispersion（dispGeneEst）来获取mu值
    System.out.println("  [4b] Re-fitting GLMs with MLE dispersions to get mu values...");
    // Second pass: refits each gene at its own gene-wise dispersion, so the fitted values handed
    // to the MAP step match that dispersion.
    NegativeBinomialGLM.GLMResult[] mleGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
    for (int i = 0; i < numGenes; i++) {
        int[] counts = filteredCounts[i];
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = {1e-6, 1e-6};
        
        mleGLMs[i] = NegativeBinomialGLM.fitGLM(
            counts,
            designMatrix,
            sizeFactors,
            dispGeneEst[i],  // 使用MLE dispersion
            betaInit,
            lambda
        );
        
        if ((i + 1) % 5000 == 0) {
            System.out.println("    Processed " + (i + 1) + " / " + numGenes + " genes");
        }
    }
    
    // 计算baseMean（用于dispersion-mean relationship）
    // baseMean应该是标准化counts的均值，而不是mu的均值
    double[] baseMeans = new double[numGenes];
    // Divides each count by its sample's size factor and averages the results. For example, counts
    // {10, 20} with factors {0.5, 2} give (20 + 10) / 2 = 15.
    for (int i = 0; i < numGenes; i++) {
        double sum = 0;
        for (int j = 0; j < numSamples; j++) {
            sum += filteredCounts[i][j] / sizeFactors[j];  // 标准化counts
        }
        baseMeans[i] = sum / numSamples;
    }
    
    // No work happens at this step itself. The trend is fitted inside estimateDispersionsComplete,
    // which returns it as dispFit together with the MAP values and outlier flags.
    System.out.println("  [4c] Fitting dispersion-mean relationship...");
    
    // 计算MAP估计
    System.out.println("  [4d] Computing MAP dispersion estimates...");
    
    DispersionMAP.MAPResult mapResult = DispersionMAP.estimateDispersionsComplete(
        dds,
        designMatrix,
        mleGLMs,
        baseMeans,
        dispGeneEst,  // gene-wise MLE dispersion
        "parametric",
        minDisp  // 传入minDisp参数
    );
    
    dds.setDispersionFit(mapResult.dispFit);
    dds.setDispersionMAP(mapResult.dispMAP);
    // Both the MAP field and the active dispersions hold the MAP values, so anything reading the
    // dispersions from dds sees these.
    dds.setDispersions(mapResult.dispMAP); // 最终使用 MAP dispersion
    
    System.out.println("  Dispersion prior variance: " + mapResult.dispPriorVar);
    
    System.out.println("\n[5/5] Final GLM fitting and Wald tests...");
    
    // 第3次GLM拟合：使用MAP dispersion
    NegativeBinomialGLM.GLMResult[] finalGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
    
    // Third pass: refits every gene at its MAP dispersion. Only these fits feed the Wald results.
    for (int i = 0; i < numGenes; i++) {
        int[] counts = filteredCounts[i];
        double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(counts, sizeFactors, 2);
        double[] lambda = {1e-6, 1e-6};
        
        double alpha = mapResult.dispMAP[i];
        
        NegativeBinomialGLM.GLMResult result = NegativeBinomialGLM.fitGLM(
            counts,
            designMatrix,
            sizeFactors,
            alpha,
            betaInit,
            lambda
        );
        
        finalGLMs[i] = result;
        
        if ((i + 1) % 5000 == 0) {
            System.out.println("    Processed " + (i + 1) + "/" + numGenes + " genes");
        }
    }
    
    DESeqResults results = DESeqResults.fromGLMResults(filteredGenes, finalGLMs, filteredCounts, sizeFactors, 1);
    
    System.out.println("\nSaving results...");
    saveResults(outputPrefix, filteredGenes, baseMeans, dispGeneEst, mapResult.dispFit, mapResult.dispMAP, mapResult.dispOutlier,
                results, sizeFactors, compSampleNames);
    
    results.printSummary(0.05);
}
    
    /**
     * Writes three CSV files named from prefix: per-gene test results, per-gene dispersions with
     * the outlier flag as TRUE or FALSE, and per-sample size factors. Each PrintWriter creates or
     * truncates its file. Every array must have at least as many entries as the name list it is
     * paired with, and names are written unquoted.
     */
    public static void saveResults(
            String prefix,
            List<String> geneNames,
            double[] baseMeans,
            double[] dispGeneEst,
            double[] dispFit,
            double[] dispMAP,
            boolean[] dispOutlier,
            DESeqResults results,
            double[] sizeFactors,
            List<String> sampleNames) throws IOException {
        
        try (PrintWriter pw = new PrintWriter(prefix + "_results.csv")) {
            pw.println("gene,baseMean,log2FoldChange,lfcSE,stat,pvalue,padj");
            
            for (int i = 0; i < geneNames.size(); i++) {
                // Locale.ROOT keeps a dot as the decimal separator under any default locale, and
                // %.15g writes 15 significant digits.
                pw.printf(Locale.ROOT, "%s,%.15g,%.15g,%.15g,%.15g,%.15g,%.15g\n",
                    geneNames.get(i),
                    results.getBaseMean()[i],
                    results.getLog2FoldChange()[i],
                    results.getLfcSE()[i],
                    results.getWaldStatistic()[i],
                    results.getPvalue()[i],
                    results.getPadj()[i]
                );
            }
        }
        System.out.println("  Saved: " + prefix + "_results.csv");
        
        try (PrintWriter pw = new PrintWriter(prefix + "_dispersions.csv")) {
            pw.println("gene,dispGeneEst,dispFit,dispMAP,dispOutlier");
            
            for (int i = 0; i < geneNames.size(); i++) {
                pw.printf(Locale.ROOT, "%s,%.15g,%.15g,%.15g,%s\n",
                    geneNames.get(i),
                    dispGeneEst[i],
                    dispFit[i],
                    dispMAP[i],
                    dispOutlier[i] ? "TRUE" : "FALSE"
                );
            }
        }
        System.out.println("  Saved: " + prefix + "_dispersions.csv");
        
        try (PrintWriter pw = new PrintWriter(prefix + "_size_factors.csv")) {
            pw.println("sample,sizeFactors");
            for (int i = 0; i < sampleNames.size(); i++) {
                pw.printf(Locale.ROOT, "%s,%.15g\n",
                    sampleNames.get(i),
                    sizeFactors[i]
                );
            }
        }
        System.out.println("  Saved: " + prefix + "_size_factors.csv");
    }
    
    /**
     * Takes the table path from the first argument or falls back to a demo path. It then runs four
     * comparisons whose output prefixes are fixed.
     */
    public static void main(String[] args) throws IOException {
        String countFile;
        if (args.length > 0) {
            countFile = args[0];
        } else {
            countFile = "demodata/gene_count_matrix.csv";
        }
        
        System.out.println("========================================");
        System.out.println("ObneLix Java Analysis Pipeline");
        System.out.println("========================================");
        System.out.println("Input: " + countFile);
        
        System.out.println("\nLoading count matrix...");
        Map<String, Object> data = readCountMatrix(countFile);
        @SuppressWarnings("unchecked")
        List<String> geneNames = (List<String>) data.get("geneNames");
        @SuppressWarnings("unchecked")
        List<String> sampleNames = (List<String>) data.get("sampleNames");
        int[][] countMatrix = (int[][]) data.get("countMatrix");
        
        System.out.println("Loaded: " + geneNames.size() + " genes x " + sampleNames.size() + " samples");
        System.out.println("Samples: " + sampleNames);
        
        // 假定样本顺序：J15(0-2), J21(3-5), T15(6-8), T21(9-11)
        int[] j15 = {0, 1, 2};        // J15 samples (indices 0-2)
        // These index sets need at least twelve sample columns. A smaller table makes
        // subsetSamples throw.
        int[] j21 = {3, 4, 5};        // J21 samples (indices 3-5)
        int[] t15 = {6, 7, 8};        // T15 samples (indices 6-8)
        int[] t21 = {9, 10, 11};      // T21 samples (indices 9-11)
        
        // 运行4个比较（第一组为treated，第二组为control）
        runComparison(geneNames, countMatrix, sampleNames, 
                     j21, j15,  // J15 control, J21 treated
                     "J15_vs_J21", "demodata/Java_J15_vs_J21");
        
        runComparison(geneNames, countMatrix, sampleNames,
                     t21, t15,  // T15 control, T21 treated
                     "T15_vs_T21", "demodata/Java_T15_vs_T21");
        
        runComparison(geneNames, countMatrix, sampleNames,
                     t15, j15,  // J15 control, T15 treated
                     "J15_vs_T15", "demodata/Java_J15_vs_T15");
        
        runComparison(geneNames, countMatrix, sampleNames,
                     t21, j21,  // J21 control, T21 treated
                     "J21_vs_T21", "demodata/Java_J21_vs_T21");
        
        System.out.println("\n========================================");
        System.out.println("All analyses completed!");
        System.out.println("========================================");
    }
}
