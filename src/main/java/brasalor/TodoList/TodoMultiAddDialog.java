/*
 * Modal dialog that turns multi-line text into task titles and passes them, with the id of the
 * column picked in the combo box, to the caller's MultiAddCallback. Add checks the input, invokes
 * the callback once and then closes. Cancel closes without invoking it. While the input is
 * invalid, the dialog stays open and shows a message.
 */
package brasalor.TodoList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TodoMultiAddDialog extends JDialog {
	private final JTextArea titlesArea = new JTextArea(10, 30);
	private final JComboBox<TodoColumn> columnCombo = new JComboBox<>();
	private final MultiAddCallback callback;

	public TodoMultiAddDialog(Frame parent, List<TodoColumn> columnsSorted, MultiAddCallback callback) {
		super(parent, "Add Multiple Tasks", true);
		this.callback = callback;
		setPreferredSize(new Dimension(720, 520));
		setLayout(new BorderLayout(0, 10));

		JPanel top = new JPanel(new GridLayout(1, 2, 10, 10));
		JLabel lineHint = new JLabel("One ToDo per line:");
		lineHint.setForeground(Color.BLACK);
		top.add(lineHint);
		// Null entries are skipped. If the list is empty the combo stays empty, so Add always
		// stops at the column check.
		for (TodoColumn c : columnsSorted) {
			if (c != null) {
				columnCombo.addItem(c);
			}
		}
		top.add(columnCombo);
		add(top, BorderLayout.NORTH);

		titlesArea.setLineWrap(true);
		titlesArea.setWrapStyleWord(true);
		titlesArea.setForeground(Color.BLACK);
		columnCombo.setForeground(Color.BLACK);
		JScrollPane sp = new JScrollPane(titlesArea);
		sp.setBorder(BorderFactory.createTitledBorder("Titles"));
		add(sp, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancel = new JButton("Cancel");
		JButton add = new JButton("Add");
		TodoUiStyles.styleSoftButton(cancel, TodoUiStyles.Soft.NEUTRAL);
		TodoUiStyles.styleSoftButton(add, TodoUiStyles.Soft.MINT);
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onAddClicked();
			}
		});
		buttons.add(cancel);
		buttons.add(add);
		add(buttons, BorderLayout.SOUTH);
	}

	private void onAddClicked() {
		String raw = titlesArea.getText();
		if (raw == null) {
			raw = "";
		}
		// Splits on LF or CRLF, then trims each line and drops blank ones; order and duplicates
		// are kept, e.g. "a\r\n\r\n  b  \na" gives [a, b, a].
		String[] lines = raw.split("\\r?\\n");
		List<String> titles = new ArrayList<>();
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			String t = line.trim();
			if (!t.isEmpty()) {
				titles.add(t);
			}
		}
		if (titles.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please enter at least one non-empty line.");
			return;
		}
		TodoColumn selected = (TodoColumn) columnCombo.getSelectedItem();
		// Takes the column's id rather than its displayed text; a column whose id is null or blank
		// is rejected the same as no selection.
		String columnId = (selected != null) ? selected.id : null;
		if (columnId == null || columnId.trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select target column.");
			return;
		}
		// With no callback the titles are discarded, but the dialog still closes.
		if (callback != null) {
			callback.onAdd(titles, columnId);
		}
		dispose();
	}

	/**
	 * Called only with a non-empty list of trimmed titles and a non-blank column id.
	 */
	public interface MultiAddCallback {
		void onAdd(List<String> titles, String columnId);
	}
}
