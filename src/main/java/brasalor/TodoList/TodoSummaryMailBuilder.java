package brasalor.TodoList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Plain-text body of the daily todo summary email: the tasks of each column, in board order.
 */
final class TodoSummaryMailBuilder {

	private TodoSummaryMailBuilder() {
	}

	static String buildPlainText(TodoData data, String dateLine) {
		StringBuilder sb = new StringBuilder();
		sb.append("To Do List summary ").append(dateLine).append("\n\n");
		List<TodoTask> tasks = data != null && data.tasks != null ? data.tasks : new ArrayList<>();
		List<TodoColumn> columns = data != null && data.board != null ? data.board.getColumnsSorted() : new ArrayList<>();
		// Due dates are formatted in the JVM's default time zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		List<TodoTask> listed = new ArrayList<>();
		for (TodoColumn col : columns) {
			List<TodoTask> inColumn = new ArrayList<>();
			for (TodoTask t : tasks) {
				// A task belongs to a column by columnId, or by its legacy status when columnId is
				// null.
				if (t != null && Objects.equals(col.id, t.columnId != null ? t.columnId : t.status)) {
					inColumn.add(t);
				}
			}
			// Unplaced tasks (null orderInColumn) sort last; List.sort is stable, so tasks with
			// equal orders keep their list order.
			inColumn.sort(Comparator.comparing((TodoTask t) -> t.orderInColumn == null ? Long.MAX_VALUE : t.orderInColumn));
			listed.addAll(inColumn);
			sb.append(col.name).append(" (").append(inColumn.size()).append(")\n");
			for (TodoTask t : inColumn) {
				sb.append("  - ").append(t.title == null ? "" : t.title);
				if (t.priority > 0) {
					sb.append("  [P").append(t.priority).append(']');
				}
				if (t.dueDateEpochMillis != null && t.dueDateEpochMillis > 0) {
					sb.append("  due ").append(day.format(new Date(t.dueDateEpochMillis)));
				}
				if (t.tags != null && !t.tags.isEmpty()) {
					// Tags [a, b] print as "  #a #b".
					sb.append("  #").append(String.join(" #", t.tags));
				}
				sb.append('\n');
				if (t.memo != null && !t.memo.trim().isEmpty()) {
					sb.append("      ").append(t.memo.trim().replace("\n", "\n      ")).append('\n');
				}
			}
			sb.append('\n');
		}
		int other = 0;
		for (TodoTask t : tasks) {
			if (t != null && !listed.contains(t)) {
				other++;
			}
		}
		if (other > 0) {
			sb.append("Tasks in no column: ").append(other).append('\n');
		}
		return sb.toString();
	}
}
