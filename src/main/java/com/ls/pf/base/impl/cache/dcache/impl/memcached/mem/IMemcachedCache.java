/*
 * Key-value calls on memcached; expiry comes as a Date or as TTL seconds, and add and replace
 * report whether they wrote.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

import java.util.Date;
import java.util.Set;

public interface IMemcachedCache {

	boolean containsKey(String key);

	Object put(String key, Object value);

	Object put(String key, Object value, Date expiry);

	Object put(String key, Object value, int TTL);

	Object remove(String key);

	boolean add(String key, Object value);

	boolean add(String key, Object value, Date expiry);

	/**
	 * Writes only over an existing key, the counterpart of add.
	 */
	boolean replace(String key, Object value);

	boolean replace(String key, Object value, Date expiry);

	Object get(String key);

	/** The keys the servers hold now. */
	Set<String> keySet();
}
