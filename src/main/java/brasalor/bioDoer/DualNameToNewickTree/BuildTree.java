/*
 * Manual test entry point that draws an existing tree edge table as a cladogram in a window. The
 * table is parsed into a node tree and single-child nodes are filtered. Layout data is computed
 * into a temp file, and that file is rendered onto a panel wrapped in a scroll pane.
 */
package brasalor.bioDoer.DualNameToNewickTree;

import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeView;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import gartero.engine.JIGBasePanel;
import gartero.engine.JIGSubPanel;

public class BuildTree {

    public static void main(String[] args) throws IOException, Exception {
        File inTreeTabFile = new File("C:\\Users\\demo\\AppData\\Local\\Temp\\TBtools8702761866252589589TmpTreeTab");
        PhyloTreeMan ptm = new PhyloTreeMan();

        PhyloTreeNode ptn = ptm.readTreeTabFile(inTreeTabFile);
        ptm.filterOneChildNode(ptn);

        // Layout data travels through this temp file: calcForPlotEignine writes it and showTree
        // reads it back, so these calls keep this order.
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
        // Closing this window ends the whole JVM.
        curJf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        curJf.setLayout(new BorderLayout());
        curJf.add(jsp, BorderLayout.CENTER);
        curJf.pack();
        System.err.println(curJf.getSize());
        curJf.setVisible(true);
    }
}
