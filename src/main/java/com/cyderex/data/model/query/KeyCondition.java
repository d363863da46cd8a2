package com.cyderex.data.model.query;

/**
 * Model of the <code>key-condition</code> element.
 */
public interface KeyCondition extends Condition {
  /**
   * CountQuery's aggregate check looks only at attribute conditions, so key conditions never block
   * a count.
   */
  Predicate getPredicate();
}
