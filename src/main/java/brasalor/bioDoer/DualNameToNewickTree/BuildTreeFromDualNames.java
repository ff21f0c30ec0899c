/*
 * Builds a taxonomy tree in Newick form from a list of species names, then shows it as a
 * cladogram. process groups the input lines by their lowercased leading word and loads genus,
 * family and order parent links from a gzip table. It writes child-parent edges for every level
 * reached into a temp tab file, and names whose genus or family cannot be placed go to a separate
 * report file. PhyloTreeMan turns the tab file into a node tree, optionally prunes single-child
 * nodes, writes the Newick string and computes the layout for the window. All four file fields
 * must be set before process runs.
 */
package brasalor.bioDoer.DualNameToNewickTree;

import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeView;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.GZIPInputStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

import sybeLia.DevTools;

public class BuildTreeFromDualNames {

    public File getOutNwkTreeFile() {
        return outNwkTreeFile;
    }

    public void setOutNwkTreeFile(File outNwkTreeFile) {
        this.outNwkTreeFile = outNwkTreeFile;
    }

    public File getUnplaceDualNamesFile() {
        return unplaceDualNamesFile;
    }

    public void setUnplaceDualNamesFile(File unplaceDualNamesFile) {
        this.unplaceDualNamesFile = unplaceDualNamesFile;
    }

    public File getInDualNameFile() {
        return inDualNameFile;
    }

    public void setInDualNameFile(File inDualNameFile) {
        this.inDualNameFile = inDualNameFile;
    }

    public File getInDBFile() {
        return inDBFile;
    }

    public void setInDBFile(File inDBFile) {
        this.inDBFile = inDBFile;
    }

    public boolean isRmIntermediaNode() {
        return rmIntermediaNode;
    }

    public void setRmIntermediaNode(boolean rmIntermediaNode) {
        this.rmIntermediaNode = rmIntermediaNode;
    }

    public boolean isAddRandomNodeLabel() {
        return addRandomNodeLabel;
    }

    public void setAddRandomNodeLabel(boolean addRandomNodeLabel) {
        this.addRandomNodeLabel = addRandomNodeLabel;
    }

    private File outNwkTreeFile;
    private File inDualNameFile;
    private File unplaceDualNamesFile;
    private File inDBFile;
    /**
     * rmIntermediaNode adds a pruneSingleChildNode pass before the filterOneChildNode pass that
     * always runs; addRandomNodeLabel switches the output from nodeToNwk to nodeToComplexNwk.
     */
    private boolean rmIntermediaNode = true;
    private boolean addRandomNodeLabel = false;

    public BuildTreeFromDualNames() {
    }

