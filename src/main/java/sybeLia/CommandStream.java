/*
 * Holds the stdout and stderr readers, stdin writer and Process of a child process, each set
 * through the setters by the code that starts it. The static printOutErr copies both output
 * streams to this JVM's console until each ends, and killProcess stops whatever process was last
 * set.
 */
package sybeLia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class CommandStream {

    BufferedReader StdOutBr;
    BufferedReader StdErrBr;
    BufferedWriter StdInBw;
    Process process;

    public BufferedReader getStdOutBr() {
        return StdOutBr;
    }

    public void setStdOutBr(BufferedReader StdOutBr) {
        this.StdOutBr = StdOutBr;
    }

    public BufferedReader getStdErrBr() {
        return StdErrBr;
    }

    public void setStdErrBr(BufferedReader StdErrBr) {
        this.StdErrBr = StdErrBr;
    }

    public BufferedWriter getStdInBw() {
        return StdInBw;
    }

    public void setStdInBw(BufferedWriter StdInBw) {
        this.StdInBw = StdInBw;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    /**
     * Blocks until stdout and stderr reach end of stream, echoing each stdout line to this
     * process's stdout and each stderr line, read on a second thread, to its stderr.
     */
    public static void printOutErr(BufferedReader StdOutBr, BufferedReader StdErrBr) throws IOException {
        String inLine;
        // Stderr is drained on its own thread so that a child filling its stderr pipe cannot stall
        // while this thread waits on stdout.
        Thread errPump = new Thread(() -> {
            try {
                String errLine;
                while ((errLine = StdErrBr.readLine()) != null) {
                    System.err.println(errLine);
                }
            } catch (IOException ex) {
                // the process closed its stderr
            }
        });
        errPump.start();

        while ((inLine = StdOutBr.readLine()) != null) {
            System.out.println(inLine);
        }

        // Joining makes the method return only after stderr has also ended; if interrupted, the
        // flag is restored and the method returns without waiting further.
        try {
            errPump.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Requires setProcess to have been called first, otherwise this throws NullPointerException.
     */
    public void killProcess() {
        process.destroy();
    }

}
