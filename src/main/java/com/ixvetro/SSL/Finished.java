package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * The finished message: verify data over the handshake messages and the master secret.
 * When parsed, the peer's verify data is checked.
 */
abstract class Finished extends HandshakeBody {
	private byte[] verifyData;

	Finished() {
	}

	Finished(boolean client, byte[] messages, SSLSymmetricKey master) throws IOException {
		verifyData = compute(client, messages, master);
	}

	/**
	 * The verify data of the given sender.
	 */
	abstract byte[] compute(boolean client, byte[] messages, SSLSymmetricKey master) throws IOException;

	public int getHandshakeType() {
		return FINISHED;
	}

	public void input(InputStream in) throws IOException {
		verifyData = new byte[in.available()];
		Utils.inputByteArray(verifyData, in);
		if (!MessageDigest.isEqual(verifyData, compute(!handshakeParams.isClient(),
			handshakeParams.getMessageRecord(), sessionState.getMasterSecret())))
			throw failure("Finished verify data mismatch");
	}

	public void output(OutputStream out) throws IOException {
		out.write(verifyData);
	}

	public String toString() {
		return getClass().getSimpleName() + " "
			+ Utils.toHexString(verifyData);
	}
}
