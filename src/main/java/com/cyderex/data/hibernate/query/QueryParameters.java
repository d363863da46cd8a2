/*
 * Collects named parameter values for a query and tracks whether each required parameter got a
 * usable value. The first required value that is missing turns canExecuteQuery false, and it stays
 * false even if that parameter is set again later.
 */
package com.cyderex.data.hibernate.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class QueryParameters implements Iterable<Map.Entry<String, Object>> {
	private final Map<String, Object> parameterValues = new HashMap<String, Object>();
	private boolean canExecuteQuery = true;
	
	public QueryParameters() {
	}

	public void setValue(final String parameter, final Object value, final boolean required) {
		parameterValues.put(parameter, value);
		if(required && value==null) {
			canExecuteQuery = false;
		}
	}

	public void setValue(final String parameter, final Object[] value, final boolean required) {
		parameterValues.put(parameter, value);
		// A required array counts as missing when it is null, empty or holds a single null, such
		// as {null}; {null, x} still passes.
		if(required && (value==null || value.length==0 || (value.length==1 && value[0]==null))) {
			canExecuteQuery = false;
		}
	}
	
	public Iterator<Map.Entry<String, Object>> iterator() {
		// Iteration is read-only, so callers cannot change the values through it.
		return Collections.unmodifiableMap(parameterValues).entrySet().iterator();
	}

	public boolean canExecuteQuery() {
		return canExecuteQuery;
	}
}
