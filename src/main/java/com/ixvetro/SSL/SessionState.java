package com.ixvetro.SSL;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The state of a session: role, session ID, current and pending cipher specs, certificates,
 * master secret (its own copy) and the debug output.
 */
class SessionState {
	private boolean client;
	private final SSLCrypto sslCrypto;
	private boolean debug;
	private OutputStream debugOut;
	private SessionID sessionID = new SessionID();
	private CipherSpec currentCS;
	private CipherSpec pendingCS;
	private SSLCertificate cert;
	private SSLCertificate peerCert;
	private SSLSymmetricKey masterSecret;

	SessionState(boolean client, SSLCrypto sslCrypto, boolean debug, OutputStream debugOut) {
		this.client = client;
		this.sslCrypto = sslCrypto;
		this.debug = debug;
		this.debugOut = debugOut;
		try {
			currentCS = new CipherSpec(CipherSpec.NULL_WITH_NULL_NULL, ProtocolVersion.SSL3, sslCrypto);
		}
		catch (IOException e) {
			// suite 0 is always in the table
			throw new IllegalStateException(e.toString());
		}
	}

	boolean isClient() {
		return client;
	}

	void setClient(boolean client) {
		this.client = client;
	}

	boolean getDebug() {
		return debug;
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Switches the debug output, flushing the stream it replaces.
	 */
	void setDebugOutputStream(OutputStream os) throws IOException {
		if (debugOut != null && debugOut != os)
			debugOut.flush();
		debugOut = os;
	}

	/**
	 * Writes the text to the debug stream and flushes it.
	 */
	void debug(String s) {
		if (debugOut == null)
			return;
		try {
			debugOut.write(s.getBytes());
			debugOut.flush();
		}
		catch (IOException e) {
			// a failing debug stream does not stop the connection
			debugOut = null;
		}
	}

	/**
	 * Writes the text and a line break to the debug stream and flushes it.
	 */
	void debugln(String s) {
		debug(s + System.getProperty("line.separator"));
	}

	SessionID getSessionID() {
		return sessionID;
	}

	void setSessionID(SessionID id) {
		sessionID = id;
	}

	CipherSpec getCurrentCS() {
		return currentCS;
	}

	void setCurrentCS(CipherSpec cs) {
		currentCS = cs;
	}

	CipherSpec getPendingCS() {
		return pendingCS;
	}

	void setPendingCS(CipherSpec cs) {
		pendingCS = cs;
	}

	SSLCertificate getCert() {
		return cert;
	}

	void setCert(SSLCertificate c) {
		cert = c;
	}

	SSLCertificate getPeerCert() {
		return peerCert;
	}

	void setPeerCert(SSLCertificate c) {
		peerCert = c;
	}

	SSLSymmetricKey getMasterSecret() {
		return masterSecret;
	}

	/**
	 * Keeps a copy of the key; the previous one is erased.
	 */
	void setMasterSecret(SSLSymmetricKey key) {
		SSLSymmetricKey k = (key == null) ? null : (SSLSymmetricKey) key.clone();
		if (masterSecret != null)
			masterSecret.erase();
		masterSecret = k;
	}

	/**
	 * Only the null compression method (0) is supported.
	 */
	int getCompressionMethod() {
		return 0;
	}

	/**
	 * A snapshot of the session, with the suite of the current cipher spec and its own copy of
	 * the master secret.
	 */
	SessionParams getSessionParams(ProtocolVersion version) {
		return new SessionParams(version, sessionID, currentCS.getCipherSuite(), masterSecret, peerCert, cert);
	}

	/**
	 * Installs a session to resume: its ID, its suite as the pending cipher spec, a copy of its
	 * master secret and its certificates.
	 */
	void setSessionParams(SessionParams sp) throws IOException {
		sessionID = sp.getSessionID();
		pendingCS = new CipherSpec(sp.getCipherSuite(), sp.getProtocolVersion(), sslCrypto);
		setMasterSecret(sp.getMasterSecret());
		peerCert = sp.getPeerCert();
		cert = sp.getCert();
	}

	/**
	 * Erases the master secret and the keys of the current and pending ciphers.
	 */
	void erase() {
		if (masterSecret != null)
			masterSecret.erase();
		erase(currentCS);
		erase(pendingCS);
	}

	private static void erase(CipherSpec cs) {
		if (cs != null) {
			cs.getReadCipher().erase();
			cs.getWriteCipher().erase();
		}
	}
}
