package Icons.ManualIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A painted magnifying glass, shown before the menu search field.
 */
public class searchIcon extends PaintedIcon {

    @Override
    void paint(Graphics2D g2, int x, int y) {
        g2.setColor(Color.DARK_GRAY);
        g2.setStroke(new BasicStroke(2f));
        g2.drawOval(x + 2, y + 2, 9, 9);
        g2.drawLine(x + 10, y + 10, x + 14, y + 14);
    }
}
