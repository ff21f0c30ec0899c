package brasalor.bioIO.GXF;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes records in the format of their input: GFF3 attributes for GFF3, and for GTF the columns
 * 1-8 of the record with the original attribute column (so keys added by gtf2gff are not written).
 */
public class GXFWriter {

    private final BufferedWriter bw;
    private final boolean gtf;

    public GXFWriter(File out, GussorOfGtfAndGff.FileType type) throws IOException {
        bw = new BufferedWriter(new FileWriter(out));
        gtf = type == GussorOfGtfAndGff.FileType.GTF;
        if (!gtf) {
            bw.write("##gff-version 3\n");
        }
    }

    public void writeOneRecord(GXF gxf) throws IOException {
        String attr;
        String[] original = gxf.getOriginalRegord() == null ? null : gxf.getOriginalRegord().split("\t", 9);
        if (gtf && original != null) {
            attr = original.length == 9 ? original[8] : "";
        } else if (gtf) {
            StringBuilder sb = new StringBuilder();
            gxf.getAttributes().forEach((k, vs) -> vs.forEach(v -> sb.append(k).append(" \"").append(v).append("\"; ")));
            attr = sb.toString().trim();
        } else {
            attr = gxf.gff3Attributes();
        }
        bw.write(gxf.columns1To8() + "\t" + attr + "\n");
    }

    public void close() throws IOException {
        bw.close();
    }
}
