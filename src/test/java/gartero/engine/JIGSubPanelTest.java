package gartero.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import gartero.OtherTools.Scalar;

class JIGSubPanelTest {

    private static void click(JIGBasePanel base, int x, int y) {
        base.dispatchEvent(new MouseEvent(base, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void clickRunsTheActionOfTheElementUnderItAndFollowsAMovedPanel() {
        JIGSubPanel panel = new JIGSubPanel();
        panel.setPoints(new Point2D[]{new Point2D.Double(0, 100), new Point2D.Double(100, 0)});
        // Data y runs upwards: 0 at the bottom pixel row.
        panel.setPanelScalarX(new Scalar(0, 10, 0, 100));
        panel.setPanelScalarY(new Scalar(0, 10, 100, 0));
        JIGElement box = new JIGElement();
        box.setElementType(JIGConstants.ElementType.Rectangle);
        box.setPoints(new Point2D[]{new Point2D.Double(1, 1), new Point2D.Double(3, 3)});
        panel.addElement(box);
        List<JIGElement> clicked = new ArrayList<>();
        panel.addAction(box, new JIGAction() {
            @Override
            public void run(JIGElement curEle) {
                clicked.add(curEle);
            }
        });
        JIGBasePanel base = new JIGBasePanel(300, 300);
        base.addSubPanel(panel);

        click(base, 20, 20);
        assertEquals(0, clicked.size());
        click(base, 20, 80);
        assertEquals(List.of(box), clicked);

        // Moving the live rectangle moves what is drawn in it.
        for (Point2D p : panel.getPoints()) {
            p.setLocation(p.getX() + 150, p.getY());
        }
        click(base, 20, 80);
        assertEquals(1, clicked.size());
        click(base, 170, 80);
        assertEquals(2, clicked.size());
    }

    @Test
    void linkKeepsTheStyleItWasGiven() {
        JIGSubPanel panel = new JIGSubPanel();
        JIGElement a = new JIGElement(), b = new JIGElement();
        for (JIGElement e : new JIGElement[]{a, b}) {
            e.setElementType(JIGConstants.ElementType.Circle);
            panel.addElement(e);
        }
        a.setPoints(new Point2D[]{new Point2D.Double(0, 0), new Point2D.Double(10, 10)});
        b.setPoints(new Point2D[]{new Point2D.Double(90, 40), new Point2D.Double(110, 60)});
        JIGElement style = new JIGElement();
        style.setElementType(JIGConstants.ElementType.Line);
        style.setDrawColor(Color.RED);
        panel.addLink(a, b, style);
        style.setDrawColor(Color.BLUE);
        panel.addLink(b, a, style);

        JIGElement first = panel.getElementList().get(2), second = panel.getElementList().get(3);
        assertEquals(Color.RED, first.drawColor);
        assertEquals(Color.BLUE, second.drawColor);
        // The link runs between the element centres.
        Line2D line = (Line2D) first.shape(panel);
        assertEquals(new Point2D.Double(5, 5), line.getP1());
        assertEquals(new Point2D.Double(100, 50), line.getP2());
    }
}
