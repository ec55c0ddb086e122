/*
 * Parses and writes the SSL 2-compatible client hello and presents it through the ClientHello
 * interface, so the SSL 3 / TLS 1 handshake can use it. input reads the three lengths before the
 * data they count, in the same order. getRandom turns the challenge into a 32-byte random, and
 * getCipherSuites keeps only the kinds that are SSL 3 / TLS 1 suites. erase zeroes the challenge.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSL 2-compatible client hello (SSL 2 CLIENT-HELLO): msg_type 1, version,
 * cipher_spec_length, session_id_length, challenge_length, 3-byte cipher kinds,
 * session ID and challenge.
 */
class ClientHelloV2 extends ClientHello {
	private int[] cipherKinds;
	private byte[] challenge;

	/**
	 * The SSL 2 message type of CLIENT-HELLO.
	 */
	public int getType() {
		// Returns the SSL 2 message byte, not a record content type.
		return 1;
	}

	public void setVersion(ProtocolVersion version) {
		this.version = version;
	}

	public void setSessionID(SessionID sessionID) {
		this.sessionID = sessionID;
	}

	public void setCipherKinds(int[] cipherKinds) {
		this.cipherKinds = cipherKinds;
	}

	public void setChallengeData(byte[] challenge) {
		this.challenge = challenge;
	}

	/**
	 * The challenge right-aligned in 32 zero-padded bytes.
	 */
	public Random getRandom() throws IOException {
		byte[] r = new byte[32];
		// A short challenge is right-aligned, and a long one keeps its last 32 bytes. For example,
		// a 16-byte challenge lands in bytes 16..31 after 16 zeros, and a 40-byte challenge keeps
		// bytes 8..39.
		int n = Math.min(challenge.length, 32);
		System.arraycopy(challenge, challenge.length - n, r, 32 - n, n);
		return new Random(new UnsyncByteArrayInputStream(r));
	}

	/**
	 * The cipher kinds whose first byte is 0: the SSL 3 / TLS 1 suites.
	 */
	public short[] getCipherSuites() {
		// The first pass only counts the matches so the result array can be sized exactly. For
		// example, 0x00002F is kept as 0x002F, while 0x010080 is dropped.
		int n = 0;
		for (int i = 0; i < cipherKinds.length; i++)
			if ((cipherKinds[i] >> 16) == 0)
				n++;
		short[] r = new short[n];
		for (int i = 0, j = 0; i < cipherKinds.length; i++)
			if ((cipherKinds[i] >> 16) == 0)
				r[j++] = (short) cipherKinds[i];
		return r;
	}

	public void input(InputStream in) throws IOException {
		if (Utils.inputByte(in) != 1)
			throw unexpected("Not an SSL 2 CLIENT-HELLO");
		version = new ProtocolVersion(in);
		// The & 0xffff reads each 16-bit length as unsigned, so 0x8000 gives 32768. The kind count
		// is the byte length divided by 3, so 9 bytes give 3 kinds.
		cipherKinds = new int[(Utils.inputShort(in) & 0xffff) / 3];
		byte[] id = new byte[Utils.inputShort(in) & 0xffff];
		challenge = new byte[Utils.inputShort(in) & 0xffff];
		for (int i = 0; i < cipherKinds.length; i++)
			cipherKinds[i] = (Utils.inputByte(in) << 16) | (Utils.inputByte(in) << 8) | Utils.inputByte(in);
		Utils.inputByteArray(id, in);
		Utils.inputByteArray(challenge, in);
		sessionID = new SessionID(id);
	}

	public void output(OutputStream out) throws IOException {
		byte[] id = sessionID.getBytes();
		out.write(1);
		version.output(out);
		Utils.outputShort(cipherKinds.length * 3, out);
		Utils.outputShort(id.length, out);
		Utils.outputShort(challenge.length, out);
		for (int i = 0; i < cipherKinds.length; i++) {
			// write keeps only the low 8 bits of its argument, so each shift selects one byte of
			// the 3-byte kind.
			out.write(cipherKinds[i] >> 16);
			out.write(cipherKinds[i] >> 8);
			out.write(cipherKinds[i]);
		}
		out.write(id);
		out.write(challenge);
	}

	public void erase() {
		Utils.setArray(challenge, (byte) 0);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("ClientHelloV2 ").append(version).append(", session ")
			.append(sessionID).append(", challenge ").append(Utils.toHexString(challenge))
			.append(", kinds");
		for (int i = 0; i < cipherKinds.length; i++)
			sb.append(' ').append(Integer.toHexString(cipherKinds[i]));
		return sb.toString();
	}
}
