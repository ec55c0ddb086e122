// Small replacement for the maker's com.ixvetro.utils library, doing the work through the JDK.
package com.ixvetro.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

/**
 * HTTP header helpers.
 */
public final class HttpUtils {
	private HttpUtils() {
	}

	/** Upper-cases the first letter of each dash-separated word, lower-cases the rest. */
	public static String toTitleCase(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] = (i == 0 || c[i - 1] == '-') ? Character.toUpperCase(c[i]) : Character.toLowerCase(c[i]);
		return new String(c);
	}

	/** Reads one line without its CRLF or LF; null when the stream ends before any byte. */
	public static String readCanonicalLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			bos.write(b);
		if (b < 0 && bos.size() == 0)
			return null;
		String line = bos.toString(StandardCharsets.ISO_8859_1);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/**
	 * Reads header lines up to the blank line into props under title-cased keys;
	 * new keys are appended to keys, a repeated header's values are joined with ", ".
	 */
	public static void parseHeaderStream(InputStream in, Properties props, Vector keys) throws IOException {
		String line;
		while ((line = readCanonicalLine(in)) != null && line.length() != 0) {
			int idx = line.indexOf(':');
			if (idx <= 0)
				continue;
			String key = toTitleCase(line.substring(0, idx).trim()), value = line.substring(idx + 1).trim();
			String old = props.getProperty(key);
			props.setProperty(key, old == null ? value : old + ", " + value);
			if (!keys.contains(key))
				keys.addElement(key);
		}
	}
}
