/*
 * Turns five titled ID sets into the 31 overlap regions (masks 1 to 31) of a five-set Venn
 * diagram, then shows or saves it. Each region is keyed by a bit mask whose bit i stands for the
 * i-th title in A..E order, so titles and sets must be set first. getOverlap fills the mask-to-IDs
 * and mask-to-title maps, and getVennGraph has to come after it. getVennGraph turns those maps
 * into counts, samples the default ellipse template, draws labels that pop up each region's IDs,
 * and then writes files or opens a window.
 */
package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn5;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GetOverlapSets;
import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GarteRoCanvasAdapter;
import brasalor.bioDoer.Table.RegionUtils;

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

public final class Venn5
{

    /**
     * Grid size handed to the sampler; it is separate from the 600 by 600 view the canvas is built
     * with.
     */
    private static final int GRID_W = 450;
    private static final int GRID_H = 450;
    private static final int VIEW_W = 600;
    private static final int VIEW_H = 600;

    /**
     * Titles double as set keys, and their A..E order fixes each set's bit: A is 1, B is 2, C is
     * 4, D is 8 and E is 16 in every mask below.
     */
    private String titleA;
    private String titleB;
    private String titleC;
    private String titleD;
    private String titleE;
    /**
     * A null input set is treated as empty in both overlap modes; in set mode the set object
     * itself, not a copy made here, goes to GetOverlapSets.
     */
    private HashSet<String> inArrA;
    private HashSet<String> inArrB;
    private HashSet<String> inArrC;
    private HashSet<String> inArrD;
    private HashSet<String> inArrE;
    /**
     * When non-null, getVennGraph saves the picture to this file instead of opening a window.
     */
    private File outGraph;
    /**
     * When non-null, getVennGraph writes every region's ID list, using this path as a directory or
     * as a name prefix (see saveAllList).
     */
    private File outPutFile;
    /** When true, input sets are region-based; use RegionUtils to compute the 31 region sets. */
    private boolean regionMode;

    /** Mask (1..31) -> HashSet of element IDs. */
    private final Map<Integer, HashSet<String>> maskToSet = new HashMap<>();
    /** Mask (1..31) -> human-readable region title (e.g. "A Uniq", "A and B Common"). */
    private final Map<Integer, String> maskToTitle = new HashMap<>();

    public String getTitleA()
    {
        return titleA;
    }

    public void setTitleA(String titleA)
    {
        this.titleA = titleA;
    }

    public String getTitleB()
    {
        return titleB;
    }

    public void setTitleB(String titleB)
    {
        this.titleB = titleB;
    }

    public String getTitleC()
    {
        return titleC;
    }

    public void setTitleC(String titleC)
    {
        this.titleC = titleC;
    }

    public String getTitleD()
    {
        return titleD;
    }

    public void setTitleD(String titleD)
    {
        this.titleD = titleD;
    }

    public String getTitleE()
    {
        return titleE;
    }

    public void setTitleE(String titleE)
    {
        this.titleE = titleE;
    }

    public HashSet<String> getInArrA()
    {
        return inArrA;
    }

    public void setInArrA(HashSet<String> inArrA)
    {
        this.inArrA = inArrA;
    }

    public HashSet<String> getInArrB()
    {
        return inArrB;
    }

    public void setInArrB(HashSet<String> inArrB)
    {
        this.inArrB = inArrB;
    }

    public HashSet<String> getInArrC()
    {
        return inArrC;
    }

    public void setInArrC(HashSet<String> inArrC)
    {
        this.inArrC = inArrC;
    }

    public HashSet<String> getInArrD()
    {
        return inArrD;
    }

    public void setInArrD(HashSet<String> inArrD)
    {
        this.inArrD = inArrD;
    }

    public HashSet<String> getInArrE()
    {
        return inArrE;
    }

    public void setInArrE(HashSet<String> inArrE)
    {
        this.inArrE = inArrE;
    }

