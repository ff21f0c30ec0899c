package brasalor.bioDoer.GarteRoToolkit.newickParser;

import java.util.ArrayList;

/**
 * One node of a phylogenetic tree: a leaf or an inner node with its children.
 */
public class PhyloTreeNode {

    public String nodeName = "";
    /** "Leaf" or "Node". */
    public String nodeType = "Leaf";
    /** Length of the branch above this node. */
    public double branchLen;
    public ArrayList<PhyloTreeNode> children = new ArrayList<PhyloTreeNode>();
    public PhyloTreeNode parent;

    public PhyloTreeNode() {
    }
}
