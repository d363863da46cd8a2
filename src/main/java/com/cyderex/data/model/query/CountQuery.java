/*
 * Wraps a query as a count query that keeps its binding, selector and limit but drops selection,
 * sorting, distinctness and key selection. The of factory returns null instead when any selected
 * attribute, or any attribute of an attribute condition, looks like an aggregate expression.
 */
package com.cyderex.data.model.query;

import com.cyderex.data.model.DomainModel;

import java.util.Collections;
import java.util.Set;

public final class CountQuery implements Query {
  public static Query of(Query query, DomainModel domainModel) {
    for (String attrName : query.getSelectedAttributes()) {
      if (isAggregateExpression(attrName)) {
        return null;
      } 
    }
    
    if (query.getSelector() != null) {
      for (Condition condition : query.getSelector().getConditions()) {
        // Only attribute conditions are inspected; other condition kinds pass whatever they
        // contain.
        if (condition instanceof AttributeCondition) {
          AttributeCondition attrCondition = (AttributeCondition) condition;
          for (String attr : attrCondition.getAttributes()) {
            if (isAggregateExpression(attr)) {
              return null;
            }
          }
        }
      }
    }
    
    return new CountQuery(query, domainModel); 
  }

  // Any expression with an opening parenthesis past its first character counts as aggregate.
  private static boolean isAggregateExpression(String idExpr) {
    // For example, "sum(price)" gives index 3 and counts as aggregate, while "(x)" gives 0 and
    // does not.
    return idExpr.indexOf('(') > 0;
  }

  private final Query delegate;
  
  private CountQuery(Query delegate, DomainModel domainModel) {
    this.delegate = delegate;
  }

  @Override
  public String getDataBinding() {
    return delegate.getDataBinding();
  }
  
  @Override
  public boolean isDistinct() {
    // Always false, whatever the wrapped query reports.
    return false;
  }

  @Override
  public boolean selectKey() {
    return false;
  }

  @Override
  public Set<String> getSelectedAttributes() {
    return Collections.emptySet();
  }

  @Override
  public Set<SortAttribute> getSortAttributes() {
    return Collections.emptySet();
  }

  @Override
  public Selector getSelector() {
    return delegate.getSelector();
  }

  @Override
  public int getMaxResults() {
    return delegate.getMaxResults();
  }
}
