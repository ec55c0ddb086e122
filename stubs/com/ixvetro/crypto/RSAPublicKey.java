// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * An RSA public key.
 */
public class RSAPublicKey extends PublicKey {
	RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
		super(key);
	}

	/** Builds the key from its modulus and public exponent. */
	public static RSAPublicKey getInstance(BigInteger modulus, BigInteger exponent) {
		try {
			return new RSAPublicKey((java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(modulus, exponent)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Invalid RSA public key: " + e.getMessage(), e);
		}
	}

	/** The modulus length in bits. */
	public int modulusLength() {
		return getModulus().bitLength();
	}

	public BigInteger getModulus() {
		return ((java.security.interfaces.RSAPublicKey) getJavaKey()).getModulus();
	}

	public BigInteger getPublicExponent() {
		return ((java.security.interfaces.RSAPublicKey) getJavaKey()).getPublicExponent();
	}
}
