package com.dravitor.blastclient.util;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Robust Newick parser that can handle problematic input and recover gracefully.
 * This parser will attempt to extract as much information as possible even from malformed data.
 */
public class RobustNewickParser {
    
    /**
     * Parse Newick string with maximum robustness.
     * Will attempt multiple parsing strategies and always return something usable.
     */
    public static PhylogeneticTreeNode parse(String newickString) {
        // Every path returns a tree instead of throwing. Null or blank input gets the fixed
        // three-species tree.
        if (newickString == null || newickString.trim().isEmpty()) {
            System.out.println("Empty or null Newick string provided");
            return createFallbackTree();
        }
        
        // Strategies run in order: moderate cleaning, then aggressive cleaning, each parsed by
        // ProperNewickParser, then a flat tree of extracted names. Only ProperNewickParser results
        // are simplified and have lowercased leaf names; the flat tree keeps the original case.
        try {
            // First try with moderate cleaning
            String cleanedString = cleanNewickString(newickString);
            System.out.println("Cleaned Newick string length: " + cleanedString.length());
            
            // Try the proper parser first
            PhylogeneticTreeNode root = ProperNewickParser.parse(cleanedString);
            return simplifyNode(root);
            
        } catch (Exception e) {
            System.out.println("Primary parsing failed, attempting recovery: " + e.getMessage());
            
            try {
                // Try with more aggressive cleaning
                String aggressivelyCleaned = aggressiveClean(newickString);
                PhylogeneticTreeNode root = ProperNewickParser.parse(aggressivelyCleaned);
                return simplifyNode(root);
                
            } catch (Exception e2) {
                System.err.println("All parsing attempts failed: " + e2.getMessage());
                System.err.println("Attempting to create tree from species list as fallback");
                
                // Last resort: create a basic tree from any species-like names we can find
                return createTreeFromSpeciesList(newickString);
            }
        }
    }

    /**
     * Simplifies the tree by removing nodes with only one child and a generic name (empty, "Internal Node" or "Clade").
     * It adds the branch length of the removed node to its single child.
     */
    private static PhylogeneticTreeNode simplifyNode(PhylogeneticTreeNode node) {
        // Children are simplified before this node is checked, so a chain of generic single-child
        // nodes collapses to its first non-generic descendant. The leaf test uses the stored flag,
        // not the child count.
        if (node.isLeaf()) {
            return node;
        }

        // Recursively simplify children first (Post-order traversal)
        // We must iterate over a copy because we are modifying the list
        java.util.List<PhylogeneticTreeNode> simplifiedChildren = new java.util.ArrayList<>();
        for (PhylogeneticTreeNode child : node.getChildren()) {
            simplifiedChildren.add(simplifyNode(child));
        }
        
        // Replace children with simplified ones
        node.removeAllChildren();
        for (PhylogeneticTreeNode child : simplifiedChildren) {
            node.add(child);
        }

        // Check if we should remove this node (collapse it)
        // Condition: 1 child AND (no name OR name is "Internal Node" OR name is "Clade")
        String name = node.getName();
        boolean isGenericName = (name == null || name.trim().isEmpty() || 
                                 name.equals("Internal Node") || name.equals("Clade"));

        // Nodes with a specific name are kept, and so are generic nodes with two or more children.
        // The root itself may be replaced by its child.
        if (node.getChildCount() == 1 && isGenericName) {
            PhylogeneticTreeNode singleChild = node.getChildAt(0);
            
            // Accumulate branch lengths
            Double nodeLen = node.getBranchLength();
            Double childLen = singleChild.getBranchLength();
            
            // Lengths add along the chain: 0.2 above 0.3 gives the child 0.5, and a missing length
            // counts as 0. If both are null, the child keeps null.
            if (nodeLen != null || childLen != null) {
                double newLen = (nodeLen != null ? nodeLen : 0.0) + (childLen != null ? childLen : 0.0);
                singleChild.setBranchLength(newLen);
            }
            
            // Return the child, effectively removing 'node' from the hierarchy
            // The parent of 'node' will see 'singleChild'
            return singleChild;
        }

        return node;
    }
    
