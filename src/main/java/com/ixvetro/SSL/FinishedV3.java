package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The SSL 3 finished message: MD5 and SHA hashes with the sender, master secret and pads
 * (RFC 6101 5.6.9).
 */
class FinishedV3 extends Finished {
	private static final byte[] CLIENT = {0x43, 0x4C, 0x4E, 0x54}, SERVER = {0x53, 0x52, 0x56, 0x52};

	FinishedV3() {
	}

	public FinishedV3(boolean client, byte[] messages, SSLSymmetricKey master, SSLCrypto crypto)
		throws IOException {
		super(client, messages, master);
	}

	byte[] compute(boolean client, byte[] messages, SSLSymmetricKey master) throws IOException {
		return ssl3Hashes(messages, client ? CLIENT : SERVER, master.getBytes());
	}
}
