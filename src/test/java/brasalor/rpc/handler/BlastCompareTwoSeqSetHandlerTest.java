package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlastCompareTwoSeqSetHandlerTest {

    @TempDir
    Path dir;

    private static final String GENE = "ATGGCTTCTAAAGGTGAAGAACTGTTCACCGGTGTTGTTCCGATCCTGGTTGAACTGGACGGTGACGTTAACGGTCACAAATTC"
            + "TCTGTTTCTGGTGAAGGTGAAGGTGACGCTACCTACGGTAAACTGACCCTGAAATTCATCTGCACCACCGGTAAACTGCCGGTTCCG";

    private Map<String, Object> params(String query, String subject, String out, Map<String, Object> options) {
        Map<String, Object> p = new HashMap<>();
        p.put("queryPath", dir.resolve(query).toString());
        p.put("subjectPath", subject);
        p.put("outputPath", dir.resolve(out).toString());
        p.put("options", options);
        return p;
    }

    /**
     * A DNA query against DNA subjects runs blastn (XML by default); a protein query against the
     * same DNA runs tblastn. A subject path with a space is refused before BLAST starts.
     */
    @Test
    void choosesTheProgramFromTheSequenceTypes() throws Exception {
        Files.writeString(dir.resolve("subject.fa"), ">gfp\n" + GENE + "\n>other\n" + "ACGT".repeat(30) + "\n");
        Files.writeString(dir.resolve("q.fa"), ">q\n" + GENE.substring(30, 130) + "\n");
        Files.writeString(dir.resolve("p.fa"), ">p\nMASKGEELFTGVVPILVELDGDVNGHKFSVSGEGEGDATYGKLTLKFICTTGKLPVP\n");
        String subject = dir.resolve("subject.fa").toString();
        BlastCompareTwoSeqSetHandler h = new BlastCompareTwoSeqSetHandler();

        Map<?, ?> r = (Map<?, ?>) h.handle("BlastCompareTwoSeqSet.process", params("q.fa", subject, "n.xml", new HashMap<>()));
        assertEquals("SUCCESS", r.get("resultType"));
        String xml = Files.readString(dir.resolve("n.xml"));
        assertTrue(xml.contains("<BlastOutput_program>blastn</BlastOutput_program>") && xml.contains("<Hit_def>gfp</Hit_def>"), xml);

        h.handle("BlastCompareTwoSeqSet.process", params("p.fa", subject, "p.tab", new HashMap<>(Map.of("outFmt", "6"))));
        String[] best = Files.readAllLines(dir.resolve("p.tab")).get(0).split("\t");
        assertEquals("p gfp 100.000", best[0] + " " + best[1] + " " + best[2]);

        Files.copy(dir.resolve("subject.fa"), dir.resolve("my subject.fa"));
        assertThrows(IllegalArgumentException.class, () -> h.handle("BlastCompareTwoSeqSet.process",
                params("q.fa", dir.resolve("my subject.fa").toString(), "w.xml", new HashMap<>())));
    }
}
