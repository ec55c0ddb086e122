package com.ixvetro.SSL;

/**
 * A client hello, in the V3 format or the SSL 2-compatible one.
 */
abstract class ClientHello extends HandshakeBody {
	ProtocolVersion version;
	SessionID sessionID;

	public int getHandshakeType() {
		return CLIENT_HELLO;
	}

	/**
	 * The highest version the client offers.
	 */
	public ProtocolVersion getVersion() {
		return version;
	}

	public SessionID getSessionID() {
		return sessionID;
	}

	public abstract Random getRandom() throws java.io.IOException;

	/**
	 * The SSL 3 / TLS 1 cipher suites offered.
	 */
	public abstract short[] getCipherSuites();
}
