/*
 * Reads Newick text into VelraNexNode objects, writes it back out and checks parent links.
 * parseNewickString scans the text once: a stack holds the open parents, currentNode is the node
 * being filled, and each structural character flushes the pending token into currentNode before
 * relinking. The ':' flag tells processToken whether a token is a name or a length. The writer
 * emits children before each label, the same order the parser reads them.
 */
package velranex.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Stack;

public class NewickParser {
    
    public static VelraNexNode parseNewickFile(File file) throws IOException {
        StringBuilder content = new StringBuilder();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so text split across lines is
                // glued together.
                content.append(line.trim());
            }
        }
        
        return parseNewickString(content.toString());
    }
    
    public static VelraNexNode parseNewickString(String newickStr) {
        if (newickStr == null || newickStr.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty or null Newick string");
        }
        
        newickStr = newickStr.trim();
        if (newickStr.endsWith(";")) {
            // Only one trailing ';' is removed. Whitespace is also skipped everywhere below, so a
            // name such as Homo sapiens comes out as Homosapiens.
            newickStr = newickStr.substring(0, newickStr.length() - 1);
        }
        
        Stack<VelraNexNode> nodeStack = new Stack<>();
        VelraNexNode root = null;
        VelraNexNode currentNode = null;
        
        StringBuilder token = new StringBuilder();
        boolean readingName = false;
        boolean readingBranchLength = false;
        
        for (int i = 0; i < newickStr.length(); i++) {
            char ch = newickStr.charAt(i);
            
            switch (ch) {
                case '(':
                    // 开始新的内部节点: the current node becomes the parent, and its first child starts.
                    if (currentNode == null) {
                        // Trace of (A,B)C: this first '(' creates root R and pushes it. A and B
                        // become R's children on ',' and ')', the ')' makes R current again, and C
                        // is flushed onto R after the loop.
                        currentNode = new VelraNexNode();
                    }
                    nodeStack.push(currentNode);
                    currentNode = new VelraNexNode();
                    readingName = false;
                    readingBranchLength = false;
                    break;
                    
                case ')':
                    // 完成当前子树
                    if (token.length() > 0) {
                        processToken(currentNode, token.toString(), readingBranchLength);
                        token.setLength(0);
                    }
                    
                    if (!nodeStack.isEmpty()) {
                        // Popping makes the finished internal node current, so a label or :length
                        // after ')' lands on it. An unmatched ')' finds the stack empty and
                        // changes nothing.
                        VelraNexNode parent = nodeStack.pop();
                        parent.addChild(currentNode);
                        currentNode = parent;
                    }
                    readingName = true;
                    readingBranchLength = false;
                    break;
                    
                case ',':
                    // 分隔符 - 完成当前节点并开始新节点
                    if (token.length() > 0) {
                        processToken(currentNode, token.toString(), readingBranchLength);
                        token.setLength(0);
                    }
                    
                    // 将当前节点添加到父节点并创建新的兄弟节点
                    if (!nodeStack.isEmpty()) {
                        // The parent is peeked, not popped, so it stays open for more siblings
                        // until its ')'.
                        VelraNexNode parentNode = nodeStack.peek();
                        parentNode.addChild(currentNode);
                        currentNode = new VelraNexNode();
                    }
                    readingName = false;
                    readingBranchLength = false;
                    break;
                    
                case ':':
                    // 分支长度开始
                    if (token.length() > 0 && !readingBranchLength) {
                        currentNode.setName(token.toString().trim());
                        token.setLength(0);
                    }
                    readingName = false;
                    readingBranchLength = true;
                    break;
                    
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    // 空白字符 - 忽略
                    break;
                    
                default:
                    token.append(ch);
                    if (!readingName && !readingBranchLength && currentNode != null && currentNode.getChildren().isEmpty()) {
                        readingName = true;
                    }
                    break;
            }
        }
        
        // 处理剩余的标记
        if (token.length() > 0) {
            processToken(currentNode, token.toString(), readingBranchLength);
        }
        
        // For balanced input this is the node made by the first '(', because each ')' returns to
        // the enclosing node.
        root = currentNode;
        
        return root;
    }
    
    private static void processToken(VelraNexNode node, String token, boolean isBranchLength) {
        if (token.trim().isEmpty()) {
            return;
        }
        
        if (isBranchLength) {
            try {
                // A token that fails to parse keeps the earlier length, 0 for a new node, and only
                // prints a warning.
                double length = Double.parseDouble(token.trim());
                node.setBranchLength(length);
            } catch (NumberFormatException e) {
                // 无法解析为分支长度时仅输出警告
                System.err.println("Warning: Invalid branch length format: " + token);
            }
        } else {
            // 这是一个名称
            String name = token.trim();
            if (!name.isEmpty()) {
                node.setName(name);
            }
        }
    }
    
    public static String toNewickString(VelraNexNode root) {
        if (root == null) {
            return "";
        }
        
        StringBuilder result = new StringBuilder();
        buildNewickString(root, result);
        result.append(";");
        return result.toString();
    }
    
    private static void buildNewickString(VelraNexNode node, StringBuilder result) {
        // 首先处理子节点
        if (!node.getChildren().isEmpty()) {
            result.append("(");
            for (int i = 0; i < node.getChildren().size(); i++) {
                if (i > 0) {
                    result.append(",");
                }
                buildNewickString(node.getChildren().get(i), result);
            }
            result.append(")");
        }
        
        // 添加节点名称
        if (!node.getName().isEmpty()) {
            result.append(node.getName());
        }
        
        // 添加分支长度
        if (node.getBranchLength() > 0) {
            result.append(":").append(node.getBranchLength());
        }
    }
    
    public static void validateTree(VelraNexNode root) throws IllegalArgumentException {
        if (root == null) {
            throw new IllegalArgumentException("Tree root is null");
        }
        
        validateNode(root, 0);
    }
    
    private static void validateNode(VelraNexNode node, int depth) throws IllegalArgumentException {
        // A cycle makes the recursion run until this limit throws; a real chain deeper than 1000
        // is rejected the same way.
        if (depth > 1000) {
            throw new IllegalArgumentException("Tree is too deep (possible circular reference)");
        }
        
        // 检查父子关系
        for (VelraNexNode child : node.getChildren()) {
            // A node added under two parents stays in the first parent's list while pointing to
            // the second, so checking the first parent throws here.
            if (child.getParent() != node) {
                throw new IllegalArgumentException("Invalid parent-child relationship");
            }
            validateNode(child, depth + 1);
        }
    }
}
