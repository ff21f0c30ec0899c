/*
 * Splits trimmed Newick text into tokens one at a time, with a single cursor that each call moves
 * forward. nextToken skips whitespace, then picks a reader from the current character: punctuation
 * gives a one-character token, a quote starts a quoted name, a digit starts a number, and anything
 * else becomes an identifier. peekToken looks ahead by saving and restoring the cursor. Callers
 * keep calling nextToken until EOF comes back.
 */
package com.dravitor.blastclient.util;

/**
 * Lexical analyzer for Newick format phylogenetic trees.
 * Tokenizes Newick strings into meaningful tokens for parsing.
 */
public class NewickLexer {
    
    public enum TokenType {
        LEFT_PAREN,     // (
        RIGHT_PAREN,    // )
        COMMA,          // ,
        COLON,          // :
        SEMICOLON,      // ;
        IDENTIFIER,     // Node names
        QUOTED_STRING,  // 'Quoted names'
        NUMBER,         // Branch length numbers
        EOF             // End of input
    }
    
    /**
     * Immutable token; position is the index of its first character in the trimmed input, which
     * for a quoted name is the opening quote.
     */
    public static class Token {
        public final TokenType type;
        public final String value;
        public final int position;
        
        public Token(TokenType type, String value, int position) {
            this.type = type;
            this.value = value;
            this.position = position;
        }
        
        @Override
        public String toString() {
            return String.format("Token(%s, '%s', %d)", type, value, position);
        }
    }
    
    private final String input;
    /**
     * Cursor into input. It only moves forward except when peekToken restores it or readNumber
     * rewinds it.
     */
    private int position;
    private final int length;
    
    public NewickLexer(String input) {
        // Null becomes an empty string, so the first call already returns EOF. Because of the
        // trim, token positions count from the first non-blank character of the caller's string.
        this.input = input != null ? input.trim() : "";
        this.position = 0;
        this.length = this.input.length();
    }
    
    public Token nextToken() {
        skipWhitespace();
        
        // The cursor is not moved here, so every call after the end keeps returning EOF.
        if (position >= length) {
            return new Token(TokenType.EOF, "", position);
        }
        
        char current = input.charAt(position);
        
        switch (current) {
            case '(':
                position++;
                // The cursor is already past the character, so position - 1 is the character's own
                // index.
                return new Token(TokenType.LEFT_PAREN, "(", position - 1);
                
            case ')':
                position++;
                return new Token(TokenType.RIGHT_PAREN, ")", position - 1);
                
            case ',':
                position++;
                return new Token(TokenType.COMMA, ",", position - 1);
                
            case ':':
                position++;
                return new Token(TokenType.COLON, ":", position - 1);
                
            case ';':
                position++;
                return new Token(TokenType.SEMICOLON, ";", position - 1);
                
            case '\'':
            case '"':
                // The cursor is still on the quote, and readQuotedString skips it itself.
                return readQuotedString(current);
                
            default:
                if (Character.isDigit(current)) {
                    return readNumber();
                } else if (current == '.') {
                    // Check if it's a decimal number or identifier
                    if (position + 1 < length && Character.isDigit(input.charAt(position + 1))) {
                        return readNumber();
                    } else {
                        return readIdentifier();
                    }
                } else {
                    return readIdentifier();
                }
        }
    }
    
    /**
     * Collects characters up to the matching quote and leaves the quotes out of the value. A
     * doubled quote stands for one literal quote, so 'it''s' gives it's. If the closing quote is
     * missing, the rest of the input becomes the value and no error is raised.
     */
    private Token readQuotedString(char quoteChar) {
        int start = position;
        StringBuilder sb = new StringBuilder();
        
        position++; // Skip opening quote
        
        while (position < length) {
            char current = input.charAt(position);
            
            if (current == quoteChar) {
                // Check for escaped quote
                if (position + 1 < length && input.charAt(position + 1) == quoteChar) {
                    sb.append(quoteChar);
                    position += 2;
                } else {
                    position++; // Skip closing quote
                    break;
                }
            } else {
                sb.append(current);
                position++;
            }
        }
        
        return new Token(TokenType.QUOTED_STRING, sb.toString(), start);
    }
    
    /**
     * Reads digits and any dots that come after the first digit. "0.25" gives NUMBER "0.25", and
     * "12abc" gives NUMBER "12" followed by IDENTIFIER "abc".
     */
    private Token readNumber() {
        int start = position;
        StringBuilder sb = new StringBuilder();
        boolean hasDigit = false;
        
        while (position < length) {
            char current = input.charAt(position);
            
            if (Character.isDigit(current)) {
                sb.append(current);
                position++;
                hasDigit = true;
            } else if (current == '.' && hasDigit) {
                sb.append(current);
                position++;
            } else {
                break;
            }
        }
        
        if (hasDigit) {
            return new Token(TokenType.NUMBER, sb.toString(), start);
        } else {
            // It was just a dot, treat as identifier
            position = start;
            return readIdentifier();
        }
    }
    
    /**
     * Takes letters, digits, '_', '-' and '.', so "Homo_sapiens.1" is a single token.
     */
    private Token readIdentifier() {
        int start = position;
        StringBuilder sb = new StringBuilder();
        
        while (position < length) {
            char current = input.charAt(position);
            
            if (Character.isLetterOrDigit(current) || current == '_' || current == '-' || current == '.') {
                sb.append(current);
                position++;
            } else {
                break;
            }
        }
        
        // Any other character becomes a one-character identifier so the position always advances.
        if (position == start && position < length) {
            sb.append(input.charAt(position));
            position++;
        }
        
        return new Token(TokenType.IDENTIFIER, sb.toString(), start);
    }
    
    private void skipWhitespace() {
        while (position < length && Character.isWhitespace(input.charAt(position))) {
            position++;
        }
    }
    
    /**
     * Returns what nextToken would return without using it up. Since the lexer's only state is the
     * cursor, restoring it undoes the whitespace skip as well.
     */
    public Token peekToken() {
        int savedPosition = position;
        Token token = nextToken();
        position = savedPosition;
        return token;
    }
    
    /**
     * Skipping whitespace here moves the cursor, but nextToken would skip the same characters
     * anyway.
     */
    public boolean hasMoreTokens() {
        skipWhitespace();
        return position < length;
    }
}
