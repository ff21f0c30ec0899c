/*
 * Loads the tree file given to setInFile and picks the Newick or tab reader by the first character
 * of the text. It then drops a bare root stem and writes the layout to a temporary file for
 * PhyloTreeView. Finally it shows the drawing in a scrollable window with a save button.
 */
package brasalor.bioDoer.GarteRoToolkit.newickParser.TreeTreeTree;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeMan;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeNode;
import brasalor.bioDoer.GarteRoToolkit.newickParser.PhyloTreeView;

import gartero.engine.JIGBasePanel;

/**
 * Opens a tree window for one tree file: Newick (the text starts with "(") or a tab tree file of
 * "child TAB parent" lines.
 */
public class TreeTreeTreeControl {

    private File inFile;

    public TreeTreeTreeControl() {
    }

    public void setInFile(File inFile) {
        this.inFile = inFile;
    }

    public void process() throws Exception {
        PhyloTreeMan ptm = new PhyloTreeMan();
        PhyloTreeNode root;
        // Trimming first lets Newick text with leading blanks or blank lines still be recognised
        // by its opening bracket.
        String text = new String(Files.readAllBytes(inFile.toPath()), StandardCharsets.UTF_8).trim();
        if (text.startsWith("(")) {
            root = ptm.build(text);
        } else {
            root = ptm.readTreeTabFile(inFile);
        }
        // The tab reader's root is the basenode holder, so this folds it away when the file has a
        // single top node.
        ptm.filterOneChildNode(root);

        File plotInfo = File.createTempFile("TBtools", "plotTreeInfo");
        // The file is deleted right after drawing; deleteOnExit still removes it if
        // calcForPlotEignine or showTree throws first.
        plotInfo.deleteOnExit();
        ptm.calcForPlotEignine(root, plotInfo);
        JIGBasePanel jigPanel = new JIGBasePanel(800, 600);
        PhyloTreeView ptv = new PhyloTreeView();
        ptv.setShowBranchLabel(true);
        jigPanel.addSubPanel(ptv.showTree(plotInfo, jigPanel));
        plotInfo.delete();

        JFrame curJf = new JFrame(inFile.getName());
        // Disposing instead of exiting lets the rest of the program keep running when this window
        // closes.
        curJf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        curJf.setLayout(new BorderLayout());
        curJf.add(new JScrollPane(jigPanel), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(jigPanel.getSaveGraphButton());
        curJf.add(buttonPanel, BorderLayout.SOUTH);
        curJf.setSize(840, 700);
        curJf.setLocationRelativeTo(null);
        curJf.setVisible(true);
    }
}
