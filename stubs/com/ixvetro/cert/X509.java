// Small replacement for the maker's com.ixvetro.cert library, doing the work through the JDK.
package com.ixvetro.cert;

import com.ixvetro.crypto.PublicKey;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate.
 */
public class X509 {
	private final X509Certificate cert;

	/** Parses the DER encoded certificate. */
	public X509(byte[] der) throws IOException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (CertificateException e) {
			throw new IOException("Invalid X.509 certificate: " + e.getMessage(), e);
		}
	}

	public X509(X509Certificate cert) {
		this.cert = cert;
	}

	/** The DER encoding. */
	public byte[] getEncoded() {
		try {
			return cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new IllegalStateException("Cannot encode certificate: " + e.getMessage(), e);
		}
	}

	public PublicKey getPublicKey() {
		return PublicKey.getInstance(cert.getPublicKey());
	}

	/** The subject, as an X500Name. */
	public Object getHolder() {
		return getSubject();
	}

	public X500Name getSubject() {
		return new X500Name(cert.getSubjectX500Principal());
	}

	public X500Name getIssuer() {
		return new X500Name(cert.getIssuerX500Principal());
	}

	public BigInteger getSerialNo() {
		return cert.getSerialNumber();
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public String toString() {
		return "X509 subject: " + getSubject() + ", issuer: " + getIssuer() + ", serial: " + getSerialNo().toString(16);
	}
}
