package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message of the record layer; getType() is its content type.
 */
abstract class Message implements Streamable {
	public static final int CHANGE_CIPHER_SPEC = 20;
	public static final int ALERT = 21;
	public static final int HANDSHAKE = 22;
	public static final int APPLICATION_DATA = 23;

	/**
	 * Returns the content type of this message.
	 */
	public abstract int getType();

	/**
	 * Reads a message of the given content type without handshake context: only
	 * HelloRequest and ClientHello handshake messages can be read this way.
	 */
	public static Message inputInstance(int type, InputStream in) throws IOException {
		return inputInstance(type, in, null, null, null, null);
	}

	/**
	 * Reads a message of the given content type; handshake bodies are parsed and checked
	 * with the record version, session state, connection state and handshake params.
	 * Type 1 is an SSL 2 CLIENT-HELLO.
	 */
	public static Message inputInstance(int type, InputStream in, ProtocolVersion version,
		SessionState sessionState, ConnectionState connectionState,
		HandshakeParams handshakeParams) throws IOException {
		Message m;
		switch (type) {
		case 1:
			m = new ClientHelloV2();
			break;
		case CHANGE_CIPHER_SPEC:
			m = new ChangeCipherSpec();
			break;
		case ALERT:
			return new Alert(in);
		case HANDSHAKE:
			m = new HandshakeMessage(version, sessionState, connectionState, handshakeParams);
			break;
		case APPLICATION_DATA:
			m = new ApplicationData(null);
			break;
		default:
			throw unexpected("Unknown content type " + type);
		}
		m.input(in);
		return m;
	}

	/**
	 * The encoded length, measured by encoding the message.
	 */
	public int length() {
		UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
		try {
			output(out);
		}
		catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		return out.size();
	}

	/**
	 * A fatal unexpected_message alert to send.
	 */
	static AlertException unexpected(String msg) {
		return new AlertException(msg, "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	}

	/**
	 * Reads a vector whose length takes n bytes.
	 */
	static byte[] inputVector(InputStream in, int n) throws IOException {
		int len = 0;
		for (int i = 0; i < n; i++)
			len = (len << 8) | Utils.inputByte(in);
		byte[] b = new byte[len];
		Utils.inputByteArray(b, in);
		return b;
	}

	/**
	 * Writes a vector with an n-byte length.
	 */
	static void outputVector(byte[] b, int n, OutputStream out) throws IOException {
		for (int i = n - 1; i >= 0; i--)
			out.write(b.length >>> (8 * i));
		out.write(b);
	}
}
