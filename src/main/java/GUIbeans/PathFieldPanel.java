/*
 * Holds a path that is typed, browsed to or dropped into one text field, and fetchPath turns the
 * field's trimmed text into a File. FileAndPasteInputPanel reads textField and sets workingDir
 * directly, which is why both are package-private.
 */
package GUIbeans;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sybeLia.GUItools.DragDropFileDirPathListener;
import sybeLia.GUItools.DragDropFilePathListener;
import sybeLia.GUItools.MyPopupMenu;

/**
 * A path field with a browse button; a path can also be dropped on the field.
 */
class PathFieldPanel extends JPanel {

    final JTextField textField = new JTextField(30);
    String workingDir;

    PathFieldPanel(int selectionMode, boolean save) {
        super(new BorderLayout(4, 0));
        JButton browseButton = new JButton("Browse...");
        browseButton.addActionListener(e -> {
            String cur = textField.getText().trim();
            // The chooser opens at the typed path if there is one, else at workingDir; while
            // workingDir is null, JFileChooser starts in its default folder.
            JFileChooser jfc = new JFileChooser(cur.isEmpty() ? workingDir : cur);
            jfc.setFileSelectionMode(selectionMode);
            if ((save ? jfc.showSaveDialog(this) : jfc.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION) {
                textField.setText(jfc.getSelectedFile().getAbsolutePath());
            }
        });
        // Folder-only panels get the folder drop listener, while file and file-or-folder panels
        // get the file one.
        new DropTarget(textField, DnDConstants.ACTION_LINK, selectionMode == JFileChooser.DIRECTORIES_ONLY
                ? new DragDropFileDirPathListener(textField) : new DragDropFilePathListener(textField), true);
        MyPopupMenu.installToTextComponent(textField);
        add(textField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
    }

    /** The path in the field, or null when it is empty. */
    File fetchPath() {
        // After trimming, a field holding only spaces counts as empty.
        String path = textField.getText().trim();
        return path.isEmpty() ? null : new File(path);
    }
}
