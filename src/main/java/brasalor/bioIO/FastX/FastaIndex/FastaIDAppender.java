/*
 * Copies each FASTA record with the prefix joined to the front of its full header and the sequence
 * rewrapped at 60 bases per line.
 */
package brasalor.bioIO.FastX.FastaIndex;

import brasalor.bioIO.FastX.Fasta;
import brasalor.bioIO.FastX.FastaReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a FASTA file with a prefix put before every sequence ID.
 */
public class FastaIDAppender {

    public static void process(File inFasta, File outFasta, String prefix) throws IOException {
        FastaReader fr = new FastaReader(inFasta);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFasta))) {
            while (fr.hasNext()) {
                Fasta fa = fr.getNext();
                // No separator is added, so prefix sp_ and header g1 desc give >sp_g1 desc.
                bw.write(">" + prefix + fa.getId() + "\n" + fa.getFormatSeq(60) + "\n");
            }
        } finally {
            fr.close();
        }
    }
}
