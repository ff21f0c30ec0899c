package brasalor.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brasalor.rpc.handler.FastaSeqManipulatorHandler;
import brasalor.rpc.handler.FastaStatHandler;
import brasalor.rpc.handler.GffCdsPhaseHandler;
import brasalor.rpc.handler.GxfSeqExtractHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RPC jobs on small files, called as the dispatcher calls their handlers. */
class RpcJobsTest {

    // 1-6 ATGAAA, 7-10 CCCC, 11-13 TAG, 14-20 G*7, 21-26 AACCCT, 27-30 TTTT
    static final String CHR1 = "ATGAAACCCCTAGGGGGGGGAACCCTTTTT";

    @TempDir
    Path dir;

    private String write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p.toString();
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void fastaStatAndManipulation() throws Exception {
        String fa = write("in.fa", "some text\r\n>s1 first\r\nACGTACGTAC\r\n>s2\nGGGGGCCCCCAAAAATTTTT\n>s3\nNNNNNNNNNNACGTACGTACGTACGTAC\nGG\n");
        String out = dir.resolve("stat.xls").toString();
        Map<?, ?> r = (Map<?, ?>) new FastaStatHandler().handle("FastaStat.process", params("inputPath", fa, "outputPath", out));
        String summary = (String) r.get("summary");
        assertTrue(summary.contains("Number of sequences:\t3") && summary.contains("Total length:\t60")
                && summary.contains("N50:\t30"), summary);
        assertEquals(List.of("SeqID\tLength\tGC(%)\tNumberOfN", "s1\t10\t50.00\t0", "s2\t20\t50.00\t0", "s3\t30\t55.00\t10"),
                Files.readAllLines(Path.of(out)));

        String rc = dir.resolve("rc.fa").toString();
        new FastaSeqManipulatorHandler().handle("FastaSeqManipulator.process", params("inputPath", fa, "outputPath", rc,
                "options", params("reverse", true, "complement", true, "basesPerLine", 4L)));
        assertEquals(List.of(">s1 first", "GTAC", "GTAC", "GT"), Files.readAllLines(Path.of(rc)).subList(0, 4));
    }

    @Test
    void gxfSequenceExtraction() throws Exception {
        String genome = write("genome.fa", ">chr1 test\n" + CHR1.substring(0, 17) + "\n" + CHR1.substring(17) + "\n");
        String gff = write("a.gff3", "##gff-version 3\n"
                + "chr1\tt\tmRNA\t1\t13\t.\t+\t.\tID=t1;Name=one\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t0\tParent=t1\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tParent=t1\n"
                + "chr1\tt\tCDS\t21\t26\t.\t-\t0\tParent=t2\n");
        String out = dir.resolve("cds.fa").toString();
        Map<String, Object> p = params("gxfPath", gff, "genomePath", genome, "outputPath", out, "featureTag", "CDS",
                "idTag", "Parent", "options", params("upStreamBases", 2L));
        new GxfSeqExtractHandler().handle("GxfSeqExtract.process", p);
        // Segments joined in genomic order; the minus-strand CDS is reverse-complemented with its
        // upstream flank (27-28) in front; the plus-strand flank falls off the sequence start.
        assertEquals(List.of(">t1", "ATGAAATAG", ">t2", "AAAGGGTT"), Files.readAllLines(Path.of(out)));

        String gtf = write("a.gtf", "chr1\tt\ttranscript\t1\t13\t.\t+\t.\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t21\t26\t.\t-\t0\tgene_id \"g2\"; transcript_id \"t2\";\n");
        p.putAll(params("gxfPath", gtf, "idTag", "transcript_id", "options", params("minFeatureSize", 7.0)));
        Map<?, ?> r = (Map<?, ?>) new GxfSeqExtractHandler().handle("GxfSeqExtract.process", p);
        assertEquals(List.of(">t1", "ATGAAATAG"), Files.readAllLines(Path.of(out)));
        assertTrue(r.get("warnings").toString().contains("t2"), r.toString());
        assertEquals(List.of("a.gff3", "a.gtf", "cds.fa", "genome.fa"), Files.list(dir).map(f -> f.getFileName().toString()).sorted().toList());
    }

    @Test
    void cdsPhaseSplitKeepsGtf() throws Exception {
        String gtf = write("in.gtf", "chr1\tt\ttranscript\t1\t13\t.\t+\t.\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t2\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\ttranscript\t21\t30\t.\t-\t.\tgene_id \"g2\"; transcript_id \"t2\";\n"
                + "chr1\tt\tCDS\t21\t25\t.\t-\t0\tgene_id \"g2\"; transcript_id \"t2\";\n");
        Path ok = dir.resolve("ok.gtf"), bad = dir.resolve("bad.gtf");
        Map<?, ?> r = (Map<?, ?>) new GffCdsPhaseHandler().handle("GffCdsPhase.process", params("inputPath", gtf,
                "outputCorrectPath", ok.toString(), "outputProblematicPath", bad.toString(), "reportPath", dir.resolve("r.txt").toString()));
        Map<?, ?> stats = (Map<?, ?>) r.get("stats");
        assertEquals(2, stats.get("totalTranscriptCount"));
        assertEquals(1L, stats.get("problematicTranscriptCount"));
        // The wrong phase of the second CDS is corrected; the GTF attribute column is kept as read.
        assertEquals("chr1\tt\tCDS\t11\t13\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";", Files.readAllLines(ok).get(2));
        assertEquals(2, Files.readAllLines(bad).size());
    }

    @Test
    void missingParameterIsInvalidParams() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new FastaStatHandler().handle("FastaStat.process", params("inputPath", "x.fa")));
        assertEquals("outputPath is required", e.getMessage());
    }
}
