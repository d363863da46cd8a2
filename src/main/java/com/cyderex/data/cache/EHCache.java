/*
 * Implements the domain class cache on Ehcache's singleton CacheManager, using three named caches
 * that the constructor recreates and configures from string properties. Each operation expects a
 * CacheKey and sends it to the cache named by its cacheName; any other key gives null or false.
 * When a data-cache entry holding a File is removed, expires or is evicted, its file is deleted. A
 * lookup with a delta timestamp falls back to the newest entry for the same query taken strictly
 * earlier.
 */
package com.cyderex.data.cache;

import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.model.ClassModel;

import java.io.File;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.event.CacheEventListener;

public class EHCache implements DomainClassCache {

	private static final Set<String> CACHE_NAMES = Sets.newHashSet();
	static {
		CACHE_NAMES.add(DATA_CACHE_NAME);
		CACHE_NAMES.add(DELETED_OBJECT_IDS_CACHE_NAME);
		CACHE_NAMES.add(CHECKSUMS_CACHE_NAME);
	}

	/**
	 * An existing cache with any of the three names is removed and recreated, so building another
	 * EHCache discards the entries held by an earlier one in the same CacheManager.
	 */
	public EHCache(final Map<String, String> properties) {
		CacheManager cacheManager = CacheManager.create();
		if (cacheManager.cacheExists(DATA_CACHE_NAME)) {
			cacheManager.removeCache(DATA_CACHE_NAME);
		}
		cacheManager.addCache(DATA_CACHE_NAME);
		if (cacheManager.cacheExists(DELETED_OBJECT_IDS_CACHE_NAME)) {
			cacheManager.removeCache(DELETED_OBJECT_IDS_CACHE_NAME);
		}
		cacheManager.addCache(DELETED_OBJECT_IDS_CACHE_NAME);
		if (cacheManager.cacheExists(CHECKSUMS_CACHE_NAME)) {
			cacheManager.removeCache(CHECKSUMS_CACHE_NAME);
		}
		cacheManager.addCache(CHECKSUMS_CACHE_NAME);
		// cached files are deleted when their entries leave the data cache
		cacheManager.getCache(DATA_CACHE_NAME).getCacheEventNotificationService().registerListener(new CacheEventListener() {

			@Override
			public void notifyRemoveAll(Ehcache cache) {
			}

			@Override
			public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
			}

			@Override
			public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
				if (element.getObjectValue() instanceof File) {
					((File) element.getObjectValue()).delete();
				}
			}

			@Override
			public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
			}

			@Override
			public void notifyElementExpired(Ehcache cache, Element element) {
				if (element.getObjectValue() instanceof File) {
					((File) element.getObjectValue()).delete();
				}
			}

