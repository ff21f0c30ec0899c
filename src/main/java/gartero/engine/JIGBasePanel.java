/*
 * Keeps sub-panels in insertion order under increasing integer keys. Painting and every export go
 * through draw, which hands each sub-panel a JIGRender sink (Graphics2D or an SVG builder). Later
 * panels are therefore drawn over earlier ones, and hit tests scan from last to first. The mouse
 * adapter runs an element's action in normal mode and drags a selection in editing mode. Each
 * finished drag pushes its total offset onto the undo stack, and the undo and redo buttons replay
 * moves between the two stacks with opposite or the same sign.
 */
package gartero.engine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The Swing canvas that shows JIGSubPanels and exports them (SVG, PNG, JPEG, PDF). A click on an
 * element with an action runs it; in editing mode elements are dragged instead (a whole group at
 * once, links follow) and the moves can be undone.
 */
public class JIGBasePanel extends JPanel {

    /**
     * Insertion order sets the drawing order. nextKey only ever increases, so keys are never
     * reused.
     */
    private final LinkedHashMap<Integer, JIGSubPanel> subPanelMap = new LinkedHashMap<>();
    private int nextKey;
    /**
     * True only for the no-argument constructor. A canvas built with a size keeps that preferred
     * size whatever is added.
     */
    private final boolean growing;
    private boolean editingGraphMode;
    private JButton saveGraphButton;
    private JButton undoButton;
    private JButton redoButton;
    /**
     * Each entry is {list of moved elements, total dx as Double, total dy as Double}. Undo holds
     * finished drags newest first; redo holds the moves that were undone.
     */
    private final ArrayDeque<Object[]> undo = new ArrayDeque<>();
    private final ArrayDeque<Object[]> redo = new ArrayDeque<>();

    /** A canvas that grows to hold the sub-panels added to it. */
    public JIGBasePanel() {
        this(0, 0, true);
    }

    public JIGBasePanel(int width, int height) {
        this(width, height, false);
    }

