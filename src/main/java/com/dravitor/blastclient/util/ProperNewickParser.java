/*
 * Builds a tree of nodes from Newick text by recursive descent over NewickLexer tokens, looking
 * one token ahead. Each call to parse makes a new instance that owns its own lexer. A subtree is
 * either '(' subtree {',' subtree} ')' [name] [':' number] or name [':' number], and a trailing
 * ';' is optional. Leaf names are lowercased, and an unnamed internal node is called "Internal
 * Node". Grammar errors are reported as IllegalArgumentException, and parse wraps them in a
 * RuntimeException.
 */
package com.dravitor.blastclient.util;

import com.dravitor.blastclient.model.PhylogeneticTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Proper recursive descent parser for Newick format phylogenetic trees.
 * Handles nested structures correctly.
 */
public class ProperNewickParser {
    
    /**
     * A null or blank string throws IllegalArgumentException before the try block, so it is not
     * wrapped. Every later failure is logged and rethrown as a RuntimeException that keeps the
     * original exception as its cause.
     */
    public static PhylogeneticTreeNode parse(String newickString) {
        if (newickString == null || newickString.trim().isEmpty()) {
            throw new IllegalArgumentException("Newick string cannot be null or empty");
        }
        
        try {
            System.out.println("[ProperNewickParser] Starting parse, length: " + newickString.length());
            
            ProperNewickParser parser = new ProperNewickParser(newickString);
            PhylogeneticTreeNode result = parser.parseTree();
            
            System.out.println("[ProperNewickParser] Parsing successful");
            return result;
            
        } catch (Exception e) {
            System.err.println("[ProperNewickParser] Parsing failed: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Failed to parse Newick string: " + e.getMessage(), e);
        }
    }
    
    /**
     * Clean up problematic Newick string
     */
    private static String cleanNewickString(String input) {
        String cleaned = input.trim();
        
        // Remove excessive whitespace
        cleaned = cleaned.replaceAll("\\s+", " ");
        
        // Remove trailing commas before closing parentheses
        cleaned = cleaned.replaceAll(",\\s*\\)", ")");
        
        // Remove problematic characters that might cause parsing issues
        cleaned = cleaned.replaceAll("([^\\w\\s\\(\\)\\:;,.\\-_])", "");
        
        // Ensure it ends with semicolon
        if (!cleaned.endsWith(";")) {
            cleaned += ";";
        }
        
        return cleaned;
    }
    
    /**
     * Create a basic tree structure with some example species
     */
    private static PhylogeneticTreeNode createFallbackTree() {
        PhylogeneticTreeNode root = new PhylogeneticTreeNode("Root", null, false);
        
        PhylogeneticTreeNode child1 = new PhylogeneticTreeNode("Species_A", 1.0, true);
        PhylogeneticTreeNode child2 = new PhylogeneticTreeNode("Species_B", 1.0, true);
        PhylogeneticTreeNode child3 = new PhylogeneticTreeNode("Species_C", 1.0, true);
        
        root.addChild(child1);
        root.addChild(child2);
        root.addChild(child3);
        
        return root;
    }
    
    /**
     * Lexer for this one input, owned by this instance.
     */
    private NewickLexer lexer;
    /**
     * Lookahead: the next token not yet consumed, which every parse method inspects before
     * deciding.
     */
    private NewickLexer.Token currentToken;
    
    private ProperNewickParser(String input) {
        this.lexer = new NewickLexer(input);
        // Primes the lookahead so parseTree can inspect it straight away.
        this.currentToken = lexer.nextToken();
    }
    
    /**
     * After the root, only an optional ';' and then EOF may follow. For example, "(a,b);x" throws
     * because of the trailing x.
     */
    private PhylogeneticTreeNode parseTree() {
        PhylogeneticTreeNode root = parseSubtree();
        
        // Expect optional semicolon at the end
        if (currentToken.type == NewickLexer.TokenType.SEMICOLON) {
            consumeToken(NewickLexer.TokenType.SEMICOLON);
        }
        
        if (currentToken.type != NewickLexer.TokenType.EOF) {
            throw new IllegalArgumentException("Unexpected token after tree end: " + currentToken);
        }
        
        return root;
    }
    
