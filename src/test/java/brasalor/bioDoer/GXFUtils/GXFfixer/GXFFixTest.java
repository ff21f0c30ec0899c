/*
 * Runs GXFFix from the command line on small GFF3 files and compares the written output line by
 * line. The first test gives transcripts only as CDS and exon lines and expects rebuilt gene and
 * mRNA lines, derived UTRs and exon, and an order by gene, then by position. The other two check
 * that an mRNA with no children goes to a side file named from the output path, and that its gene
 * stays in the main output as well when another mRNA still needs it.
 */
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

    /**
     * Joins one nine-column tab-separated line with score "."; start and end are written as
     * passed, so reversed coordinates can be given.
     */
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
        // t2's CDS is written 500 to 400 and t1's two CDS lines are out of order, while t2 has no
        // exon at all.
        Files.writeString(dir.resolve("in.gff3"), String.join("\n", "##gff-version 3",
                line("chr2", "src", "CDS", 500, 400, "-", "0", "ID=cds2;Parent=t2"),
                line("chr1", "src", "CDS", 300, 350, "+", "0", "ID=cds1b;Parent=t1"),
                line("chr1", "src", "CDS", 100, 150, "+", "0", "ID=cds1a;Parent=t1"),
                line("chr1", "src", "exon", 80, 150, "+", ".", "ID=e1;Parent=t1"),
                line("chr1", "src", "exon", 300, 380, "+", ".", "ID=e2;Parent=t1")) + "\n");

        GXFFix.main(new String[]{"--inGXF", dir.resolve("in.gff3").toString(), "--outGff3", dir.resolve("out.gff3").toString()});

        // t1's exons span 80-380, so gene and mRNA cover 80-380; five_prime_UTR runs from exon
        // start 80 to first CDS start minus one, 99, and three_prime_UTR from last CDS end plus
        // one, 351, to exon end 380. t2 gets an exon equal to its CDS, 400-500. Added lines carry
        // source TBtools, and the gene ID is the transcript ID plus ".gene".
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

    /**
     * An output name without a GFF extension, as the batch run gives ("x.gff3.fixed"): the mRNA
     * without children goes to "x.gff3.fixed.dangling" and stays there after the final sort.
     */
    @Test
    void danglingMrnaKeepsItsSideFileBesideAnOutputWithoutExtension() throws Exception {
        // g2's mRNA t2 has no exon or CDS, so it is the dangling one.
        Files.writeString(dir.resolve("in.gff3"), String.join("\n", "##gff-version 3",
                line("chr1", "src", "gene", 100, 150, "+", ".", "ID=g1"),
                line("chr1", "src", "mRNA", 100, 150, "+", ".", "ID=t1;Parent=g1"),
                line("chr1", "src", "exon", 100, 150, "+", ".", "ID=e1;Parent=t1"),
                line("chr1", "src", "CDS", 100, 150, "+", "0", "ID=c1;Parent=t1"),
                line("chr1", "src", "gene", 500, 900, "+", ".", "ID=g2"),
                line("chr1", "src", "mRNA", 500, 900, "+", ".", "ID=t2;Parent=g2")) + "\n");
        // The name ends in ".fixed", not a GFF extension, so ".dangling" is appended to the whole
        // name; with "out.gff3" in the third test it goes before the extension instead.
        Path out = dir.resolve("out.gff3.fixed");

        GXFFix.main(new String[]{"--inGXF", dir.resolve("in.gff3").toString(), "--outGff3", out.toString()});

        // Lines starting with "#" are dropped so any header lines in the side file don't count.
        List<String> dangling = Files.readAllLines(dir.resolve("out.gff3.fixed.dangling"));
        assertEquals(List.of(line("chr1", "src", "gene", 500, 900, "+", ".", "ID=g2"),
                line("chr1", "src", "mRNA", 500, 900, "+", ".", "ID=t2;Parent=g2")),
                dangling.stream().filter(l -> !l.startsWith("#")).toList());
        List<String> main = Files.readAllLines(out);
        // Five lines are left, which matches the header plus the four lines of g1's transcript,
        // and none of them mention t2 or g2.
        assertEquals(5, main.size(), main.toString());
        assertEquals(List.of(), main.stream().filter(l -> l.contains("ID=t2") || l.contains("ID=g2")).toList());
    }

    /**
     * A gene with one dangling mRNA beside a normal one: the gene line stays in the main output for
     * the normal mRNA and is also written to the dangling file for the dangling one.
     */
    @Test
    void geneWithNormalAndDanglingMrnaStaysInBothFiles() throws Exception {
        Files.writeString(dir.resolve("in.gff3"), String.join("\n", "##gff-version 3",
                line("chr1", "src", "gene", 100, 900, "+", ".", "ID=g1"),
                line("chr1", "src", "mRNA", 100, 150, "+", ".", "ID=t1;Parent=g1"),
                line("chr1", "src", "exon", 100, 150, "+", ".", "ID=e1;Parent=t1"),
                line("chr1", "src", "CDS", 100, 150, "+", "0", "ID=c1;Parent=t1"),
                line("chr1", "src", "mRNA", 500, 900, "+", ".", "ID=t2;Parent=g1")) + "\n");
        // With a .gff3 extension the side file becomes out.dangling.gff3.
        Path out = dir.resolve("out.gff3");

        GXFFix.main(new String[]{"--inGXF", dir.resolve("in.gff3").toString(), "--outGff3", out.toString()});

        // The gene g1 is written to the side file together with t2, its dangling mRNA.
        assertEquals(List.of(line("chr1", "src", "gene", 100, 900, "+", ".", "ID=g1"),
                line("chr1", "src", "mRNA", 500, 900, "+", ".", "ID=t2;Parent=g1")),
                Files.readAllLines(dir.resolve("out.dangling.gff3")).stream().filter(l -> !l.startsWith("#")).toList());
        List<String> main = Files.readAllLines(out);
        // The main output still holds g1, now with only t1 under it.
        assertEquals(List.of(line("chr1", "src", "gene", 100, 900, "+", ".", "ID=g1"),
                line("chr1", "src", "mRNA", 100, 150, "+", ".", "ID=t1;Parent=g1")),
                main.stream().filter(l -> l.contains("\tgene\t") || l.contains("\tmRNA\t")).toList());
    }
}
