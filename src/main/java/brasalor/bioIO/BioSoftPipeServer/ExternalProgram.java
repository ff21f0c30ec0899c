package brasalor.bioIO.BioSoftPipeServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an outside program found on the PATH, copying its output to stderr as it comes.
 */
public final class ExternalProgram {

    private ExternalProgram() {
    }

    /** Runs the command, its output copied to stderr line by line, and returns its exit status. */
    public static int exitStatus(List<String> cmd) throws IOException, InterruptedException {
        System.err.println(String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                System.err.println(line);
            }
        }
        return p.waitFor();
    }

    /** Runs the command and fails when it cannot start or exits with a non-zero status. */
    static void run(String... cmd) throws IOException, InterruptedException {
        int exit = exitStatus(Arrays.asList(cmd));
        if (exit != 0) {
            throw new IOException(cmd[0] + " failed with exit status " + exit + ": " + Arrays.toString(cmd));
        }
    }
}
