/*
 * Name-to-value parameter store that Queries reads to test empty policies.
 */
package com.cyderex.data.query;

public interface QueryContext {

    public QueryContext set(String parameter, Object value);

    public Object get(String parameter);
}
