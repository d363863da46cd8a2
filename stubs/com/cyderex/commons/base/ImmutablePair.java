/*
 * Stand-in for the outside commons library, which no registry serves: a pair of two values.
 */
package com.cyderex.commons.base;

public final class ImmutablePair<A, B> {

	public final A first;
	public final B second;

	private ImmutablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> ImmutablePair<A, B> of(A first, B second) {
		return new ImmutablePair<A, B>(first, second);
	}
}
