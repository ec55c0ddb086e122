package com.ixvetro.SSL;

import static org.junit.Assert.*;

import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.X509;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Vector;
import org.junit.Test;

/**
 * Our client's checks of the server's certificate chain.
 */
public class CertificateCheckTest extends Peers {
	static SSLCertificate leaf() throws Exception {
		store("cert-ca", "RSA", 1024, "CN=Test CA");
		return cert(signed("cert-leaf", "cert-ca", "CN=localhost"));
	}

	/** The leaf under a root of the same name but another key: the leaf's signature fails. */
	static SSLCertificate broken() throws Exception {
		Vector chain = new Vector();
		chain.addElement(leaf().getBottomCert());
		chain.addElement(cert(store("cert-fake", "RSA", 1024, "CN=Test CA")).getBottomCert());
		return new SSLCertificate(chain, leaf().getPrivateKey());
	}

	static KeyStore expired() throws Exception {
		return store("cert-old", "RSA", 1024, "CN=localhost", "-startdate", "-1y", "-validity", "30");
	}

	/** Our client with p connects to host, our server showing c: null or the alert the server got. */
	static Alert.Error check(SSLCertificate c, SSLParams p, String host) throws Exception {
		SSLParams sp = new SSLParams();
		sp.setServerCert(c);
		Peer server = ourServer(sp, ECHO);
		boolean failed = false;
		try {
			talk(new SSLSocket(host, server.port(), p));
		} catch (SSLException e) {
			failed = true;
		}
		Throwable t = server.finish();
		assertEquals(failed, t != null);
		return t == null ? null : ((SSLException) t).getError();
	}

	@Test
	public void defaultVerifier() throws Exception {
		// a valid chain passes; a broken signature, an expired certificate and an EC key in the chain end in their alerts
		SSLParams p = new SSLParams();
		assertNull(check(leaf(), p, "localhost"));
		assertEquals(Alert.Error.BAD_CERTIFICATE, check(broken(), p, "localhost"));
		assertEquals(Alert.Error.CERTIFICATE_EXPIRED, check(cert(expired()), p, "localhost"));
		store("cert-ec", "EC", 256, "CN=EC CA", "-sigalg", "SHA256withECDSA");
		SSLCertificate ec = cert(signed("cert-ecleaf", "cert-ec", "CN=localhost"));
		assertEquals(Alert.Error.UNSUPPORTED_CERTIFICATE, check(ec, p, "localhost"));
	}

	@Test
	public void customVerifier() throws Exception {
		// it replaces the default: 0 accepts even an expired certificate; 3 and unknown codes end in their alerts
		int[] codes = { 0, 3, 7 };
		Alert.Error[] alerts = { null, Alert.Error.CERTIFICATE_REVOKED, Alert.Error.CERTIFICATE_UNKNOWN };
		for (int i = 0; i < codes.length; i++) {
			int code = codes[i];
			SSLParams p = new SSLParams();
			p.setCertVerifier(new SSLCertificateVerifier() {
				public int verifyCertificate(SSLCertificate c) {
					return code;
				}
			});
			assertEquals(alerts[i], check(cert(expired()), p, "localhost"));
		}
	}

	static CertificateTrustPolicy trusting(KeyStore ks) throws Exception {
		CertificateTrustPolicy t = new CertificateTrustPolicy();
		t.addTrustedRoot(new X509((X509Certificate) ks.getCertificate("key")));
		return t;
	}

	@Test
	public void trustPolicy() throws Exception {
		// a chain to its root passes, one to another root is unknown, a broken one a bad certificate
		SSLCertificate leaf = leaf(), broken = broken();
		SSLParams p = new SSLParams();
		p.setCertificateTrustPolicy(trusting(load("cert-ca")));
		assertNull(check(leaf, p, "localhost"));
		p.setCertificateTrustPolicy(trusting(rsa()));
		assertEquals(Alert.Error.CERTIFICATE_UNKNOWN, check(leaf, p, "localhost"));
		p.setCertificateTrustPolicy(trusting(load("cert-fake")));
		assertEquals(Alert.Error.BAD_CERTIFICATE, check(broken, p, "localhost"));
	}

	@Test
	public void verifyHostName() throws Exception {
		// the name connected to against the certificate's common name, only when asked
		SSLParams p = new SSLParams();
		assertNull(check(leaf(), p, "127.0.0.1"));
		p.setVerifyHostName(true);
		assertNull(check(leaf(), p, "localhost"));
		assertEquals(Alert.Error.BAD_CERTIFICATE, check(leaf(), p, "127.0.0.1"));
	}
}
