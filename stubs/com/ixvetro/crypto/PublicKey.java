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

	/** The key's algorithm identifier; other than RSA and DSA, the OID is read from the encoded key. */
	public AlgID getAlgID() {
		if ("RSA".equals(getAlgorithm()))
			return AlgID.rsaEncryption;
		if ("DSA".equals(getAlgorithm()))
			return AlgID.dsa;
		// SubjectPublicKeyInfo ::= SEQUENCE { SEQUENCE { OID, params }, BIT STRING }: skip two headers
		byte[] d = getJavaKey().getEncoded();
		int p = 0;
		for (int i = 0; i < 2; i++)
			p += 2 + ((d[p + 1] & 0x80) == 0 ? 0 : d[p + 1] & 0x7f);
		StringBuilder sb = new StringBuilder();
		long v = 0;
		for (int i = p + 2, end = p + 2 + d[p + 1]; i < end; i++) {
			v = (v << 7) | (d[i] & 0x7f);
			if ((d[i] & 0x80) != 0)
				continue;
			if (sb.length() == 0)
				sb.append(v < 80 ? v / 40 : 2).append('.').append(v < 80 ? v % 40 : v - 80);
			else
				sb.append('.').append(v);
			v = 0;
		}
		return new AlgID(getAlgorithm(), new ASN1ObjectID(sb.toString()));
	}

	/** The wrapped JDK public key. */
	public java.security.PublicKey getJavaPublicKey() {
		return (java.security.PublicKey) getJavaKey();
	}
}
