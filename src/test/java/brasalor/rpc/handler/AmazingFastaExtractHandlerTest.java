/*
 * Calls AmazingFastaExtractHandler.handle directly, without a server. Before each test the data
 * folder property is set to a JUnit temp folder, and it is cleared after. The FASTA and ID list
 * are written to in.fa and ids.txt. run passes their paths with an output name and options, and
 * the stats entry of the returned map gives extracted and missed counts. The tests cover exact,
 * case-insensitive and pattern matching of IDs, region lines, IDs with description words, and
 * refusal of paths outside the data folder.
 */
package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmazingFastaExtractHandlerTest {

    @TempDir
    Path dir;

    @BeforeEach
    void dataFolder() {
        System.setProperty("brasalor.rpc.dataDir", dir.toString());
    }

    @AfterEach
    void clearDataFolder() {
        System.clearProperty("brasalor.rpc.dataDir");
    }

    /**
     * Map.of accepts no null values, so options must be a map, empty for defaults. The result is
     * cast to a map to read its stats entry.
     */
    private Map<?, ?> run(String out, Map<String, Object> options) throws Exception {
        return (Map<?, ?>) new AmazingFastaExtractHandler().handle("AmazingFastaExtract.process",
                Map.of("inputPath", dir.resolve("in.fa").toString(), "idListPath", dir.resolve("ids.txt").toString(),
                        "outputPath", dir.resolve(out).toString(), "options", options));
    }

    /**
     * Keeps only the header lines of an output file.
     */
    private List<String> headers(String out) throws Exception {
        return Files.readAllLines(dir.resolve(out)).stream().filter(l -> l.startsWith(">")).toList();
    }

    /** IDs match the header up to its first space, exactly unless case-insensitive or a pattern. */
    @Test
    void extractsByIdCaseOrPattern() throws Exception {
        Files.writeString(dir.resolve("in.fa"), ">g1 kinase\nACGT\nAC\n>g10\nTTTT\n>G3\nGGGG\n>x4\nCCCC\n");
        // Only the first field of a line is the ID, so "first" is ignored. g3 differs in case from
        // G3, and "none" is in no header.
        Files.writeString(dir.resolve("ids.txt"), "g1\tfirst\ng3\nnone\n");

        // Exact matching takes g1 but not g10, and keeps g1's two sequence lines as read. Missed
        // IDs are listed in file order.
        Map<?, ?> r = run("a.fa", Map.of());
        assertEquals(List.of("g1 kinase", "ACGT", "AC"), Files.readAllLines(dir.resolve("a.fa")).stream()
                .map(l -> l.replace(">", "")).toList());
        assertEquals(Map.of("extractedCount", 1, "missedCount", 2, "missedIds", List.of("g3", "none")), r.get("stats"));

        // Ignoring case adds G3 for the ID g3.
        run("b.fa", Map.of("caseInsensitive", true));
        assertEquals(List.of(">g1 kinase", ">G3"), headers("b.fa"));

        // The pattern accepts g1 and g10. It rejects G3, so matching stays case-sensitive, and it
        // rejects x4.
        Files.writeString(dir.resolve("ids.txt"), "^g\\d+$\n");
        run("c.fa", Map.of("usePattern", true));
        assertEquals(List.of(">g1 kinase", ">g10"), headers("c.fa"));
    }

    /** "id start end" and "geneName chrName start end" lines write 1-based inclusive stretches of a record. */
    @Test
    void extractsRegions() throws Exception {
        String a = "ACGTACGTAC".repeat(6);
        String b = "TTGCA".repeat(12);
        Files.writeString(dir.resolve("in.fa"), ">chr1 first\n" + a + "\n>chr2\n" + b + "\n");
        // "chr1 11 20" is 1-based inclusive, substring 10 to 20. The four-field line names its
        // output geneX and takes bases 1-5 of chr2. chr9 is absent and missed. Headers carry only
        // the ID or gene name.
        Files.writeString(dir.resolve("ids.txt"), "chr1 11 20\ngeneX\tchr2\t1\t5\nchr9 1 4\n");

        Map<?, ?> r = run("r.fa", Map.of());
        assertEquals(List.of(">chr1", a.substring(10, 20), ">geneX", "TTGCA"), Files.readAllLines(dir.resolve("r.fa")));
        assertEquals(Map.of("extractedCount", 2, "missedCount", 1, "missedIds", List.of("chr9")), r.get("stats"));
    }

    /** An ID followed by two or three description words is an ID, not a region. */
    @Test
    void idWithDescriptionWordsIsNoRegion() throws Exception {
        Files.writeString(dir.resolve("in.fa"), ">g1\nACGT\n>g2\nTTTT\n>g3\nGG\n");
        // The four-field line has the shape of a gene region, but its third and fourth fields are
        // not numbers.
        Files.writeString(dir.resolve("ids.txt"), "g1 putative kinase\ng3 heat shock protein\n");

        Map<?, ?> r = run("d.fa", Map.of());
        assertEquals(List.of(">g1", "ACGT", ">g3", "GG"), Files.readAllLines(dir.resolve("d.fa")));
        assertEquals(Map.of("extractedCount", 2, "missedCount", 0, "missedIds", List.of()), r.get("stats"));
    }

    /** Paths are read inside the service's data folder; a file outside it is neither read nor written. */
    @Test
    void pathsStayInsideTheDataFolder() throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));
        // Narrowing the data folder to work makes dir itself lie outside it.
        System.setProperty("brasalor.rpc.dataDir", work.toString());
        Files.writeString(work.resolve("in.fa"), ">g1\nACGT\n>g2\nTTTT\n");
        Files.writeString(work.resolve("ids.txt"), "g2\n");
        String in = work.resolve("in.fa").toString();
        String ids = work.resolve("ids.txt").toString();
        AmazingFastaExtractHandler handler = new AmazingFastaExtractHandler();

        // The out subfolder does not exist yet and is created for the output.
        handler.handle("AmazingFastaExtract.process", Map.of("inputPath", in, "idListPath", ids,
                "outputPath", work.resolve("out/g2.fa").toString()));
        assertEquals(List.of(">g2", "TTTT"), Files.readAllLines(work.resolve("out/g2.fa")));

        assertThrows(IllegalArgumentException.class, () -> handler.handle("AmazingFastaExtract.process", Map.of("inputPath", in,
                "idListPath", ids, "outputPath", dir.resolve("g2.fa").toString())));
        assertFalse(Files.exists(dir.resolve("g2.fa")));
        Files.writeString(dir.resolve("other.fa"), ">g2\nGGGG\n");
        // An input outside the folder is refused just as an output is, and the requested copy is
        // never written.
        assertThrows(IllegalArgumentException.class, () -> handler.handle("AmazingFastaExtract.process", Map.of("inputPath",
                dir.resolve("other.fa").toString(), "idListPath", ids, "outputPath", work.resolve("copy.fa").toString())));
        assertFalse(Files.exists(work.resolve("copy.fa")));
    }
}
