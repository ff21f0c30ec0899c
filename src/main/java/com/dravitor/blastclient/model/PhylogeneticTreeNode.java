package com.dravitor.blastclient.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents a node in the phylogenetic tree model.
 * This class extends DefaultMutableTreeNode to support tree operations,
 * and adds branch length information and phylogenetic-specific methods.
 * <p>
 * The tree can contain both leaf nodes (terminal species) and internal nodes (clades).
 * Each node maintains its name, branch length, and relationship to other nodes.
 */
public class PhylogeneticTreeNode extends DefaultMutableTreeNode {

    private final String name;
    private Double branchLength;
    private boolean isLeaf;

    /**
     * Creates a new phylogenetic tree node.
     *
     * @param name         The name of the node (species name for leaf nodes, clade name for internal nodes)
     * @param branchLength The length of the branch leading to this node (used in phylogenetic trees)
     * @param isLeaf       Whether this node is a leaf (terminal) node
     * @throws NullPointerException if name is null
     */
    public PhylogeneticTreeNode(String name, Double branchLength, boolean isLeaf) {
        this.name = Objects.requireNonNull(name, "Node name cannot be null");
        this.branchLength = branchLength;
        this.isLeaf = isLeaf;
        // The node is its own user object. toString must therefore stay overridden, because the
        // inherited version returns userObject.toString() and would call itself forever.
        setUserObject(this);
        // Leaves reject children: DefaultMutableTreeNode throws IllegalStateException when adding
        // to a node that does not allow children. setLeaf changes only the flag and leaves this
        // setting as it is.
        setAllowsChildren(!isLeaf);
    }

    /**
     * Gets the name of this node.
     * For leaf nodes, this represents the species name.
     * For internal nodes, this represents a clade name.
     *
     * @return The node name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the branch length of this node.
     * The branch length represents the evolutionary distance from the parent node.
     *
     * @return The branch length, or null if not available
     */
    public Double getBranchLength() {
        return branchLength;
    }

    /**
     * Sets the branch length of this node.
     *
     * @param branchLength The new branch length
     */
    public void setBranchLength(Double branchLength) {
        this.branchLength = branchLength;
    }

    /**
     * Gets whether this node is a leaf (terminal) node.
     *
     * @return true if this is a leaf node (species), false if internal node (clade)
     */
    @Override
    public boolean isLeaf() {
        // Reports the flag, not the child count. An internal node with no children still answers
        // false, and JTree uses this answer for icons and expand handles.
        return isLeaf;
    }

