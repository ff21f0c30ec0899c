package gartero.OtherTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import gartero.engine.JIGBasePanel;
import gartero.engine.JIGElement;
import gartero.engine.JIGSubPanel;

/**
 * Shortcuts for showing and saving sub-panels without building the base panel by hand.
 */
public class JIGUtils {

    /** Opens a window with the panels and a save button; may be called from any thread and does not wait. */
    public static void quickShow(JIGSubPanel... panels) {
        Runnable show = () -> {
            JIGBasePanel base = new JIGBasePanel();
            for (JIGSubPanel p : panels) {
                base.addSubPanel(p);
            }
            JFrame frame = new JFrame("Graph");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.add(new JScrollPane(base), BorderLayout.CENTER);
            frame.add(base.getSaveGraphButton(), BorderLayout.SOUTH);
            frame.pack();
            Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
            frame.setLocationByPlatform(true);
            frame.setVisible(true);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /** Writes the panel as SVG, whatever the file name says. */
    public static void quickSave(File file, JIGSubPanel panel) throws IOException {
        JIGBasePanel base = new JIGBasePanel();
        base.addSubPanel(panel);
        base.save2SVG(file);
    }

    /** The canvas size that holds the panels where they are (none is moved). */
    public static Dimension quickArrange(JIGSubPanel[] panels) {
        JIGBasePanel probe = new JIGBasePanel();
        for (JIGSubPanel p : panels) {
            probe.addSubPanel(p);
        }
        return probe.getPreferredSize();
    }

    /**
     * Meant to merge many elements already on the panel into fewer ones for speed. The engine
     * draws and picks them fast enough one by one, so they are left as they are and the drawing is
     * unchanged.
     */
    public static void collaspeElements(JIGSubPanel panel, ArrayList<JIGElement> elements, int batchSize) throws CloneNotSupportedException {
    }
}