    public File getOutGraph()
    {
        return outGraph;
    }

    public void setOutGraph(File outGraph)
    {
        this.outGraph = outGraph;
    }

    public File getOutPutFile()
    {
        return outPutFile;
    }

    public void setOutPutFile(File outPutFile)
    {
        this.outPutFile = outPutFile;
    }

    public boolean isRegionMode()
    {
        return regionMode;
    }

    public void setRegionMode(boolean regionMode)
    {
        this.regionMode = regionMode;
    }

    /**
     * Builds a fresh array on each call, so titles changed through the setters are always picked
     * up; index i matches bit 1 << i.
     */
    private String[] titlesOrder()
    {
        return new String[] { titleA, titleB, titleC, titleD, titleE };
    }

    /**
     * Splits the key on commas, trims each part and ORs in the bit of the first title equal to it.
     * With titles A..E, "A, C" gives 1 | 4 = 5. Parts matching no title add nothing, and a null or
     * empty key gives 0, which getOverlap discards.
     */
    private int keyToMask(String key, String[] titles)
    {
        if (key == null || key.isEmpty())
            return 0;
        String[] parts = key.split(",");
        int mask = 0;
        for (String part : parts) {
            String t = part.trim();
            for (int i = 0; i < titles.length; i++) {
                if (titles[i] != null && titles[i].equals(t)) {
                    mask |= (1 << i);
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Names the region from the titles whose bits are set: mask 1 gives "A Uniq", mask 5 gives "A
     * and C Common", mask 7 gives "A, B and C Common". Null titles are skipped, and if none remain
     * the text becomes e.g. "Region 5".
     */
    private String maskToTitleString(int mask, String[] titles)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if ((mask & (1 << i)) != 0 && titles[i] != null)
                names.add(titles[i]);
        }
        if (names.isEmpty())
            return "Region " + mask;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                sb.append(i == names.size() - 1 ? " and " : ", ");
            sb.append(names.get(i));
        }
        sb.append(names.size() == 1 ? " Uniq" : " Common");
        return sb.toString();
    }

    public void getOverlap()
    {
        // Clearing both maps first means a repeated call after changing sets or titles leaves no
        // entries from the earlier run.
        maskToSet.clear();
        maskToTitle.clear();
        String[] titles = titlesOrder();
        for (int mask = 1; mask <= 31; mask++)
            maskToTitle.put(mask, maskToTitleString(mask, titles));

        if (regionMode) {
            // Region mode: use RegionUtils to get all 31 overlap regions.
            HashMap<String, ArrayList<String>> regionMap = new HashMap<>();
            // Sets are keyed by title, so two equal titles overwrite each other here and the later
            // set wins.
            regionMap.put(titleA, new ArrayList<>(inArrA != null ? inArrA : new HashSet<>()));
            regionMap.put(titleB, new ArrayList<>(inArrB != null ? inArrB : new HashSet<>()));
            regionMap.put(titleC, new ArrayList<>(inArrC != null ? inArrC : new HashSet<>()));
            regionMap.put(titleD, new ArrayList<>(inArrD != null ? inArrD : new HashSet<>()));
            regionMap.put(titleE, new ArrayList<>(inArrE != null ? inArrE : new HashSet<>()));
            RegionUtils ru = new RegionUtils();
            ru.setRegionMap(regionMap);
            ru.compute();
            for (int mask = 1; mask <= 31; mask++) {
                List<String> subset = new ArrayList<>();
                for (int i = 0; i < 5; i++)
                    if ((mask & (1 << i)) != 0 && titles[i] != null)
                        subset.add(titles[i]);
                // A mask whose titles are all null cannot be asked for, so it gets an empty set
                // rather than being left out.
                if (subset.isEmpty()) {
                    maskToSet.put(mask, new HashSet<>());
                    continue;
                }
                ArrayList<String> ids = ru.getOverlapRegionOf(subset.toArray(new String[0]));
                maskToSet.put(mask, new HashSet<>(ids));
            }
        } else {
            // Set mode: compute intersections (GetOverlapSets) then map to masks.
            HashMap<String, HashSet<String>> cur = new HashMap<>();
            // Same title-keyed map as in region mode, but the sets go in as they are instead of as
            // lists.
            cur.put(titleA, inArrA != null ? inArrA : new HashSet<>());
            cur.put(titleB, inArrB != null ? inArrB : new HashSet<>());
            cur.put(titleC, inArrC != null ? inArrC : new HashSet<>());
            cur.put(titleD, inArrD != null ? inArrD : new HashSet<>());
            cur.put(titleE, inArrE != null ? inArrE : new HashSet<>());
            GetOverlapSets gos = new GetOverlapSets();
            gos.setInSetHashMap(cur);
            HashMap<String, HashSet<String>> overlap = gos.getOverlap();
            // Each result key is a comma-separated list of titles that keyToMask turns back into
            // the region's mask.
            for (Map.Entry<String, HashSet<String>> e : overlap.entrySet()) {
                int mask = keyToMask(e.getKey(), titles);
                // Keys that match no title give mask 0 and are dropped.
                if (mask >= 1 && mask <= 31)
                    maskToSet.put(mask, e.getValue());
            }
            // Fills every mask GetOverlapSets did not return with an empty set, so masks 1 to 31
            // are all present afterwards.
            for (int mask = 1; mask <= 31; mask++)
                if (!maskToSet.containsKey(mask))
                    maskToSet.put(mask, new HashSet<>());
        }
    }

    /**
     * Needs getOverlap to have run: if it has not, maskToSet is empty, every count is 0 and every
     * label pops up an empty list.
     */
    public void getVennGraph() throws Exception
    {
        // 1. Build counts for all 32 subsets (0 = outside, missing masks -> 0)
        Map<Integer, Integer> countsByMask = new HashMap<>();
        // maskToSet never holds mask 0, so the outside region always counts 0.
        for (int mask = 0; mask <= 31; mask++) {
            HashSet<String> set = maskToSet.get(mask);
            countsByMask.put(mask, set != null ? set.size() : 0);
        }

        // 2. Build template (default config)
        Ellipse2D[] template = Venn5Sampler.defaultTemplate();

        // 3. Run sampler over the template
        Venn5Sampler sampler = new Venn5Sampler(template, 0.3);
        // The bounds below are read only after this sampling pass over the 450 by 450 grid.
        sampler.runSampling(GRID_W, GRID_H);

        // 4. Create GarteRoCanvasAdapter with data bounds from the sampler
        double minX = sampler.getMinX();
        double maxX = sampler.getMaxX();
        double minY = sampler.getMinY();
        double maxY = sampler.getMaxY();

        // The canvas maps the sampler's data extents onto a 600 by 600 view.
        GarteRoCanvasAdapter canvas = new GarteRoCanvasAdapter(VIEW_W, VIEW_H, minX, maxX, minY, maxY);

        // 5. Draw Venn5 with interactive labels showing the underlying ID lists
        Venn5Renderer.renderWithSampler(canvas, countsByMask, sampler,
                        new Venn5Renderer.MaskLabelActionFactory()
                        {
                            @Override
                            public JIGAction create(final int mask, double x, double y, final int count) {
                                // Title and set are looked up once, when the label is created, and
                                // the popup shows the very set object held in maskToSet.
                                final String title = maskToTitle.get(mask);
                                final HashSet<String> set = maskToSet.get(mask);
                                return new JIGAction()
                                {
                                    @Override
                                    public void run(JIGElement curEle) {
                                        StringBuilder sb = new StringBuilder();
                                        // A null set gives an empty message body; otherwise each
                                        // ID goes on its own line, in the set's iteration order.
                                        if (set != null) {
                                            for (String s : set)
                                                sb.append(s).append("\n");
                                        }
                                        // Pop up a message box with the ID list
                                        ShowMessage sm = new ShowMessage(title, sb.toString());
                                        sm.setVisible(true);
                                    }
                                };
                            }
                        });

        // 6. Draw the five set titles
        Venn5Renderer.drawSetLabels(canvas, sampler, titlesOrder());

        JButton saveAllIdListButton = new JButton("Save ID Lists To Files");
        // Cancelling the chooser writes nothing; an IOException while writing is logged at SEVERE
        // and not rethrown.
        saveAllIdListButton.addActionListener(e -> {
            try {
                final JFileChooser jfc = new JFileChooser();
                if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                    saveAllList(jfc.getSelectedFile());
            } catch (IOException ex) {
                Logger.getLogger(Venn5.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(saveAllIdListButton);
        buttonPanel.add(canvas.getJIGBasePanel().getSaveGraphButton());
        // The region lists are written before the graph is handled, and both outputs are decided
        // independently of each other.
        if (outPutFile != null)
            saveAllList(outPutFile);
        // With an output graph file the picture is saved and no window is ever opened.
        if (outGraph != null)
            canvas.getJIGBasePanel().save2Graph(outGraph);
        else {

            JScrollPane jsp = new JScrollPane(canvas.getJIGBasePanel());
            JFrame curJf = new JFrame("Venn (5 sets)");
            // Closing the frame disposes only this window.
            curJf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            curJf.setLayout(new BorderLayout());
            curJf.add(jsp, BorderLayout.CENTER);
            curJf.add(buttonPanel, BorderLayout.SOUTH);
            // pack() below resizes the frame from its contents' preferred sizes, replacing the
            // size set here.
            curJf.setSize(canvas.getJIGBasePanel().getPreferredSize());
            curJf.setPreferredSize(canvas.getJIGBasePanel().getPreferredSize());
            curJf.pack();
            curJf.setVisible(true);
        }
    }

    /** Short label for file names: "A.uniq", "A.and.B.common", etc. */
    private String maskToFileLabel(int mask, String[] titles)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if ((mask & (1 << i)) != 0 && titles[i] != null)
                names.add(titles[i]);
        }
        // When every title for the mask's bits is null, the name falls back to e.g. "region5".
        if (names.isEmpty())
            return "region" + mask;
        // Mask 5 with titles A..E gives "A.and.C.common", and mask 16 gives "E.uniq".
        return String.join(".and.", names) + (names.size() == 1 ? ".uniq" : ".common");
    }

    /**
     * Writes one file per mask 1 to 31. For a non-directory path /out/run1, mask 3 with 4 IDs goes
     * to /out/run1.A.and.B.common.4.txt, and nothing is written to /out/run1 itself.
     */
    private void saveAllList(File outPutFile) throws IOException
    {
        String[] titles = titlesOrder();
        // A directory receives the files directly; any other path puts them beside it in its
        // parent directory.
        String outDir = outPutFile.isDirectory() ? outPutFile.getAbsolutePath() : outPutFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        // The prefix is "venn5" for a directory, otherwise the path's own name.
        String prefix = outPutFile.isDirectory() ? "venn5" : outPutFile.getName();
        for (int mask = 1; mask <= 31; mask++) {
            HashSet<String> set = maskToSet.get(mask);
            // A missing entry is only possible when getOverlap has not run, and then no files are
            // written at all.
            if (set == null)
                continue;
            String label = maskToFileLabel(mask, titles);
            // The region's ID count is part of the file name.
            File f = new File(outDir, prefix + "." + label + "." + set.size() + ".txt");
            saveList2File(set, f);
        }
    }

    /** Write ID list to file (one ID per line). */
    private static void saveList2File(HashSet<String> list, File outFile) throws IOException
    {
        // Overwrites any existing file, ends each line with CRLF, and try-with-resources closes
        // the writer even when a write fails.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile)))
        {
            for (String s : list)
                bw.write(s + "\r\n");
        }
    }

}
