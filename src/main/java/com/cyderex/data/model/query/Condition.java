/*
 * Shared condition contract: id, name, nested selector, required flag, concat separator and
 * aggregate flag.
 */
package com.cyderex.data.model.query;

/**
 * Model of the <code>condition</code> element.
 */
public interface Condition {
  String getId();
  String getName();
  Selector getSelector();
  boolean isRequired();
  String getConcatSeparator();
  boolean isAggregateCondition();
}
