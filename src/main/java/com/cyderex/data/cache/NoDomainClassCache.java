package com.cyderex.data.cache;

import com.cyderex.data.model.ClassModel;

/**
 * The cache of a class that has none: it keeps nothing.
 */
public final class NoDomainClassCache implements DomainClassCache {

	public static final NoDomainClassCache INSTANCE = new NoDomainClassCache();

	private NoDomainClassCache() {
	}

	public <T> T get(Object key) {
		return null;
	}

	public void put(Object key, Object value) {
	}

	public boolean remove(Object key) {
		return false;
	}

	public void invalidateFor(ClassModel classModel) {
	}
}
