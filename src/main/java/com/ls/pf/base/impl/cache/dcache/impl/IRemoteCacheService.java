/*
 * Every call carries an instanceId and an isHash flag that the Redis services use to pick a
 * server. That server is the named instance, the default one when the id is null or empty, or,
 * with isHash, the pool the key hashes to. The long results are counts from the store, such as 1
 * for a new hash field and 0 for an empty write.
 */
package com.ls.pf.base.impl.cache.dcache.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * A remote cache: memcached, a Redis cluster, or named and key-sharded Redis instances.
 */
public interface IRemoteCacheService {

	Set<String> getKeysByPattern(String pattern, String instanceId, boolean isHash);

	boolean containsKey(String key, String instanceId, boolean isHash);

	Object put(String key, Object value, String instanceId, boolean isHash);

	/**
	 * TTL is in seconds: the tests find an entry put with 1 gone after 2.5 s.
	 */
	Object put(String key, Object value, int TTL, String instanceId, boolean isHash);

	Object remove(String key, String instanceId, boolean isHash);

	boolean add(String key, Object value, String instanceId, boolean isHash);

	/**
	 * Writes only when the key is absent and returns whether it wrote; expiry is an absolute time.
	 */
	boolean add(String key, Object value, Date expiry, String instanceId, boolean isHash);

	/**
	 * A non-null bundle supplies the classes for decoding, and the thread's context loader is
	 * unchanged afterwards; null decodes with the caller's classes.
	 */
	Object get(String key, Bundle bundle, String instanceId, boolean isHash);

	long incr(String key, String redisInstance, boolean isHash);

	/**
	 * One map per key, empty for an absent key; without isHash the maps follow the order of keys.
	 */
	List<Map> batchGet(List<Object> keys, String redisInstance, boolean isHash);

	long batchDelete(List<Object> keys, String redisInstance, boolean isHash);

	Object rpop(String key, String redisInstance, boolean isHash);

	/**
	 * hkeys maps each key to the field to delete there, while batchHPut's hkeys maps each key to a
	 * map of its fields.
	 */
	long batchHDelete(Map<String, Object> hkeys, String redisInstance, boolean isHash);

	long lpush(String key, Object obj, String redisInstance, boolean isHash);

	long batchHPut(Map<String, Object> hkeys, String redisInstance, boolean isHash);

	long hincr(String key, String field, long value, String redisInstance, boolean isHash);

	List<Object> hmget(String key, String[] fields, String redisInstance, boolean isHash);

	long hmput(String key, Map<String, Object> values, String redisInstance, boolean isHash);

	long sadd(String key, Object value, String redisInstance, boolean isHash);

	long hput(String key, String field, Object value, String redisInstance, boolean isHash);

	Boolean hexists(String key, String field, String redisInstance, boolean isHash);

	Object hget(String key, String field, String redisInstance, boolean isHash);

	long hdel(String key, String field, String redisInstance, boolean isHash);

	long srem(String key, Object members, String redisInstance, boolean isHash);

	long smove(String srckey, String dstkey, Object value, String redisInstance, boolean isHash);

	boolean hdelall(String key, String redisInstance, boolean isHash);

	long hput(String key, String field, Object value, int TTL, String redisInstance, boolean isHash);

	long hmput(String key, int TTL, Map<String, Object> values, String redisInstance, boolean isHash);

	Map<String, Object> hgetAll(String key, String redisInstance, boolean isHash);

	long expire(String key, int ttl, String redisInstance, boolean isHash);

	List<Object> getList(String key, String redisInstance, boolean isHash);
}
