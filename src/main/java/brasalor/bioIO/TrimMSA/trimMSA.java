/*
 * Reads a FASTA alignment, requires all sequences to share one length, and writes to outMSAfa only
 * the columns where the fraction of non-gapped sequences is at least ratio. Sequences are kept in
 * input order under unique ids. One pass counts the non-gapped sequences per column, and the
 * output pass applies the same column test to every sequence. inMSAfa and outMSAfa must be set
 * before process() runs.
 */
package brasalor.bioIO.TrimMSA;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;
import brasalor.bioIO.SeqTools.CommonNuc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import sybeLia.ArgsParser;

/**
 * Removes alignment columns whose ratio of non-gapped sequences is below {@code ratio}.
 */
public class trimMSA {

    private File inMSAfa;
    private File outMSAfa;
    private File outInfo;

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

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /**
     * With 20 sequences and the default 0.95, a column needs at least 19 non-gapped entries, since
     * 19/20 = 0.95 passes the >= test.
     */
    private float ratio = 0.95f;


    /**
     * This counter is shared by all duplicate ids and survives between process() calls, so
     * suffixes keep rising: ids A, A, A become A, A1, A2, and a later repeated B becomes B3.
     */
    private int dupNameCount = 1;

    public void process() throws IOException {
        
        LinkedHashMap<String, String> id2SeqMap = new LinkedHashMap<>();
        FastaReader fr = new FastaReader(inMSAfa);
        HashSet<Integer> seqLen = new HashSet<>();
        while (fr.hasNext()) {
            Fasta curFa = fr.getNext();

            String id = curFa.getId();
            // Get sequence
            String seq = curFa.getSeq().replaceAll("\\s+", "");
            // record this legth and to check all seqs are of same length.
            seqLen.add(seq.length());
            // A set holding two lengths means the current sequence differs from all earlier ones,
            // so the error names the first mismatching id.
            if (seqLen.size() > 1) {
                throw new IOException("Sequence [" + id + "] has length not equal to others. [" + seqLen + "]");
            }

            String baseId = id;
            // The loop keeps trying suffixes until one is free, because a suffixed name may
            // already be taken by a real id.
            while (id2SeqMap.containsKey(id)) {
                id = baseId + dupNameCount;
                dupNameCount++;
            }
            id2SeqMap.put(id, seq);
        }
        // #length of the alignment
        int totalSite = seqLen.iterator().next();
        // An input with no sequences leaves seqLen empty, so the next() call above throws
        // NoSuchElementException before any output is opened.
        int[] existsNum = new int[totalSite];

        for (String curSeqId : id2SeqMap.keySet()) {
            char[] curBaseArr = id2SeqMap.get(curSeqId).toCharArray();
            for (int curPos = 0; curPos < existsNum.length; curPos++) {
                // Only '-' counts as a gap; every other character counts as present.
                if (curBaseArr[curPos] != '-') {
                    // count of non-gapped sequences
                    existsNum[curPos] += 1;
                }
            }
        }
        int numOfSeq = id2SeqMap.keySet().size();
        /*
         * Keep only the columns where the fraction of non-gapped sequences
         * is at least ratio.
         */
        BufferedWriter bw = new BufferedWriter(new FileWriter(outMSAfa));
        for (String curSeqId : id2SeqMap.keySet()) {
            char[] curBaseArr = id2SeqMap.get(curSeqId).toCharArray();
            StringBuilder sb = new StringBuilder();
            for (int curPos = 0; curPos < existsNum.length; curPos++) {
                // Float division gives, for example, 3 of 4 non-gapped = 0.75, which drops the
                // column under the default ratio.
                if (((float) existsNum[curPos] / (float) numOfSeq) >= ratio) {
                    sb.append(curBaseArr[curPos]);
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
    }

    /**
     * @param args the command line arguments
     * @throws java.io.IOException 
     */
    public static void main(String[] args) throws IOException {
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--inMSAfa", "set input multiple alignment file in Fasta format");
        ap.addArgs("--outMSAfa", "set output multiple alignment file in Fasta format");

        File inMSAfa = new File("I:\\Litchi.ERF.all.pep.fas");
        File outMSAfa = new File("I:\\Litchi.ERF.all.pep.filer.fas");
        // The bound i + 1 < args.length makes sure a value follows each flag; a trailing flag with
        // no value is ignored and the default path stays.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--inMSAfa")) {
                inMSAfa = new File(args[++i]);
            } else if (args[i].equals("--outMSAfa")) {
                outMSAfa = new File(args[++i]);
            }
        }

       
        trimMSA tm = new trimMSA();
        tm.setInMSAfa(inMSAfa);
        tm.setOutMSAfa(outMSAfa);
        tm.process();
    }
}
