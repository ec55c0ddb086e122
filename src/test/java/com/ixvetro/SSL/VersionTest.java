package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

/**
 * SSL 3.0 and version choice, and session facts and settings.
 */
public class VersionTest extends Peers {
	static final String[] SSLV3 = { "SSLv3" };

	static SSLParams versions(SSLParams p, boolean ssl3, boolean tls1) {
		p.setAllowSSL3(ssl3);
		p.setAllowTLS1(tls1);
		return p;
	}

	/** Our server that echoes and keeps its session facts in sp[0]. */
	static Peer echoServer(SSLParams p, SessionParams[] sp) throws Exception {
		return ourServer(p, s -> {
			sp[0] = ((SSLSocket) s).getSessionParams();
			ECHO.handle(s);
		});
	}

	@Test
	public void ssl3OurClientWithOurServer() throws Exception {
		// SSL 3.0 only on either side; the side allowing both ends on SSL 3.0
		for (boolean clientLimited : new boolean[] { true, false }) {
			SessionParams[] server = new SessionParams[1];
			Peer peer = echoServer(versions(serverParams(), true, clientLimited), server);
			SessionParams sp = talk(peer.port(), versions(new SSLParams(), true, !clientLimited));
			assertNull(peer.finish());
			assertEquals(ProtocolVersion.SSL3, sp.getProtocolVersion());
			assertEquals(ProtocolVersion.SSL3, server[0].getProtocolVersion());
		}
	}

	@Test
	public void ssl3WithJssePeers() throws Exception {
		// our client, SSL 3.0 only and allowing both, against a JSSE server limited to SSLv3
		for (boolean tls1 : new boolean[] { false, true }) {
			Peer server = jsseServer(rsa(), SSLV3, null, ECHO);
			SessionParams sp = talk(server.port(), versions(new SSLParams(), true, tls1));
			assertNull(server.finish());
			assertEquals(ProtocolVersion.SSL3, sp.getProtocolVersion());
		}
		// a JSSE client limited to SSLv3 against our server allowing both
		SessionParams[] server = new SessionParams[1];
		Peer peer = echoServer(serverParams(), server);
		assertEquals("SSLv3", jsseClient(null, peer.port(), SSLV3, null).getProtocol());
		assertNull(peer.finish());
		assertEquals(ProtocolVersion.SSL3, server[0].getProtocolVersion());
	}

	@Test
	public void versionRefused() throws Exception {
		// a TLS 1.0-only server refuses an SSL 3.0 client with protocol_version, to ours and to JSSE
		Peer server = ourServer(versions(serverParams(), false, true), ECHO);
		try {
			new SSLSocket("localhost", server.port(), versions(new SSLParams(), true, false));
			fail("handshake succeeded");
		} catch (SSLException e) {
			assertEquals(Alert.Error.PROTOCOL_VERSION, e.getError());
		}
		assertTrue(server.finish() instanceof SSLException);
		server = ourServer(versions(serverParams(), false, true), ECHO);
		try {
			jsseClient(null, server.port(), SSLV3, null);
			fail("JSSE client accepted");
		} catch (javax.net.ssl.SSLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("protocol_version"));
		}
		assertTrue(server.finish() instanceof SSLException);

		// a client refuses a server hello with a version it does not allow, with the alert of its own version
		for (int v = 0; v < 2; v++) {
			byte[] want = { 21, 3, (byte) (1 - v), 0, 2, 2, (byte) (v == 0 ? 70 : 40) };
			byte minor = (byte) v;
			Peer raw = new Peer(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] h = new byte[5];
				in.readFully(h);
				in.readFully(new byte[(h[3] & 0xff) << 8 | h[4] & 0xff]);
				byte[] hello = new byte[47];
				byte[] head = { 22, 3, minor, 0, 42, 2, 0, 0, 38, 3, minor };
				System.arraycopy(head, 0, hello, 0, head.length);
				hello[45] = 0x2F;
				s.getOutputStream().write(hello);
				byte[] alert = new byte[7];
				in.readFully(alert);
				assertArrayEquals(want, alert);
			});
			try {
				new SSLSocket("localhost", raw.port(), versions(new SSLParams(), v == 1, v == 0));
				fail("version accepted");
			} catch (SSLException e) {
			}
			assertNull(raw.finish());
		}
	}

	@Test
	public void sessionFacts() throws Exception {
		SessionParams[] server = new SessionParams[1];
		Peer peer = echoServer(serverParams(), server);
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		SSLParams p = new SSLParams();
		p.setDebug(true);
		p.setDebugOutputStream(trace);
		SSLSocket s = new SSLSocket("localhost", peer.port(), p);
		s.getOutputStream().write("x\n".getBytes());
		assertEquals("echo:x", readLine(s.getInputStream()));

		// a copy: erasing it leaves the socket's own master secret
		SessionParams sp = s.getSessionParams();
		byte[] master = sp.getMasterSecret().getBytes().clone();
		sp.erase();
		assertArrayEquals(master, s.getSessionParams().getMasterSecret().getBytes());
		assertArrayEquals(rsa().getCertificate("key").getEncoded(), s.getServerCert().getBottomCert().getEncoded());

		SSLParams q = s.getParams();
		assertNotSame(p, q);
		q.getClientCipherSuites()[0] = 0;
		assertArrayEquals(p.getClientCipherSuites(), s.getParams().getClientCipherSuites());
		assertNotEquals(0, p.getClientCipherSuites()[0]);
		try {
			s.setParams(new SSLParams());
			fail("setParams after the handshake");
		} catch (IllegalStateException e) {
		}
		String text = trace.toString();
		assertTrue(text, text.contains("client hello sent") && text.contains("Finished"));
		s.close();
		assertNull(peer.finish());
		assertEquals(ProtocolVersion.TLS1, sp.getProtocolVersion());
		assertEquals(server[0].getCipherSuite(), sp.getCipherSuite());
		assertEquals(server[0].getSessionID(), sp.getSessionID());
		assertFalse(sp.getSessionID().isEmpty());
		assertArrayEquals(master, server[0].getMasterSecret().getBytes());
	}
}
