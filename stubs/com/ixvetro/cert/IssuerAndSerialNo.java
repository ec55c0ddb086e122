// Small replacement for the maker's com.ixvetro.cert library, doing the work through the JDK.
package com.ixvetro.cert;

import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer name and serial number.
 */
public class IssuerAndSerialNo {
	private final X500Name issuer;
	private final BigInteger serial;

	public IssuerAndSerialNo(X500Name issuer, BigInteger serial) {
		this.issuer = issuer;
		this.serial = serial;
	}

	public boolean equals(Object o) {
		return o instanceof IssuerAndSerialNo && issuer.equals(((IssuerAndSerialNo) o).issuer)
				&& serial.equals(((IssuerAndSerialNo) o).serial);
	}
}
