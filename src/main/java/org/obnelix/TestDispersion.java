/*
 * Runs the dispersion stage of the pipeline end to end on the realistic test files and checks it
 * against reference values exported from R. main loads counts through TestObneLix.readCountData
 * and conditions through readColData, then builds a DESeqDataSet with design ~condition. It runs
 * size factors, group-average means from SimpleGLM and gene-wise dispersions from
 * DispersionEstimator in that order, and reads the dispersions back from the dataset. It writes
 * them to CSV and compares the first ten genes with the dispGeneEst column that loadRDispersions
 * reads, a helper that TestDispersionDebug also reuses.
 */
package org.obnelix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.obnelix.analysis.DispersionEstimator;
import org.obnelix.analysis.SimpleGLM;
import org.obnelix.analysis.SizeFactorEstimator;
import org.obnelix.data.ColData;
import org.obnelix.data.CountMatrix;
import org.obnelix.data.DESeqDataSet;

/**
 * Test program for dispersion estimation
 */
public class TestDispersion {

    public static void main(String[] args) throws IOException {
        System.out.println("========== ObneLix Dispersion Estimation Test ==========\n");

        // Step 1: Load count data
        System.out.println("Reading count data from test_data/counts_realistic.csv...");
        Map<String, Object> countData = TestObneLix.readCountData("test_data/counts_realistic.csv");
        // The map returned by readCountData holds untyped values under the keys "counts",
        // "geneNames" and "sampleNames", so these casts depend on that method's key names and
        // value types; renaming a key there makes get return null here.
        int[][] counts = (int[][]) countData.get("counts");
        List<String> geneNames = (List<String>) countData.get("geneNames");
        List<String> sampleNames = (List<String>) countData.get("sampleNames");

        System.out.println("Count matrix: " + geneNames.size() + " genes x " + sampleNames.size() + " samples");

        // Step 2: Read column data
        System.out.println("Reading column data from test_data/coldata_realistic.csv...");
        // sampleNames comes from the count header, so condition i is paired with the i-th count
        // column purely by row order in the coldata file; the sample column of that file is never
        // matched against the names.
        ColData colData = readColData("test_data/coldata_realistic.csv", sampleNames);

        // Step 3: Create DESeqDataSet
        System.out.println("\nCreating DESeqDataSet...");
        CountMatrix countMatrix = new CountMatrix(counts, geneNames, sampleNames);
        // "~condition" refers to the factor name registered by readColData, so the two strings
        // have to stay in step.
        DESeqDataSet dds = new DESeqDataSet(countMatrix, colData, "~condition");

        // Step 4: Estimate size factors (STEP 1)
        System.out.println("\n========== STEP 1: Size Factor Estimation ==========");
        SizeFactorEstimator.estimateSizeFactors(dds);

        double[] sizeFactors = dds.getSizeFactors();
        System.out.println("Size factors computed for " + sizeFactors.length + " samples");

        // Step 5: Estimate initial mean expression (STEP 2) - using simplified method
        System.out.println("\n========== STEP 2: Initial Mean Estimation ==========");

        // Use simplified approach: estimate means using group averages
        double[][] muMatrix = SimpleGLM.estimateMeansGrouped(dds);
        System.out.println("Initial means estimated (using group averages)");

        System.out.println("\nMean estimates for first gene:");
        // Output is capped at eight samples: with 6 samples all six print, with 20 only the first
        // eight do.
        for (int j = 0; j < Math.min(8, sampleNames.size()); j++) {
            System.out.printf("  %s: %.2f\n", sampleNames.get(j), muMatrix[0][j]);
        }

        // Step 6: Estimate gene-wise dispersions (STEP 3)
        System.out.println("\n========== STEP 3: Gene-wise Dispersion Estimation ==========");

        System.out.println("Estimating dispersions for " + geneNames.size() + " genes...");
        // The wall-clock timing brackets only the gene-wise dispersion call, not loading or mean
        // estimation.
        long startTime = System.currentTimeMillis();

        DispersionEstimator.estimateDispersionsGeneEst(dds, muMatrix);

        long endTime = System.currentTimeMillis();
        // The estimator's results are read back from the dataset after the call and are indexed
        // like geneNames.
        double[] dispGeneEst = dds.getDispersionGeneEst();

        System.out.println("Dispersion estimation complete in " + (endTime - startTime) + " ms");

        System.out.println("\nGene-wise dispersions (first 10 genes):");
        System.out.println(String.format("%-10s %15s", "Gene", "Dispersion"));
        System.out.println("----------------------------------------");
        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            System.out.println(String.format("%-10s %15.6f", geneNames.get(i), dispGeneEst[i]));
        }

