/*
 * Attribute-condition contract adding attributes, predicate, case handling, boolean operator,
 * value and an encryption flag to Condition.
 */
package com.cyderex.data.model.query;

import java.util.List;

/**
 * Model of the <code>attribute-condition</code> element.
 */
public interface AttributeCondition extends Condition {
  List<String> getAttributes();

  Predicate getPredicate();

  boolean isIgnoreCase();

  BooleanOperator getBooleanOperator();

  Object getValue();

  boolean isAutoEncrypt();
  
  @Override
  boolean isAggregateCondition();
}