    /**
     * Chooses on a single token. Anything other than '(' is handed to parseLeafNode, which rejects
     * tokens that are not names.
     */
    private PhylogeneticTreeNode parseSubtree() {
        if (currentToken.type == NewickLexer.TokenType.LEFT_PAREN) {
            // Internal node with children
            return parseInternalNode();
        } else {
            // Leaf node
            return parseLeafNode();
        }
    }
    
    /**
     * Needs at least one child, so "()" fails when the leaf parser meets ')'. Children are
     * collected first because the node's name and length come only after ')'. For example,
     * "(a:1,b)x:0.5" gives node "x" with length 0.5 and children a (1.0) and b (no length).
     */
    private PhylogeneticTreeNode parseInternalNode() {
        consumeToken(NewickLexer.TokenType.LEFT_PAREN);
        
        List<PhylogeneticTreeNode> children = new ArrayList<>();
        
        // Parse first child
        PhylogeneticTreeNode firstChild = parseSubtree();
        children.add(firstChild);
        
        // Parse additional children separated by commas
        while (currentToken.type == NewickLexer.TokenType.COMMA) {
            consumeToken(NewickLexer.TokenType.COMMA);
            PhylogeneticTreeNode child = parseSubtree();
            children.add(child);
        }
        
        consumeToken(NewickLexer.TokenType.RIGHT_PAREN);
        
        // Parse optional name
        String name = null;
        if (currentToken.type == NewickLexer.TokenType.IDENTIFIER || 
            currentToken.type == NewickLexer.TokenType.QUOTED_STRING) {
            name = currentToken.value;
            // Consumes whatever type was just checked, so the call always succeeds.
            consumeToken(currentToken.type);
        }
        
        // Parse optional branch length
        Double branchLength = null;
        if (currentToken.type == NewickLexer.TokenType.COLON) {
            consumeToken(NewickLexer.TokenType.COLON);
            branchLength = parseBranchLength();
        }
        
        // Create the internal node
        PhylogeneticTreeNode node = new PhylogeneticTreeNode(
            name != null ? name : "Internal Node", 
            branchLength, 
            false
        );
        
        // Add children
        for (PhylogeneticTreeNode child : children) {
            node.addChild(child);
        }
        
        return node;
    }
    
    /**
     * Quoted names are lowercased too, using the default locale. For example, 'Homo Sapiens'
     * becomes "homo sapiens".
     */
    private PhylogeneticTreeNode parseLeafNode() {
        // Parse name
        if (currentToken.type != NewickLexer.TokenType.IDENTIFIER && 
            currentToken.type != NewickLexer.TokenType.QUOTED_STRING) {
            throw new IllegalArgumentException("Expected identifier or quoted string for leaf node, got: " + currentToken);
        }
        
        // Convert species names to lowercase
        String name = currentToken.value.toLowerCase();
        consumeToken(currentToken.type);

        // Parse optional branch length
        Double branchLength = null;
        if (currentToken.type == NewickLexer.TokenType.COLON) {
            consumeToken(NewickLexer.TokenType.COLON);
            branchLength = parseBranchLength();
        }

        return new PhylogeneticTreeNode(name, branchLength, true);
    }
    
    /**
     * Only a NUMBER token is accepted here. A token that starts with a sign, such as "-1", is
     * lexed as an identifier and so fails. "1.2.3" lexes as a NUMBER but is rejected by
     * parseDouble.
     */
    private Double parseBranchLength() {
        if (currentToken.type == NewickLexer.TokenType.NUMBER) {
            try {
                double value = Double.parseDouble(currentToken.value);
                consumeToken(NewickLexer.TokenType.NUMBER);
                return value;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid branch length: " + currentToken.value);
            }
        } else {
            throw new IllegalArgumentException("Expected number for branch length, got: " + currentToken);
        }
    }
    
    /**
     * Checks the lookahead against the expected type and then pulls the next token. The position
     * in the error message counts from the trimmed input.
     */
    private void consumeToken(NewickLexer.TokenType expectedType) {
        if (currentToken.type != expectedType) {
            throw new IllegalArgumentException(
                String.format("Expected token %s, got %s at position %d", 
                    expectedType, currentToken.type, currentToken.position));
        }
        currentToken = lexer.nextToken();
    }

    private static String formatSpeciesName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('_', ' ');
    }
}
