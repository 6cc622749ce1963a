/*
 * Holds one shared memcached service and one shared redis cluster service, and hands them out by
 * backend name. Both services live in static fields, so the first constructor call creates them
 * and later instances reuse them. The memcached service is built only when its XML config file is
 * found by CheckFileUtil. The redis service is built from its properties file without that check.
 * Both lookup methods map "memcached" and "redis" to the matching service and return null for any
 * other name.
 */
package com.ls.pf.base.impl.cache.dcache;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.MemcachedService;
import com.ls.pf.base.impl.cache.dcache.impl.redis.RedisClusterCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util.CheckFileUtil;

public class CacheManagerImpl implements ICacheManager {

	/**
	 * Stays null when the memcached config file is missing, and then "memcached" lookups return
	 * null.
	 */
	private static IRemoteCacheService memCacheService = null;
	private static IRemoteCacheService redisCacheService = null;

	public CacheManagerImpl() {
		/* ********************** memcached 代码段 *********************** */
		String memConfigFile = "cacheconfig/memcached.xml";
		if (memConfigFile != null) {
			System.out.println("run in memcached");
			if (memCacheService == null) {
				// Only when the file exists is a MemcachedService built, because its constructor
				// starts the cache manager with that file.
				boolean isexist = CheckFileUtil.isExist(memConfigFile);
				System.out.println("run in memcached cheched res:" + isexist);
				if (isexist) {
					System.out.println("run in memcached new MemcachedService");
					memCacheService = new MemcachedService(memConfigFile);
				}
			}
		}

		/* ********************** redis 代码段 *********************** */
 
		String redisClusterFile = "cacheconfig/cachecluster.properties";
		if (redisClusterFile != null) {
			System.out.println("run in redis");
			if (redisCacheService == null) {
				// No existence check is made for the redis file, so the redis service is always
				// created on first construction.
				redisCacheService = new RedisClusterCacheService(redisClusterFile);
			}
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IRemoteCacheService buildCache(String cacheName, String remoteCacheBeanName, String redisInstanceId) {
		if (remoteCacheBeanName != null && remoteCacheBeanName.equals("memcached")) {
			return memCacheService;
		} else if (remoteCacheBeanName != null && remoteCacheBeanName.equals("redis")) {
			return redisCacheService;
		}
		return null;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public IRemoteCacheService getPubCache(String remoteCacheBeanName) {
		if (remoteCacheBeanName != null && remoteCacheBeanName.equals("memcached")) {
			return memCacheService;
		} else if (remoteCacheBeanName != null && remoteCacheBeanName.equals("redis")) {
			return redisCacheService;
		}
		return null;
	}

}
