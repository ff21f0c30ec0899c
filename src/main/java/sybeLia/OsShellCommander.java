package sybeLia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The shell prefix that runs one command line: cmd /c on Windows, bash -c elsewhere.
 */
public class OsShellCommander {

    public static ArrayList<String> getCommanderArrayList() {
        return SystemCommander.getOsType() == SystemCommander.OsType.Windows
                ? new ArrayList<>(Arrays.asList("cmd", "/c")) : new ArrayList<>(Arrays.asList("bash", "-c"));
    }

    public static ArrayList<String> getCommanderArrayList(String command) {
        ArrayList<String> commands = getCommanderArrayList();
        commands.add(command);
        return commands;
    }
}