    /**
     * Clean up problematic Newick string with moderate cleaning
     */
    private static String cleanNewickString(String input) {
        // Parentheses are balanced before trailing commas are removed, so "(a,b," becomes "(a,b,)"
        // and then "(a,b)". No semicolon is appended because ProperNewickParser treats it as
        // optional.
        String cleaned = input.trim();
        
        // Remove excessive whitespace
        cleaned = cleaned.replaceAll("\\s+", " ");
        
        // Fix common issues
        cleaned = cleaned.replaceAll("([^\\w\\s\\(\\)\\[\\]\\{\\}:;,.\\-_'])", ""); // Remove problematic chars
        
        // Fix unmatched parentheses
        cleaned = fixUnmatchedParentheses(cleaned);
        
        // Remove trailing commas before closing parentheses
        cleaned = fixTrailingCommas(cleaned);
        
        // Fix missing colons
        cleaned = fixMissingColons(cleaned);
        
        return cleaned;
    }
    
    /**
     * Aggressively clean the Newick string for maximum parsing success
     */
    private static String aggressiveClean(String input) {
        // Quotes, brackets and braces are stripped too, so quoted names lose their quotes and
        // 'it''s' becomes its. Text before the first '(' is then dropped.
        String cleaned = input.trim();
        
        // Very aggressive character filtering
        cleaned = cleaned.replaceAll("[^\\w\\s\\(\\)\\:;,.\\-_]", "");
        
        // Fix structural issues
        cleaned = fixStructureIssues(cleaned);
        
        // Ensure it ends with semicolon
        if (!cleaned.endsWith(";")) {
            cleaned += ";";
        }
        
        return cleaned;
    }
    
    /**
     * Fix unmatched parentheses by adding or removing them as needed
     */
    private static String fixUnmatchedParentheses(String input) {
        // Drops any ')' without an open partner and appends the missing ')' at the very end.
        // "a)(b" becomes "a(b)", and "((a,b)" becomes "((a,b))".
        int openCount = 0;
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            if (c == '(') {
                openCount++;
                result.append(c);
            } else if (c == ')') {
                if (openCount > 0) {
                    openCount--;
                    result.append(c);
                }
                // Skip extra closing parentheses
            } else {
                result.append(c);
            }
        }
        
        // Add missing closing parentheses
        for (int i = 0; i < openCount; i++) {
            result.append(')');
        }
        