    /**
     * Every file field must be non-null; a null one fails with a NullPointerException when its
     * reader or writer is created.
     */
    public void process() throws FileNotFoundException, IOException, Exception {
        LinkedHashMap<String, ArrayList<String>> genus2DualNames = new LinkedHashMap<>();
        BufferedReader dualNameBr = new BufferedReader(new FileReader(inDualNameFile));
        String inLine;
        while ((inLine = dualNameBr.readLine()) != null) {
            // The key is the text before the first non-letter, lowercased, so
            // "Arabidopsis_thaliana" gives "arabidopsis". An empty line, or a line starting with a
            // non-letter, gets the key "". Lines are kept whole under their key, in first-seen
            // order.
            String[] curCols = inLine.split(splitPattern);
            String curGenus = curCols[0].toLowerCase();
            if (genus2DualNames.containsKey(curGenus)) {
                genus2DualNames.get(curGenus).add(inLine);
            } else {
                ArrayList<String> species = new ArrayList<>();
                species.add(inLine);
                genus2DualNames.put(curGenus, species);
            }
        }
        dualNameBr.close();

        FileInputStream dbFis = new FileInputStream(inDBFile);
        LinkedHashMap<String, String> genus2Family = new LinkedHashMap<>();
        LinkedHashMap<String, String> family2Order = new LinkedHashMap<>();
        LinkedHashMap<String, String> order2Tree = new LinkedHashMap<>();
        try {
        // Each DB line is a tag, a key and a parent separated by tabs. Key and parent are
        // lowercased so that lookups match the lowercased genus keys. A repeated key keeps the
        // last parent read, and lines without exactly three columns are echoed to stderr and
        // skipped.
        BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(dbFis)), bufferedSize);
        while ((inLine = br.readLine()) != null) {
            String[] curCols = inLine.split("\t");
            if (curCols.length == 3) {
                String curKey = curCols[1].toLowerCase();
                curCols[2] = curCols[2].toLowerCase();
                if (curCols[0].equals(PrepareDB.ORDER_TO_TREE)) {
                    order2Tree.put(curKey, curCols[2]);
                } else if (curCols[0].equals(PrepareDB.FAMILY_TO_ORDER)) {
                    family2Order.put(curKey, curCols[2]);
                } else if (curCols[0].equals(PrepareDB.GENUS_TO_FAMILY)) {
                    genus2Family.put(curKey, curCols[2]);
                }
            } else {
                System.err.println(inLine);
            }
        }
        br.close();
        } finally {
            dbFis.close();
        }

        // The edge table holds one child-tab-parent line per edge, from species lines up to
        // orders, and is deleted when the JVM exits.
        File tmpTabFile = File.createTempFile("TBtools", "TmpTreeTab");
        tmpTabFile.deleteOnExit();
        BufferedWriter bw = new BufferedWriter(new FileWriter(tmpTabFile));
        BufferedWriter unplacedBw = null;
        try {
        unplacedBw = new BufferedWriter(new FileWriter(unplaceDualNamesFile));

        // Species edges use the whole input line as the leaf name. A genus with no family gets no
        // edges, and its lines are reported here; the next loop reports it again as a genus.
        for (String curGenus : genus2DualNames.keySet()) {
            if (genus2Family.containsKey(curGenus)) {
                ArrayList<String> curSpeciesList = genus2DualNames.get(curGenus);
                for (String curSepcies : curSpeciesList) {
                    System.err.println(curSepcies + "\t" + curGenus);
                    bw.write(curSepcies + "\t" + curGenus);
                    bw.newLine();
                }
            } else {
                System.err.println("Unplaced Species:" + curGenus + "=>" + genus2DualNames.get(curGenus));
                unplacedBw.write("Unplaced Species:" + curGenus + "=>" + genus2DualNames.get(curGenus) + "\n");
            }
        }

        // Only families reached from input genera are collected, in first-seen order, so each
        // family edge below is written once even when several genera share that family.
        LinkedHashSet<String> seenFamilies = new LinkedHashSet<>();
        for (String curGenus : genus2DualNames.keySet()) {
            if (genus2Family.containsKey(curGenus)) {
                System.err.println(curGenus + "\t" + genus2Family.get(curGenus));
                bw.write(curGenus + "\t" + genus2Family.get(curGenus));
                bw.newLine();
                seenFamilies.add(genus2Family.get(curGenus));
            } else {
                System.err.println("Unplaced Genus:" + curGenus);
                unplacedBw.write("Unplaced Genus:" + curGenus + "\n");
            }
        }

        LinkedHashSet<String> seenOrders = new LinkedHashSet<>();
        // This walks only the reached families. A reached family with no order entry gets no edge
        // and is written to the unplaced file.
        for (String curFamily : seenFamilies) {
            if (family2Order.containsKey(curFamily)) {
                System.err.println(curFamily + "\t" + family2Order.get(curFamily));
                bw.write(curFamily + "\t" + family2Order.get(curFamily));
                bw.newLine();
                seenOrders.add(family2Order.get(curFamily));
            } else {
                System.err.println("Unhandle Family:" + curFamily);
                unplacedBw.write("Unplaced Family:" + curFamily + "\n");
            }
        }
        unplacedBw.close();

        // Each reached order is expanded with all its ancestors. Every order reached must have an
        // entry in order2Tree, otherwise get returns null and equals throws. E.g.
        // brassicales->malvids plus malvids->null gives the edges "brassicales\tmalvids" and
        // "malvids\tbasenode", so every top-level order hangs under one shared basenode.
        LinkedHashSet<String> needOrders = new LinkedHashSet<>();
        for (String curOrder : seenOrders) {
            iteractiveAddOrder(curOrder, order2Tree, needOrders);
        }
        for (String curOrder : needOrders) {
            if (order2Tree.get(curOrder).equals("null")) {
                bw.write(curOrder + "\tbasenode");
            } else {
                bw.write(curOrder + "\t" + order2Tree.get(curOrder));
            }
            bw.newLine();
        }

        } finally {
            bw.close();
            if (unplacedBw != null) {
                unplacedBw.close();
            }
        }
        PhyloTreeMan ptm = new PhyloTreeMan();
        System.err.println("print file");
        DevTools.FilePrint(tmpTabFile);
        PhyloTreeNode ptn = ptm.readTreeTabFile(tmpTabFile);
        if (rmIntermediaNode) {
            ptm.pruneSingleChildNode(ptn);
        }
        ptm.filterOneChildNode(ptn);
        System.err.println("ptn:" + ptn);

        String curNewickTree;
        if (addRandomNodeLabel) {
            curNewickTree = ptm.nodeToComplexNwk(ptn);
        } else {
            curNewickTree = ptm.nodeToNwk(ptn);
        }

        // The semicolon terminates the Newick string, which the converters return without it.
        FileWriter fw = new FileWriter(outNwkTreeFile);
        fw.write(curNewickTree + ";");
        fw.close();
        File tmpPlotInfo = File.createTempFile("TBtools", "plotTreeInfo");
        ptm.setTranFormType(PhyloTreeMan.TreeBranchTranForm.Cladogram);

        ptm.calcForPlotEignine(ptn, tmpPlotInfo);
        JIGBasePanel jigPanel = new JIGBasePanel(800, 600);
        PhyloTreeView ptv = new PhyloTreeView();
        ptv.setShowBranchLabel(true);
        JIGSubPanel curTreePanel = ptv.showTree(tmpPlotInfo, jigPanel);
        jigPanel.addSubPanel(curTreePanel);
        JScrollPane jsp = new JScrollPane(jigPanel);
        JFrame curJf = new JFrame();
        curJf.setSize(jigPanel.getSize());
        curJf.setPreferredSize(jigPanel.getSize());
        // DISPOSE_ON_CLOSE closes only this window, so a host program keeps running after the tree
        // view is shut.
        curJf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        curJf.setLayout(new BorderLayout());
        curJf.add(jsp, BorderLayout.CENTER);
        curJf.pack();
        curJf.setVisible(true);
    }

    /**
     * Climbs parent links until one reads "null". The table must be acyclic, or this recurses
     * until the stack overflows. Every order visited is added, including one whose own parent is
     * "null".
     */
    private void iteractiveAddOrder(String curOrder, LinkedHashMap<String, String> order2Tree, LinkedHashSet<String> needOrder) {
        // The LinkedHashSet keeps orders unique and in first-visit order, which is the order their
        // edges are written in. A chain shared by several orders is walked again each time but
        // adds nothing new.
        needOrder.add(curOrder);
        if (order2Tree.get(curOrder).equals("null")) {
            return;
        } else {
            iteractiveAddOrder(order2Tree.get(curOrder), order2Tree, needOrder);
        }
    }

    /**
     * bufferedSize sets the buffer of the DB reader; splitPattern is the regex that ends the genus
     * word at the first non-letter.
     */
    private final int bufferedSize = 8192;
    String splitPattern = "[^a-zA-Z]";

    /**
     * Sample run with fixed desktop paths, keeping the defaults of pruning single-child nodes and
     * using plain node labels.
     */
    public static void main(String[] args) throws IOException, Exception {
        BuildTreeFromDualNames btfd = new BuildTreeFromDualNames();
        btfd.setInDBFile(new File("C:\\Users\\demo\\Desktop\\TBtools.PhytoTreeBackEnd"));
        btfd.setInDualNameFile(new File("C:\\Users\\demo\\Desktop\\Notung-2.9.1.5\\基因家族扩展与收缩分析\\dualname.list.txt"));
        btfd.setOutNwkTreeFile(new File("C:\\Users\\demo\\Desktop\\Notung-2.9.1.5\\基因家族扩展与收缩分析\\dualname.list.txt.nwk"));
        btfd.setUnplaceDualNamesFile(new File("C:\\Users\\demo\\Desktop\\Notung-2.9.1.5\\基因家族扩展与收缩分析\\dualname.list.UnplaceSpes.txt"));
        btfd.process();

    }
}
