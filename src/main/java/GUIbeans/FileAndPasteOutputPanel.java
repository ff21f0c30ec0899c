package GUIbeans;

import java.io.File;
import java.io.IOException;

import sybeLia.FileTools;

/**
 * Output written either to a chosen file (tab 0) or shown in the text area (tab 1): on the paste
 * tab the job writes to a temporary file and updateOutput shows it.
 */
public class FileAndPasteOutputPanel extends FileAndPasteInputPanel {

    private File tmpOutput;

    public FileAndPasteOutputPanel() {
        super(true);
    }

    /** On the file tab the file set (null when none); on the paste tab a new temporary file. */
    public File fetchOutputFile() throws IOException {
        if (getSelectedIndex() == 0) {
            return fetchInputFile();
        }
        tmpOutput = File.createTempFile("TBtools", ".output");
        tmpOutput.deleteOnExit();
        return tmpOutput;
    }

    /** On the paste tab, shows what the job wrote to the temporary file. */
    public void updateOutput() throws IOException {
        if (getSelectedIndex() == 1 && tmpOutput != null && tmpOutput.exists()) {
            getPasteTextArea().setText(FileTools.fileToString(tmpOutput));
        }
    }
}
