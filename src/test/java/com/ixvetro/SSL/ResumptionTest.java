package com.ixvetro.SSL;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * Session resumption through the client caches (the params' own or the global one) and
 * the server cache, and the full handshakes when resumption is off or the session is unknown.
 */
public class ResumptionTest extends Peers {
	String trace;
	SSLSocket sock;

	/** Echoes a line through our client; keeps its debug trace and the closed socket. */
	SessionParams traced(int port, SSLParams p) throws Exception {
		ByteArrayOutputStream dbg = new ByteArrayOutputStream();
		p.setDebug(true);
		p.setDebugOutputStream(dbg);
		SessionParams sp = talk(sock = new SSLSocket("localhost", port, p));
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
			Peer server = ourServer(serverParams(), ECHO, ECHO);
			SSLParams p = new SSLParams();
			p.setAllowTLS1(tls);
			SessionParams first = traced(server.port(), p);
			assertResumed(false);
			p = new SSLParams(); // no cache of its own: the global one
			p.setAllowTLS1(tls);
			SessionParams second = traced(server.port(), p);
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
		Peer server = jsseServer(rsa(), TLSV1, null, ECHO, ECHO);
		SSLParams p = new SSLParams();
		p.setClientSessionCache(new HashtableSessionCache());
		SessionParams first = traced(server.port(), p);
		assertResumed(false);
		SessionParams second = traced(server.port(), p);
		assertResumed(true);
		assertNull(server.finish());
		assertEquals(first.getSessionID(), second.getSessionID());
	}

	/** The params' session comes before their cache; resumableSessions false skips the cache. */
	@Test
	public void clientChoosesSession() throws Exception {
		Peer server = ourServer(serverParams(), ECHO, ECHO, ECHO);
		HashtableSessionCache cache = new HashtableSessionCache();
		SSLParams p = new SSLParams();
		p.setClientSessionCache(cache);
		SessionParams first = traced(server.port(), p);
		// closing erased the socket's own secret, not the cache's copy nor the one handed out
		assertNull(sock.getSessionParams());
		assertTrue(zero(sock.getRecord().getSessionState().getMasterSecret()));
		assertFalse(zero(cache.getSession("localhost", server.port()).getMasterSecret()));
		assertFalse(zero(first.getMasterSecret()));

		p.setResumableSessions(false);
		SessionParams second = traced(server.port(), p);
		assertResumed(false);
		assertNotEquals(first.getSessionID(), second.getSessionID());
		assertEquals(first.getSessionID(), cache.getSession("localhost", server.port()).getSessionID());

		p.setResumableSessions(true);
		p.setSessionParams(second);
		assertEquals(second.getSessionID(), traced(server.port(), p).getSessionID());
		assertResumed(true);
		assertNull(server.finish());
	}

	/** A server that does not resume, or does not know the session, runs a full handshake. */
	@Test
	public void serverRefusesResumption() throws Exception {
		SSLParams sp = serverParams();
		sp.setResumableSessions(false);
		Peer server = ourServer(sp, ECHO, ECHO);
		SSLParams p = new SSLParams();
		p.setClientSessionCache(new HashtableSessionCache());
		traced(server.port(), p);
		SessionParams second = traced(server.port(), p);
		assertResumed(false);
		assertTrue(second.getSessionID().isEmpty());
		assertNull(server.finish());

		Peer a = ourServer(serverParams(), ECHO);
		SessionParams old = traced(a.port(), new SSLParams());
		assertNull(a.finish());
		sp = serverParams();
		sp.setServerSessionCache(new HashtableSessionCache());
		Peer b = ourServer(sp, ECHO);
		p = new SSLParams();
		p.setSessionParams(old);
		SessionParams fresh = traced(b.port(), p);
		assertResumed(false);
		assertTrue(trace.contains("session " + old.getSessionID())); // offered, not taken
		assertNotEquals(old.getSessionID(), fresh.getSessionID());
		assertNull(b.finish());
	}
}
