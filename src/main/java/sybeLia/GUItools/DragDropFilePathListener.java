package sybeLia.GUItools;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

/**
 * Puts the path of a file dropped on the field into it.
 */
public class DragDropFilePathListener extends DropTargetAdapter {

    final JTextField textField;

    public DragDropFilePathListener(JTextField textField) {
        this.textField = textField;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        List<File> files = droppedFiles(dtde);
        if (!files.isEmpty()) {
            dropped(files.get(0));
        }
    }

    /** Handles the first dropped file. */
    void dropped(File file) {
        textField.setText(file.getAbsolutePath());
    }

    /**
     * Accepts the drop and returns the dropped files; none when the drop carries no files.
     */
    @SuppressWarnings("unchecked")
    static List<File> droppedFiles(DropTargetDropEvent dtde) {
        if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.rejectDrop();
            return Collections.emptyList();
        }
        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK);
        try {
            List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            dtde.dropComplete(true);
            return files;
        } catch (Exception ex) {
            dtde.dropComplete(false);
            System.err.println("Drop failed: " + ex);
            return Collections.emptyList();
        }
    }
}
