// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * An algorithm identifier: a name and its object identifier.
 */
public final class AlgID {
	public static final AlgID rsaEncryption = new AlgID("rsaEncryption", new ASN1ObjectID("1.2.840.113549.1.1.1"));
	public static final AlgID dsa = new AlgID("dsa", new ASN1ObjectID("1.2.840.10040.4.1"));
	public static final AlgID dsaOld = new AlgID("dsaOld", new ASN1ObjectID("1.3.14.3.2.12"));

	private final String name;
	private final ASN1ObjectID oid;

	AlgID(String name, ASN1ObjectID oid) {
		this.name = name;
		this.oid = oid;
	}

	public ASN1ObjectID getOID() {
		return oid;
	}

	public String toString() {
		return name + " (" + oid + ")";
	}
}
