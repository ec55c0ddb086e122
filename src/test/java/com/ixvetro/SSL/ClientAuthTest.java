package com.ixvetro.SSL;

import static org.junit.Assert.*;

import com.ixvetro.cert.X500Name;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;

/**
 * Client authentication.
 */
public class ClientAuthTest extends Peers {
	static final X500Name CA = new X500Name(new X500Principal("CN=Test CA"));

	static KeyStore rsaStore() throws Exception {
		return store("auth-rsa", "RSA", 1024, "CN=Client RSA");
	}

	static SSLParams client(SSLCertificate... certs) {
		SSLParams p = new SSLParams();
		p.setClientCerts(new Vector(Arrays.asList(certs)));
		return p;
	}

	/** Our server's params requesting a certificate under the CA names. */
	static SSLParams requesting(X500Name... cas) throws Exception {
		SSLParams p = serverParams();
		p.setRequestClientCert(true);
		p.setClientRootCAs(cas);
		p.setVerifyHostName(true); // a client's check only: the server ignores it
		return p;
	}

	/** Our server requesting a certificate under the CA names; seen[0] gets the one received. */
	static Peer server(SSLCertificate[] seen, X500Name... cas) throws Exception {
		return ourServer(requesting(cas), s -> {
			seen[0] = ((SSLSocket) s).getClientCert();
			ECHO.handle(s);
		});
	}

	/** Our client with p talks to the server; returns its socket, closed. */
	static SSLSocket talk(Peer server, SSLParams p) throws Exception {
		SSLSocket s = new SSLSocket("localhost", server.port(), p);
		talk(s);
		assertNull(server.finish());
		return s;
	}

