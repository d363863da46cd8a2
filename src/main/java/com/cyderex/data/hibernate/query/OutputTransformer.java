/*
 * Converts one output column of a result row into its value.
 */
package com.cyderex.data.hibernate.query;

public interface OutputTransformer {
  Object transform(QueryNode queryNode, int index, Object[] data, QueryOutputs queryOutputs);
}
