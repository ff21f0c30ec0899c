/*
 * Reads records from a fixed relative path and prints the coordinates, strand, raw phase text and
 * Parent attribute of each CDS record. It stops after twenty CDS lines or at end of input.
 */
package brasalor.bioDoer.GXFUtils.GffCdsPhase;

import brasalor.bioIO.GXF.GXF;
import brasalor.bioIO.GXF.GXFReader;

import java.io.File;
import java.io.IOException;

/**
 * Debug the GXF reader
 */
public class DebugReader {
    public static void main(String[] args) throws IOException {
        System.out.println("=== GXF Reader Debug ===");

        File inputFile = new File("demodata/pineapple.20150427.gff3");
        GXFReader reader = new GXFReader(inputFile);
        int count = 0;
        while (reader.hasNext() && count < 20) {
            GXF record = reader.getNext();
            if ("CDS".equals(record.getFeature())) {
                System.out.printf("CDS: %s:%s-%s, strand=%s, phase='%s', parent='%s'%n",
                        record.getChrId(), record.getStart(), record.getEnd(),
                        record.getStrand(), record.getPhase(),
                        record.getAttributes().get("Parent"));
                // Only CDS records increment the counter, so other feature types never count
                // toward the twenty-line limit.
                count++;
            }
        }
    }
}
