/*
 * Boolean operators whose lowercase text is used to join condition expressions. get defaults blank
 * input to AND.
 */
package com.cyderex.data.model.query;

import com.cyderex.commons.base.Strings2;

/**
 * Values of the <code>concat-operator</code> attribute.
 */
public enum BooleanOperator {
  /** And */
  AND("and"),
  /** Or */
  OR("or");

  public final String operator;

  private BooleanOperator(String operator) {
    this.operator = operator;
  }

  public static BooleanOperator get(String value) {
    if (Strings2.isBlank(value)) {
      return AND;
    }
    // Matching ignores case, so "Or" gives OR, and other words throw.
    return valueOf(value.toUpperCase());    
  }
}
