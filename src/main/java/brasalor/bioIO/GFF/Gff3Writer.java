package brasalor.bioIO.GFF;

import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFWriter;
import brasalor.bioIO.GXF.GussorOfGtfAndGff;

import java.io.File;
import java.io.IOException;

/**
 * Writes records as GFF3 lines (attributes as k=v1,v2;k2=v3 in map order): the GXFWriter for GFF3.
 */
public class Gff3Writer extends GXFWriter {

    public Gff3Writer(File out) throws IOException {
        super(out, GussorOfGtfAndGff.FileType.GFF3);
    }

    public void writeOneGff3Record(GXF gxf) throws IOException {
        writeOneRecord(gxf);
    }
}
