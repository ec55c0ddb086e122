/*
 * Frames one handshake body as a type byte, a 3-byte length and the body bytes. Reading buffers
 * the whole body, picks the body class from the type, rejects a type the session state is not
 * ready for, then gives the body its context and parses it from the buffer. Writing encodes the
 * body and prefixes its own type and length.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A handshake message: type, 3-byte length and body.
 */
class HandshakeMessage extends Message {
	private HandshakeBody body;
	// parsing context (null when read without one)
	private ProtocolVersion version;
	private SessionState sessionState;
	private ConnectionState connectionState;
	private HandshakeParams handshakeParams;

	public HandshakeMessage(HandshakeBody body) {
		this.body = body;
	}

	HandshakeMessage(ProtocolVersion version, SessionState sessionState,
		ConnectionState connectionState, HandshakeParams handshakeParams) {
		this.version = version;
		this.sessionState = sessionState;
		this.connectionState = connectionState;
		this.handshakeParams = handshakeParams;
	}

	public HandshakeBody getBody() {
		return body;
	}

	public int getType() {
		return HANDSHAKE;
	}

	/**
	 * Reads the whole message, then parses (and checks) the body with the context.
	 */
	public void input(InputStream in) throws IOException {
		int type = Utils.inputByte(in);
		// The whole body is read before the type is looked at. The three length bytes are
		// big-endian, so 00 01 02 means 258 bytes.
		byte[] b = inputVector(in, 3);
		// With no session state, any type above CLIENT_HELLO maps to -1 and is rejected by
		// default, so only HelloRequest and ClientHello parse without context.
		switch (sessionState == null && type > HandshakeBody.CLIENT_HELLO ? -1 : type) {
		case HandshakeBody.HELLO_REQUEST:
			body = new HelloRequest();
			break;
		case HandshakeBody.CLIENT_HELLO:
			body = new ClientHelloV3();
			break;
		case HandshakeBody.SERVER_HELLO:
			body = new ServerHello();
			break;
		case HandshakeBody.CERTIFICATE:
			body = new SSLCertificate();
			break;
		case HandshakeBody.SERVER_KEY_EXCHANGE:
			body = new ServerKeyExchange();
			break;
		case HandshakeBody.CERTIFICATE_REQUEST:
			body = new CertificateRequest();
			break;
		case HandshakeBody.SERVER_HELLO_DONE:
			body = new ServerHelloDone();
			break;
		case HandshakeBody.CERTIFICATE_VERIFY:
			body = new CertificateVerify(version);
			break;
		case HandshakeBody.CLIENT_KEY_EXCHANGE:
			body = new ClientKeyExchange(version);
			break;
		case HandshakeBody.FINISHED:
			// Any version other than TLS 1.0, null included, gets the SSL 3.0 Finished.
			body = ProtocolVersion.TLS1.equals(version) ? new FinishedV31() : new FinishedV3();
			break;
		default:
			throw unexpected("Unexpected handshake message type " + type);
		}
		// a body parsed out of turn would lack the state it is checked against
		if (type == HandshakeBody.SERVER_KEY_EXCHANGE || type == HandshakeBody.CLIENT_KEY_EXCHANGE
			? sessionState.getPendingCS() == null
				|| handshakeParams.isClient() != (type == HandshakeBody.SERVER_KEY_EXCHANGE)
				|| type == HandshakeBody.SERVER_KEY_EXCHANGE && sessionState.getPendingCS().getServerCertType() != 0
				&& sessionState.getPeerCert() == null
			: type == HandshakeBody.CERTIFICATE_VERIFY ? handshakeParams.isClient() || sessionState.getPeerCert() == null
			: type == HandshakeBody.FINISHED && sessionState.getMasterSecret() == null)
			throw unexpected("Unexpected handshake message type " + type);
		// The check above lets a key exchange body get here only with a pending cipher spec and on
		// the side meant to receive it. A CertificateVerify gets here only on a server that holds
		// a peer certificate.
		body.setContext(version, sessionState, connectionState, handshakeParams);
		body.input(new UnsyncByteArrayInputStream(b));
	}

	public void output(OutputStream out) throws IOException {
		out.write(body.getHandshakeType());
		// The body is encoded first to learn its length, so a 40-byte body is written as 00 00 28
		// followed by its bytes.
		outputVector(Utils.toBytes(body), 3, out);
	}

	public String toString() {
		return String.valueOf(body);
	}
}
