package Icons.ManualIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A painted pin in the given colour, shown on the "always on top" toggle.
 */
public class OntopIcon implements Icon {

    private final Color color;

    public OntopIcon() {
        this(Color.GRAY);
    }

    public OntopIcon(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.fillOval(x + 4, y + 1, 8, 8);
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(x + 8, y + 9, x + 8, y + 15);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
