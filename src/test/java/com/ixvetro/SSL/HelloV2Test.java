/*
 * Checks the SSL 2-compatible client hello and the deferred handshake. Our client, with V2 hellos
 * on, talks to our server and to a JSSE server. A JSSE client sends V2 hellos to our server. A raw
 * server inspects the V2 hello bytes and answers with SSL 2 messages that our client must refuse.
 * In the deferred case, both sides first swap a plain-text line over the raw streams and only then
 * run the handshake.
 */
package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

/**
 * The SSL 2-compatible client hello, and the deferred handshake.
 */
public class HelloV2Test extends Peers {
	/**
	 * JSSE protocol names: the V2-format hello together with TLS 1.0.
	 */
	static final String[] V2TLS = { "SSLv2Hello", "TLSv1" };

	static SSLParams v2Hello() {
		SSLParams p = suites(AES);
		p.setUseV2Hello(true);
		return p;
	}

	@Test
	public void v2HelloClient() throws Exception {
		Peer[] servers = { ourServer(serverParams(), ECHO), jsseServer(rsa(), V2TLS, null, ECHO) };
		for (Peer server : servers) {
			SessionParams sp = talk(server.port(), v2Hello());
			assertNull(server.finish());
			assertEquals(ProtocolVersion.TLS1, sp.getProtocolVersion());
			assertEquals(AES, sp.getCipherSuite());
		}
	}

	@Test
	public void jsseV2HelloWithOurServer() throws Exception {
		Peer server = ourServer(serverParams(), ECHO);
		assertEquals("TLSv1", jsseClient(null, server.port(), V2TLS, null).getProtocol());
		assertNull(server.finish());
	}

	/** A raw server that checks the V2-format hello (TLS 1.0, the AES suite last) and answers with reply. */
	static Peer v2Server(byte[] reply) throws Exception {
		// A plain ServerSocket, so the handler sees the client's bytes exactly as sent.
		return new Peer(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// In an SSL 2 two-byte header the top bit is set and the low 15 bits give the body
			// length.
			int h = in.readUnsignedShort();
			assertTrue((h & 0x8000) != 0);
			byte[] body = new byte[h & 0x7fff];
			in.readFully(body);
			assertArrayEquals(new byte[] { 1, 3, 1 }, java.util.Arrays.copyOf(body, 3));
			// The V2 client hello has 9 bytes of fixed fields, the cipher spec length at
			// body[3..4], then the specs. So a length of 3 gives end 12, and bytes 9 to 11 are the
			// last 3-byte spec.
			int end = 9 + ((body[3] & 255) << 8 | body[4] & 255);
			assertArrayEquals(new byte[] { 0, 0, 0x2F }, java.util.Arrays.copyOfRange(body, end - 3, end));
			s.getOutputStream().write(reply);
			s.getOutputStream().flush();
			// Waits for the client to react before the handler returns and the socket closes.
			in.read();
		});
	}

	@Test
	public void v2ServerRepliesRefused() throws Exception {
		// SSL 2 ERROR NO_CIPHER: 2-byte header, msg type 0, error code 0x0001
		Peer server = v2Server(new byte[] { (byte) 0x80, 3, 0, 0, 1 });
		try {
			new SSLSocket("localhost", server.port(), v2Hello());
			fail();
		} catch (SSLException e) {
			// Only a plain IOException naming NO_CIPHER passes; an SSLException fails the test.
			fail(e.toString());
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NO_CIPHER"));
		}
		assertNull(server.finish());
		// SSL 2 SERVER-HELLO: no plug-in, so refused whether SSL 2 is allowed or not
		byte[] hello = { (byte) 0x80, 11, 4, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0 };
		for (boolean allow : new boolean[] { true, false }) {
			// A fresh raw server for each setting, because a Peer's single handler serves only one
			// connection.
			server = v2Server(hello);
			SSLParams p = v2Hello();
			p.setAllowSSL2(allow);
			try {
				new SSLSocket("localhost", server.port(), p);
				fail();
			} catch (SSLException e) {
				assertEquals(allow ? "SSL v2 not supported" : "SSL v2 not allowed", e.getMessage());
			}
			assertNull(server.finish());
		}
	}

	@Test
	public void deferredHandshake() throws Exception {
		// Not ourServer, so no accept handshake runs before the handler does.
		Peer server = new Peer(new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), serverParams()), s -> {
			SSLSocket ss = (SSLSocket) s;
			String line = readLine(ss.getRawInputStream());
			ss.getRawOutputStream().write(("plain:" + line + "\n").getBytes());
			ss.performAcceptHandshake();
			ECHO.handle(ss);
		});
		// With false the constructor does no handshake, so the first line goes out as plain text.
		SSLSocket s = new SSLSocket("localhost", server.port(), new SSLParams(), false);
		s.setSoTimeout(5000);
		s.getOutputStream().write("starttls\n".getBytes());
		assertEquals("plain:starttls", readLine(s.getInputStream()));
		s.performClientHandshake();
		OutputStream out = s.getOutputStream();
		out.write("secret\n".getBytes());
		InputStream in = s.getInputStream();
		assertEquals("echo:secret", readLine(in));
		// After the handshake the socket hands out record streams and refuses its raw ones with
		// SSLException.
		assertTrue(out instanceof RecordOutputStream && in instanceof RecordInputStream);
		try {
			s.getRawInputStream();
			fail();
		} catch (SSLException e) {
		}
		try {
			s.getRawOutputStream();
			fail();
		} catch (SSLException e) {
		}
		s.close();
		assertNull(server.finish());
	}
}
