/*
 * Joins a tab-separated decode table with an R1 FASTQ file. Rows whose three round indices are all
 * non-negative are kept in memory, keyed by the first whitespace token of their header. Each
 * matching read is then globally aligned to the anchor sequence, and the read prefix before the
 * anchor, shortened by 8 bases, is written in front of the stored row. Reads without a kept row
 * are skipped, and weak or short alignments get "NULL" instead of a prefix. The three file setters
 * must be called before process.
 */
package brasalor.Trial.fengdecode;

import brasalor.bioDoer.Aligner.NeedleMan.NeedleManResult;
import brasalor.bioDoer.Aligner.NeedleMan.NeedleManWunschAlign;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import sybeLia.ArgsParser;

public class DecodeTab2SeqEnd {

    private File decodeTabFile;
    private File extractTabFile;
    private File inR1FqFile;
    /**
     * Used as the subject in every alignment; the leading gap characters of its aligned string
     * mark the columns before the anchor begins.
     */
    public String anchorSeq_1 = "CGAATGCTCTGGCCTCTCAAGCACGTGGAT";
    /* 序列比对工具 */
    NeedleManWunschAlign mnwa_faout;

    public File getDecodeTabFile() {
        return decodeTabFile;
    }

    public void setDecodeTabFile(File decodeTabFile) {
        this.decodeTabFile = decodeTabFile;
    }

    public File getExtractTabFile() {
        return extractTabFile;
    }

    public void setExtractTabFile(File extractTabFile) {
        this.extractTabFile = extractTabFile;
    }

    public File getInR1FqFile() {
        return inR1FqFile;
    }

    public void setInR1FqFile(File inR1FqFile) {
        this.inR1FqFile = inR1FqFile;
    }

    public void process() throws FileNotFoundException, IOException {
        BufferedWriter extractBw = new BufferedWriter(new FileWriter(extractTabFile));
        BufferedReader decodeTabbr = null;
        BufferedReader fqBr=null;
        try {
        mnwa_faout = new NeedleManWunschAlign(NeedleManWunschAlign.SeqType.DNA);
        decodeTabbr = new BufferedReader(new FileReader(decodeTabFile));
        String inLine;
        HashMap<String, String> hit2Info = new HashMap<>();
        // Each row needs at least eleven tab-separated columns with integers in columns 4, 7 and
        // 10, or parsing throws and the run stops.
        while ((inLine = decodeTabbr.readLine()) != null) {
            String[] cols = inLine.split("\t");
            String header = cols[0];
            String umiSeq = cols[1];
            String revRound3_Seq = cols[2];
            String hit_Round3_Barcode = cols[3];
            int round3Index = Integer.parseInt(cols[4]);
            String revRound2_Seq = cols[5];
            String hit_Round2_Barcode = cols[6];
            int round2Index = Integer.parseInt(cols[7]);
            String revRound1_Seq = cols[8];
            String hit_Round1_Barcode = cols[9];
            int round1Index = Integer.parseInt(cols[10]);
            // A negative index in any round drops the row; if two kept rows share a header key,
            // the later row replaces the earlier one.
            if (round3Index >= 0 && round2Index >= 0 && round1Index >= 0) {
               hit2Info.put(header.split("\\s+")[0], inLine);
            }
        }
        decodeTabbr.close();
        // Compression is chosen by the ".gz" file name suffix alone.
        if (inR1FqFile.getName().endsWith(".gz")) {
            fqBr = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(inR1FqFile))));
        } else {
            fqBr = new BufferedReader(new FileReader(inR1FqFile));
        }
        // Reads strict four-line records: header, sequence, then two discarded lines.
        while ((inLine = fqBr.readLine()) != null) {
            String header = inLine;
            String seq = fqBr.readLine();
            fqBr.readLine();
            fqBr.readLine();
            String headerTrim = header.split("\\s+")[0];
            if(!hit2Info.containsKey(headerTrim)){
               continue;
            }
            NeedleManResult nmr = quickAlign("query", seq, "subject", anchorSeq_1);
            String subjectAln = nmr.yAlnStr;
            // Counts the leading '-' characters in the anchor's aligned string, stopping at the
            // first base.
            int length = 0;
            for (char curChar : subjectAln.toCharArray()) {
                if (curChar != '-') {
                    break;
                }
                length += 1;
            }
            // Example: 20 leading gaps and a score of 95 give substring(0, 12); exactly 8 gaps
            // give an empty prefix, while 7 gaps or a score of 80 give "NULL".
            if (length >= 8 && nmr.alignmentScore > 80) {
                length = length - 8;
                extractBw.write(seq.substring(0,length)+"\t"+hit2Info.get(headerTrim));
                extractBw.newLine();
            } else {
                extractBw.write("NULL\t"+hit2Info.get(headerTrim));
                extractBw.newLine();
            }
        }
        fqBr.close();
        } finally {
            if (decodeTabbr != null) {
                decodeTabbr.close();
            }
            if (fqBr != null) {
                fqBr.close();
            }
            extractBw.close();
        }
    }

    /**
     * quickAlign 用来产生一个全局比对的结果
     */
    private NeedleManResult quickAlign(String queryId, String querySeq, String subjectId, String subjectSeq) throws IOException {
        mnwa_faout.setxId(queryId);
        mnwa_faout.setyId(subjectId);
        mnwa_faout.setOutFormat(NeedleManWunschAlign.ALNFORMAT.EMBOSS);
        mnwa_faout.setxSeq(querySeq);
        mnwa_faout.setySeq(subjectSeq);
        return mnwa_faout.align();
    }

    /**
     * Needs --decodeTab, --inR1Fq and --outExtractTab; if parsing fails, it prints the error and
     * the help text to stderr instead.
     */
    public static void main(String[] args) throws IOException {
        ArgsParser ap = new ArgsParser();
        ap.addArgs("--decodeTab", "Set Input Decode Tab");
        ap.addArgs("--inR1Fq", "Set Input Sequencing Read R1");
        ap.addArgs("--outExtractTab", "Set Output Extracted Tab");
        if (ap.parseArgs(args)) {
            File decodeTabFile = new File(ap.getValue("--decodeTab"));
            File inR1FqFile = new File(ap.getValue("--inR1Fq"));
            File outExtract = new File(ap.getValue("--outExtractTab"));
            DecodeTab2SeqEnd dtse = new DecodeTab2SeqEnd();
            dtse.setDecodeTabFile(decodeTabFile);
            dtse.setInR1FqFile(inR1FqFile);
            dtse.setExtractTabFile(outExtract);
            dtse.process();
        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }
    }

}
