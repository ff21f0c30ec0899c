/*
 * Shows one board column as a titled, tinted panel holding a vertical stack of task cards in a
 * pane that scrolls only vertically. The constructor builds the layout once. setTasks rebuilds the
 * whole stack from a task list, and addCard appends one card to it. The column id selects the tint
 * and is handed to every card that setTasks builds.
 */
package brasalor.TodoList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KanbanColumnPanel extends JPanel {
    private final String columnId;
    private final JLabel titleLabel = new JLabel();
    private final JPanel cardsPanel = new JPanel();

    public KanbanColumnPanel(String columnId, String columnName) {
        this.columnId = columnId;

        setLayout(new BorderLayout(0, 8));
        setPreferredSize(new Dimension(320, 600));

        // A null display name falls back to the raw column id.
        titleLabel.setText(columnName != null ? columnName : columnId);

        cardsPanel.setLayout(new BoxLayout(cardsPanel, BoxLayout.Y_AXIS));
        cardsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        cardsPanel.setOpaque(true);

        // Index 0 is the accent color and index 1 the tint; only the tint is used here, as the
        // panel background.
        Color[] style = resolveStyle(columnId);
        Color tintBg = style[1];
        setOpaque(true);
        setBackground(tintBg);
        titleLabel.setForeground(Color.BLACK);

        JScrollPane scrollPane = new JScrollPane(cardsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        add(titleLabel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    public String getColumnId() {
        return columnId;
    }

    /**
     * Clears every existing card first, so repeated calls never duplicate cards, and a null list
     * leaves the column empty. Each card is styled by this column's id, not by its task's own
     * columnId.
     */
    public void setTasks(List<TodoTask> tasks) {
        cardsPanel.removeAll();

        if (tasks == null) {
            tasks = new ArrayList<TodoTask>();
        }

        for (TodoTask t : tasks) {
            cardsPanel.add(new TodoCardPanel(t, columnId));
        }

        cardsPanel.revalidate();
        cardsPanel.repaint();
    }

    /**
     * Appends without clearing; revalidate and repaint make the already laid-out panel show the
     * new card.
     */
    public void addCard(TodoCardPanel card) {
        cardsPanel.add(card);
        cardsPanel.revalidate();
        cardsPanel.repaint();
    }

    /**
     * Matches the three known ids ignoring case and returns a new two-color pair; any other id,
     * including null, gets the final fallback pair.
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
