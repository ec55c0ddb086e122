package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

/**
 * Secret key bytes (the master secret); the holder erases them when done.
 */
class SSLSymmetricKey implements Cloneable {
	private byte[] key;

	/**
	 * Creates a key holding a copy of the given bytes.
	 */
	SSLSymmetricKey(byte[] key) {
		this.key = key.clone();
	}

	/**
	 * Returns the key's own array: read it, do not keep it.
	 */
	byte[] getBytes() {
		return key;
	}

	/**
	 * Overwrites the key bytes with zeros.
	 */
	void erase() {
		Utils.setArray(key, (byte) 0);
	}

	/**
	 * Returns a key with its own copy of the bytes.
	 */
	public Object clone() {
		return new SSLSymmetricKey(key);
	}
}
