/*
 * Lifecycle of a cache source: set the config file, start, take the cache, then stop.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

public interface ICacheManager<T> {

	void setConfigFile(String configFile);

	void start();

	void stop();

	T getCache();
}
