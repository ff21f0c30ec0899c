package sybeLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * Runs external processes. The blocking variants wait and return a CommandResult; the stream
 * variants start the process and hand its streams over in a CommandStream.
 */
public class CommandExecutor {

    public static CommandResult excuCommandWithPipe(ArrayList<String> commands) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(commands).start();
        p.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errPump = new Thread(() -> {
            try {
                p.getErrorStream().transferTo(err);
            } catch (IOException ex) {
                // the process closed its stderr
            }
        });
        errPump.start();
        String out = new String(p.getInputStream().readAllBytes());
        int exit = p.waitFor();
        errPump.join();
        return new CommandResult(out, err.toString(), exit);
    }

    /**
     * Runs one command line through the shell, so a missing program gives a non-zero exit code.
     */
    public static CommandResult excuCommand(String command) throws IOException, InterruptedException {
        return excuCommandWithPipe(OsShellCommander.getCommanderArrayList(command));
    }

    /**
     * A workDir that does not exist is ignored: the process then starts in the current directory.
     */
    public static void excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(ArrayList<String> commands,
            Map<String, String> env, String workDir, CommandStream cs) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(commands);
        if (env != null) {
            pb.environment().putAll(env);
        }
        if (workDir != null && new File(workDir).isDirectory()) {
            pb.directory(new File(workDir));
        }
        Process p = pb.start();
        cs.setProcess(p);
        cs.setStdOutBr(new BufferedReader(new InputStreamReader(p.getInputStream())));
        cs.setStdErrBr(new BufferedReader(new InputStreamReader(p.getErrorStream())));
        cs.setStdInBw(new BufferedWriter(new OutputStreamWriter(p.getOutputStream())));
    }

    public static void excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERRandSTDIN(ArrayList<String> commands,
            String workDir, CommandStream cs) throws IOException, InterruptedException {
        excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(commands, null, workDir, cs);
    }

    public static void excuCommandWithPipeWithGetStreamSTDOUTandSTERRandSTDIN(ArrayList<String> commands,
            CommandStream cs) throws IOException, InterruptedException {
        excuCommandWithPipeWithDirectoyWithGetStreamSTDOUTandSTERR(commands, null, null, cs);
    }

    public static String prettyFilePath(File file) throws IOException {
        return file.getCanonicalPath();
    }
}
