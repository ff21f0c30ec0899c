/*
 * Builds and starts a ProcessBuilder that suits the operating system. On Windows, cmd's start
 * command opens a new console running cmd or PowerShell. On macOS, Terminal opens a self-deleting
 * shell script that exports the variables. Elsewhere, the first terminal emulator found on the
 * PATH is run directly. The selected TerminalType matters only on Windows, and getTerminalInfo
 * reports the same choice that launchTerminal makes. In each branch that starts a process, env is
 * laid over the environment the child inherits from this process.
 */
package envmanager.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens a new terminal window with extra environment variables: cmd or PowerShell on Windows,
 * Terminal on macOS, and elsewhere the desktop's terminal (x-terminal-emulator, or the first of
 * the usual emulators on the PATH).
 */
public class TerminalLauncher {

    /** Kinds of terminal the user can choose. */
    public enum TerminalType {
        DEFAULT("Default terminal"),
        CMD("Command Prompt"),
        POWERSHELL("PowerShell");

        private final String displayName;

        TerminalType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Tried in this order, with each name checked in every PATH directory before the next name is
     * tried, so x-terminal-emulator wins whenever present and xterm is the last resort.
     */
    private static final String[] UNIX_TERMINALS = {
        "x-terminal-emulator", "gnome-terminal", "konsole", "xfce4-terminal", "mate-terminal", "lxterminal", "xterm"};

    /**
     * Lower-cased with a fixed locale so the contains checks don't depend on the default locale; a
     * missing property gives "", which matches neither check and so falls to the Unix branch.
     */
    private final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private TerminalType selected = TerminalType.DEFAULT;

    private boolean isWindows() {
        return os.contains("win");
    }

    private boolean isMac() {
        return os.contains("mac");
    }

    /**
     * DEFAULT always comes first; CMD and POWERSHELL are offered only on Windows, because the
     * other branches of launchTerminal ignore the selection.
     */
    public List<TerminalType> getAvailableTerminalTypes() {
        List<TerminalType> types = new ArrayList<>();
        types.add(TerminalType.DEFAULT);
        if (isWindows()) {
            types.add(TerminalType.CMD);
            types.add(TerminalType.POWERSHELL);
        }
        return types;
    }

    public TerminalType getSelectedTerminal() {
        return selected;
    }

    public void setSelectedTerminal(TerminalType type) {
        selected = type;
    }

    public String getTerminalInfo() {
        if (isWindows()) {
            // DEFAULT and CMD both end up as cmd.exe.
            return "Terminal: " + (selected == TerminalType.POWERSHELL ? "powershell.exe" : "cmd.exe");
        }
        if (isMac()) {
            return "Terminal: Terminal.app";
        }
        String found = findUnixTerminal();
        return found == null ? "No terminal emulator found on the PATH" : "Terminal: " + found;
    }

    /** Starts the terminal window with env added to this process's environment. */
    public Process launchTerminal(Map<String, String> env) throws IOException {
        ProcessBuilder pb;
        if (isWindows()) {
            // /k and -NoExit keep the shell running after its start-up, so the new window stays
            // open.
            String shell = selected == TerminalType.POWERSHELL ? "powershell.exe -NoExit" : "cmd.exe /k";
            // start opens a separate console that inherits cmd's environment, which is pb's. The
            // first quoted argument is taken as the window title, so the shell command that
            // follows is not mistaken for one.
            pb = new ProcessBuilder("cmd.exe", "/c", "start \"Environment\" " + shell);
        } else if (isMac()) {
            // Terminal.app does not inherit the environment, so a script exports the variables.
            File script = File.createTempFile("envmanager", ".command");
            try (PrintWriter w = new PrintWriter(script, "UTF-8")) {
                w.println("#!/bin/sh");
                // The script deletes itself as its first step, so no temporary file is left behind
                // once Terminal has run it.
                w.println("rm -f \"$0\"");
                for (Map.Entry<String, String> e : env.entrySet()) {
                    // Each value is single-quoted, and every embedded quote becomes '\'' (close
                    // the quote, an escaped quote, then reopen), so it's is written as 'it'\''s'.
                    w.println("export " + e.getKey() + "='" + e.getValue().replace("'", "'\\''") + "'");
                }
                // exec replaces the script with the user's shell ($SHELL, or /bin/sh if it is
                // unset), which keeps the exported variables.
                w.println("exec \"${SHELL:-/bin/sh}\"");
            }
            // Marked executable so that Terminal can run the file as a command.
            script.setExecutable(true);
            pb = new ProcessBuilder("open", "-a", "Terminal", script.getAbsolutePath());
        } else {
            String terminal = findUnixTerminal();
            if (terminal == null) {
                // Thrown before any process is built, so the caller gets an error instead of a
                // window.
                throw new IOException("No terminal emulator found on the PATH (for example, install xterm)");
            }
            pb = new ProcessBuilder(terminal);
        }
        // Entries replace inherited values of the same name. On macOS they also reach the open
        // command, in addition to the script.
        pb.environment().putAll(env);
        return pb.start();
    }

    private static String findUnixTerminal() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String name : UNIX_TERMINALS) {
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, name);
                if (f.isFile() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
