package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GetOverlapSets;
import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GarteRoCanvasAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import gartero.engine.JIGAction;
import gartero.engine.JIGElement;

import sybeLia.GUItools.ShowMessage;

/**
 * Six-set Venn plot: vector {@link Venn6Renderer}, in-canvas labels, save buttons,
 * {@link #saveAllList(java.io.File)} for ID lists, with region merging from {@link GetOverlapSets}.
 *
 * <p><strong>Region layout:</strong> 6-bit masks 1…63, bit 0 = A … bit 5 = F.
 * Masks with no overlap entry are filled with empty sets so all 63 masks are present.
 */
public final class Venn6 {

    /** Diagram viewport width (logical pixels). */
    private static final int VIEW_W = 800;

    /** Diagram viewport height (logical pixels). */
    private static final int VIEW_H = 500;

    /**
     * Titles are both map keys in getOverlap and the names matched in keyToMask. They should be
     * distinct and contain no commas; two equal titles make the later set replace the earlier one.
     */
    private String titleA;
    private String titleB;
    private String titleC;
    private String titleD;
    private String titleE;
    private String titleF;

    /**
     * A null set is treated as empty in getOverlap.
     */
    private HashSet<String> inArrA;
    private HashSet<String> inArrB;
    private HashSet<String> inArrC;
    private HashSet<String> inArrD;
    private HashSet<String> inArrE;
    private HashSet<String> inArrF;

    private File outGraph;
    private File outPutFile;

    /**
     * Show the bitmask (1…63) as label text instead of intersection cardinality.
     * Does not change merged {@link GetOverlapSets} sets.
     */
    private boolean labelPreviewIds = false;

    /**
     * Filled only by getOverlap. Before it runs, getVennGraph shows all counts as 0 and
     * saveAllList writes nothing.
     */
    private final Map<Integer, HashSet<String>> maskToSet = new HashMap<Integer, HashSet<String>>();

    /**
     * Also built by getOverlap from the titles at that moment. Renaming a set afterwards leaves
     * these labels stale until getOverlap runs again.
     */
    private final Map<Integer, String> maskToTitle = new HashMap<Integer, String>();

    /**
     * @return title for set A shown on the rim and in overlap keys
     */
    public String getTitleA() {
        return titleA;
    }

    /**
     * @param  titleA title for set A shown on the rim and in overlap keys
     */
    public void setTitleA(final String titleA) {
        this.titleA = titleA;
    }

    /**
     * @return title for set B shown on the rim and in overlap keys
     */
    public String getTitleB() {
        return titleB;
    }

    /**
     * @param  titleB title for set B shown on the rim and in overlap keys
     */
    public void setTitleB(final String titleB) {
        this.titleB = titleB;
    }

    /**
     * @return title for set C shown on the rim and in overlap keys
     */
    public String getTitleC() {
        return titleC;
    }

    /**
     * @param  titleC title for set C shown on the rim and in overlap keys
     */
    public void setTitleC(final String titleC) {
        this.titleC = titleC;
    }

    /**
     * @return title for set D shown on the rim and in overlap keys
     */
    public String getTitleD() {
        return titleD;
    }

    /**
     * @param  titleD title for set D shown on the rim and in overlap keys
     */
    public void setTitleD(final String titleD) {
        this.titleD = titleD;
    }

    /**
     * @return title for set E shown on the rim and in overlap keys
     */
    public String getTitleE() {
        return titleE;
    }

    /**
     * @param  titleE title for set E shown on the rim and in overlap keys
     */
    public void setTitleE(final String titleE) {
        this.titleE = titleE;
    }

    /**
     * @return title for set F shown on the rim and in overlap keys
     */
    public String getTitleF() {
        return titleF;
    }

    /**
     * @param  titleF title for set F shown on the rim and in overlap keys
     */
    public void setTitleF(final String titleF) {
        this.titleF = titleF;
    }

    /**
     * @return members of set A
     */
    public HashSet<String> getInArrA() {
        return inArrA;
    }

