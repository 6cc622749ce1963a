/*
 * Keeps RedisCacheManager.clientMap in step with Jedis clients: generateJedisClient stores a
 * client under "a" plus its hash code, and destroyJedisClient removes that same key.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisNotification;

class JedisListener implements JedisNotification {

    public void destroyJedisClient(Jedis client) {
        RedisCacheManager.clientMap.remove(("a" + client.hashCode()));
    }

    public void generateJedisClient(Jedis client) {
        RedisCacheManager.clientMap.put(("a" + client.hashCode()), client);
    }
}