	/**
	 * Serves one connection whose handshake tls layers on a plain socket and the server refuses;
	 * then reads to the client's close, so no reset cuts off the client's last writes or the alert.
	 */
	static Peer refusing(Handler tls) throws Exception {
		return new Peer(new java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
			try {
				tls.handle(s);
			} finally {
				s.shutdownOutput();
				while (s.getInputStream().read() != -1) ;
			}
		});
	}

	/** Our server with p, refusing the client. */
	static Peer refusing(SSLParams p) throws Exception {
		return refusing(s -> new SSLSocket(p, s.getInputStream(), s.getOutputStream(), null, 0).performAcceptHandshake());
	}

	static SSLException refused(Peer server, SSLParams p) throws Exception {
		try {
			new SSLSocket("localhost", server.port(), p).close();
		} catch (SSLException e) {
			assertTrue(server.finish() instanceof IOException);
			return e;
		}
		throw new AssertionError("handshake completed");
	}

	static X509Certificate bottom(SSLCertificate c) {
		return c == null ? null : c.getBottomCert().getCertificate();
	}

	@Test
	public void clientCertificateOnBothSides() throws Exception {
		// RSA and DSA certificates under TLS 1.0 and SSL 3.0; the server checks each CertificateVerify
		for (SSLCertificate c : new SSLCertificate[] { cert(rsaStore()), cert(store("auth-dsa", "DSA", 1024, "CN=Client DSA")) })
			for (boolean tls : new boolean[] { true, false }) {
				SSLCertificate[] seen = new SSLCertificate[1];
				SSLParams p = client(c);
				p.setAllowTLS1(tls);
				assertSame(c, talk(server(seen), p).getClientCert());
				assertEquals(bottom(c), bottom(seen[0]));
			}
	}

	@Test
	public void clientCertificateWithJsse() throws Exception {
		// JSSE clients with and without one (TLS 1.0 sends an empty list, SSL 3.0 no_certificate)
		for (KeyStore ks : new KeyStore[] { rsaStore(), null })
			for (String proto : new String[] { "TLSv1", "SSLv3" }) {
				SSLCertificate[] seen = new SSLCertificate[1];
				Peer server = server(seen);
				jsseClient(ks, server.port(), new String[] { proto }, null);
				assertNull(server.finish());
				assertEquals(ks == null ? null : ks.getCertificate("key"), bottom(seen[0]));
			}
		// our client with a JSSE server that wants a certificate
		String[] peer = new String[1];
		talk(jsseAuth(jsse(rsa()), s -> {
			peer[0] = ((javax.net.ssl.SSLSocket) s).getSession().getPeerPrincipal().getName();
			ECHO.handle(s);
		}), client(cert(rsaStore())));
		assertEquals("CN=Client RSA", peer[0]);
	}

	/** A TLS 1.0 JSSE server that wants a client certificate. */
	static Peer jsseAuth(SSLContext ctx, Handler h) throws Exception {
		javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket) ctx.getServerSocketFactory()
			.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ss.setEnabledProtocols(TLSV1);
		ss.setWantClientAuth(true);
		return new Peer(ss, h);
	}

	@Test
	public void wrongCertificateVerifyFails() throws Exception {
		// signed with another key: decrypt_error under TLS 1.0, handshake_failure under SSL 3.0
		SSLCertificate wrong = new SSLCertificate(cert(rsaStore()).getCertificateList(), cert(rsa()).getPrivateKey());
		for (boolean tls : new boolean[] { true, false }) {
			SSLParams p = client(wrong);
			p.setAllowTLS1(tls);
			assertEquals(tls ? Alert.Error.DECRYPT_ERROR : Alert.Error.HANDSHAKE_FAILURE,
				refused(refusing(requesting()), p).getError());
		}
	}

	/** The certificate our server receives from a client with certs. */
	static X509Certificate chosen(X500Name[] cas, boolean requireAcceptable, SSLCertificate... certs) throws Exception {
		SSLCertificate[] seen = new SSLCertificate[1];
		SSLParams p = client(certs);
		p.setRequireAcceptableClientRootCAs(requireAcceptable);
		assertEquals(bottom(talk(server(seen, cas), p).getClientCert()), bottom(seen[0]));
		return bottom(seen[0]);
	}

	@Test
	public void choiceByCaName() throws Exception {
		// the certificate whose root CA the server names is sent, not the first one
		SSLCertificate self = cert(rsaStore());
		SSLCertificate signed = CertificateCheckTest.leaf();
		assertEquals(bottom(signed), chosen(new X500Name[] { CA }, true, self, signed));
		// none matching, with a CA named or none: requireAcceptableClientRootCAs sends none, else the first
		for (X500Name[] cas : new X500Name[][] { { new X500Name(new X500Principal("CN=Other")) }, {} }) {
			assertNull(chosen(cas, true, self, signed));
			assertEquals(bottom(self), chosen(cas, false, self, signed));
		}
	}

	@Test
	public void requiredCertificate() throws Exception {
		// our server requiring one: without a certificate, handshake_failure (a plain SSLException)
		SSLParams sp = serverParams();
		sp.setRequireClientCert(true);
		sp.setClientRootCAs(new X500Name[] { CA });
		assertEquals(Alert.Error.HANDSHAKE_FAILURE, refused(refusing(sp), new SSLParams()).getError());
		// a certificate the server rejects: ClientAuthenticationException with the requested CA names
		sp.setCertVerifier(new SSLCertificateVerifier() {
			public int verifyCertificate(SSLCertificate c) {
				return 1;
			}
		});
		SSLException e = refused(refusing(sp), client(cert(rsaStore())));
		assertArrayEquals(new X500Name[] { CA }, ((ClientAuthenticationException) e).getRootCAsNames());
		// a JSSE server needing one, trusting only the test CA: the same for an untrusted certificate;
		// without one, the client fails (JSSE answers the empty list with handshake_failure)
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(store("cert-ca", "RSA", 1024, "CN=Test CA"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(rsa(), PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		for (SSLParams p : new SSLParams[] { client(cert(rsaStore())), new SSLParams() }) {
			Peer server = refusing(s -> {
				javax.net.ssl.SSLSocket j = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(s, null, s.getPort(), false);
				j.setUseClientMode(false);
				j.setNeedClientAuth(true);
				j.setEnabledProtocols(TLSV1);
				j.startHandshake();
			});
			try {
				new SSLSocket("localhost", server.port(), p).close();
				fail();
			} catch (IOException x) {
				if (p.getClientCerts() != null)
					assertArrayEquals(new X500Name[] { CA }, ((ClientAuthenticationException) x).getRootCAsNames());
			}
			assertTrue(server.finish() instanceof javax.net.ssl.SSLHandshakeException);
		}
	}

	@Test
	public void tls1ClientWithoutCertificateWithOpenssl() throws Exception {
		// OpenSSL asks for a certificate and takes only the TLS 1.0 answer, an empty Certificate message
		DIR.mkdirs();
		String key = new File(DIR, "openssl.key").getPath(), crt = new File(DIR, "openssl.crt").getPath();
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key,
			"-out", crt, "-subj", "/CN=localhost", "-days", "1").redirectErrorStream(true).start().waitFor());
		Process p = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:0", "-naccept", "1", "-tls1",
			"-cipher", "ALL:@SECLEVEL=0", "-verify", "1", "-cert", crt, "-key", key, "-www").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String l;
			while (!(l = out.readLine()).startsWith("ACCEPT ")) ;
			SSLSocket c = new SSLSocket("localhost", Integer.parseInt(l.substring(l.lastIndexOf(':') + 1)), new SSLParams());
			c.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			assertEquals("HTTP/1.0 200 ok\r", readLine(c.getInputStream()));
			assertNull(c.getClientCert());
			c.close();
		} finally {
			p.destroy();
		}
	}
}
