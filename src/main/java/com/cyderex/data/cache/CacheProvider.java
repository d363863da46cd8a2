/*
 * Contract for finding the cache that serves a given class model.
 */
package com.cyderex.data.cache;

import com.cyderex.data.model.ClassModel;

public interface CacheProvider {

	public boolean isEnabled();

	public DomainClassCache getCache(ClassModel classModel);

}
