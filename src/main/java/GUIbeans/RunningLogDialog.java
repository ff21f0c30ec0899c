package GUIbeans;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The running log. From its creation on, everything written to standard error and standard output
 * still goes there, and each line is also appended to the log file and to the text area; the
 * TextCatchAction is then called with that line. With auto catching on, the area scrolls to the
 * newest line.
 */
public class RunningLogDialog extends JDialog {

    private final JTextArea textArea = new JTextArea();
    private volatile TextCatchAction textCatchAction;
    private volatile boolean autoCatching = false;

    public RunningLogDialog(Frame owner, File logFile) throws IOException {
        super(owner);
        textArea.setEditable(false);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        setSize(700, 400);
        OutputStream log = new FileOutputStream(logFile, true);
        System.setErr(new PrintStream(new TeeStream(System.err, log), true));
        System.setOut(new PrintStream(new TeeStream(System.out, log), true));
    }

    public void setTextCactchAction(TextCatchAction textCatchAction) {
        this.textCatchAction = textCatchAction;
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public void setAutoCatching(boolean autoCatching) {
        this.autoCatching = autoCatching;
    }

    private void show(String message) {
        SwingUtilities.invokeLater(() -> {
            textArea.append(message + "\n");
            if (autoCatching) {
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
            TextCatchAction action = textCatchAction;
            if (action != null) {
                action.process(message);
            }
        });
    }

    /** Passes bytes on to the original stream and the log file, and hands on complete lines. */
    private class TeeStream extends OutputStream {

        private final PrintStream original;
        private final OutputStream log;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        TeeStream(PrintStream original, OutputStream log) {
            this.original = original;
            this.log = log;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            original.write(b, off, len);
            synchronized (log) {
                log.write(b, off, len);
            }
            synchronized (line) {
                for (int i = off; i < off + len; i++) {
                    if (b[i] == '\n') {
                        String message = line.toString().replaceAll("\r$", "");
                        line.reset();
                        show(message);
                    } else {
                        line.write(b[i]);
                    }
                }
            }
        }

        @Override
        public void flush() throws IOException {
            original.flush();
            synchronized (log) {
                log.flush();
            }
        }
    }
}
