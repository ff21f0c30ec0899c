package brasalor.bioDoer.GarteRoToolkit.Network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GFAGraphLayoutSplit2Test {

    @TempDir
    Path dir;

    /**
     * A lone 1500-base fragment: its two endpoints are separate components, placed opposite each
     * other about the canvas centre, and the segment curve runs from one to the other without
     * moving either.
     */
    @Test
    void fragmentCurveEndsAtItsEndEndpoint() throws Exception {
        Path gfa = dir.resolve("in.gfa");
        Files.writeString(gfa, "S\tf1\t" + "A".repeat(1500) + "\n");

        NetworkInfo ni = GFAGraphLayoutSplit2.process(gfa.toFile(), 900, 600);

        double[] start = ni.node2Pos.get("f1_seg0");
        double[] end = ni.node2Pos.get("f1_seg2");
        assertEquals(200, Math.abs(start[0] - 450), 1e-6);
        assertEquals(900 - start[0], end[0], 1e-2);
        assertEquals(600 - start[1], end[1], 1e-2);
    }
}
