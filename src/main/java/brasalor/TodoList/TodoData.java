/*
 * Serializable root of the saved data, bundling a schema version number, the board's columns, the
 * task list and the note list.
 */
package brasalor.TodoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TodoData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int schemaVersion = 1;

    public TodoBoard board = new TodoBoard();
    public List<TodoTask> tasks = new ArrayList<TodoTask>();
    public List<TodoNote> notes = new ArrayList<TodoNote>();
}
