package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Job 12: bad record MAC, oversized record and unexpected message; records of many sizes.
 */
public class WireErrorTest extends Peers {
	/** The server's first application data record gets a flipped byte. */
	static final Tamper FLIP = (h, f) -> {
		if (h[0] != 23) return null;
		f[0] ^= 1;
		return f;
	};
	/** The server's first application data record becomes a bare header announcing 18433 bytes. */
	static final Tamper OVERSIZE = (h, f) -> {
		if (h[0] != 23) return null;
		h[3] = 0x48;
		h[4] = 1;
		return new byte[0];
	};

	static SSLSocket client(int port, SSLParams p) throws Exception {
		SSLSocket c = new SSLSocket("localhost", port, p);
		c.setSoTimeout(5000);
		c.getOutputStream().write("hi\n".getBytes());
		return c;
	}

	@Test
	public void badMacGivesBadMACException() throws Exception {
		Peer server = jsseServer(rsa(), TLSV1, null, s -> {
			InputStream in = s.getInputStream();
			s.getOutputStream().write(("reply:" + readLine(in) + "\n").getBytes());
			try {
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
		assertTrue(c.isClosed());
		assertNull(server.finish());
	}

	/** Record overflow (an alert under TLS 1 only) and a handshake message after the handshake. */
	@Test
	public void overflowAndUnexpectedMessageAreFatal() throws Exception {
		Alert.Error[] sent = { Alert.Error.RECORD_OVERFLOW, null, Alert.Error.UNEXPECTED_MESSAGE };
		for (int i = 0; i < sent.length; i++) {
			boolean inject = i == 2;
			Alert.Error alert = sent[i];
			Peer server = ourServer(serverParams(), s -> {
				InputStream in = s.getInputStream();
				readLine(in);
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
				assertFalse(e instanceof BadMACException);
			}
			assertNull(server.finish());
		}
	}

	/** One write larger than a record, read back in many sizes. */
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
		assertTrue(written.await(5, TimeUnit.SECONDS)); // all records sent: reads take several at once
		InputStream in = c.getInputStream();
		byte[] got = new byte[data.length];
		got[0] = (byte) in.read();
		int[] sizes = { 1, 100, 16384, 20000 };
		for (int n = 1, i = 0, r; n < got.length; n += r, i++)
			assertTrue((r = in.read(got, n, Math.min(sizes[i % 4], got.length - n))) > 0);
		assertArrayEquals(data, got);
		c.close();
		assertNull(server.finish());
	}
}
