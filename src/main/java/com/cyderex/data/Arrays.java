package com.cyderex.data;

/**
 * Static array helpers.
 */
public final class Arrays {

	public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	private Arrays() {
	
	}

	/**
	 * The elements from start up to endExclusive; an end past the array's length stops at the
	 * length.
	 */
	public static Object[] subarray(Object[] array, int start, int endExclusive) {
		return java.util.Arrays.copyOfRange(array, start, Math.min(endExclusive, array.length));
	}

}
