/*
 * Runs the service CacheManagerImpl hands out as "redis" against a Redis cluster, covering values
 * with expiry, blank keys, hashes, lists, sets, counters and batches.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.impl.cache.dcache.CacheManagerImpl;
import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class RedisClusterCacheServiceTest {

	private static final IRemoteCacheService redis = new CacheManagerImpl().getPubCache("redis");
	/**
	 * A fresh nanoTime key per test instance keeps runs and tests apart.
	 */
	private final String key = "cluster-" + System.nanoTime();

	@Test
	public void valuesAndExpiry() throws Exception {
		assertFalse(redis.containsKey(key, null, false));
		redis.put(key, "v", null, false);
		assertEquals("v", redis.get(key, null, null, false));
		assertTrue(redis.containsKey(key, null, false));
		// expire reports 1 on an existing key and 0 on a missing one.
		assertEquals(1L, redis.expire(key, 1, null, false));
		redis.put(key + "ttl", "t", 1, null, false);
		assertEquals("t", redis.get(key + "ttl", null, null, false));
		// hput and hmput with TTL 1 put the expiry on the whole hash, which is checked after the
		// sleep.
		redis.hput(key + "h", "f", "v", 1, null, false);
		redis.hmput(key + "m", 1, Collections.<String, Object> singletonMap("f", "v"), null, false);
		assertEquals("v", redis.hget(key + "m", "f", null, false));
		assertEquals(0, redis.expire(key + "none", 1, null, false));
		// The add carries a Date 1 s ahead, and a second add is refused while it lives.
		assertTrue(redis.add(key + "add", "a", new Date(System.currentTimeMillis() + 1000), null, false));
		assertFalse(redis.add(key + "add", "b", null, false));
		assertEquals("a", redis.get(key + "add", null, null, false));
		// 1.5 s outlasts every 1 s expiry set above, so add succeeds again and the expired keys
		// read null.
		Thread.sleep(1500);
		assertTrue(redis.add(key + "add", "c", null, false));
		assertNull(redis.get(key, null, null, false));
		assertNull(redis.get(key + "ttl", null, null, false));
		assertFalse(redis.hexists(key + "h", "f", null, false) || redis.hexists(key + "m", "f", null, false));
		redis.put(key, "w", null, false);
		// remove returns the number of keys deleted, as a Long.
		assertEquals(1L, redis.remove(key, null, false));
		assertFalse(redis.containsKey(key, null, false));

		redis.put(key + "p1", 1, null, false);
		redis.put(key + "p2", 2, null, false);
		redis.put(key + "p3", 3, null, false);
		assertEquals(new HashSet<String>(Arrays.asList(key + "p1", key + "p2", key + "p3")),
				redis.getKeysByPattern(key + "p*", null, false));
	}

	@Test
	public void blankKeysAreNeitherWrittenNorRead() {
		// A blank key is never stored, though put still echoes the value; a null key reads as
		// null.
		assertEquals("v", redis.put("", "v", null, false));
		assertNull(redis.get("", null, null, false));
		assertNull(redis.get(null, null, null, false));
		assertFalse(redis.containsKey("", null, false));
	}

	@Test
	public void hashes() {
		assertEquals(1, redis.hput(key, "a", "A", null, false));
		assertEquals("A", redis.hget(key, "a", null, false));
		assertTrue(redis.hexists(key, "a", null, false));
		Map<String, Object> more = new HashMap<String, Object>();
		more.put("b", "B");
		more.put("c", 3);
		// hmput reports 1 after writing and 0 for an empty map, with or without TTL.
		assertEquals(1, redis.hmput(key, more, null, false));
		assertEquals(0, redis.hmput(key + "e", new HashMap<String, Object>(), null, false));
		assertEquals(0, redis.hmput(key + "e", 1, new HashMap<String, Object>(), null, false));
		// A missing field keeps its slot as null, and 3 comes back as an Integer.
		assertEquals(Arrays.<Object> asList("A", 3, null), redis.hmget(key, new String[] { "a", "c", "x" }, null, false));
		more.put("a", "A");
		assertEquals(more, redis.hgetAll(key, null, false));
		assertEquals(1, redis.hdel(key, "a", null, false));
		assertFalse(redis.hexists(key, "a", null, false));
		assertTrue(redis.hdelall(key, null, false));
		assertTrue(redis.hgetAll(key, null, false).isEmpty());

		// hincr starts an absent field at 0: 0 + 5 = 5, then 5 - 2 = 3.
		assertEquals(5, redis.hincr(key + "n", "f", 5, null, false));
		assertEquals(3, redis.hincr(key + "n", "f", -2, null, false));
	}

	@Test
	public void listsSetsAndCounters() {
		redis.lpush(key, "A", null, false);
		redis.lpush(key, "B", null, false);
		assertEquals(Arrays.<Object> asList("B", "A"), redis.getList(key, null, false));
		assertEquals("A", redis.rpop(key, null, false));
		assertEquals(Arrays.<Object> asList("B"), redis.getList(key, null, false));

		// The braces form a hash tag, so both set keys share one cluster slot, which SMOVE between
		// them needs.
		String from = "{" + key + "}from", to = "{" + key + "}to";
		assertEquals(1, redis.sadd(from, "m", null, false));
		// Adding an existing member counts 0, and so does srem of a member already moved away.
		assertEquals(0, redis.sadd(from, "m", null, false));
		assertEquals(1, redis.smove(from, to, "m", null, false));
		assertEquals(0, redis.srem(from, "m", null, false));
		assertEquals(1, redis.srem(to, "m", null, false));

		assertEquals(1, redis.incr(key + "c", null, false));
		assertEquals(2, redis.incr(key + "c", null, false));
	}

	@Test
	public void batches() {
		// isHash is false, so the helper also checks that batchGet keeps key order.
		RedisCacheServiceTest.batchRoundTrip(redis, Arrays.<Object> asList(key + "a", key + "b", key + "c"), false);
	}
}
