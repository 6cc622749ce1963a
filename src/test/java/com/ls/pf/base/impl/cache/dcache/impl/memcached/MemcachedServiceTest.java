/*
 * Runs MemcachedService against the servers in cacheconfig/memcached.xml, covering plain writes,
 * the add and replace rules, both expiry forms, and key listing with patterns.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

public class MemcachedServiceTest {

	/**
	 * Shared by all tests, so the client is built once.
	 */
	private static final MemcachedService service = new MemcachedService("cacheconfig/memcached.xml");
	/**
	 * JUnit makes a new instance per test, so each test gets its own nanoTime key and leftovers
	 * from other runs don't clash.
	 */
	private final String key = "mem/" + System.nanoTime();

	@Test
	public void putGetRemoveContainsKey() {
		assertFalse(service.containsKey(key, null, false));
		assertEquals("v1", service.put(key, "v1", null, false));
		assertEquals("v1", service.get(key, null, null, false));
		assertTrue(service.containsKey(key, null, false));
		service.remove(key, null, false);
		assertNull(service.get(key, null, null, false));
	}

	@Test
	public void addOnlyWhenAbsentAndReplaceOnlyWhenPresent() {
		Date later = new Date(System.currentTimeMillis() + 60000);
		// replace refuses an absent key and add refuses an existing one; after remove, add
		// succeeds again.
		assertFalse(service.replace(key, "r", null, false));
		assertTrue(service.add(key, "a", later, null, false));
		assertFalse(service.add(key, "b", null, false));
		assertEquals("a", service.get(key, null, null, false));
		assertTrue(service.replace(key, "r", later, null, false));
		assertEquals("r", service.get(key, null, null, false));
		assertTrue(service.replace(key, "s", null, false));
		service.remove(key, null, false);
		assertTrue(service.add(key, "c", null, false));
		assertEquals("c", service.get(key, null, null, false));
	}

	@Test
	public void entriesExpireByTtlAndByDate() throws Exception {
		service.put(key + "ttl", "t", 1, null, false);
		service.put(key + "date", "d", new Date(System.currentTimeMillis() + 1000), null, false);
		assertEquals("t", service.get(key + "ttl", null, null, false));
		// 2.5 s clears both 1 s expiries with margin for memcached's whole-second clock.
		Thread.sleep(2500);
		assertNull(service.get(key + "ttl", null, null, false));
		assertNull(service.get(key + "date", null, null, false));
	}

	@Test
	public void keySetAndPatternsSeeTheServersKeys() {
		service.put(key + "/a:b", 1, null, false);
		service.put(key + "/c/d", 2, null, false);
		service.put(key + "x", 3, null, false);
		assertTrue(service.keySet().containsAll(Arrays.asList(key + "/a:b", key + "/c/d", key + "x")));
		assertEquals(new HashSet<String>(Arrays.asList(key + "/a:b", key + "/c/d")),
				service.getKeysByPattern(key + "/**", null, false));
		assertEquals(new HashSet<String>(Arrays.asList(key + "/a:b")), service.getKeysByPattern(key + "/a*", null, false));
	}
}
