package Icons.ManualIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A painted window frame with inward arrows, shown on the button that resets the window size.
 */
public class PackIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0, 112, 192));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRect(x + 1, y + 1, 13, 13);
        g2.drawLine(x + 4, y + 4, x + 7, y + 7);
        g2.drawLine(x + 11, y + 11, x + 8, y + 8);
        g2.fillRect(x + 6, y + 6, 3, 3);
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
