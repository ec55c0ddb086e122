/*
 * Gives the TLS 1.0 forms of the handshake steps: deriving the secrets, building and sending the
 * client key exchange and certificate verify, and sending the Finished. Each step takes the
 * pending cipher spec, master secret or certificates from the record's session state, and the
 * message record and random source from handshakeParams.
 */
package com.ixvetro.SSL;


import java.io.IOException;

/**
 * The TLS 1.0 form of HandshakeV3: TLS key derivation, the TLS encodings of the client key
 * exchange and certificate verify, and the TLS Finished.
 */
class HandshakeV31 extends HandshakeV3 {
	public HandshakeV31(Record record, HandshakeParams handshakeParams, ClientHello clientHello,
		ServerHello serverHello, boolean resumed, SSLCrypto sslCrypto) throws IOException {
		super(record, handshakeParams, clientHello, serverHello, resumed, sslCrypto);
	}

	void createSecrets() throws IOException {
		secrets = Secrets.getSecret(ProtocolVersion.TLS1, sslCrypto, record.getSessionState());
	}

	void sendClientKeyExchange() throws IOException {
		clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.TLS1);
		CipherSpec cs = record.getSessionState().getPendingCS();
		// Key exchange 0 sends no ClientKeyExchange at all.
		if (cs.getKeyExchange() == 0)
			return;
		// Exchange 2 takes getP, getG and getGx from the server key exchange. Any other value uses
		// a public key, from the server key exchange when one arrived or else from the peer's
		// certificate, with the latest client version.
		if (cs.getKeyExchange() == 2)
			clientKeyExchange.initialize(serverKeyExchange.getP(), serverKeyExchange.getG(),
				serverKeyExchange.getGx(), handshakeParams.getRNG(), sslCrypto);
		else
			clientKeyExchange.initialize(serverKeyExchange == null
				? record.getSessionState().getPeerCert().getPublicKey()
				: serverKeyExchange.getPublicKey(),
				handshakeParams.getLatestClientVersion(), handshakeParams.getRNG(), sslCrypto);
		record.addToSend(new HandshakeMessage(clientKeyExchange), handshakeParams);
		if (record.getSessionState().getDebug())
			record.getSessionState().debugln("ClientKeyExchange sent: " + clientKeyExchange);
	}

	void sendCertificateVerify() throws IOException {
		certificateVerify = CertificateVerify.getCertificateVerify(ProtocolVersion.TLS1);
		// The value is computed over the handshake messages recorded up to this point, signed with
		// this side's private key.
		certificateVerify.initialize(handshakeParams.getMessageRecord(),
			record.getSessionState().getMasterSecret(),
			record.getSessionState().getCert().getPrivateKey(),
			handshakeParams.getRNG(), sslCrypto, record.getSessionState());
		record.addToSend(new HandshakeMessage(certificateVerify), handshakeParams);
		if (record.getSessionState().getDebug())
			record.getSessionState().debugln("CertificateVerify sent: " + certificateVerify);
	}

	void sendFinished() throws IOException {
		// Built from this side's role, the messages so far and the master secret before any
		// pending alert is looked at.
		finished = new FinishedV31(handshakeParams.isClient(), handshakeParams.getMessageRecord(),
			record.getSessionState().getMasterSecret(), sslCrypto);
		// an alert waiting from the peer ends the handshake instead
		if (record.isAvailable() && record.isAlertType()) {
			// The waiting alert record is taken in first, then the handshake stops with a fatal
			// unexpected_message alert instead of sending Finished.
			record.receive();
			throw Message.unexpected("Unexpected message");
		}
		record.send(new HandshakeMessage(finished), handshakeParams);
		if (record.getSessionState().getDebug())
			record.getSessionState().debugln("Finished sent: " + finished);
	}
}
