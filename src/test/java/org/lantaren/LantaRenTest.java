/*
 * Feeds a small MCScanX-style genome to each entry point. Before every test it writes x.gff and
 * x.blast into a temp folder, and the tests then run LantaRen.main on the x prefix, the duplicate
 * classifier in a child JVM, the argument parser and MCScanXAPI. The checks cover the collinear
 * block in x.collinearity, the tandem pair in x.tandem, the per-chromosome HTML pages and each
 * gene's class code in the gene_type files. The API test runs main first because it reads the
 * x.collinearity that run leaves.
 */
package org.lantaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lantaren.api.MCScanXAPI;
import org.lantaren.classifier.DuplicateGeneClassifier;
import org.lantaren.cli.CommandLineParser;
import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;

class LantaRenTest {

    @TempDir
    Path dir;

    /**
     * One tabular BLAST line: query, subject, 90 percent identity, length 300, 10 mismatches, no
     * gaps, positions 1-300 on both sides, then the e-value and a bit score of 500.
     */
    private static String hit(String a, String b, String e) {
        return a + "\t" + b + "\t90.0\t300\t10\t0\t1\t300\t1\t300\t" + e + "\t500\n";
    }

    /**
     * chrA and chrB hold 14 genes 1 kb apart, chrC three. a1..a8 match b1..b8 in order (a
     * collinear block); a10-a11 are adjacent (tandem), a12-a14 two genes apart (proximal), a13-c2
     * lie on different molecules (dispersed); the rest have no hit (singleton).
     */
    @BeforeEach
    void writeInputs() throws Exception {
        StringBuilder gff = new StringBuilder();
        for (String chr : List.of("A", "B", "C")) {
            for (int i = 1; i <= (chr.equals("C") ? 3 : 14); i++) {
                // The columns are chromosome, gene, start and end; gene i spans i*1000 to
                // i*1000+500, e.g. a3 at 3000-3500.
                gff.append("chr").append(chr).append('\t').append(chr.toLowerCase()).append(i)
                    .append('\t').append(i * 1000).append('\t').append(i * 1000 + 500).append('\n');
            }
        }
        Files.writeString(dir.resolve("x.gff"), gff);
        StringBuilder blast = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // Each block pair is written in both directions.
            blast.append(hit("a" + i, "b" + i, "1e-50")).append(hit("b" + i, "a" + i, "1e-50"));
        }
        // The chain also adds a self-hit of a1 with e-value 0.
        blast.append(hit("a10", "a11", "1e-30")).append(hit("a12", "a14", "1e-30"))
            .append(hit("a13", "c2", "1e-20")).append(hit("a1", "a1", "0"));
        Files.writeString(dir.resolve("x.blast"), blast);
    }

    @Test
    void prefixModeFindsTheBlockAndTheTandemPair() throws Exception {
        LantaRen.main(new String[]{dir.resolve("x").toString()});

        List<String> lines = Files.readAllLines(dir.resolve("x.collinearity"));
        List<String> headers = lines.stream().filter(l -> l.startsWith("## Alignment")).toList();
        assertEquals(1, headers.size(), lines.toString());
        // Eight anchors give a score of 400.0, which is 50 per pair, on the plus strand between
        // chrA and chrB.
        assertTrue(headers.get(0).matches("## Alignment 0: score=400\\.0 e_value=\\S+ N=8 chrA&chrB plus"), headers.get(0));
        // Pair lines start with 'block- index:', and their second and third tab fields hold the
        // two genes.
        List<String> pairs = lines.stream().filter(l -> l.trim().matches("\\d+-\\s*\\d+:.*"))
            .map(l -> l.split("\t")[1] + "-" + l.split("\t")[2]).toList();
        assertEquals(List.of("a1-b1", "a2-b2", "a3-b3", "a4-b4", "a5-b5", "a6-b6", "a7-b7", "a8-b8"), pairs);
        // Only the adjacent pair counts as tandem, because a12 and a14 are two genes apart.
        assertEquals(List.of("a10,a11"), Files.readAllLines(dir.resolve("x.tandem")));
        assertTrue(Files.exists(dir.resolve("x.html").resolve("chrA.html")));
    }

    @Test
    void classifierGivesEveryDuplicationCode() throws Exception {
        // The classifier leaves a temp.collinearity in its working directory, so it runs as its
        // own process there.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), DuplicateGeneClassifier.class.getName(), "x")
            .directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("log.txt").toFile()).start();
        // The child ran in the temp folder with the bare prefix x, so its inputs, outputs and
        // leftover temp.collinearity all stay there; the log becomes the failure message.
        assertEquals(0, p.waitFor(), Files.readString(dir.resolve("log.txt")));

        Map<String, String> code = Files.readAllLines(dir.resolve("x.gene_type")).stream()
            .map(l -> l.split("\t")).collect(Collectors.toMap(f -> f[0], f -> f[1]));
        // 14 + 14 + 3 = 31 genes, so every gene in the GFF gets a code, whether or not it has
        // hits.
        assertEquals(31, code.size());
        // a1 keeps the block code even though it also has a self-hit.
        assertEquals("4", code.get("a1"));
        assertEquals("4", code.get("b8"));
        assertEquals("3", code.get("a10"));
        assertEquals("3", code.get("a11"));
        assertEquals("2", code.get("a12"));
        assertEquals("2", code.get("a14"));
        assertEquals("1", code.get("a13"));
        assertEquals("1", code.get("c2"));
        // a9 and b9 appear in no hit, so they get 0.
        assertEquals("0", code.get("a9"));
        assertEquals("0", code.get("b9"));
    }

    @Test
    void helpFlagAloneAsksForHelp() {
        // A help flag alone is enough, with no input prefix given.
        assertTrue(CommandLineParser.parseLantaRenArgs(new String[]{"-h"}).isShowHelp());
        assertTrue(CommandLineParser.parseClassifierArgs(new String[]{"--help"}).isShowHelp());
    }

    @Test
    void apiClassifiesFromExistingResultsIntoTheGeneTypeFile() throws Exception {
        LantaRen.main(new String[]{dir.resolve("x").toString()});

        // Reuses the x.collinearity written by the main run above.
        InputFiles in = new InputFiles(dir.resolve("x.gff").toString(), dir.resolve("x.blast").toString())
            .setCollinearityFile(dir.resolve("x.collinearity").toString());
        new MCScanXAPI().classifyFromLantaRenResults(in,
            new OutputOptions().setGeneTypeFile(dir.resolve("y.gene_type").toString()));
        assertTrue(Files.readAllLines(dir.resolve("y.gene_type")).contains("a10\t3"));
    }
}
