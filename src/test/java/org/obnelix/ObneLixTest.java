/*
 * Tests a differential-expression pipeline from start to end on one fixed synthetic count matrix.
 * counts builds 68 genes from a seeded Random. Each test sends them to the command line in a child
 * JVM, to the GUI API through a callback, or straight to DESeqAnalysis.runComparison. It then
 * reads the tab-separated result files back with table and row. Two smaller tests check the
 * negative binomial log-likelihood against a probability worked out by hand, and check that the
 * parametric dispersion fit throws on data with a negative asymptote.
 */
package org.obnelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obnelix.analysis.DispersionFit;
import org.obnelix.gui.api.DiffAnalysisAPI;
import org.obnelix.gui.models.AnalysisResult;
import org.obnelix.gui.models.ComparisonPair;
import org.obnelix.gui.models.CountMatrixData;
import org.obnelix.gui.models.SampleGroup;

class ObneLixTest {

    /**
     * JUnit gives each test its own folder here, and runCommandLine makes it the child process's
     * working directory, so result files land here and do not mix between tests.
     */
    @TempDir
    Path dir;

    /**
     * Column order of every count row: three controls, then three treatment samples. The
     * sample.info text and the GUI tests' grouping by leading "c" both rely on this order.
     */
    private static final List<String> SAMPLES = List.of("c1", "c2", "c3", "t1", "t2", "t3");

    /**
     * 60 genes with +-15% noise; up is 8x higher in treatment, down 8x lower, mild 2.8x higher
     * (log2FC about 1.5); the five low genes have row sums of at most 30.
     */
    private static int[][] counts(List<String> genes) {
        // The fixed seed makes the 60 background rows the same on every run, so bounds such as
        // g3's value above 0.05 are repeatable.
        Random rnd = new Random(7);
        List<int[]> rows = new ArrayList<>();
        for (int g = 0; g < 60; g++) {
            // base lies in 50..499, and each sample scales it by a factor in [0.85, 1.15). For
            // example, base 200 gives counts from 170 to 229 after the cast truncates.
            int base = 50 + rnd.nextInt(450);
            int[] row = new int[6];
            for (int s = 0; s < 6; s++) {
                row[s] = (int) (base * (0.85 + 0.3 * rnd.nextDouble()));
            }
            genes.add("g" + g);
            rows.add(row);
        }
        genes.addAll(List.of("up", "down", "mild"));
        // Means 305/3 = 101.7 against 2430/3 = 810, a ratio of 7.97, so log2 is about 2.99. That
        // fits the 3.0 ± 0.3 check.
        rows.add(new int[]{100, 110, 95, 800, 850, 780});
        // Means 1210/3 = 403.3 against 155/3 = 51.7, a ratio of about 7.8, so log2 is about -2.96.
        // That is below the -2.5 bound.
        rows.add(new int[]{400, 420, 390, 50, 45, 60});
        // Means 600/3 = 200 against 1690/3 = 563.3, a ratio of 2.82, so log2 is about 1.49. That
        // is under the GUI test's cut-off of 2.0.
        rows.add(new int[]{200, 210, 190, 560, 590, 540});
        for (int i = 0; i < 5; i++) {
            genes.add("low" + i);
            // Each low row sums to 5+4+6+3+5+4 = 27, which is below the 30 passed to
            // setThresholds.
            rows.add(new int[]{5, 4, 6, 3, 5, 4});
        }
        // Row i belongs to genes.get(i) only because both lists grow in step. The callers
        // therefore pass an empty list.
        return rows.toArray(new int[0][]);
    }

    private static List<String[]> table(File f) throws Exception {
        // skip(1) drops the header line, so index 0 of each split line is the gene id.
        return Files.readAllLines(f.toPath()).stream().skip(1).map(l -> l.split("\t")).toList();
    }

    private static String[] row(List<String[]> rows, String gene) {
        // Returns null for an absent gene, so the callers' indexing then fails with a
        // NullPointerException instead of a wrong value.
        return rows.stream().filter(r -> r[0].equals(gene)).findFirst().orElse(null);
    }

