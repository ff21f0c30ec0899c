/*
 * Runs the gene structure command line through picocli against a small GFF3 file and a self-hit
 * table in BLAST tabular layout, and checks the reports and ranking table it writes. writeInputs
 * rebuilds both files before each test from the gene and hit helpers. The analyzer test compares
 * the values GeneAnnotationAnalyzer computes with those GenePostProcessor reads back from the
 * analyzer's quality table. It then uses GenePostProcessor's own ranking as the expected output of
 * --full-scoring.
 */
package com.example.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cli.model.GenePairStat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

class ApplicationTest {

    @TempDir
    Path dir;
    private Path gff;
    private Path diamond;

    /**
     * Writes a gene, its one mRNA id.t1 and a CDS line per coordinate pair on the + strand; gene
     * and mRNA span the first CDS start to the last CDS end, so the pairs must be in order.
     */
    private static String gene(String chr, String id, long[][] cds) {
        StringBuilder sb = new StringBuilder();
        long start = cds[0][0], end = cds[cds.length - 1][1];
        sb.append(String.join("\t", chr, "t", "gene", "" + start, "" + end, ".", "+", ".", "ID=" + id)).append('\n');
        sb.append(String.join("\t", chr, "t", "mRNA", "" + start, "" + end, ".", "+", ".", "ID=" + id + ".t1;Parent=" + id)).append('\n');
        for (long[] c : cds) {
            sb.append(String.join("\t", chr, "t", "CDS", "" + c[0], "" + c[1], ".", "+", "0", "Parent=" + id + ".t1")).append('\n');
        }
        return sb.toString();
    }

    /**
     * One hit in the 12 tabular columns between two .t1 transcripts; every hit carries the same
     * figures, so only the gene structures set the scores apart.
     */
    private static String hit(String q, String s) {
        return q + ".t1\t" + s + ".t1\t80.0\t230\t40\t1\t1\t230\t1\t230\t1e-100\t400\n";
    }

    /** gA and gB share a three-CDS structure (300, 201, 201 bp); gC has two CDS of 300 and 400 bp. */
    @BeforeEach
    void writeInputs() throws Exception {
        gff = dir.resolve("genes.gff3");
        Files.writeString(gff, "##gff-version 3\n"
            + gene("chr1", "gA", new long[][]{{1, 300}, {401, 601}, {701, 901}})
            + gene("chr2", "gB", new long[][]{{1001, 1300}, {1401, 1601}, {1701, 1901}})
            + gene("chr3", "gC", new long[][]{{1, 300}, {401, 800}}));
        diamond = dir.resolve("self.diamond");
        // Besides its self-hit, gA hits gB and gC, while gB and gC each hit only gA.
        Files.writeString(diamond, hit("gA", "gA") + hit("gA", "gB") + hit("gA", "gC") + hit("gB", "gA") + hit("gC", "gA"));
    }

    private static int run(String... args) {
        // execute returns the exit code instead of exiting the JVM, so 0 means success.
        return new CommandLine(new Application()).execute(args);
    }

    @Test
    void basicAndCompareModes() throws Exception {
        Path basic = dir.resolve("basic.txt");
        // Without a mode flag the command writes a basic report counting the three genes.
        assertEquals(0, run(gff.toString(), "-o", basic.toString()));
        assertTrue(Files.readString(basic).contains("Total genes found: 3"));

        Path pairs = dir.resolve("pairs.tsv");
        Files.writeString(pairs, "p1\tgA\tgB\np2\tgA\tgC\n");
        Path report = dir.resolve("compare.txt");
        assertEquals(0, run(gff.toString(), "--compare-mode", "--pairs", pairs.toString(), "-o", report.toString()));
        String text = Files.readString(report);
        // gA and gB have the same CDS lengths, 300, 201 and 201 bp, giving 100%; each location
        // runs from the first CDS start to the last CDS end, e.g. chr1:1-901.
        assertTrue(text.contains("Pair ID: p1\nGenes: gA (chr1:1-901) vs gB (chr2:1001-1901)\nOverall Similarity: 100.00%"), text);
        assertTrue(text.contains("Valid pairs analyzed: 2"), text);
        // Pair p2 compares gA's three CDS with gC's two.
        assertTrue(text.contains("CDS count differs (3 vs 2)"), text);
    }

