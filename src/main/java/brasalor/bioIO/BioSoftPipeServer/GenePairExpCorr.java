/*
 * Computes Pearson correlations between rows (genes) of a tab-delimited expression matrix and
 * writes tab-separated lines of gene, gene and coefficient. process() runs in one of two modes,
 * chosen by whether inGenePair is null. With no pair file, every ordered pair of distinct genes is
 * scored and only strong correlations are kept. With a pair file, each listed pair is scored and
 * kept whatever its strength. main() maps command-line options onto the three file setters, which
 * must all be set before process() is called.
 */
package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioDoer.GarteRoToolkit.Dist.DistanceAdvanced;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import sybeLia.ArgsParser;
import sybeLia.DataStructure.DataFrame.Double.DataFrameReader;
import sybeLia.DataStructure.DataFrame.Double.SimpleDataframe;
import sybeLia.DevTools;
import sybeLia.FileReader.BioFileReader;

public class GenePairExpCorr {

    private File inExpMat;
    private File inGenePair;
    private File outTab;

    public File getInExpMat() {
        return inExpMat;
    }

    public void setInExpMat(File inExpMat) {
        this.inExpMat = inExpMat;
    }

    public File getInGenePair() {
        return inGenePair;
    }

    public void setInGenePair(File inGenePair) {
        this.inGenePair = inGenePair;
    }

    public File getOutTab() {
        return outTab;
    }

    public void setOutTab(File outTab) {
        this.outTab = outTab;
    }

    /**
     * Cut-off on the absolute coefficient, applied only in the all-pairs mode; no setter is shown,
     * so it stays at 0.85.
     */
    private double minAbsCorrForGlobalCal = 0.85;
    BufferedWriter bw;

    public void process() throws IOException, Exception {

        // The writer is opened before the matrix is loaded, so a failed load still leaves an empty
        // output file; the outer finally closes it on every path.
        bw = new BufferedWriter(new FileWriter(outTab));
        try {

        // Row names become the gene IDs used by getRow, and column names are read as a header so
        // they are not parsed as values.
        SimpleDataframe expMat = new DataFrameReader().setInFileTable(inExpMat)
                .setIsRowNames(true)
                .setIsColNames(true)
                .loadFromFile();
        // no gene pairs given: correlate every gene pair, keeping only strong correlations
        if (inGenePair == null) {
            DevTools.recordLog("No Gene Pair Info Found. Calculate Corr for All Gene Pairs.");
            // count is tested before it is incremented, so the first "100 processed." line is
            // logged when the 100th outer gene starts, after 99 have finished.
            int count = 1;
            String[] allGeneNames = expMat.getRowNames();
            for (String gene_1 : allGeneNames) {
                if (count % 100 == 0) {
                    DevTools.recordLog(count + " processed.");
                }
                count++;
                // Both loops run over the same name list, so each unordered pair is tested twice,
                // once as (A,B) and once as (B,A), and can appear in both orders.
                for (String gene_2 : allGeneNames) {
                    if (gene_1.equals(gene_2)) {

                        continue;
                    }
                    double[] geneExp_1 = expMat.getRow(gene_1);
                    double[] geneExp_2 = expMat.getRow(gene_2);
                    if (geneExp_1 == null) {
                        System.err.println("Gene [" + gene_1 + "] does not exist in exp matrix");
                        continue;
                    }
                    if (geneExp_2 == null) {
                        System.err.println("Gene [" + gene_2 + "] does not exist in exp matrix");
                        continue;
                    }
                    double pearsonCorr = DistanceAdvanced.getPearsonCorrelationCoefficient(geneExp_1, geneExp_2);
                    // A NaN coefficient, for example when one row has the same value in every
                    // sample, is dropped without a message.
                    if (Double.isNaN(pearsonCorr)) {
                        continue;
                    }
                    // A coefficient of -0.90 passes because its absolute value is at least 0.85;
                    // 0.84 and -0.84 are skipped.
                    if (Math.abs(pearsonCorr) < this.minAbsCorrForGlobalCal) {
                        continue;
                    }

                    bw.write(gene_1 + "\t" + gene_2 + "\t" + pearsonCorr);
                    bw.newLine();
                }
            }

            bw.close();

        } else {
            BioFileReader bio = new BioFileReader(inGenePair);
            try {
            String inLine;
            while ((inLine = bio.readLine()) != null) {
                // Only the first two tab-separated columns are used and any extra ones are
                // ignored; a line with no tab makes info[1] throw ArrayIndexOutOfBoundsException
                // and stops the run.
                String[] info = inLine.split("\t");
                String gene_1 = info[0];
                String gene_2 = info[1];
                double[] geneExp_1 = expMat.getRow(gene_1);
                double[] geneExp_2 = expMat.getRow(gene_2);
                if (geneExp_1 == null) {
                    System.err.println("Gene [" + gene_1 + "] does not exist in exp matrix");
                    continue;
                }
                if (geneExp_2 == null) {
                    System.err.println("Gene [" + gene_2 + "] does not exist in exp matrix");
                    continue;
                }
                double pearsonCorr = DistanceAdvanced.getPearsonCorrelationCoefficient(geneExp_1, geneExp_2);
                if (Double.isNaN(pearsonCorr)) {
                    continue;
                }
                // No strength cut-off applies here, so every listed pair found in the matrix with
                // a non-NaN coefficient is written.
                bw.write(gene_1 + "\t" + gene_2 + "\t" + pearsonCorr);
                bw.newLine();

            }
            } finally {
                bio.close();
            }
        }
        } finally {
            bw.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ArgsParser ap = new ArgsParser();

        ap.addArgs("--inExpMat", "set input gene expression pattern");
        // An empty default makes --genePair optional; the empty value is turned into a null file
        // below, which selects the all-pairs mode.
        ap.addArgs("--genePair", "set gene pairs for pearson corr calculation", "");
        ap.addArgs("--outTab", "set output tab-delimited file");

        // These defaults are set before parsing, so they apply only when the user omits --inExpMat
        // or --outTab.
        ap.setValue("--inExpMat", "E:\\Tmp\\11111111\\helloworld2\\gene.filtered.TPM.xls");
        ap.setValue("--outTab", "E:\\Tmp\\11111111\\helloworld2\\pearson.corr.tab.xls");

        if (ap.parseArgs(args)) {
            File inExpMat = new File(ap.getValue("--inExpMat"));
            File inGenePair = null;
            if (!ap.getValue("--genePair").isEmpty()) {
                inGenePair = new File(ap.getValue("--genePair"));
            }
            File outTab = new File(ap.getValue("--outTab"));
            GenePairExpCorr gpec = new GenePairExpCorr();
            gpec.setInExpMat(inExpMat);
            gpec.setInGenePair(inGenePair);
            gpec.setOutTab(outTab);
            gpec.process();
        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }
    }
}
