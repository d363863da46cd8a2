/*
 * Cache contract keyed by arbitrary objects, with per-class invalidation. It names the three
 * caches that a CacheKey's cacheName can select.
 */
package com.cyderex.data.cache;

import com.cyderex.data.model.ClassModel;

public interface DomainClassCache {

	public static final String DATA_CACHE_NAME = "dataCache";

	public static final String DELETED_OBJECT_IDS_CACHE_NAME = "deletedObjectIdsCache";

	public static final String CHECKSUMS_CACHE_NAME = "checksumsCache";

	public <T> T get(Object key);

	public void put(Object key, Object value);

	public boolean remove(Object key);

	public void invalidateFor(ClassModel classModel);

}
