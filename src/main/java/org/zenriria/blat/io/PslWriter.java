/*
 * Formats alignment records as PSL text, one tab-separated line per record, into a buffered
 * PrintWriter over a file or an output stream. In PSLX mode each line also carries per-block query
 * and target sequences. Callers that want a header call writeHeader before any records. The
 * writeAll methods walk either a getNext-linked chain or an Iterable. PrintWriter does not throw
 * on I/O failure, so flush is where write errors surface; writeFile runs the whole open, header,
 * records and close sequence.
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

/**
 * Writer for PSL output format.
 */
public class PslWriter implements Closeable {
    /**
     * Buffers all output. Nothing reaches the file or stream until flush or close.
     */
    private PrintWriter writer;
    /**
     * Fixed at construction. When true, writePsl adds two sequence columns after the tStarts
     * column.
     */
    private final boolean pslxMode;

    private static final String PSL_HEADER = 
        "psLayout version 3\n";
    
    /**
     * Starts with a newline, so after the version line there is one blank line, then two label
     * rows and a dashed rule.
     */
    private static final String PSL_COLUMN_LABELS =
        "\n" +
        "match\tmis- \trep. \tN's\tQ gap\tQ gap\tT gap\tT gap\tstrand\tQ        \tQ   \tQ    \tQ  \tT        \tT   \tT    \tT  \tblock\tblockSizes \t" +
        "qStarts\t tStarts\n" +
        "     \tmatch\tmatch\t   \tcount\tbases\tcount\tbases\t      \tname     \tsize\tstart\tend\tname     \tsize\tstart\tend\tcount\n" +
        "---------------------------------------------------------------------------------------------------------------------------------------------------------------\n";

    /**
     * Same as the (File, boolean) constructor with PSLX mode off.
     */
    public PslWriter(String filename) throws IOException {
        this(new File(filename), false);
    }

    public PslWriter(String filename, boolean pslxMode) throws IOException {
        this(new File(filename), pslxMode);
    }

    public PslWriter(File file) throws IOException {
        this(file, false);
    }

    public PslWriter(File file, boolean pslxMode) throws IOException {
        // FileWriter creates or truncates the file. An IOException here means the file could not
        // be opened.
        this.writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        this.pslxMode = pslxMode;
    }

    public PslWriter(OutputStream out) {
        this(out, false);
    }

