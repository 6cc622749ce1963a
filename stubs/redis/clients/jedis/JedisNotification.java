package redis.clients.jedis;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the listener type of an altered jedis 2.9 build that cannot be had. The patched
 * JedisFactory (stubs/jedis.patch) tells the registered listener when it creates or destroys a
 * pooled client.
 */
public interface JedisNotification {

	/** The one registered listener; null tells nobody. */
	AtomicReference<JedisNotification> LISTENER = new AtomicReference<JedisNotification>();

	void generateJedisClient(Jedis client);

	void destroyJedisClient(Jedis client);
}
