/*
 * Hands out remote cache services by bean name, either the shared one or one built for a cache
 * name and Redis instance.
 */
package com.ls.pf.base.impl.cache.dcache;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;

public interface ICacheManager {

	IRemoteCacheService buildCache(String cacheName, String remoteCacheBeanName, String redisInstanceId);

	IRemoteCacheService getPubCache(String remoteCacheBeanName);
}
