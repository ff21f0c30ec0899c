/*
 * Reads an annotation file one data line at a time with a one-line lookahead. The constructor
 * first lets GussorOfGtfAndGff read the file separately to decide the format, then opens its own
 * reader and buffers the first data line; getNext parses the buffered line and fetches the next,
 * so hasNext is only a null check. Callers must check hasNext before getNext and close the reader.
 */
package brasalor.bioIO.GXF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Streams the feature lines of a GFF3 or GTF file, one record per data line. Blank and '#' lines
 * are skipped and reading stops at "##FASTA".
 */
public class GXFReader {

    private final BufferedReader br;
    private final GussorOfGtfAndGff.FileType type;
    /**
     * Null once the file ends or "##FASTA" is reached.
     */
    private String nextLine;

    public GXFReader(File gxf) throws FileNotFoundException, IOException {
        type = GussorOfGtfAndGff.predictFileType(gxf);
        br = new BufferedReader(new FileReader(gxf));
        advance();
    }

    private void advance() throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            // Tested before the comment rule because "##FASTA" also starts with '#'; sequence
            // lines after it are never returned.
            if (line.startsWith("##FASTA")) {
                line = null;
                break;
            }
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                break;
            }
        }
        nextLine = line;
    }

    public GussorOfGtfAndGff.FileType getGffOrGtf() {
        return type;
    }

    public boolean hasNext() throws IOException {
        return nextLine != null;
    }

    public GXF getNext() throws IOException {
        // An UNKNOWN type is parsed with the GFF3 attribute rules.
        GXF gxf = new GXF(nextLine, type == GussorOfGtfAndGff.FileType.GTF);
        advance();
        return gxf;
    }

    public void close() throws IOException {
        br.close();
    }
}
