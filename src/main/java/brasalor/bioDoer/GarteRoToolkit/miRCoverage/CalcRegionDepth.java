/*
 * Computes per-base read coverage over one reference region from a SAM file and writes one line
 * per offset. init sorts the SAM by position and builds an index over the sorted copy, which
 * processRegion then queries for the region's reads. init must run first, because processRegion
 * reads the index field it sets. Each read adds one to every offset it spans from its start
 * position.
 */
package brasalor.bioDoer.GarteRoToolkit.miRCoverage;

import brasalor.bioIO.SAM.SAM;
import brasalor.bioIO.SAM.SAMFileSorter;
import brasalor.bioIO.SAM.SAMIndexer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;

public class CalcRegionDepth {
    private SAMIndexer si;
    public void init(File inSAM) throws IOException {
        SAMFileSorter sfs = new SAMFileSorter();
        // The sorted copy is written beside the input, with .sorted.sam appended to its name.
        File sortedSAM = new File(inSAM.getAbsolutePath()+".sorted.sam");
        sfs.sortByPos(inSAM, sortedSAM);

        File outSAI = new File(sortedSAM.getAbsolutePath()+".sorted.sam.sai");
        si = new SAMIndexer();
        // The index uses a bin size of 500000, and its file is named after the sorted file.
        si.setBinSize(500000);
        si.init(sortedSAM, outSAI);
    }

    public void processRegion(String region, File outDepthFile) throws IOException {
        processRegion(region, outDepthFile, 1);
    }

    /**
     * Depths are integer-divided by scaleFactor, so it must not be zero: a depth of 7 with scale 2
     * writes 3.
     */
    public void processRegion(String region, File outDepthFile, int scaleFactor) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(outDepthFile));
        try {

        // region format: name:start-end
        String[] curRegion = region.split(":");
        String[] curPosArr = curRegion[1].split("-");
        System.err.println(curRegion[0]);
        int regionStart = Integer.parseInt(curPosArr[0]);
        System.err.println(Integer.parseInt(curPosArr[0]));
        System.err.println(Integer.parseInt(curPosArr[1]));

        LinkedHashMap<Integer, Integer> depthHash = new LinkedHashMap<Integer, Integer>();
        for(SAM curSAM: si.fetchRegionSAM(curRegion[0], Integer.parseInt(curPosArr[0]), Integer.parseInt(curPosArr[1]))) {
            // Offset of the read start from the region start: a read at 6927 in a region starting
            // at 6929 gets -2.
            int realPos = Integer.parseInt(curSAM.getPos()) - regionStart;
            // Counts one for each character of the read's sequence string from its start, using
            // only the sequence length.
            for(int curRelativePos = 0; curRelativePos < curSAM.getSeq().length(); curRelativePos++) {
                if (depthHash.containsKey(realPos+curRelativePos)) {
                    int curDepth = depthHash.get(realPos+curRelativePos);
                    curDepth++;
                    depthHash.put(realPos+curRelativePos, curDepth);
                } else {
                    depthHash.put(realPos+curRelativePos, 1);
                }
            }
        }

        int curIndex;
        // Writes end - start + 1 lines for offsets 0 up to the region length minus one (94 lines
        // for 6929-7022). Counts at negative offsets or past the end are left out, and offsets
        // with no reads print 0.
        for(int curI = 0; curI < Integer.parseInt(curPosArr[1])-Integer.parseInt(curPosArr[0])+1; curI++) {
            if(depthHash.containsKey(curI)) {
                curIndex = depthHash.get(curI);
            } else {
                curIndex = 0;
            }
            bw.write(curI+" "+(curIndex/scaleFactor));
            bw.newLine();
        }
        } finally {
            bw.close();
        }
    }

    public static void main(String[] args) throws IOException {
        File inSAM = new File("C:\\Users\\user\\Desktop\\BioCollection\\miR156c.sam");
        String region = "MDC010428.308:6929-7022";
        File outDepthFile = new File("C:\\Users\\user\\Desktop\\BioCollection\\miR156c.depth.xls");

        CalcRegionDepth crd = new CalcRegionDepth();
        crd.init(inSAM);
        crd.processRegion(region, outDepthFile);
    }
}
