package com.ixvetro.SSL;

import static org.junit.Assert.*;

import com.ixvetro.crypto.KeyPair;
import java.security.KeyStore;
import org.junit.Test;

/**
 * Cipher suites and key exchanges, the ServerKeyExchange signature, no common suite.
 */
public class CipherSuiteTest extends Peers {
	static final short DHE_RSA = 0x0033, DHE_DSS = 0x0032;
	// RC2 export has no JSSE peer (null name).
	static final short[] IDS = { DHE_RSA, DHE_DSS, 0x0034, 0x0003, 0x0006, 0x0009, 0x000A, 0x0001, 0x0002, AES, RC4 };
	static final String[] NAMES = { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
		"TLS_DH_anon_WITH_AES_128_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5", null, "SSL_RSA_WITH_DES_CBC_SHA",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_NULL_MD5", "SSL_RSA_WITH_NULL_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA",
		"SSL_RSA_WITH_RC4_128_SHA" };

	static KeyStore dsa() throws Exception {
		return store("suite-dsa", "DSA", 1024, "CN=localhost");
	}

	/** Our server with every suite of IDS, an RSA and a DSA certificate, a temporary 512-bit RSA key. */
	static SSLParams server() throws Exception {
		SSLParams p = serverParams();
		p.setServerCipherSuites(IDS);
		p.setServerCertDSA(cert(dsa()));
		p.setTempKey(KeyPair.generateRSA(512));
		return p;
	}

	/** Our client offering one suite; no cached session, since a server port may come round again. */
	static SSLParams client(short suite) {
		SSLParams p = suites(suite);
		p.setResumableSessions(false);
		return p;
	}

	@Test
	public void everyKeyExchangeAndCipher() throws Exception {
		SSLParams sp = server();
		for (int i = 0; i < IDS.length; i++) {
			String msg = Integer.toHexString(IDS[i]);
			Peer server = ourServer(sp, ECHO);
			assertEquals(msg, IDS[i], talk(server.port(), client(IDS[i])).getCipherSuite());
			assertNull(msg, server.finish());
			if (NAMES[i] == null) continue;
			String[] name = { NAMES[i] };

			server = jsseServer(IDS[i] == DHE_DSS ? dsa() : rsa(), TLSV1, name, ECHO);
			assertEquals(msg, IDS[i], talk(server.port(), client(IDS[i])).getCipherSuite());
			assertNull(msg, server.finish());

			server = ourServer(sp, ECHO);
			assertEquals(NAMES[i], jsseClient(null, server.port(), TLSV1, name).getCipherSuite());
			assertNull(msg, server.finish());
		}
	}

	/**
	 * A relay to our server flips the last byte (in the signature) of the ServerKeyExchange: DH
	 * parameters signed with DSA, the temporary RSA key signed with RSA.
	 */
	@Test
	public void tamperedServerKeyExchange() throws Exception {
		for (short suite : new short[] { DHE_DSS, 0x0003 }) {
			Peer server = ourServer(server(), ECHO);
			Peer relay = relay(server.port(), (h, b) -> {
				for (int i = 0, n; h[0] == 22 && i < b.length; i += 4 + n) {
					n = (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
					if (b[i] == 12) {
						b[i + 3 + n] ^= 1;
						return b;
					}
				}
				return null;
			});
			try {
				new SSLSocket("localhost", relay.port(), client(suite));
				fail("tampered signature accepted");
			} catch (SSLException e) {
			}
			Throwable t = server.finish();
			assertTrue(String.valueOf(t), t instanceof SSLException);
			assertEquals(Alert.Error.DECRYPT_ERROR, ((SSLException) t).getError());
			relay.finish();
		}
	}

	@Test
	public void noCommonSuite() throws Exception {
		SSLParams sp = serverParams();
		sp.setServerCipherSuites(new short[] { AES });
		Peer server = ourServer(sp, ECHO);
		try {
			new SSLSocket("localhost", server.port(), client(RC4));
			fail("handshake without a common suite");
		} catch (SSLException e) {
			assertEquals(Alert.Error.HANDSHAKE_FAILURE, e.getError());
		}
		assertTrue(server.finish() instanceof SSLException);
	}
}
