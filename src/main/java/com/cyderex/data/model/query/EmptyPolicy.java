/*
 * Empty-policy values. get defaults blank input to FILL and otherwise expects lowerCamel text; for
 * example, emptyAlwaysApplied becomes EMPTY_ALWAYS_APPLIED.
 */
package com.cyderex.data.model.query;

import com.google.common.base.CaseFormat;
import com.cyderex.commons.base.Strings2;

/**
 * Values of the <code>empty-policy</code> attribute.
 */
public enum EmptyPolicy {
  /** Fill */
  FILL("fill"),
  /** Empty */
  EMPTY("empty"),
  /** Empty Always Applied */
  EMPTY_ALWAYS_APPLIED("emptyAlwaysApplied");

  /**
   * Holds the lowerCamel form, which is the same text get accepts for each constant.
   */
  public final String policy;
  
  private EmptyPolicy(String policy) {
    this.policy = policy;
  }

  public static EmptyPolicy get(String value) {
    if (Strings2.isBlank(value)) {
      return FILL;
    }
    return valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value));    
  }
}
