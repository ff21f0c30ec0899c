package brasalor.bioIO.BioSoftPipeServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * An interactive shell kept open over pipes: input sends one command and returns what it printed
 * (stdout and stderr) once it has finished.
 */
public class CliServer {

    private static final String DONE = "__CliServer_command_done__";

    private final Process process;
    private final BufferedWriter bw;
    private final BufferedReader br;

    public CliServer(String initCommand) throws IOException, InterruptedException {
        this(initCommand, null);
    }

    public CliServer(String initCommand, String workDir) throws IOException, InterruptedException {
        process = new ProcessBuilder(initCommand.trim().split("\\s+"))
                .directory(workDir == null ? null : new File(workDir)).redirectErrorStream(true).start();
        bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        br = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    public String input(String command) throws IOException, InterruptedException {
        bw.write(command + "\necho " + DONE + "\n");
        bw.flush();
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null && !line.endsWith(DONE)) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** Ends the shell and waits for it to exit. */
    public void close() throws IOException, InterruptedException {
        bw.write("exit\n");
        bw.close();
        process.waitFor();
        br.close();
    }
}
