package sybeLia.FileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import sybeLia.FileTools;

/**
 * Reads a text file line by line as UTF-8, plain or gzip-compressed (told by its magic bytes).
 */
public class BioFileReader {

    private final BufferedReader br;

    public BioFileReader(File inFile) throws IOException {
        this(inFile, StandardCharsets.UTF_8);
    }

    protected BioFileReader(File inFile, Charset charset) throws IOException {
        InputStream in = new FileInputStream(inFile);
        if (FileTools.isGzip(inFile)) {
            in = new GZIPInputStream(in);
        }
        br = new BufferedReader(new InputStreamReader(in, charset));
    }

    /** The next line without its line end, or null at the end of the file. */
    public String readLine() throws IOException {
        return br.readLine();
    }

    public void close() throws IOException {
        br.close();
    }
}