			@Override
			public void notifyElementEvicted(Ehcache cache, Element element) {
				if (element.getObjectValue() instanceof File) {
					((File) element.getObjectValue()).delete();
				}
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
		});

		// Missing or empty properties take the defaults shown. A non-numeric value for a numeric
		// option makes parseLong or parseInt throw NumberFormatException out of the constructor. A
		// boolean option is true only for the exact text "true".
		for (String cacheName : CACHE_NAMES) {
			Cache cache = cacheManager.getCache(cacheName);
			CacheConfiguration cacheConfiguration = cache.getCacheConfiguration();

			cacheConfiguration.setTimeToLiveSeconds(Long.parseLong(
					Strings2.defaultIfEmpty(properties.get("timeToLive"), "0")));

			cacheConfiguration.setTimeToIdleSeconds(Long.parseLong(
					Strings2.defaultIfEmpty(properties.get("timeToIdle"), "0")));

			cacheConfiguration.setMaxEntriesLocalHeap(Long.parseLong(
					Strings2.defaultIfEmpty(properties.get("maxEntriesLocalHeap"), "1000")));

			cacheConfiguration.setMaxEntriesLocalDisk(Long.parseLong(
					Strings2.defaultIfEmpty(properties.get("maxEntriesLocalDisk"), "10000")));

			cacheConfiguration.setClearOnFlush("true".equals(
					Strings2.defaultIfEmpty(properties.get("clearOnFlush"), "true")));

			cacheConfiguration.setCopyOnRead("true".equals(
					Strings2.defaultIfEmpty(properties.get("copyOnRead"), "false")));

			cacheConfiguration.setCopyOnWrite("true".equals(
					Strings2.defaultIfEmpty(properties.get("copyOnWrite"), "false")));

			cacheConfiguration.setDiskExpiryThreadIntervalSeconds(Long.parseLong(
					Strings2.defaultIfEmpty(properties.get("diskExpiryThreadIntervalSeconds"), "120")));

			cacheConfiguration.setDiskSpoolBufferSizeMB(Integer.parseInt(
					Strings2.defaultIfEmpty(properties.get("diskSpoolBufferSizeMB"), "30")));

			// While eternal keeps its default of true, Ehcache ignores the timeToLive and
			// timeToIdle settings.
			cacheConfiguration.setEternal("true".equals(
					Strings2.defaultIfEmpty(properties.get("eternal"), "true")));

			cacheConfiguration.setMemoryStoreEvictionPolicy(
					Strings2.defaultIfEmpty(properties.get("memoryStoreEvictionPolicy"), "LRU"));

			cacheConfiguration.setLogging("true".equals(
					Strings2.defaultIfEmpty(properties.get("logging"), "true")));
		}

	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public <T> T get(Object key) {
		if (key instanceof CacheKey) {
			CacheManager cacheManager = CacheManager.create();
			// cacheName must be one of the three names created in the constructor, because
			// getCache returns null for an unknown name.
			Cache cache = cacheManager.getCache(((CacheKey) key).getCacheName());
			Element cacheElement = cache.get(key);
			if (cacheElement != null) {
				return (T) cacheElement.getObjectValue();
			}
			CacheKey cacheKey = (CacheKey) key;
			// Example: with entries cached at deltas 10:00 and 11:00, a request at 11:30 returns
			// the 11:00 entry, one at 10:30 returns the 10:00 entry, and one at 09:00 finds
			// nothing older, so the result is null.
			if (cacheKey.getDelta() != null) {
				CacheKey closestDeltaKey = getMostRecentKey(cacheKey, cache);
				if (closestDeltaKey != null) {
					cacheElement = cache.get(closestDeltaKey);
					if (cacheElement != null) {
						return (T) cacheElement.getObjectValue();
					}
				}
			}
		}
		return null;
	}

	@Override
	public void put(Object key, Object value) {
		if (key instanceof CacheKey) {
			CacheManager cacheManager = CacheManager.create();
			// The key itself is stored, so a later exact hit needs an equal CacheKey with every
			// field matching, delta included.
			cacheManager.getCache(((CacheKey) key).getCacheName()).put(new Element(key, value));
		}
	}

	@Override
	public boolean remove(Object key) {
		if (key instanceof CacheKey) {
			CacheManager cacheManager = CacheManager.create();
			Cache cache = cacheManager.getCache(((CacheKey) key).getCacheName());
			return cache.remove(key);
		}
		return false;
	}

	@Override
	public void invalidateFor(ClassModel classModel) {
		CacheManager cacheManager = CacheManager.create();
		for (String cacheName : CACHE_NAMES) {
			Cache cache = cacheManager.getCache(cacheName);
			// Each key is cast to CacheKey, which holds because put stores only CacheKey keys.
			// Removals from the data cache also delete cached files through the listener.
			for (Object key : cache.getAll(cache.getKeys()).keySet()) {
				if (((CacheKey) key).getDomainClassId().equals(classModel.getId())) {
					cache.remove(key);
				}
			}
		}
	}

	/**
	 * Linear scan over all keys, so it costs more as the cache grows, and runs on every delta
	 * miss. Among keys that match the query apart from delta, it keeps the one whose delta is
	 * strictly before the requested delta and later than any candidate found so far.
	 */
	private CacheKey getMostRecentKey(CacheKey cacheKey, Cache cache) {
		Timestamp maxTimestamp = null;
		CacheKey mostRecentKey = null;
		for (Object key : cache.getAll(cache.getKeys()).keySet()) {
			CacheKey keyToCompare = (CacheKey) key;
			if (keyToCompare.getDelta() != null && cacheKey.equalsDisregardingDelta(keyToCompare)
					&& keyToCompare.getDelta().compareTo(cacheKey.getDelta()) < 0
					&& (maxTimestamp == null || keyToCompare.getDelta().compareTo(maxTimestamp) > 0)) {
				mostRecentKey = keyToCompare;
				maxTimestamp = keyToCompare.getDelta();
			}
		}
		return mostRecentKey;
	}

}
