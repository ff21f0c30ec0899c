/*
 * Drives the to-do board through the main window's menu and its dialogs, and in a child JVM. The
 * first test adds a task, moves it in the editor, waits until the stored data shows the move,
 * opens a second board and checks the editor there. The second test runs AddTaskAndExit in a fresh
 * home folder and reads the saved JSON file afterwards. Buttons and cards are clicked later on the
 * event thread, and showing then waits for the dialog that opens.
 */
package brasalor.TodoList;

import static brasalor.GUIexcutors.PanelTestSupport.button;
import static brasalor.GUIexcutors.PanelTestSupport.field;
import static brasalor.GUIexcutors.PanelTestSupport.onEdt;
import static brasalor.GUIexcutors.PanelTestSupport.openFromMenu;
import static brasalor.GUIexcutors.PanelTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Misc > Todo List: add a task, move it to another column in the task editor, reload the board. */
class TodoBoardTest {

    private static <T extends Window> T showing(Class<T> type) throws Exception {
        return waitForWindow(type::isInstance);
    }

    private static void click(Container c, String text) {
        // Posted later so that a modal dialog opened by the button cannot block the test thread.
        SwingUtilities.invokeLater(button(c, text)::doClick);
    }

    /** Opens the task editor of the board's card in this column. */
    private static TodoEditorDialog edit(TodoListGUIPanel board, String columnId) throws Exception {
        List<TodoCardPanel> cards = field(board, "cardPanels");
        TodoCardPanel card = onEdt(() -> cards.stream().filter(k -> columnId.equals(k.getColumnId())).findFirst().get());
        // A synthetic single left click at the card's corner, posted later because the editor it
        // opens is modal.
        SwingUtilities.invokeLater(() -> card.dispatchEvent(
                new MouseEvent(card, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        return showing(TodoEditorDialog.class);
    }

    @Test
    void movedTaskKeepsItsColumnAfterReloadAndTheChooserShowsNames() throws Exception {
        TodoListGUIPanel board = openFromMenu("brasalor.TodoList.TodoListGUIPanel");
        click(board, "Add Multiple...");
        TodoMultiAddDialog add = showing(TodoMultiAddDialog.class);
        onEdt(() -> {
            ((JTextArea) field(add, "titlesArea")).setText("Order primers");
            return null;
        });
        click(add, "Add");

        TodoEditorDialog move = edit(board, "TODO");
        // Index 2 of the status chooser is expected to be the DONE column, which the poll below
        // waits for.
        onEdt(() -> {
            ((JComboBox<?>) field(move, "statusCombo")).setSelectedIndex(2);
            return null;
        });
        click(move, "Save");
        for (int i = 0; i < 200 && new TodoStorage().load().tasks.stream().noneMatch(t -> "DONE".equals(t.columnId)); i++) {
            Thread.sleep(50);
        }

        // A second board opened from the menu must show the task's card under DONE.
        TodoEditorDialog reloaded = edit(openFromMenu("brasalor.TodoList.TodoListGUIPanel"), "DONE");
        JComboBox<TodoColumn> chooser = field(reloaded, "statusCombo");
        // The renderer must show the column's display name for the selected item, not its id.
        assertEquals("已完成", onEdt(() -> ((JLabel) chooser.getRenderer().getListCellRendererComponent(
                new JList<>(), (TodoColumn) chooser.getSelectedItem(), -1, false, false)).getText()));
        SwingUtilities.invokeAndWait(reloaded::dispose);
    }

    /** A task added just before the program exits is saved, though the save's delay has not run out. */
    @Test
    void taskAddedJustBeforeExitIsSaved(@TempDir Path home) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Child JVM with an empty home folder; its output is merged and discarded.
        Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                AddTaskAndExit.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // The file holds the task only if the queued save was written before the exit.
        String saved = Files.readString(home.resolve(".TBtools/TodoList/todo-data.json"));
        assertTrue(saved.contains("Order primers"), saved);
    }

    /** Opens a board, adds a task to it and exits at once on the event thread, as the program's exit does. */
    public static class AddTaskAndExit {
        public static void main(String[] args) throws Exception {
            // Everything runs in one event-thread task, and System.exit is called inside it, so
            // the board gets no later turn on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    TodoListGUIPanel board = new TodoListGUIPanel();
                    TodoTask t = new TodoTask();
                    t.title = "Order primers";
                    t.columnId = "TODO";
                    ((TodoData) field(board, "data")).tasks.add(t);
                    // queueSave is private, so it is called by reflection.
                    Method queueSave = TodoListGUIPanel.class.getDeclaredMethod("queueSave");
                    queueSave.setAccessible(true);
                    queueSave.invoke(board);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                System.exit(0);
            });
        }
    }
}
