package com.ixvetro.SSL;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The buffered record input: the record layer peeks with mark and reset, which must hold for
 * every read within the mark limit (JDK 1.1.8 lost the mark; the JDK's class now keeps it).
 */
class BufferedInputStreamFixJDK118 extends BufferedInputStream {
	BufferedInputStreamFixJDK118(InputStream in) {
		super(in);
	}
}
