/*
 * Reads gene-like features from a GFF/GTF file and merges overlapping ones on each chromosome into
 * gene regions. When chromosome lengths are supplied and geneOnly is false, it also tiles the gaps
 * before, between and after those regions into non-gene windows of at most interval bases. parse()
 * rebuilds both result lists on each call, and writeRegionTxt writes chromosome, start, end and
 * label as tab-separated lines. Setters come first, then parse(), then the getters or the writer.
 */
package brasalor.bioDoer.GenomeAnnotation;

import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GFFRegionParser {

    public static final String LABEL_GENE = "gene_region";
    public static final String LABEL_NON_GENE = "non_gene_region";
    /**
     * Matched against lowercased feature names when geneOnly is false.
     */
    private static final List<String> GENE_FEATURES = List.of("gene", "mrna", "transcript");

    private File gffFile;
    /**
     * Keys must match the chromosome ids in the GFF for the gaps to line up; chromosomes absent
     * from this map get no non-gene windows.
     */
    private Map<String, Integer> chromLengths;
    /**
     * Largest window size for non-gene segments; gaps of at most this length stay as one window.
     */
    private int interval = 5000;
    private boolean geneOnly = false;

    /**
     * Null until parse() runs; sorted by chromosome and start, with overlaps merged.
     */
    private List<GenomeAnnotationRegion> mergedGeneRegions;
    private List<RegionWithLabel> allRegionsWithLabels;

    public File getGffFile() {
        return gffFile;
    }

    public void setGffFile(File gffFile) {
        this.gffFile = gffFile;
    }

    public Map<String, Integer> getChromLengths() {
        return chromLengths;
    }

    public void setChromLengths(Map<String, Integer> chromLengths) {
        this.chromLengths = chromLengths;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isGeneOnly() {
        return geneOnly;
    }

    public void setGeneOnly(boolean geneOnly) {
        this.geneOnly = geneOnly;
    }

    public List<GenomeAnnotationRegion> getMergedGeneRegions() {
        return mergedGeneRegions;
    }

    public List<RegionWithLabel> getAllRegionsWithLabels() {
        return allRegionsWithLabels;
    }

    public void parse() throws FileNotFoundException, IOException {
        mergedGeneRegions = new ArrayList<>();
        allRegionsWithLabels = new ArrayList<>();
        List<GenomeAnnotationRegion> rawGeneRegions = new ArrayList<>();

        GXFReader reader = new GXFReader(gffFile);
        try {
            while (reader.hasNext()) {
                GXF gxf = reader.getNext();
                String feature = gxf.getFeature();
                if (feature == null) {
                    continue;
                }
                String f = feature.toLowerCase();
                if (geneOnly) {
                    if (!"gene".equals(f)) {
                        continue;
                    }
                } else if (!GENE_FEATURES.contains(f)) {
                    continue;
                }
                String chr = gxf.getChrId();
                int start = Integer.parseInt(gxf.getStart().trim());
                int end = Integer.parseInt(gxf.getEnd().trim());
                if (start > end) {
                    int t = start; start = end; end = t;
                }
                rawGeneRegions.add(new GenomeAnnotationRegion(chr, start, end));
            }
        } finally {
            reader.close();
        }

        // With no gene features, whole chromosomes are tiled only when geneOnly is false and
        // lengths are given; otherwise both lists stay empty.
        if (rawGeneRegions.isEmpty()) {
            if (!geneOnly && chromLengths != null && !chromLengths.isEmpty()) {
                addNonGeneRegionsOnly();
            }
            return;
        }

        // Sorting by chromosome name and then start puts overlapping regions next to each other,
        // which the single-pass merge below relies on.
        rawGeneRegions.sort(Comparator.comparing(GenomeAnnotationRegion::getChr)
                .thenComparing(GenomeAnnotationRegion::getStart));

        for (GenomeAnnotationRegion r : rawGeneRegions) {
            if (mergedGeneRegions.isEmpty()) {
                mergedGeneRegions.add(new GenomeAnnotationRegion(r.getChr(), r.getStart(), r.getEnd()));
                continue;
            }
            GenomeAnnotationRegion last = mergedGeneRegions.get(mergedGeneRegions.size() - 1);
            // A region merges only when its start is at or before the last end: [100,200],
            // [150,300] and [301,400] become [100,300] and [301,400], so adjacent regions that
            // only touch stay separate.
            if (!r.getChr().equals(last.getChr()) || r.getStart() > last.getEnd()) {
                mergedGeneRegions.add(new GenomeAnnotationRegion(r.getChr(), r.getStart(), r.getEnd()));
            } else {
                int newEnd = Math.max(last.getEnd(), r.getEnd());
                mergedGeneRegions.set(mergedGeneRegions.size() - 1,
                        new GenomeAnnotationRegion(last.getChr(), last.getStart(), newEnd));
            }
        }

        if (geneOnly) {
            for (GenomeAnnotationRegion r : mergedGeneRegions) {
                allRegionsWithLabels.add(new RegionWithLabel(r, LABEL_GENE));
            }
            return;
        }

        // 生成 non_gene_region
        List<RegionWithLabel> nonGeneList = new ArrayList<>();
        // Without chromosome lengths, only gene regions are produced.
        if (chromLengths != null) {
            Map<String, List<GenomeAnnotationRegion>> genesByChr = new LinkedHashMap<>();
            for (GenomeAnnotationRegion r : mergedGeneRegions) {
                genesByChr.computeIfAbsent(r.getChr(), chromName -> new ArrayList<>()).add(r);
            }
            // The TreeMap copy walks chromosomes in name order and leaves the caller's map
            // unchanged.
            for (final Map.Entry<String, Integer> e : new TreeMap<>(chromLengths).entrySet()) {
                String chrom = e.getKey();
                int length = e.getValue();
                List<GenomeAnnotationRegion> genesOnChr = genesByChr.getOrDefault(chrom, new ArrayList<GenomeAnnotationRegion>());
                genesOnChr.sort(Comparator.comparing(GenomeAnnotationRegion::getStart));
                // Starting at 0 makes the first gap begin at base 1.
                int prevEnd = 0;
                for (GenomeAnnotationRegion g : genesOnChr) {
                    int gStart = g.getStart();
                    int gEnd = g.getEnd();
                    if (prevEnd + 1 <= gStart - 1) {
                        int gapLen = gStart - prevEnd - 1;
                        if (gapLen > interval) {
                            // A long gap is cut into interval-sized windows: with prevEnd 1000,
                            // gStart 13001 and interval 5000, the gap 1001-13000 gives 1001-6000,
                            // 6001-11000 and 11001-13000.
                            for (int k = 1; prevEnd + 1 + (k - 1) * interval <= gStart - 1; k++) {
                                int segStart = prevEnd + 1 + (k - 1) * interval;
                                int segEnd = Math.min(prevEnd + k * interval, gStart - 1);
                                GenomeAnnotationRegion seg = new GenomeAnnotationRegion(chrom, segStart, segEnd);
                                nonGeneList.add(new RegionWithLabel(seg, LABEL_NON_GENE));
                                if (segEnd >= gStart - 1) break;
                            }
                        } else {
                            nonGeneList.add(new RegionWithLabel(
                                    new GenomeAnnotationRegion(chrom, prevEnd + 1, gStart - 1), LABEL_NON_GENE));
                        }
                    }
                    // Merged regions do not overlap, so prevEnd only grows along the chromosome.
                    prevEnd = gEnd;
                }
                // A tail exists only when the last gene ends before the chromosome length.
                if (prevEnd < length) {
                    int tailStart = prevEnd + 1;
                    int tailEnd = length;
                    int tailLen = tailEnd - tailStart + 1;
                    if (tailLen > interval) {
                        // With prevEnd 20000, a length of 31000 and interval 5000, this gives
                        // 20001-25000, 25001-30000 and 30001-31000.
                        for (int k = 1; tailStart + (k - 1) * interval <= tailEnd; k++) {
                            int segStart = tailStart + (k - 1) * interval;
                            int segEnd = Math.min(tailStart + k * interval - 1, tailEnd);
                            nonGeneList.add(new RegionWithLabel(
                                    new GenomeAnnotationRegion(chrom, segStart, segEnd), LABEL_NON_GENE));
                            if (segEnd >= tailEnd) break;
                        }
                    } else {
                        nonGeneList.add(new RegionWithLabel(
                                new GenomeAnnotationRegion(chrom, tailStart, tailEnd), LABEL_NON_GENE));
                    }
                }
            }
        }

        for (GenomeAnnotationRegion r : mergedGeneRegions) {
            allRegionsWithLabels.add(new RegionWithLabel(r, LABEL_GENE));
        }
        allRegionsWithLabels.addAll(nonGeneList);
        // Gene and non-gene regions are combined and ordered by GenomeAnnotationRegion.COMPARATOR.
        allRegionsWithLabels.sort(Comparator.comparing(RegionWithLabel::getRegion, GenomeAnnotationRegion.COMPARATOR));
    }

    /**
     * Tiles each chromosome from base 1 in interval steps; a length of 12000 with interval 5000
     * gives 1-5000, 5001-10000 and 10001-12000, and lengths of zero or less are skipped.
     */
    private void addNonGeneRegionsOnly() {
        for (final Map.Entry<String, Integer> e : new TreeMap<>(chromLengths).entrySet()) {
            String chrom = e.getKey();
            int length = e.getValue();
            if (length <= 0) continue;
            for (int start = 1; start <= length; start = start + interval) {
                int end = Math.min(start + interval - 1, length);
                allRegionsWithLabels.add(new RegionWithLabel(
                        new GenomeAnnotationRegion(chrom, start, end), LABEL_NON_GENE));
            }
        }
    }

    public void writeRegionTxt(File outFile) throws IOException {
        // Before parse() has run, this returns without creating the file.
        if (allRegionsWithLabels == null) {
            return;
        }
        try (BufferedWriter w = new BufferedWriter(new FileWriter(outFile))) {
            for (RegionWithLabel rwl : allRegionsWithLabels) {
                GenomeAnnotationRegion r = rwl.getRegion();
                w.write(r.getChr() + "\t" + r.getStart() + "\t" + r.getEnd() + "\t" + rwl.getLabel());
                w.newLine();
            }
        }
    }
}
