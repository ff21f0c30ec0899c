package Icons.ManualIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A painted pin in the given colour, shown on the "always on top" toggle.
 */
public class OntopIcon extends PaintedIcon {

    private final Color color;

    public OntopIcon() {
        this(Color.GRAY);
    }

    public OntopIcon(Color color) {
        this.color = color;
    }

    @Override
    void paint(Graphics2D g2, int x, int y) {
        g2.setColor(color);
        g2.fillOval(x + 4, y + 1, 8, 8);
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(x + 8, y + 9, x + 8, y + 15);
    }
}
