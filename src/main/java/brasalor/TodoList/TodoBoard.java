/*
 * Holds the board's column definitions as a serializable, publicly writable list, with helpers to
 * sort it, look up a column's display name and seed a default set.
 */
package brasalor.TodoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class TodoBoard implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<TodoColumn> columns = new ArrayList<TodoColumn>();

    public TodoBoard() {
    }

    /**
     * Copies the given list so later changes to the caller's list don't alter the board; null
     * keeps the empty default.
     */
    public TodoBoard(List<TodoColumn> columns) {
        if (columns != null) {
            this.columns = new ArrayList<TodoColumn>(columns);
        }
    }

    /**
     * Sorts the stored list in place by order and returns that same list, so the board's own order
     * changes too.
     */
    public List<TodoColumn> getColumnsSorted() {
        columns.sort(Comparator.comparingInt(c -> c.order));
        return columns;
    }

    public String getNameById(String columnId) {
        if (columnId == null) {
            return null;
        }
        for (TodoColumn c : columns) {
            if (Objects.equals(columnId, c.id)) {
                return c.name;
            }
        }
        return null;
    }

    /**
     * Seeds three default columns with orders 0, 1 and 2, but only when the list is null or empty.
     */
    public void ensureDefaultColumnsIfEmpty() {
        if (columns != null && !columns.isEmpty()) {
            return;
        }
        columns = new ArrayList<TodoColumn>();
        columns.add(new TodoColumn("TODO", "待办", 0));
        columns.add(new TodoColumn("DOING", "进行中", 1));
        columns.add(new TodoColumn("DONE", "已完成", 2));
    }
}
