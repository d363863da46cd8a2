/*
 * Merges several queries over one data binding into a single immutable query. The constructor
 * folds each query's flags, attribute sets and limit. mergeSelector pushes every sub-selector's
 * conditions into one shared SelectorBuilder and records a parenthesised expression for each.
 * Those expressions are finally joined with the composite operator's text.
 */
package com.cyderex.data.model.query;

import com.google.common.base.Joiner;
import com.cyderex.commons.base.Strings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CompositeQuery implements Query {
  private final String dataBinding;
  private final boolean distinct;
  private final boolean selectKey;
  private final Set<String> selectedAttributes;
  private final Set<SortAttribute> sortAttributes;
  private final int maxResults;
  private final Selector selector;

  public CompositeQuery(final BooleanOperator compositeOperator, final Query... queries) {
    if (queries == null || queries.length == 0) throw new IllegalArgumentException("At least one query must provided");
    
    dataBinding = queries[0].getDataBinding();
    
    // distinct is ANDed starting from true and selectKey is ORed starting from false. The result
    // is distinct only if every query is, and it selects the key if any one query does.
    boolean tmpDistinct = true;
    boolean tmpSelectKey = false;
    Set<String> tmpSelectedAttributes = new LinkedHashSet<String>();
    Set<SortAttribute> tmpSortAttributes = new LinkedHashSet<SortAttribute>();
    // The merged limit is the largest sub-limit; for example, limits 10, -1 and 50 give 50.
    int tmpMaxResults = -1;
    SelectorBuilder selectorBuilder = SelectorBuilder.from(dataBinding);
    List<String> expressions = new ArrayList<String>();
    
    for (Query query : queries) {
      tmpDistinct = tmpDistinct & query.isDistinct();
      tmpSelectKey = tmpSelectKey | query.selectKey();
      tmpSelectedAttributes.addAll(query.getSelectedAttributes());
      tmpSortAttributes.addAll(query.getSortAttributes());
      tmpMaxResults = Math.max(tmpMaxResults, query.getMaxResults());
      // Each query, the first included, must match the binding of queries[0], or construction
      // fails.
      if (!dataBinding.equals(query.getDataBinding())) {
        throw new IllegalArgumentException("Databinding differ " + dataBinding + "!=" + query.getDataBinding());
      }
      mergeSelector(selectorBuilder, query.getSelector(), expressions);
    }
    
    // Reaching the else branch means no query had a selector, so the composite has none either.
    if (!expressions.isEmpty()) {
      selectorBuilder.expression(Joiner.on(compositeOperator.operator).join(expressions));
      selector = selectorBuilder.build();
    }
    else {
      selector = null;
    }
    
    distinct = tmpDistinct;
    selectKey = tmpSelectKey;
    // These are unmodifiable views, so callers of the getters cannot change the merged sets.
    selectedAttributes = Collections.unmodifiableSet(tmpSelectedAttributes);
    sortAttributes = Collections.unmodifiableSet(tmpSortAttributes);
    maxResults = tmpMaxResults;
  }
  
  /**
   * Uses the sub-selector's own expression or, when that is blank, its condition ids joined by its
   * boolean operator; for example, ids c1 and c2 with OR give "(c1 or c2)".
   */
  private void mergeSelector(SelectorBuilder selectorBuilder, final Selector subSelector, final List<String> expressions) {
    // Skip if selector is null.
    if (subSelector == null) {
      return;
    }
    
    List<String> conditionIds = new ArrayList<String>();
    for (Condition condition : subSelector.getConditions()) {
      conditionIds.add(condition.getId());
      selectorBuilder.addCondition(condition);
    }
    
    if (Strings2.isBlank(subSelector.getExpression())) {
      String expr = "(" + Joiner.on(' ' + subSelector.getBooleanOperator().operator + ' ').join(conditionIds) + ")";
      selectorBuilder.expression(expr);
    }
    else {
      selectorBuilder.expression("(" + subSelector.getExpression() + ")");
    }
    
    // The expression is read back straight after being set, before the next query sets another
    // expression on the same builder.
    expressions.add(selectorBuilder.getExpression());
  }

  @Override
  public String getDataBinding() {
    return dataBinding;
  }

  @Override
  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public boolean selectKey() {
    return selectKey;
  }

  @Override
  public Set<String> getSelectedAttributes() {
    return selectedAttributes;
  }

  @Override
  public Set<SortAttribute> getSortAttributes() {
    return sortAttributes;
  }

  @Override
  public Selector getSelector() {
    return selector;
  }

  @Override
  public int getMaxResults() {
    return maxResults;
  }
}
