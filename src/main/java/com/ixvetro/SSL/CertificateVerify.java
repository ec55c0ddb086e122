package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The certificate verify: the client's signature over the handshake messages so far
 * (MD5 and SHA hashes, in the SSL 3 form with the master secret and pads, or in the
 * TLS 1 form).
 */
class CertificateVerify extends HandshakeBody {
	private byte[] signature;

	CertificateVerify(ProtocolVersion version) {
		recordVersion = version;
	}

	/**
	 * A certificate verify of the given version.
	 */
	public static CertificateVerify getCertificateVerify(ProtocolVersion version) {
		return new CertificateVerify(version);
	}

	public int getHandshakeType() {
		return CERTIFICATE_VERIFY;
	}

	private byte[] hashes(byte[] messages, SSLSymmetricKey master) throws IOException {
		return isTLS() ? md5sha(messages) : ssl3Hashes(messages, new byte[0], master.getBytes());
	}

	/**
	 * Signs the handshake messages with the client's private key.
	 */
	public void initialize(byte[] messages, SSLSymmetricKey master, PrivateKey key,
		RandomBitsSource rng, SSLCrypto crypto, SessionState state) throws IOException {
		signature = sign(key.getJavaPrivateKey(), hashes(messages, master));
	}

	/**
	 * On the server: reads the signature and checks it with the client certificate's key.
	 */
	public void input(InputStream in) throws IOException {
		signature = inputVector(in, 2);
		if (!verify(sessionState.getPeerCert().getPublicKey().getJavaPublicKey(),
			hashes(handshakeParams.getMessageRecord(), sessionState.getMasterSecret()), signature))
			throw failure("Bad CertificateVerify signature");
	}

	public void output(OutputStream out) throws IOException {
		outputVector(signature, 2, out);
	}

	public String toString() {
		return "CertificateVerify, " + signature.length + " byte signature";
	}
}
