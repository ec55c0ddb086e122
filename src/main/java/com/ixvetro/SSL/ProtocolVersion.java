/*
 * Holds a protocol version as two bytes, reads and writes them major first, and compares by value.
 * Versions read from the wire therefore equal the SSL2, SSL3 and TLS1 constants.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The protocol version: a major and a minor byte.
 */
public class ProtocolVersion implements Streamable {
	public static final ProtocolVersion SSL2 = new ProtocolVersion(0, 2);
	public static final ProtocolVersion SSL3 = new ProtocolVersion(3, 0);
	public static final ProtocolVersion TLS1 = new ProtocolVersion(3, 1);

	private int major;
	private int minor;

	public ProtocolVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Reads the two version bytes from the stream.
	 */
	public ProtocolVersion(InputStream is) throws IOException {
		input(is);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public void input(InputStream is) throws IOException {
		major = Utils.inputByte(is);
		minor = Utils.inputByte(is);
	}

	public void output(OutputStream os) throws IOException {
		os.write(major);
		os.write(minor);
	}

	public int length() {
		return 2;
	}

	public boolean equals(Object o) {
		return (o instanceof ProtocolVersion) && ((ProtocolVersion) o).major == major
			&& ((ProtocolVersion) o).minor == minor;
	}

	public int hashCode() {
		// Packs both bytes into one int, e.g. TLS 1.0 (3, 1) gives 0x0301 = 769, matching equals.
		return (major << 8) | minor;
	}

	public String toString() {
		if (equals(SSL3))
			return "SSL 3.0";
		if (equals(TLS1))
			return "TLS 1.0";
		if (equals(SSL2))
			return "SSL 2.0";
		// Other versions print as major.minor, e.g. (3, 2) as 3.2.
		return major + "." + minor;
	}
}
