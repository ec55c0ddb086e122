package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The session identifier: 0 to 32 bytes, sent after a length byte.
 */
public class SessionID implements Streamable {
	private static final int MAX_LENGTH = 32;
	private byte[] id;

	/**
	 * Creates an empty session ID.
	 */
	public SessionID() {
		id = new byte[0];
	}

	/**
	 * Creates a session ID of 32 random bytes.
	 */
	public SessionID(RandomBitsSource rbs) {
		id = new byte[MAX_LENGTH];
		rbs.randomBytes(id);
	}

	/**
	 * Reads a session ID (length byte and bytes) from the stream.
	 */
	public SessionID(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Creates a session ID holding a copy of the given bytes.
	 */
	public SessionID(byte[] bytes) {
		id = bytes.clone();
	}

	public boolean isEmpty() {
		return id.length == 0;
	}

	/**
	 * Returns a copy of the ID bytes.
	 */
	public byte[] getBytes() {
		return id.clone();
	}

	public void input(InputStream is) throws IOException {
		int n = Utils.inputByte(is);
		if (n > MAX_LENGTH)
			throw new IOException("Session ID too long: " + n);
		id = new byte[n];
		Utils.inputByteArray(id, is);
	}

	public void output(OutputStream os) throws IOException {
		os.write(id.length);
		os.write(id);
	}

	public int length() {
		return 1 + id.length;
	}

	public boolean equals(Object o) {
		return (o instanceof SessionID) && Arrays.equals(id, ((SessionID) o).id);
	}

	public int hashCode() {
		return Arrays.hashCode(id);
	}

	public String toString() {
		return Utils.toHexString(id);
	}
}
