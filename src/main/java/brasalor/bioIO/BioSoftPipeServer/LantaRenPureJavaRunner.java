package brasalor.bioIO.BioSoftPipeServer;

import brasalor.bioDoer.ComparativeGenomics.LantaRen.CollinearityBlock;
import brasalor.bioDoer.ComparativeGenomics.LantaRen.MCScanIOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lantaren.LantaRen;
import org.lantaren.classifier.DuplicateGeneClassifier;
import org.lantaren.config.InputFiles;
import org.lantaren.config.OutputOptions;
import org.lantaren.core.SyntenyParameters;

/**
 * Pure-Java runner for LantaRen related steps.
 *
 * Runs: 1) LantaRen (pure Java, org.lantaren) 2)
 * DuplicateGeneClassifier (pure Java, org.lantaren) 3) Normalize
 * gene_type -> genetype.tab.xls (tab separated, with header comments)
 * 4) TandemDupFinder (outputs TBtools.TDF.tab.xls) 5) a parse check of the
 * collinearity file
 *
 * Inputs: - gffFile (e.g. *.representative.gff3) - blastFile
 * (e.g. *.self.blast.new / collinearity source blast) - outputs go into
 * outDir/
 *
 */
public final class LantaRenPureJavaRunner {

    private LantaRenPureJavaRunner() {

    }

    /**
     * Run LantaRen-related pipeline steps with pure Java.
     *
     * @param blastFile path to the all-vs-all blast results (will be used by
     * LantaRen and TandemDupFinder)
     * @param gffFile path to representative gff3 (used by LantaRen and
     * TandemDupFinder)
     * @param outDir output directory for all result files (must exist or will
     * be created)
     * @param prefix prefix for output files (e.g., "sample1")
     * @param generateHtml whether to generate HTML visualization
     * @throws java.io.IOException if an argument is missing, the output
     * directory is unusable, or reading/writing files fails
     */
    public static void run(String blastFile, String gffFile, File outDir, String prefix, boolean generateHtml) throws IOException {
        // All argument checks run before anything touches the disk. Blank strings count as
        // missing.
        if (blastFile == null || blastFile.trim().isEmpty()) {
            throw new IOException("blastFile is required");
        }
        if (gffFile == null || gffFile.trim().isEmpty()) {
            throw new IOException("gffFile is required");
        }
        if (outDir == null) {
            throw new IOException("outDir is required");
        }
        if (prefix == null || prefix.trim().isEmpty()) {
            throw new IOException("prefix is required");
        }
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new IOException("Can't create output directory: " + outDir.getAbsolutePath());
        }
        if (!outDir.isDirectory() || !outDir.canWrite()) {
            throw new IOException("Invalid output directory (must exist and be writable): " + outDir.getAbsolutePath());
        }

        // output file base sanitize
        String safePrefix = prefix.replaceAll("\\s+", "_");
        File collinearityFile = new File(outDir, safePrefix + ".collinearity");
        File htmlDir = new File(outDir, safePrefix + ".html"); // html dir name
        File geneTypeFile = new File(outDir, safePrefix + ".gene_type");                 // will be created by classifier
        File tandemOutFile = new File(outDir, safePrefix + ".tandem");                    // LantaRen may write this
        File tdfOutFile = new File(outDir, safePrefix + ".TBtools.TDF.tab.xls");          // TandemDupFinder
        File geneTypeTabFile = new File(outDir, safePrefix + ".genetype.tab.xls");        // normalized output

        // default parameters
        SyntenyParameters params = new SyntenyParameters();

        // 1) Run LantaRen (pure java)
        System.err.println("===> [PureJava] Start LantaRen");
        LantaRen lantaren = new LantaRen();
        lantaren.setParameters(params);
        lantaren.setPairwiseOnly(false);

        InputFiles inputFiles = InputFiles.builder()
                .gffFile(gffFile)
                .blastFile(blastFile)
                .build();

        OutputOptions.Builder outputBuilder = OutputOptions.builder()
                .collinearityFile(collinearityFile.getAbsolutePath());

        if (generateHtml) {
            outputBuilder = outputBuilder.htmlDirectory(htmlDir.getAbsolutePath());
        } else {
            outputBuilder = outputBuilder.generateHtml(false);
        }

        OutputOptions outputOptions = outputBuilder.build();

        lantaren.run(inputFiles, outputOptions);

        // A missing tandem file only warns, and nothing later in this method reads it.
        if (!tandemOutFile.exists()) {
            // warn but continue
            System.err.println("[PureJava] Warning: tandem file not found: " + tandemOutFile.getAbsolutePath());
        }

        // 2) Run DuplicateGeneClassifier (pure java)
        System.err.println("===> [PureJava] Start duplicate_gene_classifier -> " + geneTypeFile.getAbsolutePath());
        DuplicateGeneClassifier classifier = new DuplicateGeneClassifier();
        classifier.setParameters(params);

        // classifyFromLantaRenResults(gffFile, blastFile, collinearFile, geneTypeFile)
        classifier.classifyFromLantaRenResults(
                gffFile,
                blastFile,
                collinearityFile.getAbsolutePath(),
                geneTypeFile.getAbsolutePath()
        );

