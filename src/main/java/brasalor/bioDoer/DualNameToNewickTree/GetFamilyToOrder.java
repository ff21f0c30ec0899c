/*
 * Downloads a family synonymy web page and turns it into a family-tab-order list. HTML tags are
 * removed from each line of the page. Lines containing "=" are read as a chain of family names
 * ending in an order, and one output line is written per family. Names that carry non-word
 * characters are cleaned before writing.
 */
package brasalor.bioDoer.DualNameToNewickTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

import sybeLia.WebTools;

public class GetFamilyToOrder {

    public File getOutFile() {
        return outFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    private String url = "http://www.mobot.org/MOBOT/research/APweb/top/synonymyfamilies.html";
    private File outFile;

    public GetFamilyToOrder() {
    }

    /**
     * The page is kept in a temp file that is deleted when the JVM exits.
     */
    public File downLoad() throws IOException {
        File tmpFile = File.createTempFile("TBtools", "APGIV");
        tmpFile.deleteOnExit();
        WebTools.downloadFile(url, tmpFile.getAbsolutePath());
        return tmpFile;
    }

    public void process() throws FileNotFoundException, IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
             BufferedReader br = new BufferedReader(new FileReader(downLoad()))) {
        String inLine;
        while ((inLine = br.readLine()) != null) {
            inLine = inLine.replaceAll("<.*?>", "");
            if (inLine.contains("=")) {
                // The separator is optional spaces, then "=", then exactly one whitespace
                // character. E.g. "A = B = Sapindales" gives ["A","B","Sapindales"] and writes
                // "A\tSapindales" and "B\tSapindales". A line whose "=" is not followed by
                // whitespace stays in one piece and writes nothing.
                String[] curCols = inLine.split("\\s*=\\s");
                String curOrder = curCols[curCols.length - 1].trim();
                Pattern p=Pattern.compile("\\W");
                for (int i = 0; i < curCols.length - 1; i++) {
                    String curFamily = curCols[i].trim();
                    // A fossil order is replaced by its second word with non-word characters
                    // removed, e.g. "fossil (Foo)" becomes "Foo", so such an order needs at least
                    // two words. The rewrite happens while handling the first family of the line,
                    // and later families see the new value.
                    if(curOrder.contains("fossil")){
                        System.err.println("Warning:Set Order ["+curOrder+"] to ["+curOrder.split("\\s+")[1].replaceAll("\\W+","")+"]");
                        curOrder=curOrder.split("\\s+")[1].replaceAll("\\W+","");
                    }
                    if(p.matcher(curFamily).find()){
                        // Handled separately because stripping non-word characters would turn
                        // "Iso&euml;taceae" into "Isoeumltaceae".
                        if(curFamily.equals("Iso&euml;taceae"))
                        {
                            System.err.println("Warning:Set Family ["+curFamily+"] to [Isoëtaceae]");
                            curFamily="Isoëtaceae";
                        }else{
                            System.err.println("Warning:Set Family ["+curFamily+"] to ["+curFamily.replaceAll("\\W+","")+"]");
                            curFamily=curFamily.replaceAll("\\W+","");
                        }
                    }
                    bw.write(curFamily + "\t" + curOrder);
                    bw.newLine();
                }
            }
        }
        }
    }

    public static void main(String[] args) throws IOException {
        GetFamilyToOrder gfo = new GetFamilyToOrder();
        gfo.setOutFile(new File("D:\\Check\\family2order.txt"));
        gfo.process();
    }
}
