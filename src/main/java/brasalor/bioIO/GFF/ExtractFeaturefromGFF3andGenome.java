/*
 * Cuts feature sequences out of a genome FASTA using a GFF3 or GTF annotation. process reads the
 * annotation once through GXFReader, keeping only records of the requested feature type and
 * collecting their start/end pairs into Group objects keyed by each value of the grouping
 * attribute, in first-seen order; GTF records are first given GFF3 keys by GXFconverter. It then
 * writes a re-wrapped temporary copy of the genome beside the output file, indexes it with htsjdk,
 * and for each group joins the segments, adds flanks, applies the size filter and writes one FASTA
 * record. The setters must be called before process, whose finally block closes the genome again.
 */
package brasalor.bioIO.GFF;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.GXF.AttrParser.GXFconverter;
import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;
import brasalor.bioIO.SeqTools.CommonNuc;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Extracts the sequence of every feature group from a genome: records of one feature type are
 * grouped by the value of an attribute (e.g. CDS by Parent), their segments joined in genomic order
 * and reverse-complemented on the '-' strand, with optional flanks and a size filter. The genome is
 * read at random through an index of a normalised temporary copy, which process removes again.
 */
public class ExtractFeaturefromGFF3andGenome {

    private String gxfFile;
    private String outFeatureFile;
    private String inGenome;
    private boolean onlyUpOrDownStreamBases = false;
    private int upStreamBases = 0;
    private int downStreamBases = 0;
    /**
     * Size limits stay as text and are turned into numbers by limit only after the annotation has
     * been read, so a malformed value fails there with NumberFormatException.
     */
    private String maxFeatureSize = "";
    private String minFearureSize = "";
    /**
     * Set by openGenome and cleared by close; process calls close in a finally block, so both are
     * normally null outside process.
     */
    private File genomeCopy;
    private IndexedFastaSequenceFile genome;

    public void setGff3File(String gff3File) {
        this.gxfFile = gff3File;
    }

    public void setOutFeatureFile(String outFeatureFile) {
        this.outFeatureFile = outFeatureFile;
    }

    public void setInGenome(String inGenome) {
        this.inGenome = inGenome;
    }

    public void setOnlyUpOrDownStreamBases(boolean onlyUpOrDownStreamBases) {
        this.onlyUpOrDownStreamBases = onlyUpOrDownStreamBases;
    }

    public void setUpStreamBases(int upStreamBases) {
        this.upStreamBases = upStreamBases;
    }

    public void setDownStreamBases(int downStreamBases) {
        this.downStreamBases = downStreamBases;
    }

    /** "" means no limit; "1000" and "1000.0" are both accepted. */
    public void setMaxFeatureSize(String maxFeatureSize) {
        this.maxFeatureSize = maxFeatureSize;
    }

    public void setMinFearureSize(String minFearureSize) {
        this.minFearureSize = minFearureSize;
    }

    /**
     * Null or blank text gives the default none; otherwise the text is parsed as a double and
     * truncated toward zero, so "1000.9" becomes 1000.
     */
    private static long limit(String size, long none) {
        return size == null || size.trim().isEmpty() ? none : (long) Double.parseDouble(size.trim());
    }

    /** One group of segments sharing the ID value. */
    private static final class Group {
        String chr;
        String strand;
        String attr;
        /**
         * Each entry is {start, end} of one record, 1-based and inclusive as in the annotation.
         */
        final List<long[]> segs = new ArrayList<>();
    }

