// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

/**
 * Thrown when a signature or certificate chain does not verify.
 */
public class AuthenticationException extends Exception {
	public AuthenticationException(String msg) {
		super(msg);
	}
}
