// Small replacement for the maker's com.ixvetro.utils library, doing the work through the JDK.
package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that reads itself from and writes itself to a byte stream.
 */
public interface Streamable {
	/** Reads this object from the stream. */
	void input(InputStream is) throws IOException;

	/** Writes this object to the stream. */
	void output(OutputStream os) throws IOException;

	/** The number of bytes output writes. */
	int length();
}
