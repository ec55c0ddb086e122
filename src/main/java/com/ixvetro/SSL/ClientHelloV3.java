/*
 * Builds the client's own SSL 3 / TLS 1 hello, or parses a received one. input and output use the
 * same field order: version, random, session ID, the suite list with a 2-byte length, the
 * compression methods with a 1-byte length, and then any trailing extension bytes. The extensions
 * are copied through unparsed.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSL 3 / TLS 1 client hello. Extensions a peer sends are kept as received, so the
 * message encodes to the same bytes.
 */
class ClientHelloV3 extends ClientHello {
	private Random random;
	private short[] cipherSuites;
	private byte[] compressionMethods;
	private byte[] extensions = new byte[0];

	ClientHelloV3() {
	}

	public ClientHelloV3(ProtocolVersion version, short[] cipherSuites, RandomBitsSource rng,
		SessionID sessionID, SessionState sessionState) {
		this.version = version;
		this.cipherSuites = cipherSuites;
		// A null session ID is replaced by a new SessionID, so output always has an ID to write.
		this.sessionID = sessionID != null ? sessionID : new SessionID();
		random = new Random(rng);
		// Offers exactly one compression method, the one held by the session state.
		compressionMethods = new byte[] {(byte) sessionState.getCompressionMethod()};
	}

	public Random getRandom() {
		return random;
	}

	public short[] getCipherSuites() {
		return cipherSuites;
	}

	public void input(InputStream in) throws IOException {
		version = new ProtocolVersion(in);
		random = new Random(in);
		sessionID = new SessionID(in);
		byte[] cs = inputVector(in, 2);
		// Each suite takes two bytes, so a 4-byte vector gives 2 suites, and an odd trailing byte
		// is ignored.
		cipherSuites = new short[cs.length / 2];
		for (int i = 0; i < cipherSuites.length; i++)
			cipherSuites[i] = Utils.bytesToShort(cs[2 * i], cs[2 * i + 1]);
		compressionMethods = inputVector(in, 1);
		// The stream must hold only this message's body, since everything after the compression
		// methods is taken as extensions. When there are none, the array is empty.
		extensions = new byte[in.available()];
		Utils.inputByteArray(extensions, in);
	}

	public void output(OutputStream out) throws IOException {
		version.output(out);
		random.output(out);
		sessionID.output(out);
		Utils.outputShort(cipherSuites.length * 2, out);
		for (int i = 0; i < cipherSuites.length; i++)
			Utils.outputShort(cipherSuites[i], out);
		outputVector(compressionMethods, 1, out);
		out.write(extensions);
	}

	public void erase() {
		if (random != null)
			random.erase();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("ClientHello ").append(version).append(", session ")
			.append(sessionID).append(", suites");
		for (int i = 0; i < cipherSuites.length; i++)
			sb.append(' ').append(Integer.toHexString(cipherSuites[i] & 0xffff));
		return sb.toString();
	}
}