        return result.toString();
    }
    
    /**
     * Remove trailing commas before closing parentheses
     */
    private static String fixTrailingCommas(String input) {
        // A comma followed only by whitespace before ')' is removed, so "(a, )" becomes "(a)".
        return input.replaceAll(",\\s*\\)", ")");
    }
    
    /**
     * Fix missing colons in branch lengths
     */
    private static String fixMissingColons(String input) {
        // Insert a colon between digits followed by a decimal number
        return input.replaceAll("(\\d+)\\s+(\\d+\\.\\d+)", "$1:$2");
    }
    
    /**
     * Fix other structural issues
     */
    private static String fixStructureIssues(String input) {
        // Remove any text before the first '('
        if (input.contains("(") && !input.startsWith("(")) {
            // Only applies when a '(' exists; input without parentheses is passed on unchanged.
            int firstParen = input.indexOf('(');
            input = input.substring(firstParen);
        }
        
        // Balance parentheses
        input = fixUnmatchedParentheses(input);
        
        // Ensure proper ending
        if (!input.endsWith(";")) {
            input += ";";
        }
        
        return input;
    }
    
    /**
     * Last resort: create a tree from any species names we can identify in the string
     */
    private static PhylogeneticTreeNode createTreeFromSpeciesList(String newickString) {
        System.out.println("Creating tree from species list...");
        
        PhylogeneticTreeNode root = new PhylogeneticTreeNode("Phylogenetic Tree", null, false);

        // Each extracted name becomes a direct child of one root with branch length 1.0. No
        // nesting is recovered.
        List<String> speciesList = extractSpeciesNames(newickString);
        
        // With no usable name, the fixed three-species tree is returned instead of an empty root.
        if (speciesList.isEmpty()) {
            System.out.println("No species found, creating minimal fallback tree");
            return createFallbackTree();
        }
        
        // Create a simple flat tree with all species as leaves
        for (String species : speciesList) {
            PhylogeneticTreeNode speciesNode = new PhylogeneticTreeNode(species, 1.0, true);
            root.addChild(speciesNode);
        }
        
        System.out.println("Created tree with " + speciesList.size() + " species from list");
        return root;
    }
    
    /**
     * Extract species names from the string using simple heuristics
     */
    private static List<String> extractSpeciesNames(String newickString) {
        // A name ends at ',', ':', ')' or ';' and is kept only if it starts with a letter, so bare
        // numbers are dropped. Other characters outside letters, digits, '_', '.' and '-' are
        // skipped without ending the name. Text after the last delimiter is discarded.
        List<String> species = new ArrayList<>();
        
        StringBuilder current = new StringBuilder();
        
        for (int i = 0; i < newickString.length(); i++) {
            char c = newickString.charAt(i);
            
            if (c == ',' || c == ':' || c == ')' || c == ';') {
                // End of a species name
                String name = current.toString().trim();
                if (!name.isEmpty() && Character.isLetter(name.charAt(0))) {
                    species.add(name);
                }
                current.setLength(0);
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-') {
                current.append(c);
            }
        }

        return species;
    }
    
    /**
     * Create a basic tree structure with example species
     */
    private static PhylogeneticTreeNode createFallbackTree() {
        PhylogeneticTreeNode root = new PhylogeneticTreeNode("Root", null, false);
        
        PhylogeneticTreeNode child1 = new PhylogeneticTreeNode("Species_A", 1.0, true);
        PhylogeneticTreeNode child2 = new PhylogeneticTreeNode("Species_B", 1.0, true);
        PhylogeneticTreeNode child3 = new PhylogeneticTreeNode("Species_C", 1.0, true);
        
        root.addChild(child1);
        root.addChild(child2);
        root.addChild(child3);
        
        System.out.println("Created fallback phylogenetic tree with 3 species");
        return root;
    }
    
    /**
     * Validate if a string looks like it could be a Newick tree
     */
    public static boolean isValidNewick(String input) {
        // Looser than NewickParser.isValidNewick: no semicolon is needed, but both '(' and ')'
        // must appear, so "a;" is false.
        if (input == null || input.trim().isEmpty()) {
            return false;
        }
        
        String trimmed = input.trim();
        
        // Must contain parentheses for tree structure
        if (!trimmed.contains("(") || !trimmed.contains(")")) {
            return false;
        }
        
        // Check that parentheses are balanced
        int balance = 0;
        for (char c : trimmed.toCharArray()) {
            if (c == '(') balance++;
            else if (c == ')') balance--;
            
            if (balance < 0) {
                return false; // Too many closing parentheses
            }
        }
        
        return balance == 0; // Should be balanced
    }
    
    /**
     * Extract basic information about a potential Newick tree
     */
    public static TreeInfo extractBasicInfo(String newickString) {
        // Blank input reports 0 species. Any other input reports at least 1 because countLeafNodes
        // floors the count at 1.
        if (newickString == null || newickString.trim().isEmpty()) {
            return new TreeInfo(0, false, "Empty input");
        }
        
        try {
            int speciesCount = countLeafNodes(newickString);
            boolean isValid = isValidNewick(newickString);
            String status = isValid ? "Valid" : "Invalid format";
            
            return new TreeInfo(speciesCount, isValid, status);
        } catch (Exception e) {
            return new TreeInfo(0, false, "Error: " + e.getMessage());
        }
    }
    
    /**
     * Count approximate number of leaf nodes in the string
     */
    private static int countLeafNodes(String newickString) {
        // An identifier counts when it is ended by ',', ':', ')' or ';'. A branch length after
        // ':' is not an identifier. For example, "(a,b);" counts 2.
        int count = 0;
        boolean inIdentifier = false;
        boolean inBranchLength = false;
        
        for (int i = 0; i < newickString.length(); i++) {
            char c = newickString.charAt(i);
            
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                if (!inIdentifier && !inBranchLength) {
                    inIdentifier = true;
                }
            } else if (c == '(') {
                inIdentifier = false;
            } else if (c == ',' || c == ':' || c == ')' || c == ';') {
                if (inIdentifier) {
                    // Count the identifier that just ended
                    count++;
                    inIdentifier = false;
                }
                inBranchLength = c == ':';
            }
        }
        
        return Math.max(1, count); // At least 1, even if parsing got it wrong
    }
    
    /**
     * Simple container for basic tree information
     */
    public static class TreeInfo {
        /**
         * Immutable result of extractBasicInfo. speciesCount is the heuristic count, not the size
         * of a parsed tree.
         */
        public final int speciesCount;
        public final boolean isValid;
        public final String status;
        
        public TreeInfo(int speciesCount, boolean isValid, String status) {
            this.speciesCount = speciesCount;
            this.isValid = isValid;
            this.status = status;
        }
        
        @Override
        public String toString() {
            return String.format("TreeInfo{species=%d, valid=%s, status='%s'}", 
                speciesCount, isValid, status);
        }
    }
}
