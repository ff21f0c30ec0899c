/*
 * Runs one command string through the launcher list from OsShellCommander and reports whether its
 * exit code is zero.
 */
package sybeLia;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Checks whether a shell command exits with status zero. Usage example: java -cp "." sybeLia.EnvirmentVarTest
 */
public class EnvirmentVarTest {

    public static boolean isCommandReturnZero(String inCommand) throws IOException, InterruptedException {
        ArrayList<String> commands = new ArrayList<String>();
        // The launcher list comes first and the whole command is appended as one final element,
        // not split into words.
        commands.addAll(OsShellCommander.getCommanderArrayList());
        commands.add(inCommand);
        System.err.println(inCommand);
        return CommandExecutor.excuCommandWithPipe(commands).getExitID() == 0;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(isCommandReturnZero("Rscript --version"));
    }

}
