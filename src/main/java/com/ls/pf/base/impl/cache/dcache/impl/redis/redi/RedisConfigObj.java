/*
 * Holds one Redis instance's address and pool limits as parsed from one instance element; with no
 * setters, the settings stay as read.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

/**
 * One Redis instance of cacheconfig/cache.xml and the settings of its pool.
 */
public class RedisConfigObj {

	/**
	 * The name callers pass as instanceId, such as "default" or "second".
	 */
	private String id;
	private String host;
	private int port;
	/**
	 * Pool limits; missing attributes default to 100 active, 10 idle and a wait of 1000.
	 */
	private int maxActive;
	private int maxIdle;
	private long maxWait;
	private boolean testOnBorrow;
	private boolean testOnReturn;

	public RedisConfigObj(String id, String host, int port, int maxActive, int maxIdle, long maxWait,
			boolean testOnBorrow, boolean testOnReturn) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.maxWait = maxWait;
		this.testOnBorrow = testOnBorrow;
		this.testOnReturn = testOnReturn;
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}
}
