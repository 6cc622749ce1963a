/*
 * Builds and holds Redis connections from a config file. Names ending in ".xml" go to loadConfig,
 * which fills a static list of instance configs and heartRate; initPool then makes one JedisPool
 * per instance in two static maps keyed by id. Other names go to loadClusterConfig, which parses
 * key=value lines into a static JedisCluster. The constructor also registers JedisListener so that
 * clientMap tracks clients, then starts a RedisPing daemon that pings idle ones. Callers borrow
 * and return clients by instance id, or choose a pool by key hash with getJedisPool and
 * dispatchkeys, which share one modulo scheme.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util.CheckFileUtil;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.w3c.dom.Document;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisNotification;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public class RedisCacheManager {

	private static ILogger logger = LoggerHelper.getLogger(RedisCacheManager.class);
	private static String defaultInstanceId = "default";
	private static List<RedisConfigObj> redisConfigObjList;
	/**
	 * Unlike the static pools this belongs to each manager, so each RedisPing thread reads the
	 * value loaded by its own constructor.
	 */
	private int heartRate = 0;
	/**
	 * Set only by loadClusterConfig; the XML path leaves whatever an earlier manager stored.
	 */
	private static JedisCluster jedis = null;

	public static JedisCluster getJedis() {
		return jedis;
	}

	public static void setJedis(JedisCluster jedis) {
		RedisCacheManager.jedis = jedis;
	}

	/**
	 * Filled and emptied by JedisListener under keys of the form "a" plus hash code, and scanned
	 * by RedisPing.
	 */
	public static ConcurrentHashMap<String, Jedis> clientMap = new ConcurrentHashMap<String, Jedis>();

	public static ConcurrentHashMap<String, Jedis> getClientMap() {
		return clientMap;
	}

	public static void setClientMap(ConcurrentHashMap<String, Jedis> clientMap) {
		RedisCacheManager.clientMap = clientMap;
	}

	/**
	 * Heartbeat task: every round it walks the shared client map, pings clients that are not in
	 * use and drops the ones whose ping throws.
	 */
	class RedisPing implements Runnable {

		public ConcurrentHashMap<String, Jedis> tmpMaps = new ConcurrentHashMap<String, Jedis>();

		public void run() {
			boolean flag = true;
			// The heartbeat runs only when heartRate is nonzero, and only loadConfig assigns
			// heartRate.
			if (heartRate == 0)
				flag = false;

			// flag never changes inside the loop, so a started heartbeat runs as long as the JVM
			// does; an interrupt during sleep only skips that round.
			while (flag) {
				try {
					// Each round waits heartRate seconds before pinging.
					Thread.sleep(heartRate * 1000);
					// getClientMap returns the live shared map, so removing a client from tmpMaps
					// also removes it from clientMap.
					tmpMaps = getClientMap();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					continue;
				}
				System.out.println("客户端连接池个数：" + tmpMaps.size());
				Jedis jedis = null;
				// Iterating a ConcurrentHashMap key set allows the removal below without
				// ConcurrentModificationException.
				for (String key : tmpMaps.keySet()) {
					jedis = tmpMaps.get(key);
					// Clients already marked in use are skipped, so a ping never runs on a
					// client that is busy, and only a client marked here is freed again.
					boolean idle = jedis.isUse.compareAndSet(false, true);
					try {
						if (idle) {
							System.out.println("发送心跳");
							jedis.ping();
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("坏掉的客户端***************");
						// The key is built the same way as in JedisListener, so the broken client
						// leaves clientMap itself.
						tmpMaps.remove("a" + jedis.hashCode());
					} finally {
						if (idle)
							jedis.isUse.set(false);
					}

					// Looking the key up again after a possible removal makes the printout show
					// null for a dropped client.
					String mykey = "a" + jedis.hashCode();
					// 清理资源
					jedis = null;
					System.out.println("tester" + "null:" + clientMap.get(mykey));
				}
				// 清理资源
				tmpMaps = null;
			}
		}
	}

	/**
	 * RedisCacheManager
	 * 
	 * @param configFile
	 */
	public RedisCacheManager(String configFile) {
		System.out.println("$$$$$$$!!!!!!===" + " CONFIG_FILE== " + configFile);
		// Registers the listener only if none is set yet, so later managers reuse the first
		// listener.
		JedisNotification.LISTENER.compareAndSet(null, new JedisListener());
		if (configFile.endsWith(".xml")) {
			this.loadConfig(configFile);
		} else {
			this.loadClusterConfig(configFile);
		}
		// Runs after either loader; after a cluster config it does nothing unless an earlier XML
		// load left a config list.
		initPool();
		Thread ping = new Thread(new RedisPing(), "RedisPing");
		// As a daemon, the heartbeat thread does not keep the JVM running.
		ping.setDaemon(true);
		ping.start();

	}

	/**
	 * Insertion order follows the config list; getJedisPool and dispatchkeys index this order by
	 * position, so reordering instances remaps keys.
	 */
	private static LinkedHashMap<String, Pool<Jedis>> jedisPoolMap = new LinkedHashMap<String, Pool<Jedis>>();

	/**
	 * Holds the same pool objects as jedisPoolMap, looked up directly by instance id.
	 */
	private static Map<String, Pool<Jedis>> noHashJedisPoolMap = new ConcurrentHashMap<String, Pool<Jedis>>();

	public List<Pool<Jedis>> jedisPoolList = new ArrayList<Pool<Jedis>>();

	public LinkedHashMap<String, Pool<Jedis>> getJedisPoolMap() {
		return jedisPoolMap;
	}

	public void loadClusterConfig(String configFile) {
		try {

			File f = null;
			// 优先从类路径加载，找不到时按文件路径加载
			URL url = this.getClass().getClassLoader().getResource(configFile);
			if (url == null) {
				f = new File(configFile);
				// 加载配置文件
				int MaxIdle = 100;
				int MaxTotal = 100;
				long MaxWaitMillis = 1000;
				int MinIdle = 3;
				boolean TestOnBorrow = true;
				boolean TestOnReturn = false;

				// HostAndPort entries in a set, so a repeated host line adds only one node.
				Set<HostAndPort> nodes = new HashSet<HostAndPort>();
				JedisPoolConfig config = new JedisPoolConfig();
				try {
					FileInputStream fileInputStream = new FileInputStream(f);
					InputStreamReader io = new InputStreamReader(fileInputStream);
					BufferedReader reader = new BufferedReader(io);
					String configinfo = null;
					while ((configinfo = reader.readLine()) != null) {
						if (configinfo.contains("host")) {
							nodes.add(new HostAndPort(configinfo.split(":")[0].split("=")[1], Integer
									.parseInt(configinfo.split(":")[1])));
						} else if (configinfo.contains("MaxIdle")) {
							MaxIdle = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MaxTotal")) {
							MaxTotal = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MaxWaitMillis")) {
							MaxWaitMillis = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MinIdle")) {
							MinIdle = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("TestOnBorrow")) {
							TestOnBorrow = Boolean.parseBoolean(configinfo.split("=")[1]);
						} else if (configinfo.contains("TestOnReturn")) {
							TestOnReturn = Boolean.parseBoolean(configinfo.split("=")[1]);
						}
					}
					reader.close();
					io.close();
					fileInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				config.setMaxIdle(MaxIdle);
				config.setMaxTotal(MaxTotal);
				config.setMaxWaitMillis(MaxWaitMillis);
				config.setMinIdle(MinIdle);
				config.setTestOnBorrow(TestOnBorrow);
				config.setTestOnReturn(TestOnReturn);
				// Arguments are 5000 ms connection timeout, 5000 ms socket timeout and 5 attempts,
				// followed by the password and the pool settings.
				jedis = new JedisCluster(nodes, 5000, 5000, 5, "REDIS_PASSWORD", config);
			} else {

				// Same parsing as the file branch, reading the classpath resource stream instead.
				int MaxIdle = 100;
				int MaxTotal = 100;
				long MaxWaitMillis = 1000;
				int MinIdle = 3;
				boolean TestOnBorrow = true;
				boolean TestOnReturn = false;

				Set<HostAndPort> nodes = new HashSet<HostAndPort>();
				JedisPoolConfig config = new JedisPoolConfig();
				try {
					InputStreamReader io = new InputStreamReader(url.openStream());
					BufferedReader reader = new BufferedReader(io);
					String configinfo = null;
					while ((configinfo = reader.readLine()) != null) {
						if (configinfo.contains("host")) {
							nodes.add(new HostAndPort(configinfo.split(":")[0].split("=")[1], Integer
									.parseInt(configinfo.split(":")[1])));
						} else if (configinfo.contains("MaxIdle")) {
							MaxIdle = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MaxTotal")) {
							MaxTotal = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MaxWaitMillis")) {
							MaxWaitMillis = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("MinIdle")) {
							MinIdle = Integer.parseInt(configinfo.split("=")[1]);
						} else if (configinfo.contains("TestOnBorrow")) {
							TestOnBorrow = Boolean.parseBoolean(configinfo.split("=")[1]);
						} else if (configinfo.contains("TestOnReturn")) {
							TestOnReturn = Boolean.parseBoolean(configinfo.split("=")[1]);
						}
					}
					reader.close();
					io.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				config.setMaxIdle(MaxIdle);
				config.setMaxTotal(MaxTotal);
				config.setMaxWaitMillis(MaxWaitMillis);
				config.setMinIdle(MinIdle);
				config.setTestOnBorrow(TestOnBorrow);
				config.setTestOnReturn(TestOnReturn);
				jedis = new JedisCluster(nodes, 5000, 5000, 5, "REDIS_PASSWORD", config);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 根据xml 文件加载 redis 配置
	 * 
	 * @param configFile
	 */
	public void loadConfig(String configFile) {
		try {
			// heartRate is copied from CheckFileUtil's static field right after the document is
			// wrapped.
			File f = null;
			Document doc = null;
			// 优先从类路径加载，找不到时按文件路径加载
			URL url = this.getClass().getClassLoader().getResource(configFile);
			if (url == null) {
				f = new File(configFile);
				// 加载配置文件
				doc = XmlUtils.parse(f);
			} else {
				doc = XmlUtils.parse(url.openStream());
			}
			// If parsing yields no document, the previous config list and heartRate stay
			// unchanged.
			if (doc != null) {
				// 封装配置信息
				redisConfigObjList = CheckFileUtil.wrapConfigObject(doc);
				heartRate = CheckFileUtil.heartRate;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Clearing both maps first makes a reload replace the pools rather than add to them; a null
	 * config list returns early and keeps the current pools.
	 */
	private static void initPool() {
		if (redisConfigObjList == null) {
			return;
		}
		jedisPoolMap.clear();
		noHashJedisPoolMap.clear();
		for (RedisConfigObj instanceObj : redisConfigObjList) {
			// With duplicate ids the later config's pool wins in both maps, while the
			// LinkedHashMap keeps the first id's position.
			Pool<Jedis> pool = new JedisPool(initRedisConfig(instanceObj), instanceObj.getHost(), instanceObj.getPort());
			jedisPoolMap.put(instanceObj.getId(), pool);
			noHashJedisPoolMap.put(instanceObj.getId(), pool);
		}
	}

	/**
	 * MinIdle is not set here, so the pool library's default applies.
	 */
	private static GenericObjectPoolConfig initRedisConfig(RedisConfigObj instanceObj) {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(instanceObj.getMaxActive());
		config.setMaxIdle(instanceObj.getMaxIdle());
		config.setMaxWaitMillis(instanceObj.getMaxWait());
		config.setTestOnBorrow(instanceObj.isTestOnBorrow());
		config.setTestOnReturn(instanceObj.isTestOnReturn());
		return config;
	}

	/**
	 * Picks a pool by abs(hash) modulo pool count over the insertion order. Example: "ab" hashes
	 * to 97*31+98 = 3105; with 3 pools 3105 % 3 = 0, the first pool. Widening to long before
	 * negating keeps Integer.MIN_VALUE positive; with no pools the modulo throws
	 * ArithmeticException.
	 */
	public Pool<Jedis> getJedisPool(String key) throws JedisConnectionException {
		int moduleSize = jedisPoolMap.size();
		long hashCode = key.hashCode();
		if (hashCode < 0) {
			hashCode = (-hashCode);
		}
		int moduleNum = (int) (hashCode % moduleSize);
		// The key set is copied into an array on every call to index it by position.
		String[] poolArray = new String[moduleSize];
		jedisPoolMap.keySet().toArray(poolArray);
		String hashkey = poolArray[moduleNum];
		return jedisPoolMap.get(hashkey);
	}

	/**
	 * Borrows a client from the named instance's pool; an id with no pool makes instancePool
	 * return null, so this throws NullPointerException.
	 */
	public static Jedis getJedis(String instanceId) throws JedisConnectionException {
		return instancePool(instanceId).getResource();
	}

	/**
	 * Uses the same null or empty id rule as getJedis, so the client goes back to the pool it came
	 * from.
	 */
	public static void returnJedis(Jedis jedis, String instanceId) {
		returnResource(jedis, instancePool(instanceId));
	}

	/** A client whose connection broke goes back as broken, so that the pool destroys it. */
	public static void returnResource(Jedis jedis, Pool<Jedis> pool) {
		if (jedis != null && jedis.getClient().isBroken()) {
			pool.returnBrokenResource(jedis);
		} else {
			pool.returnResource(jedis);
		}
	}

	/** The pool of the named instance; a null or empty id names "default". */
	private static Pool<Jedis> instancePool(String instanceId) {
		return noHashJedisPoolMap.get(instanceId != null && !"".equals(instanceId) ? instanceId : defaultInstanceId);
	}

	/**
	 * 清除Jedis连接
	 * 
	 * @param jedis
	 */
	public static void returnBrokenResource(Jedis jedis, String instanceId) {
		if (jedis != null){
			if (instanceId != null && !"".equals(instanceId)) {
				noHashJedisPoolMap.get(instanceId).returnBrokenResource(jedis);
			} else {
				noHashJedisPoolMap.get(defaultInstanceId).returnBrokenResource(jedis);
			}
		}
	}



	/**
	 * 批量分配key
	 * 
	 * @param map
	 *            需要分配到的 key
	 * @return 分配好后的 key list
	 */
	public List<List> dispatchkeys(Map<String, Object> map) {
		List<List> list = new ArrayList<List>();
		int moduleSize = jedisPoolMap.size();
		for (int j = 0; j < moduleSize; j++) {
			List<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
			list.add(list2);
		}

		// Keys are copied to an array first, so the loop iterates over a fixed snapshot of the key
		// set.
		String[] mapkeys = new String[map.size()];
		for (String skey : map.keySet().toArray(mapkeys)) {
			long hashCode = skey.hashCode();
			if (hashCode < 0) {
				hashCode = (-hashCode);
			}
			int moduleNum = (int) (hashCode % moduleSize);
			List tmp = list.get(moduleNum);
			Map tmpMap = new HashMap();
			tmpMap.put(skey, map.get(skey));
			tmp.add(tmpMap);
		}
		return list;
	}

	/**
	 * 批量分配key
	 * 
	 * @param keyList
	 *            需要分配到的 key
	 * @return 分配好后的 key list
	 */
	public List<List> dispatchkeys(List<Object> keyList) {
		List<List> list = new ArrayList<List>();
		int moduleSize = jedisPoolMap.size();
		for (int j = 0; j < moduleSize; j++) {
			List<String> list2 = new ArrayList<String>();
			list.add(list2);
		}

		for (Object skey : keyList) {
			long hashCode = skey.toString().hashCode();
			if (hashCode < 0) {
				hashCode = (-hashCode);
			}
			int moduleNum = (int) (hashCode % moduleSize);
			List tmp = list.get(moduleNum);
			tmp.add(skey.toString());
		}
		return list;
	}

	/**
	 * Runs only the constructor on a fixed local path; because the heartbeat is a daemon, the JVM
	 * exits once setup ends.
	 */
	public static void main(String[] args) {
		new RedisCacheManager("D:\\workspace\\com.ls.pf.base.impl.cache\\cacheconfig\\cache.xml");
	}

}
