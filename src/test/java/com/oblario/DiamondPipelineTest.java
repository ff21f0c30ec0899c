/*
 * Checks DiamondPipeline end to end on tiny protein files in a temp folder. The first test runs
 * its main three times in a child JVM and uses file modification times to tell whether ref.dmnd
 * was kept or rebuilt. The second test calls runPipeline in-process with a two-field output
 * format.
 */
package com.oblario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line: ref.dmnd is built beside ref.fa, reused while newer than it, rebuilt once the FASTA changes. */
class DiamondPipelineTest {

    @TempDir
    Path dir;

    /** Runs the main in its own JVM (it ends with System.exit) and returns the exit status. */
    int run() throws Exception {
        // The child uses the running JVM's java binary and class path, so it loads the same
        // compiled classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.oblario.DiamondPipeline",
                dir.resolve("ref.fa").toString(), dir.resolve("q.fa").toString(), dir.resolve("hits.tsv").toString(),
                "blastp", "--threads", "1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor with a timeout returns false if the process is still running, so the test fails
        // after 120 seconds instead of hanging.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void buildsTheDatabaseOnceAndReusesItWhileFresh() throws Exception {
        Random random = new Random(11);
        String[] proteins = new String[3];
        StringBuilder ref = new StringBuilder();
        for (int i = 0; i < proteins.length; i++) {
            // Each reference protein is M followed by 120 letters drawn from the 20 amino acids,
            // with reduce appending them in stream order.
            proteins[i] = random.ints(120, 0, 20).mapToObj(k -> "" + "ACDEFGHIKLMNPQRSTVWY".charAt(k)).reduce("M", String::concat);
            ref.append(">p").append(i).append('\n').append(proteins[i]).append('\n');
        }
        Path fasta = Files.writeString(dir.resolve("ref.fa"), ref);
        // The query is residues 20 to 89 of p1, an exact 70-residue piece, so the top hit is p1 at
        // 100 percent identity.
        Files.writeString(dir.resolve("q.fa"), ">q\n" + proteins[1].substring(20, 90) + "\n");
        Path db = dir.resolve("ref.dmnd");

        assertEquals(0, run());
        assertTrue(Files.readString(dir.resolve("hits.tsv")).startsWith("q\tp1\t100"));

        long now = System.currentTimeMillis();
        FileTime built = FileTime.fromMillis(now - 60000);
        // The FASTA is set two minutes old and the database one minute old, so the database counts
        // as fresh and its time must stay unchanged.
        Files.setLastModifiedTime(fasta, FileTime.fromMillis(now - 120000));
        Files.setLastModifiedTime(db, built);
        assertEquals(0, run());
        assertEquals(built, Files.getLastModifiedTime(db));

        // Now the FASTA is newer than the database, so the run must rebuild the database and give
        // it a new time.
        Files.setLastModifiedTime(fasta, FileTime.fromMillis(now));
        assertEquals(0, run());
        assertNotEquals(built, Files.getLastModifiedTime(db));
    }

    @Test
    void passesEachOutputFormatFieldToDiamond() throws Exception {
        String protein = "MKQHKAMIVALIVICITAVVAALVTRKDLCEVHIRTGQTEVAVFTAYESE";
        Files.writeString(dir.resolve("ref.fa"), ">p1\n" + protein + protein + "\n");
        Files.writeString(dir.resolve("q.fa"), ">q\n" + protein + "\n");
        assertTrue(new DiamondPipeline().setThreads(1).setOutputFormat("6 qseqid sseqid").runPipeline(dir.resolve("ref.fa").toString(),
                dir.resolve("q.fa").toString(), dir.resolve("hits.tsv").toString(), SequenceAligner.AlignmentMode.BLASTP));
        // Only the two requested columns appear, and trim removes the final newline.
        assertEquals("q\tp1", Files.readString(dir.resolve("hits.tsv")).trim());
    }
}
