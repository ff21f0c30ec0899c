package brasalor.bioIO.SAM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * A bin index of a position-sorted SAM file (as written by SAMFileSorter, one '\n' per line): for
 * every reference and bin of binSize bases, the byte offset of its first record. The index is also
 * written to a text file (reference, bin, offset).
 */
public class SAMIndexer {

    private int binSize = 100000;
    private File sortedSam;
    private final HashMap<String, TreeMap<Long, Long>> index = new HashMap<>();

    public void setBinSize(int binSize) {
        this.binSize = binSize;
    }

    public void init(File sortedSam, File outSai) throws IOException {
        this.sortedSam = sortedSam;
        index.clear();
        long offset = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sortedSam), StandardCharsets.ISO_8859_1));
             BufferedWriter bw = new BufferedWriter(new FileWriter(outSai))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("@") && !line.trim().isEmpty()) {
                    SAM s = new SAM(line);
                    long bin = Long.parseLong(s.getPos()) / binSize;
                    if (index.computeIfAbsent(s.getRname(), k -> new TreeMap<>()).putIfAbsent(bin, offset) == null) {
                        bw.write(s.getRname() + "\t" + bin + "\t" + offset + "\n");
                    }
                }
                offset += line.length() + 1;
            }
        }
    }

    /** The records on chr that overlap start..end (by their start and sequence length). */
    public ArrayList<SAM> fetchRegionSAM(String chr, int start, int end) throws IOException {
        ArrayList<SAM> out = new ArrayList<>();
        TreeMap<Long, Long> bins = index.get(chr);
        if (bins == null) {
            return out;
        }
        // Start one bin early so reads beginning just before the region are seen.
        Long from = bins.floorKey((long) start / binSize - 1);
        long offset = bins.get(from == null ? bins.firstKey() : from);
        try (FileInputStream in = new FileInputStream(sortedSam)) {
            in.getChannel().position(offset);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String line;
            while ((line = br.readLine()) != null) {
                SAM s = new SAM(line);
                int pos = Integer.parseInt(s.getPos());
                if (!s.getRname().equals(chr) || pos > end) {
                    break;
                }
                if (pos + s.getSeq().length() - 1 >= start) {
                    out.add(s);
                }
            }
        }
        return out;
    }
}
