package brasalor.bioDoer.DependencyCheck;

import brasalor.GUIexcutors.TBtools;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import sybeLia.FindJREPath;

/**
 * Runtime checks of the program's own needs: a writable home and temp directory, and a Java
 * executable that starts (used for shortcuts, updates and restarts).
 */
public class DependencyChecker {

    /** @return "" when every check passes, otherwise one line per problem */
    public String checkAll() throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        File home = TBtools.USERHOME();
        if (home == null || !home.isDirectory() || !home.canWrite()) {
            sb.append("Home directory is not writable: ").append(home).append('\n');
        }
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        if (!tmp.isDirectory() || !tmp.canWrite()) {
            sb.append("Temporary directory is not writable: ").append(tmp).append('\n');
        }
        String java = FindJREPath.fetchJavaExe();
        boolean javaRuns;
        try {
            Process p = new ProcessBuilder(java, "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            javaRuns = p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0;
            p.destroy();
        } catch (IOException e) {
            javaRuns = false;
        }
        if (!javaRuns) {
            sb.append("Java executable does not run: ").append(java).append('\n');
        }
        return sb.toString().trim();
    }
}
