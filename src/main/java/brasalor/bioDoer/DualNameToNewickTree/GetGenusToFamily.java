/*
 * Downloads one browse page of a plant name list. For each page line that carries both a genus
 * cell and a family cell, it writes a genus-tab-family line. Only the first match on each line is
 * used.
 */
package brasalor.bioDoer.DualNameToNewickTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sybeLia.WebTools;

public class GetGenusToFamily {

    public File getOutFile() {
        return outFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    private String url = "http://www.theplantlist.org/1.1/browse/A/-/";
    private File outFile;

    public GetGenusToFamily() {
    }

    public File downloadName2Family() throws IOException {
        File tmpFile = File.createTempFile("TBtools", "plantList");
        tmpFile.deleteOnExit();
        WebTools.downloadFile(url, tmpFile.getAbsolutePath());
        return tmpFile;
    }

    /**
     * The greedy ".*" between the groups pairs the first genus cell on a line with the last family
     * cell, so a line with several entries yields a single pair.
     */
    Pattern compilePattern = Pattern.compile("genus\">(.*?)<.*\"family\">(.*?)<");

    public void process() throws FileNotFoundException, IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
                BufferedReader br = new BufferedReader(new FileReader(downloadName2Family()))) {
            String inLine;
            while ((inLine = br.readLine()) != null) {
                Matcher m = compilePattern.matcher(inLine);
                if (m.find()) {
                    String genus = m.group(1);
                    // A genus value containing ";" keeps only the text between the first and
                    // second ";", e.g. "a;b" gives "b".
                    if (genus.contains(";")) {
                        genus = genus.split(";")[1];
                    }
                    String family = m.group(2);
                    bw.write(genus + "\t" + family);
                    bw.newLine();
                }

            }
        }
    }

    public static void main(String[] args) throws IOException {
        GetGenusToFamily gpl = new GetGenusToFamily();
        gpl.setOutFile(new File("D:\\Check\\genus2family.txt"));
        gpl.process();
    }
}
