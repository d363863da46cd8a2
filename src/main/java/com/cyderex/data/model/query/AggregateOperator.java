/*
 * Aggregate operators that convert between lowerCamel text and constant names and render
 * themselves as function calls.
 */
package com.cyderex.data.model.query;

import com.google.common.base.CaseFormat;
import com.cyderex.commons.base.Strings2;

/**
 * Operators of the <code>aggregate-sort-attribute</code> element.
 */
public enum AggregateOperator {
  /** Count */
  COUNT,
  /** Count (DISTINCT) */
  COUNT_DISTINCT,
  /** Sum */
  SUM,
  /** Average */
  AVG,
  /** Max */
  MAX,
  /** Min */
  MIN;
  
  /**
   * For COUNT_DISTINCT and "x", returns "countDistinct(x)".
   */
  public String of(String idExpr) {
    return getValue() + '(' + idExpr + ')'; 
  }
  
  public String getValue() {
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
  }
  
  /**
   * Blank input yields null rather than a default constant, and unknown names throw from valueOf.
   */
  public static AggregateOperator get(String value) {
    if (Strings2.isBlank(value)) {
      return null;
    }
    
    return valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value));
  }
}
