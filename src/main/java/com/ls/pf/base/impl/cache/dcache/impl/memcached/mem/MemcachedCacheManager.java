/*
 * start locates the config, reads the blank-separated server list from its first servers element
 * and builds one xmemcached client over all of them. getCache returns null until start succeeds,
 * and stop shuts that client down.
 */
package com.ls.pf.base.impl.cache.dcache.impl.memcached.mem;

import com.ls.pf.base.utils.tools.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.w3c.dom.Document;

/**
 * Reads the memcached servers from its config file (classpath first, then the file):
 * &lt;memcached&gt;&lt;servers&gt;127.0.0.1:11211&lt;/servers&gt;&lt;/memcached&gt;, several
 * servers separated by blanks.
 */
public class MemcachedCacheManager implements ICacheManager<IMemcachedCache> {

	private String configFile;
	private MemcachedCache cache;

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void start() {
		try {
			Enumeration<URL> urls = getClass().getClassLoader().getResources(configFile);
			if (!urls.hasMoreElements()) {
				// With no classpath resource, configFile is taken as a file path, which fails at
				// openStream if absent.
				urls = new MyEnumeration<URL>(new URL[] { new File(configFile).toURI().toURL() });
			}
			// Only the first resource found is parsed.
			Document doc = XmlUtils.parse(urls.nextElement().openStream());
			// A document without a servers element throws NullPointerException, which ends up in
			// the IllegalStateException below.
			String servers = doc.getElementsByTagName("servers").item(0).getTextContent().trim();
			cache = new MemcachedCache(new XMemcachedClientBuilder(AddrUtil.getAddresses(servers)).build());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start memcached from " + configFile, e);
		}
	}

	public void stop() {
		if (cache != null) {
			try {
				cache.client.shutdown();
			} catch (IOException e) {
				// A failed shutdown is printed, not rethrown, so stop always returns.
				e.printStackTrace();
			}
		}
	}

	public IMemcachedCache getCache() {
		return cache;
	}
}
