package brasalor.bioIO.TrimMSA;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.SeqTools.CommonNuc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sybeLia.ArgsParser;

/**
 * This program is a Java implementation of the Gblocks alignment trimming procedure.
 */
public class Jgblocks {

    private File inMSAfa;
    private File outMSAfa;
    private File outInfo;

    /**
     * Treatment mode for gap positions during post-flanking-check filtering.
     * <ul>
     *   <li>NONE — default behavior (remove if non-gap ratio &lt; {@code nonGapRatio})</li>
     *   <li>HALF — drop gap positions where the number of non-gapped sequences is &le; half of
     *       all sequences</li>
     *   <li>ALL — all gap positions are allowed (no gap-based removal)</li>
     * </ul>
     */
    public enum GapTreatment { NONE, HALF, ALL }

    public File getInMSAfa() {
        return inMSAfa;
    }

    public void setInMSAfa(File inMSAfa) {
        this.inMSAfa = inMSAfa;
    }

    public File getOutMSAfa() {
        return outMSAfa;
    }

    public void setOutMSAfa(File outMSAfa) {
        this.outMSAfa = outMSAfa;
    }

    public File getOutInfo() {
        return outInfo;
    }

    public void setOutInfo(File outInfo) {
        this.outInfo = outInfo;
    }

    public double getNonGapRatio() {
        return nonGapRatio;
    }

    public void setNonGapRatio(double nonGapRatio) {
        this.nonGapRatio = nonGapRatio;
    }

    public double getIS() {
        return IS;
    }

    public void setIS(double IS) {
        this.IS = IS;
    }

    public double getFS() {
        return FS;
    }

    public void setFS(double FS) {
        this.FS = FS;
    }

    public int getCP() {
        return CP;
    }

    public void setCP(int CP) {
        this.CP = CP;
    }

    public int getBL1() {
        return BL1;
    }

    public void setBL1(int BL1) {
        this.BL1 = BL1;
    }

    public int getBL2() {
        return BL2;
    }

    public void setBL2(int BL2) {
        this.BL2 = BL2;
    }

    public GapTreatment getGapTreatment() {
        return gapTreatment;
    }

    public void setGapTreatment(GapTreatment gapTreatment) {
        this.gapTreatment = gapTreatment;
    }

    // #------------------------- parameters --------------------------- #
    // #--- Minimum Number Of Sequences For A Conserved Position
    private double IS = 0.5;
    // #---Minimum Number Of Sequences For A Flank Position
    private double FS = 0.85;
    // #Maximum Number Of Contiguous Non-Conserved Positions
    private int CP = 8;
    // #--- Minimum Length Of A Block (first block filter)
    private int BL1 = 10;
    // #--- Minimum Length Of A Block (final block filter)
    private int BL2 = 10;

    // #--- Minimum ratio of non-gapped sequences at a position
    private double nonGapRatio = 1;

    // #--- Gap treatment mode
    // #NONE: uses nonGapRatio threshold to gap positions
    // #HALF: drop gap positions with &le; half of sequences non-gapped
    // #ALL:  all gap positions allowed, no gap-based removal
    private GapTreatment gapTreatment = GapTreatment.NONE;

    /**
     * Shared by every repeated id in this instance and never reset, so a second process() call
     * continues the numbering.
     */
    private int dupNameCount = 1;

    // #--- position type
    private int NON_CONSERVED = 0;
    private int CONSERVED = 1;
    private int HIGHLY_CONSERVED = 2;

    // #--- task
    private int KEEP = 0;
    private int REMOVE = 1;

