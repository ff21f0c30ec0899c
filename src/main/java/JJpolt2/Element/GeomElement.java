package JJpolt2.Element;

import java.awt.geom.Point2D;

import JJpolt2.Advance.JJAction;
import JJpolt2.Advance.JJMouseAdapter;
import JJpolt2.dataframe.OtherTools.Scalar;
import gartero.engine.JIGAction;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * An element of the older plotting API: a JIGElement placed in pixels through the plot's X and Y
 * scalars, with an optional click action.
 */
public abstract class GeomElement {

    protected final JIGElement element = new JIGElement();
    private JJAction action;

    static Point2D[] toPixels(double[] xy, Scalar[] scalar) {
        Point2D[] p = new Point2D[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Point2D.Double(scalar[0].getScale(xy[2 * i]), scalar[1].getScale(xy[2 * i + 1]));
        }
        return p;
    }

    public GeomElement addMyAction(JJAction action) {
        this.action = action;
        return this;
    }

    /** Puts the element on the panel; its action gets the plot's mouse adapter. */
    public void addTo(JIGSubPanel panel, JJMouseAdapter adapter) {
        panel.addElement(element, false);
        if (action != null) {
            panel.addAction(element, new JIGAction() {
                @Override
                public void run(JIGElement curEle) {
                    action.act(adapter, GeomElement.this);
                }
            });
        }
    }
}
