package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The TLS 1 finished message: PRF(master, "client finished" or "server finished",
 * MD5(messages) + SHA1(messages)), 12 bytes (RFC 2246 7.4.9).
 */
class FinishedV31 extends Finished {
	FinishedV31() {
	}

	public FinishedV31(boolean client, byte[] messages, SSLSymmetricKey master, SSLCrypto crypto)
		throws IOException {
		super(client, messages, master);
	}

	byte[] compute(boolean client, byte[] messages, SSLSymmetricKey master) throws IOException {
		return Secrets.prf(master.getBytes(), client ? "client finished" : "server finished",
			md5sha(messages), 12);
	}
}
