/*
 * Holds named query parameters in a HashMap, and set returns the same context so calls can be
 * chained.
 */
package com.cyderex.data.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Map-backed query context. Values, arrays included, are stored as given.
 */
public class DefaultQueryContext implements QueryContext {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public static DefaultQueryContext createNew() {
		return new DefaultQueryContext();
	}

	public DefaultQueryContext set(String parameter, Object value) {
		values.put(parameter, value);
		return this;
	}

	public Object get(String parameter) {
		// A name never set and a name set to null both give null.
		return values.get(parameter);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
