package brasalor.bioIO.FastX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Streams the records of a FASTA file. Text before the first '>' is skipped; line breaks inside a
 * sequence are dropped.
 */
public class FastaReader {

    private final BufferedReader br;
    private String nextHeader;

    public FastaReader(File inFasta) throws IOException {
        br = new BufferedReader(new FileReader(inFasta));
        String line;
        while ((line = br.readLine()) != null && !line.startsWith(">")) {
            // skip text before the first record
        }
        nextHeader = line;
    }

    public boolean hasNext() throws IOException {
        return nextHeader != null;
    }

    public Fasta getNext() throws IOException {
        if (nextHeader == null) {
            return null;
        }
        String id = nextHeader.substring(1).trim();
        StringBuilder seq = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null && !line.startsWith(">")) {
            seq.append(line.trim());
        }
        nextHeader = line;
        return new Fasta(id, seq.toString());
    }

    public void close() throws IOException {
        br.close();
    }
}
