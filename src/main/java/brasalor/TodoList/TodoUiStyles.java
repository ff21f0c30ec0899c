/*
 * Gives buttons a flat pastel look, with the fill taken from a fixed set of tints.
 */
package brasalor.TodoList;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Soft pastel button style of the todo board.
 */
final class TodoUiStyles {

	/** Background tints. */
	enum Soft {
		NEUTRAL(new Color(0xEEEEEE)),
		MINT(new Color(0xD8F3E4)),
		BLUE(new Color(0xD6E6FA)),
		PEACH(new Color(0xFCE3D2)),
		CYAN(new Color(0xD3F1F4)),
		LAVENDER(new Color(0xE6DDF6));

		final Color color;

		Soft(Color color) {
			this.color = color;
		}
	}

	private TodoUiStyles() {
	}

	static void styleSoftButton(JButton button, Soft soft) {
		button.setBackground(soft.color);
		button.setForeground(Color.DARK_GRAY);
		// Opaque is set so the chosen background is actually painted; the border pairs a slightly
		// darker outline of the tint with 4 px vertical and 10 px horizontal padding.
		button.setOpaque(true);
		button.setFocusPainted(false);
		button.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(soft.color.darker()),
				BorderFactory.createEmptyBorder(4, 10, 4, 10)));
	}
}
