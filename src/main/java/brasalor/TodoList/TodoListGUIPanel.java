/*
 * Shows to-do tasks as a Swing kanban board. Columns come from the board's sorted column list,
 * each holds cards for the tasks whose columnId matches, and a search keyword hides cards whose
 * title, memo and tags don't contain it. Users add and edit tasks in dialogs, move them by
 * dragging onto a column or card or through a right-click menu, delete them by dropping on a zone
 * under the DONE column, and import or export all data as JSON. Each change mutates the in-memory
 * data, schedules a save and rebuilds every column and card. A 600 ms timer debounces saves, a
 * single background thread writes a deep copy, and a shutdown hook flushes a pending save.
 */
package brasalor.TodoList;

import brasalor.GUIexcutors.TBtools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

public class TodoListGUIPanel extends  JPanel {


    // Storage / data
    private final TodoStorage storage;
    /**
     * The live model that all UI actions read and mutate in place. Only an import replaces it with
     * a new object.
     */
    private TodoData data;
    private final Gson uiGson = new GsonBuilder().create();
    /**
     * Supplies the localized toolbar labels. The multi-add button, the delete label and the dialog
     * texts use fixed English strings instead.
     */
    private final ResourceBundle rb = ResourceBundle.getBundle("biocjava/i18n/TBtools", TBtools.locale);

