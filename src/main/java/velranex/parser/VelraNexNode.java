/*
 * One tree node with a name, branch length, parent link and children, plus drawing coordinates, a
 * group label and a free-form property map filled in by the parser and layouts. Depth, leaves and
 * distance to root are recomputed by recursion or by walking parent links, and only the leaf count
 * is cached.
 */
package velranex.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VelraNexNode {
    private String name;
    private double branchLength;
    private VelraNexNode parent;
    private List<VelraNexNode> children;
    private double x, y; // 绘图坐标
    private String groupLabel;
    private float[] relativePos; // 相对布局位置
    private Map<String, Object> properties; // 节点属性存储
    /**
     * -1 means not computed; getLeafCount fills it and clearLeafCountCache resets it.
     */
    private int leafCount = -1; // 缓存的叶子数量

    public VelraNexNode() {
        this.children = new ArrayList<>();
        this.branchLength = 0.0;
        this.name = "";
        this.x = 0.0;
        this.y = 0.0;
        this.groupLabel = "";
        this.properties = new HashMap<>(); // 初始化属性Map
        this.leafCount = -1; // 初始化缓存值
    }

    public VelraNexNode(String name) {
        this();
        this.name = name;
    }

    public VelraNexNode(String name, double branchLength) {
        this(name);
        this.branchLength = branchLength;
    }

    /**
     * Only this list and the child's parent pointer change. A child already under another node
     * stays in that list too, and cached leaf counts are not cleared.
     */
    public void addChild(VelraNexNode child) {
        if (child != null) {
            this.children.add(child);
            child.setParent(this);
        }
    }

    public void removeChild(VelraNexNode child) {
        this.children.remove(child);
        if (child != null) {
            child.setParent(null);
        }
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Height in edges, recomputed on every call: a leaf gives 0 and a node whose children are all
     * leaves gives 1.
     */
    public int getDepth() {
        if (children.isEmpty()) {
            return 0;
        }
        int maxChildDepth = 0;
        for (VelraNexNode child : children) {
            maxChildDepth = Math.max(maxChildDepth, child.getDepth() + 1);
        }
        return maxChildDepth;
    }

    public List<VelraNexNode> getLeaves() {
        List<VelraNexNode> leaves = new ArrayList<>();
        if (isLeaf()) {
            leaves.add(this);
        } else {
            for (VelraNexNode child : children) {
                leaves.addAll(child.getLeaves());
            }
        }
        return leaves;
    }

    /**
     * Adds this node's length and each ancestor's except the root's: for root→A(0.2)→B(0.3), B
     * gives 0.5 and the root gives 0.
     */
    public double getDistanceToRoot() {
        double distance = 0.0;
        VelraNexNode current = this;
        while (current.getParent() != null) {
            distance += current.getBranchLength();
            current = current.getParent();
        }
        return distance;
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as an empty string, the value toString and the Newick writer test with
        // isEmpty.
        this.name = name != null ? name : "";
    }

    public double getBranchLength() {
        return branchLength;
    }

    public void setBranchLength(double branchLength) {
        this.branchLength = branchLength;
    }

    public VelraNexNode getParent() {
        return parent;
    }

    public void setParent(VelraNexNode parent) {
        this.parent = parent;
    }

    public List<VelraNexNode> getChildren() {
        // Returns a fresh copy, so changing the returned list leaves the tree as it was, and each
        // call pays for a copy.
        return new ArrayList<>(children);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public void setGroupLabel(String groupLabel) {
        this.groupLabel = groupLabel != null ? groupLabel : "";
    }

    // 属性存储方法
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    // 叶子数量计算和缓存
    public int getLeafCount() {
        // The first call stores counts for this node and everything below it; later structural
        // changes go unseen until clearLeafCountCache runs.
        if (leafCount == -1) {
            if (isLeaf()) {
                leafCount = 1;
            } else {
                leafCount = 0;
                for (VelraNexNode child : children) {
                    leafCount += child.getLeafCount();
                }
            }
        }
        return leafCount;
    }

    // 清除叶子数量缓存 - 当树结构变更时调用
    public void clearLeafCountCache() {
        // Clears this node and its ancestors, whose counts include the changed subtree;
        // descendants keep their cached values.
        this.leafCount = -1;
        if (parent != null) {
            parent.clearLeafCountCache();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // Add children
        if (!children.isEmpty()) {
            sb.append("(");
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(children.get(i).toString());
            }
            sb.append(")");
        }
        
        // Add node name
        if (!name.isEmpty()) {
            sb.append(name);
        }
        
        // Add branch length
        if (branchLength > 0) {
            // Matches the Newick writer's output without the final ';', and likewise drops lengths
            // of zero or less.
            sb.append(":").append(branchLength);
        }
        
        return sb.toString();
    }
}
