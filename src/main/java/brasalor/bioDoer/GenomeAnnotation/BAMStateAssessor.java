/*
 * For each BAM file, computes genome-wide coverage percent and mean depth over every contig in the
 * BAM header, and counts the gene features of a GFF/GTF file that reach both a depth and a
 * coverage threshold. Gene regions are parsed once and the same list is shared by all tasks. Each
 * BAM is assessed by its own Callable on a fixed-size thread pool. Results are written in input
 * order as three text lines per BAM. Depth arrays come from querying a region and adding each
 * read's reference-aligned CIGAR blocks base by base.
 */
package brasalor.bioDoer.GenomeAnnotation;

import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BAMStateAssessor {

    private List<File> bamFiles;
    private File gffFile;
    /**
     * A percentage on a 0-100 scale, compared with a gene's share of covered bases.
     */
    private double coverageThreshold = 70.0;
    /**
     * Compared with a gene's mean per-base depth, which is summed depth divided by gene length.
     */
    private double depthThreshold = 10.0;
    private File outputFile;
    /**
     * Size of the thread pool; Executors.newFixedThreadPool rejects values below 1 with
     * IllegalArgumentException.
     */
    private int threads = 1;

    /**
     * Caps each genome-wide query array at 5,000,000 ints (about 20 MB), so a long contig is never
     * held in memory as one array.
     */
    private static final int DEPTH_CHUNK = 5_000_000;

    public List<File> getBamFiles() {
        return bamFiles;
    }

    public void setBamFiles(List<File> bamFiles) {
        this.bamFiles = bamFiles;
    }

    public File getGffFile() {
        return gffFile;
    }

    public void setGffFile(File gffFile) {
        this.gffFile = gffFile;
    }

    public double getCoverageThreshold() {
        return coverageThreshold;
    }

    public void setCoverageThreshold(double coverageThreshold) {
        this.coverageThreshold = coverageThreshold;
    }

    public double getDepthThreshold() {
        return depthThreshold;
    }

    public void setDepthThreshold(double depthThreshold) {
        this.depthThreshold = depthThreshold;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void process() throws IOException {
        if (bamFiles == null || bamFiles.isEmpty()) {
            throw new IllegalArgumentException("At least one BAM file is required");
        }
        final List<GenomeAnnotationRegion> geneRegions = parseGeneRegionsOnly(gffFile);
        // Falls back to a file named "output_file" in the working directory when no output file
        // was set.
        final File out = (outputFile != null) ? outputFile : new File("output_file");

        try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
            ExecutorService executor = Executors.newFixedThreadPool(threads);
            try {
            List<Future<BamStats>> futures = new ArrayList<>();

            // All BAMs are submitted before any result is awaited, so up to threads files are read
            // at the same time.
            for (File bam : bamFiles) {
                futures.add(executor.submit(new Callable<BamStats>() {
                    public BamStats call() throws Exception {
                        return assessOneBam(bam, geneRegions);
                    }
                }));
            }

            // Results are read by index, so output order follows bamFiles no matter which task
            // finishes first; get() blocks until that task is done.
            for (int i = 0; i < bamFiles.size(); i++) {
                File bam = bamFiles.get(i);
                BamStats stats;
                try {
                    stats = futures.get(i).get();
                } catch (Exception e) {
                    // An IOException raised inside a task arrives wrapped in ExecutionException
                    // and is rethrown unwrapped; any other failure, including an interruption that
                    // has no cause, becomes a RuntimeException.
                    if (e.getCause() instanceof IOException) {
                        throw (IOException) e.getCause();
                    }
                    throw new RuntimeException(e);
                }

                w.write("The coverage(ratio) of " + bam.getAbsolutePath() + " is " + stats.coveragePercent + "%");
                w.newLine();
                w.write("The depth of " + bam.getAbsolutePath() + "' is " + stats.depth);
                w.newLine();
                w.write(bam.getAbsolutePath() + "'s total gene number are " + stats.totalGenes
                        + ",expressed gene number are " + stats.expressedGenes);
                w.newLine();
            }
            } finally {
                // shutdownNow() in finally interrupts tasks still running when an earlier result
                // fails, and stops the pool threads on success.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Filled by one worker task and read by the writing thread only after Future.get(), which
     * makes the worker's writes visible.
     */
    private static class BamStats {
        double coveragePercent;
        double depth;
        int totalGenes;
        int expressedGenes;
    }

    /**
     * Keeps only records whose feature equals "gene" after trimming and ignoring case; a
     * non-numeric start or end makes parseInt throw NumberFormatException.
     */
    private static List<GenomeAnnotationRegion> parseGeneRegionsOnly(File gffFile) throws FileNotFoundException, IOException {
        List<GenomeAnnotationRegion> list = new ArrayList<>();
        GXFReader reader = new GXFReader(gffFile);
        try {
            while (reader.hasNext()) {
                GXF gxf = reader.getNext();
                String feature = gxf.getFeature();
                if (feature == null) {
                    continue;
                }
                if (!"gene".equalsIgnoreCase(feature.trim())) {
                    continue;
                }
                String chr = gxf.getChrId();
                int start = Integer.parseInt(gxf.getStart().trim());
                int end = Integer.parseInt(gxf.getEnd().trim());
                // Reversed coordinates are swapped so every region has start <= end.
                if (start > end) {
                    int t = start;
                    start = end;
                    end = t;
                }
                list.add(new GenomeAnnotationRegion(chr, start, end));
            }
        } finally {
            reader.close();
        }
        return list;
    }

    /**
     * Opens a separate SamReader for each call, so no reader is shared between threads; SILENT
     * validation skips record checks while reading.
     */
    private BamStats assessOneBam(File bam, List<GenomeAnnotationRegion> geneRegions) throws IOException {
        BamStats stats = new BamStats();
        try (SamReader reader = SamReaderFactory.makeDefault()
                .validationStringency(ValidationStringency.SILENT)
                .open(bam)) {
            long totalBases = 0;
            long coveredBases = 0;
            long totalDepth = 0;
            SAMSequenceDictionary dict = reader.getFileHeader().getSequenceDictionary();
            for (SAMSequenceRecord seq : dict.getSequences()) {
                String contig = seq.getSequenceName();
                int len = seq.getSequenceLength();
                totalBases += len;
                // Walks each contig in chunks of DEPTH_CHUNK bases; a 12,000,000 bp contig gives
                // chunks 1-5,000,000, 5,000,001-10,000,000 and 10,000,001-12,000,000.
                for (int chunkStart = 1; chunkStart <= len; chunkStart += DEPTH_CHUNK) {
                    int chunkEnd = Math.min(chunkStart + DEPTH_CHUNK - 1, len);
                    int[] depth = computeDepthForContig(reader, contig, chunkStart, chunkEnd);
                    for (int i = 0; i < depth.length; i++) {
                        int d = depth[i];
                        if (d > 0) {
                            coveredBases++;
                        }
                        totalDepth += d;
                    }
                }
            }
            // Rounded to two decimals: 1,234,567 covered of 10,000,000 bases gives 1234.567, which
            // rounds to 1235 and becomes 12.35; zero total bases gives 0.0.
            stats.coveragePercent = (totalBases > 0)
                    ? (Math.round((coveredBases * 10000.0 / totalBases)) / 100.0) : 0.0;
            // Mean depth over all header bases, also to two decimals: a total depth of 25,000,000
            // over 10,000,000 bases gives 2.5.
            stats.depth = (totalBases > 0)
                    ? (Math.round((totalDepth * 100.0 / totalBases)) / 100.0) : 0.0;
            int expressed = 0;
            // A gene counts as expressed only if both thresholds hold; for example, 800 covered
            // bases and a depth sum of 15,000 over 1000 bp give 80% and 15.0, which pass the
            // defaults of 70 and 10.
            for (GenomeAnnotationRegion g : geneRegions) {
                int glen = g.length();
                // Genes of zero or negative length are skipped and are not counted in totalGenes
                // either.
                if (glen <= 0) {
                    continue;
                }
                int[] geneDepth = computeDepthForContig(reader, g.getChr(), g.getStart(), g.getEnd());
                long covBases = 0;
                long sumDepth = 0;
                for (int i = 0; i < geneDepth.length; i++) {
                    int d = geneDepth[i];
                    if (d > 0) {
                        covBases++;
                    }
                    sumDepth += d;
                }
                double covPct = (covBases * 100.0) / glen;
                double dep = (sumDepth * 1.0) / glen;
                if (dep >= depthThreshold && covPct >= coverageThreshold) {
                    expressed++;
                }
                stats.totalGenes++;
            }
            stats.expressedGenes = expressed;
        }
        return stats;
    }

    /**
     * Returns per-base depth for the 1-based inclusive range start..end, with index 0 standing for
     * position start; query(..., false) returns every record that overlaps the range.
     */
    private int[] computeDepthForContig(SamReader reader, String contig, int start, int end) throws IOException {
        int len = end - start + 1;
        int[] depth = new int[len];
        SAMRecordIterator it = reader.query(contig, start, end, false);
        try {
            while (it.hasNext()) {
                SAMRecord rec = it.next();
                for (int[] block : getReferenceBlocks(rec)) {
                    int bStart = block[0];
                    int bEnd = block[1];
                    // Each block is clipped to the queried range, so a read spanning a chunk
                    // boundary adds depth in each chunk only for its own part and no base is
                    // counted twice. No flag filtering is applied, so every returned record adds
                    // depth.
                    int overlapStart = Math.max(bStart, start);
                    int overlapEnd = Math.min(bEnd, end);
                    for (int pos = overlapStart; pos <= overlapEnd; pos++) {
                        int idx = pos - start;
                        if (idx >= 0 && idx < len) {
                            depth[idx]++;
                        }
                    }
                }
            }
        } finally {
            // Closed in finally because a SamReader allows only one open iterator, and the next
            // query on this reader would fail otherwise.
            it.close();
        }
        return depth;
    }

    /**
     * Turns a record's CIGAR into 1-based inclusive reference intervals. M, =, X and D add a block
     * and advance, so deletions count as depth. N advances without a block. I, S, H and P do not
     * touch the reference. Start 100 with 10M5N3D2M gives [100,109], [115,117] and [118,119].
     */
    private static List<int[]> getReferenceBlocks(SAMRecord rec) {
        List<int[]> blocks = new ArrayList<>();
        // Without CIGAR detail the whole aligned span is used as a single block.
        if (rec.getCigar() == null || rec.getCigar().isEmpty()) {
            blocks.add(new int[]{rec.getAlignmentStart(), rec.getAlignmentEnd()});
            return blocks;
        }
        int refPos = rec.getAlignmentStart();
        for (CigarElement e : rec.getCigar().getCigarElements()) {
            int len = e.getLength();
            switch (e.getOperator()) {
                case M:
                case D:
                case EQ:
                case X:
                    blocks.add(new int[]{refPos, refPos + len - 1});
                    refPos += len;
                    break;
                case N:
                    refPos += len;
                    break;
                case I:
                case S:
                case H:
                case P:
                    break;
                default:
                    refPos += len;
                    break;
            }
        }
        return blocks;
    }
}
