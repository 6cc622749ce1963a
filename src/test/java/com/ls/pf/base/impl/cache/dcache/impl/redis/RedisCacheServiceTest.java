/*
 * Runs RedisCacheService against Redis on ports 6379 and 6380, and both servers are wiped by
 * FLUSHALL first. Direct Jedis connections check which server a write reached, and portOf and
 * keysOn let the hash-mode tests choose keys known to land on each server.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;
import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisCacheManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

public class RedisCacheServiceTest {

	private static RedisCacheService service;
	private static final Jedis first = new Jedis("127.0.0.1", 6379);
	private static final Jedis second = new Jedis("127.0.0.1", 6380);

	@BeforeClass
	public static void start() {
		first.flushAll();
		second.flushAll();
		// The assertions below take cacheconfig/cache.xml to have the default instance on 6379 and
		// one named second on 6380.
		service = new RedisCacheService("cacheconfig/cache.xml");
	}

	/**
	 * Public and static so a second class loader can load it and deserialize into it in the bundle
	 * test.
	 */
	public static class Payload implements Serializable {
		String text = "bundled";
	}

	/** The port of the server that isHash mode sends the key to. */
	private static int portOf(String key) {
		// Borrows the client the pool lends for this key and returns it at once, only to read its
		// port.
		Jedis jedis = service.getManager().getJedisPool(key).getResource();
		try {
			return jedis.getClient().getPort();
		} finally {
			jedis.close();
		}
	}

	/** count keys that isHash mode sends to the server on port. */
	private static List<Object> keysOn(int port, String prefix, int count) {
		List<Object> keys = new ArrayList<Object>();
		// Tries prefix0, prefix1 and so on until count keys land on port; it never ends if no key
		// hashes there.
		for (int i = 0; keys.size() < count; i++) {
			if (portOf(prefix + i) == port) {
				keys.add(prefix + i);
			}
		}
		return keys;
	}

	@Test
	public void namedInstancesKeepTheirOwnValues() {
		service.put("inst", "on-second", "second", false);
		assertEquals("on-second", service.get("inst", "second", false));
		// "default" names the 6379 instance, which never got this key.
		assertNull(service.get("inst", "default", false));
		service.put("inst", "on-default", null, false);
		// An empty id, like null, means the default instance, and the raw check confirms it is on
		// 6379.
		assertEquals("on-default", service.get("inst", "", false));
		assertTrue(first.exists("inst"));

		assertTrue(service.add("added", "a", "second", false));
		assertFalse(service.add("added", "b", "second", false));
		assertEquals("a", service.get("added", "second", false));
		assertTrue(service.add("dated", "d", new Date(System.currentTimeMillis() + 60000), "second", false));
		// pttl above 0 shows the Date became an expiry on the server.
		assertTrue(second.pttl("dated") > 0);

		assertEquals(1, service.hput("h", "f", 7, "second", false));
		assertEquals(0, service.hmput("h", new HashMap<String, Object>(), "second", false));
		assertEquals(7, service.hget("h", "f", "second", false));
		service.lpush("l", "A", "second", false);
		service.lpush("l", "B", "second", false);
		// lpush prepends, so B comes first, and rpop takes A from the tail.
		assertEquals(Arrays.<Object> asList("B", "A"), service.getList("l", "second", false));
		assertEquals("A", service.rpop("l", "second", false));
		assertEquals(1, service.sadd("s", "m", "second", false));
		assertEquals(1, service.srem("s", "m", "second", false));
		assertEquals(1, service.incr("c", "second", false));
		assertEquals(2, service.incr("c", "second", false));
		// None of these keys reached 6379.
		assertFalse(first.exists("h") || first.exists("l") || first.exists("c"));
	}

	@Test
	public void hashModeSendsEachKeyToThePoolItsHashNames() {
		List<Object> keys = keysOn(6379, "spread", 2);
		keys.addAll(keysOn(6380, "spread", 2));
		for (Object key : keys) {
			service.put((String) key, "v", null, true);
			// The pool portOf reports is the expected owner: the key must exist there and nowhere
			// else, and reading it back takes the same route.
			Jedis owner = portOf((String) key) == 6379 ? first : second;
			Jedis other = owner == first ? second : first;
			assertTrue(owner.exists((String) key));
			assertFalse(other.exists((String) key));
			assertEquals("v", service.get((String) key, null, true));
		}
	}

	@Test
	public void aClientWhoseCallTimesOutLeavesThePool() throws Exception {
		Pool<Jedis> pool = service.getManager().getJedisPoolMap().get("second");
		Jedis next = pool.getResource();
		next.close();
		// The pool lends next again; PING still answers, SET waits past the 2 s read timeout.
		new ProcessBuilder("redis-cli", "-p", "6380", "client", "pause", "2200", "write").start().waitFor();
		service.put("paused", "v", "second", false);
		// The timed-out call leaves the client broken, and it is gone from the shared clientMap.
		assertTrue(next.getClient().isBroken());
		assertFalse(RedisCacheManager.clientMap.containsValue(next));
	}

	@Test
	public void batchWritesReachTheLivePoolWhenTheOtherIsDown() {
		// "d0" hashes to the first pool (6379), "d1" to the second, which nothing listens on.
		service.setManager(new RedisCacheManager("cacheconfig/onedown.xml"));
		try {
			Map<String, Object> hashes = new HashMap<String, Object>();
			hashes.put("d0", Collections.singletonMap("f", "v"));
			hashes.put("d1", Collections.singletonMap("f", "v"));
			// Only the live pool's key is written, yet the batch still reports 1.
			assertEquals(1, service.batchHPut(hashes, null, true));
			assertTrue(first.hexists("d0", "f"));
			// The same map is refilled with field names, as batchHDelete expects.
			hashes.put("d0", "f");
			hashes.put("d1", "f");
			assertEquals(1, service.batchHDelete(hashes, null, true));
			assertFalse(first.hexists("d0", "f"));
		} finally {
			// Restoring the two-pool manager in finally keeps a failure here from breaking the
			// other tests, which JUnit runs in no fixed order.
			service.setManager(new RedisCacheManager("cacheconfig/cache.xml"));
		}
	}

	@Test
	public void batchCallsOverBothPools() {
		List<Object> keys = keysOn(6379, "both", 2);
		keys.addAll(keysOn(6380, "both", 2));
		batchRoundTrip(keys);
	}

	@Test
	public void batchCallsWithAllKeysInOnePool() {
		batchRoundTrip(keysOn(6380, "one", 3));
	}

	private void batchRoundTrip(List<Object> keys) {
		batchRoundTrip(service, keys, true);
	}

	/** The four batch calls over keys; without isHash batchGet keeps the order of keys. */
	static void batchRoundTrip(IRemoteCacheService cache, List<Object> keys, boolean isHash) {
		// hashes keeps the insertion order of keys, which the ordered check below needs; fields
		// can be a plain HashMap.
		Map<String, Object> hashes = new LinkedHashMap<String, Object>();
		Map<String, Object> fields = new HashMap<String, Object>();
		for (Object key : keys) {
			Map<String, Object> hash = new HashMap<String, Object>();
			hash.put("f", key);
			// Field g survives the delete of f, so the later reads must show exactly {g=1}.
			hash.put("g", 1);
			hashes.put((String) key, hash);
			fields.put((String) key, "f");
		}
		assertEquals(1, cache.batchHPut(hashes, null, isHash));
		List<Map> read = cache.batchGet(keys, null, isHash);
		assertEquals(keys.size(), read.size());
		// With isHash the order is not checked, only membership.
		assertTrue(read.containsAll(hashes.values()));
		if (!isHash) {
			assertEquals(new ArrayList<Object>(hashes.values()), read);
		}

		assertEquals(1, cache.batchHDelete(fields, null, isHash));
		for (Map hash : cache.batchGet(keys, null, isHash)) {
			assertEquals(Collections.singletonMap("g", 1), hash);
		}
		assertEquals(1, cache.batchDelete(keys, null, isHash));
		for (Map hash : cache.batchGet(keys, null, isHash)) {
			// An absent key reads back as an empty map, not null.
			assertTrue(hash.isEmpty());
		}
	}

	@Test
	public void getWithBundleDecodesThroughTheBundlesLoader() throws Exception {
		URL classes = Payload.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent makes this loader define its own Payload class, distinct from the test's.
		final URLClassLoader bundleLoader = new URLClassLoader(new URL[] { classes }, null);
		// The proxy serves only loadClass; hashCode and equals answer so the proxy can be hashed
		// and compared, and every other method returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					if (method.getName().equals("loadClass")) {
						return bundleLoader.loadClass((String) args[0]);
					}
					return method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null;
				});
		service.put("bundled", new Payload(), null, false);
		ClassLoader callers = Thread.currentThread().getContextClassLoader();

		Object read = service.get("bundled", bundle, null, false);
		assertSame(bundleLoader, read.getClass().getClassLoader());
		assertSame(callers, Thread.currentThread().getContextClassLoader());
		// Without a bundle, the same bytes decode to the test's own Payload.
		assertSame(Payload.class, service.get("bundled", null, null, false).getClass());
	}
}
