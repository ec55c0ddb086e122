// Small replacement for the maker's com.ixvetro.utils library, doing the work through the JDK.
package com.ixvetro.utils;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream {
	public UnsyncByteArrayOutputStream() {
		super();
	}

	public UnsyncByteArrayOutputStream(int size) {
		super(size);
	}
}
