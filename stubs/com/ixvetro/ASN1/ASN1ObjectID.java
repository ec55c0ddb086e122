// Small replacement for the maker's com.ixvetro.ASN1 library, doing the work through the JDK.
package com.ixvetro.ASN1;

/**
 * An ASN.1 object identifier in dotted form.
 */
public final class ASN1ObjectID {
	private final String id;

	public ASN1ObjectID(String dotted) {
		id = dotted;
	}

	public boolean equals(Object o) {
		return o instanceof ASN1ObjectID && id.equals(((ASN1ObjectID) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
