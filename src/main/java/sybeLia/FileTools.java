/*
 * Static helpers for text files: a gzip check from the first two bytes, reading a file's first
 * lines, whole text or distinct lines, and writing a string to a given or temporary file. The
 * readers end every line with "\n", whatever the original line endings were.
 */
package sybeLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

public class FileTools {

    public static boolean isGzip(File inFile) throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(inFile);
        byte[] magic = new byte[2];
        int bytesRead = fis.read(magic, 0, 2);
        fis.close();
        // These are the gzip magic bytes 0x1F and 0x8B; Java bytes are signed, so 0x8B is compared
        // as (byte) 0xFFFFFF8B, which is -117. Files shorter than two bytes return false.
        return (bytesRead == 2 && (magic[0] == (byte) (31)) && (magic[1] == (byte) (0xFFFFFF8B)));
    }

    public static String head(File inFile, int numberOfLines) throws FileNotFoundException, IOException {
        String inLine;
        StringBuilder sb = new StringBuilder();
        int num = 0;
        BufferedReader br = new BufferedReader(new FileReader(inFile));
        while ((inLine = br.readLine()) != null) {
            num++;
            if (num > numberOfLines) {
                break;
            }
            sb.append(inLine);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    public static File string2File(String inString, File outFile) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
        bw.write(inString);
        // A platform line separator is added only when the text lacks a final line break, so an
        // empty string yields a file holding one separator.
        if (!(inString.endsWith("\n") || inString.endsWith("\r"))) {
            bw.newLine();
        }
        bw.close();
        return outFile;
    }

    public static File string2File(String inString) throws IOException {
        // The temporary file is not deleted here; the caller owns it.
        return string2File(inString, File.createTempFile("TBtools", ".string2File"));
    }

    public static String fileToString(File inFile) throws FileNotFoundException, IOException {
        String inLine;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(inFile));
        while ((inLine = br.readLine()) != null) {
            sb.append(inLine);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    public static HashSet<String> fileToHashSet(File inFile) throws FileNotFoundException, IOException {
        String inLine;
        HashSet<String> inHashSet = new HashSet<>();
        BufferedReader br = new BufferedReader(new FileReader(inFile));
        while ((inLine = br.readLine()) != null) {
            // Duplicate lines collapse into one entry and file order is lost.
            inHashSet.add(inLine);
        }
        br.close();
        return inHashSet;
    }

    public static void main(String[] args) throws IOException {
        System.err.println(head(new File("D:\\sample_user数据\\共表达\\合并果皮数据共表达\\darkgreen.anno.tab.xls"), 10));
    }

}
