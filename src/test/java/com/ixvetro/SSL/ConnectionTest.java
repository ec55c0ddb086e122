package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import org.junit.Test;

/**
 * Jobs 1 and 2: client and server connections, against each other and against JSSE.
 */
public class ConnectionTest extends Peers {
	static final short AES = 0x002F, RC4 = 0x0005;

	static SSLParams suites(SSLParams p, short suite) {
		p.setClientCipherSuites(new short[] { suite });
		p.setServerCipherSuites(new short[] { suite });
		return p;
	}

	/** Sends a line through our client and checks the echo; returns the session seen. */
	static SessionParams talk(int port, SSLParams p) throws Exception {
		SSLSocket s = new SSLSocket("localhost", port, p);
		OutputStream out = s.getOutputStream();
		out.write("hello\n".getBytes());
		assertEquals("echo:hello", readLine(s.getInputStream()));
		SessionParams sp = s.getSessionParams();
		s.close();
		return sp;
	}

	@Test
	public void ourClientWithOurServer() throws Exception {
		for (short suite : new short[] { AES, RC4 }) {
			Peer server = ourServer(suites(serverParams(), suite), ECHO);
			SessionParams sp = talk(server.port(), suites(new SSLParams(), suite));
			assertNull(server.finish());
			assertEquals(suite, sp.getCipherSuite());
			assertEquals(ProtocolVersion.TLS1, sp.getProtocolVersion());
		}
	}

	@Test
	public void ourClientWithJsseServer() throws Exception {
		String[][] names = { { "TLS_RSA_WITH_AES_128_CBC_SHA" }, { "SSL_RSA_WITH_RC4_128_SHA" } };
		short[] ids = { AES, RC4 };
		for (int i = 0; i < ids.length; i++) {
			Peer server = jsseServer(rsa(), new String[] { "TLSv1" }, names[i], ECHO);
			SessionParams sp = talk(server.port(), suites(new SSLParams(), ids[i]));
			assertNull(server.finish());
			assertEquals(ids[i], sp.getCipherSuite());
		}
	}

	@Test
	public void jsseClientWithOurServer() throws Exception {
		for (String suite : new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA" }) {
			Peer server = ourServer(serverParams(), ECHO);
			javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket) jsse(null).getSocketFactory()
				.createSocket("localhost", server.port());
			c.setEnabledProtocols(new String[] { "TLSv1" });
			c.setEnabledCipherSuites(new String[] { suite });
			c.getOutputStream().write("hi\n".getBytes());
			c.getOutputStream().flush();
			InputStream in = c.getInputStream();
			assertEquals("echo:hi", readLine(in));
			assertEquals(suite, c.getSession().getCipherSuite());
			c.close();
			assertNull(server.finish());
		}
	}
}
