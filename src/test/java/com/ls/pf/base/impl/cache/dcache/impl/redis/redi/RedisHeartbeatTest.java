/*
 * Builds a service from heartbeat.xml, whose heartbeat runs within the 1.5 s wait. It checks that
 * a round passes over a lent client and drops a returned one whose connection the server killed.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.impl.cache.dcache.impl.redis.RedisCacheService;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisHeartbeatTest {

	@Test
	public void heartbeatDropsAClientWhoseConnectionIsGone() throws Exception {
		RedisCacheService service = new RedisCacheService("cacheconfig/heartbeat.xml");
		service.put("beat", "v", null, false);
		assertEquals(1, RedisCacheManager.clientMap.size());
		Jedis pooled = RedisCacheManager.getJedis(null);
		Thread.sleep(1500);
		// A round skips the lent client and leaves it marked in use.
		assertTrue(pooled.isUse.get());
		RedisCacheManager.returnJedis(pooled, null);
		assertFalse(pooled.isUse.get());
		assertTrue(RedisCacheManager.clientMap.containsValue(pooled));
		// CLIENT KILL by the pooled connection's local address closes it from the server side.
		new Jedis("127.0.0.1", 6379).clientKill("127.0.0.1:" + pooled.getClient().getSocket().getLocalPort());
		// Polls for up to 5 s, 50 rounds of 100 ms, for a heartbeat to notice.
		for (int i = 0; i < 50 && RedisCacheManager.clientMap.containsValue(pooled); i++) {
			Thread.sleep(100);
		}
		assertFalse(RedisCacheManager.clientMap.containsValue(pooled));
	}
}
