package org.zenriria.blat.io;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * Writer for AXT format output.
 */
public class AxtWriter implements Closeable {
    /**
     * Every write goes through this buffer, so nothing is sure to reach the file or stream until
     * flush() or close(). PrintWriter also swallows IOExceptions instead of throwing them.
     */
    private final PrintWriter writer;
    
    public AxtWriter(String filename) throws IOException {
        this(new File(filename));
    }
    
    public AxtWriter(File file) throws IOException {
        this.writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    }
    
    public AxtWriter(OutputStream out) {
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)));
    }
    
    /**
     * Write an AXT alignment block.
     *
     * @param index Alignment index
     * @param tName Target sequence name
     * @param tStart Target start (0-based)
     * @param tEnd Target end
     * @param qName Query sequence name
     * @param qStart Query start (0-based)
     * @param qEnd Query end
     * @param qStrand Query strand ('+' or '-')
     * @param score Alignment score
     * @param tSym Target aligned sequence (with gaps)
     * @param qSym Query aligned sequence (with gaps)
     */
    public void writeAxt(int index, String tName, int tStart, int tEnd,
                         String qName, int qStart, int qEnd,
                         char qStrand, int score,
                         String tSym, String qSym) {
        // AXT format header: index tName tStart tEnd qName qStart qEnd qStrand score
        writer.print(index);
        writer.print(' ');
        writer.print(tName);
        writer.print(' ');
        writer.print(tStart + 1);  // Convert to 1-based
        writer.print(' ');
        // Ends stay as given because a 0-based half-open end equals the 1-based inclusive end, so
        // target [10, 20) prints as "11 20".
        writer.print(tEnd);
        writer.print(' ');
        writer.print(qName);
        writer.print(' ');
        writer.print(qStart + 1);  // Convert to 1-based
        writer.print(' ');
        writer.print(qEnd);
        writer.print(' ');
        writer.print(qStrand);
        writer.print(' ');
        writer.println(score);
        
        // Aligned sequences
        writer.println(tSym);
        writer.println(qSym);
        writer.println();  // Blank line separator
    }
    
    public void flush() {
        writer.flush();
        if (writer.checkError()) {
            throw new UncheckedIOException(new IOException("Error writing AXT output"));
        }
    }
    
    @Override
    public void close() {
        // This also closes the underlying file or stream, including one passed to the constructor.
        writer.close();
    }
}
