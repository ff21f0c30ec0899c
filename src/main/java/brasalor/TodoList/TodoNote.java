package brasalor.TodoList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TodoNote implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String content;
	public List<String> tags = new ArrayList<>();
	public boolean pinned = false;
	public long createdAtEpochMillis;
	public long updatedAtEpochMillis;
}