    public PslWriter(OutputStream out, boolean pslxMode) {
        this.writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)));
        this.pslxMode = pslxMode;
    }

    /**
     * Write PSL header (version line and column labels).
     */
    public void writeHeader() {
        // Writes only text; the caller must call this before the first record for the labels to
        // head the output.
        writer.print(PSL_HEADER);
        writer.print(PSL_COLUMN_LABELS);
    }

    /**
     * Write a single PSL entry.
     */
    public void writePsl(Psl psl) {
        // Builds the whole line first so that a single print call writes one record, ending in a
        // newline. Every array loop runs up to getBlockCount, so each array must hold at least
        // that many entries.
        StringBuilder sb = new StringBuilder();
        
        sb.append(psl.getMatch()).append('\t');
        sb.append(psl.getMisMatch()).append('\t');
        sb.append(psl.getRepMatch()).append('\t');
        sb.append(psl.getNCount()).append('\t');
        sb.append(psl.getQNumInsert()).append('\t');
        sb.append(psl.getQBaseInsert()).append('\t');
        sb.append(psl.getTNumInsert()).append('\t');
        sb.append(psl.getTBaseInsert()).append('\t');
        sb.append(psl.getStrand()).append('\t');
        sb.append(psl.getQName()).append('\t');
        sb.append(psl.getQSize()).append('\t');
        sb.append(psl.getQStart()).append('\t');
        sb.append(psl.getQEnd()).append('\t');
        sb.append(psl.getTName()).append('\t');
        sb.append(psl.getTSize()).append('\t');
        sb.append(psl.getTStart()).append('\t');
        sb.append(psl.getTEnd()).append('\t');
        sb.append(psl.getBlockCount()).append('\t');
        
        // Block sizes
        int[] blockSizes = psl.getBlockSizes();
        // Each element is followed by a comma, including the last. For example, block count 2 with
        // sizes {10,20} gives "10,20,".
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(blockSizes[i]).append(',');
        }
        sb.append('\t');
        
        // Q starts
        int[] qStarts = psl.getQStarts();
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(qStarts[i]).append(',');
        }
        sb.append('\t');
        
        // T starts
        int[] tStarts = psl.getTStarts();
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(tStarts[i]).append(',');
        }
        
        // PSLX extra fields
        if (pslxMode) {
            // A missing array, a short array or a null entry still emits its comma, so the column
            // keeps one slot per block. For example, a null query sequence with 3 blocks writes
            // ",,,".
            sb.append('\t');
            String[] qSeq = psl.getQSequence();
            for (int i = 0; i < psl.getBlockCount(); i++) {
                if (qSeq != null && i < qSeq.length && qSeq[i] != null) {
                    sb.append(qSeq[i]);
                }
                sb.append(',');
            }
            sb.append('\t');
            String[] tSeq = psl.getTSequence();
            for (int i = 0; i < psl.getBlockCount(); i++) {
                if (tSeq != null && i < tSeq.length && tSeq[i] != null) {
                    sb.append(tSeq[i]);
                }
                sb.append(',');
            }
        }
        
        sb.append('\n');
        writer.print(sb.toString());
    }

    /**
     * Write a PSL entry with custom separator.
     */
    public void writePsl(Psl psl, char sep, char lastSep) {
        // Same columns as writePsl(Psl), but without the PSLX columns and without an automatic
        // newline. lastSep ends the record instead.
        StringBuilder sb = new StringBuilder();
        
        sb.append(psl.getMatch()).append(sep);
        sb.append(psl.getMisMatch()).append(sep);
        sb.append(psl.getRepMatch()).append(sep);
        sb.append(psl.getNCount()).append(sep);
        sb.append(psl.getQNumInsert()).append(sep);
        sb.append(psl.getQBaseInsert()).append(sep);
        sb.append(psl.getTNumInsert()).append(sep);
        sb.append(psl.getTBaseInsert()).append(sep);
        // With a comma separator, the strand and both names are wrapped in double quotes. For
        // example, strand "+" is written as "+" inside quotes.
        if (sep == ',') sb.append('"');
        sb.append(psl.getStrand());
        if (sep == ',') sb.append('"');
        sb.append(sep);
        if (sep == ',') sb.append('"');
        sb.append(psl.getQName());
        if (sep == ',') sb.append('"');
        sb.append(sep);
        sb.append(psl.getQSize()).append(sep);
        sb.append(psl.getQStart()).append(sep);
        sb.append(psl.getQEnd()).append(sep);
        if (sep == ',') sb.append('"');
        sb.append(psl.getTName());
        if (sep == ',') sb.append('"');
        sb.append(sep);
        sb.append(psl.getTSize()).append(sep);
        sb.append(psl.getTStart()).append(sep);
        sb.append(psl.getTEnd()).append(sep);
        sb.append(psl.getBlockCount()).append(sep);
        
        // With a comma separator, each array is wrapped in braces
        if (sep == ',') sb.append('{');
        int[] blockSizes = psl.getBlockSizes();
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(blockSizes[i]).append(',');
        }
        if (sep == ',') sb.append('}');
        sb.append(sep);
        
        if (sep == ',') sb.append('{');
        int[] qStarts = psl.getQStarts();
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(qStarts[i]).append(',');
        }
        if (sep == ',') sb.append('}');
        sb.append(sep);
        
        if (sep == ',') sb.append('{');
        int[] tStarts = psl.getTStarts();
        for (int i = 0; i < psl.getBlockCount(); i++) {
            sb.append(tStarts[i]).append(',');
        }
        if (sep == ',') sb.append('}');
        // lastSep replaces the final separator. A caller wanting a line break must pass '\n' here.
        sb.append(lastSep);
        
        writer.print(sb.toString());
    }

    /**
     * Write all PSL entries from a linked list.
     */
    public void writeAll(Psl pslList) {
        // Follows getNext until null. A null head writes nothing.
        for (Psl psl = pslList; psl != null; psl = psl.getNext()) {
            writePsl(psl);
        }
    }

    /**
     * Write all PSL entries from an iterable.
     */
    public void writeAll(Iterable<Psl> pslList) {
        for (Psl psl : pslList) {
            writePsl(psl);
        }
    }

    /**
     * checkError also flushes, and it reports any error the PrintWriter has swallowed since it was
     * created. A failure becomes an unchecked exception here, not in the write methods.
     */
    public void flush() {
        writer.flush();
        if (writer.checkError()) {
            throw new UncheckedIOException(new IOException("Error writing PSL output"));
        }
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            // Closing the PrintWriter also closes the underlying file or the stream passed in.
            // Write errors are not reported here, so call flush first to detect them.
            writer.close();
        }
    }

    /**
     * Convenience method to write PSLs to a file.
     */
    public static void writeFile(String filename, Psl pslList) throws IOException {
        // Always writes the header, and PSLX mode is off. Try-with-resources closes the file even
        // if a record throws.
        try (PslWriter writer = new PslWriter(filename)) {
            writer.writeHeader();
            writer.writeAll(pslList);
        }
    }

    /**
     * Convenience method to write PSLs to a file.
     */
    public static void writeFile(String filename, Iterable<Psl> pslList) throws IOException {
        try (PslWriter writer = new PslWriter(filename)) {
            writer.writeHeader();
            writer.writeAll(pslList);
        }
    }
}
