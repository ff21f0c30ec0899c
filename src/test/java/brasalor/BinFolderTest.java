package brasalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bin folder the build lays out next to the jar, first on PATH as in the program's window. */
class BinFolderTest {

    @TempDir
    Path dir;

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void toolsAnswerUnderTheNamesTheCodeCalls() throws Exception {
        assertTrue(run("muscle", "-version").contains("MUSCLE v3"));
        assertTrue(run("iqtree", "--version").contains("IQ-TREE"));

        // The fourth column is a gap in three of the four sequences; the one-gap columns stay.
        Path aln = dir.resolve("aln.fa");
        Files.write(aln, List.of(">a first", "MKV-LAG", ">b", "MKV-LAG", ">c", "MK-WLAG", ">d", "MKV-LA-"));
        Path out = dir.resolve("trim.fa");
        run("trimal", "-in", aln.toString(), "-out", out.toString(), "-automated1", "-keepheader", "-fasta");
        assertEquals(List.of(">a first", "MKVLAG", ">b", "MKVLAG", ">c", "MK-LAG", ">d", "MKVLA-"), Files.readAllLines(out));
    }
}
