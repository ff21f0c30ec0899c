package GUIbeans;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import sybeLia.FileTools;
import sybeLia.GUItools.MyPopupMenu;

/**
 * Input given either as a file (tab 0) or as pasted text (tab 1).
 */
public class FileAndPasteInputPanel extends JPanel {

    private final JTabbedPane tabs = new JTabbedPane();
    private final PathFieldPanel filePanel;
    private final JTextArea pasteTextArea = new JTextArea(8, 30);

    public FileAndPasteInputPanel() {
        this(false);
    }

    FileAndPasteInputPanel(boolean save) {
        super(new BorderLayout());
        filePanel = new PathFieldPanel(JFileChooser.FILES_ONLY, save);
        JPanel fileTab = new JPanel(new BorderLayout());
        fileTab.add(filePanel, BorderLayout.NORTH);
        MyPopupMenu.installToTextComponent(pasteTextArea);
        tabs.addTab("File", fileTab);
        tabs.addTab("Paste", new JScrollPane(pasteTextArea));
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * On the file tab the file set (null when none); on the paste tab a temporary file holding the
     * pasted text.
     */
    public File fetchInputFile() throws IOException {
        return getSelectedIndex() == 0 ? filePanel.fetchPath() : FileTools.string2File(pasteTextArea.getText());
    }

    public JTextField getFileTextField() {
        return filePanel.textField;
    }

    public JTextArea getPasteTextArea() {
        return pasteTextArea;
    }

    /** 0 = file tab, 1 = paste tab. */
    public int getSelectedIndex() {
        return tabs.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        tabs.setSelectedIndex(index);
    }

    /** The folder the file chooser starts in while no path is set. */
    public void setWorkingDir(String workingDir) {
        filePanel.workingDir = workingDir;
    }
}
