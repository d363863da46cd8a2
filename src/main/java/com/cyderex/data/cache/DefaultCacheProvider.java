/*
 * Keeps one cache per class model in a plain HashMap. A lookup for an unregistered model gets the
 * shared NoDomainClassCache instance, and the provider counts as enabled as soon as any cache is
 * registered.
 */
package com.cyderex.data.cache;

import com.google.common.collect.Maps;
import com.cyderex.data.model.ClassModel;

import java.util.Map;

public class DefaultCacheProvider implements CacheProvider {

	private final Map<ClassModel, DomainClassCache> caches = Maps.newHashMap();

	@Override
	public boolean isEnabled() {
		return !caches.isEmpty();
	}

	@Override
	public DomainClassCache getCache(ClassModel classModel) {
		return caches.containsKey(classModel) ? caches.get(classModel) : NoDomainClassCache.INSTANCE;
	}

	/**
	 * A null cache is ignored, and registering again for the same model replaces the earlier
	 * cache.
	 */
	public void registerCache(ClassModel classModel, DomainClassCache domainClassCache) {
		if (domainClassCache != null) {
			caches.put(classModel, domainClassCache);
		}
	}

}
