/*
 * Post-processes each query row in place for Hibernate. Each registered output that has an output
 * transformer gets its column replaced by the transformer's result. The transformer receives the
 * whole row and QueryOutputs so it can read other columns, such as its requiredNodes.
 * transformList returns the list unchanged.
 */
package com.cyderex.data.hibernate.query;

import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

class QueryResultTransformer implements ResultTransformer {
	private static final long serialVersionUID = 1L;
	private final QueryOutputs queryOutputs;
	
	public QueryResultTransformer(final QueryOutputs queryOutputs) {
		this.queryOutputs = queryOutputs;
	}
	
	public Object transformTuple(final Object[] tuples, final String[] aliases) {
		if(tuples == null) {
			return null;
		}
		
		// Outputs come from a hash map in no set order, so a transformer that reads another
		// transformed column may see either its old or its new value.
		for (final Map.Entry<QueryNode, Integer> output : queryOutputs.entrySet()) {
			final QueryNode node = output.getKey();
			if(node.outputTransformer != null) {
				final int index = output.getValue().intValue();
				tuples[index] = node.outputTransformer.transform(node, index, tuples, queryOutputs);
			}
		}
	
		return tuples;
	}

	public List transformList(final List collection) {
		return collection;
	}
}
