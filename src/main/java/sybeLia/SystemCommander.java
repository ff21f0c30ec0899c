package sybeLia;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Operating system detection and running of shell command lines chosen per system.
 */
public class SystemCommander {

    public enum OsType {
        Windows, Mac, Linux
    }

    private final OsType curOs = getOsType();
    private ArrayList<String> winCommandsArr = new ArrayList<>();
    private ArrayList<String> crossPlatformCommand = new ArrayList<>();

    public static OsType getOsType() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OsType.Windows;
        }
        return name.startsWith("mac") ? OsType.Mac : OsType.Linux;
    }

    /**
     * Splits a command line at white space; double quotes group words and are dropped.
     */
    public static ArrayList<String> prettyCommandSplit(String command) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur.length() > 0) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            parts.add(cur.toString());
        }
        return parts;
    }

    public OsType getCurOs() {
        return curOs;
    }

    public void setWinCommandsArr(ArrayList<String> winCommandsArr) {
        this.winCommandsArr = winCommandsArr;
    }

    public void setCrossPlatformCommand(ArrayList<String> crossPlatformCommand) {
        this.crossPlatformCommand = crossPlatformCommand;
    }

    /**
     * Runs each command line of this system through the shell in workDir, stdout and stderr
     * merged. When waiting, the output goes to stderr and each command is waited for; otherwise
     * the commands keep this process's output and are left running.
     */
    public void excuteCommandsAndOutputMergedStd(String workDir, boolean waitFor) throws IOException, InterruptedException {
        for (String cmd : curOs == OsType.Windows ? winCommandsArr : crossPlatformCommand) {
            ProcessBuilder pb = new ProcessBuilder(OsShellCommander.getCommanderArrayList(cmd))
                    .directory(new File(workDir)).redirectErrorStream(true);
            if (!waitFor) {
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                continue;
            }
            Process p = pb.start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String inLine;
                while ((inLine = br.readLine()) != null) {
                    System.err.println(inLine);
                }
            }
            p.waitFor();
        }
    }
}
