/*
 * Adapts a memcached cache manager to IRemoteCacheService. The constructor needs a non-null config
 * file, obtains the manager from CacheUtil by implementation class name, gives it the file and
 * starts it. After that, the key and value operations hand off to manager.getCache(). Those
 * methods ignore the instance, hash and bundle arguments. Pattern lookups filter the full key set
 * in memory, and the manager is stopped when the object is finalized.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.CacheUtil;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.ICacheManager;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.IMemcachedCache;
import com.ls.pf.base.impl.cache.dcache.impl.memcached.mem.MemcachedCacheManager;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.springframework.util.AntPathMatcher;

/**
 * 远程cache
 */
public final class MemcachedService implements IRemoteCacheService {
	private static ILogger logger = LoggerHelper.getLogger(MemcachedService.class);

	/**
	 * Created and started once in the constructor, then shared by every cache call below.
	 */
	private ICacheManager<IMemcachedCache> manager;
	private String configFile;

	public MemcachedService(String configFile) {
		this.configFile = configFile;
		// The field is assigned before this check, but the manager is never created when the file
		// is null.
		if (configFile == null) {
			throw new NullPointerException("Init remote cache service failed, you should set appname and config file first!");
		}
		// The manager is resolved from the MemcachedCacheManager class name and typed for
		// IMemcachedCache caches.
		manager = CacheUtil.getCacheManager(IMemcachedCache.class, MemcachedCacheManager.class.getName());

		// The config file has to be set before start(), which reads it to bring the cache up.
		manager.setConfigFile(this.configFile);
		manager.start();
		logger.info("Cache components init successfully");
	}

	@Override
	public Set<String> getKeysByPattern(String pattern, String instanceId, boolean isHash) {
		Set<String> set = new HashSet<String>();
		AntPathMatcher matcher = new AntPathMatcher();
		// Every key is fetched through keySet(), so the cost grows with the total number of keys
		// in the cache.
		Iterator<String> iterator = keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			if (matcher.match(pattern, name)) {
				set.add(name);
			}
		}
		return set;
	}

	@Override
	public boolean containsKey(String key, String instanceId, boolean isHash) {
		return manager.getCache().containsKey(key);
	}

	@Override
	public Object put(String key, Object value, String instanceId, boolean isHash) {
		// Returns whatever the underlying cache's put returns; instanceId and isHash take no part.
		return manager.getCache().put(key, value);
	}

	/**
	 * Takes an absolute expiry Date, unlike the overload below, which passes a TTL number straight
	 * through.
	 */
	public Object put(String key, Object value, Date expiry, String instanceId, boolean isHash) {
		return manager.getCache().put(key, value, expiry);
	}

	@Override
	public Object put(String key, Object value, int TTL, String instanceId, boolean isHash) {
		return manager.getCache().put(key, value, TTL);
	}

	@Override
	public Object remove(String key, String instanceId, boolean isHash) {
		return manager.getCache().remove(key);
	}

	@Override
	public boolean add(String key, Object value, String instanceId, boolean isHash) {
		// The boolean result comes directly from the underlying cache's add.
		return manager.getCache().add(key, value);
	}

	@Override
	public boolean add(String key, Object value, Date expiry, String instanceId, boolean isHash) {
		return manager.getCache().add(key, value, expiry);
	}

	public boolean replace(String key, Object value, String instanceId, boolean isHash) {
		return manager.getCache().replace(key, value);
	}

	public boolean replace(String key, Object value, Date expiry, String instanceId, boolean isHash) {
		return manager.getCache().replace(key, value, expiry);
	}

	@Override
	public Object get(String key, Bundle bundle, String instanceId, boolean isHash) {
		return manager.getCache().get(key);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		manager.stop();
	}

	public boolean clear() {
		return false;
	}

	/**
	 * Delegates to the cache's key set, which getKeysByPattern then filters.
	 */
	public Set<String> keySet() {
		return manager.getCache().keySet();
	}

	@Override
	public long incr(String key, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public List<Map> batchGet(List<Object> keys, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public long batchDelete(List<Object> keys, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public Object rpop(String key, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public long batchHDelete(Map<String, Object> hkeys, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long lpush(String key, Object obj, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long batchHPut(Map<String, Object> hkeys, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long hincr(String key, String field, long value, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public List<Object> hmget(String key, String[] fields, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public long hmput(String key, Map<String, Object> values, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long sadd(String key, Object value, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long hput(String key, String field, Object value, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public Boolean hexists(String key, String field, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public Object hget(String key, String field, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public long hdel(String key, String field, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long srem(String key, Object members, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long smove(String srckey, String dstkey, Object value, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public boolean hdelall(String key, String redisInstance, boolean isHash) {
		return false;
	}

	@Override
	public long hput(String key, String field, Object value, int TTL, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public long hmput(String key, int TTL, Map<String, Object> values, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public Map<String, Object> hgetAll(String key, String redisInstance, boolean isHash) {
		return null;
	}

	@Override
	public long expire(String key, int ttl, String redisInstance, boolean isHash) {
		return 0;
	}

	@Override
	public List<Object> getList(String key, String redisInstance, boolean isHash) {
		return null;
	}
 
}
