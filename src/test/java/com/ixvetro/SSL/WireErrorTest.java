/*
 * Drives the SSLSocket client against a JDK server, the library's own server or a hand-written
 * byte stream, sometimes through a relay that rewrites the server's records, and checks how
 * corrupt or misplaced records end a connection. Each test starts the server side as a Peer whose
 * script makes its own assertions, then runs the client and asserts that the Peer's finish()
 * returns null. The last test checks that one 40000-byte write comes back whole when it is read in
 * mixed chunk sizes.
 */
package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Bad record MAC, oversized record and unexpected message; records of many sizes.
 */
public class WireErrorTest extends Peers {
	/** The server's first application data record gets a flipped byte. */
	static final Tamper FLIP = (h, f) -> {
		if (h[0] != 23) return null;
		// Flipping one bit keeps the record length intact, so the damage shows up only when the
		// record is decrypted and checked, not in its framing.
		f[0] ^= 1;
		return f;
	};
	/** The server's first application data record becomes a bare header announcing 18433 bytes. */
	static final Tamper OVERSIZE = (h, f) -> {
		if (h[0] != 23) return null;
		// 0x48 and 1 give the length 0x4801 = 18433, one more than the 18432 bytes TLS allows for
		// an encrypted record.
		h[3] = 0x48;
		h[4] = 1;
		// With an empty body only the header goes out, so the client has to reject the record from
		// its length; waiting for the body would end in the 5-second time-out instead.
		return new byte[0];
	};

	static SSLSocket client(int port, SSLParams p) throws Exception {
		SSLSocket c = new SSLSocket("localhost", port, p);
		c.setSoTimeout(5000);
		// Sending a line at once lets each server script's readLine return and its reply go out,
		// and that reply is the record the tampers act on.
		c.getOutputStream().write("hi\n".getBytes());
		return c;
	}

	@Test
	public void badMacGivesBadMACException() throws Exception {
		Peer server = jsseServer(rsa(), TLSV1, null, s -> {
			InputStream in = s.getInputStream();
			s.getOutputStream().write(("reply:" + readLine(in) + "\n").getBytes());
			try {
				// The client's bad_record_mac alert is expected to surface here as an
				// SSLException.
				in.read();
				fail();
			} catch (javax.net.ssl.SSLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("bad_record_mac"));
			}
		});
		SSLSocket c = client(relay(server.port(), FLIP).port(), new SSLParams());
		try {
			readLine(c.getInputStream());
			fail();
		} catch (BadMACException e) {
			// expected
		}
		// A bad MAC must also close the client socket, not just fail the read.
		assertTrue(c.isClosed());
		assertNull(server.finish());
	}

	/** Record overflow (an alert under TLS 1 only) and a handshake message after the handshake. */
	@Test
	public void overflowAndUnexpectedMessageAreFatal() throws Exception {
		// Index 0 expects RECORD_OVERFLOW with TLS 1 allowed, index 1 the same oversized record
		// with TLS 1 refused and no alert, so the server sees a plain end of stream, and index 2
		// an injected ServerHelloDone answered with UNEXPECTED_MESSAGE.
		Alert.Error[] sent = { Alert.Error.RECORD_OVERFLOW, null, Alert.Error.UNEXPECTED_MESSAGE };
		for (int i = 0; i < sent.length; i++) {
			boolean inject = i == 2;
			Alert.Error alert = sent[i];
			Peer server = ourServer(serverParams(), s -> {
				InputStream in = s.getInputStream();
				readLine(in);
				// The handshake message goes to the record layer after the handshake has finished,
				// bypassing the application stream.
				if (inject) ((SSLSocket) s).getRecord().send(new HandshakeMessage(new ServerHelloDone()));
				else s.getOutputStream().write("x\n".getBytes());
				try {
					assertEquals(-1, in.read());
					assertNull(alert);
				} catch (SSLException e) {
					assertEquals(alert, e.getError());
				}
			});
			SSLParams p = new SSLParams();
			p.setAllowTLS1(i != 1);
			SSLSocket c = client(inject ? server.port() : relay(server.port(), OVERSIZE).port(), p);
			try {
				c.getInputStream().read();
				fail();
			} catch (SSLException e) {
				// Neither failure may be reported as a bad MAC.
				assertFalse(e instanceof BadMACException);
			}
			assertNull(server.finish());
		}
	}

	/** One write larger than a record, read back in many sizes. */
	@Test
	public void handshakeMessageOutOfPlaceIsRefused() throws Exception {
		// after a TLS 1.0 ServerHello: a Finished before any key exchange, and an empty Certificate
		byte[][] next = { { 22, 3, 1, 0, 16, 20, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 22, 3, 1, 0, 7, 11, 0, 0, 3, 0, 0, 0 } };
		byte[] error = { 10, 40 }; // unexpected_message, handshake_failure
		for (int i = 0; i < next.length; i++) {
			byte[] message = next[i], want = { 21, 3, 1, 0, 2, 2, error[i] };
			Peer raw = new Peer(new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress()), s -> {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] h = new byte[5];
				in.readFully(h);
				// Drops the client's first record, taking its body length from header bytes 3 and
				// 4 as an unsigned 16-bit number.
				in.readFully(new byte[(h[3] & 0xff) << 8 | h[4] & 0xff]);
				byte[] hello = new byte[47];
				System.arraycopy(new byte[] { 22, 3, 1, 0, 42, 2, 0, 0, 38, 3, 1 }, 0, hello, 0, 11);
				hello[45] = 0x2F;
				s.getOutputStream().write(hello);
				s.getOutputStream().write(message);
				byte[] alert = new byte[7];
				in.readFully(alert);
				assertArrayEquals(want, alert);
			});
			try {
				// The handshake runs inside the constructor, so the refusal comes out here.
				new SSLSocket("localhost", raw.port(), new SSLParams());
				fail("accepted");
			} catch (SSLException e) {
			}
			assertNull(raw.finish());
		}
	}

	@Test
	public void recordsOfManySizesArriveIntact() throws Exception {
		byte[] data = new byte[40000];
		new java.util.Random(9).nextBytes(data);
		CountDownLatch written = new CountDownLatch(1);
		Peer server = jsseServer(rsa(), TLSV1, null, s -> {
			byte[] b = new byte[data.length];
			new DataInputStream(s.getInputStream()).readFully(b);
			s.getOutputStream().write(b);
			written.countDown();
			s.getInputStream().read();
		});
		SSLSocket c = new SSLSocket("localhost", server.port(), new SSLParams());
		c.setSoTimeout(5000);
		c.getOutputStream().write(data);
		// Once the server has written everything, the client's reads find several records already
		// buffered, so one read may span record boundaries.
		assertTrue(written.await(5, TimeUnit.SECONDS)); // all records sent: reads take several at once
		InputStream in = c.getInputStream();
		byte[] got = new byte[data.length];
		got[0] = (byte) in.read();
		int[] sizes = { 1, 100, 16384, 20000 };
		// Request sizes cycle 1, 100, 16384, 20000, each capped by the bytes left; if every read
		// returns all it asks for, n goes 1, 2, 102, 16486 before the 20000-byte request.
		for (int n = 1, i = 0, r; n < got.length; n += r, i++)
			assertTrue((r = in.read(got, n, Math.min(sizes[i % 4], got.length - n))) > 0);
		assertArrayEquals(data, got);
		c.close();
		assertNull(server.finish());
	}
}
