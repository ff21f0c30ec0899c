/*
 * Runs searches through BlatRunner on genomes built from seeded random bases. The queries are cut
 * from the genome itself, so every expected alignment is known exactly. search writes genome.fa
 * and query.fa into the temp folder and runs one output format. It returns the lines, which the
 * tests compare against PSL, blast9 and MAF. A separate test checks that twelve exons chain into
 * one alignment.
 */
package org.zenriria.blat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenriria.blat.api.BlatRequest;
import org.zenriria.blat.api.BlatRunner;

/** A BLAT search of a small genome as the BLAT panel runs it, in PSL and blast9. */
class BlatSearchTest {

    @TempDir
    Path dir;

    private List<String> search(String format) throws Exception {
        // Seed 3 fixes both chromosomes. One loop draws for chr1 and chr2 in turn, so neither can
        // change without the other.
        Random random = new Random(3);
        StringBuilder chr1 = new StringBuilder();
        StringBuilder chr2 = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            chr1.append("ACGT".charAt(random.nextInt(4)));
            chr2.append("ACGT".charAt(random.nextInt(4)));
        }
        // q1: two exons of chr1 with a 900-base intron between them; q2: the reverse complement of chr2:3000-3300.
        String q1 = chr1.substring(500, 600) + chr1.substring(1500, 1650);
        StringBuilder q2 = new StringBuilder();
        // Walks chr2 backwards from 3299 to 3000 and maps each base to its complement by position:
        // A to T, C to G, G to C, T to A.
        for (int i = 3299; i >= 3000; i--) {
            q2.append("TGCA".charAt("ACGT".indexOf(chr2.charAt(i))));
        }
        Path db = dir.resolve("genome.fa");
        Path query = dir.resolve("query.fa");
        Path out = dir.resolve("out." + format);
        Files.writeString(db, ">chr1\n" + chr1 + "\n>chr2\n" + chr2 + "\n");
        Files.writeString(query, ">q1\n" + q1 + "\n>q2\n" + q2 + "\n");
        // noHead leaves only hit lines in the file, and "out" picks the format. minScore 30 and
        // minIdentity 90 are passed as options.
        new BlatRunner().runOrThrow(BlatRequest.builder().database(db.toString()).query(query.toString())
                .output(out.toString()).addOption("minScore", "30").addOption("minIdentity", "90")
                .addFlag("noHead").addOption("out", format).build());
        return Files.readAllLines(out);
    }

    @Test
    void findsSplicedAndReverseQueriesInPsl() throws Exception {
        List<String> psl = search("psl");
        // q1 has 250 matches, one target gap of 900 bases (600..1499), blocks of 100 and 150 at
        // query starts 0,100 and target starts 500,1500 (zero-based). q2 is one 300-base block on
        // the minus strand.
        assertEquals(List.of(
                "250\t0\t0\t0\t0\t0\t1\t900\t+\tq1\t250\t0\t250\tchr1\t5000\t500\t1650\t2\t100,150,\t0,100,\t500,1500,",
                "300\t0\t0\t0\t0\t0\t0\t0\t-\tq2\t300\t0\t300\tchr2\t5000\t3000\t3300\t1\t300,\t0,\t3000,"), psl);
    }

    @Test
    void writesBlast9WithOneLinePerExon() throws Exception {
        List<String> lines = search("blast9");
        // Drops the comment lines starting with "#" and keeps the first ten tab columns of each
        // hit.
        List<String> rows = lines.stream().filter(l -> !l.startsWith("#"))
                .map(l -> String.join(" ", List.of(l.split("\t")).subList(0, 10))).collect(Collectors.toList());
        // Coordinates here are one-based, so chr1 500..599 shows as 501..600. The minus-strand hit
        // lists its subject start 3300 before its end 3001.
        assertEquals(List.of(
                "q1 chr1 100.00 100 0 0 1 100 501 600",
                "q1 chr1 100.00 150 0 0 101 250 1501 1650",
                "q2 chr2 100.00 300 0 0 1 300 3300 3001"), rows);
        assertTrue(lines.contains("# Query: q2"), lines.toString());
    }

    @Test
    void chainsAQueryOfTwelveExonsIntoOneAlignment() throws Exception {
        // Twelve 60-base exons, each taken 1200 bases after the last, from a 16000-base chromosome
        // with seed 5.
        Random random = new Random(5);
        StringBuilder chr = new StringBuilder();
        for (int i = 0; i < 16000; i++) {
            chr.append("ACGT".charAt(random.nextInt(4)));
        }
        StringBuilder q = new StringBuilder();
        for (int e = 0; e < 12; e++) {
            q.append(chr, 500 + 1200 * e, 560 + 1200 * e);
        }
        Path db = dir.resolve("genome.fa");
        Path query = dir.resolve("query.fa");
        Path out = dir.resolve("out.psl");
        Files.writeString(db, ">chr1\n" + chr + "\n");
        Files.writeString(query, ">q\n" + q + "\n");
        new BlatRunner().runOrThrow(BlatRequest.builder().database(db.toString()).query(query.toString())
                .output(out.toString()).addFlag("noHead").build());
        List<String> psl = Files.readAllLines(out);
        assertEquals(1, psl.size(), psl.toString());
        // One line with 12 × 60 = 720 matches and 11 target gaps shows that all exons chained into
        // one alignment.
        assertTrue(psl.get(0).startsWith("720\t0\t0\t0\t0\t0\t11\t"), psl.get(0));
    }

    @Test
    void writesMafScoresWithADecimalPointInACommaLocale() throws Exception {
        Locale old = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            List<String> scores = search("maf").stream().filter(l -> l.startsWith("a ")).collect(Collectors.toList());
            // One "a" line per block. Each score equals the length of its perfectly matching
            // block: 100, 150, 300.
            assertEquals(List.of("a score=100.000000", "a score=150.000000", "a score=300.000000"), scores);
        } finally {
            Locale.setDefault(old);
        }
    }
}
