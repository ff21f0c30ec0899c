package com.bw.jtools.svg.css;

/**
 * The different type of selector;
 */
public enum SelectorType {
	/**
	 * TAG is the default for Selector.type_.
	 */
	CLASS,
	ID,
	TAG
}
