package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Test;

/**
 * Renegotiation started by the client or by the server, in the middle of a data stream.
 */
public class RenegotiationTest extends Peers {
	/** Echoes lines until an empty one. */
	static final Handler ECHO_ALL = s -> {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		for (String l; !(l = readLine(in)).isEmpty(); ) out.write(("echo:" + l + "\n").getBytes());
	};

	static void send(SSLSocket s, String line) throws Exception {
		s.getOutputStream().write((line + "\n").getBytes());
	}

	@Test
	public void clientStarted() throws Exception {
		Peer server = ourServer(serverParams(), ECHO_ALL);
		SSLSocket c = new SSLSocket("localhost", server.port(), suites(AES));
		c.setSoTimeout(5000);
		InputStream in = c.getInputStream();
		send(c, "a");
		assertEquals("echo:a", readLine(in));
		// The echo of "b" is still unread when the client renegotiates: it is kept for the next read.
		send(c, "b");
		c.renegotiate();
		send(c, "c");
		assertEquals("echo:b", readLine(in));
		assertEquals("echo:c", readLine(in));
		assertEquals(AES, c.getSessionParams().getCipherSuite());

		send(c, "d");
		c.renegotiate(suites(RC4));
		assertEquals(RC4, c.getSessionParams().getCipherSuite());
		send(c, "e");
		assertEquals("echo:d", readLine(in));
		assertEquals("echo:e", readLine(in));
		send(c, "");
		c.close();
		assertNull(server.finish());
	}

	@Test
	public void serverStarted() throws Exception {
		Peer server = ourServer(serverParams(), s -> {
			InputStream in = s.getInputStream();
			assertEquals("a", readLine(in));
			// Sends HelloRequest and returns once the client has renegotiated; "b", sent by the
			// client before the HelloRequest reached it, is kept for the next read.
			((SSLSocket) s).renegotiate();
			assertEquals("b", readLine(in));
			s.getOutputStream().write("after\n".getBytes());
			ECHO_ALL.handle(s);
		});
		SSLSocket c = new SSLSocket("localhost", server.port(), new SSLParams());
		c.setSoTimeout(5000);
		InputStream in = c.getInputStream();
		send(c, "a");
		send(c, "b");
		// The client, reading, takes the HelloRequest and renegotiates inside the read.
		assertEquals("after", readLine(in));
		send(c, "c");
		assertEquals("echo:c", readLine(in));
		send(c, "");
		c.close();
		assertNull(server.finish());
	}

	@Test
	public void readDuringAnotherThreadsHandshake() throws Exception {
		Peer server = ourServer(serverParams(), s -> {
			Thread.sleep(500);
			ECHO_ALL.handle(s);
		});
		SSLSocket c = new SSLSocket("localhost", server.port(), new SSLParams());
		c.setSoTimeout(5000);
		InputStream in = c.getInputStream();
		new Thread(() -> {
			try {
				c.renegotiate();
				send(c, "a");
			} catch (Exception e) {
			}
		}).start();
		while (!c.handshakeInProgress()) Thread.yield();
		// The read waits for the handshake, then for data, instead of returning 0.
		byte[] b = new byte[20];
		assertEquals("echo:a\n", new String(b, 0, in.read(b)));
		send(c, "");
		c.close();
		assertNull(server.finish());
	}

	@Test
	public void jsseServerWritesDuringIt() throws Exception {
		Peer server = jsseServer(rsa(), TLSV1, null, s -> {
			InputStream in = s.getInputStream();
			assertEquals("a", readLine(in));
			// The lines go out right behind the HelloRequest, before the new handshake.
			((javax.net.ssl.SSLSocket) s).startHandshake();
			s.getOutputStream().write("renegotiated\none\ntwo\n".getBytes());
			assertEquals("b", readLine(in));
		});
		SSLSocket c = new SSLSocket("localhost", server.port(), new SSLParams());
		c.setSoTimeout(5000);
		InputStream in = c.getInputStream();
		send(c, "a");
		assertEquals("renegotiated", readLine(in));
		assertEquals("one", readLine(in));
		assertEquals("two", readLine(in));
		send(c, "b");
		assertNull(server.finish());
		c.close();
	}
}
