/*
 * Shows a modal dialog with one toggle button per given phrase, wrapped inside a scroll pane, plus
 * buttons that deselect everything or copy the selected phrases. The constructor fills
 * phraseButtons, and both actions walk that list in order. Copying joins the selected texts with
 * newlines and puts the result on the system clipboard.
 */
package brasalor.GUIexcutors.misc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class PhraseSelectorDialog extends JDialog {

    /**
     * Kept in the same order as the phrases argument, so copied text follows that order regardless
     * of click order.
     */
    private final List<JToggleButton> phraseButtons = new ArrayList<>();

    public PhraseSelectorDialog(Frame owner, List<String> phrases) {
        super(owner, "短语选择器", true);
        setLayout(new BorderLayout());

        // 创建短语面板，使用 WrapLayout 来实现换行
        JPanel phrasePanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 5));
        // Duplicate phrases produce separate buttons; an empty list leaves only the two action
        // buttons.
        for (String phrase : phrases) {
            JToggleButton btn = new JToggleButton(phrase);
            phraseButtons.add(btn);
            phrasePanel.add(btn);
        }

        // 将面板放入滚动面板中，以防短语过多
        JScrollPane scrollPane = new JScrollPane(phrasePanel);
        // Fixes the visible area so pack sizes the dialog around the scroll pane rather than
        // around every button.
        scrollPane.setPreferredSize(new Dimension(400, 300));
        add(scrollPane, BorderLayout.CENTER);

        // 创建按钮面板
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton clearButton = new JButton("清除选中");
        JButton copyButton = new JButton("复制选中");

        clearButton.addActionListener(e -> clearSelection());
        copyButton.addActionListener(e -> copySelectionToClipboard());

        buttonPanel.add(clearButton);
        buttonPanel.add(copyButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // 设置对话框大小并居中
        pack();
        setLocationRelativeTo(owner);
    }

    // 清除所有选中的按钮
    private void clearSelection() {
        for (JToggleButton btn : phraseButtons) {
            btn.setSelected(false);
        }
    }

    // 复制选中的短语到剪贴板
    private void copySelectionToClipboard() {
        StringBuilder selectedText = new StringBuilder();
        for (JToggleButton btn : phraseButtons) {
            if (btn.isSelected()) {
                selectedText.append(btn.getText()).append("\n");
            }
        }
        // trim drops the trailing newline, along with any edge whitespace in the phrases
        // themselves. For example, clicking 短语2 and then 短语1 copies "短语1\n短语2". With nothing
        // selected, an empty string is copied and the confirmation still appears.
        StringSelection selection = new StringSelection(selectedText.toString().trim());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        JOptionPane.showMessageDialog(this, "已复制到剪贴板！");
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            List<String> phrases = List.of("短语1", "短语2", "短语3", "短语4", "短语5", "短语6", "短语7", "短语8", "短语9", "短语10", "短语11", "短语12");
            PhraseSelectorDialog dialog = new PhraseSelectorDialog(null, phrases);
            dialog.setVisible(true);
            // Because the dialog is modal, setVisible returns only after it closes, so the exit
            // runs then.
            System.exit(0); // 关闭程序
        });
    }
}