        // 3) Normalize gene_type -> genetype.tab.xls
        System.err.println("===> [PureJava] Normalize gene_type -> genetype.tab.xls");
        // This also deletes the gene_type file once it has been normalized.
        normalizeGeneTypeTab(geneTypeFile, geneTypeTabFile);
        // sanity check: try to read first data line(skip comment/empty lines).
        if (geneTypeTabFile.exists() && geneTypeTabFile.length() != 0) {
            try (BufferedReader br = new BufferedReader(new FileReader(geneTypeTabFile))) {
                String l;
                int dataLines = 0;
                while ((l = br.readLine()) != null) {
                    l = l.trim();
                    if (l.isEmpty() || l.startsWith("#")) {
                        continue;
                    }
                    dataLines++;
                    // The loop stops at the first data line, so dataLines is only ever 0 or 1.
                    if (dataLines >= 1) {
                        break; // enough for sanity check
                    }
                }
                System.err.println("[PureJava] " + "genetype.tab.xls sanity: hasData=" + (dataLines > 0));
            }
        } else {
            System.err.println("[PureJava] Warning: genetype.tab.xls not found or empty: " + geneTypeTabFile.getAbsolutePath());
        }

        // 4) Run TandemDupFinder (pure java)
        System.err.println("===> [PureJava] Start TandemDupFinder -> " + tdfOutFile.getAbsolutePath());
        TandemDupFinder tdf = new TandemDupFinder();
        tdf.setInBlast(new File(blastFile));
        tdf.setInGffFile(new File(gffFile));
        tdf.setOutFile(tdfOutFile);
        // Fixed settings; run() does not expose them to callers.
        tdf.setMaxGaps(3);
        tdf.setMaxIndirectTime(1);
        tdf.process();

        if (!tdfOutFile.exists() || tdfOutFile.length() == 0) {
            System.err.println("[PureJava] Warning: TBtools.TDF.tab.xls not found or empty: " + tdfOutFile.getAbsolutePath());
        }

        // 5) Compatibility check: try to parse the collinearity file quickly
        try {
            ArrayList<CollinearityBlock> blocks = MCScanIOUtil.readCollinearity(collinearityFile);
            System.err.println("[PureJava] Compatibility check: parsed " + blocks.size() + " alignment blocks.");
        } catch (Exception ex) {
            // Log but don't fail the entire pipeline
            System.err.println("[PureJava] Compatibility check failed for collinearity: " + ex.getMessage());
        }
    }

    /**
     * Normalize the two-column gene_type file to genetype.tab.xls
     * (overwrite) with an explanatory header, then delete the gene_type file.
     * If the gene_type file does not exist, nothing is written.
     */
    private static void normalizeGeneTypeTab(File geneTypeFile, File geneTypeTabFile) throws IOException {
        if (!geneTypeFile.exists()) {
            return;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(geneTypeFile)); BufferedWriter bw = new BufferedWriter(new FileWriter(geneTypeTabFile))) {

            // header comments
            bw.write("# Note from AB:");
            bw.newLine();
            bw.write("# Singleton means that the gene is single-copy, which should not be the type of members of gene families.");
            bw.newLine();
            bw.write("# Dispersed means that the gene might arise from transposition, such as 'replicative transposition', 'non-replicative tranposition' or 'conservative tranpostion'");
            bw.newLine();
            bw.write("# Proximal means that the gene might arise from small-scale transposition or arise from tandem duplication and insertion of some other genes");
            bw.newLine();
            bw.write("# WGD or segmental means that the gene might arise from Whole Genome Duplication or Segmental Duplication.");
            bw.newLine();
            bw.write("# !Important Note Again: I do not guarantee the reliability of the explanation.");
            bw.newLine();

            String inLine;
            while ((inLine = br.readLine()) != null) {
                inLine = inLine.trim();
                if (inLine.isEmpty() || inLine.startsWith("#")) {
                    continue;
                }
                // Example: "g1\t3" is written as "g1\tTandem".
                String[] cols = inLine.split("\t");
                if (cols.length < 2) {
                    continue;
                }
                String geneId = cols[0];
                String dupCode = cols[1];
                String dupType;
                if ("0".equals(dupCode)) {
                    dupType = "Singleton";
                } else if ("1".equals(dupCode)) {
                    dupType = "Dispersed";
                } else if ("2".equals(dupCode)) {
                    dupType = "Proximal";
                } else if ("3".equals(dupCode)) {
                    dupType = "Tandem";
                } else if ("4".equals(dupCode)) {
                    dupType = "WGD or Segmental";
                } else {
                    dupType = dupCode;
                    // unknown code, keep as-is
                }
                bw.write(geneId + "\t" + dupType);
                bw.newLine();
            }
        }

        // remove the original gene_type file
        if (!geneTypeFile.delete()) {
            Logger.getLogger(LantaRenPureJavaRunner.class.getName()).log(Level.FINE, "Can't delete {0}", geneTypeFile.getAbsolutePath());
        }
    }

}
