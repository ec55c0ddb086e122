package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

/**
 * The close_notify that close() sends, close(true), awaitClose, abort, unexpected end of stream, closed streams.
 */
public class CloseTest extends Peers {
	/** Echoes a line, then reads the close_notify: end of stream, no waiting, writes refused. */
	static final Handler UNTIL_CLOSE = s -> {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		out.write(("echo:" + readLine(in) + "\n").getBytes());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[9]));
		((SSLSocket) s).awaitClose();
		assertFails("Stream closed by peer", () -> out.write(1));
	};

	interface Call {
		void run() throws Exception;
	}

	static void assertFails(String message, Call c) throws Exception {
		try {
			c.run();
			fail(message);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}

	static SSLSocket client(int port, SSLParams p) throws Exception {
		SSLSocket c = new SSLSocket("localhost", port, p);
		c.setSoTimeout(5000);
		return c;
	}

	/** Our client, a JSSE client and a JSSE server close; the peer's reads end. */
	@Test
	public void closeSendsCloseNotify() throws Exception {
		Peer server = ourServer(serverParams(), UNTIL_CLOSE, UNTIL_CLOSE);
		talk(server.port(), new SSLParams());
		jsseClient(null, server.port(), TLSV1, null);
		assertNull(server.finish());

		// a client that only reads sees the JSSE server's close_notify as end of stream
		server = jsseServer(rsa(), TLSV1, null, s -> {
			s.getOutputStream().write("bye\n".getBytes());
			s.close();
		});
		SSLSocket c = client(server.port(), new SSLParams());
		InputStream in = c.getInputStream();
		assertEquals("bye", readLine(in));
		assertEquals(-1, in.read());
		c.awaitClose();
		c.close();
		assertNull(server.finish());
	}

	/** close(true) returns only after the peer's late close_notify, dropping the data before it. */
	@Test
	public void closeTrueWaitsForCloseNotify() throws Exception {
		AtomicBoolean sent = new AtomicBoolean();
		Peer server = ourServer(serverParams(), s -> {
			OutputStream out = s.getOutputStream();
			Thread.sleep(300);
			out.write("dropped\n".getBytes());
			sent.set(true);
			s.close();
		});
		client(server.port(), new SSLParams()).close(true);
		assertTrue(sent.get());
		assertNull(server.finish());
	}

	/** abort() sends no alert: the peer's reads end, but awaitClose and close(true) see no close_notify. */
	@Test
	public void endOfStreamWithoutCloseNotify() throws Exception {
		for (boolean ignore : new boolean[] { false, true }) {
			Peer server = ourServer(serverParams(), s -> {
				s.getOutputStream().write("bye\n".getBytes());
				((SSLSocket) s).abort();
			});
			SSLParams p = new SSLParams();
			p.setIgnoreUnexpectedEOF(ignore);
			SSLSocket c = client(server.port(), p);
			InputStream in = c.getInputStream();
			assertEquals("bye", readLine(in));
			assertEquals(-1, in.read());
			assertNull(server.finish());
			try {
				c.awaitClose();
				c.close(true);
				assertTrue(ignore);
			} catch (EOFException e) {
				assertFalse(ignore);
			}
		}
	}

	@Test
	public void streamsOfClosedSocketRefused() throws Exception {
		Peer server = ourServer(serverParams(), UNTIL_CLOSE);
		SSLSocket c = client(server.port(), new SSLParams());
		InputStream in = c.getInputStream();
		OutputStream out = c.getOutputStream();
		out.write("hi\n".getBytes());
		assertEquals("echo:hi", readLine(in));
		c.close();
		assertTrue(c.isClosed());
		assertFails("Streams of closed socket are not available", c::getInputStream);
		assertFails("Streams of closed socket are not available", c::getOutputStream);
		assertFails("Stream closed", () -> out.write(1));
		assertFails("Stream closed", in::read);
		c.close();
		assertNull(server.finish());
	}
}
