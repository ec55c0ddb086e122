package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/**
 * Job 5: session resumption through the client caches (the params' own or the global one) and
 * the server cache, and the full handshakes when resumption is off or the session is unknown.
 */
public class ResumptionTest extends Peers {
	static {
		// JSSE resumes a session without the extended master secret (RFC 7627) only with it off.
		System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
	}

	String trace;
	SSLSocket sock;

	/** A server answering n connections in turn: our own (handshake first) or JSSE. */
	static Peer serve(ServerSocket ss, int n) {
		Handler h = s -> {
			s.setSoTimeout(5000); // a side stuck in the wrong handshake gives up
			if (s instanceof SSLSocket) ((SSLSocket) s).performAcceptHandshake();
			ECHO.handle(s);
		};
		return new Peer(ss, s -> {
			h.handle(s);
			for (int i = 1; i < n; i++) try (Socket t = ss.accept()) { h.handle(t); }
		});
	}

	static Peer ours(SSLParams p, int n) throws Exception {
		return serve(new SSLServerSocket(0, 5, InetAddress.getLoopbackAddress(), p), n);
	}

	/** Echoes a line through our client; keeps its debug trace and the closed socket. */
	SessionParams talk(int port, SSLParams p) throws Exception {
		ByteArrayOutputStream dbg = new ByteArrayOutputStream();
		p.setDebug(true);
		p.setDebugOutputStream(dbg);
		sock = new SSLSocket("localhost", port, p);
		sock.setSoTimeout(5000);
		sock.getOutputStream().write("hello\n".getBytes());
		assertEquals("echo:hello", readLine(sock.getInputStream()));
		SessionParams sp = sock.getSessionParams();
		sock.close();
		trace = dbg.toString();
		return sp;
	}

	/** The trace shows an abbreviated handshake (no server Certificate, no key exchange) or a full one. */
	void assertResumed(boolean resumed) {
		assertEquals(resumed, trace.contains("Resuming session"));
		assertEquals(!resumed, trace.contains("Handshake Message type: 11"));
		assertEquals(!resumed, trace.contains("ClientKeyExchange sent"));
	}

	static boolean zero(SSLSymmetricKey k) {
		for (byte b : k.getBytes()) if (b != 0) return false;
		return true;
	}

	@Test
	public void secondSocketResumes() throws Exception {
		for (boolean tls : new boolean[] { true, false }) {
			Peer server = ours(serverParams(), 2);
			SSLParams p = new SSLParams();
			p.setAllowTLS1(tls);
			SessionParams first = talk(server.port(), p);
			assertResumed(false);
			p = new SSLParams(); // no cache of its own: the global one
			p.setAllowTLS1(tls);
			SessionParams second = talk(server.port(), p);
			assertResumed(true);
			assertNull(server.finish());
			assertFalse(first.getSessionID().isEmpty());
			assertEquals(first.getSessionID(), second.getSessionID());
			assertEquals(tls ? ProtocolVersion.TLS1 : ProtocolVersion.SSL3, second.getProtocolVersion());
			assertEquals(first.getCipherSuite(), second.getCipherSuite());
		}
	}

	@Test
	public void resumesWithJsseServer() throws Exception {
		ServerSocket ss = jsse(rsa()).getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		((javax.net.ssl.SSLServerSocket) ss).setEnabledProtocols(new String[] { "TLSv1" });
		Peer server = serve(ss, 2);
		SSLParams p = new SSLParams();
		p.setClientSessionCache(new HashtableSessionCache());
		SessionParams first = talk(server.port(), p);
		assertResumed(false);
		SessionParams second = talk(server.port(), p);
		assertResumed(true);
		assertNull(server.finish());
		assertEquals(first.getSessionID(), second.getSessionID());
	}

	/** The params' session comes before their cache; resumableSessions false skips the cache. */
	@Test
	public void clientChoosesSession() throws Exception {
		Peer server = ours(serverParams(), 3);
		HashtableSessionCache cache = new HashtableSessionCache();
		SSLParams p = new SSLParams();
		p.setClientSessionCache(cache);
		SessionParams first = talk(server.port(), p);
		// closing erased the socket's own secret, not the cache's copy nor the one handed out
		assertNull(sock.getSessionParams());
		assertTrue(zero(sock.getRecord().getSessionState().getMasterSecret()));
		assertFalse(zero(cache.getSession("localhost", server.port()).getMasterSecret()));
		assertFalse(zero(first.getMasterSecret()));

		p.setResumableSessions(false);
		SessionParams second = talk(server.port(), p);
		assertResumed(false);
		assertNotEquals(first.getSessionID(), second.getSessionID());
		assertEquals(first.getSessionID(), cache.getSession("localhost", server.port()).getSessionID());

		p.setResumableSessions(true);
		p.setSessionParams(second);
		assertEquals(second.getSessionID(), talk(server.port(), p).getSessionID());
		assertResumed(true);
		assertNull(server.finish());
	}

	/** A server that does not resume, or does not know the session, runs a full handshake. */
	@Test
	public void serverRefusesResumption() throws Exception {
		SSLParams sp = serverParams();
		sp.setResumableSessions(false);
		Peer server = ours(sp, 2);
		SSLParams p = new SSLParams();
		p.setClientSessionCache(new HashtableSessionCache());
		talk(server.port(), p);
		SessionParams second = talk(server.port(), p);
		assertResumed(false);
		assertTrue(second.getSessionID().isEmpty());
		assertNull(server.finish());

		Peer a = ours(serverParams(), 1);
		SessionParams old = talk(a.port(), new SSLParams());
		assertNull(a.finish());
		sp = serverParams();
		sp.setServerSessionCache(new HashtableSessionCache());
		Peer b = ours(sp, 1);
		p = new SSLParams();
		p.setSessionParams(old);
		SessionParams fresh = talk(b.port(), p);
		assertResumed(false);
		assertTrue(trace.contains("session " + old.getSessionID())); // offered, not taken
		assertNotEquals(old.getSessionID(), fresh.getSessionID());
		assertNull(b.finish());
	}
}
