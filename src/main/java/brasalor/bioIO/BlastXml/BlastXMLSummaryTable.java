/*
 * Builds a nine-column tab-separated summary for each BLAST query in a BLAST XML file, which is
 * read one iteration at a time. For each query, the definitions of the first hitNum hits are
 * collected and cleaned of species and name tags. They are then split into words and counted, with
 * common filler words dropped. One line holds the two most frequent words with their counts in
 * parentheses, then up to six raw hit definitions, with NA filling any unused columns. hitNum is
 * read inside summary, so it must be set before summary is called.
 */
package brasalor.bioIO.BlastXml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import sybeLia.ArgsParser;
import sybeLia.DevTools;

/**
 * Blast XML to simple summary table
 */
public class BlastXMLSummaryTable {

    public int getHitNum() {
        return hitNum;
    }

    public void setHitNum(int hitNum) {
        this.hitNum = hitNum;
    }


    /**
     * Upper limit on the hits per query that feed the word counts. At zero or below, no hit is
     * taken, so every query gets the No Hit Found row.
     */
    private int hitNum=20;

    public void summary(File inBlastXMLfile,File outSummaryTab) throws IOException, XMLStreamException {

        // Stop words are matched in lower case, so Protein and PROTEIN are skipped too. The
        // counted words keep their case, so Kinase and kinase are tallied apart.
        HashSet<String> fileredWords=new HashSet<>();
        fileredWords.add("protein");fileredWords.add("proteins");
        fileredWords.add("predicted");fileredWords.add("putative");
        fileredWords.add("like");fileredWords.add("of");fileredWords.add("probable");
        fileredWords.add("from");fileredWords.add("isoform");
        fileredWords.add("the");fileredWords.add("to");
        fileredWords.add("member");
        fileredWords.add("recname:");fileredWords.add("altname:");
        fileredWords.add("flags:");fileredWords.add("precursor");
              
        BlastXmlReaderBigFile bxr = new BlastXmlReaderBigFile(inBlastXMLfile);
        BufferedWriter bw=new BufferedWriter(new FileWriter(outSummaryTab));
        try {
        while (bxr.hasNext()) {

            ArrayList<String> lines = new ArrayList<String>();
            Iteration ita = bxr.getNext();
            // Only the first whitespace-separated token of the query definition names the row.
            String queryDef=ita.getQueryDef().split("\\s+")[0];
            int hitCount=0;
            for (Hit ahit : ita.getHitArr()) {
                hitCount++;
                if(hitCount>hitNum){
                    break;
                }
                ahit.getHitId();
                String hitDef = ahit.getHitDef();
                lines.add(hitDef);
            }
            // Keeps the same nine columns as a hit row: the query, the No Hit Found marker, then
            // seven NA fields (one literal plus six from the loop).
            if(lines.isEmpty()){
                bw.write(queryDef+"\tNo Hit Found");               
                bw.write("\tNA");
                for(int i=0;i<=5;i++){
                    bw.write("\tNA");
                }
                bw.newLine();
            }else{
                 HashMap<String, Integer> word2Count = new HashMap<>();
            for (String curLine : lines) {
                // Everything from OS= onward is cut, then bracketed two-token tags such as [Genus
                // species] and the Full= prefix are removed. For example, RecName: Full=Heat shock
                // protein OS=... leaves only Heat and shock, because recname: and protein are stop
                // words.
                int swissprotIndex = curLine.indexOf("OS=");
                if (swissprotIndex != -1) {
                    curLine = curLine.substring(0, swissprotIndex);
                }
                curLine = curLine.replaceAll("\\[\\S+ \\S+\\]", "");
                curLine = curLine.replaceAll("Full=", "");
                for (String curWord : curLine.split("\\s+")) {
                    // Single-character tokens are ignored, and so is the empty token that split
                    // yields for leading whitespace.
                    if (curWord.length() >= 2) {
                        if (fileredWords.contains(curWord.toLowerCase())) {
                            continue;
                        }
                        if (word2Count.containsKey(curWord)) {
                            word2Count.put(curWord, word2Count.get(curWord) + 1);
                        } else {
                            word2Count.put(curWord, 1);
                        }
                    }
                }
            }
            ArrayList<Map.Entry<String, Integer>> sortedMap = new ArrayList<Map.Entry<String, Integer>>(word2Count.entrySet());
            // Sorts by descending count. Collections.sort is stable, so words with equal counts
            // stay in the HashMap's iteration order, which is not defined.
            Collections.sort(sortedMap, new Comparator<Map.Entry<String, Integer>>() {
                @Override
                public int compare(Map.Entry<String, Integer> t, Map.Entry<String, Integer> t1) {
                    return -Integer.compare(t.getValue(), t1.getValue());
                }
            });
            
            // The map is empty when every word was filtered out. With a single distinct word, the
            // trailing tab leaves the second word column empty.
            if(sortedMap.isEmpty()){
                bw.write(queryDef+"\tNA\tNA");
            }else if(sortedMap.size()<2){
                bw.write(queryDef+"\t"+sortedMap.get(0).getKey()+"("+sortedMap.get(0).getValue()+")\t");
            }else{
                bw.write(queryDef+"\t"+sortedMap.get(0).getKey()+"("+sortedMap.get(0).getValue()+")\t"+sortedMap.get(1).getKey()+"("+sortedMap.get(1).getValue()+")");
            }
            // At most six descriptions are written. With n of five or fewer, i ends at 5-n and
            // 6-n NA fields follow, so three hits give three NA.
            int i=5;
            for(String curLine :lines){
                if(i--<0){
                    break;
                }
                bw.write("\t"+curLine);
            }
            while(i-->=0){
                bw.write("\tNA");
            }
            bw.newLine();
            }
        }
        } finally {
            bw.close();
            bxr.close();
        }
    }

    /**
     * Registers the three options, with hitNum defaulting to 20, and presets the input and output
     * paths before the real arguments are parsed. On a parse failure, the error and help text go
     * to standard error and no table is written.
     */
    public static void main(String[] args) throws IOException, XMLStreamException {

        ArgsParser ap = new ArgsParser();
        ap.addArgs("--inXML", "Set input blast XML file");
        ap.addArgs("--hitNum", "Use top N hits","20");
        ap.addArgs("--outTab", "Set output table");

        ap.setValue("--inXML", 
                "J:\\ProjectData\\NewGenome\\FZX.fasta.gz.pep.anno.xls.xml");
        ap.setValue("--outTab",
                "J:\\ProjectData\\NewGenome\\FZX.fasta.gz.pep.anno.swissprot.xls");
        if (ap.parseArgs(args)) {
            File inXML = new File(ap.getValue("--inXML"));
            File outTable = new File(ap.getValue("--outTab"));
            BlastXMLSummaryTable bxst=new BlastXMLSummaryTable();
            // Integer.parseInt throws NumberFormatException when --hitNum is not a whole number.
            bxst.setHitNum(Integer.parseInt(ap.getValue("--hitNum")));
            bxst.summary(inXML, outTable);
            DevTools.FilePrint(outTable);
        } else {
            System.err.println(ap.getErrInfo());
            System.err.println(ap.getHelpinfo());
        }

    }

}
