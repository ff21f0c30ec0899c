package brasalor.TodoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One task of the board. The field names are the keys of todo-data.json.
 */
public class TodoTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String memo;
	/** Legacy column id, kept equal to columnId. */
	public String status;
	public String columnId;
	public int priority;
	public Long dueDateEpochMillis;
	public List<String> tags = new ArrayList<>();
	/** Position within the column; null when not yet placed. */
	public Long orderInColumn;
	public long createdAtEpochMillis;
	public long updatedAtEpochMillis;
}
