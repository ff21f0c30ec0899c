/*
 * Provides a modal dialog for creating or editing one task, laid out as a tinted header, a
 * two-column form and a Cancel/Save button row. The constructor builds the form and fills it from
 * the task, and Cancel only disposes the dialog. Save runs onSaveClicked, which checks the input,
 * writes every field back into the same task object that was passed in, stamps the id and times,
 * hands the task to the callback and then disposes. Tags and due dates travel as text and are
 * converted by the static format and parse helpers.
 */
package brasalor.TodoList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class TodoEditorDialog extends JDialog {

    /**
     * Receives the edited task once Save passes validation; isNew repeats the flag given to the
     * constructor.
     */
    public interface SaveCallback {
        void onSave(TodoTask task, boolean isNew);
    }

    /**
     * The task object that is edited in place; it is never null, since a null task is replaced
     * with a new one.
     */
    private final TodoTask editing;
    private final boolean isNew;
    private final SaveCallback callback;

    private final JTextField titleField = new JTextField();
    private final JTextArea memoArea = new JTextArea(5, 40);
    private final JTextField tagsField = new JTextField();
    /**
     * Priority runs from -1000 to 1000 in steps of 1, starting at 0 until the task's value is set.
     */
    private final JSpinner prioritySpinner = new JSpinner(new SpinnerNumberModel(0, -1000, 1000, 1));
    private final JTextField dueDateField = new JTextField();

    /**
     * Holds the column objects themselves, so the selected item yields the column id on save.
     */
    private final JComboBox<TodoColumn> statusCombo = new JComboBox<TodoColumn>();

    /**
     * Because the dialog is modal, showing it blocks the caller until Cancel or Save disposes it.
     * columnsSorted supplies the status choices in the order given.
     */
    public TodoEditorDialog(Frame parent,
                            TodoTask task,
                            boolean isNew,
                            List<TodoColumn> columnsSorted,
                            SaveCallback callback) {
        super(parent, "Edit Task", true);
        this.editing = (task != null ? task : new TodoTask());
        this.isNew = isNew;
        this.callback = callback;

        setPreferredSize(new Dimension(720, 520));
        setLayout(new BorderLayout(0, 12));
        setBackground(new Color(245, 247, 250));

        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(new EmptyBorder(10, 16, 10, 16));
        // The header tint follows the task's current column, using the same tints as the board
        // columns.
        header.setBackground(resolveHeaderBg(editing != null ? editing.columnId : null));

        JLabel headerTitle = new JLabel(isNew ? "Create Task" : "Edit Task");
        headerTitle.setForeground(Color.BLACK);
        headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, 16f));

        JLabel headerSub = new JLabel("To Do List");
        headerSub.setForeground(Color.BLACK);
        headerSub.setFont(headerSub.getFont().deriveFont(12f));

        JPanel headerText = new JPanel(new BorderLayout());
        headerText.setOpaque(false);
        headerText.add(headerTitle, BorderLayout.CENTER);
        headerText.add(headerSub, BorderLayout.SOUTH);
        header.add(headerText, BorderLayout.CENTER);

        add(header, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(12, 16, 16, 16));
        form.setBackground(new Color(255, 255, 255));

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8, 8, 8, 8);
        c.fill = GridBagConstraints.HORIZONTAL;
        // Each row later overrides weightx with 0.2 for the label cell and 0.8 for the input, so
        // most spare width goes to the inputs.
        c.weightx = 1.0;

        int row = 0;

        memoArea.setLineWrap(true);
        memoArea.setWrapStyleWord(true);

        // Force black text on the input controls.
        titleField.setForeground(Color.BLACK);
        memoArea.setForeground(Color.BLACK);
        tagsField.setForeground(Color.BLACK);
        dueDateField.setForeground(Color.BLACK);
        statusCombo.setForeground(Color.BLACK);
        // Only a default spinner editor exposes a text field to recolor; any failure here is
        // ignored so the dialog still opens.
        try {
            JComponent spEd = prioritySpinner.getEditor();
            if (spEd instanceof JSpinner.DefaultEditor) {
                ((JSpinner.DefaultEditor) spEd).getTextField().setForeground(Color.BLACK);
            }
        } catch (Exception ignored) {
        }

        // Title
        c.gridx = 0; c.gridy = row; c.weightx = 0.2;
        JLabel titleLabel = new JLabel("Title");
        titleLabel.setForeground(Color.BLACK);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        form.add(titleLabel, c);
        c.gridx = 1; c.weightx = 0.8;
        form.add(titleField, c);
        row++;

        // Memo
        c.gridx = 0; c.gridy = row; c.weightx = 0.2; c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        JLabel memoLabel = new JLabel("Memo");
        memoLabel.setForeground(Color.BLACK);
        memoLabel.setFont(memoLabel.getFont().deriveFont(Font.BOLD));
        form.add(memoLabel, c);
        // Only the memo cell gets weighty 1.0 and BOTH fill, so it absorbs all extra dialog
        // height.
        c.gridx = 1; c.weightx = 0.8; c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        JScrollPane memoScroll = new JScrollPane(memoArea);
        memoScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        memoScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Sizes the scroll pane from the font's line height: with a 16-pixel line, the minimum
        // height is 16*5+8 = 88 pixels and the preferred height is 16*6+12 = 108.
        int memoLineH = memoArea.getFontMetrics(memoArea.getFont()).getHeight();
        memoScroll.setMinimumSize(new Dimension(200, memoLineH * 5 + 8));
        memoScroll.setPreferredSize(new Dimension(520, memoLineH * 6 + 12));
        form.add(memoScroll, c);
        row++;

        // Tags
        c.weighty = 0.0;
        // The constraints object is reused across rows, so together with the weighty reset just
        // above, this undoes the memo row's vertical stretch for every later row.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0; c.gridy = row; c.weightx = 0.2;
        JLabel tagsLabel = new JLabel("Tags (comma)");
        tagsLabel.setForeground(Color.BLACK);
        tagsLabel.setFont(tagsLabel.getFont().deriveFont(Font.BOLD));
        form.add(tagsLabel, c);
        c.gridx = 1; c.weightx = 0.8;
        tagsField.setToolTipText("Example: project, bio, todo");
        tagsField.setText(tagsField.getText());
        form.add(tagsField, c);
        row++;

        // Priority
        c.gridx = 0; c.gridy = row; c.weightx = 0.2;
        JLabel priorityLabel = new JLabel("Priority");
        priorityLabel.setForeground(Color.BLACK);
        priorityLabel.setFont(priorityLabel.getFont().deriveFont(Font.BOLD));
        form.add(priorityLabel, c);
        c.gridx = 1; c.weightx = 0.8;
        prioritySpinner.setValue(editing.priority);
        form.add(prioritySpinner, c);
        row++;

        // Due date
        c.gridx = 0; c.gridy = row; c.weightx = 0.2;
        JLabel dueLabel = new JLabel("Due Date (yyyy-MM-dd)");
        dueLabel.setForeground(Color.BLACK);
        dueLabel.setFont(dueLabel.getFont().deriveFont(Font.BOLD));
        form.add(dueLabel, c);
        c.gridx = 1; c.weightx = 0.8;
        // The field is empty when the task has no positive due time, and leaving it empty saves no
        // due date.
        dueDateField.setText(formatDueDate(editing.dueDateEpochMillis));
        form.add(dueDateField, c);
        row++;

        // Status / column
        c.gridx = 0; c.gridy = row; c.weightx = 0.2;
        JLabel statusLabel = new JLabel("Status / Column");
        statusLabel.setForeground(Color.BLACK);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        form.add(statusLabel, c);
        c.gridx = 1; c.weightx = 0.8;
        // Null entries are skipped; the first column added becomes the default selection, which
        // stays for a task without a matching column id.
        for (TodoColumn col : columnsSorted) {
            if (col == null) {
                continue;
            }
            statusCombo.addItem(col);
        }
        form.add(statusCombo, c);
        row++;

        // Selects the task's column by exact, case-sensitive id match, unlike the case-insensitive
        // color lookups.
        if (editing.columnId != null && !editing.columnId.trim().isEmpty()) {
            for (int i = 0; i < statusCombo.getItemCount(); i++) {
                TodoColumn col = statusCombo.getItemAt(i);
                if (col != null && editing.columnId.equals(col.id)) {
                    statusCombo.setSelectedIndex(i);
                    break;
                }
            }
        }

        add(form, BorderLayout.CENTER);

        // Buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(new EmptyBorder(0, 0, 16, 16));

        JButton cancel = new JButton("Cancel");
        JButton save = new JButton(isNew ? "Create" : "Save");

        TodoUiStyles.styleSoftButton(cancel, TodoUiStyles.Soft.NEUTRAL);
        TodoUiStyles.styleSoftButton(save, TodoUiStyles.Soft.MINT);

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Save does not dispose directly; onSaveClicked disposes only after validation passes, so
        // a rejected entry keeps the dialog open.
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSaveClicked();
            }
        });

        buttons.add(cancel);
        buttons.add(save);
        add(buttons, BorderLayout.SOUTH);

        // Prefill
        if (editing.title != null) {
            titleField.setText(editing.title);
        }
        if (editing.memo != null) {
            memoArea.setText(editing.memo);
        }
        if (editing.tags != null && !editing.tags.isEmpty()) {
            tagsField.setText(String.join(", ", editing.tags));
        }
    }

    /**
     * Rejects a blank title before touching the task, showing a message and keeping the dialog
     * open. The title is trimmed, but the memo is stored as typed.
     */
    private void onSaveClicked() {
        String title = titleField.getText() != null ? titleField.getText().trim() : "";
        if (title.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Title can not be empty.");
            return;
        }

        editing.title = title;
        editing.memo = memoArea.getText() != null ? memoArea.getText() : "";
        editing.priority = ((Integer) prioritySpinner.getValue()).intValue();

        // An unparsable date shows its own message and comes back null, so the task is saved with
        // no due date rather than the save being stopped.
        Long due = parseDueDateToEpoch(dueDateField.getText());
        editing.dueDateEpochMillis = due;

        editing.tags = parseTags(tagsField.getText());

        // Without a selected column that has an id, the save stops with a message and the dialog
        // stays open.
        TodoColumn selectedCol = (TodoColumn) statusCombo.getSelectedItem();
        if (selectedCol == null || selectedCol.id == null) {
            JOptionPane.showMessageDialog(this, "Please select status/column.");
            return;
        }
        editing.columnId = selectedCol.id;
        editing.status = selectedCol.id;

        // A new task keeps an existing non-blank id and a positive creation time, filling them
        // only when missing with a random UUID and the current time; every save refreshes
        // updatedAtEpochMillis.
        long now = System.currentTimeMillis();
        if (isNew) {
            if (editing.id == null || editing.id.trim().isEmpty()) {
                editing.id = UUID.randomUUID().toString();
            }
            if (editing.createdAtEpochMillis <= 0) {
                editing.createdAtEpochMillis = now;
            }
        }
        editing.updatedAtEpochMillis = now;

        // A null callback is allowed; the edited task is then only changed in place.
        if (callback != null) {
            callback.onSave(editing, isNew);
        }

        dispose();
    }

    /**
     * Formats in the default time zone with the same pattern parseDueDateToEpoch reads, so the
     * field shows the date in a form the parser accepts.
     */
    private static String formatDueDate(Long dueEpochMillis) {
        if (dueEpochMillis == null || dueEpochMillis <= 0) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(new Date(dueEpochMillis));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null or blank input means no due date. Strict parsing rejects out-of-range parts such as
     * month 13 instead of rolling them over, and the result is midnight of that day in the default
     * time zone.
     */
    private static Long parseDueDateToEpoch(String s) {
        if (s == null) {
            return null;
        }
        String v = s.trim();
        if (v.isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setLenient(false);
            java.util.Date d = sdf.parse(v);
            return Long.valueOf(d.getTime());
        } catch (ParseException pe) {
            JOptionPane.showMessageDialog(null, "Invalid due date: " + v + " (expect yyyy-MM-dd)");
            return null;
        }
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so "project, , bio " becomes
     * [project, bio]; null gives an empty list.
     */
    private static List<String> parseTags(String tagsRaw) {
        List<String> tags = new ArrayList<String>();
        if (tagsRaw == null) {
            return tags;
        }
        String[] arr = tagsRaw.split(",");
        for (String t : arr) {
            if (t == null) {
                continue;
            }
            String x = t.trim();
            if (!x.isEmpty()) {
                tags.add(x);
            }
        }
        return tags;
    }

    /**
     * Null gets its own tint, distinct from the fallback for unknown ids, and the three known ids
     * use the same tints as the column panels.
     */
    private static Color resolveHeaderBg(String columnId) {
        if (columnId == null) {
            return new Color(0xDC, 0xE8, 0xF5);
        }
        if ("TODO".equalsIgnoreCase(columnId)) {
            return new Color(0xC6, 0xE8, 0xFC);
        }
        if ("DOING".equalsIgnoreCase(columnId)) {
            return new Color(0xFF, 0xE4, 0xC3);
        }
        if ("DONE".equalsIgnoreCase(columnId)) {
            return new Color(0xC6, 0xF2, 0xD8);
        }
        return new Color(0xE6, 0xE6, 0xEB);
    }
}
