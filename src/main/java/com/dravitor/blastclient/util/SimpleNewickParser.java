package com.dravitor.blastclient.util;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Simple Newick phylogenetic tree parser.
 * 
 * This utility parses Newick format strings and converts them to
 * PhylogeneticTreeNode objects. It supports basic Newick format
 * including nodes, branch lengths, and tree structure.
 */
public class SimpleNewickParser {
    
    /**
     * Parse a Newick format string into a PhylogeneticTreeNode tree.
     * 
     * @param newickString The Newick format string to parse
     * @return The root PhylogeneticTreeNode of the parsed tree
     * @throws IllegalArgumentException if the Newick string is invalid
     */
    public static PhylogeneticTreeNode parse(String newickString) {
        if (newickString == null || newickString.trim().isEmpty()) {
            throw new IllegalArgumentException("Newick string cannot be null or empty");
        }
        
        String cleaned = newickString.trim();
        
        // Remove trailing semicolon if present
        if (cleaned.endsWith(";")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        
        if (cleaned.isEmpty()) {
            throw new IllegalArgumentException("Invalid Newick string: empty after cleaning");
        }
        
        // For very simple cases (single genus name without parentheses), handle directly
        if (!cleaned.contains("(") && !cleaned.contains(")")) {
            // Check if it's a simple name with branch length
            return parseSingleNode(cleaned);
        }
        
        // For complex trees with parentheses, use state machine
        return parseComplexTree(cleaned);
    }
    
    /**
     * Parse a single node (no parentheses).
     */
    private static PhylogeneticTreeNode parseSingleNode(String nodeString) {
        String[] parts = nodeString.split(":");
        String name = parts[0].trim();
        
        if (name.isEmpty()) {
            name = "Unnamed";
        }
        
        Double branchLength = null;
        if (parts.length > 1) {
            try {
                branchLength = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                // Ignore invalid branch length
            }
        }
        
        return new PhylogeneticTreeNode(name, branchLength, true);
    }
    
    /**
     * Parse a complex tree with parentheses using a state machine approach.
     */
    private static PhylogeneticTreeNode parseComplexTree(String cleaned) {
        final Stack<PhylogeneticTreeNode> nodeStack = new Stack<PhylogeneticTreeNode>();
        StringBuilder currentName = new StringBuilder();
        StringBuilder currentLength = new StringBuilder();
        // Children of the subtree just closed, waiting for its label and branch length
        List<PhylogeneticTreeNode> closedChildren = null;
        
        boolean inName = true;
        boolean inLength = false;
        
        for (int i = 0; i < cleaned.length(); i++) {
            final char c = cleaned.charAt(i);
            
            switch (c) {
                case '(':
                    // Start of new subtree
                    if (currentName.length() > 0) {
                        // Create current leaf node
                        createNode(nodeStack, currentName.toString(), currentLength.toString(), null);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                    }
                    // Push marker for new subtree
                    nodeStack.push(null);
                    inName = true;
                    inLength = false;
                    break;
                    
                case ')':
                    // End of subtree - flush the pending node
                    if (currentName.length() > 0 || closedChildren != null) {
                        createNode(nodeStack, currentName.toString(), currentLength.toString(), closedChildren);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                    }
                    // Take the subtree's nodes down to its marker as the children of a new node
                    closedChildren = new ArrayList<PhylogeneticTreeNode>();
                    while (!nodeStack.isEmpty() && nodeStack.peek() != null) {
                        closedChildren.add(0, nodeStack.pop());
                    }
                    if (!nodeStack.isEmpty()) {
                        nodeStack.pop();
                    }
                    inName = true;
                    inLength = false;
                    break;
                    
                case ',':
                    // Separator between siblings
                    if (currentName.length() > 0 || currentLength.length() > 0 || closedChildren != null) {
                        createNode(nodeStack, currentName.toString(), currentLength.toString(), closedChildren);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                        closedChildren = null;
                    }
                    inName = true;
                    inLength = false;
                    break;
                    
                case ':':
                    // Start of branch length
                    inName = false;
                    inLength = true;
                    break;
                    
                default:
                    if (inLength) {
                        currentLength.append(c);
                    } else if (inName && !Character.isWhitespace(c)) {
                        currentName.append(c);
                    }
                    break;
            }
        }
        
        // Handle final node
        if (currentName.length() > 0 || currentLength.length() > 0 || closedChildren != null) {
            createNode(nodeStack, currentName.toString(), currentLength.toString(), closedChildren);
        }
        
        // Build tree structure
        return buildTreeFromNodes(nodeStack);
    }
    
    private static void createNode(Stack<PhylogeneticTreeNode> nodeStack, String nameStr, String lengthStr, List<PhylogeneticTreeNode> children) {
        String name = nameStr.trim();
        if (name.isEmpty()) {
            name = "Unnamed";
        }
        
        Double branchLength = null;
        if (lengthStr != null && !lengthStr.trim().isEmpty()) {
            try {
                branchLength = Double.parseDouble(lengthStr.trim());
            } catch (NumberFormatException e) {
                // Ignore invalid branch length
            }
        }
        
        PhylogeneticTreeNode node = new PhylogeneticTreeNode(name, branchLength, children == null);
        if (children != null) {
            for (PhylogeneticTreeNode child : children) {
                node.addChild(child);
            }
        }
        nodeStack.push(node);
    }
    
    private static PhylogeneticTreeNode buildTreeFromNodes(Stack<PhylogeneticTreeNode> nodeStack) {
        if (nodeStack.isEmpty()) {
            throw new IllegalArgumentException("No nodes could be parsed from Newick string");
        }
        
        // Return the last parsed node as the root
        List<PhylogeneticTreeNode> nodes = new ArrayList<PhylogeneticTreeNode>(nodeStack);
        PhylogeneticTreeNode root = nodes.get(nodes.size() - 1);
        
        markAllNodesAsLeaf(root);
        
        return root;
    }
    
    /**
     * Mark the given node as a leaf when it has no children.
     */
    private static void markAllNodesAsLeaf(PhylogeneticTreeNode node) {
        if (node == null) return;
        
        node.setLeaf(node.getChildCount() == 0);
    }
    
    /**
     * Validate that a string is a valid Newick format.
     * 
     * @param newickString The string to validate
     * @return true if the string appears to be valid Newick format
     */
    public static boolean isValidNewick(String newickString) {
        if (newickString == null || newickString.trim().isEmpty()) {
            return false;
        }
        
        String cleaned = newickString.trim();
        
        // Basic validation - must end with semicolon
        if (!cleaned.endsWith(";")) {
            return false;
        }
        
        // Check for balanced parentheses
        int balance = 0;
        for (char c : cleaned.toCharArray()) {
            if (c == '(') {
                balance++;
            } else if (c == ')') {
                balance--;
            }
            
            // Early termination if too many closing parentheses
            if (balance < 0) {
                return false;
            }
        }
        
        return balance == 0;
    }
    
    /**
     * Extract species names from a Newick string.
     * This is a convenience method for getting just the leaf node names.
     * 
     * @param newickString The Newick format string
     * @return List of species names (leaf node names)
     */
    public static List<String> extractSpeciesNames(String newickString) {
        List<String> species = new ArrayList<String>();
        
        if (!isValidNewick(newickString)) {
            return species;
        }
        
        try {
            PhylogeneticTreeNode root = parse(newickString);
            extractLeafNames(root, species);
        } catch (IllegalArgumentException e) {
            // Return empty list on parse error
        }
        
        return species;
    }
    
    /**
     * Recursively extract leaf node names.
     */
    private static void extractLeafNames(PhylogeneticTreeNode node, List<String> names) {
        if (node == null) {
            return;
        }
        
        if (node.isLeaf()) {
            names.add(node.getName());
        } else {
            for (PhylogeneticTreeNode child : node.getChildren()) {
                extractLeafNames(child, names);
            }
        }
    }
}
