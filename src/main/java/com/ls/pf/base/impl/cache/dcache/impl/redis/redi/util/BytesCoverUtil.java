/*
 * Codec between Java objects and byte arrays: strings pass as UTF-8 and other values as Java
 * serialization. Null strings and null byte arrays map to null.
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;

/**
 * Turns keys and fields into UTF-8 bytes and values into Java serialization bytes. Values are
 * read back with classes resolved through the thread's context class loader.
 */
public class BytesCoverUtil {

	public static byte[] getBytes(String str) {
		return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] coverToData(Object value) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			// Closing flushes the stream's buffered block data, so reading bos before it would
			// give truncated bytes.
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			// A value that is not Serializable fails here, because NotSerializableException is an
			// IOException.
			throw new IllegalArgumentException("Cannot serialize " + value, e);
		}
	}

	public static Object coverToValue(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		ObjectInputStream ois = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	private static class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * Classes come from the thread's context loader, so a caller that swaps that loader
		 * decodes into its own classes.
		 */
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				// With no context loader, ObjectInputStream's own lookup is used.
				return super.resolveClass(desc);
			}
			// With initialize false, loading a class here does not run its static initializers.
			return Class.forName(desc.getName(), false, loader);
		}
	}
}
