/*
 * Creates a cache manager by reflection from a class name; cacheType only types the result.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

public class CacheUtil {

	/**
	 * A new manager of the named class, which hands out caches of the given type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ICacheManager<T> getCacheManager(Class<T> cacheType, String managerClassName) {
		try {
			// A missing class, a failed constructor or a class that is not an ICacheManager all
			// end in the exception below.
			return (ICacheManager<T>) Class.forName(managerClassName).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create cache manager " + managerClassName, e);
		}
	}
}