    // Save: debounced on the UI thread, written on a background thread
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        // Saves run one at a time in submission order, so an older snapshot is never written after
        // a newer one. The daemon thread does not keep the JVM alive; the shutdown hook set up in
        // the constructor waits for queued writes at exit.
        Thread t = new Thread(r, "TodoStorageSave");
        t.setDaemon(true);
        return t;
    });
    /**
     * Held only around the snapshot clone in queueSaveNow.
     */
    private final Object saveLock = new Object();
    /**
     * Assigned in the constructor after the first refresh. That refresh never saves, so the timer
     * is not needed yet.
     */
    private final Timer saveTimer;

    // Kanban UI
    private final JTextField searchField = new JTextField(14);
    /**
     * A horizontal box of column panels, with spacers between them. Every refresh empties and
     * refills it.
     */
    private final JPanel columnsContainer = new JPanel();
    // Column panels keyed by columnId (rebuilt on each refresh)
    private final java.util.Map<String, KanbanColumnPanel> columnId2panel;
    // Task cards created by the current refresh
    private final List<TodoCardPanel> cardPanels = new ArrayList<>();
    // columnId -> ordered task ids (all tasks of the column, unfiltered)
    private final Map<String, List<String>> columnId2orderedTaskIds = new LinkedHashMap<>();

    /**
     * One panel shared across refreshes. Each refresh moves it under the column whose id is DONE,
     * so it is shown only when such a column exists.
     */
    private final JPanel trashDropZone = new JPanel(new BorderLayout());

    // Drag threshold / flavor
    private static final int DRAG_START_DISTANCE_PX = 6;
    /**
     * Plain text flavor. Any dropped string is treated as a task id, and ids that match no task
     * make moveTask and deleteTask return without changes.
     */
    private static final DataFlavor TASK_ID_FLAVOR = DataFlavor.stringFlavor;

    /**
     * Any IOException reaching this constructor comes from the storage calls, not from the UI
     * setup.
     */
    public TodoListGUIPanel() throws IOException {
        super(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Storage & data
        this.storage = new TodoStorage();
        // Data is loaded before any component is built, because refreshAll reads it to create the
        // columns.
        this.data = storage.loadOrInit();

        // Kanban container
        columnsContainer.setLayout(new BoxLayout(columnsContainer, BoxLayout.X_AXIS));
        columnsContainer.setBackground(Color.WHITE);

        // First time build columns
        this.columnId2panel = new LinkedHashMap<>();
        // The column map must exist before this point, because the refresh that follows clears and
        // fills it.
        add(buildKanbanTab(), BorderLayout.CENTER);

        // Initial refresh
        refreshAll();

        // Save debounce timer
        saveTimer = new Timer(600, e -> queueSaveNow());
        // Each queueSave restarts this one-shot timer. For example, three moves made 200 ms apart
        // produce a single write, about 600 ms after the last move.
        saveTimer.setRepeats(false);
        saveTimer.setCoalesce(true);

        // At exit neither the timer nor the daemon writer runs on, so a pending save is started at
        // once and the queued writes are awaited.
        Runtime.getRuntime().addShutdownHook(new Thread(this::flushPendingSave, "TodoStorageFlush"));
    }

    /**
     * Builds the toolbar, the scrollable column strip and the delete drop zone, and wires the
     * buttons to the dialog, refresh and import/export actions. The columns themselves are filled
     * later by refreshKanban.
     */
    private JPanel buildKanbanTab() {
        JPanel root = new JPanel(new BorderLayout(0, 8));

        // Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);

        // Resource keys must exist in the bundle, or getString throws when the panel is built.
        JButton addTaskButton = new JButton(rb.getString("todoAddTaskButton"));
        JButton addMultiTaskButton = new JButton("Add Multiple...");
        JButton refreshButton = new JButton(rb.getString("todoRefreshButton"));
        JButton exportButton = new JButton(rb.getString("todoExportButton"));
        JButton importButton = new JButton(rb.getString("todoImportButton"));

        TodoUiStyles.styleSoftButton(addTaskButton, TodoUiStyles.Soft.BLUE);
        TodoUiStyles.styleSoftButton(addMultiTaskButton, TodoUiStyles.Soft.PEACH);
        TodoUiStyles.styleSoftButton(refreshButton, TodoUiStyles.Soft.CYAN);
        TodoUiStyles.styleSoftButton(exportButton, TodoUiStyles.Soft.LAVENDER);
        TodoUiStyles.styleSoftButton(importButton, TodoUiStyles.Soft.LAVENDER);

        toolBar.add(addTaskButton);
        toolBar.add(Box.createHorizontalStrut(8));
        toolBar.add(addMultiTaskButton);
        toolBar.add(Box.createHorizontalStrut(8));
        JLabel searchLabel = new JLabel(rb.getString("todoSearchLabel"));
        searchLabel.setForeground(Color.BLACK);
        toolBar.add(searchLabel);
        searchField.setForeground(Color.BLACK);
        searchField.setMaximumSize(new Dimension(240, 28));
        toolBar.add(searchField);
        toolBar.add(Box.createHorizontalStrut(8));
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        toolBar.add(exportButton);
        toolBar.add(importButton);

        root.add(toolBar, BorderLayout.NORTH);

        // Kanban with horizontal scroll
        JScrollPane scroll = new JScrollPane(columnsContainer,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Styles the delete zone once. Later refreshes only move this panel between wrapper panels
        // and never rebuild it.
        trashDropZone.setPreferredSize(new Dimension(240, 64));
        trashDropZone.setBorder(BorderFactory.createLineBorder(new Color(200, 200, 200), 1, false));
        trashDropZone.setBackground(new Color(255, 218, 218));
        trashDropZone.setOpaque(true);

// 只做一次：避免重复 add
        trashDropZone.removeAll();
        JLabel trashLabel = new JLabel("Delete", JLabel.CENTER);
        trashLabel.setForeground(Color.BLACK);
        trashDropZone.add(trashLabel, BorderLayout.CENTER);


// Drag & Drop delete
        trashDropZone.setTransferHandler(new TransferHandler() {
            @Override public boolean canImport(TransferSupport support) {
                if (!support.isDrop()) return false;
                return support.isDataFlavorSupported(TASK_ID_FLAVOR);
            }

            @Override public boolean importData(TransferSupport support) {
                if (!canImport(support)) return false;
                try {
                    Object dataObj = support.getTransferable().getTransferData(TASK_ID_FLAVOR);
                    if (dataObj == null) return false;

                    String taskId = dataObj.toString();
                    deleteTask(taskId);
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
        });

        root.add(scroll, BorderLayout.CENTER);


        // Actions
        addTaskButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Default column: first of the sorted columns
                TodoColumn defCol = null;
                if (data != null && data.board != null) {
                    List<TodoColumn> cols = data.board.getColumnsSorted();
                    if (!cols.isEmpty()) defCol = cols.get(0);
                }
                TodoTask t = new TodoTask();
                if (defCol != null) {
                    t.columnId = defCol.id;
                    t.status = defCol.id;
                }
                openTaskEditor(t, true);
            }
        });

        addMultiTaskButton.addActionListener(e -> openMultiAddDialog());
        refreshButton.addActionListener(e -> refreshAll());
        // A JTextField fires its action only on Enter, so the filter applies when Enter is
        // pressed, not on each keystroke.
        searchField.addActionListener(e -> refreshKanban());

        // Export / Import
        exportButton.addActionListener(e -> exportTodoData());
        importButton.addActionListener(e -> importTodoData());

        return root;
    }

    // ---------------------------
    // Save (debounce + coalesce + off-EDT snapshot save)
    // ---------------------------

    private void queueSave() {
        // debounce timer restarts; executor only writes latest coalesced snapshot
        saveTimer.restart();
    }

    /**
     * Each call queues its own write, and the single worker runs them in order. The last snapshot
     * taken is therefore the last one written.
     */
    private void queueSaveNow() {
        // This runs on the event thread when the timer fires, or on the shutdown hook's thread
        // when the program exits with the timer still pending. The clone is taken here so the
        // worker writes its own object graph and later edits never reach a save in progress.
        // Failures are only logged; data stays in memory, and the next edit schedules another
        // save.
        TodoData snapshot;
        synchronized (saveLock) {
            snapshot = cloneData(data); // UI thread clone
        }
        // Submits to the executor. The worker then writes the snapshot and never touches the live
        // data.
        saveExecutor.submit(() -> {
            try {
                storage.save(snapshot);
            } catch (Exception ex) {
                DevLog.log("Todo save failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Runs on the shutdown hook thread. A pending timer is converted into an immediate save before
     * shutdown, because the executor rejects tasks submitted after shutdown.
     */
    private void flushPendingSave() {
        if (saveTimer.isRunning()) {
            saveTimer.stop();
            queueSaveNow();
        }
        // shutdown still lets queued saves finish. The wait below allows them at most 10 seconds
        // before exit goes on.
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the hook thread still reports the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // Deep clone via Gson (one-time clone to avoid sharing mutable structures with background thread)
    private static TodoData cloneData(TodoData src) {
        // A JSON round trip builds a fully separate object graph. Anything Gson does not serialize
        // is left out of the copy.
        com.google.gson.Gson g = new com.google.gson.GsonBuilder().create();
        String json = g.toJson(src);
        return g.fromJson(json, TodoData.class);
    }

    /**
     * Gives the editor a detached copy, so cancelling the dialog leaves the live task unchanged. A
     * null input, or a null result from parsing, yields a blank task.
     */
    private static TodoTask cloneTask(TodoTask src) {
        if (src == null) return new TodoTask();
        com.google.gson.Gson g = new com.google.gson.GsonBuilder().create();
        String json = g.toJson(src);
        TodoTask t = g.fromJson(json, TodoTask.class);
        return t != null ? t : new TodoTask();
    }

    /**
     * Only the kanban view exists, so a full refresh is the same as a kanban refresh.
     */
    private void refreshAll() {
        refreshKanban();
    }



    /**
     * Discards all column and card components and rebuilds them from data. It also refills the
     * per-column id cache that card drops use to compute insert positions.
     */
    private void refreshKanban() {
        String q = searchField.getText();
        // An empty or blank field gives an empty keyword, and every task is then shown.
        String keyword = (q != null) ? q.trim().toLowerCase() : "";

        // rebuild container each refresh (keeps order)
        columnsContainer.removeAll();

        // reset per-refresh caches
        columnId2panel.clear();
        cardPanels.clear();
        columnId2orderedTaskIds.clear();

        // Without a board, the container stays empty. Since nothing is repainted, the old
        // components may stay on screen until the next layout pass.
        if (data == null || data.board == null) {
            return;
        }

        List<TodoColumn> columns = data.board.getColumnsSorted();

        for (int i = 0; i < columns.size(); i++) {
            final TodoColumn col = columns.get(i);

            // 每次重建 column panel：避免抽屉动画把 panel 暂时藏起来导致 header 消失
            KanbanColumnPanel colPanel = new KanbanColumnPanel(col.id, col.name);
            columnId2panel.put(col.id, colPanel);

            // Matched case-insensitively, so a column with id "done" also gets the delete zone
            // beneath it.
            boolean isDone = col.id != null && col.id.equalsIgnoreCase("DONE");

            if (isDone) {

                // 避免重复添加（同一个组件在旧容器里）
                if (trashDropZone.getParent() != null) {
                    // The zone still belongs to the wrapper from the previous refresh. It is
                    // detached first so that only one wrapper holds it.
                    trashDropZone.getParent().remove(trashDropZone);
                }

                // Wrap: 垂直排列 DONE 列 + 回收站
                JPanel doneWrapper = new JPanel();
                doneWrapper.setLayout(new BoxLayout(doneWrapper, BoxLayout.Y_AXIS));
                doneWrapper.add(colPanel);
                doneWrapper.add(Box.createVerticalStrut(8));
                doneWrapper.add(trashDropZone);

                columnsContainer.add(doneWrapper);
            } else {
                columnsContainer.add(colPanel);
            }

            columnsContainer.add(Box.createHorizontalStrut(10));


            // Drag & Drop move
            colPanel.setTransferHandler(new TransferHandler() {
                @Override
                public boolean canImport(TransferSupport support) {
                    if (!support.isDrop()) return false;
                    return support.isDataFlavorSupported(TASK_ID_FLAVOR);
                }

                @Override
                public boolean importData(TransferSupport support) {
                    if (!canImport(support)) return false;
                    try {
                        Object dataObj = support.getTransferable().getTransferData(TASK_ID_FLAVOR);
                        if (dataObj == null) return false;

                        String taskId = dataObj.toString();
                        moveTask(taskId, col.id);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }
            });

            // Collect tasks
            List<TodoTask> columnTasksAll = collectTasksInColumn(col.id, null);
            // Filter for display
            List<TodoTask> columnTasksShown = new ArrayList<>();
            // Filtering only decides which cards are drawn. Order and drop math still use the
            // full, unfiltered list.
            for (TodoTask t : columnTasksAll) {
                if (keyword.isEmpty() || matchTask(t, keyword)) {
                    columnTasksShown.add(t);
                }
            }

            // Store full column order (unfiltered) for drag operations
            List<String> orderedIdsAll = new ArrayList<>();
            for (TodoTask t : columnTasksAll) {
                if (t != null && t.id != null) orderedIdsAll.add(t.id);
            }
            // Stored so computeInsertIndexForCardDrop counts hidden tasks too. For example,
            // dropping before the first visible card still lands after any hidden tasks that sort
            // ahead of it.
            columnId2orderedTaskIds.put(col.id, orderedIdsAll);

            for (TodoTask t : columnTasksShown) {
                // Each card gets separate listeners for right-click, left-click, press and drag.
                // They share state through the one-element array below.
                TodoCardPanel card = new TodoCardPanel(t, col.id);

                // Right-click move menu
                card.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isRightMouseButton(e)) {
                            showMoveMenuForCard(card, e);
                        }
                    }
                });

                // Left-click open editor
                card.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (!SwingUtilities.isLeftMouseButton(e)) return;
                        // Passes the live task object. openTaskEditor clones it before showing the
                        // dialog.
                        openTaskEditor(t, false);
                    }
                });

                // Drag starts only after the mouse moved past a threshold
                final Point[] dragStart = new Point[1];

                // Records the press position. Until a press is recorded, drags are ignored.
                card.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        dragStart[0] = e.getPoint();
                    }
                });

                card.addMouseMotionListener(new MouseMotionAdapter() {
                    @Override
                    public void mouseDragged(MouseEvent e) {
                        try {
                            // The start point is null before any press and after a drag has been
                            // exported. Each press therefore starts at most one drag.
                            if (dragStart[0] == null) return;

                            int dx = e.getX() - dragStart[0].x;
                            int dy = e.getY() - dragStart[0].y;
                            // Distances are compared as squares to avoid a square root. For
                            // example, a move of dx=3, dy=5 gives 34, below the 36 threshold, so
                            // it is ignored; dx=4, dy=5 gives 41 and starts the drag.
                            if (dx * dx + dy * dy < DRAG_START_DISTANCE_PX * DRAG_START_DISTANCE_PX) return;

                            if (card.getTransferHandler() == null) return;
                            card.getTransferHandler().exportAsDrag(card, e, TransferHandler.MOVE);

                            // Clearing the start point keeps further drag events from the same
                            // press from exporting again.
                            dragStart[0] = null;
                        } catch (Exception ignore) {
                            // avoid breaking UI
                        }
                    }
                });

                // Allow dropping onto a specific task card (insert near that card)
                card.setTransferHandler(new TransferHandler() {
                    @Override
                    public boolean canImport(TransferSupport support) {
                        if (!support.isDrop()) return false;
                        return support.isDataFlavorSupported(TASK_ID_FLAVOR);
                    }

                    @Override
                    public boolean importData(TransferSupport support) {
                        if (!canImport(support)) return false;
                        try {
                            Object dataObj = support.getTransferable().getTransferData(TASK_ID_FLAVOR);
                            if (dataObj == null) return false;

                            String taskId = dataObj.toString();
                            // The target column comes from the card, because a card may accept a
                            // drop even when the mouse is over it rather than over the column's
                            // empty area.
                            String targetColId = card.getColumnId();

                            // Prevent dropping onto itself
                            if (taskId != null && taskId.equals(card.getTaskId())) return false;

                            // Compute index based on mouse position relative to target card
                            int insertIndex = computeInsertIndexForCardDrop(card, taskId, targetColId, support);

                            // Passes an explicit index, so reordering within the same column still
                            // goes ahead instead of being ignored as a no-op.
                            moveTask(taskId, targetColId, insertIndex);
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    @Override
                    protected Transferable createTransferable(JComponent c) {
                        // A card without an id exports an empty string. Drop targets then find no
                        // matching task and make no change.
                        return new StringSelection(Objects.toString(card.getTaskId(), ""));
                    }

                    @Override
                    public int getSourceActions(JComponent c) {
                        return MOVE;
                    }

                    @Override
                    protected void exportDone(JComponent source, Transferable data, int action) {
                        // no-op
                    }
                });

                // Collected per refresh and cleared at the start of the next one.
                cardPanels.add(card);

                colPanel.addCard(card);
            }
        }

        // Required after removeAll and the adds, because Swing does not re-lay out or repaint the
        // container on its own.
        columnsContainer.revalidate();
        columnsContainer.repaint();
    }

    // ---------------------------
    // Kanban operations
    // ---------------------------

    private void moveTask(String taskId, String newColumnId) {
        // No index means append. When the task is already in that column, this is a no-op.
        moveTask(taskId, newColumnId, null);
    }

    /**
     * Compute insertIndex within target column based on drop position over target card.
     * Uses the cached column order (all tasks of the column).
     */
    private int computeInsertIndexForCardDrop(TodoCardPanel targetCard, String draggedTaskId, String targetColId, TransferHandler.TransferSupport support) {
        // Splits the target card at half its height: a drop in the upper half goes before the
        // card, a drop in the lower half goes after it. The index counts positions in the column
        // after the dragged task is removed. For example, with [A, B, C], dropping A on the lower
        // half of C gives [B, C], C at 1, so the index is 2 and the result is [B, C, A].
        if (targetColId == null) return 0;

        // Determine drop point Y relative to target card
        Point dp = support.getDropLocation() != null ? support.getDropLocation().getDropPoint() : null;
        // Without a drop location, the midpoint is used. Since the midpoint is not below half the
        // height, the task goes after the card.
        int dropY = (dp != null) ? dp.y : (targetCard.getHeight() / 2);

        boolean insertBefore = dropY < (targetCard.getHeight() / 2);

        // Determine index of target card in the target column
        String targetId = targetCard.getTaskId();
        List<String> orderedIds = columnId2orderedTaskIds.get(targetColId);
        // Falls back to a fresh computation when no refresh has cached this column yet.
        if (orderedIds == null) orderedIds = getOrderedTaskIdsInColumn(targetColId);

        // Remove dragged if present (same column reorder case)
        List<String> newOrder = new ArrayList<>(orderedIds);
        newOrder.remove(draggedTaskId);

        int idx = newOrder.indexOf(targetId);
        // If the target card is missing from the list, the task is appended.
        if (idx < 0) return newOrder.size();

        return insertBefore ? idx : (idx + 1);
    }

    /**
     * Precise move:
     * - insertIndex = null => append to end of target column
     * - insertIndex != null => insert at that index within target column (0-based)
     */
    private void moveTask(String taskId, String newColumnId, Integer insertIndex) {
        // Removes the task from its source column order, inserts it into the target order at the
        // clamped index, then renumbers orderInColumn from 0 for both lists. That makes the stored
        // orders contiguous and matches the displayed positions. The move ends with a save request
        // and a full refresh.
        if (taskId == null || newColumnId == null) return;
        if (data == null || data.tasks == null) return;

        TodoTask dragged = getTaskById(taskId);
        if (dragged == null) return;

        String sourceColumnId = dragged.columnId;
        // A drag onto the task's own column with no card position gives no new order, so nothing
        // is changed or saved.
        if (Objects.equals(sourceColumnId, newColumnId) && insertIndex == null) {
            // drop to same column without position info => no-op
            return;
        }

        // Build sorted lists for source and target (all tasks, search filter not applied)
        // NOTE: ordering within column is determined by orderInColumn then priority/updatedAt tie-breakers
        List<TodoTask> orderedSource = collectTasksInColumn(sourceColumnId, null);
        // A task with a null source column yields an empty source list, because
        // collectTasksInColumn skips tasks without a columnId.
        List<TodoTask> orderedTarget = collectTasksInColumn(newColumnId, null);

        // Convert to id lists for operations
        List<String> sourceIds = toTaskIds(orderedSource);
        List<String> targetIds = toTaskIds(orderedTarget);

        // Mutate local lists: remove dragged, insert into target
        List<String> newSourceIds = new ArrayList<>(sourceIds);
        newSourceIds.remove(taskId);

        List<String> newTargetIds = new ArrayList<>(targetIds);
        // Removal from the target is needed for same-column moves. Otherwise the task would appear
        // twice.
        newTargetIds.remove(taskId);

        int insertAt = (insertIndex != null) ? insertIndex : newTargetIds.size();

        // Clamp
        if (insertAt < 0) insertAt = 0;
        // Clamping keeps add() from throwing. For example, an index of 7 in a three-task column
        // becomes 3, which is the end.
        if (insertAt > newTargetIds.size()) insertAt = newTargetIds.size();

        newTargetIds.add(insertAt, taskId);

        long now = System.currentTimeMillis();

        // Update column assignment
        if (!Objects.equals(sourceColumnId, newColumnId)) {
            dragged.columnId = newColumnId;
            dragged.status = newColumnId;
        }
        // Only the moved task gets a new timestamp. The others keep theirs, so tie-breaking among
        // them stays the same.
        dragged.updatedAtEpochMillis = now;

        // Re-number both source and target orders starting from 0
        for (int i = 0; i < newSourceIds.size(); i++) {
            TodoTask t = getTaskById(newSourceIds.get(i));
            if (t != null) t.orderInColumn = (long) i;
        }
        // Runs after the source renumbering. When source and target are the same column, these
        // numbers overwrite the source ones, so the new target order wins.
        for (int i = 0; i < newTargetIds.size(); i++) {
            TodoTask t = getTaskById(newTargetIds.get(i));
            if (t != null) {
                t.orderInColumn = (long) i;
                // ensure the moved task belongs to the target column
                if (Objects.equals(t.id, taskId)) {
                    t.columnId = newColumnId;
                    t.status = newColumnId;
                }
            }
        }

        // The save is only scheduled here. The refresh runs at once, so the board shows the move
        // before it is written.
        queueSave();
        refreshKanban();
    }

    /**
     * Collect tasks for an actual column:
     * - Use task.columnId as source of truth (NOT t.status).
     * - Order: orderInColumn ASC, then priority DESC, then updatedAt DESC.
     * - If search keyword provided, tasks are filtered before sorting.
     */
    private List<TodoTask> collectTasksInColumn(String columnId, String keywordLower) {
        // Returns a new list each call, so callers may mutate it without touching data.tasks.
        if (data == null || data.tasks == null) return new ArrayList<>();

        List<TodoTask> tasks = new ArrayList<>();
        for (TodoTask t : data.tasks) {
            if (t == null) continue;
            // Matching is exact and case-sensitive on columnId. A null columnId matches nothing,
            // which keeps unassigned tasks out of every column.
            if (t.columnId == null || !t.columnId.equals(columnId)) continue;
            if (keywordLower != null && !keywordLower.isEmpty() && !matchTask(t, keywordLower)) continue;
            tasks.add(t);
        }

        sortTasksInColumnInPlace(tasks);
        return tasks;
    }

    /**
     * Sort rules:
     * 1) orderInColumn ASC (nulls last)
     * 2) priority DESC
     * 3) updatedAt DESC
     */
    private void sortTasksInColumnInPlace(List<TodoTask> tasks) {
        // Uses the explicit order when any task has one. Tasks without an order sort after all
        // ordered ones, and ties fall back to higher priority, then more recent update. Example:
        // orders 0, null, 1 sort as 0, 1, null.
        if (tasks == null) return;

        // If any orderInColumn exists, treat ordering as authoritative
        boolean hasOrderKey = false;
        for (TodoTask t : tasks) {
            if (t != null && t.orderInColumn != null) {
                hasOrderKey = true;
                break;
            }
        }

        if (hasOrderKey) {
            tasks.sort((a, b) -> {
                // Long.MAX_VALUE stands in for a missing order, which puts such tasks after every
                // numbered task.
                long ao = (a.orderInColumn != null) ? a.orderInColumn : Long.MAX_VALUE;
                long bo = (b.orderInColumn != null) ? b.orderInColumn : Long.MAX_VALUE;
                int cmp = Long.compare(ao, bo);
                if (cmp != 0) return cmp;

                // Arguments are swapped to get descending order: priority 3 comes before priority
                // 1.
                int p = Integer.compare(b.priority, a.priority);
                if (p != 0) return p;

                return Long.compare(b.updatedAtEpochMillis, a.updatedAtEpochMillis);
            });
        } else {
            // if no orderInColumn exists yet, fall back to priority & recency
            tasks.sort((a, b) -> {
                int p = Integer.compare(b.priority, a.priority);
                if (p != 0) return p;
                return Long.compare(b.updatedAtEpochMillis, a.updatedAtEpochMillis);
            });
        }
    }

    /**
     * Recomputes the full, unfiltered order straight from data, without using the refresh cache.
     */
    private List<String> getOrderedTaskIdsInColumn(String columnId) {
        List<TodoTask> tasks = collectTasksInColumn(columnId, null);
        return toTaskIds(tasks);
    }

    /**
     * Tasks with null ids are left out, so the returned list may be shorter than the input.
     */
    private List<String> toTaskIds(List<TodoTask> tasks) {
        List<String> ids = new ArrayList<>();
        if (tasks == null) return ids;
        for (TodoTask t : tasks) {
            if (t != null && t.id != null) ids.add(t.id);
        }
        return ids;
    }

    /**
     * A linear scan that returns the first match. With duplicate ids, later tasks are never found.
     */
    private TodoTask getTaskById(String taskId) {
        if (taskId == null || data == null || data.tasks == null) return null;
        for (TodoTask t : data.tasks) {
            if (t != null && t.id != null && taskId.equals(t.id)) return t;
        }
        return null;
    }

    /**
     * Multi-task add dialog (line-separated).
     */
    private void openMultiAddDialog() {
        // The dialog's callback receives the entered titles and a chosen column. Each non-blank,
        // trimmed title becomes a new task appended after the column's current highest order.
        List<TodoColumn> columnsSorted = (data != null && data.board != null) ? data.board.getColumnsSorted() : new ArrayList<>();
        Frame parentFrame = getParentFrame();

        TodoMultiAddDialog dlg = new TodoMultiAddDialog(parentFrame, columnsSorted, (titles, targetColumnId) -> {
            if (titles == null || titles.isEmpty()) return;
            if (data == null) return;
            // A missing task list is created here, so the first batch can be added to empty data.
            if (data.tasks == null) data.tasks = new ArrayList<>();

            long now = System.currentTimeMillis();

            // Assign incremental orderInColumn for the target column (append)
            long nextOrder = getMaxOrderInColumn(targetColumnId) + 1L;

            for (String title : titles) {
                if (title == null) continue;
                String tt = title.trim();
                // Blank lines are skipped without using up an order number, so the numbers stay
                // consecutive.
                if (tt.isEmpty()) continue;

                TodoTask t = new TodoTask();
                t.id = UUID.randomUUID().toString();
                t.title = tt;
                t.memo = "";
                t.priority = 0;
                t.dueDateEpochMillis = null;
                t.tags = new ArrayList<>();
                t.columnId = targetColumnId;
                t.status = targetColumnId;
                t.createdAtEpochMillis = now;
                t.updatedAtEpochMillis = now;
                t.orderInColumn = nextOrder++;
                data.tasks.add(t);
            }

            queueSave();
            refreshKanban();
        });

        // setVisible is called last, after the callback is wired and the dialog is sized and
        // placed.
        dlg.pack();
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    /**
     * Returns max orderInColumn among tasks that actually belong to the target column.
     */
    private long getMaxOrderInColumn(String columnId) {
        // Returns -1 when nothing is found, so callers adding 1 start at 0. Tasks with no id or no
        // order are ignored.
        if (data == null || data.tasks == null || columnId == null) return -1L;
        long max = -1L;
        for (TodoTask t : data.tasks) {
            if (t == null || t.id == null) continue;
            if (!columnId.equals(t.columnId)) continue;
            if (t.orderInColumn != null && t.orderInColumn > max) {
                max = t.orderInColumn;
            }
        }
        return max;
    }

    // Delete a task by id (no return-to-original-column behavior)
    private void deleteTask(String taskId) {
        // Removes only the first task with this id. If no task matches, the method returns without
        // saving or refreshing.
        if (taskId == null) return;
        if (data == null || data.tasks == null) return;

        TodoTask removed = null;
        // Index-based removal, with a break right after, avoids changing the list while a for-each
        // loop iterates over it.
        for (int i = 0; i < data.tasks.size(); i++) {
            TodoTask t = data.tasks.get(i);
            if (t != null && taskId.equals(t.id)) {
                removed = t;
                data.tasks.remove(i);
                break;
            }
        }

        if (removed == null) return;

        queueSave();
        refreshKanban();
    }


    // ---------------------------
    // Context menu move
    // ---------------------------

    private void showMoveMenuForCard(TodoCardPanel card, MouseEvent e) {
        // Builds one menu item per column, including the task's current column. Choosing that
        // column calls moveTask with no index, which does nothing.
        String taskId = card.getTaskId();
        if (taskId == null) return;

        JPopupMenu menu = new JPopupMenu();

        List<TodoColumn> columns = (data != null && data.board != null) ? data.board.getColumnsSorted() : new ArrayList<>();
        for (TodoColumn col : columns) {
            if (col == null || col.id == null) continue;
            // A column with a null name shows as "Move to: null".
            JMenuItem item = new JMenuItem("Move to: " + col.name);
            item.addActionListener(ae -> moveTask(taskId, col.id)); // append to end
            menu.add(item);
        }

        menu.show(card, e.getX(), e.getY());
    }

    // ---------------------------
    // Editor
    // ---------------------------

    private void openTaskEditor(TodoTask originalTask, boolean isNew) {
        // New tasks may arrive as null; cloneTask then supplies a blank one.
        if (originalTask == null && !isNew) return;

        TodoTask editing = cloneTask(originalTask);
        List<TodoColumn> columnsSorted = (data != null && data.board != null) ? data.board.getColumnsSorted() : new ArrayList<>();
        Frame parentFrame = getParentFrame();

        // The callback merges the dialog's result into data, then saves and refreshes. Cancelling
        // presumably skips the callback, and the live task stays untouched either way because the
        // dialog edits a clone.
        TodoEditorDialog dlg = new TodoEditorDialog(parentFrame, editing, isNew, columnsSorted, (savedTask, savedIsNew) -> {
            if (savedTask == null) return;

            if (savedIsNew) {
                // A new task without an order is appended after the highest order in its column.
                if (savedTask.tags == null) savedTask.tags = new ArrayList<>();
                if (savedTask.orderInColumn == null) {
                    // append at end of that column
                    savedTask.orderInColumn = getMaxOrderInColumn(savedTask.columnId) + 1L;
                }
                data.tasks.add(savedTask);
            } else if (data.tasks != null) {
                // Edits are copied field by field onto the live task, so its identity, id and
                // place in data.tasks stay the same. Its order is kept unless the column changed.
                for (TodoTask t : data.tasks) {
                    if (t != null && t.id != null && t.id.equals(savedTask.id)) {
                        String beforeColumnId = t.columnId;

                        t.title = savedTask.title;
                        t.memo = savedTask.memo;
                        t.columnId = savedTask.columnId;
                        t.status = savedTask.status;
                        t.priority = savedTask.priority;
                        t.dueDateEpochMillis = savedTask.dueDateEpochMillis;
                        t.tags = (savedTask.tags != null) ? savedTask.tags : new ArrayList<>();
                        // createdAt is taken from the edited copy. It only stays the same if the
                        // dialog does not change it.
                        t.createdAtEpochMillis = savedTask.createdAtEpochMillis;

                        // If column changed, append to new column end
                        if (!Objects.equals(beforeColumnId, savedTask.columnId)) {
                            // A task moved to another column in the editor goes to that column's
                            // end. Its old column keeps a gap in numbering, which sorting
                            // tolerates.
                            t.orderInColumn = getMaxOrderInColumn(t.columnId) + 1L;
                        }

                        t.updatedAtEpochMillis = System.currentTimeMillis();
                        break;
                    }
                }
            }

            queueSave();
            refreshKanban();
        });

        dlg.pack();
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    /**
     * Returns null when the panel is not inside a Frame, for example when it has no window yet or
     * sits in a dialog.
     */
    private Frame getParentFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof Frame) return (Frame) w;
        return null;
    }

    /**
     * Writes a pretty-printed deep copy of the current data, chosen through a save dialog. The
     * write happens on the UI thread, apart from the background save queue, and any error is shown
     * in a message box.
     */
    private void exportTodoData() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export Todo Data (JSON)");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setSelectedFile(new File("todo-data-backup.json"));

        int result = chooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;

        File target = chooser.getSelectedFile();
        if (target == null) return;

        try {
            // clone on UI thread
            TodoData snapshot = cloneData(data);

            com.google.gson.Gson prettyGson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
            String json = prettyGson.toJson(snapshot);

            Path p = target.toPath();
            if (p.getParent() != null) {
                Files.createDirectories(p.getParent());
            }
            // Writes UTF-8 and, with the default options, creates the file or truncates an
            // existing one.
            Files.writeString(p, json, StandardCharsets.UTF_8);

            JOptionPane.showMessageDialog(this, "Exported to:\n" + target.getAbsolutePath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage());
        }
    }

    /**
     * Reads a JSON file and passes the parsed data through the storage's validation and migration.
     * It replaces the whole model, refreshes the board and schedules a save. A failure leaves the
     * current data unchanged and shows the error.
     */
    private void importTodoData() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import Todo Data (JSON)");
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int result = chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;

        File source = chooser.getSelectedFile();
        if (source == null) return;

        try {
            com.google.gson.Gson prettyGson = new com.google.gson.GsonBuilder().create();
            String json = Files.readString(source.toPath(), StandardCharsets.UTF_8);
            TodoData imported = prettyGson.fromJson(json, TodoData.class);
            // Gson returns null for empty input, so that case is turned into an exception and
            // reported like any other parse failure.
            if (imported == null) throw new IOException("Import JSON is empty or invalid.");

            // validate/migrate using storage
            TodoData migrated = storage.validateAndMigrate(imported);

            // The replacement happens only after parsing and migration succeed, so a bad file
            // never replaces the current data.
            data = migrated;
            refreshAll();
            queueSave();

            JOptionPane.showMessageDialog(this, "Import success.\nLoaded: " + (data.tasks != null ? data.tasks.size() : 0) + " tasks.");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Import failed: " + ex.getMessage());
        }
    }

    /**
     * The keyword must already be lowercase. A task matches when its title, its memo or any tag
     * contains the keyword as a substring.
     */
    private boolean matchTask(TodoTask t, String keywordLower) {
        if (t.title != null && t.title.toLowerCase().contains(keywordLower)) return true;
        if (t.memo != null && t.memo.toLowerCase().contains(keywordLower)) return true;
        if (t.tags != null) {
            for (String tag : t.tags) {
                if (tag != null && tag.toLowerCase().contains(keywordLower)) return true;
            }
        }
        return false;
    }


    // Dev logging
    private static class DevLog {
        /**
         * Writes to standard error only. Failed saves are not shown in the UI.
         */
        static void log(String msg) {
            System.err.println(msg);
        }
    }

}
