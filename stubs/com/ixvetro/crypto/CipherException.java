// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

/**
 * Thrown when encryption, decryption or a MAC fails.
 */
public class CipherException extends Exception {
	public CipherException(String msg) {
		super(msg);
	}
}