    /**
     * Sets whether this node is a leaf node.
     *
     * @param leaf true to make this a leaf node, false for internal node
     */
    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    /**
     * Gets all direct child nodes of this node.
     *
     * @return List of child nodes, empty list if no children
     */
    public List<PhylogeneticTreeNode> getChildren() {
        // Builds a fresh list each call, so adding to or removing from it does not change the
        // tree.
        List<PhylogeneticTreeNode> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            result.add(getChildAt(i));
        }
        return result;
    }

    /**
     * Adds a child node to this node.
     *
     * @param child The child node to add
     */
    public void addChild(PhylogeneticTreeNode child) {
        // A null child is ignored silently. A child that already has a parent is first detached
        // from it by the inherited add.
        if (child != null) {
            super.add(child);
        }
    }

    /**
     * Removes a child node from this node.
     *
     * @param child The child node to remove
     */
    public void removeChild(PhylogeneticTreeNode child) {
        // The inherited remove throws IllegalArgumentException for null or for a node that is not
        // a child. It finds the child with getIndex, which matches by identity here, so a sibling
        // that is equal by value is left in place.
        super.remove(child);
    }

    /** Children are matched by identity, so a sibling that is equal by value is never taken. */
    @Override
    public int getIndex(javax.swing.tree.TreeNode aChild) {
        if (aChild == null) throw new IllegalArgumentException("argument is null");
        if (!isNodeChild(aChild)) return -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (super.getChildAt(i) == aChild) return i;
        }
        return -1;
    }

    /**
     * Gets the number of child nodes.
     *
     * @return Number of children
     */
    @Override
    public int getChildCount() {
        return super.getChildCount();
    }

    /**
     * Gets a child node at the specified index.
     *
     * @param index The index of the child node
     * @return The child node at the specified index
     */
    @Override
    public PhylogeneticTreeNode getChildAt(int index) {
        // Every child must be a PhylogeneticTreeNode. A node of another type inserted through the
        // inherited insert makes this cast, and every search built on it, throw
        // ClassCastException.
        return (PhylogeneticTreeNode) super.getChildAt(index);
    }

    /**
     * Checks if this node contains a species with the given name.
     * This method searches the entire subtree rooted at this node.
     *
     * @param speciesName The species name to search for
     * @return true if the species is found in this subtree, false otherwise
     */
    public boolean containsSpecies(String speciesName) {
        if (speciesName == null) {
            return false;
        }

        // Check this node if it's a leaf
        if (isLeaf && name.equalsIgnoreCase(speciesName)) {
            return true;
        }

        // Recursively check children
        for (int i = 0; i < getChildCount(); i++) {
            PhylogeneticTreeNode child = getChildAt(i);
            if (child.containsSpecies(speciesName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds and returns the node containing the specified species.
     * This method searches the entire subtree rooted at this node.
     *
     * @param speciesName The species name to search for
     * @return The node containing the species, or null if not found
     */
    public PhylogeneticTreeNode findSpecies(String speciesName) {
        if (speciesName == null) {
            return null;
        }

        // Check this node if it's a leaf
        if (isLeaf && name.equalsIgnoreCase(speciesName)) {
            return this;
        }

        // Recursively search children
        for (int i = 0; i < getChildCount(); i++) {
            PhylogeneticTreeNode child = getChildAt(i);
            PhylogeneticTreeNode found = child.findSpecies(speciesName);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Gets all species (leaf nodes) in this subtree.
     *
     * @return List of all leaf nodes in this subtree
     */
    public List<PhylogeneticTreeNode> getAllSpecies() {
        List<PhylogeneticTreeNode> species = new ArrayList<>();

        // The leaf flag decides, not the child count. An internal node with no children adds
        // nothing.
        if (isLeaf) {
            species.add(this);
        } else {
            // Recursively collect from children
            for (int i = 0; i < getChildCount(); i++) {
                PhylogeneticTreeNode child = getChildAt(i);
                species.addAll(child.getAllSpecies());
            }
        }

        return species;
    }

    /**
     * Gets the depth of this node in the tree.
     * The root node has depth 0, its children have depth 1, etc.
     * Counting stops at the first ancestor that is not a PhylogeneticTreeNode.
     *
     * @return The depth of this node
     */
    @Override
    public int getDepth() {
        // This replaces the inherited meaning, which is the height of the subtree below the node.
        // Here it is the number of ancestors, the same as getLevel while every ancestor is a
        // PhylogeneticTreeNode.
        if (getParent() != null && getParent() instanceof PhylogeneticTreeNode) {
            return ((PhylogeneticTreeNode) getParent()).getDepth() + 1;
        }

        return 0;
    }

    /**
     * Gets the path from the root to this node.
     *
     * @return List of nodes from root to this node (inclusive)
     */
    public List<PhylogeneticTreeNode> getPathFromRoot() {
        List<PhylogeneticTreeNode> path = new ArrayList<>();
        PhylogeneticTreeNode current = this;

        while (current != null) {
            path.add(0, current); // Add at beginning to maintain root-to-leaf order
            if (current.getParent() instanceof PhylogeneticTreeNode) {
                current = (PhylogeneticTreeNode) current.getParent();
                continue;
            }
            current = null;
        }

        return path;
    }

    /**
     * Converts this node to Newick format string representation.
     *
     * @return Newick format string for this subtree
     */
    public String toNewickString() {
        StringBuilder sb = new StringBuilder();

        // Example: root "R" with leaves A (0.1) and B (0.2) gives "(A:0.1,B:0.2)R". No terminating
        // ';' is written. Names are written unquoted, so they must not contain ( ) , or :.
        if (getChildCount() > 0) {
            sb.append("(");
            for (int i = 0; i < getChildCount(); i++) {
                if (i > 0) sb.append(",");
                sb.append(getChildAt(i).toNewickString());
            }
            sb.append(")");
        }

        sb.append(name);

        if (branchLength != null) {
            // Double.toString is used, so a length below 0.001 is written in exponent form, such
            // as 1.0E-4.
            sb.append(":").append(branchLength);
        }

        return sb.toString();
    }

    /**
     * Returns a string representation of this node for display purposes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);

        if (branchLength != null) {
            sb.append(" (").append(branchLength).append(")");
        }

        if (isLeaf) {
            sb.append(" [species]");
        } else if (!name.equals("Internal Node") && !name.equals("Phylogenetic Root")) {
            sb.append(" [clade]");
        }

        return sb.toString();
    }

    /**
     * Checks equality based on name, branch length, and leaf status.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PhylogeneticTreeNode that = (PhylogeneticTreeNode) obj;
        // Equality is by value. Parent, children and position are not compared, so two separate
        // leaves with the same name, length and flag are equal.
        return isLeaf == that.isLeaf &&
                Objects.equals(name, that.name) &&
                Objects.equals(branchLength, that.branchLength);
    }

    /**
     * Generates hash code based on name, branch length, and leaf status.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, branchLength, isLeaf);
    }
}
