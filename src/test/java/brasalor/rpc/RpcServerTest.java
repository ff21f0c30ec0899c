package brasalor.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brasalor.GUIexcutors.TBtools;
import brasalor.GUIexcutors.TBtoolsConfig;
import brasalor.rpc.config.RpcConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The headless RPC server as its main starts it, called over HTTP with small input files. */
class RpcServerTest {

    // 1-6 ATGAAA, 7-10 CCCC, 11-13 TAG, 14-20 G*7, 21-26 AACCCT, 27-30 TTTT
    static final String CHR1 = "ATGAAACCCCTAGGGGGGGGAACCCTTTTT";
    static RpcServer server;
    static URI uri;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // A default config; the assertion below checks that it binds to loopback unless told
        // otherwise.
        RpcConfig config = new RpcConfig();
        // Binding port 0 yields a port that is free at that moment. The socket closes at the end
        // of the try so the server can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            config.setPort(s.getLocalPort());
        }
        assertEquals("127.0.0.1", config.getBindAddress());
        // Set before the server is built and started, so that requests resolve their paths against
        // the temp folder.
        System.setProperty("brasalor.rpc.dataDir", dir.toString());
        server = new RpcServer(config);
        server.start();
        uri = URI.create("http://127.0.0.1:" + config.getPort() + "/rpc");
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("brasalor.rpc.dataDir");
    }

    /**
     * Builds the request text by concatenation, so params must already be valid JSON. The id is
     * fixed at 7. A JSON number 7 prints as "7", while a string id would print with quotes, so the
     * check also shows that the id is echoed as a number. The whole reply is returned for callers
     * to pick result or error.
     */
    static JsonObject call(String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}";
        HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        assertEquals("7", o.get("id").toString(), resp.body());
        return o;
    }

    static String write(String name, String text) throws Exception {
        Files.writeString(dir.resolve(name), text);
        return out(name);
    }

    /**
     * Backslashes become forward slashes, so Windows paths can be embedded in the JSON strings
     * without escaping.
     */
    static String out(String name) {
        return dir.resolve(name).toString().replace("\\", "/");
    }

    @Test
    void listsAndDescribesMethods() throws Exception {
        // The methods array is flattened to text and searched for each name as a substring.
        String methods = call("system.listMethods", "{}").getAsJsonObject("result").get("methods").toString();
        for (String m : List.of("FastaStat.process", "GxfSeqExtract.process", "GffCdsPhase.process", "FastaSeqManipulator.process",
                "GXFFix.process", "BlastCompareTwoSeqSet.process", "OneStepBuildATree.process")) {
            assertTrue(methods.contains(m), methods);
        }
        // A whole JSON number reaches the handler as an integer text, not "500.0".
        assertEquals("500", call("system.describeMethod", "{\"method\":500}").getAsJsonObject("result").get("method").getAsString());
    }

    @Test
    void todoTaskAddedMovedAndListed() throws Exception {
        // Both user.home and the static TBtools.config are saved, so the finally block can restore
        // them for the other tests in the same JVM.
        String home = System.getProperty("user.home");
        TBtoolsConfig config = TBtools.config;
        try {
            // The program reads its home folder from the config it makes on first use.
            System.setProperty("user.home", dir.resolve("home").toString());
            // With the config cleared, the next call builds a new one under the temp home instead
            // of the real one.
            TBtools.config = null;
            String id = call("TodoList.addTask", "{\"title\":\"Order primers\",\"tags\":\"qPCR, lab\"}")
                    .getAsJsonObject("result").get("id").getAsString();
            call("TodoList.moveTask", "{\"id\":\"" + id + "\",\"columnId\":\"DOING\"}");
            // After the move to DOING, both columnId and status read DOING. The tag text "qPCR,
            // lab" comes back split at the comma and trimmed into a two-element array.
            JsonArray tasks = call("TodoList.listTasks", "{}").getAsJsonArray("result");
            assertEquals(1, tasks.size(), tasks.toString());
            JsonObject t = tasks.get(0).getAsJsonObject();
            assertEquals("Order primers", t.get("title").getAsString());
            assertEquals("DOING", t.get("columnId").getAsString());
            assertEquals("DOING", t.get("status").getAsString());
            assertEquals("[\"qPCR\",\"lab\"]", t.get("tags").toString());
            assertTrue(Files.exists(dir.resolve("home/.TBtools/TodoList/todo-data.json")));
        } finally {
            System.setProperty("user.home", home);
            TBtools.config = config;
        }
    }

    @Test
    void errorPaths() throws Exception {
        // These are the JSON-RPC 2.0 codes: -32601 for an unknown method and -32602 for invalid
        // parameters.
        assertEquals(-32601, call("No.such", "{}").getAsJsonObject("error").get("code").getAsInt());
        // The error names the missing outputPath rather than any problem with the nonexistent
        // x.fa.
        JsonObject e = call("FastaStat.process", "{\"inputPath\":\"x.fa\"}").getAsJsonObject("error");
        assertEquals(-32602, e.get("code").getAsInt());
        assertEquals("outputPath is required", e.get("message").getAsString());
    }

    /** Each tool refuses an input or output file outside the data folder and writes nothing there. */
    @Test
    void pathsOutsideTheDataFolderAreRefused() throws Exception {
        // Valid inputs inside the data folder. A second temp folder made below, with one file
        // x.fa, stands for the outside.
        String fa = write("inside.fa", ">a\nMKTAYIAKQRQISFVK\n>b\nMKTAYLAKQRQISFVK\n>c\nMKSAYLAKQRNISFVK\n");
        String gff = write("inside.gff3", "##gff-version 3\nchr1\tt\tmRNA\t1\t13\t.\t+\t.\tID=t1\n");
        Path other = Files.createTempDirectory("rpc-other");
        try {
            // A trailing slash so that file names can be appended directly.
            String o = other.toString().replace("\\", "/") + "/";
            Files.writeString(other.resolve("x.fa"), ">x\nACGT\n");
            // Each case places one path outside the data folder. For most it is the output. For
            // FastaStat it is once the input, for GxfSeqExtract the genome, and for GffCdsPhase
            // only the report. Every case must come back with -32602.
            for (String[] c : List.of(
                    new String[] {"FastaStat.process", "{\"inputPath\":\"" + fa + "\",\"outputPath\":\"" + o + "s.xls\"}"},
                    new String[] {"FastaStat.process", "{\"inputPath\":\"" + o + "x.fa\",\"outputPath\":\"" + out("x.xls") + "\"}"},
                    new String[] {"FastaSeqManipulator.process", "{\"inputPath\":\"" + fa + "\",\"outputPath\":\"" + o + "m.fa\"}"},
                    new String[] {"GXFFix.process", "{\"inputPath\":\"" + gff + "\",\"outputPath\":\"" + o + "f.gff3\"}"},
                    new String[] {"GffCdsPhase.process", "{\"inputPath\":\"" + gff + "\",\"outputCorrectPath\":\"" + out("c.gff3")
                            + "\",\"outputProblematicPath\":\"" + out("p.gff3") + "\",\"reportPath\":\"" + o + "r.txt\"}"},
                    new String[] {"GxfSeqExtract.process", "{\"gxfPath\":\"" + gff + "\",\"genomePath\":\"" + o + "x.fa\",\"outputPath\":\""
                            + out("g.fa") + "\",\"featureTag\":\"mRNA\",\"idTag\":\"ID\"}"},
                    new String[] {"BlastCompareTwoSeqSet.process", "{\"queryPath\":\"" + fa + "\",\"subjectPath\":\"" + fa
                            + "\",\"outputPath\":\"" + o + "b.tab\",\"options\":{\"outFmt\":6}}"},
                    new String[] {"OneStepBuildATree.process", "{\"inputPath\":\"" + fa + "\",\"outputPath\":\"" + o + "tree\"}"})) {
                JsonObject r = call(c[0], c[1]);
                assertTrue(r.has("error"), c[0] + " " + r);
                assertEquals(-32602, r.getAsJsonObject("error").get("code").getAsInt(), c[0] + " " + r);
            }
            // Only the seed file x.fa may remain outside, so no tool wrote there before refusing.
            try (var left = Files.list(other)) {
                assertEquals(List.of(other.resolve("x.fa")), left.toList());
            }
            // These outputs were requested inside the folder in cases where another path was
            // outside. None may exist, so refusal comes before any writing.
            for (String name : List.of("x.xls", "c.gff3", "p.gff3", "g.fa")) {
                assertFalse(Files.exists(dir.resolve(name)), name);
            }
        } finally {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when File.delete reaches it.
            try (var files = Files.walk(other)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    void fastaStatAndManipulation() throws Exception {
        // The input mixes CRLF and LF line ends, has text before the first header, and splits s3
        // over two lines: 28 plus 2 gives 30 bases.
        String fa = write("in.fa", "some text\r\n>s1 first\r\nACGTACGTAC\r\n>s2\nGGGGGCCCCCAAAAATTTTT\n>s3\nNNNNNNNNNNACGTACGTACGTACGTAC\nGG\n");
        JsonObject r = call("FastaStat.process", "{\"inputPath\":\"" + fa + "\",\"outputPath\":\"" + out("stat.xls") + "\"}")
                .getAsJsonObject("result");
        String summary = r.get("summary").getAsString();
        // Total 10 + 20 + 30 = 60. Sorted lengths 30, 20, 10 reach half the total, 30, with the
        // first sequence, so N50 is 30.
        assertTrue(summary.contains("Number of sequences:\t3") && summary.contains("Total length:\t60")
                && summary.contains("N50:\t30"), summary);
        // GC excludes N. s3 has 11 G or C among its 20 non-N bases, which gives 55.00 rather than
        // 11/30.
        assertEquals(List.of("SeqID\tLength\tGC(%)\tNumberOfN", "s1\t10\t50.00\t0", "s2\t20\t50.00\t0", "s3\t30\t55.00\t10"),
                Files.readAllLines(Path.of(out("stat.xls"))));

        // s1 ACGTACGTAC reversed and complemented is GTACGTACGT. Wrapped at four bases per line,
        // that gives GTAC, GTAC and GT, and the header keeps its description.
        call("FastaSeqManipulator.process", "{\"inputPath\":\"" + fa + "\",\"outputPath\":\"" + out("rc.fa")
                + "\",\"options\":{\"reverse\":true,\"complement\":true,\"basesPerLine\":4}}");
        assertEquals(List.of(">s1 first", "GTAC", "GTAC", "GT"), Files.readAllLines(Path.of(out("rc.fa"))).subList(0, 4));
    }

    @Test
    void gxfSequenceExtraction() throws Exception {
        // The genome is broken after 17 bases, so features crossing the break need the two lines
        // joined.
        String genome = write("genome.fa", ">chr1 test\n" + CHR1.substring(0, 17) + "\n" + CHR1.substring(17) + "\n");
        String gff = write("a.gff3", "##gff-version 3\n"
                + "chr1\tt\tmRNA\t1\t13\t.\t+\t.\tID=t1;Name=one\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t0\tParent=t1\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tParent=t1\n"
                + "chr1\tt\tCDS\t21\t26\t.\t-\t0\tParent=t2\n");
        String common = "\"genomePath\":\"" + genome + "\",\"outputPath\":\"" + out("cds.fa") + "\",\"featureTag\":\"CDS\",";
        // The CDS lines of t1 are listed out of order, and Parent groups them by transcript. t2
        // with its flank covers 21-28, AACCCTTT, whose reverse complement is AAAGGGTT.
        call("GxfSeqExtract.process", "{" + common + "\"gxfPath\":\"" + gff + "\",\"idTag\":\"Parent\",\"options\":{\"upStreamBases\":2}}");
        // Segments joined in genomic order; the minus-strand CDS is reverse-complemented with its
        // upstream flank (27-28) in front; the plus-strand flank falls off the sequence start.
        assertEquals(List.of(">t1", "ATGAAATAG", ">t2", "AAAGGGTT"), Files.readAllLines(Path.of(out("cds.fa"))));

        // The same features in GTF form, grouped by transcript_id.
        String gtf = write("a.gtf", "chr1\tt\ttranscript\t1\t13\t.\t+\t.\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t21\t26\t.\t-\t0\tgene_id \"g2\"; transcript_id \"t2\";\n");
        // The size limits apply to the joined sequence. t1's pieces are 6 and 3 bases, each
        // outside 7-9, but together they make 9 and pass. t2's 6 bases fall below 7, so t2 is left
        // out and named in the warnings. 9.0 shows that a fractional-looking number is accepted.
        JsonObject r = call("GxfSeqExtract.process", "{" + common + "\"gxfPath\":\"" + gtf
                + "\",\"idTag\":\"transcript_id\",\"options\":{\"minFeatureSize\":7,\"maxFeatureSize\":9.0}}").getAsJsonObject("result");
        assertEquals(List.of(">t1", "ATGAAATAG"), Files.readAllLines(Path.of(out("cds.fa"))));
        assertTrue(r.get("warnings").getAsString().contains("t2"), r.toString());
        // No file named genome plus digits .fa may remain, so any working copy of the genome has
        // been removed.
        assertTrue(Files.list(dir).noneMatch(f -> f.getFileName().toString().matches("genome\\d+\\.fa")), "genome copy left behind");
    }

    @Test
    void gxfFix() throws Exception {
        // CDS c2 comes before its gene and mRNA and carries phase 2.
        String gff = write("fix.gff3", "##gff-version 3\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t2\tID=c2;Parent=t1\n"
                + "chr1\tt\tgene\t1\t13\t.\t+\t.\tID=g1\n"
                + "chr1\tt\tmRNA\t1\t13\t.\t+\t.\tID=t1;Parent=g1\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tID=c1;Parent=t1\n");
        call("GXFFix.process", "{\"inputPath\":\"" + gff + "\",\"outputPath\":\"" + out("fixed.gff3") + "\"}");
        // Sorted under the gene, exons made from the CDS, and the phase of the second CDS corrected.
        List<String> fixed = Files.readAllLines(Path.of(out("fixed.gff3")));
        assertEquals(List.of("chr1\tt\tgene\t1\t13\t.\t+\t.\tID=g1", "chr1\tt\tmRNA\t1\t13\t.\t+\t.\tID=t1;Parent=g1"), fixed.subList(1, 3));
        // The first CDS, 1-6, is 6 bases long, and 6 mod 3 is 0, so the next CDS starts at phase
        // 0.
        assertTrue(fixed.contains("chr1\tt\tCDS\t11\t13\t.\t+\t0\tID=c2;Parent=t1"), fixed.toString());
        // One exon line is made per CDS, two in all.
        assertEquals(2, fixed.stream().filter(l -> l.contains("\texon\t")).count(), fixed.toString());
    }

    @Test
    void blastWithNumericOptions() throws Exception {
        // The query is bases 11-70 of this 84-base gene, 60 bases, so it matches s1 in full. s2 is
        // an unrelated ACGT repeat.
        String gene = "ATGGCTTCTAAAGGTGAAGAACTGTTCACCGGTGTTGTTCCGATCCTGGTTGAACTGGACGGTGACGTTAACGGTCACAAATTC";
        String q = write("q.fa", ">q\n" + gene.substring(10, 70) + "\n");
        String s = write("s.fa", ">s1\n" + gene + "\n>s2\n" + "ACGT".repeat(20) + "\n");
        // outFmt and numOfHits sent as JSON numbers must reach BLAST as 6 and 5, not 6.0 and 5.0.
        JsonObject r = call("BlastCompareTwoSeqSet.process", "{\"queryPath\":\"" + q + "\",\"subjectPath\":\"" + s
                + "\",\"outputPath\":\"" + out("q.tab") + "\",\"options\":{\"outFmt\":6,\"numOfHits\":5,\"threadNum\":1}}");
        assertEquals("SUCCESS", r.getAsJsonObject("result").get("resultType").getAsString(), r.toString());
        // The first row reads q against s1 at 100.000 percent identity over 60 bases.
        assertTrue(Files.readAllLines(Path.of(out("q.tab"))).get(0).startsWith("q\ts1\t100.000\t60\t"));
    }

    @Test
    void oneStepTree() throws Exception {
        String pep = write("p.fa", ">a\nMKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEK\n"
                + ">b\nMKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEK\n"
                + ">c\nMKTAYLAKQRQISFVKSHFSRQLDERLGLIEVQAPILSRVGDGTQDNLSGAEK\n"
                + ">d\nMKSAYLAKQRQISFVKAHFSRQLDERLGLIEVQVPILSRVGDGTQDNLSGVEK\n"
                + ">e\nMKSAYLAKQRNISFVKAHFSRQLDERLGLIEVQVPILARVGDGTSDNLSGVEK\n");
        // The reply gives the tree file path, which is read back to check that each name appears
        // followed by a branch-length colon.
        JsonObject r = call("OneStepBuildATree.process", "{\"inputPath\":\"" + pep + "\",\"outputPath\":\"" + out("tree")
                + "\",\"options\":{\"model\":\"LG\",\"threads\":1}}").getAsJsonObject("result");
        String tree = Files.readString(Path.of(r.get("treeFilePath").getAsString()));
        for (String id : List.of("a", "b", "c", "d", "e")) {
            assertTrue(tree.contains(id + ":"), tree);
        }
        // d and e share the changes a, b and c lack: they form a clade of their own.
        assertTrue(tree.trim().matches(".*\\((d:[^,()]+,e|e:[^,()]+,d):[^,()]+\\).*"), tree);
    }

    @Test
    void cdsPhaseSplitKeepsGtf() throws Exception {
        // t1 has CDS 1-6 and 11-13, the second with phase 2. t2 lies on the minus strand with a
        // single 5-base CDS.
        String gtf = write("in.gtf", "chr1\tt\ttranscript\t1\t13\t.\t+\t.\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t1\t6\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\tCDS\t11\t13\t.\t+\t2\tgene_id \"g1\"; transcript_id \"t1\";\n"
                + "chr1\tt\ttranscript\t21\t30\t.\t-\t.\tgene_id \"g2\"; transcript_id \"t2\";\n"
                + "chr1\tt\tCDS\t21\t25\t.\t-\t0\tgene_id \"g2\"; transcript_id \"t2\";\n");
        JsonObject stats = call("GffCdsPhase.process", "{\"inputPath\":\"" + gtf + "\",\"outputCorrectPath\":\"" + out("ok.gtf")
                + "\",\"outputProblematicPath\":\"" + out("bad.gtf") + "\",\"reportPath\":\"" + out("r.txt") + "\"}")
                .getAsJsonObject("result").getAsJsonObject("stats");
        assertEquals(2, stats.get("totalTranscriptCount").getAsInt());
        assertEquals(1, stats.get("problematicTranscriptCount").getAsInt());
        // The wrong phase of the second CDS is corrected; the GTF attribute column is kept as read.
        assertEquals("chr1\tt\tCDS\t11\t13\t.\t+\t0\tgene_id \"g1\"; transcript_id \"t1\";", Files.readAllLines(Path.of(out("ok.gtf"))).get(2));
        assertEquals(2, Files.readAllLines(Path.of(out("bad.gtf"))).size());
    }
}
