package com.ixvetro.SSL;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

/**
 * The body of a handshake message, with the helpers the bodies share.
 */
abstract class HandshakeBody extends Message {
	public static final int HELLO_REQUEST = 0;
	public static final int CLIENT_HELLO = 1;
	public static final int SERVER_HELLO = 2;
	public static final int CERTIFICATE = 11;
	public static final int SERVER_KEY_EXCHANGE = 12;
	public static final int CERTIFICATE_REQUEST = 13;
	public static final int SERVER_HELLO_DONE = 14;
	public static final int CERTIFICATE_VERIFY = 15;
	public static final int CLIENT_KEY_EXCHANGE = 16;
	public static final int FINISHED = 20;

	// parsing context, set before input (null when read without one)
	ProtocolVersion recordVersion;
	SessionState sessionState;
	ConnectionState connectionState;
	HandshakeParams handshakeParams;

	public abstract int getHandshakeType();

	public int getType() {
		return HANDSHAKE;
	}

	/**
	 * Erases secret values; most bodies hold none.
	 */
	public void erase() {
	}

	void setContext(ProtocolVersion version, SessionState ss, ConnectionState cs, HandshakeParams hp) {
		recordVersion = version;
		sessionState = ss;
		connectionState = cs;
		handshakeParams = hp;
	}

	boolean isTLS() {
		return ProtocolVersion.TLS1.equals(recordVersion);
	}

	/**
	 * A failed check: decrypt_error under TLS 1, handshake_failure under SSL 3.
	 */
	static AlertException failure(String msg) {
		AlertException e = new AlertException(msg, "TLS1",
			new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
		e.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		return e;
	}

	static byte[] digest(String alg, byte[]... parts) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance(alg);
			for (byte[] p : parts)
				md.update(p);
			return md.digest();
		}
		catch (GeneralSecurityException e) {
			throw new SSLException(e.toString());
		}
	}

	/**
	 * MD5 of the parts followed by SHA-1 of the parts (36 bytes).
	 */
	static byte[] md5sha(byte[]... parts) throws IOException {
		return concat(digest("MD5", parts), digest("SHA-1", parts));
	}

	/**
	 * The SSL 3 hashes of Finished and CertificateVerify (RFC 6101 5.6.8, 5.6.9):
	 * H(master + pad2 + H(messages + sender + master + pad1)) for MD5 then SHA.
	 */
	static byte[] ssl3Hashes(byte[] messages, byte[] sender, byte[] master) throws IOException {
		byte[] r = new byte[0];
		for (int n = 48; n >= 40; n -= 8) {
			String alg = n == 48 ? "MD5" : "SHA-1";
			r = concat(r, digest(alg, master, Arrays.copyOf(SSLCipher.PAD_2, n),
				digest(alg, messages, sender, master, Arrays.copyOf(SSLCipher.PAD_1, n))));
		}
		return r;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Signs MD5+SHA hashes: RSA (PKCS#1 type 1) over both, DSA over the SHA part.
	 */
	static byte[] sign(java.security.PrivateKey key, byte[] hashes) throws IOException {
		try {
			Signature s = signature(key.getAlgorithm());
			s.initSign(key);
			s.update(signedPart(key.getAlgorithm(), hashes));
			return s.sign();
		}
		catch (GeneralSecurityException e) {
			throw new SSLException("Signing failed: " + e);
		}
	}

	/**
	 * Checks a signature made by sign().
	 */
	static boolean verify(java.security.PublicKey key, byte[] hashes, byte[] sig) {
		try {
			Signature s = signature(key.getAlgorithm());
			s.initVerify(key);
			s.update(signedPart(key.getAlgorithm(), hashes));
			return s.verify(sig);
		}
		catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static Signature signature(String alg) throws GeneralSecurityException {
		return Signature.getInstance("RSA".equals(alg) ? "NONEwithRSA" : "NONEwithDSA");
	}

	private static byte[] signedPart(String alg, byte[] hashes) {
		return "RSA".equals(alg) ? hashes : Arrays.copyOfRange(hashes, 16, 36);
	}

	/**
	 * A positive integer as unsigned big-endian bytes without leading zeros.
	 */
	static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		int i = 0;
		while (i < b.length - 1 && b[i] == 0)
			i++;
		return Arrays.copyOfRange(b, i, b.length);
	}

	/**
	 * A random DH private value below p.
	 */
	static BigInteger dhPrivate(BigInteger p, com.ixvetro.crypto.RandomBitsSource rng) {
		byte[] b = new byte[(p.bitLength() - 1) / 8];
		rng.randomBytes(b);
		return new BigInteger(1, b);
	}
}
