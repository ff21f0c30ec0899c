/*
 * Wraps one JIGBasePanel holding a single JIGSubPanel, with fixed scalars from data to pixels.
 * Setup runs as a chain: choose the axes, add elements, then show the window or write SVG. Axis
 * segments are added on the first call of print or JustShowIt, so axis flags set before that call
 * take effect and later changes do not.
 */
package jjplot2;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import JJpolt2.Advance.JJMouseAdapter;
import JJpolt2.Element.ElementSegment;
import JJpolt2.Element.GeomElement;
import JJpolt2.dataframe.OtherTools.Scalar;
import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

/**
 * The older plotting window, drawn by the JIG engine: a data box 0..xMax by 0..yMax (y up) inside
 * a canvas with wide margins for labels, plus a button bar below.
 */
public class JJplot2GUI {

    private final JIGBasePanel basePanel;
    private final JIGSubPanel panel = new JIGSubPanel();
    private final Scalar[] scalar;
    private final JPanel downPanel = new JPanel();
    private final JJMouseAdapter mouseAdapter = new JJMouseAdapter();
    private final int xMax, yMax;
    /**
     * axesAdded keeps showing and then printing from adding the axes twice.
     */
    private boolean leftAxis, downAxis, axesAdded;

    private JJplot2GUI(int xMax, int yMax, int width, int height) {
        this.xMax = xMax;
        this.yMax = yMax;
        basePanel = new JIGBasePanel(width, height);
        // X data 0..xMax is paired with pixels 100..width-100 and Y 0..yMax with height-150..150,
        // so larger y sits higher; width 800 leaves 100 pixels on each side.
        scalar = new Scalar[]{new Scalar(0, xMax, 100, width - 100), new Scalar(0, yMax, height - 150, 150)};
        basePanel.addSubPanel(panel);
    }

    /**
     * Both axes start off until setLeftAxis or setDownAxis turns them on.
     */
    public static JJplot2GUI prepareBackgroundCoordinateWithoutAxis(int xMax, int yMax, int width, int height) {
        return new JJplot2GUI(xMax, yMax, width, height);
    }

    public JJplot2GUI setLeftAxis(boolean leftAxis) {
        this.leftAxis = leftAxis;
        return this;
    }

    public JJplot2GUI setDownAxis(boolean downAxis) {
        this.downAxis = downAxis;
        return this;
    }

    /** The X and Y scalars from data to pixels. */
    public Scalar[] getScalar() {
        // Returns the internal array itself.
        return scalar;
    }

    public void AddElement(GeomElement element) {
        // The element adds itself, so what reaches the panel and the mouse adapter is up to the
        // element.
        element.addTo(panel, mouseAdapter);
    }

    private void addAxes() {
        if (axesAdded) {
            return;
        }
        axesAdded = true;
        if (leftAxis) {
            // Each axis is a segment in data units from the origin, mapped through the same
            // scalars as the data.
            AddElement(ElementSegment.getOneSegment(0, 0, 0, yMax, scalar));
        }
        if (downAxis) {
            AddElement(ElementSegment.getOneSegment(0, 0, xMax, 0, scalar));
        }
    }

    /** Writes the plot as SVG. */
    public void print(String path) throws IOException {
        addAxes();
        basePanel.save2SVG(new File(path));
    }

    public JPanel getDownPanel() {
        return downPanel;
    }

    public void JustShowIt(String title) {
        addAxes();
        JFrame frame = new JFrame(title);
        // Closing the window does not end the program.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        frame.add(new JScrollPane(basePanel), BorderLayout.CENTER);
        frame.add(downPanel, BorderLayout.SOUTH);
        // Sizes the frame to the preferred sizes of the scroll pane and the button bar.
        frame.pack();
        frame.setVisible(true);
    }
}
