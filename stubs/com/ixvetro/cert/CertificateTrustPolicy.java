// Small replacement for the maker's com.ixvetro.cert library, doing the work through the JDK.
package com.ixvetro.cert;

import java.util.Date;
import java.util.Vector;

/**
 * The set of trusted root certificates.
 */
public class CertificateTrustPolicy {
	private final Vector roots = new Vector();

	public CertificateTrustPolicy() {
	}

	public void addTrustedRoot(X509 root) {
		roots.addElement(root);
	}

	/**
	 * Returns a verifier for the chain (X509 elements, bottom first) at the given time (null = now).
	 */
	public CertificateVerifier makeCertificateVerifier(Vector certs, Date when) {
		return new CertificateVerifier((Vector) roots.clone(), certs, when);
	}
}
