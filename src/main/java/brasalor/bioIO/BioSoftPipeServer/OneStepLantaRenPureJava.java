/*
 * Runs GenomeAnalysisInit on each genome and merges the proteins into one file and the gene
 * positions into the gff and plot tables. It then runs an all-against-all protein search and
 * passes the hits and positions to LantaRenPureJavaRunner. It finally reads the runner's
 * collinearity file back into gene links, plus a chromosome layout when two genomes differ. The
 * steps must run in this order, because each reads files the previous one wrote under wkDirectory
 * with the shared prefix.
 */
package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.GXF.AttrParser.GXFconverter;
import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import sybeLia.EnvirmentVarTest;

/**
 * Synteny of two genomes in one step: GenomeAnalysisInit on each genome (representative gene
 * models and proteins, IDs prefixed G1_/G2_ when the genomes differ), an all-against-all protein
 * search (DIAMOND, else BLAST+), then LantaRenPureJavaRunner. Writes, with the prefix
 * &lt;genome1&gt;.vs.&lt;genome2&gt; (spaces as '_') in the working directory: .gff (chr, gene,
 * start, end), .genePosForPlot.tab.xls (plus the names without prefix), .geneLinks.tab.xls (the
 * collinear gene pairs) and, for two different genomes, .MultipleSynteny.ChrLayout.tab.xls.
 */
public class OneStepLantaRenPureJava {

    private File wkDirectory;
    private File inGenome_1, inGenome_2, inGxf_1, inGxf_2;
    private int numberOfThread = 2;

    public void setWkDirectory(File wkDirectory) {
        this.wkDirectory = wkDirectory;
    }

    public void setInGenome_1(File inGenome_1) {
        this.inGenome_1 = inGenome_1;
    }

    public void setInGenome_2(File inGenome_2) {
        this.inGenome_2 = inGenome_2;
    }

    public void setInGxf_1(File inGxf_1) {
        this.inGxf_1 = inGxf_1;
    }

    public void setInGxf_2(File inGxf_2) {
        this.inGxf_2 = inGxf_2;
    }

    public void setNumberOfThread(int numberOfThread) {
        this.numberOfThread = numberOfThread;
    }

