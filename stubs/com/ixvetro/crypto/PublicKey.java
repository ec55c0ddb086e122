// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * A public key wrapping a java.security.PublicKey.
 */
public class PublicKey extends Key {
	protected PublicKey(java.security.PublicKey key) {
		super(key);
	}

	/** Wraps the key; RSA keys give an RSAPublicKey. */
	public static PublicKey getInstance(java.security.PublicKey key) {
		return key instanceof java.security.interfaces.RSAPublicKey
				? new RSAPublicKey((java.security.interfaces.RSAPublicKey) key) : new PublicKey(key);
	}

	/** The key's algorithm identifier; other than RSA and DSA, one named after the key's algorithm. */
	public AlgID getAlgID() {
		if ("RSA".equals(getAlgorithm()))
			return AlgID.rsaEncryption;
		if ("DSA".equals(getAlgorithm()))
			return AlgID.dsa;
		return new AlgID(getAlgorithm(), new ASN1ObjectID(getAlgorithm()));
	}

	/** The wrapped JDK public key. */
	public java.security.PublicKey getJavaPublicKey() {
		return (java.security.PublicKey) getJavaKey();
	}
}