    private JIGBasePanel(int width, int height, boolean growing) {
        this.growing = growing;
        setSize(width, height);
        setPreferredSize(new Dimension(width, height));
        setBackground(Color.WHITE);
        MouseAdapter mouse = new MouseAdapter() {
            // State of a single press, drag and release. A null selection means the press was
            // outside editing mode or hit nothing, so the drag is ignored.
            private List<JIGElement> selection;
            private Point2D last;
            private double movedX, movedY;

            @Override
            public void mouseClicked(MouseEvent e) {
                if (editingGraphMode) {
                    return;
                }
                List<JIGSubPanel> panels = new ArrayList<>(subPanelMap.values());
                // The last-added panel is checked first, and only the first hit found runs an
                // action.
                for (int i = panels.size() - 1; i >= 0; i--) {
                    JIGElement hit = panels.get(i).hit(e.getPoint(), true);
                    if (hit != null) {
                        panels.get(i).actionOf(hit).run(hit);
                        return;
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                selection = null;
                if (!editingGraphMode) {
                    return;
                }
                List<JIGSubPanel> panels = new ArrayList<>(subPanelMap.values());
                // The loop stops at the first panel, from the top, that reports a hit.
                for (int i = panels.size() - 1; i >= 0 && selection == null; i--) {
                    JIGElement hit = panels.get(i).hit(e.getPoint(), false);
                    if (hit != null) {
                        selection = new ArrayList<>();
                        for (JIGElement el : panels.get(i).getElementList()) {
                            // Selects the hit element plus every other element of its group that
                            // is not marked skipSelection. groupId 0 counts as no group, so such
                            // an element moves alone.
                            if (el == hit || (hit.groupId != 0 && el.groupId == hit.groupId && !el.skipSelection)) {
                                selection.add(el);
                            }
                        }
                    }
                }
                // Reset on every press, so each drag is measured from its own press point.
                last = e.getPoint();
                movedX = 0;
                movedY = 0;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (selection == null) {
                    return;
                }
                // Each event moves by the change since the previous one. A press at (10,10)
                // followed by drags to (15,12) and then (20,20) moves (5,2), then (5,8), for a
                // total of (10,10).
                double x = e.getX() - last.getX(), y = e.getY() - last.getY();
                move(selection, x, y);
                movedX += x;
                movedY += y;
                last = e.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A click without motion is not recorded. A new move clears redo, because the
                // undone moves no longer follow from the current positions.
                if (selection != null && (movedX != 0 || movedY != 0)) {
                    // The offsets are boxed as Double, the type shift casts them back to.
                    undo.push(new Object[]{selection, movedX, movedY});
                    redo.clear();
                }
                selection = null;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private void move(List<JIGElement> elements, double x, double y) {
        for (JIGElement el : elements) {
            el.move(x, y);
        }
        repaint();
    }

    /** Adds a sub-panel; a canvas made without a size grows to hold it. */
    public void addSubPanel(JIGSubPanel subPanel) {
        subPanelMap.put(nextKey++, subPanel);
        if (!growing) {
            return;
        }
        // The preferred size only grows, rounding the extent up. A 0x0 canvas given an extent
        // reaching (120.3, 80) becomes 121x80.
        Rectangle2D r = subPanel.extent();
        Dimension d = getPreferredSize();
        int w = Math.max(d.width, (int) Math.ceil(r.getMaxX())), h = Math.max(d.height, (int) Math.ceil(r.getMaxY()));
        if (w != d.width || h != d.height) {
            setPreferredSize(new Dimension(w, h));
            // The current size is widened too, which matters when the canvas is drawn or saved
            // without ever being laid out.
            setSize(Math.max(getWidth(), w), Math.max(getHeight(), h));
        }
    }

    public LinkedHashMap<Integer, JIGSubPanel> getSubPanelMap() {
        return subPanelMap;
    }

    public void setIsEditingGraphMode(boolean editingGraphMode) {
        this.editingGraphMode = editingGraphMode;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Sub-panels draw on a copy, so any state they change on it doesn't reach the Graphics
        // that Swing passed in.
        Graphics2D g2 = (Graphics2D) g.create();
        draw(new JIGRender.G2(g2));
        g2.dispose();
    }

    private void draw(JIGRender.Sink out) {
        for (JIGSubPanel p : subPanelMap.values()) {
            p.paint(out);
        }
    }

    /** Fills the export area with the background, draws the graph on it and disposes g. */
    private void drawOnBackground(Graphics2D g, Dimension d) {
        // Exports bypass paintComponent's background fill, so it is done here. g is disposed
        // afterwards, so callers must not use it again.
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        draw(new JIGRender.G2(g));
        g.dispose();
    }

    private Dimension exportSize() {
        Dimension d = getPreferredSize();
        // Each side is at least 1, since an empty growing canvas has a 0x0 preferred size and
        // BufferedImage rejects zero dimensions.
        return new Dimension(Math.max(1, d.width), Math.max(1, d.height));
    }

    /** Writes the graph in the format named by the file extension (.svg, .pdf, .png, .jpg, .jpeg); SVG otherwise. */
    public void save2Graph(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.ROOT);
        // The comparison is on the lower-cased name, so ".PNG" also works; any other extension, or
        // none, gives SVG.
        if (name.endsWith(".png")) {
            save2PNG(file);
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            saveRaster(file, "jpg");
        } else if (name.endsWith(".pdf")) {
            save2PDF(file);
        } else {
            save2SVG(file);
        }
    }

    public void save2SVG(File file) throws IOException {
        Dimension d = exportSize();
        JIGRender.Svg svg = new JIGRender.Svg(d.width, d.height, getBackground());
        draw(svg);
        Files.write(file.toPath(), svg.finish().getBytes(StandardCharsets.UTF_8));
    }

    public void save2PNG(File file) throws IOException {
        saveRaster(file, "png");
    }

    private void saveRaster(File file, String format) throws IOException {
        Dimension d = exportSize();
        // PNG keeps an alpha channel, while JPEG has none and needs the RGB type; the background
        // fill makes both opaque.
        BufferedImage img = new BufferedImage(d.width, d.height, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        drawOnBackground(img.createGraphics(), d);
        // ImageIO.write returns false when no writer handles the format, which is turned into an
        // exception here.
        if (!ImageIO.write(img, format, file)) {
            throw new IOException("No image writer for " + format);
        }
    }

    public void save2PDF(File file) throws IOException {
        Dimension d = exportSize();
        // The page is the canvas size with zero margins, so one pixel maps to one point.
        Document doc = new Document(new com.lowagie.text.Rectangle(d.width, d.height), 0, 0, 0, 0);
        try (OutputStream os = new FileOutputStream(file)) {
            PdfWriter writer = PdfWriter.getInstance(doc, os);
            doc.open();
            PdfContentByte cb = writer.getDirectContent();
            // drawOnBackground disposes this PDF graphics before doc.close runs.
            drawOnBackground(cb.createGraphics(d.width, d.height), d);
            doc.close();
        } catch (RuntimeException e) {
            throw new IOException("PDF export failed: " + e.getMessage(), e);
        }
    }

    /** A button that asks for a file and saves the graph there. */
    public JButton getSaveGraphButton() {
        if (saveGraphButton == null) {
            saveGraphButton = new JButton("Save Graph");
            saveGraphButton.addActionListener(e -> {
                JFileChooser jfc = new JFileChooser();
                // Only the three extension filters are offered, which makes the cast of the chosen
                // filter below hold.
                jfc.setAcceptAllFileFilterUsed(false);
                for (String ext : new String[]{"svg", "png", "pdf"}) {
                    jfc.addChoosableFileFilter(new FileNameExtensionFilter(ext.toUpperCase(Locale.ROOT) + " (*." + ext + ")", ext));
                }
                if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File f = jfc.getSelectedFile();
                String ext = ((FileNameExtensionFilter) jfc.getFileFilter()).getExtensions()[0];
                // A name already ending in a known extension is kept, and jpg or jpeg typed by
                // hand is allowed too. Otherwise the chosen filter's extension is appended: "plot"
                // with PDF chosen becomes plot.pdf, while "plot.svg" stays SVG even when PNG is
                // chosen.
                if (!f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(svg|png|pdf|jpe?g)")) {
                    f = new File(f.getPath() + "." + ext);
                }
                try {
                    save2Graph(f);
                } catch (IOException ex) {
                    // Failures are shown in a dialog, since the listener cannot throw the checked
                    // exception.
                    JOptionPane.showMessageDialog(this, "Could not save " + f + ": " + ex.getMessage(), "Save Graph", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        return saveGraphButton;
    }

    /** Undoes the last move made in editing mode. */
    public JButton getUndoButton() {
        // Created on first request; later calls return the same button, so its listener is added
        // only once.
        if (undoButton == null) {
            undoButton = new JButton("Undo");
            undoButton.addActionListener(e -> shift(undo, redo, -1));
        }
        return undoButton;
    }

    public JButton getRedoButton() {
        if (redoButton == null) {
            redoButton = new JButton("Redo");
            redoButton.addActionListener(e -> shift(redo, undo, 1));
        }
        return redoButton;
    }

    @SuppressWarnings("unchecked")
    private void shift(ArrayDeque<Object[]> from, ArrayDeque<Object[]> to, int sign) {
        // poll returns null on an empty stack, so the button then does nothing.
        Object[] m = from.poll();
        if (m != null) {
            // Undo replays the stored offsets with sign -1 and redo with +1. The entry then moves
            // to the other stack, so undo and redo can alternate any number of times.
            move((List<JIGElement>) m[0], sign * (Double) m[1], sign * (Double) m[2]);
            to.push(m);
        }
    }
}
