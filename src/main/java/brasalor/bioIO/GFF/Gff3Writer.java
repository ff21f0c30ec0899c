package brasalor.bioIO.GFF;

import brasalor.bioIO.GXF.GXF;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes records as GFF3 lines (attributes as k=v1,v2;k2=v3 in map order).
 */
public class Gff3Writer {

    private final BufferedWriter bw;

    public Gff3Writer(File out) throws IOException {
        bw = new BufferedWriter(new FileWriter(out));
        bw.write("##gff-version 3\n");
    }

    public void writeOneGff3Record(GXF gxf) throws IOException {
        bw.write(gxf.toString() + "\n");
    }

    public void close() throws IOException {
        bw.close();
    }
}
