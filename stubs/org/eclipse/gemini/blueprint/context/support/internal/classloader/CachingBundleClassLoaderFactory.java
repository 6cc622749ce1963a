package org.eclipse.gemini.blueprint.context.support.internal.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.HashMap;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the Gemini Blueprint class of this name, which every served release keeps
 * package-private. Hands out one class loader per bundle, kept for reuse, that loads classes and
 * resources through that bundle.
 */
public class CachingBundleClassLoaderFactory {

	private final Map<Bundle, ClassLoader> cache = new HashMap<Bundle, ClassLoader>();

	public ClassLoader createClassLoader(final Bundle bundle) {
		synchronized (cache) {
			ClassLoader loader = cache.get(bundle);
			if (loader == null) {
				loader = new ClassLoader(null) {
					protected Class<?> findClass(String name) throws ClassNotFoundException {
						return bundle.loadClass(name);
					}

					protected URL findResource(String name) {
						return bundle.getResource(name);
					}

					protected Enumeration<URL> findResources(String name) throws IOException {
						Enumeration<URL> urls = bundle.getResources(name);
						return urls == null ? Collections.<URL> emptyEnumeration() : urls;
					}
				};
				cache.put(bundle, loader);
			}
			return loader;
		}
	}
}
