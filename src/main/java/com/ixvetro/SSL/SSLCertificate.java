package com.ixvetro.SSL;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A certificate chain, bottom (own) certificate first and root last, with the private key
 * of the bottom certificate when it is this side's own. It is also the Certificate message:
 * a 3-byte list length, then a 3-byte length and the DER encoding of each certificate.
 */
public class SSLCertificate extends HandshakeBody {
	private Vector certs = new Vector();
	private PrivateKey privateKey;
	private String hostName;

	SSLCertificate() {
	}

	/**
	 * @param x509Chain X509 certificates, bottom first, root last
	 * @param key the private key of the bottom certificate
	 */
	public SSLCertificate(Vector x509Chain, PrivateKey key) {
		certs = (Vector) x509Chain.clone();
		privateKey = key;
	}

	public int getHandshakeType() {
		return CERTIFICATE;
	}

	/**
	 * The public key of the bottom certificate, null when the chain is empty.
	 */
	public PublicKey getPublicKey() {
		return certs.isEmpty() ? null : getBottomCert().getPublicKey();
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509 getBottomCert() {
		return certs.isEmpty() ? null : (X509) certs.firstElement();
	}

	public Vector getCertificateList() {
		return certs;
	}

	public X509 rootCA() {
		return certs.isEmpty() ? null : (X509) certs.lastElement();
	}

	/**
	 * The name of the server the client connected to, for a certificate it received.
	 */
	public String getHostName() {
		return hostName;
	}

	public void input(InputStream in) throws IOException {
		InputStream list = new UnsyncByteArrayInputStream(inputVector(in, 3));
		certs = new Vector();
		while (list.available() > 0)
			certs.addElement(new X509(inputVector(list, 3)));
		if (handshakeParams != null && handshakeParams.isClient() && certs.isEmpty())
			throw new AlertException("No certificate was received", "SSL_TLS",
				new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		if (handshakeParams != null)
			hostName = handshakeParams.getServerName();
	}

	public void output(OutputStream out) throws IOException {
		UnsyncByteArrayOutputStream list = new UnsyncByteArrayOutputStream();
		for (int i = 0; i < certs.size(); i++)
			outputVector(((X509) certs.elementAt(i)).getEncoded(), 3, list);
		outputVector(list.toByteArray(), 3, out);
	}

	public String toString() {
		return "SSLCertificate, " + certs.size() + " certificate(s)"
			+ (certs.isEmpty() ? "" : ", bottom: " + getBottomCert().getSubject());
	}
}
