// Small replacement for the maker's com.ixvetro.cert library, doing the work through the JDK.
package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Checks a certificate chain against the trusted roots with PKIX (no revocation checks).
 */
public class CertificateVerifier {
	private final Vector roots, certs;
	private final Date when;

	CertificateVerifier(Vector roots, Vector certs, Date when) {
		this.roots = roots;
		this.certs = certs;
		this.when = when;
	}

	/**
	 * Returns the chain's certificate with the given issuer and serial number when the chain from it
	 * reaches a trusted root, null when none matches or no trusted root is reached.
	 * @throws AuthenticationException when the chain does not verify (e.g. a signature fails)
	 */
	public X509 getValidCertificate(IssuerAndSerialNo id) throws AuthenticationException {
		int i = 0;
		while (i < certs.size() && !id.equals(new IssuerAndSerialNo(((X509) certs.elementAt(i)).getIssuer(), ((X509) certs.elementAt(i)).getSerialNo())))
			i++;
		if (i == certs.size() || roots.isEmpty())
			return null;
		X509 match = (X509) certs.elementAt(i);
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		List<X509Certificate> path = new ArrayList<X509Certificate>();
		for (Object r : roots)
			anchors.add(new TrustAnchor(((X509) r).getCertificate(), null));
		// the path runs from the match up to, not including, a trusted root in the chain
		for (; i < certs.size(); i++) {
			X509Certificate c = ((X509) certs.elementAt(i)).getCertificate();
			boolean trusted = false;
			for (Object r : roots)
				trusted |= ((X509) r).getCertificate().equals(c);
			if (trusted)
				break;
			path.add(c);
		}
		if (path.isEmpty())
			return match;
		try {
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			if (when != null)
				params.setDate(when);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
			return match;
		} catch (CertPathValidatorException e) {
			if (e.getReason() == PKIXReason.NO_TRUST_ANCHOR) {
				// a root of the issuer's name that PKIX did not accept means the top signature fails
				X509Certificate top = path.get(path.size() - 1);
				for (Object r : roots)
					if (((X509) r).getCertificate().getSubjectX500Principal().equals(top.getIssuerX500Principal()))
						throw new AuthenticationException("Certificate chain does not verify: bad signature on " + top.getSubjectX500Principal());
				return null;
			}
			throw new AuthenticationException("Certificate chain does not verify: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new AuthenticationException("Cannot verify certificate chain: " + e.getMessage());
		}
	}
}