    /**
     * @return warnings (records without the ID attribute, unknown sequences, filtered groups)
     */
    public StringBuffer process(String featureTag, String idTag, boolean retainAttr) throws IOException {
        StringBuffer warnings = new StringBuffer();
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        GXFReader reader = new GXFReader(new File(gxfFile));
        // Only GTF input is converted; GFF3 and UNKNOWN records are used with their attributes as
        // read.
        GXFconverter converter = reader.getGffOrGtf() == GussorOfGtfAndGff.FileType.GTF ? new GXFconverter() : null;
        try {
            while (reader.hasNext()) {
                GXF gxf = reader.getNext();
                if (!featureTag.equals(gxf.getFeature())) {
                    continue;
                }
                if (converter != null) {
                    converter.gtf2gff(gxf);
                }
                // The check comes after conversion, so keys added by gtf2gff (Parent from
                // transcript_id, for example) count here.
                if (!gxf.getAttributes().containsKey(idTag)) {
                    warnings.append("No ").append(idTag).append(" attribute: ").append(gxf.getOriginalRegord()).append('\n');
                    continue;
                }
                // A record with several values for the key, such as Parent=t1,t2, adds its segment
                // to each of those groups. Chromosome, strand and attribute text come from the
                // first record of a group only; later records on another chromosome or strand are
                // still added to it.
                for (String id : gxf.getAttributes().get(idTag)) {
                    Group g = groups.get(id);
                    if (g == null) {
                        g = new Group();
                        g.chr = gxf.getChrId();
                        g.strand = gxf.getStrand();
                        String[] cols = gxf.getOriginalRegord().split("\t", 9);
                        // The raw ninth column of the first record, kept for the header when
                        // retainAttr is set; empty if the line had only eight columns.
                        g.attr = cols.length == 9 ? cols[8] : "";
                        groups.put(id, g);
                    }
                    // A start or end that is not an integer, such as ".", throws
                    // NumberFormatException and ends the whole run; the finally block still closes
                    // the reader.
                    g.segs.add(new long[]{Long.parseLong(gxf.getStart().trim()), Long.parseLong(gxf.getEnd().trim())});
                }
            }
        } finally {
            reader.close();
        }
        long min = limit(minFearureSize, 0), max = limit(maxFeatureSize, Long.MAX_VALUE);
        try {
            // The genome is opened only after the annotation parsed, and the outer finally deletes
            // the temporary copy even if writing fails.
            openGenome();
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFeatureFile))) {
                for (String id : groups.keySet()) {
                    Group g = groups.get(id);
                    if (!genome.getIndex().hasIndexEntry(g.chr)) {
                        warnings.append("Sequence not in genome: ").append(g.chr).append(" (").append(id).append(")\n");
                        continue;
                    }
                    long chrLen = genome.getIndex().getIndexEntry(g.chr).getSize();
                    // Sorting by start joins segments in ascending genomic order whatever their
                    // file order; minus-strand groups are reverse-complemented as a whole later.
                    g.segs.sort((a, b) -> Long.compare(a[0], b[0]));
                    long size = 0;
                    StringBuilder seq = new StringBuilder();
                    // size is the summed segment length, e.g. segments 100-200 and 300-350 give
                    // 101 + 51 = 152; it is computed even when only flanks are written, so the
                    // filter always uses the feature length.
                    for (long[] s : g.segs) {
                        size += s[1] - s[0] + 1;
                        if (!onlyUpOrDownStreamBases) {
                            seq.append(region(g.chr, s[0], s[1], chrLen));
                        }
                    }
                    // Both limits are inclusive; with the defaults 0 and Long.MAX_VALUE nothing is
                    // dropped.
                    if (size < min || size > max) {
                        warnings.append("Size ").append(size).append(" out of range: ").append(id).append('\n');
                        continue;
                    }
                    boolean minus = "-".equals(g.strand);
                    long first = g.segs.get(0)[0], last = g.segs.get(g.segs.size() - 1)[1];
                    // On the '-' strand upstream lies to the right in genome coordinates, so the
                    // flanks swap sides. Example: first 1000, last 2000, up 50, down 10 takes
                    // 990-999 and 2001-2050, and after reverse-complementing the 50 upstream bases
                    // come first.
                    int left = minus ? downStreamBases : upStreamBases, right = minus ? upStreamBases : downStreamBases;
                    // region clips to the sequence, so a feature starting at base 1 gets an empty
                    // left flank rather than an error.
                    seq.insert(0, region(g.chr, first - left, first - 1, chrLen));
                    seq.append(region(g.chr, last + 1, last + right, chrLen));
                    // Any strand other than "-", including "." or "?", is written as on the plus
                    // strand; the Fasta here only serves to reverse-complement the joined string.
                    String out = minus ? new Fasta("", seq.toString()).getRevAndComp() : seq.toString();
                    // Header is the group ID, followed by a space and the raw attribute column
                    // when retainAttr is set.
                    bw.write(">" + id + (retainAttr ? " " + g.attr : "") + "\n" + CommonNuc.format(out) + "\n");
                }
            }
        } finally {
            close();
        }
        return warnings;
    }

    /** Bases from..to (1-based, inclusive), clipped to the sequence. */
    private String region(String chr, long from, long to, long chrLen) {
        // Example: chrLen 500, from 480, to 520 gives bases 480-500; when clipping leaves from >
        // to the result is "" so flanks past either end vanish.
        from = Math.max(1, from);
        to = Math.min(chrLen, to);
        return from > to ? "" : new String(genome.getSubsequenceAt(chr, from, to).getBases(), StandardCharsets.US_ASCII);
    }

    private void openGenome() throws IOException {
        // Releases any genome left from an earlier call so its temporary copy is not left behind.
        close();
        File out = new File(outFeatureFile).getAbsoluteFile();
        // getAbsoluteFile gives a bare file name a parent directory; the copy is created there, so
        // that directory must be writable.
        genomeCopy = File.createTempFile("genome", ".fa", out.getParentFile());
        FastaReader fr = new FastaReader(new File(inGenome));
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(genomeCopy))) {
            while (fr.hasNext()) {
                Fasta fa = fr.getNext();
                // Rewriting every record with 60-base lines gives the uniform line length a FASTA
                // index needs, whatever the input wrapping.
                bw.write(">" + fa.getFormatId() + "\n" + fa.getFormatSeq(60) + "\n");
            }
        } finally {
            fr.close();
        }
        FastaSequenceIndex index = FastaSequenceIndexCreator.buildFromFasta(genomeCopy.toPath());
        genome = new IndexedFastaSequenceFile(genomeCopy.toPath(), index);
    }

    /** Releases the genome index and deletes the temporary genome copy (process does so itself). */
    public void close() throws IOException {
        // Fields are nulled after release, so a second call does nothing.
        if (genome != null) {
            genome.close();
            genome = null;
        }
        if (genomeCopy != null) {
            genomeCopy.delete();
            genomeCopy = null;
        }
    }
}
