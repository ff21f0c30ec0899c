/*
 * Builds a gzip-compressed, tab-separated table of parent links in three levels, and each row is
 * tagged with its level label. Level0 rows come from a bundled table that
 * getJarTextFile.getStripts exposes as a file path. Level1 rows come from the output of
 * GetFamilyToOrder plus a bundled supplement. Level2 rows come from the output of GetGenusToFamily
 * plus another bundled supplement. Each source line keeps only its first two tab-separated
 * columns. setOutDbFile must be called before process, because the writer opens outDbFile
 * directly.
 */
package brasalor.bioDoer.DualNameToNewickTree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import sybeLia.getJarTextFile;

public class PrepareDB
{
    public File getOutDbFile() {
        return outDbFile;
    }

    public void setOutDbFile(File outDbFile) {
        this.outDbFile = outDbFile;
    }

    /**
     * These labels become the first column of every output row, so a reader can tell which parent
     * relation the row holds; the rows are written in Level0, Level1, Level2 order.
     */
    public static String ORDER_TO_TREE="Level0";
    public static String FAMILY_TO_ORDER="Level1";
    public static String GENUS_TO_FAMILY="Level2";
    private File outDbFile;
    /**
     * Character buffer size for the BufferedWriter that sits in front of the gzip stream.
     */
    private final int bufferedSize = 8192;

    public void process() throws IOException {
        // Text is buffered, gzip-compressed and written to outDbFile; the outer finally closes bw,
        // which flushes the gzip trailer even when a step throws.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outDbFile)))
                ,bufferedSize);
        try {

        /*
        1.order to tree
         */
        String tempfile = getJarTextFile.getStripts(getClass(),
                "/brasalor/bioDoer/DualNameToNewickTree/APGIV_And_CJAdd","APGIV_And_CJAdd", "tab");

        BufferedReader br = new BufferedReader(new FileReader(tempfile));
        String inLine;
        while ((inLine = br.readLine())!=null)
        {
            // A source line "A\tB\tC" becomes "Level0\tA\tB", so extra columns are dropped; a line
            // without a tab has no cols[1] and throws ArrayIndexOutOfBoundsException, which ends
            // process.
            String[] cols = inLine.split("\t");
            System.err.println(ORDER_TO_TREE+"\t"+cols[0]+"\t"+cols[1]);
             bw.write(ORDER_TO_TREE+"\t"+cols[0]+"\t"+cols[1]);
            bw.newLine();
        }
        br.close();

        /*
         * 2. family to order
         */
        File tmpOne =  File.createTempFile("TBtools","tmp");
        try {

        // gfo.process must finish writing tmpOne before the file is read back below.
        GetFamilyToOrder gfo = new GetFamilyToOrder();
        gfo.setOutFile(tmpOne);
        gfo.process();
        br = new BufferedReader(new FileReader(tmpOne));
        while ((inLine = br.readLine())!=null)
        {
            String[] cols = inLine.split("\t");
            bw.write(FAMILY_TO_ORDER+"\t"+cols[0]+"\t"+cols[1]);
            bw.newLine();
        }
        br.close();
        } finally {
        tmpOne.delete();
        }

        // Supplement rows are appended after the generated ones with no duplicate check, so the
        // same family can appear twice under Level1.
        String temp = getJarTextFile.getStripts(getClass(),"/brasalor/bioDoer/DualNameToNewickTree/CJAddFamilyToOrder",
                "CJAddFamilyToOrder","tab");
        br = new BufferedReader(new FileReader(temp));
        while ((inLine = br.readLine())!=null)
        {
            String[] cols = inLine.split("\t");
            System.err.println("inLine:"+inLine);
            System.err.println(FAMILY_TO_ORDER+"\t"+cols[0]+"\t"+cols[1]);
            bw.write(FAMILY_TO_ORDER+"\t"+cols[0]+"\t"+cols[1]);
            bw.newLine();
        }
        br.close();

        /*
         * 3. genus to family
         */
        File tmpTwo = File.createTempFile("TBtools","tmp");
        try {

        GetGenusToFamily gpl = new GetGenusToFamily();
        gpl.setOutFile(tmpTwo);
        gpl.process();
        br = new BufferedReader(new FileReader(tmpTwo));
        while ((inLine = br.readLine())!=null)
        {
            String[] cols = inLine.split("\t");
            bw.write(GENUS_TO_FAMILY+"\t"+cols[0]+"\t"+cols[1]);
            bw.newLine();
        }
        br.close();
        } finally {
        tmpTwo.delete();
        }

        String temp1 =  getJarTextFile.getStripts(getClass(),
                "/brasalor/bioDoer/DualNameToNewickTree/CJAddGenusToFamily", "CJAddGenusToFamily","tab");
        br = new BufferedReader(new FileReader(temp1));
        while ((inLine = br.readLine())!=null)
        {
            String[] cols = inLine.split("\t");
            System.err.println(GENUS_TO_FAMILY+"\t"+cols[0]+"\t"+cols[1]);
            bw.write(GENUS_TO_FAMILY+"\t"+cols[0]+"\t"+cols[1]);
            bw.newLine();
        }
        br.close();
        } finally {
            bw.close();
        }
    }

    /**
     * Runs one build to a fixed output path.
     */
    public static void main(String[] args) throws IOException {
        File outDBFile = new File("C:\\Users\\sampleuser\\Desktop\\\u4f7f\u7528cytoscape\u548cTBtools\u62bd\u53d6\u8fdb\u5316\u6811\\db.gz");
        PrepareDB pdb = new PrepareDB();
        pdb.setOutDbFile(outDBFile);
        pdb.process();
    }
}
