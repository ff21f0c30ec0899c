package GUIbeans;

import java.awt.Component;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * How a tool panel runs its start action and reports a failure.
 */
public class BackgroundTask {

    /**
     * Runs the work off the event thread with the start button disabled and the status label, if
     * any, showing "Running...". When it ends the button is enabled again and the result is handed
     * to finish on the event thread; a failure of either clears the status label and is shown.
     */
    public static <T> void run(Component owner, JButton startButton, JLabel statusLabel, Callable<T> work, Consumer<T> finish) {
        startButton.setEnabled(false);
        if (statusLabel != null) {
            statusLabel.setText("Running...");
        }
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                try {
                    finish.accept(get());
                } catch (Exception ex) {
                    if (statusLabel != null) {
                        statusLabel.setText(" ");
                    }
                    showError(owner, ex);
                }
            }
        }.execute();
    }

    /**
     * Runs the job as {@link #run} does; when it ends the status label shows "Finished: " and the
     * path of what it wrote.
     */
    public static void runJob(Component owner, JButton startButton, JLabel statusLabel, FileJobPanel.Job job, File out) {
        run(owner, startButton, statusLabel, () -> {
            job.run();
            return null;
        }, done -> statusLabel.setText("Finished: " + out.getAbsolutePath()));
    }

    /** Logs the failure under the owner's class and tells the user. */
    public static void showError(Component owner, Exception ex) {
        Logger.getLogger(owner.getClass().getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(owner, "Error: " + ex.getMessage());
    }
}
