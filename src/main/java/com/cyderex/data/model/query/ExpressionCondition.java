package com.cyderex.data.model.query;

/**
 * Model of the <code>expression-condition</code> element.
 */
public interface ExpressionCondition extends Condition {
  /**
   * The expression's attribute list includes every unquoted non-operator token, numbers among
   * them.
   */
  Expression getExpression();
}