        // Save dispersions
        saveDispersions(dispGeneEst, geneNames, "test_data/java_dispersions_geneest.csv");

        // Step 7: Compare with R results
        System.out.println("\n========== STEP 4: Comparison with R ==========");

        // The reference values are found by column name rather than position, so the R export may
        // put dispGeneEst in any column.
        double[] rDispGeneEst = loadRDispersions("test_data/r_dispersions_realistic.csv", "dispGeneEst");

        System.out.println("\nComparison (first 10 genes):");
        System.out.println(String.format("%-10s %15s %15s %15s", "Gene", "Java", "R", "Diff"));
        System.out.println("------------------------------------------------------------");

        double sumDiff = 0.0;
        double maxDiff = 0.0;
        int numCompared = 0;

        for (int i = 0; i < Math.min(10, geneNames.size()); i++) {
            // Genes beyond the length of the reference file are skipped and not counted, so the
            // average below covers only the rows actually compared.
            if (i < rDispGeneEst.length) {
                double diff = Math.abs(dispGeneEst[i] - rDispGeneEst[i]);
                sumDiff += diff;
                maxDiff = Math.max(maxDiff, diff);
                numCompared++;

                System.out.println(String.format("%-10s %15.6f %15.6f %15.2e",
                    geneNames.get(i), dispGeneEst[i], rDispGeneEst[i], diff));
            }
        }

        // This check avoids dividing by zero when nothing was compared. For example, differences
        // of 0.01 and 0.03 print an average of 2.00e-02 and a maximum of 3.00e-02.
        if (numCompared > 0) {
            System.out.println("\nSummary:");
            System.out.println("  Average difference: " + String.format("%.2e", sumDiff / numCompared));
            System.out.println("  Maximum difference: " + String.format("%.2e", maxDiff));
        }

        System.out.println("\n========== Test Complete ==========");
    }

    /**
     * Read column data from CSV file
     */
    private static ColData readColData(String filename, List<String> sampleNames) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        // The header line is discarded; every later line needs at least two comma-separated
        // fields, with the condition in the second.
        reader.readLine();

        List<String> conditions = new ArrayList<>();
        String line;

        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(",");
            conditions.add(parts[1].trim());
        }

        reader.close();

        // conditions holds one entry per data row and is paired with sampleNames from the count
        // file by position.
        ColData colData = new ColData(sampleNames);
        colData.addFactor("condition", conditions);

        return colData;
    }

    /**
     * Save dispersions to CSV
     */
    private static void saveDispersions(double[] dispersions, List<String> geneNames, String filename)
            throws IOException {
        PrintWriter writer = new PrintWriter(new FileWriter(filename));

        writer.println("gene,dispersion");
        for (int i = 0; i < geneNames.size(); i++) {
            // Locale.ROOT forces a dot as the decimal separator, so a locale with a comma decimal
            // mark cannot split one number across two CSV fields.
            writer.printf(Locale.ROOT, "%s,%.10f\n", geneNames.get(i), dispersions[i]);
        }

        writer.close();
        System.out.println("Dispersions saved to " + filename);
    }

    /**
     * Package-private so TestDispersionDebug can reuse it; returns one named CSV column as
     * doubles, in file order.
     */
    static double[] loadRDispersions(String filename, String columnName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));

        // Read header to find column index
        String header = reader.readLine();
        String[] columns = header.split(",");
        int colIndex = -1;

        for (int i = 0; i < columns.length; i++) {
            // Quotes are stripped before matching, so a quoted header cell such as "dispGeneEst"
            // still matches.
            if (columns[i].replace("\"", "").trim().equals(columnName)) {
                colIndex = i;
                break;
            }
        }

        // A missing column closes the reader and raises an IOException that names the column.
        if (colIndex == -1) {
            reader.close();
            throw new IOException("Column " + columnName + " not found");
        }

        // Read data
        List<Double> values = new ArrayList<>();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Each cell is unquoted, trimmed and parsed; a non-numeric cell such as NA makes
                // parseDouble throw NumberFormatException. Splitting on plain commas means no cell
                // may contain a quoted comma.
                values.add(Double.parseDouble(parts[colIndex].replace("\"", "").trim()));
            }
        } finally {
            reader.close();
        }

        double[] result = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }

        return result;
    }
}
