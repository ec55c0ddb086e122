package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SSL 2 SERVER-HELLO: msg_type 4, session_id_hit, certificate_type, version,
 * certificate_length, cipher_specs_length, connection_id_length, certificate,
 * cipher specs and connection ID.
 */
class ServerHelloV2 extends ServerHello {
	private int sessionIDHit;
	private byte[] cipherSpecs, connectionID;

	/**
	 * Reads the message from an SSL 2 record body; anything else is an IOException.
	 */
	public void input(InputStream in) throws IOException {
		if (Utils.inputByte(in) != 4)
			throw new IOException("Not an SSL 2 SERVER-HELLO");
		sessionIDHit = Utils.inputByte(in);
		Utils.inputByte(in); // certificate_type
		version = new ProtocolVersion(in);
		byte[] certificate = new byte[Utils.inputShort(in) & 0xffff];
		cipherSpecs = new byte[Utils.inputShort(in) & 0xffff];
		connectionID = new byte[Utils.inputShort(in) & 0xffff];
		Utils.inputByteArray(certificate, in);
		Utils.inputByteArray(cipherSpecs, in);
		Utils.inputByteArray(connectionID, in);
	}

	public String toString() {
		return "ServerHelloV2 " + version + ", session ID hit " + sessionIDHit
			+ ", cipher specs " + Utils.toHexString(cipherSpecs)
			+ ", connection ID " + Utils.toHexString(connectionID);
	}
}
