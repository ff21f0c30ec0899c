package Icons.ManualIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A painted window frame with inward arrows, shown on the button that resets the window size.
 */
public class PackIcon extends PaintedIcon {

    @Override
    void paint(Graphics2D g2, int x, int y) {
        g2.setColor(new Color(0, 112, 192));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRect(x + 1, y + 1, 13, 13);
        g2.drawLine(x + 4, y + 4, x + 7, y + 7);
        g2.drawLine(x + 11, y + 11, x + 8, y + 8);
        g2.fillRect(x + 6, y + 6, 3, 3);
    }
}