    public void process() throws Exception {
        // Example: "A thaliana.fa" against "B.fa" gives A_thaliana.fa.vs.B.fa.
        String prefix = inGenome_1.getName().replaceAll("\\s+", "_") + ".vs." + inGenome_2.getName().replaceAll("\\s+", "_");
        // The run counts as self only when both the genome and the annotation resolve to the same
        // files. It then makes one pass with no ID prefix, keeps all collinear pairs and writes no
        // layout.
        boolean self = inGenome_1.getCanonicalFile().equals(inGenome_2.getCanonicalFile())
                && inGxf_1.getCanonicalFile().equals(inGxf_2.getCanonicalFile());
        File pep = new File(wkDirectory, prefix + ".pep");
        File gff = new File(wkDirectory, prefix + ".gff");
        File plotPos = new File(wkDirectory, prefix + ".genePosForPlot.tab.xls");
        List<String> idPrefixes = self ? List.of("") : List.of("G1_", "G2_");
        List<LinkedHashSet<String>> chrsPerGenome = new ArrayList<>();
        // The three writers close before the search, so the combined protein file is complete on
        // disk when the search reads it.
        try (BufferedWriter pepBw = new BufferedWriter(new FileWriter(pep));
             BufferedWriter gffBw = new BufferedWriter(new FileWriter(gff));
             BufferedWriter posBw = new BufferedWriter(new FileWriter(plotPos))) {
            for (int i = 0; i < idPrefixes.size(); i++) {
                GenomeAnalysisInit gai = new GenomeAnalysisInit();
                // Each genome runs in its own subdirectory, genome1 or genome2.
                gai.setWkDirectory(new File(wkDirectory, "genome" + (i + 1)));
                gai.setInGenome(i == 0 ? inGenome_1 : inGenome_2);
                gai.setInGxf(i == 0 ? inGxf_1 : inGxf_2);
                gai.setIdPrefix(idPrefixes.get(i));
                GenomeAnalysisInitResultantFile res = gai.process();
                HashSet<String> pepIds = new HashSet<>();
                FastaReader fr = new FastaReader(res.pepFile);
                while (fr.hasNext()) {
                    Fasta fa = fr.getNext();
                    pepIds.add(fa.getFormatId());
                    // Proteins of both genomes go into one file, wrapped at 60 residues, which
                    // serves as both query and database.
                    pepBw.write(">" + fa.getFormatId() + "\n" + fa.getFormatSeq(60) + "\n");
                }
                fr.close();
                chrsPerGenome.add(writeGenePositions(res.gxfFile, pepIds, idPrefixes.get(i), gffBw, posBw));
            }
        }
        File blast = new File(wkDirectory, prefix + ".blast");
        // Each external step throws IOException on a non-zero exit, so a failed search stops the
        // run before the runner.
        searchHomologs(pep, blast);
        LantaRenPureJavaRunner.run(blast.getAbsolutePath(), gff.getAbsolutePath(), wkDirectory, prefix, false);
        writeGeneLinks(new File(wkDirectory, prefix + ".collinearity"), new File(wkDirectory, prefix + ".geneLinks.tab.xls"), self);
        if (!self) {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(wkDirectory, prefix + ".MultipleSynteny.ChrLayout.tab.xls")))) {
                for (int i = 0; i < 2; i++) {
                    String name = (i == 0 ? inGenome_1 : inGenome_2).getName().replaceAll("[\\s:]+", "_");
                    bw.write(name + ": " + String.join(" ", chrsPerGenome.get(i)) + "\n");
                    // Strips G1_ or G2_ from the start of each name, e.g. "G1_chr1 G1_chr2"
                    // becomes "chr1 chr2".
                    bw.write("#DISPLAY_ORIG_CHR: " + String.join(" ", chrsPerGenome.get(i)).replaceAll("(^| )G[12]_", "$1") + "\n");
                }
            }
        }
    }

    /**
     * Writes chr, gene, start, end for the gene models that have a protein, the first record of each (its ID is then
     * taken out of pepIds); returns the chromosomes in file order.
     */
    private static LinkedHashSet<String> writeGenePositions(File gxf, HashSet<String> pepIds, String idPrefix,
            BufferedWriter gffBw, BufferedWriter posBw) throws IOException {
        LinkedHashSet<String> chrs = new LinkedHashSet<>();
        GXFReader reader = new GXFReader(gxf);
        // GTF records go through gtf2gff before their ID attribute is read; GFF records are read
        // as they are.
        GXFconverter converter = reader.getGffOrGtf() == GussorOfGtfAndGff.FileType.GTF ? new GXFconverter() : null;
        while (reader.hasNext()) {
            GXF rec = reader.getNext();
            if (converter != null) {
                converter.gtf2gff(rec);
            }
            LinkedHashSet<String> ids = rec.getAttributes().get("ID");
            // Only the first ID value is used, and records without an ID are skipped.
            String id = ids == null ? null : ids.iterator().next();
            // remove makes the first record with a given ID the only one written, and records
            // whose ID has no protein are skipped. chrs therefore lists only chromosomes that hold
            // a written gene.
            if (id != null && pepIds.remove(id)) {
                chrs.add(rec.getChrId());
                String line = rec.getChrId() + "\t" + id + "\t" + rec.getStart() + "\t" + rec.getEnd();
                gffBw.write(line + "\n");
                // The last two columns drop the first idPrefix.length() characters, e.g. G1_chr1
                // and G1_gene1 become chr1 and gene1; in a self run the prefix is empty.
                posBw.write(line + "\t" + rec.getChrId().substring(idPrefix.length()) + "\t" + id.substring(idPrefix.length()) + "\n");
            }
        }
        reader.close();
        return chrs;
    }

    /** All-against-all protein search to a BLAST table (outfmt 6): DIAMOND when installed, else BLAST+. */
    private void searchHomologs(File pep, File outBlast) throws IOException, InterruptedException {
        // The database is built beside the protein file as <pep>.db.
        String db = pep.getAbsolutePath() + ".db";
        String threads = Integer.toString(numberOfThread);
        // Both tools use e-value 1e-10, at most five targets per query, tabular format 6 and
        // numberOfThread threads.
        if (EnvirmentVarTest.isCommandReturnZero("diamond version")) {
            ExternalProgram.run("diamond", "makedb", "--in", pep.getAbsolutePath(), "-d", db);
            ExternalProgram.run("diamond", "blastp", "-q", pep.getAbsolutePath(), "-d", db, "-o",
                    outBlast.getAbsolutePath(), "-e", "1e-10", "--max-target-seqs", "5", "--outfmt", "6", "-p", threads);
        } else {
            ExternalProgram.run("makeblastdb", "-in", pep.getAbsolutePath(), "-dbtype", "prot", "-out", db);
            ExternalProgram.run("blastp", "-query", pep.getAbsolutePath(), "-db", db, "-out", outBlast.getAbsolutePath(),
                    "-evalue", "1e-10", "-max_target_seqs", "5", "-outfmt", "6", "-num_threads", threads);
        }
    }

    /** Gene pairs of the collinear blocks; between two genomes only pairs across them, genome 1 first. */
    private static void writeGeneLinks(File collinearity, File out, boolean self) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(collinearity));
             BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] c = line.split("\t");
                // Comment lines and lines with fewer than three tab columns are skipped; columns 1
                // and 2 hold the gene pair.
                if (line.startsWith("#") || c.length < 3) {
                    continue;
                }
                String a = c[1].trim(), b = c[2].trim();
                if (self) {
                    bw.write(a + "\t" + b + "\n");
                } else if (a.startsWith("G1_") != b.startsWith("G1_")) {
                    bw.write((a.startsWith("G1_") ? a + "\t" + b : b + "\t" + a) + "\n");
                }
            }
        }
    }
}
