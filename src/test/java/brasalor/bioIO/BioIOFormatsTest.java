/*
 * Runs the format readers and writers on tiny files written into a JUnit temporary folder. A GFF3
 * record is read, edited and written back, and a BLAST XML report is streamed one query at a time
 * and turned into a tab table. Other tests compute SAM read depth over a region, build a BLAST
 * summary table, and align two sequences through an external muscle command. Each test builds its
 * input with the write helper, runs the code, then compares the exact text or values it produces.
 * Tests share only the per-test folder and never read each other's output.
 */
package brasalor.bioIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brasalor.bioDoer.GarteRoToolkit.miRCoverage.CalcRegionDepth;
import brasalor.bioIO.BioSoftPipeServer.MuscleServer;
import brasalor.bioIO.BlastXml.BlastConstants.BlastType;
import brasalor.bioIO.BlastXml.BlastXMLSummaryTable;
import brasalor.bioIO.BlastXml.BlastXmlReaderBigFile;
import brasalor.bioIO.BlastXml.BlastXmlToBlastFoolTable;
import brasalor.bioIO.BlastXml.Hsp;
import brasalor.bioIO.BlastXml.Iteration;
import brasalor.bioIO.GFF.Gff3Writer;
import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;
import brasalor.bioIO.ORF.Translater;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Readers and writers of the data formats on small files. */
class BioIOFormatsTest {

