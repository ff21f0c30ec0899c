package com.bw.jtools.svg.css;

/**
 * The type of a lexer symbol.
 */
public enum LexerSymbolType {
  /**
   * A non-separator character sequence. 
   */
  IDENTIFIER,
  /**
   * A separator character. 
   */
  SEPARATOR,
  /**
   * End of file.
   */
  EOF
}
