package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmazingFastaExtractHandlerTest {

    @TempDir
    Path dir;

    private Map<?, ?> run(String out, Map<String, Object> options) throws Exception {
        return (Map<?, ?>) new AmazingFastaExtractHandler().handle("AmazingFastaExtract.process",
                Map.of("inputPath", dir.resolve("in.fa").toString(), "idListPath", dir.resolve("ids.txt").toString(),
                        "outputPath", dir.resolve(out).toString(), "options", options));
    }

    private List<String> headers(String out) throws Exception {
        return Files.readAllLines(dir.resolve(out)).stream().filter(l -> l.startsWith(">")).toList();
    }

    /** IDs match the header up to its first space, exactly unless case-insensitive or a pattern. */
    @Test
    void extractsByIdCaseOrPattern() throws Exception {
        Files.writeString(dir.resolve("in.fa"), ">g1 kinase\nACGT\nAC\n>g10\nTTTT\n>G3\nGGGG\n>x4\nCCCC\n");
        Files.writeString(dir.resolve("ids.txt"), "g1\tfirst\ng3\nnone\n");

        Map<?, ?> r = run("a.fa", Map.of());
        assertEquals(List.of("g1 kinase", "ACGT", "AC"), Files.readAllLines(dir.resolve("a.fa")).stream()
                .map(l -> l.replace(">", "")).toList());
        assertEquals(Map.of("extractedCount", 1, "missedCount", 2, "missedIds", List.of("g3", "none")), r.get("stats"));

        run("b.fa", Map.of("caseInsensitive", true));
        assertEquals(List.of(">g1 kinase", ">G3"), headers("b.fa"));

        Files.writeString(dir.resolve("ids.txt"), "^g\\d+$\n");
        run("c.fa", Map.of("usePattern", true));
        assertEquals(List.of(">g1 kinase", ">g10"), headers("c.fa"));
    }
}
