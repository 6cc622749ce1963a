/*
 * Maps the cache calls onto one xmemcached client and sends every checked failure through call, so
 * callers only ever see IllegalStateException. Date expiries become Unix seconds and a TTL of 0
 * means no expiry. keySet bypasses the client and speaks the memcached text protocol over its own
 * socket to each available server.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.rubyeye.xmemcached.MemcachedClient;

/**
 * The cache over one memcached client; client errors come out as IllegalStateException.
 */
class MemcachedCache implements IMemcachedCache {

	/**
	 * Package-visible so that MemcachedCacheManager can shut the client down.
	 */
	final MemcachedClient client;

	MemcachedCache(MemcachedClient client) {
		this.client = client;
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	private static <T> T call(Call<T> call) {
		try {
			return call.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** memcached reads an expiry beyond 30 days as a Unix time. */
	private static int seconds(Date expiry) {
		// Integer division drops the milliseconds of the instant.
		return (int) (expiry.getTime() / 1000);
	}

	public boolean containsKey(String key) {
		// Fetches the whole value; a key counts as present only while get returns non-null.
		return get(key) != null;
	}

	public Object put(String key, Object value) {
		// TTL 0 stores without expiry.
		return put(key, value, 0);
	}

	public Object put(String key, Object value, Date expiry) {
		return put(key, value, seconds(expiry));
	}

	public Object put(String key, Object value, int TTL) {
		// Returns the value passed in rather than an earlier entry.
		call(() -> client.set(key, TTL, value));
		return value;
	}

	public Object remove(String key) {
		// The client's boolean outcome, boxed as the Object result.
		return call(() -> client.delete(key));
	}

	public boolean add(String key, Object value) {
		return call(() -> client.add(key, 0, value));
	}

	public boolean add(String key, Object value, Date expiry) {
		return call(() -> client.add(key, seconds(expiry), value));
	}

	public boolean replace(String key, Object value) {
		return call(() -> client.replace(key, 0, value));
	}

	public boolean replace(String key, Object value, Date expiry) {
		return call(() -> client.replace(key, seconds(expiry), value));
	}

	public Object get(String key) {
		return call(() -> client.get(key));
	}

	/**
	 * Asks each server for its live keys with "lru_crawler metadump all"; keys come URL-encoded.
	 */
	public Set<String> keySet() {
		Set<String> keys = new HashSet<String>();
		for (InetSocketAddress address : client.getAvailableServers()) {
			call(() -> {
				Socket socket = new Socket(address.getAddress(), address.getPort());
				try {
					OutputStream out = socket.getOutputStream();
					out.write("lru_crawler metadump all\r\n".getBytes("US-ASCII"));
					out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					String line;
					// Reading stops at END or when the server closes the stream.
					while ((line = in.readLine()) != null && !line.equals("END")) {
						if (line.startsWith("key=")) {
							// The key is the text between "key=" and the first blank, URL-decoded,
							// so a line "key=mem%2F7 exp=-1 ..." adds "mem/7".
							keys.add(URLDecoder.decode(line.substring(4, line.indexOf(' ')), "UTF-8"));
						} else if (line.startsWith("ERROR") || line.startsWith("CLIENT_ERROR")) {
							// Thrown inside call, it is wrapped once more and ends keySet, and the
							// keys from earlier servers are lost with it.
							throw new IllegalStateException(address + ": " + line);
						}
					}
				} finally {
					// Closes the socket whether the dump ends normally or fails.
					socket.close();
				}
				return null;
			});
		}
		return keys;
	}
}
