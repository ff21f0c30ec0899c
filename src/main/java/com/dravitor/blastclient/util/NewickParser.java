package com.dravitor.blastclient.util;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Parser for Newick format phylogenetic trees.
 * Converts Newick strings into PhylogeneticTreeNode objects.
 */
public class NewickParser {

    private static final Pattern NODE_PATTERN = Pattern.compile("([^:;,\\s\\(\\)]+)(?::([^:,;]+))?");
    
    /**
     * Scans character by character without the lexer. Quote characters are kept as plain name
     * characters, and a trailing semicolon is optional.
     */
    public static PhylogeneticTreeNode parse(String newickString) {
        if (newickString == null || newickString.trim().isEmpty()) {
            throw new IllegalArgumentException("Newick string cannot be null or empty");
        }
        
        // Remove trailing semicolon and whitespace
        String cleanNewick = newickString.trim();
        // Only one trailing semicolon is removed; a string of just ";" is then rejected as empty.
        if (cleanNewick.endsWith(";")) {
            cleanNewick = cleanNewick.substring(0, cleanNewick.length() - 1).trim();
        }
        
        if (cleanNewick.isEmpty()) {
            throw new IllegalArgumentException("Invalid Newick string: empty after cleaning");
        }
        
        // Single-pass scan that keeps internal nodes on a stack
        Stack<PhylogeneticTreeNode> nodeStack = new Stack<>();
        StringBuilder currentName = new StringBuilder();
        StringBuilder currentLength = new StringBuilder();
        boolean inName = true;
        boolean inLength = false;
        int parenthesesLevel = 0;
        
        for (int i = 0; i < cleanNewick.length(); i++) {
            char c = cleanNewick.charAt(i);
            
            // '(' creates an internal node, labelled from the text after its matching ')', and
            // pushes it on the stack as parent for later nodes; ')' pops it. Names ended by ',',
            // ')' or by the end of input become children that are not pushed.
            switch (c) {
                case '(':
                    // Starting a new subtree
                    if (currentName.length() > 0) {
                        // If we have a name before this paren, finish the current node
                        createAndAddNode(nodeStack, currentName.toString(), currentLength.toString(), false);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                    }
                    String label = labelAfterClose(cleanNewick, i);
                    int colon = label.indexOf(':');
                    createAndAddNode(nodeStack, colon < 0 ? label : label.substring(0, colon),
                            colon < 0 ? "" : label.substring(colon + 1), false);
                    parenthesesLevel++;
                    inName = true;
                    inLength = false;
                    break;
                    
                case ')':
                    // Ending current subtree
                    if (currentName.length() > 0) {
                        createAndAddNode(nodeStack, currentName.toString(), currentLength.toString(), true);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                    }
                    if (nodeStack.size() > 1) {
                        nodeStack.pop();
                    }
                    i = labelEnd(cleanNewick, i + 1) - 1;
                    parenthesesLevel--;
                    inName = true;
                    inLength = false;
                    break;
                    
                case ',':
                    // Finish current node and start new one
                    if (currentName.length() > 0 || currentLength.length() > 0) {
                        createAndAddNode(nodeStack, currentName.toString(), currentLength.toString(), true);
                        currentName.setLength(0);
                        currentLength.setLength(0);
                    }
                    inName = true;
                    inLength = false;
                    break;
                    
                // After a colon every character, whitespace included, goes to the length until the
                // next delimiter; the text is trimmed and parsed later.
                case ':':
                    // Start reading branch length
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
        
        // Handle any remaining node
        if (currentName.length() > 0 || currentLength.length() > 0) {
            createAndAddNode(nodeStack, currentName.toString(), currentLength.toString(), true);
        }
        
        if (nodeStack.isEmpty()) {
            throw new IllegalArgumentException("No nodes could be parsed from Newick string");
        }
        
        // The outermost node stays on the stack, and that node is returned as the root.
        PhylogeneticTreeNode root = nodeStack.pop();
        
        // Clean up leaf node detection
        markLeafNodes(root);
        
        return root;
    }
    
    /**
     * Empty names become "Unnamed" and an unparseable length becomes null instead of an error.
     * isLeaf only decides whether the node is pushed; markLeafNodes sets the final leaf flags.
     */
    private static void createAndAddNode(Stack<PhylogeneticTreeNode> nodeStack, String name, String lengthStr, boolean isLeaf) {
        String cleanName = name.trim();
        if (cleanName.isEmpty()) {
            cleanName = "Unnamed";
        }
        
        Double branchLength = null;
        if (lengthStr != null && !lengthStr.trim().isEmpty()) {
            try {
                branchLength = Double.parseDouble(lengthStr.trim());
            } catch (NumberFormatException e) {
                // Ignore invalid branch lengths
            }
        }
        
        PhylogeneticTreeNode node = new PhylogeneticTreeNode(cleanName, branchLength, isLeaf);
        
        if (!nodeStack.isEmpty()) {
            // Add as child to the top of stack
            PhylogeneticTreeNode parent = nodeStack.peek();
            parent.addChild(node);
        }
        
        // Only keep internal nodes on the stack for building the tree structure
        if (!isLeaf) {
            nodeStack.push(node);
        }
    }
    
    private static String labelAfterClose(String s, int open) {
        int depth = 0;
        int j = open;
        for (; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
        }
        int start = Math.min(j + 1, s.length());
        return s.substring(start, labelEnd(s, start));
    }

    private static int labelEnd(String s, int start) {
        int j = start;
        while (j < s.length() && ",()".indexOf(s.charAt(j)) < 0) {
            j++;
        }
        return j;
    }

    /**
     * Resets every flag from the actual child count, overriding the value given at construction.
     */
    private static void markLeafNodes(PhylogeneticTreeNode node) {
        if (node == null) {
            return;
        }
        
        List<PhylogeneticTreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            node.setLeaf(true);
        } else {
            node.setLeaf(false);
            for (PhylogeneticTreeNode child : children) {
                markLeafNodes(child);
            }
        }
    }
    
    /**
     * Validate if a string is a valid Newick format tree.
     */
    public static boolean isValidNewick(String newickString) {
        // Requires the trailing semicolon and a parenthesis balance that never goes negative and
        // ends at zero. "(a,b)" without ";" is false, and ")(" fails at its first character.
        if (newickString == null || newickString.trim().isEmpty()) {
            return false;
        }
        
        String cleaned = newickString.trim();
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
            if (balance < 0) {
                return false;
            }
        }
        
        return balance == 0;
    }
    
    /**
     * Extract species names from a Newick string for validation.
     */
    public static List<String> extractSpeciesNames(String newickString) {
        List<String> species = new ArrayList<>();
        
        // parse runs before any name is collected, so a parse failure leaves the list empty.
        if (!isValidNewick(newickString)) {
            return species;
        }
        
        try {
            PhylogeneticTreeNode root = parse(newickString);
            extractLeafNames(root, species);
        } catch (IllegalArgumentException e) {
            // If parsing fails, return what was collected so far
        }
        
        return species;
    }
    
    private static void extractLeafNames(PhylogeneticTreeNode node, List<String> names) {
        if (node == null) {
            return;
        }
        
        // Names are collected left to right; duplicates are kept.
        if (node.isLeaf()) {
            names.add(node.getName());
        } else {
            List<PhylogeneticTreeNode> children = node.getChildren();
            for (PhylogeneticTreeNode child : children) {
                extractLeafNames(child, names);
            }
        }
    }
}