    /**
     * JUnit injects a fresh empty folder before each test and deletes it afterwards, so tests may
     * reuse file names such as r.xml without clashing.
     */
    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 into the temporary folder and hands back a File, the argument type
     * the readers take.
     */
    private File write(String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, text);
        return p.toFile();
    }

    @Test
    void gff3ReadAndWrite() throws Exception {
        // The input holds a comment line, a blank line and a trailing ##FASTA section around a
        // single feature line. The reader must skip the first two and yield no record from the
        // FASTA part, so hasNext is false after one getNext.
        File gff = write("a.gff3", "# comment\n\nchr1\tsrc\texon\t5\t9\t.\t-\t.\tID=e1;Parent=t1,t2;Note=a b\n"
                + "##FASTA\n>chr1\nACGT\n");
        assertEquals(GussorOfGtfAndGff.FileType.GFF3, GussorOfGtfAndGff.predictFileType(gff));
        GXFReader reader = new GXFReader(gff);
        GXF rec = reader.getNext();
        assertFalse(reader.hasNext());
        reader.close();
        // The Parent value "t1,t2" is split at the comma into a set of two IDs.
        assertEquals(Set.of("t1", "t2"), rec.getAttributes().get("Parent"));
        assertEquals(9, Integer.parseInt(rec.getEnd()));
        // Removing Note and nulling the score shows that the writer drops a removed attribute and
        // writes "." in the score column for a null score.
        rec.getAttributes().remove("Note");
        rec.setScore(null);
        File out = dir.resolve("out.gff3").toFile();
        Gff3Writer w = new Gff3Writer(out);
        w.writeOneGff3Record(rec);
        w.close();
        // The output is a version header followed by the one record, with its attributes rejoined
        // as ID then Parent and the values t1,t2 kept in their order.
        assertEquals(List.of("##gff-version 3", "chr1\tsrc\texon\t5\t9\t.\t-\t.\tID=e1;Parent=t1,t2"), Files.readAllLines(out.toPath()));
        // ATG gives M, AAA gives K, the stop TAG gives "*" and NNN gives X. The trailing AC of
        // this 14-base input forms no codon and adds nothing.
        assertEquals("MK*X", new Translater().translate("ATGAAATAGNNNAC"));
    }

    @Test
    void blastXmlWithoutFetchingTheDtd() throws Exception {
        // The DOCTYPE names an external DTD on a loopback address, and the reader must parse the
        // report without fetching it. The second iteration has an empty hit list and a "No hits
        // found" message.
        File xml = write("r.xml", "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE BlastOutput PUBLIC \"-//NCBI//NCBI BlastOutput/EN\" \"http://127.0.0.1:9/NCBI_BlastOutput.dtd\">\n"
                + "<BlastOutput><BlastOutput_program>blastp</BlastOutput_program><BlastOutput_iterations>"
                + "<Iteration><Iteration_query-ID>Query_1</Iteration_query-ID><Iteration_query-def>q1 some protein</Iteration_query-def>"
                + "<Iteration_query-len>50</Iteration_query-len><Iteration_hits><Hit><Hit_id>gnl|BL_ORD_ID|0</Hit_id><Hit_def>s1 other</Hit_def>"
                + "<Hit_accession>0</Hit_accession><Hit_len>60</Hit_len><Hit_hsps><Hsp><Hsp_bit-score>80.5</Hsp_bit-score>"
                + "<Hsp_score>200</Hsp_score><Hsp_evalue>1e-20</Hsp_evalue><Hsp_query-from>1</Hsp_query-from><Hsp_query-to>10</Hsp_query-to>"
                + "<Hsp_hit-from>3</Hsp_hit-from><Hsp_hit-to>11</Hsp_hit-to><Hsp_identity>8</Hsp_identity><Hsp_positive>9</Hsp_positive>"
                + "<Hsp_align-len>10</Hsp_align-len><Hsp_qseq>MKVLAAAGTW</Hsp_qseq><Hsp_hseq>MKIL-AAG-W</Hsp_hseq></Hsp></Hit_hsps></Hit></Iteration_hits></Iteration>"
                + "<Iteration><Iteration_query-ID>Query_2</Iteration_query-ID><Iteration_query-def>q2</Iteration_query-def>"
                + "<Iteration_query-len>5</Iteration_query-len><Iteration_hits></Iteration_hits><Iteration_message>No hits found</Iteration_message></Iteration>"
                + "</BlastOutput_iterations></BlastOutput>\n");
        BlastXmlReaderBigFile reader = new BlastXmlReaderBigFile(xml);
        // The type comes from BlastOutput_program, here blastp.
        assertEquals(BlastType.BlastP, reader.getBlastType());
        Iteration it = reader.getNext();
        Hsp hsp = it.getHitArr().get(0).getHitHspArr().get(0);
        assertEquals("q1 some protein", it.getQueryDef());
        // Hsp_gaps and Hsp_query-frame are absent from the XML, and their getters return "0"
        // rather than null.
        assertEquals("0", hsp.getHspGaps());
        assertEquals("0", hsp.getHspQueryFrame());
        assertEquals("MKIL-AAG-W", hsp.getHspHitseq());
        // A query with no hits still yields an Iteration whose hit list is empty.
        assertTrue(reader.getNext().getHitArr().isEmpty());
        assertFalse(reader.hasNext());
        reader.close();

        File table = dir.resolve("r.tab").toFile();
        BlastXmlToBlastFoolTable.xml2ShowerTable(xml, table);
        // Row 0 is a header. In row 1, 80.00 is 8 identities out of 10 aligned. The first 2 is
        // mismatches, 10 minus 8. The second 2 matches the two dashes in the hit sequence. Query
        // and subject names are the first words of the definitions, not Hit_id.
        assertEquals("q1\ts1\t80.00\t10\t2\t2\t1\t10\t3\t11\t1e-20\t80.5\ts1 other", Files.readAllLines(table.toPath()).get(1));
    }

    @Test
    void samRegionDepth() throws Exception {
        // The header lists c2 before c1, and read r1 sits at 5-8 on c2, inside the region's
        // coordinates but on another contig.
        File sam = write("r.sam", "@SQ\tSN:c2\tLN:100\n@SQ\tSN:c1\tLN:100\n"
                + "r1\t0\tc2\t5\t60\t4M\t*\t0\t0\tACGT\tIIII\n"
                + "r2\t0\tc1\t8\t60\t4M\t*\t0\t0\tACGT\tIIII\n"
                + "r3\t0\tc1\t3\t60\t4M\t*\t0\t0\tACGT\tIIII\n");
        CalcRegionDepth crd = new CalcRegionDepth();
        crd.init(sam);
        File depth = dir.resolve("depth.txt").toFile();
        // Each output line is an offset from the region start and a depth, one per base of 5-9.
        // Bases 5 and 6 give "0 1" and "1 1", base 7 gives "2 0", and bases 8 and 9 give "3 1" and
        // "4 1".
        crd.processRegion("c1:5-9", depth);
        // r3 covers 3-6 and r2 8-11 on c1; the read on c2 is not counted.
        assertEquals(List.of("0 1", "1 1", "2 0", "3 1", "4 1"), Files.readAllLines(depth.toPath()));
    }

    @Test
    void blastSummaryRowsHaveNineColumns() throws Exception {
        // A hit template with an empty HSP list, where only the description varies. The three hits
        // of q1 share the words heat, shock and kinase, while q2 has a single hit.
        String hit = "<Hit><Hit_id>h</Hit_id><Hit_def>%s</Hit_def><Hit_len>9</Hit_len><Hit_hsps></Hit_hsps></Hit>";
        File xml = write("s.xml", "<?xml version=\"1.0\"?>\n<BlastOutput><BlastOutput_program>blastp</BlastOutput_program><BlastOutput_iterations>"
                + "<Iteration><Iteration_query-def>q1</Iteration_query-def><Iteration_hits>" + String.format(hit, "heat shock kinase")
                + String.format(hit, "heat shock") + String.format(hit, "kinase") + "</Iteration_hits></Iteration>"
                + "<Iteration><Iteration_query-def>q2</Iteration_query-def><Iteration_hits>" + String.format(hit, "putative protein")
                + "</Iteration_hits></Iteration></BlastOutput_iterations></BlastOutput>\n");
        File table = dir.resolve("s.tab").toFile();
        new BlastXMLSummaryTable().summary(xml, table);
        List<String> rows = Files.readAllLines(table.toPath());
        // A description of stop words only leaves no word to count.
        assertEquals("q2\tNA\tNA\tputative protein\tNA\tNA\tNA\tNA\tNA", rows.get(1));
        // Splitting with limit -1 keeps trailing empty fields, so a stray tab at the end of the
        // header would change the count. The header is passed as the failure message.
        assertEquals(9, rows.get(0).split("\t", -1).length, rows.get(0));
    }

    @Test
    void muscleServerReturnsTheAlignment() throws Exception {
        // assertTimeoutPreemptively runs the call on another thread and abandons it after sixty
        // seconds, so a muscle process that never answers fails the test instead of hanging the
        // run.
        String aln = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> new MuscleServer("muscle -quiet").input("CATATAATATAGAATCATTGTTATG", "CATATAATATAGATCATTGTTATG"));
        // The reply has no line breaks between names and residues. The sequences are named seq1
        // and seq2 by input order, and the one-base-shorter second sequence gets a gap at column
        // 13.
        assertEquals(">seq1CATATAATATAGAATCATTGTTATG>seq2CATATAATATAG-ATCATTGTTATG", aln);
    }
}
