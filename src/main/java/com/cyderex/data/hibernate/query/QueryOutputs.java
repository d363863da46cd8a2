/*
 * Maps each registered QueryNode to its column index in the result row, and keeps a second map by
 * node id so callers can find a column by identifier. It also records whether any registered node
 * has an output transformer, which tells whether QueryResultTransformer is needed.
 */
package com.cyderex.data.hibernate.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryOutputs {
	private Map<String, QueryNode> queryNodes = new HashMap<String, QueryNode>();
	private Map<QueryNode, Integer> indexes = new HashMap<QueryNode, Integer>();
	private boolean resultTransformerRequired;
	
	public void registerOutput(final QueryNode node, final int columnIndex) {
		// Registering a node with an id already present replaces both the node and its index.
		this.queryNodes.put(node.id, node);
		this.indexes.put(node, Integer.valueOf(columnIndex));
		// Once one node with a transformer is registered, the flag stays true.
		resultTransformerRequired |= node.outputTransformer != null;
	}
	
	protected boolean isResultTransformerRequired() {
		return resultTransformerRequired;
	}
	
	public Set<Map.Entry<QueryNode, Integer>> entrySet() {
		return Collections.unmodifiableSet(indexes.entrySet());
	}

	public int getIndex(final String queryNodeIdentifier) {
		final QueryNode queryNode = queryNodes.get(queryNodeIdentifier);
		if(queryNode == null) {
			throw new IllegalArgumentException("Invalid query node identifier '" + queryNodeIdentifier + "'");
		}
		return indexes.get(queryNode).intValue();
	}
}
