/*
 * Calls AmazingHeatMapHandler.handle directly with a small tab matrix inside a data folder set
 * through the brasalor.rpc.dataDir property. An SVG output path in a new subfolder succeeds. One
 * in the parent folder fails with IllegalArgumentException and leaves no file. The property is
 * cleared after each test.
 */
package brasalor.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmazingHeatMapHandlerTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearDataFolder() {
        System.clearProperty("brasalor.rpc.dataDir");
    }

    /** The graph is written inside the service's data folder; an output path outside it is refused. */
    @Test
    void graphIsWrittenOnlyInsideTheDataFolder() throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));
        // Using a subfolder as the data folder makes the temp folder itself an outside location.
        System.setProperty("brasalor.rpc.dataDir", work.toString());
        // A header row of sample names, then two gene rows with two values each.
        Files.writeString(work.resolve("m.tsv"), "id\tS1\tS2\ng1\t1\t8\ng2\t5\t2\n");
        String matrix = work.resolve("m.tsv").toString();
        AmazingHeatMapHandler handler = new AmazingHeatMapHandler();

        handler.handle("AmazingHeatMap.process", Map.of("matrixPath", matrix, "outputPath", work.resolve("plots/m.svg").toString()));
        // The plots subfolder is created, and the row label g2 appears as text content in the SVG.
        assertTrue(Files.readString(work.resolve("plots/m.svg")).contains(">g2<"));

        assertThrows(IllegalArgumentException.class, () -> handler.handle("AmazingHeatMap.process",
                Map.of("matrixPath", matrix, "outputPath", dir.resolve("m.svg").toString())));
        assertFalse(Files.exists(dir.resolve("m.svg")));
    }
}
