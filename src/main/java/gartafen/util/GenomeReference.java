package gartafen.util;

import htsjdk.samtools.SAMSequenceRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference genome utilities for BAM to WIG converter
 */
public class GenomeReference {
    /**
     * The list is stored as passed and is not copied. The map and the total are built once in the
     * constructor, so later edits to the list show in getSequences and getSequenceCount but not in
     * lookups or the total.
     */
    private final List<SAMSequenceRecord> sequences;
    private final Map<String, SAMSequenceRecord> sequenceMap;
    private final long totalGenomeSize;
    
    /**
     * Constructor
     * @param sequences list of sequence records from BAM header
     */
    public GenomeReference(List<SAMSequenceRecord> sequences) {
        this.sequences = sequences;
        this.sequenceMap = new HashMap<>();
        
        // Lengths are ints, but their sum can exceed Integer.MAX_VALUE for a large genome, so it
        // is accumulated in a long.
        long totalSize = 0;
        for (SAMSequenceRecord seq : sequences) {
            // For a duplicate name the map keeps the last record, yet every copy still adds to the
            // total size.
            sequenceMap.put(seq.getSequenceName(), seq);
            totalSize += seq.getSequenceLength();
        }
        this.totalGenomeSize = totalSize;
    }
    
    /**
     * Get all sequences
     * @return list of sequence records
     */
    public List<SAMSequenceRecord> getSequences() {
        return sequences;
    }
    
    /**
     * Get sequence record by name
     * @param name sequence name
     * @return sequence record or null if not found
     */
    public SAMSequenceRecord getSequence(String name) {
        return sequenceMap.get(name);
    }
    
    /**
     * Check if sequence exists
     * @param name sequence name
     * @return true if sequence exists
     */
    public boolean hasSequence(String name) {
        return sequenceMap.containsKey(name);
    }
    
    /**
     * Get sequence length
     * @param name sequence name
     * @return sequence length or 0 if not found
     */
    public int getSequenceLength(String name) {
        // An unknown name and a sequence of length 0 both give 0 here; use hasSequence to tell
        // them apart.
        SAMSequenceRecord seq = sequenceMap.get(name);
        return seq != null ? seq.getSequenceLength() : 0;
    }
    
    /**
     * Get total genome size
     * @return total size in base pairs
     */
    public long getTotalGenomeSize() {
        return totalGenomeSize;
    }
    
    /**
     * Get number of sequences
     * @return number of sequences
     */
    public int getSequenceCount() {
        return sequences.size();
    }
    
    /**
     * Print genome summary
     */
    public void printSummary() {
        System.out.println("Genome Reference Summary:");
        System.out.println("  Total sequences: " + getSequenceCount());
        System.out.println("  Total genome size: " + formatGenomeSize(totalGenomeSize));
        System.out.println();
        System.out.println("Sequences:");
        for (SAMSequenceRecord seq : sequences) {
            System.out.printf("  %-20s %,12d bp%n", seq.getSequenceName(), seq.getSequenceLength());
        }
    }
    
    /**
     * Format genome size in human readable format
     * @param size size in base pairs
     * @return formatted string
     */
    public static String formatGenomeSize(long size) {
        // Uses decimal units with one decimal place: 3_100_000_000 gives "3.1 Gb", 1_500 gives
        // "1.5 Kb" and 999 gives "999 bp".
        if (size >= 1_000_000_000) {
            return String.format("%.1f Gb", size / 1_000_000_000.0);
        } else if (size >= 1_000_000) {
            return String.format("%.1f Mb", size / 1_000_000.0);
        } else if (size >= 1_000) {
            return String.format("%.1f Kb", size / 1_000.0);
        } else {
            return size + " bp";
        }
    }
    
    /**
     * Check if a region is valid
     * @param chromosome chromosome name
     * @param start start position (1-based)
     * @param end end position (1-based)
     * @return true if valid
     */
    public boolean isValidRegion(String chromosome, int start, int end) {
        SAMSequenceRecord seq = getSequence(chromosome);
        if (seq == null) {
            return false;
        }
        // Both ends are 1-based and inclusive. On a 1000 bp sequence, 1..1000 and 7..7 are valid,
        // while 0..10, 5..1001 and 9..8 are not.
        return start >= 1 && end <= seq.getSequenceLength() && start <= end;
    }
    
    /**
     * Get chromosome list as string
     * @return comma-separated list of chromosomes
     */
    public String getChromosomesInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Available chromosomes: ");
        for (int i = 0; i < sequences.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(sequences.get(i).getSequenceName());
            // Show at most 10 names, then summarise the remainder
            if (i >= 9 && i < sequences.size() - 1) {
                sb.append("... (").append(sequences.size() - 10).append(" more)");
                break;
            }
        }
        return sb.toString();
    }
}
