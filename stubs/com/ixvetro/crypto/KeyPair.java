// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

/**
 * A public and private key pair.
 */
public class KeyPair {
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public KeyPair(java.security.KeyPair kp) {
		publicKey = PublicKey.getInstance(kp.getPublic());
		privateKey = new PrivateKey(kp.getPrivate());
	}

	/** Generates a new RSA key pair with a modulus of the given bits. */
	public static KeyPair generateRSA(int bits) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(bits);
			return new KeyPair(g.generateKeyPair());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("RSA key generation unavailable: " + e.getMessage(), e);
		}
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
