/*
 * Checks that CacheManagerImpl resolves "memcached" and "redis" to working services shared by all
 * its instances, and returns null for an unknown or null bean name.
 */
package com.ls.pf.base.impl.cache.dcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ls.pf.base.impl.cache.dcache.impl.IRemoteCacheService;

import org.junit.Test;

public class CacheManagerImplTest {

	@Test
	public void handsOutMemcachedAndRedisByName() {
		ICacheManager manager = new CacheManagerImpl();
		String key = "manager-" + System.nanoTime();
		for (String name : new String[] { "memcached", "redis" }) {
			IRemoteCacheService service = manager.getPubCache(name);
			service.put(key, name + "-value", null, false);
			assertEquals(name + "-value", service.get(key, null, null, false));
			// A fresh manager returns the very same service object, whatever cache name is given.
			assertSame(service, new CacheManagerImpl().buildCache("any", name, null));
		}
		assertNull(manager.getPubCache("ehcache"));
		assertNull(manager.buildCache("any", null, null));
	}
}
