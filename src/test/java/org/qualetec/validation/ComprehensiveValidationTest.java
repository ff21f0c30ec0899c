package org.qualetec.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComprehensiveValidationTest {

    @TempDir
    Path dir;

    /** The comparison program and the reference data cannot be found, so no phase counts a pass. */
    @Test
    void phasesThatCannotRunAreCountedAsFailed() throws Exception {
        int status = runSuite(false);
        String log = Files.readString(dir.resolve("log.txt"));
        assertTrue(log.contains("Phase 3 Results: 0/120 tests passed"), log);
        assertTrue(log.contains("Phase 4 Results: 0/76 tests passed"), log);
        assertFalse(log.contains("120/120"), log);
        assertEquals(1, status, log);
    }

    /** With no program on the search path, starting the comparison and the Java phases throws. */
    @Test
    void phasesThatCannotStartAreCountedAsFailed() throws Exception {
        int status = runSuite(true);
        String log = Files.readString(dir.resolve("log.txt"));
        assertTrue(log.contains("Note: C version comparison skipped"), log);
        assertEquals(1, status, log);
    }

    /**
     * Runs the suite as its own process, as it ends with System.exit, in an empty folder where
     * neither the comparison program nor the reference data can be found; emptyPath also leaves
     * no program on the search path. The output goes to log.txt there.
     */
    private int runSuite(boolean emptyPath) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), ComprehensiveValidation.class.getName())
            .directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("log.txt").toFile());
        if (emptyPath) {
            pb.environment().put("PATH", dir.toString());
        }
        return pb.start().waitFor();
    }
}
