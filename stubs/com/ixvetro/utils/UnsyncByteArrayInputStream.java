// Small replacement for the maker's com.ixvetro.utils library, doing the work through the JDK.
package com.ixvetro.utils;

import java.io.ByteArrayInputStream;

/**
 * A byte array input stream.
 */
public class UnsyncByteArrayInputStream extends ByteArrayInputStream {
	public UnsyncByteArrayInputStream(byte[] buf) {
		super(buf);
	}
}
