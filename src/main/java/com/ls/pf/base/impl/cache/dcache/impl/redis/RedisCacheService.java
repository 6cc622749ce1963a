/*
 * Wraps Jedis calls for plain values, hashes, lists, sets and counters behind IRemoteCacheService.
 * Keys become bytes through BytesCoverUtil.getBytes, values are stored as coverToData bytes and
 * read back with coverToValue. Each method first picks a client. With isHash true it asks the
 * RedisCacheManager for the pool that owns the key and borrows from it; otherwise it takes the
 * client registered under redisInstance. The finally block must hand the client back the same way
 * it was obtained. Most errors are printed and swallowed, so callers see null, 0, false or an
 * empty collection, and the batch methods send one pipeline per group that manager.dispatchkeys
 * forms.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisCacheManager;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util.BytesCoverUtil;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gemini.blueprint.context.support.internal.classloader.CachingBundleClassLoaderFactory;
import org.osgi.framework.Bundle;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.util.Pool;

public class RedisCacheService implements IRemoteCacheService {

	// 缺省系统日志对象
	private static ILogger logger = LoggerHelper
			.getLogger(RedisCacheService.class);

	/**
	 * Holds the pools for the isHash paths. Replacing it through setManager changes only those
	 * paths, since the non-hash paths call RedisCacheManager's static methods.
	 */
	private RedisCacheManager manager;

	/**
	 * Used only by get, to obtain a class loader for a given OSGi bundle.
	 */
	private CachingBundleClassLoaderFactory loaderClassFactoryWithCache = new CachingBundleClassLoaderFactory();

	/**
	 * Builds the manager from the given configuration file path; every isHash lookup goes through
	 * it.
	 */
	public RedisCacheService(String configFile) {
		manager = new RedisCacheManager(configFile);
	}

	public RedisCacheManager getManager() {
		return manager;
	}

	public void setManager(RedisCacheManager manager) {
		this.manager = manager;
	}

	/**
	 * Stores value with SET, which overwrites any existing value and clears any expiry; a null or
	 * empty key skips the write. The argument is returned unchanged whether or not the write
	 * succeeded, since failures are only printed.
	 */
	public Object put(String key, Object value, String redisInstance,
			boolean isHash) {
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				// In hash mode the pool is chosen from the key itself, so redisInstance is
				// ignored.
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				jedis.set(BytesCoverUtil.getBytes(key),
						BytesCoverUtil.coverToData(value));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return value;
	}

	/**
	 * Same as the other put but with SETEX, so TTL is in seconds. Redis rejects a TTL of zero or
	 * less; that error is printed and the value is still returned.
	 */
	public Object put(String key, Object value, int TTL, String redisInstance,
			boolean isHash) {
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				jedis.setex(BytesCoverUtil.getBytes(key), TTL,
						BytesCoverUtil.coverToData(value));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return value;
	}

	/**
	 * Writes only when the key is absent (SETNX); true when the value was written.
	 */
	public boolean add(String key, Object value, String redisInstance,
			boolean isHash) {
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				return jedis.setnx(BytesCoverUtil.getBytes(key),
						BytesCoverUtil.coverToData(value)) == 1;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return false;
	}

	/**
	 * Writes only when the key is absent, with the key expiring at expiry; true when the value was
	 * written.
	 */
	public boolean add(String key, Object value, Date expiry,
			String redisInstance, boolean isHash) {
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				// The PX argument is the time left in milliseconds: an expiry 5000 ms after now
				// gives PX 5000. An expiry already passed gives zero or less, which Redis rejects,
				// and a null expiry throws right here; both are printed and end in false. SET with
				// NX replies OK only when it wrote.
				return "OK".equals(jedis.set(BytesCoverUtil.getBytes(key),
						BytesCoverUtil.coverToData(value), BytesCoverUtil.getBytes("NX"),
						BytesCoverUtil.getBytes("PX"), expiry.getTime() - System.currentTimeMillis()));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return false;
	}

	/**
	 * Reads using the thread's current context class loader.
	 */
	public Object get(String key, String redisInstance, boolean isHash) {
		return get(key, null, redisInstance, isHash);
	}

	/**
	 * Reads a value and decodes it while a chosen class loader is installed as the thread's
	 * context loader. Lookups made through that loader during coverToValue therefore see the
	 * bundle's classes.
	 */
	public Object get(String key, Bundle bundle, String redisInstance,
			boolean isHash) {
		Object obj = null;
		// Remembered so the outer finally can put it back, even when the read fails.
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		ClassLoader classLoader = null;
		if (bundle != null) {
			classLoader = this.loaderClassFactoryWithCache
					.createClassLoader(bundle);
		} else {
			classLoader = ccl;
		}
		try {
			Thread.currentThread().setContextClassLoader(classLoader);
			// The blank-key check sits inside the outer try so the loader is still restored; a
			// blank key returns null.
			if (key != null && !"".equals(key)) {
				Jedis jedis = null;
				Pool<Jedis> pool = null;
				if (isHash) {
					pool = this.manager.getJedisPool(key);
					jedis = pool.getResource();
				} else {
					jedis = RedisCacheManager.getJedis(redisInstance);
				}
				try {
					byte[] b = jedis.get(BytesCoverUtil.getBytes(key));
					obj = BytesCoverUtil.coverToValue(b);
				} catch (Exception e) {
					if (isHash) {
						// The client is reported as broken instead of being reused, so the pool
						// can discard it.
						pool.returnBrokenResource(jedis);
					} else {
						RedisCacheManager
								.returnBrokenResource(jedis, redisInstance);
					}
					// Given back once: the finally block has nothing left to return.
					jedis = null;
					e.printStackTrace();
				} finally {
					if (isHash) {
						RedisCacheManager.returnResource(jedis, pool);
					} else {
						RedisCacheManager.returnJedis(jedis, redisInstance);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Thread.currentThread().setContextClassLoader(ccl);
		}
		return obj;
	}

	/**
	 * Deletes with the String overload of DEL, while most methods here send keys as bytes. The
	 * result is the Long count of removed keys (0 or 1), or null for a blank key or an error.
	 */
	public Object remove(String key, String redisInstance, boolean isHash) {
		Object obj = null;
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				obj = jedis.del(key);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return obj;
	}

	/**
	 * Has no blank-key check: a null key goes straight to getJedisPool and getBytes. Returns false
	 * on an error as well as for a missing key.
	 */
	public boolean containsKey(String key, String redisInstance, boolean isHash) {
		boolean contains = false;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			contains = jedis.exists(BytesCoverUtil.getBytes(key));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return contains;
	}

	/**
	 * Runs KEYS with the pattern. In hash mode the pool is chosen from the pattern string itself,
	 * so only keys on that one pool are listed. There is no catch, so a Redis error reaches the
	 * caller, while the finally block still returns the client.
	 */
	public Set<String> getKeysByPattern(String pattern, String redisInstance,
			boolean isHash) {
		Set<String> set = new HashSet<String>();
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(pattern);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			set = jedis.keys(pattern);
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return set;
	}

	public List<Object> getList(String key, String redisInstance, boolean isHash) {
		List<Object> list = new ArrayList<Object>();
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			// LRANGE's stop index is inclusive and Redis clamps it to the end, so passing the
			// length reads the whole list: for 3 elements, 0..3 returns all 3. LLEN and LRANGE are
			// two separate commands.
			List<byte[]> tplist = jedis.lrange(BytesCoverUtil.getBytes(key), 0,
					jedis.llen(BytesCoverUtil.getBytes(key)));
			for (byte[] lb : tplist) {
				list.add(BytesCoverUtil.coverToValue(lb));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return list;
	}

	public long hdel(String key, String field, String redisInstance,
			boolean isHash) {
		long delres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			delres = jedis.hdel(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.getBytes(field));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return delres;
	}

	/**
	 * Empties a hash field by field: HGETALL lists the fields, then one HDEL per field is sent, so
	 * other writers can interleave. Redis removes the key itself once its last field goes. Returns
	 * true even when the hash was empty or missing, and false only on an error.
	 */
	public boolean hdelall(String key, String redisInstance, boolean isHash) {
		boolean delres = false;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			Map map = jedis.hgetAll(key);
			Iterator keyterator = map.entrySet().iterator();
			while (keyterator.hasNext()) {
				Map.Entry entry = (Map.Entry) keyterator.next();
				jedis.hdel(BytesCoverUtil.getBytes(key),
						BytesCoverUtil.getBytes(entry.getKey().toString()));
			}
			delres = true;
		} catch (Exception e) {
			delres = false;
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return delres;
	}

	/**
	 * True only when the field is present; an error also yields false.
	 */
	public Boolean hexists(String key, String field, String redisInstance,
			boolean isHash) {
		boolean checkres = false;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			checkres = jedis.hexists(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.getBytes(field));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return checkres;
	}

	/**
	 * A missing field makes HGET return null bytes, which are handed to coverToValue as they are.
	 */
	public Object hget(String key, String field, String redisInstance,
			boolean isHash) {
		Object obj = null;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			byte[] b = jedis.hget(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.getBytes(field));
			obj = BytesCoverUtil.coverToValue(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return obj;
	}

	/**
	 * Field names are turned back into Strings with getString and values are decoded one by one. A
	 * missing key gives an empty map; if decoding fails partway, the map holds the fields decoded
	 * so far.
	 */
	public Map<String, Object> hgetAll(String key, String redisInstance,
			boolean isHash) {
		Map<String, Object> mp = new HashMap<String, Object>();
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			Map<byte[], byte[]> bytemp = jedis.hgetAll(BytesCoverUtil
					.getBytes(key));
			Iterator keyterator = bytemp.entrySet().iterator();
			while (keyterator.hasNext()) {
				Map.Entry entry = (Map.Entry) keyterator.next();
				String keys = BytesCoverUtil.getString((byte[]) entry.getKey());
				Object ob = BytesCoverUtil.coverToValue((byte[]) entry
						.getValue());
				mp.put(keys, ob);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return mp;
	}

	/**
	 * Returns HSET's reply: 1 when the field is new, 0 when it replaced an existing value or on an
	 * error.
	 */
	public long hput(String key, String field, Object value,
			String redisInstance, boolean isHash) {
		long putres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			putres = jedis.hset(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.getBytes(field),
					BytesCoverUtil.coverToData(value));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return putres;
	}

	public long hput(String key, String field, Object value, int TTL,
			String redisInstance, boolean isHash) {
		long putres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			putres = jedis.hset(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.getBytes(field),
					BytesCoverUtil.coverToData(value));
			// The TTL, in seconds, applies to the whole hash and is reset on every call, so each
			// call here extends the life of all fields of the key.
			jedis.expire(BytesCoverUtil.getBytes(key), TTL);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return putres;
	}

	/**
	 * INCR treats a missing key as 0, so the first call returns 1. If Redis refuses the stored
	 * value as a non-integer, 0 is returned.
	 */
	public long incr(String key, String redisInstance, boolean isHash) {
		long returnres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			returnres = jedis.incr(BytesCoverUtil.getBytes(key));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return returnres;
	}

	/**
	 * Pushes onto the head; rpop takes from the tail, so pairing the two gives first-in, first-out
	 * order. Returns the list length after the push.
	 */
	public long lpush(String key, Object value, String redisInstance,
			boolean isHash) {
		long pushres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			pushres = jedis.lpush(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.coverToData(value));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return pushres;
	}

	/**
	 * An empty or missing list makes RPOP return null bytes, which are handed to coverToValue as
	 * they are.
	 */
	public Object rpop(String key, String redisInstance, boolean isHash) {
		Object rpobj = null;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			byte[] listob = jedis.rpop(BytesCoverUtil.getBytes(key));
			rpobj = BytesCoverUtil.coverToValue(listob);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return rpobj;
	}

	/**
	 * Members are compared as encoded bytes, so two values count as the same member only if
	 * coverToData gives equal bytes. Returns 1 if added, 0 if already present.
	 */
	public long sadd(String key, Object value, String redisInstance,
			boolean isHash) {
		long saddres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			saddres = jedis.sadd(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.coverToData(value));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return saddres;
	}

	/**
	 * In hash mode the client is picked from skey alone, so dkey is sent to that same pool.
	 * Returns 1 when the member moved, 0 when it was not in skey.
	 */
	public long smove(String skey, String dkey, Object value,
			String redisInstance, boolean isHash) {
		long smoveres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(skey);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			smoveres = jedis.smove(BytesCoverUtil.getBytes(skey),
					BytesCoverUtil.getBytes(dkey),
					BytesCoverUtil.coverToData(value));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return smoveres;
	}

	/**
	 * Returns 1 when the member was removed, 0 otherwise. The value must encode to the same bytes
	 * as when it was added.
	 */
	public long srem(String key, Object value, String redisInstance,
			boolean isHash) {
		long srmoveres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			srmoveres = jedis.srem(BytesCoverUtil.getBytes(key),
					BytesCoverUtil.coverToData(value));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return srmoveres;
	}

	/**
	 * Writes several hashes, one HMSET each: every entry of hmaps is a hash key mapped to a Map of
	 * field to value. The result is always 1, even after errors.
	 */
	public long batchHPut(Map<String, Object> hmaps, String redisInstance,
			boolean isHash) {
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			// dispatchkeys returns groups, each a list of maps. The pool for a group comes from
			// the first key of its first map, so every hash key in the group is sent to that pool.
			List l = this.manager.dispatchkeys(hmaps);
			for (int i = 0; i < l.size(); i++) {
				List sblist = (List) l.get(i);
				// Empty groups are skipped, so no client is borrowed for them.
				if (sblist.size() == 0)
					continue;
				try {
					// No client of an earlier group is given back again if this one fails.
					jedis = null;
					Map<String, Map> bmap = (Map<String, Map>) sblist.get(0);
					String tempkey[] = new String[bmap.size()];
					String bkey[] = bmap.keySet().toArray(tempkey);
					pool = this.manager.getJedisPool(bkey[0]);
					jedis = pool.getResource();
					Pipeline pipeline = jedis.pipelined();
					for (int j = 0; j < sblist.size(); j++) {
						Map<String, Map> sbmap = (Map<String, Map>) sblist
								.get(j);
						for (String bgkey : sbmap.keySet()) {
							Map<byte[], byte[]> tmap = new HashMap<byte[], byte[]>();
							// The group maps supply only the hash keys; field values are always
							// read back from hmaps.
							Map map = (Map) hmaps.get(bgkey);
							Iterator keyterator = map.entrySet().iterator();
							while (keyterator.hasNext()) {
								Map.Entry entry = (Map.Entry) keyterator.next();
								// Each value is looked up again by the field's toString, which
								// finds it only when the field names are Strings.
								tmap.put(BytesCoverUtil.getBytes(entry.getKey()
										.toString()), BytesCoverUtil
										.coverToData(map.get(entry.getKey()
												.toString())));
							}
							pipeline.hmset(BytesCoverUtil.getBytes(bgkey),
									tmap);
						}
					}
					// One round trip per group. An error here skips the rest of this group but not
					// the later groups.
					pipeline.sync();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					RedisCacheManager.returnResource(jedis, pool);
				}
			}
			return 1;
		} else {
			// Without hashing, every hash goes through a single pipeline on the named instance.
			jedis = RedisCacheManager.getJedis(redisInstance);
			try {
				Pipeline pipeline = jedis.pipelined();
				for (String bgkey : hmaps.keySet()) {
					Map<byte[], byte[]> tmap = new HashMap<byte[], byte[]>();
					Map map = (Map) hmaps.get(bgkey);
					Iterator keyterator = map.entrySet().iterator();
					while (keyterator.hasNext()) {
						Map.Entry entry = (Map.Entry) keyterator.next();
						tmap.put(BytesCoverUtil.getBytes(entry.getKey()
								.toString()), BytesCoverUtil.coverToData(map
								.get(entry.getKey().toString())));
					}
					pipeline.hmset(BytesCoverUtil.getBytes(bgkey), tmap);
				}
				pipeline.sync();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			} finally {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
	}

	/**
	 * Each entry maps a hash key to one field name, a String, to delete from it, so a call removes
	 * at most one field per hash. Always returns 1.
	 */
	public long batchHDelete(Map<String, Object> key_fieldKey,
			String redisInstance, boolean isHash) {
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			List l = this.manager.dispatchkeys(key_fieldKey);
			for (int i = 0; i < l.size(); i++) {
				List sblist = (List) l.get(i);
				if (sblist.size() == 0)
					continue;
				try {
					jedis = null;
					Map<String, Object> bmap = (Map<String, Object>) sblist
							.get(0);
					String tempkey[] = new String[bmap.size()];
					String bkey[] = bmap.keySet().toArray(tempkey);
					// As in batchHPut, the first key of the group's first map picks the pool for
					// the whole group.
					pool = this.manager.getJedisPool(bkey[0]);
					jedis = pool.getResource();
					Pipeline pipeline = jedis.pipelined();
					for (int j = 0; j < sblist.size(); j++) {
						Map<String, Object> submap = (Map<String, Object>) sblist
								.get(j);
						for (String bgkey : submap.keySet()) {
							pipeline.hdel(BytesCoverUtil.getBytes(bgkey),
									BytesCoverUtil.getBytes((String) submap
											.get(bgkey)));
						}
					}
					pipeline.sync();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					RedisCacheManager.returnResource(jedis, pool);
				}
			}
			return 1;
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
			try {
				Pipeline pipeline = jedis.pipelined();
				for (String bgkey : key_fieldKey.keySet()) {
					pipeline.hdel(BytesCoverUtil.getBytes(bgkey),
							BytesCoverUtil.getBytes((String) key_fieldKey
									.get(bgkey)));
				}
				pipeline.sync();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			} finally {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
	}

	/**
	 * Deletes whole keys in pipelines and returns 1 whatever the outcome.
	 */
	public long batchDelete(List<Object> bkeys, String redisInstance,
			boolean isHash) {
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			List l = this.manager.dispatchkeys(bkeys);
			for (int i = 0; i < l.size(); i++) {
				List sblist = (List) l.get(i);
				if (sblist.size() != 0) {
					String key = (String) sblist.get(0);
					pool = this.manager.getJedisPool(key);
					// The client is borrowed before the try, so a failure to get it reaches the
					// caller and skips the remaining groups.
					jedis = pool.getResource();
					Pipeline pipeline = jedis.pipelined();
					try {
						for (int j = 0; j < sblist.size(); j++) {
							// Keys go through the String overload of DEL here, whereas the
							// non-hash branch below sends them as getBytes bytes.
							pipeline.del(sblist.get(j).toString());
						}
						pipeline.sync();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						RedisCacheManager.returnResource(jedis, pool);
					}
				}
			}
			return 1;
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
			try {
				Pipeline pipeline = jedis.pipelined();
				for (int i = 0; i < bkeys.size(); i++) {
					String key = bkeys.get(i).toString();
					pipeline.del(BytesCoverUtil.getBytes(key));
				}
				pipeline.sync();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			} finally {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
	}

	/**
	 * Returns 1 when the TTL was set, and 0 when the key does not exist, is blank, or on an error.
	 */
	public long expire(String key, int ttl, String redisInstance,
			boolean isHash) {
		long res = 0;
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				res = jedis.expire(BytesCoverUtil.getBytes(key), ttl);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return res;
	}

	/**
	 * Writes all fields, then sets the TTL in seconds on the whole hash. The result starts at 1
	 * and drops to 0 only on an error, so a blank key, which skips the write, still returns 1.
	 */
	public long hmput(String key, int ttl, Map<String, Object> map,
			String redisInstance, boolean isHash) {
		long res = 1;
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				Map<byte[], byte[]> tmap = new HashMap<byte[], byte[]>();
				Iterator keyterator = map.entrySet().iterator();
				while (keyterator.hasNext()) {
					Map.Entry entry = (Map.Entry) keyterator.next();
					tmap.put(BytesCoverUtil.getBytes(entry.getKey().toString()),
							BytesCoverUtil.coverToData(map.get(entry.getKey()
									.toString())));
				}
				// Redis rejects HMSET with an empty map; the error is printed, expire is not
				// run and the result is 0.
				jedis.hmset(BytesCoverUtil.getBytes(key), tmap);
				// This is a separate command from HMSET: if it fails, the fields stay written
				// without the new TTL, yet the method reports 0.
				jedis.expire(BytesCoverUtil.getBytes(key), ttl);
			} catch (Exception e) {
				res = 0;
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return res;
	}

	/**
	 * Gives one result per field, in the order of fields; a field missing from the hash comes back
	 * from HMGET as null bytes before decoding. A blank key, a null fields array or an error gives
	 * an empty or partly filled list.
	 */
	public List<Object> hmget(String key, String[] fields,
			String redisInstance, boolean isHash) {
		List<Object> oblist = new ArrayList<Object>();
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				byte[][] bs = new byte[fields.length][];
				for (int i = 0; i < fields.length; i++) {
					bs[i] = BytesCoverUtil.getBytes(fields[i]);
				}
				List<byte[]> list = jedis.hmget(BytesCoverUtil.getBytes(key),
						bs);
				for (int j = 0; j < list.size(); j++) {
					Object ob = BytesCoverUtil.coverToValue(list.get(j));
					oblist.add(ob);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return oblist;
	}

	/**
	 * HMSET does not touch expiry, so any existing TTL on the key stays as it is. A blank key also
	 * returns 1, since only an error sets 0.
	 */
	public long hmput(String key, Map<String, Object> map,
			String redisInstance, boolean isHash) {
		long res = 1;
		if (key != null && !"".equals(key)) {
			Jedis jedis = null;
			Pool<Jedis> pool = null;
			if (isHash) {
				pool = this.manager.getJedisPool(key);
				jedis = pool.getResource();
			} else {
				jedis = RedisCacheManager.getJedis(redisInstance);
			}
			try {
				Map<byte[], byte[]> tmap = new HashMap<byte[], byte[]>();
				Iterator keyterator = map.entrySet().iterator();
				while (keyterator.hasNext()) {
					Map.Entry entry = (Map.Entry) keyterator.next();
					// The value is read again by the key's string form, which finds the entry only
					// for String keys.
					Object ob = map.get(entry.getKey().toString());
					tmap.put(BytesCoverUtil.getBytes(entry.getKey().toString()),
							BytesCoverUtil.coverToData(ob));
				}
				// An empty map is rejected by Redis; the error is printed and the result is 0.
				jedis.hmset(BytesCoverUtil.getBytes(key), tmap);
			} catch (Exception e) {
				res = 0;
				e.printStackTrace();
			} finally {
				if (isHash) {
					RedisCacheManager.returnResource(jedis, pool);
				} else {
					RedisCacheManager.returnJedis(jedis, redisInstance);
				}
			}
		}
		return res;
	}

	/**
	 * HINCRBY starts a missing field at 0, so adding 5 to it returns 5. Uses the String overload,
	 * so key and field are encoded by Jedis itself and not through getBytes.
	 */
	public long hincr(String key, String field, long addBy,
			String redisInstance, boolean isHash) {
		long returnres = 0;
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		if (isHash) {
			pool = this.manager.getJedisPool(key);
			jedis = pool.getResource();
		} else {
			jedis = RedisCacheManager.getJedis(redisInstance);
		}
		try {
			returnres = jedis.hincrBy(key, field, addBy);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isHash) {
				RedisCacheManager.returnResource(jedis, pool);
			} else {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
		return returnres;
	}

	/**
	 * Manual check: loads the Spring XML under config/spring and fetches the bean named
	 * redisManager. It then runs 10000 rounds, writing and reading back one key per second on the
	 * default instance without hashing.
	 */
	public static void main(String args[]) {
		ApplicationContext factory = new FileSystemXmlApplicationContext(
				"config/spring/*.xml");
		RedisCacheService rs = factory.getBean(
				"redisManager", RedisCacheService.class);
		String instanceId = "default";
		for (int i = 0; i < 10000; i++) {
			try {

				rs.put("ccc" + i, "ccc" + i, instanceId, false);
				System.out.println(rs.get("ccc" + i, instanceId, false));

				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Reads whole hashes, one HGETALL per key with no pipeline, and returns one decoded map per
	 * key; a missing key gives an empty map.
	 */
	public List<Map> batchGet(List<Object> keylist, String redisInstance,
			boolean isHash) {
		Jedis jedis = null;
		Pool<Jedis> pool = null;
		List<Map> finalList = new ArrayList<Map>();
		if (isHash) {
			// In hash mode, results are appended group by group, so they follow dispatchkeys'
			// grouping rather than the order of keylist. A failure inside a group keeps the maps
			// already read for it and moves on to the next group.
			List l = this.manager.dispatchkeys(keylist);
			for (int i = 0; i < l.size(); i++) {
				List sblist = (List) l.get(i);
				if (sblist.size() == 0)
					continue;
				{
					String key = (String) sblist.get(0);
					pool = this.manager.getJedisPool(key);
					// Borrowed outside the try, so an error here reaches the caller and the
					// finally below does not run for it.
					jedis = pool.getResource();
				}
				List sublist = new ArrayList();
				try {
					for (int j = 0; j < sblist.size(); j++) {
						Map mp = new HashMap();
						Map<byte[], byte[]> tempmap = jedis
								.hgetAll(BytesCoverUtil.getBytes(sblist.get(j)
										.toString()));
						Iterator keyterator = tempmap.entrySet().iterator();
						while (keyterator.hasNext()) {
							Map.Entry entry = (Map.Entry) keyterator.next();
							String keys = BytesCoverUtil
									.getString((byte[]) entry.getKey());
							Object ob = BytesCoverUtil
									.coverToValue((byte[]) entry.getValue());
							mp.put(keys, ob);
						}
						sublist.add(mp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					RedisCacheManager.returnResource(jedis, pool);
				}
				finalList.addAll(sublist);
			}
			return finalList;
		} else {
			// Without hashing, an error stops the loop and returns the maps read up to that point.
			jedis = RedisCacheManager.getJedis(redisInstance);
			try {
				for (int i = 0; i < keylist.size(); i++) {
					Map mp = new HashMap();
					Map<byte[], byte[]> tempmap = jedis
							.hgetAll(BytesCoverUtil.getBytes(keylist.get(i)
									.toString()));
					Iterator keyterator = tempmap.entrySet().iterator();
					while (keyterator.hasNext()) {
						Map.Entry entry = (Map.Entry) keyterator.next();
						String keys = BytesCoverUtil.getString((byte[]) entry
								.getKey());
						Object ob = BytesCoverUtil.coverToValue((byte[]) entry
								.getValue());
						mp.put(keys, ob);
					}
					finalList.add(mp);
				}
				return finalList;
			} catch (Exception e) {
				e.printStackTrace();
				return finalList;
			} finally {
				RedisCacheManager.returnJedis(jedis, redisInstance);
			}
		}
	}
}
