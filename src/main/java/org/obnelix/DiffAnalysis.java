/*
 * Runs a two-condition negative binomial differential expression test for each pair listed in a
 * comparison file. runAnalysis reads the count table, the sample-to-condition table and the
 * comparison list once. For each pair, runSingleComparison selects the samples of the two
 * conditions, drops low-count genes and builds a data set. runDESeq then fills that data set in
 * order: size factors, gene-wise dispersions, a dispersion trend with MAP shrinkage, and a final
 * GLM per gene. getResults turns the final fits into statistics, which are sorted by adjusted
 * p-value and written as a full table and a thresholded table, using cutoffs shared through the
 * instance fields.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

public class DiffAnalysis {

    /**
     * Default for minRowSum, the lower bound of the per-comparison gene filter applied in
     * runSingleComparison.
     */
    private static final int MIN_ROW_SUM = 10;

    private int minRowSum = MIN_ROW_SUM;
    /**
     * These two cutoffs drive both the summary count and the filtered file; a gene with NaN padj
     * never qualifies under them.
     */
    private double padjCutoff = 0.01;
    private double log2FCCutoff = 1.0;

    /**
     * With fewer than three arguments it prints usage and exits with status 1. The separator
     * argument maps 'true' to comma, an absent argument to auto-detection, and any other value to
     * tab. refAtFirst is true only for the exact string 'true'.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: java DiffAnalysis <countMatrix.csv> <sample.info> <comp.info> [separator] [refAtFirst]");
            System.err.println("  countMatrix.csv - gene count matrix (CSV format)");
            System.err.println("  sample.info     - sample metadata (tab-delimited)");
            System.err.println("  comp.info       - comparison pairs (tab-delimited)");
            System.err.println("  separator       - 'true' for comma, 'false' for tab (default: true)");
            System.err.println("  refAtFirst      - 'true' to put reference at first, 'false' for second (default: true)");
            System.exit(1);
        }

        String countCSV = args[0];
        String sampleInfo = args[1];
        String compInfo = args[2];
        String separator = args.length > 3 ? args[3] : "auto";
        String refAtFirst = args.length > 4 ? args[4] : "true";

        // Both properties are set before any matrix work runs, pointing the netlib native library
        // lookup for BLAS and LAPACK at a path that does not exist.
        System.setProperty("dev.ludovic.netlib.blas.nativeLibPath", "/nonexistent");
        System.setProperty("dev.ludovic.netlib.lapack.nativeLibPath", "/nonexistent");

        String sep;
        // 'auto' is passed through unchanged and readCountMatrix resolves it from the count file's
        // first line; the sample and comparison files are always split on tabs.
        if (separator.equals("auto")) {
            sep = "auto";
        } else if (separator.equals("true")) {
            sep = ",";
        } else {
            sep = "\t";
        }

        System.out.println("===========================================");
        System.out.println("  ObneLix Differential Expression Analysis");
        System.out.println("===========================================");
        System.out.println("Count Matrix: " + countCSV);
        System.out.println("Sample Info:  " + sampleInfo);
        System.out.println("Comp Info:    " + compInfo);
        System.out.println("Separator:    " + (sep.equals(",") ? "comma" : "tab"));
        System.out.println("Ref at first: " + refAtFirst);
        System.out.println("===========================================\n");

        DiffAnalysis analysis = new DiffAnalysis();
        analysis.runAnalysis(countCSV, sampleInfo, compInfo, sep, refAtFirst.equals("true"));
    }

    /**
     * Genes are kept when their row sum exceeds minRowSum; the filtered table holds the genes
     * with padj <= padjCutoff and |log2FC| >= log2FCCutoff.
     */
    public void setThresholds(int minRowSum, double padjCutoff, double log2FCCutoff) {
        this.minRowSum = minRowSum;
        this.padjCutoff = padjCutoff;
        this.log2FCCutoff = log2FCCutoff;
    }

    /**
     * Same as the six-argument form with a null outputDir, so result files are written to the
     * working directory.
     */
    public void runAnalysis(String countCSV, String sampleInfoFile, String compInfoFile,
                            String separator, boolean refAtFirst) throws Exception {
        runAnalysis(countCSV, sampleInfoFile, compInfoFile, separator, refAtFirst, null);
    }

    /**
     * The parsed count data and metadata are reused read-only by every comparison. Comparisons run
     * one after another in file order, and an exception in one stops the rest.
     */
    public void runAnalysis(String countCSV, String sampleInfoFile, String compInfoFile,
                            String separator, boolean refAtFirst, String outputDir) throws Exception {
        System.out.println("Reading count matrix...");
        CountMatrixData countData = readCountMatrix(countCSV, separator);
        System.out.println("  Genes: " + countData.geneIds.size());
        System.out.println("  Samples: " + countData.sampleIds.size());

        System.out.println("\nReading sample info...");
        Map<String, SampleMetadata> sampleMetadata = readSampleInfo(sampleInfoFile);
        System.out.println("  Samples: " + sampleMetadata.size());

        System.out.println("\nReading comparison pairs...");
        List<ComparisonPair> comparisons = readCompInfo(compInfoFile);
        System.out.println("  Comparisons: " + comparisons.size());

        for (int i = 0; i < comparisons.size(); i++) {
            ComparisonPair pair = comparisons.get(i);
            String cond1 = pair.condition1;
            String cond2 = pair.condition2;

            System.out.println("\n===========================================");
            System.out.println("Comparison " + (i+1) + "/" + comparisons.size() +
                               ": " + cond1 + " vs " + cond2);
            System.out.println("===========================================");

            runSingleComparison(countData, sampleMetadata, cond1, cond2, refAtFirst, outputDir);
        }

        System.out.println("\n===========================================");
        System.out.println("All comparisons completed!");
        System.out.println("===========================================");
    }

    /**
     * Samples missing from the metadata, or whose condition matches neither of the pair, are left
     * out. Within each condition, samples keep count-matrix column order, and all samples of
     * firstCond come before any of secondCond. The output prefix is always cond2_vs_cond1,
     * whatever refAtFirst is.
     */
    private void runSingleComparison(CountMatrixData countData,
                                     Map<String, SampleMetadata> sampleMetadata,
                                     String cond1, String cond2,
                                     boolean refAtFirst,
                                     String outputDir) throws Exception {

        List<String> selectedSamples = new ArrayList<>();
        List<String> selectedConditions = new ArrayList<>();

        // Example: pair (WT, KO) with refAtFirst=false gives firstCond=KO and secondCond=WT, so
        // the KO samples become the leading columns.
        String firstCond = refAtFirst ? cond1 : cond2;
        String secondCond = refAtFirst ? cond2 : cond1;

        for (String sampleId : countData.sampleIds) {
            SampleMetadata meta = sampleMetadata.get(sampleId);
            if (meta != null && meta.condition.equals(firstCond)) {
                selectedSamples.add(sampleId);
                selectedConditions.add(meta.condition);
            }
        }

        for (String sampleId : countData.sampleIds) {
            SampleMetadata meta = sampleMetadata.get(sampleId);
            if (meta != null && meta.condition.equals(secondCond)) {
                selectedSamples.add(sampleId);
                selectedConditions.add(meta.condition);
            }
        }

        System.out.println("Selected samples: " + selectedSamples);
        System.out.println("Conditions: " + selectedConditions);
        System.out.println("Condition levels: " + firstCond + ", " + secondCond);

        // Keeps every gene for now; low-count rows are removed in the next pass.
        int[][] filteredCounts = new int[countData.counts.length][selectedSamples.size()];
        for (int i = 0; i < countData.counts.length; i++) {
            for (int j = 0; j < selectedSamples.size(); j++) {
                // Maps the selected sample back to its column in the full matrix; this never
                // returns -1 because every selected id was taken from countData.sampleIds.
                int originalIndex = countData.sampleIds.indexOf(selectedSamples.get(j));
                filteredCounts[i][j] = countData.counts[i][originalIndex];
            }
        }

        List<String> filteredGeneIds = new ArrayList<>();
        List<int[]> filteredCountsList = new ArrayList<>();

        for (int i = 0; i < filteredCounts.length; i++) {
            // Plain int sum over the selected samples only; e.g. counts 3, 4, 4 sum to 11 and pass
            // the default cutoff of 10.
            int rowSum = 0;
            for (int count : filteredCounts[i]) {
                rowSum += count;
            }
            // The test is strict, so a gene whose counts sum to exactly minRowSum is dropped.
            if (rowSum > minRowSum) {
                filteredGeneIds.add(countData.geneIds.get(i));
                filteredCountsList.add(filteredCounts[i]);
            }
        }

        // Rows are the same arrays as in filteredCounts, in original gene order, so finalCounts[k]
        // lines up with filteredGeneIds.get(k).
        int[][] finalCounts = filteredCountsList.toArray(new int[0][]);

        System.out.println("Genes after filtering (rowSum > " + minRowSum + "): " +
                           filteredGeneIds.size() + " (removed " +
                           (countData.geneIds.size() - filteredGeneIds.size()) + ")");

        CountMatrix counts = new CountMatrix(finalCounts, filteredGeneIds, selectedSamples);
        ColData colData = new ColData(selectedSamples);
        colData.addFactor("condition", selectedConditions);

        // The design formula refers to the 'condition' factor added just above.
        DESeqDataSet dds = new DESeqDataSet(counts, colData, "~condition");

        System.out.println("\nRunning ObneLix analysis...");
        // runDESeq stores size factors, dispersions and final fits on dds, and getResults reads
        // them back, so these two calls must keep this order.
        runDESeq(dds, finalCounts, selectedSamples, filteredGeneIds);

        System.out.println("\nExtracting results...");
        DESeqResults results = getResults(dds, finalCounts, filteredGeneIds, selectedSamples);

        List<ResultRow> sortedResults = sortResultsByPadj(results, filteredGeneIds);

        printSummary(sortedResults);
        // Example: pair (WT, KO) writes KO_vs_WT_results.all.xls and
        // KO_vs_WT_results.padj01.logFC2.xls.
        String outputPrefix = cond2 + "_vs_" + cond1;
        saveResults(sortedResults, outputPrefix, outputDir);
        System.out.println("\nResults saved:");
        if (outputDir != null) {
            System.out.println("  " + new File(outputDir, outputPrefix + "_results.all.xls").getAbsolutePath());
            System.out.println("  " + new File(outputDir, outputPrefix + "_results.padj01.logFC2.xls").getAbsolutePath());
        } else {
            System.out.println("  " + outputPrefix + "_results.all.xls");
            System.out.println("  " + outputPrefix + "_results.padj01.logFC2.xls");
        }
    }

    /**
     * Stages feed each other through dds and local arrays. Size factors come first, then a
     * moment-based dispersion start and a GLM fit per gene at it. Those fits give gene-wise
     * dispersions, followed by a second fit, a parametric trend with MAP dispersions, and a last
     * fit that is stored for getResults. Every fit uses the same design matrix, size factors, a
     * two-coefficient start from createInitialBetaFromCounts and a ridge penalty of 1e-6 per
     * coefficient.
     */
    private void runDESeq(DESeqDataSet dds, int[][] counts, List<String> sampleIds, List<String> geneIds) {
        int numGenes = geneIds.size();
        int numSamples = sampleIds.size();

        System.out.println("  [1/4] Estimating size factors...");
        SizeFactorEstimator.estimateSizeFactors(dds);
        double[] sizeFactors = dds.getSizeFactors();

        System.out.println("  [2/4] Estimating dispersions...");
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
            // Mean and sample variance (divisor n-1) from a running sum and sum of squares; e.g.
            // normalized values 2, 4, 6 give mean 4 and variance (56 - 144/3)/2 = 4.
            baseMean[i] = sum / numSamples;
            baseVar[i] = (sumSq - sum * sum / numSamples) / (numSamples - 1);
        }

        dds.setBaseMeans(baseMean);
        dds.setBaseVars(baseVar);

        RealMatrix designMatrix = DesignMatrix.createSimpleDesignMatrix(dds);
        dds.setDesignMatrix(designMatrix);

        double minDisp = 1e-8;
        // Upper bound for dispersions is the larger of 10 and the sample count, e.g. 6 samples
        // give 10 and 12 samples give 12.
        double maxDisp = Math.max(10, numSamples);

        // mean of inverse size factors, used for the method-of-moments dispersion start
        double xim = 0;
        // e.g. size factors 0.5 and 2 give xim = (2 + 0.5)/2 = 1.25.
        for (double sf : sizeFactors) {
            xim += 1.0 / sf;
        }
        xim /= sizeFactors.length;

        double[] initialAlphas = new double[numGenes];
        for (int i = 0; i < numGenes; i++) {
            // Moment estimate (variance - xim*mean)/mean^2 clamped to [minDisp, maxDisp]; e.g.
            // mean 100, variance 1125 and xim 1.25 give (1125 - 125)/10000 = 0.1.
            double momentsDisp = (baseVar[i] - xim * baseMean[i]) / (baseMean[i] * baseMean[i]);
            initialAlphas[i] = Math.max(minDisp, Math.min(momentsDisp, maxDisp));
            // A zero mean makes the moment estimate NaN or infinite, and Math.max/Math.min pass
            // NaN through, so such genes fall back to 0.1.
            if (!Double.isFinite(initialAlphas[i]) || initialAlphas[i] <= 0) {
                initialAlphas[i] = 0.1;
            }
        }

        // First pass: fits at the moment-based start, used only to estimate gene-wise dispersions.
        NegativeBinomialGLM.GLMResult[] initialGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
        for (int i = 0; i < numGenes; i++) {
            int[] geneCounts = counts[i];
            // The 2 is the coefficient count, matching the two ridge penalties in lambda.
            double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
            double[] lambda = new double[]{1e-6, 1e-6};
            initialGLMs[i] = NegativeBinomialGLM.fitGLM(geneCounts, designMatrix, sizeFactors, initialAlphas[i], betaInit, lambda);

            // Progress line every 5000 genes, e.g. at genes 5000 and 10000 of 12000.
            if ((i + 1) % 5000 == 0) {
                System.out.println("    Processed " + (i + 1) + "/" + numGenes + " genes");
            }
        }

        // Reads the initial fits and writes per-gene dispersion estimates into dds, which the next
        // line reads back.
        DispersionEstimator.estimateDispersionsGeneEstWithGLM(dds, initialGLMs);
        double[] dispGeneEst = dds.getDispersionGeneEst();

        // Second pass with the same starting coefficients but the gene-wise dispersions; these
        // fits feed the MAP step.
        NegativeBinomialGLM.GLMResult[] mleGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
        for (int i = 0; i < numGenes; i++) {
            int[] geneCounts = counts[i];
            double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
            double[] lambda = new double[]{1e-6, 1e-6};
            mleGLMs[i] = NegativeBinomialGLM.fitGLM(geneCounts, designMatrix, sizeFactors, dispGeneEst[i], betaInit, lambda);
        }

        // Mean of raw counts divided by size factors, passed to the trend fit; e.g. counts 10 and
        // 40 with size factors 0.5 and 2 give (20 + 20)/2 = 20.
        double[] baseMeans = new double[numGenes];
        for (int i = 0; i < numGenes; i++) {
            double sum = 0;
            for (int j = 0; j < numSamples; j++) {
                sum += counts[i][j] / sizeFactors[j];
            }
            baseMeans[i] = sum / numSamples;
        }

        System.out.println("  [3/4] Fitting dispersion trend and MAP estimates...");
        // 'parametric' selects the trend form; minDisp is the same lower bound used for the
        // starting values.
        DispersionMAP.MAPResult mapResult = DispersionMAP.estimateDispersionsComplete(
            dds, designMatrix, mleGLMs, baseMeans, dispGeneEst, "parametric", minDisp);

        dds.setDispersionFit(mapResult.dispFit);
        dds.setDispersionMAP(mapResult.dispMAP);
        // MAP values become the working dispersions, and are also kept separately alongside the
        // fitted trend.
        dds.setDispersions(mapResult.dispMAP);

        System.out.println("  [4/4] Final GLM fitting...");
        // Third pass at the MAP dispersions; only these fits are used for the reported statistics.
        NegativeBinomialGLM.GLMResult[] finalGLMs = new NegativeBinomialGLM.GLMResult[numGenes];
        for (int i = 0; i < numGenes; i++) {
            int[] geneCounts = counts[i];
            double[] betaInit = NegativeBinomialGLM.createInitialBetaFromCounts(geneCounts, sizeFactors, 2);
            double[] lambda = new double[]{1e-6, 1e-6};
            finalGLMs[i] = NegativeBinomialGLM.fitGLM(geneCounts, designMatrix, sizeFactors, mapResult.dispMAP[i], betaInit, lambda);

            if ((i + 1) % 5000 == 0) {
                System.out.println("    Processed " + (i + 1) + "/" + numGenes + " genes");
            }
        }

        // getResults reads these fits, so runDESeq must complete before it is called.
        dds.setFinalGLMs(finalGLMs);
    }

    /**
     * The final argument 1 goes straight to DESeqResults.fromGLMResults; sortResultsByPadj reads
     * the returned arrays by the same index as geneIds.
     */
    private DESeqResults getResults(DESeqDataSet dds, int[][] counts, List<String> geneIds, List<String> sampleIds) {
        NegativeBinomialGLM.GLMResult[] finalGLMs = dds.getFinalGLMs();
        double[] sizeFactors = dds.getSizeFactors();

        return DESeqResults.fromGLMResults(geneIds, finalGLMs, counts, sizeFactors, 1);
    }

    /**
     * Copies the per-gene arrays into rows and sorts ascending by padj with NaN values last.
     * List.sort is stable, so rows with equal padj and the NaN rows keep gene order.
     */
    private List<ResultRow> sortResultsByPadj(DESeqResults results, List<String> geneIds) {
        List<ResultRow> rows = new ArrayList<>();

        for (int i = 0; i < geneIds.size(); i++) {
            ResultRow row = new ResultRow();
            row.gene = geneIds.get(i);
            row.baseMean = results.getBaseMean()[i];
            row.log2FoldChange = results.getLog2FoldChange()[i];
            row.lfcSE = results.getLfcSE()[i];
            row.stat = results.getWaldStatistic()[i];
            row.pvalue = results.getPvalue()[i];
            row.padj = results.getPadj()[i];
            rows.add(row);
        }

        rows.sort((a, b) -> {
            if (Double.isNaN(a.padj) && Double.isNaN(b.padj)) return 0;
            if (Double.isNaN(a.padj)) return 1;
            if (Double.isNaN(b.padj)) return -1;
            return Double.compare(a.padj, b.padj);
        });

        return rows;
    }

    /**
     * Uses the same test as the filtered file, so the reported count equals that file's number of
     * data rows.
     */
    private void printSummary(List<ResultRow> results) {
        int sigCount = 0;
        for (ResultRow row : results) {
            if (!Double.isNaN(row.padj) && row.padj <= padjCutoff && Math.abs(row.log2FoldChange) >= log2FCCutoff) {
                sigCount++;
            }
        }
        System.out.println("\nSummary:");
        System.out.println("  Total genes: " + results.size());
        System.out.println("  Significant genes (padj <= " + padjCutoff + " & |log2FC| >= " + log2FCCutoff + "): " + sigCount);
    }

    /**
     * Both tables share the header and row format and keep the padj order of the list; the second
     * holds only rows passing both cutoffs. Without outputDir the files go to the working
     * directory, and FileWriter replaces any existing file.
     */
    private void saveResults(List<ResultRow> results, String outputPrefix, String outputDir) throws IOException {
        File allFile = outputDir != null
            ? new File(outputDir, outputPrefix + "_results.all.xls")
            : new File(outputPrefix + "_results.all.xls");
        File filteredFile = outputDir != null
            ? new File(outputDir, outputPrefix + "_results.padj01.logFC2.xls")
            : new File(outputPrefix + "_results.padj01.logFC2.xls");

        if (outputDir != null) {
            File dir = new File(outputDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        try (PrintWriter pw = new PrintWriter(new FileWriter(allFile))) {
            pw.println("gene\tbaseMean\tlog2FoldChange\tlfcSE\tstat\tpvalue\tpadj");
            for (ResultRow row : results) {
                // Locale.ROOT keeps a dot as the decimal mark; %.15g prints 15 significant digits,
                // and NaN values print as NaN.
                pw.printf(Locale.ROOT, "%s\t%.15g\t%.15g\t%.15g\t%.15g\t%.15g\t%.15g\n",
                    row.gene, row.baseMean, row.log2FoldChange, row.lfcSE,
                    row.stat, row.pvalue, row.padj);
            }
        }

        try (PrintWriter pw = new PrintWriter(new FileWriter(filteredFile))) {
            pw.println("gene\tbaseMean\tlog2FoldChange\tlfcSE\tstat\tpvalue\tpadj");
            for (ResultRow row : results) {
                if (!Double.isNaN(row.padj) && row.padj <= padjCutoff && Math.abs(row.log2FoldChange) >= log2FCCutoff) {
                    pw.printf(Locale.ROOT, "%s\t%.15g\t%.15g\t%.15g\t%.15g\t%.15g\t%.15g\n",
                        row.gene, row.baseMean, row.log2FoldChange, row.lfcSE,
                        row.stat, row.pvalue, row.padj);
                }
            }
        }
    }

    /**
     * Looks at the first line only. Tabs win only when strictly more numerous, so a tie (including
     * neither being present) or an empty file yields a comma.
     */
    private String autoDetectSeparator(String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String firstLine = br.readLine();
            if (firstLine == null) return ",";

            // Occurrences counted as the length lost by removing the character; e.g. 'gene,s1,s2'
            // has 2 commas and 0 tabs.
            int commas = firstLine.length() - firstLine.replace(",", "").length();
            int tabs = firstLine.length() - firstLine.replace("\t", "").length();

            String detected = (tabs > commas) ? "\t" : ",";
            System.out.println("Auto-detected separator: " + (detected.equals("\t") ? "TAB" : "COMMA"));
            return detected;
        }
    }

    /**
     * The first header field is skipped as the gene column label. Each data row needs at least as
     * many fields after the gene id as there are sample ids, and extra fields are ignored. Values
     * are parsed as doubles and rounded up, e.g. 12.2 becomes 13 and 7.0 stays 7. Blank lines are
     * skipped.
     */
    private CountMatrixData readCountMatrix(String filename, String separator) throws IOException {
        CountMatrixData data = new CountMatrixData();

        if (separator.equals("auto")) {
            separator = autoDetectSeparator(filename);
        }

        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String headerLine = br.readLine();
            if (headerLine == null) throw new IOException("Empty count matrix file");
            String[] headers = headerLine.split(separator);

            for (int i = 1; i < headers.length; i++) {
                data.sampleIds.add(headers[i].trim());
            }

            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                // String.split treats the separator as a regular expression and drops trailing
                // empty fields, so a row ending in empty cells comes back shorter.
                String[] parts = line.split(separator);
                data.geneIds.add(parts[0].trim());

                int[] counts = new int[data.sampleIds.size()];
                for (int i = 0; i < data.sampleIds.size(); i++) {
                    counts[i] = (int) Math.ceil(Double.parseDouble(parts[i + 1].trim()));
                }
                data.countsList.add(counts);
            }
        }

        // Converted after reading so that counts[i] lines up with geneIds.get(i).
        data.counts = data.countsList.toArray(new int[0][]);
        return data;
    }

    /**
     * Reads tab-separated lines of sample id, type and condition. Lines with fewer than three
     * fields are skipped, and a repeated sample id replaces the earlier entry. A header line is
     * stored like any other row.
     */
    private Map<String, SampleMetadata> readSampleInfo(String filename) throws IOException {
        Map<String, SampleMetadata> metadata = new LinkedHashMap<>();

        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                String[] parts = line.split("\t");
                if (parts.length >= 3) {
                    SampleMetadata meta = new SampleMetadata();
                    meta.sampleId = parts[0].trim();
                    meta.type = parts[1].trim();
                    meta.condition = parts[2].trim();
                    metadata.put(meta.sampleId, meta);
                }
            }
        }

        return metadata;
    }

    /**
     * Each tab-separated line with at least two fields becomes one pair, in file order; extra
     * fields are ignored and shorter lines skipped.
     */
    private List<ComparisonPair> readCompInfo(String filename) throws IOException {
        List<ComparisonPair> comparisons = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                String[] parts = line.split("\t");
                if (parts.length >= 2) {
                    ComparisonPair pair = new ComparisonPair();
                    pair.condition1 = parts[0].trim();
                    pair.condition2 = parts[1].trim();
                    comparisons.add(pair);
                }
            }
        }

        return comparisons;
    }

    /**
     * countsList collects rows while reading; counts holds the same rows as an array once
     * readCountMatrix finishes, and is null before that.
     */
    private static class CountMatrixData {
        List<String> geneIds = new ArrayList<>();
        List<String> sampleIds = new ArrayList<>();
        List<int[]> countsList = new ArrayList<>();
        int[][] counts;
    }

    private static class SampleMetadata {
        String sampleId;
        String type;
        String condition;
    }

    private static class ComparisonPair {
        String condition1;
        String condition2;
    }

    /**
     * One output line per gene; fields follow the header column order written by saveResults.
     */
    private static class ResultRow {
        String gene;
        double baseMean;
        double log2FoldChange;
        double lfcSE;
        double stat;
        double pvalue;
        double padj;
    }
}
