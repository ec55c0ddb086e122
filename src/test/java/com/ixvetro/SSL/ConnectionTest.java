package com.ixvetro.SSL;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Client and server connections, against each other and against JSSE.
 */
public class ConnectionTest extends Peers {
	/** Our client with default params, against our server and a JSSE TLS 1.0 server. */
	@Test
	public void ourClient() throws Exception {
		for (Peer server : new Peer[] { ourServer(serverParams(), ECHO), jsseServer(rsa(), TLSV1, null, ECHO) }) {
			assertEquals(ProtocolVersion.TLS1, talk(server.port(), new SSLParams()).getProtocolVersion());
			assertNull(server.finish());
		}
	}

	/** SSLServerSocket accepts and handshakes, with our client and a JSSE client. */
	@Test
	public void ourServerAccepts() throws Exception {
		Peer server = ourServer(serverParams(), ECHO, ECHO);
		talk(server.port(), new SSLParams());
		jsseClient(null, server.port(), TLSV1, null);
		assertNull(server.finish());
	}
}
