package brasalor.rpc.handler;

import brasalor.TodoList.TodoData;
import brasalor.TodoList.TodoStorage;
import brasalor.TodoList.TodoTask;
import brasalor.rpc.RpcHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TodoListHandler implements RpcHandler {

    @Override
    public Object handle(String method, Map<String, Object> params) throws Exception {
        if (params == null) {
            throw new IllegalArgumentException("params is required");
        }

        // A fresh load on every call means changes saved by earlier calls are always picked up,
        // and nothing is held between requests.
        final TodoStorage storage = new TodoStorage();
        TodoData data = storage.loadOrInit();

        switch (method) {
            case "TodoList.listTasks":
                // Returns the loaded list itself rather than a copy; it is not saved again, so
                // changing it has no lasting effect.
                return data.tasks;

            case "TodoList.addTask":
                return addTask(storage, data, params);

            case "TodoList.updateTask":
                return updateTask(storage, data, params);

            case "TodoList.moveTask":
                return moveTask(storage, data, params);

            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    /**
     * A supplied id is taken as given and is not checked against existing tasks; lookups by id in
     * the other methods stop at the first match in list order.
     */
    private static Object addTask(TodoStorage storage, TodoData data, Map<String, Object> params) throws Exception {
        String title = getString(params, "title");
        if (title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException("title is required");
        }

        TodoTask t = new TodoTask();
        t.id = getString(params, "id");
        if (t.id == null || t.id.trim().isEmpty()) {
            t.id = UUID.randomUUID().toString();
        }
        t.title = title;
        t.memo = getString(params, "memo");
        // Missing or unparseable priority becomes 0; for example "high" fails parsing in
        // `getIntNullable` and yields 0.
        t.priority = getInt(params, "priority", 0);
        t.dueDateEpochMillis = getLong(params, "dueDateEpochMillis");
        t.tags = getTags(params.get("tags"));

        String colId = getString(params, "columnId");
        if (colId == null) {
            colId = getString(params, "status");
        }
        if (colId == null || colId.trim().isEmpty()) {
            colId = "TODO";
        }
        t.columnId = colId;
        t.status = colId;

        // Taken once so creation and update times are identical on a new task.
        long now = System.currentTimeMillis();
        t.createdAtEpochMillis = now;
        t.updatedAtEpochMillis = now;

        // If `save` throws, the appended task is lost, because the next call reloads from storage.
        data.tasks.add(t);
        storage.save(data);
        return t;
    }

    /**
     * A partial update: each field changes only when its key yields a non-null value, so omitted
     * keys keep their old values.
     */
    private static Object updateTask(TodoStorage storage, TodoData data, Map<String, Object> params) throws Exception {
        String id = getString(params, "id");
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("id is required");
        }

        TodoTask target = null;
        for (TodoTask t : data.tasks) {
            if (t != null && id.equals(t.id)) {
                target = t;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("Task not found: " + id);
        }

        String title = getString(params, "title");
        if (title != null) {
            target.title = title;
        }

        String memo = getString(params, "memo");
        if (memo != null) {
            target.memo = memo;
        }

        // An unparseable priority such as "x" yields null and leaves the current priority
        // unchanged instead of failing the call.
        Integer pr = getIntNullable(params, "priority");
        if (pr != null) {
            target.priority = pr;
        }

        Long due = getLongNullable(params, "dueDateEpochMillis");
        if (due != null) {
            target.dueDateEpochMillis = due;
        }

        // Present tags replace the whole list; an empty list or "" clears it, because `getTags`
        // then returns an empty list.
        Object tagsObj = params.get("tags");
        if (tagsObj != null) {
            target.tags = getTags(tagsObj);
        }

        // As in `addTask`, an empty `columnId` does not fall back to `status`, and the blank check
        // below then leaves the column unchanged.
        String colId = getString(params, "columnId");
        if (colId == null) {
            colId = getString(params, "status");
        }
        if (colId != null && !colId.trim().isEmpty()) {
            target.columnId = colId;
            target.status = colId;
        }

        // Bumped even when no field was supplied, so a call with only `id` still changes the
        // timestamp and triggers a save.
        target.updatedAtEpochMillis = System.currentTimeMillis();

        storage.save(data);
        return target;
    }

    private static Object moveTask(TodoStorage storage, TodoData data, Map<String, Object> params) throws Exception {
        String id = getString(params, "id");
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("id is required");
        }

        // Unlike add and update, a blank `columnId` here does fall back to `status`, and a column
        // is mandatory.
        String colId = getString(params, "columnId");
        if (colId == null || colId.trim().isEmpty()) {
            colId = getString(params, "status");
        }
        if (colId == null || colId.trim().isEmpty()) {
            throw new IllegalArgumentException("columnId is required");
        }

        TodoTask target = null;
        for (TodoTask t : data.tasks) {
            if (t != null && id.equals(t.id)) {
                target = t;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("Task not found: " + id);
        }

        target.columnId = colId;
        target.status = colId;
        target.updatedAtEpochMillis = System.currentTimeMillis();

        storage.save(data);
        // Returns a small summary instead of the task; the task's `id` must be non-null here,
        // because `Map.of` rejects null values.
        return Map.of(
                "ok", true,
                "id", target.id,
                "columnId", target.columnId
        );
    }

    /**
     * Non-string values are stringified, so a numeric title 5 becomes "5".
     */
    private static String getString(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }

    private static int getInt(Map<String, Object> params, String key, int defaultValue) {
        Integer v = getIntNullable(params, key);
        return v == null ? defaultValue : v;
    }

    /**
     * Numbers are truncated by `intValue` (3.9 gives 3); strings are trimmed before parsing (" 7 "
     * gives 7); any parse failure returns null.
     */
    private static Integer getIntNullable(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return Integer.parseInt(v.toString().trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static Long getLong(Map<String, Object> params, String key) {
        return getLongNullable(params, key);
    }

    /**
     * Same rules as the int version but with `long`, so epoch-millisecond values beyond int range
     * survive.
     */
    private static Long getLongNullable(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(v.toString().trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts a list or a comma-separated string; blank items are dropped in both cases, so "a,
     * ,b" gives [a, b].
     */
    private static List<String> getTags(Object tagsObj) {
        List<String> tags = new ArrayList<>();
        if (tagsObj == null) return tags;

        if (tagsObj instanceof List) {
            for (Object o : (List<?>) tagsObj) {
                if (o == null) continue;
                String s = o.toString().trim();
                if (!s.isEmpty()) tags.add(s);
            }
            return tags;
        }

        // Fall back to a comma-separated string
        String raw = tagsObj.toString();
        if (raw == null) return tags;
        String[] arr = raw.split(",");
        for (String t : arr) {
            if (t == null) continue;
            String x = t.trim();
            if (!x.isEmpty()) tags.add(x);
        }
        return tags;
    }
}
