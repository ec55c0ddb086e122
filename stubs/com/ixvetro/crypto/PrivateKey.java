// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

/**
 * A private key wrapping a java.security.PrivateKey.
 */
public class PrivateKey extends Key {
	public PrivateKey(java.security.PrivateKey key) {
		super(key);
	}

	/** The wrapped JDK private key. */
	public java.security.PrivateKey getJavaPrivateKey() {
		return (java.security.PrivateKey) getJavaKey();
	}
}
