/*
 * Implied operator types, keyed by their uppercase text in a table filled once at class load.
 */
package com.cyderex.data.model.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the implied operator <code>type</code> attribute.
 */
public enum ImpliedOperator {
  /** IF_NULL_TRUE */
  IF_NULL_TRUE("IFNULLTRUE"),
  /** IF_NULL_FALSE */
  IF_NULL_FALSE("IFNULLFALSE");

  private static final Map<String, ImpliedOperator> IMPLIED_OPERATORS = new HashMap<String, ImpliedOperator>();

  static {
    for (final ImpliedOperator io : values()) {
      IMPLIED_OPERATORS.put(io.operator, io);
    }
  }
  
  public final String operator;

  private ImpliedOperator(String operator) {
    this.operator = operator;
  }

  public static ImpliedOperator get(String value) {
    // The lookup is exact and case-sensitive, and it returns null instead of throwing for blank,
    // unknown or lowercase input.
    return IMPLIED_OPERATORS.get(value);
  }
}
