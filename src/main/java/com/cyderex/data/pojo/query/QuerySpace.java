/*
 * Records, per role chain, the beans a selector reached; a chain with nothing registered treats
 * every bean as reachable.
 */
package com.cyderex.data.pojo.query;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

class QuerySpace {

	private final Multimap<String, Object> reachableBeans = HashMultimap.create();
	
	
	public void registerReachableBean(String roleChain, Object bean) {
		reachableBeans.put(roleChain, bean);
	}
	
	public boolean isReachable(String roleChain, Object bean) {
		if (this.reachableBeans.containsKey(roleChain)) {
			return this.reachableBeans.get(roleChain).contains(bean);
		} else {
			return true;
		}
	}
}
