/*
 * wrapConfigObject turns a parsed document into one RedisConfigObj per instance element and fills
 * every missing or blank attribute with a default. It stores the root's heartRate in a static
 * field that each later read overwrites.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util;

import com.ls.pf.base.impl.cache.dcache.impl.redis.redi.RedisConfigObj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds config files and reads cacheconfig/cache.xml:
 * 
 * <pre>
 * &lt;cache heartRate="0"&gt;
 *   &lt;instance id="default" host="127.0.0.1" port="6379" maxActive="100" maxIdle="10"
 *     maxWait="1000" testOnBorrow="true" testOnReturn="false"/&gt;
 * &lt;/cache&gt;
 * </pre>
 */
public class CheckFileUtil {

	/** Seconds between two heartbeats of the pooled clients, from the last document read; 0 is none. */
	public static int heartRate = 0;

	/** A classpath resource first, then a file. */
	public static boolean isExist(String configFile) {
		// The classpath is asked first, and the file system only when no resource matches.
		return CheckFileUtil.class.getClassLoader().getResource(configFile) != null || new File(configFile).exists();
	}

	public static List<RedisConfigObj> wrapConfigObject(Document doc) {
		Element root = doc.getDocumentElement();
		// A missing heartRate resets the shared value to 0; a non-number throws
		// NumberFormatException.
		heartRate = Integer.parseInt(attr(root, "heartRate", "0"));
		List<RedisConfigObj> list = new ArrayList<RedisConfigObj>();
		// Finds instance elements at any depth, in document order.
		NodeList nodes = root.getElementsByTagName("instance");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			list.add(new RedisConfigObj(attr(e, "id", "default"), attr(e, "host", "127.0.0.1"),
					Integer.parseInt(attr(e, "port", "6379")), Integer.parseInt(attr(e, "maxActive", "100")),
					Integer.parseInt(attr(e, "maxIdle", "10")), Long.parseLong(attr(e, "maxWait", "1000")),
					Boolean.parseBoolean(attr(e, "testOnBorrow", "true")),
					Boolean.parseBoolean(attr(e, "testOnReturn", "false"))));
		}
		return list;
	}

	private static String attr(Element e, String name, String defaultValue) {
		// An absent attribute and an all-blank one both fall back to the default.
		String value = e.getAttribute(name).trim();
		return "".equals(value) ? defaultValue : value;
	}
}
