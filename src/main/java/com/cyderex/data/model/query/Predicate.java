package com.cyderex.data.model.query;

import com.cyderex.commons.base.Strings2;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the <code>predicate</code> attribute.
 */
public enum Predicate {
  /** Begins with */
  BEGINS_WITH("beginsWith", true, false),
  /** Contains */
  CONTAINS("contains", true, false),
  /** Ends with */
  ENDS_WITH("endsWith", true, false),
  /** Equal to */
  EQUAL("eq", true, false),
  /** Greater than */
  GREATER_THAN("gt", false, false),
  /** Greater than or equal to */
  GREATER_OR_EQUAL("gteq", false, false),
  /** Is empty */
  EMPTY("empty", false, true),
  /** Is not empty */
  NOT_EMPTY("notEmpty", false, true),
  /** Is not null */
  NOT_NULL("notNull", false, true),
  /** Is null */
  NULL("null", false, true),
  /** Less than */
  LESS_THAN("lt", false, false),
  /** Less than or equal to */
  LESS_OR_EQUAL("lteq", false, false),
  /** Does not begin with */
  NOT_BEGINS_WITH("notBeginsWith", true, false),
  /** Does not contains */
  NOT_CONTAINS("notContains", true, false),
  /** Does not end with */
  NOT_ENDS_WITH("notEndsWith", true, false),
  /** Not equal to */
  NOT_EQUAL("neq", true, false),
  /** In. */
  IN("in", false, false),
  /** Not in. */
  NOT_IN("notIn", false, false);
  
  /**
   * Keyed by the short value, e.g. "gteq", not by the constant name.
   */
  private static final Map<String, Predicate> PREDICATES = new HashMap<String, Predicate>();

  static {
    for (final Predicate el : values()) {
      PREDICATES.put(el.value, el);
    }
  }
  
  public final String value;
  /**
   * caseAware is true for the text-matching and (in)equality predicates. unary marks the null and
   * empty checks.
   */
  public final boolean caseAware;
  public final boolean unary;

  private Predicate(String value, boolean caseAware, boolean unary) {
    this.value = value;
    this.caseAware = caseAware;
    this.unary = unary;
  }
  
  /**
   * A blank value gives EQUAL. Lookup is exact and case-sensitive on the short value, so "GT"
   * throws while "gt" succeeds. Expression parsing relies on these same strings.
   */
  public static Predicate get(String value) {
    if (Strings2.isBlank(value)) {
      return EQUAL;
    }
    
    final Predicate result = PREDICATES.get(value);
    if (result == null) {
      throw new IllegalArgumentException("Unrecognized predicate '" + value + "'");
    }
      
    return result;
  }
}
