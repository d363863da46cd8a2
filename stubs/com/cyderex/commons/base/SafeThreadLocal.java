/*
 * Stand-in for the outside commons library, which no registry serves: a ThreadLocal that
 * carries a name.
 */
package com.cyderex.commons.base;

public class SafeThreadLocal<T> extends ThreadLocal<T> {

	private final String name;

	public SafeThreadLocal(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
