/*
 * Builds a representative gene set from a genome FASTA and a GFF3/GTF annotation inside a working
 * directory. process() first links or copies the genome into that directory and predicts the two
 * ID fields that tie CDS features to their parent transcripts. It then filters the annotation to
 * representative features, extracts their CDS from the genome, and translates those CDS into
 * proteins; each step reads the temporary file the previous one wrote. Finally it writes prefixed
 * copies of the genome, CDS, proteins and annotation, deletes the temporary files and the link,
 * and returns the four final paths in a GenomeAnalysisInitResultantFile.
 */
package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioDoer.GXFUtils.GXFToRepresentativeGXF;
import brasalor.bioDoer.GXFUtils.GxfIDAppender;
import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaIndex.FastaIDAppender;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.GFF.ExtractFeaturefromGFF3andGenome;
import brasalor.bioIO.GTF.ExtractFeaturefromGTFandGenome;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;
import brasalor.bioIO.ORF.Translater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.ArrayList;

import sybeLia.ArgsParser;
import sybeLia.CopyFileUtil;
import sybeLia.DeleteFileUtil;
import sybeLia.DevTools;

/**
 *
 * <p>
 * Wrap up some program to obtain representative info for a gene.</p>
 * 1. Predict the ID features(Transcript_id and Parent in GXF files)
 * <br>2. Extract representative gene structure, CDS and protein sequences based on valid ID features
 * <br>3. Append the ID prefix to the genome, CDS, protein and gene structure files
 */
public class GenomeAnalysisInit {

    private File wkDirectory;
    private File inGenome;
    private File inGxf;

    public File getWkDirectory() {
        return wkDirectory;
    }

    public void setWkDirectory(File wkDirectory) {
        this.wkDirectory = wkDirectory;
    }

    public File getInGenome() {
        return inGenome;
    }

    public void setInGenome(File inGenome) {
        this.inGenome = inGenome;
    }

    public File getInGxf() {
        return inGxf;
    }

