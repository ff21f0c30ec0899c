/*
 * Runs the launcher in a child JVM with the test class path and an empty home folder, then checks
 * its exit status, its standard output and the config file it leaves behind.
 */
package brasalor;

import brasalor.GUIexcutors.TBtools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "version" makes the launcher print only the version number: the start-up compares a cached
 * program jar with the running one by parsing this output.
 */
class LauncherTest {

    @TempDir
    Path home;

    @Test
    void versionArgumentPrintsTheVersion() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "brasalor.BrasaLor", "version").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Output is read to its end before waiting, so a full pipe cannot stall the child; stderr
        // is discarded.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals(TBtools.curVersionNo, out.trim());
        // Compares the output as a number too; parseDouble ignores the trailing newline.
        assertEquals(Double.parseDouble(TBtools.curVersionNo), Double.parseDouble(out));
        assertTrue(Files.isRegularFile(home.resolve(".TBtools").resolve("TBtools.config")));
    }
}
