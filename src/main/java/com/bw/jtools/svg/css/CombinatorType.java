package com.bw.jtools.svg.css;

/**
 * The type of a combinator.
 */
public enum CombinatorType {
	/**
	 * (E F)   An F element descendant of an E element 
	 */
	DESCENDANT,
	/**
	 * (E > F) An F element child of an E element 
	 */
	CHILD,
	/**
	 * (E ~ F)	an F element preceded by an E element 
	 */
	SIBLING,
	/**
	 * (E + F)	an F element immediately preceded by an E element 
	 */
	ADJACENT_SIBLING,
	/**
	 * (E || F) a column of cells represented by the F element 
	 */
	COLUMN_SIBLING
}
