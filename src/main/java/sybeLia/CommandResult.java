/*
 * Holds the captured stdout, stderr and exit code of a finished process and never changes them;
 * its package-private constructor limits creation to this package.
 */
package sybeLia;

/**
 * Output and exit code of a finished process.
 */
public class CommandResult {

    private final String stdout;
    private final String stderr;
    private final int exitID;

    CommandResult(String stdout, String stderr, int exitID) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitID = exitID;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitID() {
        return exitID;
    }
}