    public void setInGxf(File inGxf) {
        this.inGxf = inGxf;
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    public void setIdPrefix(String idPrefix) {
        this.idPrefix = idPrefix;
    }
    /**
     * Prepended to sequence and feature IDs in every final output; the empty default leaves IDs
     * unchanged.
     */
    private String idPrefix = "";

    /**
     * wkDirectory, inGenome and inGxf must be set before calling; a null one causes a
     * NullPointerException at its first use.
     */
    public GenomeAnalysisInitResultantFile process() throws IOException, InterruptedException {

        ArrayList<File> tmpFileArr = new ArrayList<>();

        //---Create the working directory and a link for input Genome File
        if (!wkDirectory.exists()) {
            if (!wkDirectory.mkdirs()) {
                throw new IOException("Can't create an output directory with path \n [" + wkDirectory.getAbsolutePath() + "]");
            }
        }

        // Rejects a path that exists as a plain file, or a directory this process cannot write to.
        if (!wkDirectory.isDirectory() || !wkDirectory.canWrite()) {
            throw new IOException("Please set a valid working directory.\n" + wkDirectory.getAbsolutePath() + " is not a valid Directory.");
        }

        // An existing file with this name is reused as-is rather than recreated.
        File genomeLink = new File(wkDirectory, inGenome.getName() + ".link");
        if (!genomeLink.exists()) {
            try {
                // A hard link avoids copying a large genome; when the link fails with
                // FileSystemException, for example across file systems, the file is copied
                // instead.
                Files.createLink(genomeLink.toPath(), inGenome.toPath());
            } catch (FileSystemException e) {
                System.err.println("...Fail to create link from " + inGenome.getAbsolutePath() + " to " + genomeLink.getAbsolutePath() + " .\nNow Copy File to Destination Position.");
                CopyFileUtil.copyFile(inGenome.getAbsolutePath(), genomeLink.getAbsolutePath(), true);
            }
        }

        //--- Predict ID field
        System.err.println("===> Predict Representative Feature IDs.... <===");

        String[] predictIDs = GXFToRepresentativeGXF.predictIds(inGxf);
        // Both predicted fields are required: index 0 drives the representative filter and both
        // are passed to CDS extraction.
        if (predictIDs[0] == null || predictIDs[1] == null) {
            throw new IOException("Annotation file of " + inGxf.getAbsolutePath() + " do not posses CDS<=>Parent/transcript_id.");
        }
        System.err.println("For Genome:" + predictIDs[0] + "\t" + predictIDs[1]);

        System.err.println("===> Finished Representative Feature IDs.... <===");

        //-- Filter out representative gene structure features
        System.err.println("===> Get Representative GXF files.... <===");
        // File.createTempFile needs a prefix of at least three characters, so a genome file name
        // shorter than that throws IllegalArgumentException.
        File represenrGXF = File.createTempFile(inGenome.getName(), ".gxf", wkDirectory);

        tmpFileArr.add(represenrGXF);
        // The pattern matches any text containing "exon" or any text containing "UTR".
        GXFToRepresentativeGXF.filter(inGxf, represenrGXF, predictIDs[0], "(.*exon.*)|(.*UTR.*)");

        System.err.println("===> Finished Representative GXF files.... <===");

        System.err.println("===> Finished Extract Gene Position Info. .... <===");

        //--- Get CDS files
        System.err.println("===> Get Representative CDS files.... <===");
        File cds = File.createTempFile(inGenome.getName(), ".cds", wkDirectory);
        tmpFileArr.add(cds);
        // Extraction reads the filtered annotation and the genome link, so it must run after the
        // filter step above.
        getCDSFiles(genomeLink, represenrGXF, predictIDs, cds);
        System.err.println("===> Finished Representative CDS files.... <===");

        //--- Get Protein files
        System.err.println("===> Get Representative Protein files.... <===");
        File pep = File.createTempFile(inGenome.getName(), ".pep", wkDirectory);
        tmpFileArr.add(pep);
        // Translation reads the temporary CDS file, so it must come after extraction and before
        // the temporary files are deleted.
        cds2pep(cds, pep);
        System.err.println("===> Finished Representative Protein files.... <===");

        //--- Append ID prefix to Genome, CDS, Protein and GXF files

        File finalGenome = new File(wkDirectory, inGenome.getName().replaceAll("\\.f(ast|n)a$", "") + ".genome.fa");

        FastaIDAppender.process(genomeLink, finalGenome, this.idPrefix);
        // Only a .fasta or .fna ending is stripped: "chr.fasta" gives "chr.cds", while "chr.fa"
        // keeps its ending and gives "chr.fa.cds".
        File finalCds = new File(wkDirectory, inGenome.getName().replaceAll("\\.f(ast|n)a$", "") + ".cds");
        File finalPep = new File(wkDirectory, inGenome.getName().replaceAll("\\.f(ast|n)a$", "") + ".pep");
        // For example "genes.gff3" gives "genes.representative.gff3".
        File finalGxf = new File(wkDirectory, inGxf.getName().replaceAll(".g(t|f)f3?$", "") + ".representative.gff3");

        FastaIDAppender.process(cds, finalCds, this.idPrefix);
        FastaIDAppender.process(pep, finalPep, this.idPrefix);
        GxfIDAppender.process(represenrGXF, finalGxf, this.idPrefix);

        // Temporary files are removed only after all four final files have been written from them.
        for (File curFile : tmpFileArr) {
            DeleteFileUtil.deleteFile(curFile.getAbsolutePath());
        }
        if (genomeLink.exists()) {
            // deleteOnExit is registered as a fallback in case the immediate delete below does not
            // succeed.
            genomeLink.deleteOnExit();

            genomeLink.delete();
            DevTools.recordLog("Delete Tmp Genome Fasta File Link: " + genomeLink.getName());
        }

        //Remove Tmp Fasta Index File
        System.err.println(new File(genomeLink.getAbsolutePath() + ".TBtools.fa").delete());
        System.err.println(new File(genomeLink.getAbsolutePath() + ".TBtools.fa.fai").delete());

        GenomeAnalysisInitResultantFile gairf = new GenomeAnalysisInitResultantFile();
        gairf.genomeFile = finalGenome;
        gairf.cdsFile = finalCds;
        gairf.pepFile = finalPep;
        gairf.gxfFile = finalGxf;

        return gairf;
    }

    private void getCDSFiles(File inGenome, File inGxf, String[] idSet, File outCDS) throws IOException {
        // Any type other than GFF3 is handled by the GTF extractor.
        GussorOfGtfAndGff.FileType curFileType = GussorOfGtfAndGff.predictFileType(inGxf);
        if (curFileType.equals(GussorOfGtfAndGff.FileType.GFF3)) {
            ExtractFeaturefromGFF3andGenome Efgg = new ExtractFeaturefromGFF3andGenome();
            Efgg.setGff3File(inGxf.getAbsolutePath());
            Efgg.setOutFeatureFile(outCDS.getAbsolutePath());
            Efgg.setInGenome(inGenome.getAbsolutePath());
            System.err.println(Efgg.process(idSet[0], idSet[1], false).toString());
            Efgg.close();
        } else {
            ExtractFeaturefromGTFandGenome Efgg = new ExtractFeaturefromGTFandGenome();

            Efgg.setGtfFile(inGxf.getAbsolutePath());
            Efgg.setOutFeatureFile(outCDS.getAbsolutePath());
            Efgg.setInGenome(inGenome.getAbsolutePath());
            System.err.println(Efgg.process(idSet[0], idSet[1], false).toString());
        }
    }

    /** Writes every CDS record translated with the standard genetic code under its ID. */
    public static void cds2pep(File inCDS, File outPep) throws IOException {
        Translater tl = new Translater();
        FastaReader fr = new FastaReader(inCDS);
        BufferedWriter bw = new BufferedWriter(new FileWriter(outPep));
        Fasta curFa;
        while (fr.hasNext()) {
            curFa = fr.getNext();
            bw.write(">" + curFa.getFormatId() + "\n");
            // All whitespace, including line breaks inside a record, is removed so the sequence is
            // translated as one unbroken string.
            bw.write(tl.translate(curFa.getSeq().replaceAll("\\s+", "")) + "\n");
        }
        bw.close();
        fr.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // add options into parser
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--wkDir", "Set working directory");
        ap.addArgs("--inGenome", "Set genome sequence file");
        ap.addArgs("--inGxf", "Set gene structure annnotation file of genome");
        // An empty default lets --idPrefix be omitted, in which case no prefix is added to IDs.
        ap.addArgs("--idPrefix", "Specify id prefix for genome", "");
        if (ap.parseArgs(args)) {
            File wkdir = new File(ap.getValue("--wkDir"));
            File inGenome = new File(ap.getValue("--inGenome"));
            File inGxf = new File(ap.getValue("--inGxf"));
            String idPrefix = ap.getValue("--idPrefix");
            GenomeAnalysisInit gai = new GenomeAnalysisInit();
            gai.setInGenome(inGenome);
            gai.setInGxf(inGxf);
            gai.setIdPrefix(idPrefix);
            gai.setWkDirectory(wkdir);
            gai.process();
        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }

    }

}