    /**
     * Runs the filters in a fixed order: classify columns, drop long non-conserved stretches,
     * spread removals to the nearest highly conserved column, drop short blocks, drop gap columns,
     * then drop short blocks again. Each step reads the pos2Status left by the step before, so
     * reordering them changes the result. An input with no sequences throws NoSuchElementException
     * when the alignment length is read, and unequal lengths throw IOException.
     */
    public void process() throws IOException {
        // #Record nameSeqmap and check all protein sequences have the same length
        LinkedHashMap<String, String> id2SeqMap = new LinkedHashMap<>();
        FastaReader fr = new FastaReader(inMSAfa);
        HashSet<Integer> seqLen = new HashSet<>();
        while (fr.hasNext()) {
            Fasta curFa = fr.getNext();
            String id = curFa.getId();
            // Whitespace is stripped before the length check, so line-wrapped or spaced sequences
            // compare by residue count.
            String seq = curFa.getSeq().replaceAll("\\s+", "");
            // translate stop codon * to -
            seq = seq.replaceAll("\\*", "-");
            // The set of lengths reaches size 2 at the first sequence whose length differs from
            // all earlier ones, and that sequence is the one named in the error.
            seqLen.add(seq.length());
            if (seqLen.size() > 1) {
                throw new IOException("Sequence [" + id + "] has length not equal to others. [" + seqLen + "]");
            }
            // Repeated ids get the shared counter appended, so ids a, a, b, b become a, a1, b, b2.
            // Otherwise the later record would replace the earlier one in the map.
            String baseId = id;
            while (id2SeqMap.containsKey(id)) {
                id = baseId + dupNameCount;
                dupNameCount++;
            }
            id2SeqMap.put(id, seq);
        }

        // #Length of a seq
        int totalSite = seqLen.iterator().next();
        //store non-gapped number for each site (column)
        int[] nonGapNumber = new int[totalSite];
        // store each type of base for each site (column)
        ArrayList<HashMap<Character, Integer>> base2Count = new ArrayList<>();
        for (int curI = 0; curI < totalSite; curI++) {
            base2Count.add(new HashMap<Character, Integer>());
        }
        for (String curSeqId : id2SeqMap.keySet()) {
            char[] curBaseArr = id2SeqMap.get(curSeqId).toCharArray();
            for (int curPos = 0; curPos < totalSite; curPos++) {
                char curBase = curBaseArr[curPos];
                // Only '-' is a gap, and stop codons were turned into '-' above, so they count as
                // gaps. Any other character counts as its own base, and 'a' and 'A' are counted
                // apart.
                if (curBase != '-') {
                    // count of non-gapped sequences
                    nonGapNumber[curPos] += 1;
                    // each type of base
                    if (base2Count.get(curPos).containsKey(curBase)) {
                        base2Count.get(curPos).put(curBase, base2Count.get(curPos).get(curBase) + 1);
                    } else {
                        base2Count.get(curPos).put(curBase, 1);
                    }
                }
            }
        }

        // #Get nongap ratio, max base ratio
        double[] nonGapRatioArr = new double[totalSite];
        double[] identicalRatio = new double[totalSite];
        double[] maxIdenticalBase = new double[totalSite];
        // Counted after renaming, so this equals the number of records read.
        int numOfSeq = id2SeqMap.keySet().size();
        for (String curSeqId : id2SeqMap.keySet()) {
            for (int curPos = 0; curPos < nonGapNumber.length; curPos++) {
                // For example, 3 of 4 sequences non-gapped gives 0.75. With the default
                // nonGapRatio of 1, only columns with no gap at all reach the threshold.
                nonGapRatioArr[curPos] = (double) nonGapNumber[curPos] / numOfSeq;
                // sort to get max base ratio
                HashMap<Character, Integer> char2Counts = base2Count.get(curPos);
                List<Map.Entry<Character, Integer>> mapSet = new ArrayList<>(char2Counts.entrySet());
                // Sorts by count, descending. Ties keep HashMap order, which does not matter
                // because only the top count is read.
                Collections.sort(mapSet, new Comparator<Map.Entry<Character, Integer>>() {
                    @Override
                    public int compare(Map.Entry<Character, Integer> t, Map.Entry<Character, Integer> t1) {
                        if (t.getValue() > t1.getValue()) {
                            return -1;
                        } else if (t.getValue() < t1.getValue()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // an all-gap column has no bases and keeps ratio 0
                if (!mapSet.isEmpty()) {
                    identicalRatio[curPos] = (double) mapSet.get(0).getValue() / numOfSeq;
                    // This is a count of sequences, not a ratio. It is compared with IS and FS
                    // once they are turned into counts below.
                    maxIdenticalBase[curPos] = mapSet.get(0).getValue();
                }
            }
        }

        // #adjust parameters
        // #(-IS) conserved positions
        double isCount = IS;
        if (IS <= 1.0) {
            // A fraction becomes a count strictly above it: 10 sequences with IS 0.5 give (int)(5
            // + 1) = 6. Values above 1 are taken as counts already. The field keeps the value
            // that was set, so each process() call converts it for its own alignment.
            isCount = (int) (IS * numOfSeq + 1);
        }

        // #(-FS) flank positions
        double fsCount = FS;
        if (FS <= 1.0) {
            // Floored, with no +1: 10 sequences with FS 0.85 give (int)8.5 = 8.
            fsCount = (int) (FS * numOfSeq);
        }

        // conservation flag of each position
        // 0 -> non-conserved 1 -> conserved 2 -> highly conserved (flank)
        int[] pos2flag = new int[totalSite];


        // #Classify each position by non-gap ratio and most frequent base count
        int[] pos2Status = new int[totalSite];
        for (int curPos = 0; curPos < totalSite; curPos++) {
            //#Set init status -- every position is kept
            pos2Status[curPos] = KEEP;

            // With 10 sequences, IS 6 and FS 8, a top-base count of 5 is non-conserved, 6 or 7 is
            // conserved, and 8 or more is highly conserved. A column below the non-gap ratio is
            // non-conserved whatever its counts.
            if (nonGapRatioArr[curPos] < this.nonGapRatio || maxIdenticalBase[curPos] < isCount) {
                //#Non conserved
                pos2flag[curPos] = NON_CONSERVED;
            } else if (maxIdenticalBase[curPos] < fsCount) {
                // #conserved
                pos2flag[curPos] = CONSERVED;
            } else {
                // #highly conserved
                pos2flag[curPos] = HIGHLY_CONSERVED;
            }
        }

        // 1st check: stretches of more than CP contiguous non-conserved positions are removed
        int rmStartPos = -1;
        // Starting both at -1 makes the stretch checked before any stretch exists 1 long, which
        // removes nothing as long as CP is at least 1.
        int rmEndPos = -1;
        for (int curPos = 0; curPos < totalSite; curPos++) {
            // if the position pos2flag is non-conserved
            if (pos2flag[curPos] == NON_CONSERVED) {
                // if it is the last position, set the rmEndPos = curPos
                if (curPos == totalSite - 1) {
                    // a stretch starting at the last position
                    if (curPos == 0 || pos2flag[curPos - 1] != NON_CONSERVED) {
                        // A stretch that begins at the last position is 1 long.
                        rmStartPos = curPos;
                    }
                    rmEndPos = curPos;
                    // A stretch reaching the end of the alignment has no later conserved position
                    // to trigger the check, so it is checked here. Stretches longer than CP are
                    // removed, and one of exactly CP positions stays.
                    if (rmEndPos - rmStartPos + 1 > CP) {
                        for (int rmPos = rmStartPos; rmPos <= rmEndPos; rmPos++) {
                            pos2Status[rmPos] = REMOVE;
                        }
                    }
                } // if first base
                else if (curPos == 0) {
                    // reset start and end of pos
                    rmStartPos = 0;
                    rmEndPos = 0;
                } // if the previous position is also non-conserved
                else if (pos2flag[curPos - 1] == NON_CONSERVED) {
                    rmEndPos = curPos;
                } // the previous one is conserved
                else {
                    rmStartPos = curPos;
                    rmEndPos = curPos;
                }
            } // if the pos2flag is conserved 
            else {
                // The last recorded stretch is rechecked at every conserved position after it.
                // Marking the same range REMOVE again changes nothing.
                if (curPos > 0) {
                    // if the previous non-conserved contiguous stretch is too long
                    if (rmEndPos - rmStartPos + 1 > CP) {
                        for (int rmPos = rmStartPos; rmPos <= rmEndPos; rmPos++) {
                            // gap this block
                            pos2Status[rmPos] = REMOVE;
                        }
                    }
                }
            }
        }

        // 2nd flanking check: removal extends to neighbouring positions up to a highly conserved one
        for (int curPos = 0; curPos < totalSite; curPos++) {
            // After the first check, only non-conserved positions are REMOVE. From each one,
            // removal spreads both ways over non-conserved and conserved positions and stops at
            // the first highly conserved one, which stays. With flags H C N N C H and the N
            // stretch removed, only the two H positions remain.
            int status = pos2Status[curPos];
            // if gapped
            if (status == REMOVE) {
                //#Check flank -- upstream
                for (int curInPos = curPos; curInPos >= 0; curInPos--) {
                    // if encounter a highly conserved position, break; else mark as removed
                    if (pos2flag[curInPos] == HIGHLY_CONSERVED) {
                        break;
                    } else {
                        pos2Status[curInPos] = REMOVE;
                    }
                }
                //#Check flank -- downstream
                for (int curInPos = curPos; curInPos < totalSite; curInPos++) {
                    // if encounter a highly conserved position, break; else mark as removed
                    if (pos2flag[curInPos] == HIGHLY_CONSERVED) {
                        break;
                    } else {
                        // Moving curPos to the last position covered makes the outer loop resume
                        // after this flank instead of rescanning it.
                        pos2Status[curInPos] = REMOVE;
                        //#Skip the positions already handled
                        curPos = curInPos;
                    }
                }
            }
        }

        // 3rd  block size filtering: blocks shorter than BL1 are discarded
        int keptStart = 0;
        // Both start at 0, so a kept block beginning at position 0 needs no reset when position 0
        // is reached.
        int keptEnd = 0;
        for (int curPos = 0; curPos < totalSite; curPos++) {
            if (pos2Status[curPos] == KEEP) {
                //#Encounter the last base
                if (curPos == totalSite - 1) {
                    // a block starting at the last position
                    if (curPos == 0 || pos2Status[curPos - 1] != KEEP) {
                        keptStart = curPos;
                    }
                    // A kept block touching the end has no later removed position to trigger the
                    // check, so it is checked here. Blocks shorter than BL1 are removed, and a
                    // block of exactly BL1 stays.
                    keptEnd = curPos;
                    if (keptEnd - keptStart + 1 < BL1) {
                        for (int rmPos = keptStart; rmPos <= keptEnd; rmPos++) {
                            //#min length of a block
                            pos2Status[rmPos] = REMOVE;
                        }
                    }
                } // first position
                else if (curPos == 0) {
                    //Do nothing
                } // if the previous one is kept
                else if (pos2Status[curPos - 1] == KEEP) {
                    keptEnd = curPos;
                } else {
                    keptStart = curPos;
                    keptEnd = curPos;
                }
            } // if the position is to be gapped 
            else {
                // The last kept block is rechecked at every removed position after it, and
                // repeating the removal is harmless. If position 0 is removed, the initial 0/0
                // range only marks position 0 again.
                if (curPos > 0 && keptEnd - keptStart + 1 < BL1) {
                    for (int rmPos = keptStart; rmPos <= keptEnd; rmPos++) {
                        pos2Status[rmPos] = REMOVE;
                    }
                }
            }
        }

        // 4th Remove gaps (configurable via gapTreatment)
        if (gapTreatment != GapTreatment.ALL) {
            // Half is floored: 7 sequences give 3, so HALF drops columns with 3 or fewer
            // non-gapped sequences and keeps those with 4.
            int halfSeqThreshold = (int) (0.5 * numOfSeq);
            for (int curPos = 0; curPos < totalSite; curPos++) {
                boolean isGapPosition = false;
                // Under NONE this is the same test that made the column non-conserved, so only
                // non-conserved columns match. Under HALF, a conserved column can match too.
                if (gapTreatment == GapTreatment.NONE) {
                    // default: gap when non-gap ratio below nonGapRatio threshold
                    isGapPosition = nonGapRatioArr[curPos] < this.nonGapRatio;
                } else if (gapTreatment == GapTreatment.HALF) {
                    // gap when non-gapped sequence count is at or below half the total
                    isGapPosition = nonGapNumber[curPos] <= halfSeqThreshold;
                }
                if (!isGapPosition) {
                    continue;
                }
                // The gap column itself is removed whatever its flag. Unlike the flank check, the
                // spread below stops at any conserved or highly conserved position, so only the
                // surrounding run of non-conserved positions goes with it. A conserved gap column
                // stops both scans at once.
                pos2Status[curPos] = REMOVE;
                //#non-conserved upstream: scan up until hitting a conserved/highly-conserved position
                for (int curInPos = curPos; curInPos >= 0; curInPos--) {
                    // if encounter a conserved position
                    if (pos2flag[curInPos] != NON_CONSERVED) {
                        break;
                    } else {
                        pos2Status[curInPos] = REMOVE;
                    }
                }
                //#non-conserved downstream: scan until hitting a conserved/highly-conserved position
                for (int curInPos = curPos; curInPos < totalSite; curInPos++) {
                    // if encounter a conserved position
                    if (pos2flag[curInPos] != NON_CONSERVED) {
                        break;
                    } else {
                        pos2Status[curInPos] = REMOVE;
                        //#Skip the positions already handled
                        curPos = curInPos;
                    }
                }
            }
        }

        // 5th Remove smaller block (final block size filter)
        int keptStart2 = 0;
        // Gap removal can split or shorten blocks that passed the BL1 filter, so block length is
        // checked again, against BL2.
        int keptEnd2 = 0;
        for (int curPos = 0; curPos < totalSite; curPos++) {
            if (pos2Status[curPos] == KEEP) {
                //#Encounter the last base
                if (curPos == totalSite - 1) {
                    // a block starting at the last position
                    if (curPos == 0 || pos2Status[curPos - 1] != KEEP) {
                        keptStart2 = curPos;
                    }
                    keptEnd2 = curPos;
                    if (keptEnd2 - keptStart2 + 1 < BL2) {
                        for (int rmPos = keptStart2; rmPos <= keptEnd2; rmPos++) {
                            //#min length of a block
                            pos2Status[rmPos] = REMOVE;
                        }
                    }
                } // first position
                else if (curPos == 0) {
                    keptStart2 = 0;
                    keptEnd2 = 0;
                } // if the previous one is kept
                else if (pos2Status[curPos - 1] == KEEP) {
                    keptEnd2 = curPos;
                } else {
                    keptStart2 = curPos;
                    keptEnd2 = curPos;
                }
            } else {
                if (curPos > 0 && keptEnd2 - keptStart2 + 1 < BL2) {
                    for (int rmPos = keptStart2; rmPos <= keptEnd2; rmPos++) {
                        pos2Status[rmPos] = REMOVE;
                    }
                }
            }
        }

        //#Write the kept sites into the output fasta
        // count the valid Sites
        int curI = 0;
        // The output file is created or truncated before any sequence is written.
        BufferedWriter bw = new BufferedWriter(new FileWriter(outMSAfa));
        for (String curSeqId : id2SeqMap.keySet()) {
            // Reset for each sequence. Every sequence keeps the same columns, so after the loop
            // curI is the number of kept columns.
            curI = 0;
            char[] curBaseArr = id2SeqMap.get(curSeqId).toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int curPos = 0; curPos < totalSite; curPos++) {
                if (pos2Status[curPos] == KEEP) {
                    // Stop codons come out as '-' because the stored sequences were already
                    // translated.
                    sb.append(curBaseArr[curPos]);
                    curI += 1;
                }
            }
            // Write this fasta sequence to stream
            bw.write(">");
            bw.write(curSeqId);
            bw.newLine();
            bw.write(CommonNuc.format(sb.toString()));
            bw.newLine();
        }
        bw.close();
        System.err.println("Number of sequences: " + numOfSeq);
        System.err.println("Number of validSites: " + curI);
        // The info file is written only when outInfo is set, and main never sets it.
        if (outInfo != null) {
            try (BufferedWriter infoBw = new BufferedWriter(new FileWriter(outInfo))) {
                infoBw.write("sequences\t" + numOfSeq);
                infoBw.newLine();
                infoBw.write("total_sites\t" + totalSite);
                infoBw.newLine();
                infoBw.write("valid_sites\t" + curI);
                infoBw.newLine();
            }
        }
    }

    private void printArr(int[] nonGapRatioArr) {
        for (int curI : nonGapRatioArr) {
            System.err.println(curI);
        }
    }

    /**
     * @param args the command line arguments
     * @throws java.io.IOException
     */
    public static void main(String[] args) throws IOException {
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--inMSAfa", "set input multiple alignment file in Fasta format");
        ap.addArgs("--outMSAfa", "set output multiple alignment file in Fasta format");

        File inMSAfa = new File("C:\\Users\\user\\Downloads\\Compressed\\Gblocks_Windows_0.91b\\cox2.pir");
        File outMSAfa = new File("C:\\Users\\user\\Downloads\\Compressed\\Gblocks_Windows_0.91b\\cox2.pir.fliter.fa");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--inMSAfa")) {
                inMSAfa = new File(args[++i]);
            } else if (args[i].equals("--outMSAfa")) {
                outMSAfa = new File(args[++i]);
            }
        }

        Jgblocks jg = new Jgblocks();
        jg.setInMSAfa(inMSAfa);
        jg.setOutMSAfa(outMSAfa);
        jg.process();
    }
}
