// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

/**
 * A key wrapping a java.security key.
 */
public abstract class Key {
	private final java.security.Key key;

	protected Key(java.security.Key key) {
		this.key = key;
	}

	/** The algorithm name, e.g. "RSA". */
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	/** The wrapped JDK key. */
	public java.security.Key getJavaKey() {
		return key;
	}
}
