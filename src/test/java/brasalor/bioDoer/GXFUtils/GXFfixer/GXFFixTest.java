package brasalor.bioDoer.GXFUtils.GXFfixer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GXFFixTest {

    @TempDir
    Path dir;

    private static String line(String chr, String src, String type, int start, int end, String strand, String phase, String attr) {
        return String.join("\t", chr, src, type, String.valueOf(start), String.valueOf(end), ".", strand, phase, attr);
    }

    /**
     * Transcripts given only by their CDS and exon lines (one with reversed coordinates) get their
     * mRNA and gene lines back, UTRs and a missing exon are derived, and the result is written
     * gene, mRNA, then its children by position.
     */
    @Test
    void commandLineRecallsTranscriptsAndSortsByGene() throws Exception {
        Files.writeString(dir.resolve("in.gff3"), String.join("\n", "##gff-version 3",
                line("chr2", "src", "CDS", 500, 400, "-", "0", "ID=cds2;Parent=t2"),
                line("chr1", "src", "CDS", 300, 350, "+", "0", "ID=cds1b;Parent=t1"),
                line("chr1", "src", "CDS", 100, 150, "+", "0", "ID=cds1a;Parent=t1"),
                line("chr1", "src", "exon", 80, 150, "+", ".", "ID=e1;Parent=t1"),
                line("chr1", "src", "exon", 300, 380, "+", ".", "ID=e2;Parent=t1")) + "\n");

        GXFFix.main(new String[]{"--inGXF", dir.resolve("in.gff3").toString(), "--outGff3", dir.resolve("out.gff3").toString()});

        assertEquals(List.of("##gff-version 3",
                line("chr1", "TBtools", "gene", 80, 380, "+", ".", "ID=t1.gene"),
                line("chr1", "TBtools", "mRNA", 80, 380, "+", ".", "ID=t1;Parent=t1.gene"),
                line("chr1", "TBtools", "five_prime_UTR", 80, 99, "+", ".", "Parent=t1"),
                line("chr1", "src", "exon", 80, 150, "+", ".", "ID=e1;Parent=t1"),
                line("chr1", "src", "CDS", 100, 150, "+", "0", "ID=cds1a;Parent=t1"),
                line("chr1", "src", "CDS", 300, 350, "+", "0", "ID=cds1b;Parent=t1"),
                line("chr1", "src", "exon", 300, 380, "+", ".", "ID=e2;Parent=t1"),
                line("chr1", "TBtools", "three_prime_UTR", 351, 380, "+", ".", "Parent=t1"),
                line("chr2", "TBtools", "gene", 400, 500, "-", ".", "ID=t2.gene"),
                line("chr2", "TBtools", "mRNA", 400, 500, "-", ".", "ID=t2;Parent=t2.gene"),
                line("chr2", "TBtools", "exon", 400, 500, "-", ".", "Parent=t2"),
                line("chr2", "src", "CDS", 400, 500, "-", "0", "ID=cds2;Parent=t2")),
                Files.readAllLines(dir.resolve("out.gff3")));
    }
}
