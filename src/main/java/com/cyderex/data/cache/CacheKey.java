/*
 * Immutable composite key for cached query results, assembled through the nested CacheKeyBuilder
 * from a cache name, a domain class id, an optional user and object, a delta timestamp, extra
 * properties, sort, filter and paging values. equals compares every field, while
 * equalsDisregardingDelta ignores only the timestamp, so a lookup can match an older snapshot of
 * the same query. hashCode mixes only a subset of the fields that equals checks, so equal keys
 * always share a hash.
 */
package com.cyderex.data.cache;

import java.sql.Timestamp;

public class CacheKey {
	private final String cacheName;
	private final String domainClassId;
	private final Object userId;
	private final Object objectId;
	private final Timestamp delta;
	private final String xProps;
	private final String sort;
	private final String filter;
	private final int page;
	private final int pageSize;

	private CacheKey(String cacheName, String domainClassId, Object userId, Object objectId,
			Timestamp delta, String xProps, String sort, String filter, int page, int pageSize) {
		super();
		this.cacheName = cacheName;
		this.domainClassId = domainClassId;
		this.userId = userId;
		this.objectId = objectId;
		this.delta = delta;
		this.xProps = xProps;
		this.sort = sort;
		this.filter = filter;
		this.page = page;
		this.pageSize = pageSize;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof CacheKey) {
			CacheKey objCacheKey = (CacheKey) obj;
			// cacheName and domainClassId are dereferenced directly, so both must be non-null on
			// this key or equals throws NullPointerException. The remaining fields go through
			// compare, which treats two nulls as equal; page and pageSize are boxed to Integer for
			// it.
			if (cacheName.equals(objCacheKey.getCacheName()) && domainClassId.equals(objCacheKey.getDomainClassId())
					&& compare(userId, objCacheKey.getUserId())
					&& compare(objectId, objCacheKey.getObjectId())
					&& compare(delta, objCacheKey.getDelta())
					&& compare(xProps, objCacheKey.getXProps())
					&& compare(filter, objCacheKey.getFilter())
					&& compare(sort, objCacheKey.getSort())
					&& compare(page, objCacheKey.getPage())
					&& compare(pageSize, objCacheKey.getPageSize())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-tolerant equality: two nulls match, a single null never matches, and otherwise the
	 * first object's equals decides.
	 */
	private static boolean compare(Object obj1, Object obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 == null || obj2 == null) {
			return false;
		} else {
			return obj1.equals(obj2);
		}
	}

	/**
	 * Same test as equals except that delta is skipped, so keys for one query taken at different
	 * times match. EHCache.getMostRecentKey relies on this to find older snapshots of a query.
	 */
	public boolean equalsDisregardingDelta(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof CacheKey) {
			CacheKey objCacheKey = (CacheKey) obj;
			if (cacheName.equals(objCacheKey.getCacheName()) && domainClassId.equals(objCacheKey.getDomainClassId())
					&& compare(userId, objCacheKey.getUserId())
					&& compare(objectId, objCacheKey.getObjectId())
					&& compare(xProps, objCacheKey.getXProps())
					&& compare(filter, objCacheKey.getFilter())
					&& compare(sort, objCacheKey.getSort())
					&& page == objCacheKey.getPage()
					&& pageSize == objCacheKey.getPageSize()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Fields are pipe-separated, with null fields shown as empty text. Example: a key with
		// only cacheName dataCache, domainClassId cls and pageSize 20 gives
		// dataCache|cls|||||||0|20, with page printed as its default 0.
		return cacheName + "|" + domainClassId + "|" + (userId != null ? userId : "") + "|"
				+ (objectId != null ? objectId : "") + "|" + (delta != null ? delta : "") + "|"
				+ (xProps != null ? xProps : "") + "|" + (sort != null ? sort : "") + "|"
				+ (filter != null ? filter : "") + "|" + page + "|" + pageSize;
	}

	@Override
	public int hashCode() {
		// XOR of field hashes, with sort, filter, page and pageSize left out. Keys that differ
		// only in those fields share a hash but still compare unequal. A null cacheName or
		// domainClassId throws NullPointerException here.
		return cacheName.hashCode() ^ domainClassId.hashCode() ^ (userId != null ? userId.hashCode() : 0)
						^ (objectId != null ? objectId.hashCode() : 0)
						^ (delta != null ? delta.hashCode() : 0)
						^ (xProps != null ? xProps.hashCode() : 0);
	}

	public String getCacheName() {
		return cacheName;
	}

	public String getDomainClassId() {
		return domainClassId;
	}

	public Object getUserId() {
		return userId;
	}

	public Timestamp getDelta() {
		return delta;
	}

	public Object getObjectId() {
		return objectId;
	}

	public String getXProps() {
		return xProps;
	}

	public String getSort() {
		return sort;
	}

	public String getFilter() {
		return filter;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public static final class CacheKeyBuilder {
		private String cacheName;
		private String domainClassId;
		private Object userId;
		private Object objectId;
		private Timestamp delta;
		private String xProps;
		private String sort;
		private String filter;
		/**
		 * page and pageSize stay 0 when never set.
		 */
		private int page;
		private int pageSize;

		public static CacheKeyBuilder newInstance() {
			return new CacheKeyBuilder();
		}

		public CacheKeyBuilder cacheName(String cacheName) {
			this.cacheName = cacheName;
			return this;
		}

		public CacheKeyBuilder domainClassId(String domainClassId) {
			this.domainClassId = domainClassId;
			return this;
		}

		public CacheKeyBuilder userId(Object userId) {
			this.userId = userId;
			return this;
		}

		public CacheKeyBuilder objectId(Object objectId) {
			this.objectId = objectId;
			return this;
		}

		public CacheKeyBuilder delta(Timestamp delta) {
			this.delta = delta;
			return this;
		}

		public CacheKeyBuilder xProps(String xProps) {
			this.xProps = xProps;
			return this;
		}

		public CacheKeyBuilder sort(String sort) {
			this.sort = sort;
			return this;
		}

		public CacheKeyBuilder filter(String filter) {
			this.filter = filter;
			return this;
		}

		public CacheKeyBuilder page(int page) {
			this.page = page;
			return this;
		}

		public CacheKeyBuilder pageSize(int pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		/**
		 * No validation is done. A key built without cacheName or domainClassId fails later in
		 * equals and hashCode.
		 */
		public CacheKey build() {
			return new CacheKey(cacheName, domainClassId, userId, objectId, delta, xProps, sort, filter, page, pageSize);
		}

	}
}
