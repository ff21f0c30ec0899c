package sybeLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CommandStreamTest {

    /** A child that writes much to stderr before its stdout still runs to the end, and both are echoed. */
    @Test
    void printOutErrEchoesStdoutWhileTheChildFillsStderr() throws Exception {
        CommandStream cs = new CommandStream();
        CommandExecutor.excuCommandWithPipeWithGetStreamSTDOUTandSTERRandSTDIN(new ArrayList<>(List.of("sh", "-c",
                "i=0; while [ $i -lt 5000 ]; do echo \"progress line $i of the run\" >&2; i=$((i+1)); done; echo done")), cs);
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out, oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> CommandStream.printOutErr(cs.getStdOutBr(), cs.getStdErrBr()));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            cs.killProcess();
        }
        assertEquals("done" + System.lineSeparator(), out.toString());
        assertEquals(5000, err.toString().lines().filter(l -> l.startsWith("progress line")).count());
    }
}
