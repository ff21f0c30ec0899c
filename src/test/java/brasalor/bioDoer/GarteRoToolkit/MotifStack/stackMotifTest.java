package brasalor.bioDoer.GarteRoToolkit.MotifStack;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class stackMotifTest {

    @TempDir
    Path dir;

    /** A folder holding one .pcm matrix is read through once it has been set. */
    @Test
    void readsThePcmFilesOfTheSetFolder() throws Exception {
        Files.writeString(dir.resolve("m1.pcm"), "A 1 2\nC 3 4\nG 5 6\nT 7 8\n");
        stackMotif motif = new stackMotif();
        motif.setInDir(dir.toFile());
        motif.process();
    }
}
