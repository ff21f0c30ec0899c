package GUIbeans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunningLogDialogTest {

    @TempDir
    Path dir;

    @Test
    void standardErrorGoesToLogFileTextAreaAndAction() throws Exception {
        PrintStream err = System.err;
        PrintStream out = System.out;
        try {
            Path log = dir.resolve("run.log");
            RunningLogDialog dialog = new RunningLogDialog(null, log.toFile());
            List<String> caught = new ArrayList<>();
            dialog.setTextCactchAction(caught::add);
            System.err.println("java.io.IOException: boom");
            System.out.println("plain output");
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(caught.containsAll(List.of("java.io.IOException: boom", "plain output")));
            assertTrue(dialog.getTextArea().getText().contains("boom"));
            assertTrue(Files.readAllLines(log).containsAll(List.of("java.io.IOException: boom", "plain output")));
            dialog.dispose();
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
    }
}
