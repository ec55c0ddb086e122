/*
 * Carries the fields of a server hello in both directions: a server builds one with the
 * RandomBitsSource constructor and setParams, then calls output, while a client creates an empty
 * one and fills it with input. input and output handle the fields in the same wire order, so any
 * new field must be added to both at the same position.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSL 3 / TLS 1 server hello: version, random, session ID, cipher suite and
 * compression method. Extensions a peer adds are skipped.
 */
class ServerHello extends HandshakeBody {
	ProtocolVersion version;
	Random random;
	SessionID sessionID;
	int cipherSuite;
	/**
	 * Only input sets this, so a hello built by a server writes compression method 0.
	 */
	private int compressionMethod;

	ServerHello() {
	}

	public ServerHello(RandomBitsSource rng) {
		random = new Random(rng);
	}

	public void setParams(ProtocolVersion version, int cipherSuite, SessionID sessionID) {
		this.version = version;
		this.cipherSuite = cipherSuite;
		this.sessionID = sessionID;
	}

	public int getHandshakeType() {
		return SERVER_HELLO;
	}

	public ProtocolVersion getVersion() {
		return version;
	}

	public Random getRandom() {
		return random;
	}

	public SessionID getSessionID() {
		return sessionID;
	}

	public int getCipherSuite() {
		return cipherSuite;
	}

	public void input(InputStream in) throws IOException {
		version = new ProtocolVersion(in);
		random = new Random(in);
		sessionID = new SessionID(in);
		// The mask keeps suite codes above 0x7FFF positive, e.g. 0xC013 reads as 49171, not
		// negative.
		cipherSuite = Utils.inputShort(in) & 0xffff;
		compressionMethod = Utils.inputByte(in);
	}

	public void output(OutputStream out) throws IOException {
		version.output(out);
		random.output(out);
		sessionID.output(out);
		Utils.outputShort(cipherSuite, out);
		out.write(compressionMethod);
	}

	public void erase() {
		// random is null on a hello never built or read.
		if (random != null)
			random.erase();
	}

	public String toString() {
		return "ServerHello " + version + ", suite " + Integer.toHexString(cipherSuite)
			+ ", session " + sessionID;
	}
}