    /**
     * Writes counts.csv, sample.info and comp.info (ctrl against trt) and runs the command line on
     * them with the given JVM options. It writes into its working directory, so it runs as its own
     * process.
     */
    private void runCommandLine(List<String> genes, int[][] c, String... jvmOptions) throws Exception {
        // Header "gene_id,c1,...,t3", then one line per gene with its six counts separated by
        // commas.
        StringBuilder sb = new StringBuilder("gene_id," + String.join(",", SAMPLES) + "\n");
        for (int i = 0; i < genes.size(); i++) {
            sb.append(genes.get(i));
            for (int v : c[i]) sb.append(',').append(v);
            sb.append('\n');
        }
        Files.writeString(dir.resolve("counts.csv"), sb);
        Files.writeString(dir.resolve("sample.info"),
            "c1\tx\tctrl\nc2\tx\tctrl\nc3\tx\tctrl\nt1\tx\ttrt\nt2\tx\ttrt\nt3\tx\ttrt\n");
        Files.writeString(dir.resolve("comp.info"), "ctrl\ttrt\n");
        // The child uses the same java executable and class path as the test JVM. jvmOptions come
        // before -cp, so they act as JVM flags such as system properties.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), DiffAnalysis.class.getName(),
            "counts.csv", "sample.info", "comp.info"));
        // Merging stderr into log.txt puts all of the child's output in the assertion message
        // below.
        Process p = new ProcessBuilder(command)
            .directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("log.txt").toFile()).start();
        // Arguments are evaluated left to right, so log.txt is read only after waitFor has
        // returned the exit code.
        assertEquals(0, p.waitFor(), Files.readString(dir.resolve("log.txt")));
    }

    @Test
    void commandLineNamesAndSignsTreatmentVsControl() throws Exception {
        List<String> genes = new ArrayList<>();
        runCommandLine(genes, counts(genes));

        // These checks read column 2 as the log2 fold change and column 6 as the significance
        // value.
        List<String[]> all = table(dir.resolve("trt_vs_ctrl_results.all.xls").toFile());
        String[] up = row(all, "up");
        assertEquals(3.0, Double.parseDouble(up[2]), 0.3);
        assertTrue(Double.parseDouble(up[6]) < 1e-6);
        assertTrue(Double.parseDouble(row(all, "down")[2]) < -2.5);
        // Unchanged genes are not significant.
        assertTrue(Double.parseDouble(row(all, "g3")[6]) > 0.05);

        List<String[]> sig = table(dir.resolve("trt_vs_ctrl_results.padj01.logFC2.xls").toFile());
        // Sorting makes the check independent of row order. Exactly these three names must appear,
        // so no background or low gene may pass.
        assertEquals(List.of("down", "mild", "up"), sig.stream().map(r -> r[0]).sorted().toList());
    }

    @Test
    void guiApiAppliesItsThresholdsAndCountsAllGenes() throws Exception {
        List<String> genes = new ArrayList<>();
        int[][] c = counts(genes);
        SampleGroup ctrl = new SampleGroup("ctrl");
        SampleGroup trt = new SampleGroup("trt");
        SAMPLES.forEach(s -> (s.startsWith("c") ? ctrl : trt).addSample(s));
        List<AnalysisResult> delivered = new ArrayList<>();
        // Only onComplete keeps anything. delivered.get(0) below needs that call to have happened
        // before runAnalysis returns.
        DiffAnalysisAPI api = new DiffAnalysisAPI(new DiffAnalysisAPI.ProgressCallback() {
            public void onProgress(int percentage, String message) { }
            public void onLog(String message) { }
            public void onComplete(List<AnalysisResult> results) { delivered.addAll(results); }
            public void onError(Exception e) { }
        });
        api.setThresholds(30, 0.05, 2.0);
        api.runAnalysis(new CountMatrixData("counts.csv", genes, new ArrayList<>(SAMPLES), c),
            Arrays.asList(ctrl, trt), List.of(new ComparisonPair("ctrl", "trt")), dir.toFile(), true);

        AnalysisResult r = delivered.get(0);
        assertEquals("trt_vs_ctrl", r.getComparisonName());
        // The five low genes fall under the row-sum filter; the 2.8x gene under the log2FC cut-off.
        assertEquals(63, r.getTotalGenes());
        assertEquals(63, table(r.getAllResultsFile()).size());
        assertEquals(2, r.getSignificantGenes());
        assertEquals(1, r.getUpregulatedGenes());
        assertEquals(1, r.getDownregulatedGenes());
        // 2 significant genes out of the 63 left after filtering is 3.17%.
        assertTrue(r.getSummary().contains("Significant genes: 2 (3.17%)"), r.getSummary());
    }

    @Test
    void resultFilesKeepTheDecimalPointUnderACommaLocale() throws Exception {
        List<String> genes = new ArrayList<>();
        int[][] c = counts(genes);
        // A German default locale writes a decimal comma. Double.parseDouble rejects "2,99", so a
        // successful parse shows a decimal point.
        runCommandLine(genes, c, "-Duser.language=de", "-Duser.country=DE");
        assertEquals(3.0, Double.parseDouble(row(table(dir.resolve("trt_vs_ctrl_results.all.xls").toFile()), "up")[2]), 0.3);

        // setDefault changes the whole JVM, hence the restore in finally.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // Treatment columns 3..5 come first and control columns 0..2 second, matching the
            // trt_vs_ctrl name. Output files get the "de" prefix inside dir.
            DESeqAnalysis.runComparison(genes, c, new ArrayList<>(SAMPLES), new int[]{3, 4, 5}, new int[]{0, 1, 2},
                "trt_vs_ctrl", dir.resolve("de").toString());
        } finally {
            Locale.setDefault(old);
        }
        for (String f : List.of("de_results.csv", "de_dispersions.csv", "de_size_factors.csv")) {
            List<String> lines = Files.readAllLines(dir.resolve(f));
            for (String line : lines) {
                // A decimal comma inside a CSV number would split it into extra fields, so every
                // line must have as many fields as the header.
                assertEquals(lines.get(0).split(",").length, line.split(",").length, f + ": " + line);
            }
        }
    }

    @Test
    void negativeBinomialLogLikelihoodMatchesThePmf() {
        // y = 1, mu = 2, size 1: P = (1/3) * (2/3) = 2/9.
        assertEquals(Math.log(2.0 / 9), org.obnelix.math.NegativeBinomial.logLikelihood(1, 2.0, 1.0), 1e-12);
    }

    @Test
    void guiApiForwardsTheAnalysisLog() throws Exception {
        List<String> genes = new ArrayList<>();
        int[][] c = counts(genes);
        SampleGroup ctrl = new SampleGroup("ctrl");
        SampleGroup trt = new SampleGroup("trt");
        SAMPLES.forEach(s -> (s.startsWith("c") ? ctrl : trt).addSample(s));
        StringBuilder log = new StringBuilder();
        // Only onLog collects anything, and setThresholds is not called, so the API's own defaults
        // apply.
        new DiffAnalysisAPI(new DiffAnalysisAPI.ProgressCallback() {
            public void onProgress(int percentage, String message) { }
            public void onLog(String message) { log.append(message); }
            public void onComplete(List<AnalysisResult> results) { }
            public void onError(Exception e) { }
        }).runAnalysis(new CountMatrixData("counts.csv", genes, new ArrayList<>(SAMPLES), c),
            Arrays.asList(ctrl, trt), List.of(new ComparisonPair("ctrl", "trt")), dir.toFile(), true);
        assertTrue(log.toString().contains("All comparisons completed!"), log.toString());
    }

    @Test
    void parametricFitFailsWhenTheFirstStepGivesANegativeAsymptote() {
        // Dispersions 2/mean - 0.01 lie on a curve with a negative asymptotic dispersion.
        double[] means = new double[20];
        // At i = 0 the mean is 5 and the dispersion 0.39; at i = 19 the mean is 100 and the
        // dispersion 0.01. As the mean grows, the curve tends to -0.01.
        double[] disps = new double[20];
        for (int i = 0; i < 20; i++) {
            means[i] = 5 + 5 * i;
            disps[i] = 2 / means[i] - 0.01;
        }
        assertThrows(RuntimeException.class, () -> DispersionFit.fitParametric(means, disps, 1e-8));
    }
}