    @Test
    void analyzerTableIsReadColumnForColumnAndRankedByFullScoring() throws Exception {
        GeneAnnotationAnalyzer.AnalysisConfig config = new GeneAnnotationAnalyzer.AnalysisConfig();
        config.gffFilePath = gff.toString();
        config.diamondFilePath = diamond.toString();
        config.outputDirectory = dir.toString();
        config.outputPrefix = "run";
        config.verboseLogging = false;
        GeneAnnotationAnalyzer analyzer = new GeneAnnotationAnalyzer(config);
        analyzer.runCompleteAnalysis();

        GeneAnnotationAnalyzer.SimilarityResult written = analyzer.getAnalysisResults().stream()
            .filter(r -> r.queryGene.equals("gC.t1")).findFirst().orElseThrow();
        GenePairStat read = new GenePostProcessor()
            .processQualityDistributionFile(dir.resolve("run_quality_distribution.tab").toString()).stream()
            .flatMap(g -> g.getSupportingPairs().stream())
            .filter(p -> p.getQueryGene().equals("gC.t1")).findFirst().orElseThrow();
        // Each similarity the analyzer holds for gC.t1 must be read back from its table into the
        // matching field, within 1e-3.
        assertEquals(written.codonPhaseSimilarity, read.getCodonPhaseScore(), 1e-3);
        assertEquals(written.cdsCountSimilarity, read.getCdsCountSimilarity(), 1e-3);
        assertEquals(written.totalLengthSimilarity, read.getTotalLengthSimilarity(), 1e-3);
        assertEquals(written.editDistanceSimilarity, read.getEditDistanceSimilarity(), 1e-3);

        // --full-scoring ranks the genes as the scorer does from the analyzer's table (computed DTW column).
        GenePostProcessor scorer = new GenePostProcessor();
        // The scorer's own ranking of the same table becomes the expected file for the command
        // below.
        scorer.writeGeneQualityResults(scorer.processQualityDistributionFile(
            dir.resolve("run_quality_distribution.tab").toString()), dir.resolve("expected.tab").toString());
        Path rankings = dir.resolve("rankings.tab");
        // --full-scoring builds its table from the GFF3 and hit files and writes the ranking to
        // the --score-output path.
        assertEquals(0, run(gff.toString(), "--full-scoring", "--diamond-file", diamond.toString(),
            "--score-output", rankings.toString()));
        List<String> rows = Files.readAllLines(rankings);
        // gB's only homolog has its structure; gA has one good and one poor homolog; gC only a poor one.
        assertTrue(rows.get(1).startsWith("gB.t1\t"), rows.toString());
        assertTrue(rows.get(2).startsWith("gA.t1\t") && rows.get(2).endsWith("\t2\t2"), rows.toString());
        assertTrue(rows.get(3).startsWith("gC.t1\t"), rows.toString());
        assertEquals(Files.readAllLines(dir.resolve("expected.tab")), rows);
    }

    /** A GTF file names its genes with gene_id "x"; compare mode finds the pairs by those names. */
    @Test
    void compareModeFindsGtfGenesByGeneId() throws Exception {
        StringBuilder gtf = new StringBuilder();
        for (String id : new String[] {"gA", "gB"}) {
            // GTF attributes are written as key "value"; pairs with no ID= field, so compare mode
            // must find the genes by gene_id.
            gtf.append("chr1\tt\tgene\t1\t300\t.\t+\t.\tgene_id \"").append(id).append("\";\n");
            gtf.append("chr1\tt\tCDS\t1\t300\t.\t+\t0\tgene_id \"").append(id).append("\"; transcript_id \"").append(id).append(".t1\";\n");
        }
        Path gtfFile = dir.resolve("genes.gtf");
        Files.writeString(gtfFile, gtf);
        Path pairs = dir.resolve("pairs.tsv");
        Files.writeString(pairs, "p1\tgA\tgB\n");
        Path report = dir.resolve("compare.txt");
        assertEquals(0, run(gtfFile.toString(), "--compare-mode", "--pairs", pairs.toString(), "-o", report.toString()));
        String text = Files.readString(report);
        // Both genes span 1-300 on chr1, taken from their gene lines.
        assertTrue(text.contains("Pair ID: p1\nGenes: gA (chr1:1-300) vs gB (chr1:1-300)"), text);
    }
}
