package brasalor.TodoList;

import java.io.Serializable;

/**
 * A column of the board. The field names are the keys of todo-data.json.
 */
public class TodoColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public int order;

	public TodoColumn(String id, String name, int order) {
		this.id = id;
		this.name = name;
		this.order = order;
	}

	@Override
	public String toString() {
		return name;
	}
}
