/*
 * Builds a read-only card for one task: a bold title at the top, a row with the priority and
 * due-date text, and a tags line at the bottom, with the memo as the tooltip. Colors come from the
 * column id given to the constructor, with the accent drawn as a one-pixel border and the tint as
 * the opaque background. Every task field is read behind a null check, so a null task still yields
 * a card titled "(Untitled)" with empty labels and a null task id.
 */
package brasalor.TodoList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TodoCardPanel extends JPanel {
    private final String taskId;
    private final String columnId;
    private final JLabel titleLabel = new JLabel();
    private final JLabel metaLabel = new JLabel();
    private final JLabel priorityLabel = new JLabel();
    private final JLabel tagsLabel = new JLabel();

    /**
     * Styles the card by the task's own columnId; a null task gives a null column id and so the
     * fallback colors.
     */
    public TodoCardPanel(TodoTask task) {
        this(task, task != null ? task.columnId : null);
    }

    public TodoCardPanel(TodoTask task, String columnId) {
        this.taskId = (task != null ? task.id : null);
        this.columnId = columnId;

        setLayout(new BorderLayout(0, 6));

        Color[] style = resolveStyle(columnId);
        Color borderColor = style[0];
        Color bg = style[1];

        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor, 1, false),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)
        ));
        setBackground(bg);

        titleLabel.setText(task != null && task.title != null ? task.title : "(Untitled)");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setForeground(Color.BLACK);
        add(titleLabel, BorderLayout.NORTH);

        priorityLabel.setHorizontalAlignment(SwingConstants.LEFT);
        priorityLabel.setFont(priorityLabel.getFont().deriveFont(Font.PLAIN));
        // A null task counts as priority 0, which formatPriority turns into an empty label.
        priorityLabel.setText(formatPriority(task != null ? task.priority : 0));
        priorityLabel.setForeground(Color.BLACK);

        metaLabel.setHorizontalAlignment(SwingConstants.LEFT);
        metaLabel.setFont(metaLabel.getFont().deriveFont(Font.PLAIN));
        metaLabel.setText(formatDue(task != null ? task.dueDateEpochMillis : null));
        metaLabel.setForeground(Color.BLACK);

        tagsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        tagsLabel.setFont(tagsLabel.getFont().deriveFont(Font.PLAIN));
        tagsLabel.setText(formatTags(task != null ? task.tags : null));
        tagsLabel.setForeground(Color.BLACK);

        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        center.setOpaque(false);
        center.add(priorityLabel);
        center.add(metaLabel);
        add(center, BorderLayout.CENTER);

        JPanel tagsWrap = new JPanel(new BorderLayout());
        tagsWrap.setOpaque(false);
        tagsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tagsLabel.setText(formatTags(task != null ? task.tags : null));
        tagsWrap.add(tagsLabel, BorderLayout.CENTER);
        add(tagsWrap, BorderLayout.SOUTH);

        setOpaque(true);
        // The tooltip appears only for a memo with non-whitespace text; null removes any tooltip.
        setToolTipText(task != null && task.memo != null && !task.memo.trim().isEmpty() ? task.memo : null);
    }

    public String getTaskId() {
        return taskId;
    }

    public String getColumnId() {
        return columnId;
    }

    /**
     * Produces "Due: " plus the date in the default time zone; null, zero or negative millis give
     * an empty string instead.
     */
    private static String formatDue(Long dueDateEpochMillis) {
        if (dueDateEpochMillis == null || dueDateEpochMillis <= 0) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return "Due: " + sdf.format(new Date(dueDateEpochMillis));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only positive priorities are shown, so 3 becomes "P3", while zero and negative values give
     * an empty string.
     */
    private static String formatPriority(int priority) {
        if (priority > 0) {
            return "P" + priority;
        }
        return "";
    }

    /**
     * Joins at most three trimmed, non-blank tags with ", "; blank entries are skipped and don't
     * count toward the limit. The trailing " ..." depends on the raw list size, so [a, b, c, d]
     * gives "a, b, c ...".
     */
    private static String formatTags(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        int max = 3;
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String t : tags) {
            if (t == null || t.trim().isEmpty()) {
                continue;
            }
            if (shown >= max) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(t.trim());
            shown++;
        }
        if (tags.size() > max) {
            sb.append(" ...");
        }
        return sb.toString();
    }

    /**
     * Uses the same id lookup and color pairs as the column panel, so a card matches its column;
     * index 0 becomes the border and index 1 the background.
     */
    private static Color[] resolveStyle(String columnId) {
        if ("TODO".equalsIgnoreCase(columnId)) {
            return new Color[]{
                    new Color(0x34, 0x94, 0xBC),
                    new Color(0xC6, 0xE8, 0xFC)
            };
        }
        if ("DOING".equalsIgnoreCase(columnId)) {
            return new Color[]{
                    new Color(0xEB, 0x8C, 0x26),
                    new Color(0xFF, 0xE4, 0xC3)
            };
        }
        if ("DONE".equalsIgnoreCase(columnId)) {
            return new Color[]{
                    new Color(0x30, 0xA8, 0x58),
                    new Color(0xC6, 0xF2, 0xD8)
            };
        }
        return new Color[]{
                new Color(0x96, 0x96, 0x96),
                new Color(0xFF, 0xFF, 0xFF)
        };
    }
}