    /**
     * @param  inArrA members of set A
     */
    public void setInArrA(final HashSet<String> inArrA) {
        this.inArrA = inArrA;
    }

    /**
     * @return members of set B
     */
    public HashSet<String> getInArrB() {
        return inArrB;
    }

    /**
     * @param  inArrB members of set B
     */
    public void setInArrB(final HashSet<String> inArrB) {
        this.inArrB = inArrB;
    }

    /**
     * @return members of set C
     */
    public HashSet<String> getInArrC() {
        return inArrC;
    }

    /**
     * @param  inArrC members of set C
     */
    public void setInArrC(final HashSet<String> inArrC) {
        this.inArrC = inArrC;
    }

    /**
     * @return members of set D
     */
    public HashSet<String> getInArrD() {
        return inArrD;
    }

    /**
     * @param  inArrD members of set D
     */
    public void setInArrD(final HashSet<String> inArrD) {
        this.inArrD = inArrD;
    }

    /**
     * @return members of set E
     */
    public HashSet<String> getInArrE() {
        return inArrE;
    }

    /**
     * @param  inArrE members of set E
     */
    public void setInArrE(final HashSet<String> inArrE) {
        this.inArrE = inArrE;
    }

    /**
     * @return members of set F
     */
    public HashSet<String> getInArrF() {
        return inArrF;
    }

    /**
     * @param  inArrF members of set F
     */
    public void setInArrF(final HashSet<String> inArrF) {
        this.inArrF = inArrF;
    }

    /**
     * @return optional path to save the diagram image; {@code null} shows a {@link javax.swing.JFrame}
     */
    public File getOutGraph() {
        return outGraph;
    }

    /**
     * @param  outGraph optional path to save the diagram image; {@code null} shows a {@link javax.swing.JFrame}
     */
    public void setOutGraph(final File outGraph) {
        this.outGraph = outGraph;
    }

    /**
     * @return optional directory or file path for writing per-region ID lists via {@link #saveAllList(File)}
     */
    public File getOutPutFile() {
        return outPutFile;
    }

    /**
     * @param  outPutFile optional directory or file path for writing per-region ID lists via {@link #saveAllList(File)}
     */
    public void setOutPutFile(final File outPutFile) {
        this.outPutFile = outPutFile;
    }

    /**
     * @return whether labels preview bitmasks instead of cardinalities
     */
    public boolean isLabelPreviewIds() {
        return labelPreviewIds;
    }

    /**
     * @param  labelPreviewIds whether labels preview bitmasks instead of cardinalities
     */
    public void setLabelPreviewIds(final boolean labelPreviewIds) {
        this.labelPreviewIds = labelPreviewIds;
    }

    /**
     * @return six titles in A..F order (renderer bit order)
     */
    private String[] titlesOrder() {
        // Index i here is bit (1 << i) in every mask.
        return new String[] { titleA, titleB, titleC, titleD, titleE, titleF };
    }

