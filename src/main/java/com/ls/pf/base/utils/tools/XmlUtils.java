/*
 * Parses XML into a DOM document with a fresh default builder per call.
 */
package com.ls.pf.base.utils.tools;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtils {

	public static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Document parse(InputStream in) throws Exception {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// The stream is closed even when parsing fails, so callers hand it over.
			in.close();
		}
	}
}
