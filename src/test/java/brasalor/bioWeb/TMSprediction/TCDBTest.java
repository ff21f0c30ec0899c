/*
 * Runs the TCDB transmembrane predictor from its command line against a local stub HTTP server,
 * whose address reaches the code through the tcdb.tmsUrl system property. The output has one row
 * per predicted segment, or the name and bare sequence when a protein has none. The finally block
 * clears the property and stops the server so that later tests in the JVM see neither.
 */
package brasalor.bioWeb.TMSprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.tcdb.TmsServer;

class TCDBTest {

    @TempDir
    Path dir;

    @Test
    void commandLineWritesSegmentsOfTwoProteins() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        HttpServer server = TmsServer.start(0);
        try {
            System.setProperty("tcdb.tmsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/progs/TMS.php");
            Path in = dir.resolve("in.fa");
            // Two hydrophobic stretches of 20 residues in the first protein, none in the second.
            Files.write(in, List.of(">tm membrane", "MSKDEERRKPQSTLLVAIALLGVLLFAIVIAGSRKDENQTYGW",
                    "SPPLLGAILIVLLAFAVLSIGKRDEQNSTKK", ">soluble", "MSKDEERRKPQSTNDEKRQ"));
            Path out = dir.resolve("out.tab");

            TCDB.main(new String[]{"--inPep", in.toString(), "--outPep", out.toString()});

            // Rows hold the name (the header up to its first space), segment number, start and
            // end. The segment at 40-67 spans the first protein's line break after residue 43, so
            // its two sequence lines must be read as one.
            assertEquals(List.of("tm\t1\t9\t36", "tm\t2\t40\t67", "soluble\tMSKDEERRKPQSTNDEKRQ"), Files.readAllLines(out));
        } finally {
            System.clearProperty("tcdb.tmsUrl");
            server.stop(0);
        }
    }
}