    /**
     * Converts an overlap key name into a 6-bit mask using current titles.
     *
     * @param  key    {@link GetOverlapSets} key: comma-separated set titles
     * @param titles fixed titles A..F
     * @return mask in 1…63, or 0 if empty
     */
    private int keyToMask(final String key, final String[] titles) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        int mask = 0;
        // Parts are trimmed and matched against titles; a part matching no title adds no bit.
        // Example: "A, C" with titles A..F gives 1 | 4 = 5.
        String[] parts = key.split(",");
        for (String part : parts) {
            String name = part.trim();
            for (int i = 0; i < titles.length; i++) {
                if (titles[i] != null && titles[i].equals(name)) {
                    mask |= (1 << i);
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Human-readable label for a mask.
     *
     * @param  mask  region id 1…63
     * @param titles fixed titles A..F
     * @return e.g. {@code A and B Common}
     */
    private String maskToTitleString(final int mask, final String[] titles) {
        // Example: mask 7 with titles A, B, C gives "A, B and C Common", and mask 4 gives "C
        // Uniq". Null titles are skipped; if all are null the result is "Region N".
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            if ((mask & (1 << i)) != 0 && titles[i] != null) {
                names.add(titles[i]);
            }
        }
        if (names.isEmpty()) {
            return "Region " + mask;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(i == names.size() - 1 ? " and " : ", ");
            }
            sb.append(names.get(i));
        }
        sb.append(names.size() == 1 ? " Uniq" : " Common");
        return sb.toString();
    }

    /**
     * Loads the input sets into {@link GetOverlapSets}, maps keys to masks, and fills {@link #maskToSet}
     * for all 63 possible region masks (empty sets allowed).
     */
    public void getOverlap() {
        // Rebuilt from scratch on every call.
        maskToSet.clear();
        maskToTitle.clear();
        String[] titles = titlesOrder();
        for (int m = 1; m <= 63; m++) {
            maskToTitle.put(m, maskToTitleString(m, titles));
        }

        HashMap<String, HashSet<String>> cur = new HashMap<String, HashSet<String>>();
        cur.put(titleA, inArrA != null ? inArrA : new HashSet<String>());
        cur.put(titleB, inArrB != null ? inArrB : new HashSet<String>());
        cur.put(titleC, inArrC != null ? inArrC : new HashSet<String>());
        cur.put(titleD, inArrD != null ? inArrD : new HashSet<String>());
        cur.put(titleE, inArrE != null ? inArrE : new HashSet<String>());
        cur.put(titleF, inArrF != null ? inArrF : new HashSet<String>());

        GetOverlapSets gos = new GetOverlapSets();
        gos.setInSetHashMap(cur);
        HashMap<String, HashSet<String>> overlap = gos.getOverlap();

        for (Map.Entry<String, HashSet<String>> e : overlap.entrySet()) {
            int mask = keyToMask(e.getKey(), titles);
            // Keys matching no title give mask 0 and are dropped.
            if (mask >= 1 && mask <= 63) {
                maskToSet.put(mask, e.getValue());
            }
        }
        // Every mask 1…63 ends with a non-null set, so lookups by mask never miss.
        for (int m = 1; m <= 63; m++) {
            if (!maskToSet.containsKey(m)) {
                maskToSet.put(m, new HashSet<String>());
            }
        }
    }

    /**
     * Builds the plot, registers per-region click actions, draws rim labels, optionally saves IDs and image,
     * or shows a {@link javax.swing.JFrame} when no output image path is set.
     *
     * @throws Exception if rendering or image export fails
     */
    public void getVennGraph() throws Exception {
        Map<Integer, Integer> countsByMask = new HashMap<Integer, Integer>();
        // In preview mode the mask stands in for the count, both as the label text and as the
        // count passed to the action. The click still lists the real members.
        if (labelPreviewIds) {
            for (int m = 1; m <= 63; m++) {
                countsByMask.put(m, m);
            }
        } else {
            for (int m = 1; m <= 63; m++) {
                HashSet<String> set = maskToSet.get(m);
                countsByMask.put(m, (set != null) ? set.size() : 0);
            }
        }

        // Fixed plot window of 52 × 34 units shown in the 800 × 500 viewport.
        final double minX = -2;
        final double maxX = 50;
        final double minY = -2;
        final double maxY = 32;

        GarteRoCanvasAdapter canvas = new GarteRoCanvasAdapter(VIEW_W, VIEW_H, minX, maxX, minY, maxY);

        Venn6Renderer.render(canvas, countsByMask, new Venn6Renderer.MaskLabelActionFactory() {
            @Override
            public JIGAction create(final int mask, final double x, final double y, final int count) {
                // Looked up when each label is built. A later getOverlap clears and refills the
                // maps, but these captured references keep the earlier sets.
                final String title = maskToTitle.get(mask);
                final HashSet<String> set = maskToSet.get(mask);
                return new JIGAction() {
                    @Override
                    public void run(final JIGElement curEle) {
                        StringBuilder sb = new StringBuilder();
                        if (set != null) {
                            for (String s : set) {
                                sb.append(s).append("\n");
                            }
                        }
                        ShowMessage sm = new ShowMessage(title, sb.toString());
                        sm.setVisible(true);
                    }
                };
            }
        });

        Venn6Renderer.drawSetLabels(canvas, titlesOrder());

        JButton saveAllIdListButton = new JButton("Save ID Lists To Files");
        // A cancelled dialog does nothing. A write failure is only logged, so the window stays
        // open.
        saveAllIdListButton.addActionListener(e -> {
            try {
                JFileChooser jfc = new JFileChooser();
                if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    saveAllList(jfc.getSelectedFile());
                }
            } catch (IOException ex) {
                Logger.getLogger(Venn6.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(saveAllIdListButton);
        buttonPanel.add(canvas.getJIGBasePanel().getSaveGraphButton());

        // ID lists are written on every call, before the image or window. An IOException here
        // stops the image save and the window.
        if (outPutFile != null) {
            saveAllList(outPutFile);
        }

        // With an image path set, no window opens and the button panel is never shown.
        if (outGraph != null) {
            canvas.getJIGBasePanel().save2Graph(outGraph);
        } else {
            JScrollPane jsp = new JScrollPane(canvas.getJIGBasePanel());
            JFrame curJf = new JFrame("Venn (6 sets)");
            // Closing disposes only this frame instead of exiting the application.
            curJf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            curJf.setLayout(new BorderLayout());
            curJf.add(jsp, BorderLayout.CENTER);
            curJf.add(buttonPanel, BorderLayout.SOUTH);
            curJf.setSize(canvas.getJIGBasePanel().getPreferredSize());
            curJf.setPreferredSize(canvas.getJIGBasePanel().getPreferredSize());
            curJf.pack();
            curJf.setVisible(true);
        }

    }

    /**
     * Short name for a region mask used in the exported file name.
     *
     * @param  mask  region id 1…63
     * @param titles set labels A..F
     * @return {@code A.and.B.common}, {@code region12}, … (no path or extension)
     */
    private String maskToFileLabel(final int mask, final String[] titles) {
        // Example: titles A and B give "A.and.B.common", and three titles give
        // "A.and.B.and.C.common". Titles go into file names unchanged.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            if ((mask & (1 << i)) != 0 && titles[i] != null) {
                names.add(titles[i]);
            }
        }
        if (names.isEmpty()) {
            return "region" + mask;
        }
        return String.join(".and.", names) + (names.size() == 1 ? ".uniq" : ".common");
    }

    /**
     * Writes one file per region mask: {@code prefix.regionLabel.N.txt} each containing one ID per line.
     *
     * @param  outPutFile output directory (prefix {@code venn6}) or file path whose name is used as prefix
     * @throws IOException if any file cannot be written
     */
    private void saveAllList(final File outPutFile) throws IOException {
        String[] titles = titlesOrder();
        String outDir = outPutFile.isDirectory() ? outPutFile.getAbsolutePath() : outPutFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        String prefix = outPutFile.isDirectory() ? "venn6" : outPutFile.getName();

        // One file per mask, including empty regions; after getOverlap this is always 63 files.
        for (int mask = 1; mask <= 63; mask++) {
            HashSet<String> set = maskToSet.get(mask);
            if (set == null) {
                continue;
            }
            String label = maskToFileLabel(mask, titles);
            // Example: prefix venn6, mask 3 with titles A, B and two IDs gives
            // venn6.A.and.B.common.2.txt.
            File f = new File(outDir, prefix + "." + label + "." + set.size() + ".txt");
            saveList2File(set, f);
        }
    }

    /**
     * Writes each string on its own line (CRLF).
     *
     * @param  list    IDs to write, order is that of the {@link HashSet} iteration
     * @param  outFile destination file (overwritten)
     * @throws IOException if the file cannot be created or written
     */
    private static void saveList2File(final HashSet<String> list, final File outFile) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            for (String s : list) {
                // Uses CRLF on every platform.
                bw.write(s + "\r\n");
            }
        }
    }

}
