/*
 * Read-only query contract: data binding, distinct and key flags, selected and sort attributes,
 * selector and result limit.
 */
package com.cyderex.data.model.query;

import java.util.Set;

/**
 * Model of the <code>query</code> element.
 */
public interface Query {
  String getDataBinding();
  boolean isDistinct();
  boolean selectKey();
  Set<String> getSelectedAttributes();
  Set<SortAttribute> getSortAttributes();
  Selector getSelector();
  int getMaxResults();
}
