/*
 * Plain data for one selector, optionally chained to another through a combinator.
 */
package com.bw.jtools.svg.css;

/**
 * Describe a selector
 */
public class Selector {

  public SelectorType type_ = SelectorType.TAG;
  public String id_;
  public Selector combinate_;
  public CombinatorType combinateType_;
}
