/*
 * Read-only contract for a query filter: data binding, empty policy, operator, expression,
 * conditions.
 */
package com.cyderex.data.model.query;

import java.util.List;

public interface Selector {
  
  String getDataBinding();
  
  EmptyPolicy getEmptyPolicy();
  
  BooleanOperator getBooleanOperator();
  
  String getExpression();
  
  List<Condition> getConditions();
}
