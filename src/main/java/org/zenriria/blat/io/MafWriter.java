/*
 * Writes pairwise alignments as MAF text through a buffered PrintWriter over a file or stream.
 * Output appears in call order, so writeHeader, when used, has to be called before the first
 * writeBlock. Each block is an "a score=" line, an "s" line for the target, an "s" line for the
 * query and a blank line. PrintWriter records IO failures instead of throwing them, so flush and
 * close check its error flag and turn a recorded failure into an UncheckedIOException.
 */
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
import java.util.Locale;

/**
 * Writer for MAF (Multiple Alignment Format).
 */
public class MafWriter implements Closeable {
    private final PrintWriter writer;

    public MafWriter(String filename) throws IOException {
        this(new File(filename));
    }

    public MafWriter(File file) throws IOException {
        this.writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    }

    public MafWriter(OutputStream out) {
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)));
    }

    /**
     * A null scoring leaves out the scoring field, so only the version line is written.
     */
    public void writeHeader(String scoring) {
        writer.print("##maf version=1");
        if (scoring != null) {
            writer.print(" scoring=");
            writer.print(scoring);
        }
        writer.println();
    }

    /**
     * Counts the characters n takes in decimal, including the minus sign of a negative value: 0
     * gives 1, 12345 gives 5 and -42 gives 3.
     */
    private static int digitsBaseTen(int n) {
        if (n == 0) return 1;
        int x = n;
        if (x < 0) {
            int d = 1;
            x = -x;
            while (x > 0) {
                d++;
                x /= 10;
            }
            return d;
        }
        int d = 0;
        while (x > 0) {
            d++;
            x /= 10;
        }
        return d;
    }

    public void writeBlock(double score, String tName, int tStart, int tSize, char tStrand, int tSrcSize, String tText,
                           String qName, int qStart, int qSize, char qStrand, int qSrcSize, String qText) {
        // %f prints six decimals using a '.' decimal separator regardless of the default locale.
        writer.printf(Locale.ROOT, "a score=%f%n", score);

        // Each width is the larger of the target and query values, so both s lines share column
        // widths. For names "chr1" and "query7" the name column is 6 wide, and "chr1" is padded on
        // the right.
        int srcChars = Math.max(tName.length(), qName.length());
        int startChars = Math.max(digitsBaseTen(tStart), digitsBaseTen(qStart));
        int sizeChars = Math.max(digitsBaseTen(tSize), digitsBaseTen(qSize));
        int srcSizeChars = Math.max(digitsBaseTen(tSrcSize), digitsBaseTen(qSrcSize));

        writer.printf("s %-" + srcChars + "s %" + startChars + "d %" + sizeChars + "d %c %" + srcSizeChars + "d %s%n",
                tName, tStart, tSize, tStrand, tSrcSize, tText);
        writer.printf("s %-" + srcChars + "s %" + startChars + "d %" + sizeChars + "d %c %" + srcSizeChars + "d %s%n",
                qName, qStart, qSize, qStrand, qSrcSize, qText);
        writer.println();
    }

    public void flush() {
        writer.flush();
        if (writer.checkError()) {
            throw new UncheckedIOException(new IOException("Error writing MAF output"));
        }
    }

    @Override
    public void close() {
        writer.close();
        // The flag is checked after close so that errors from the final flush done by close are
        // still reported.
        if (writer.checkError()) {
            throw new UncheckedIOException(new IOException("Error writing MAF output"));
        }
    }
}
