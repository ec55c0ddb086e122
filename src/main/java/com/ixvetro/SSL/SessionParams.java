package com.ixvetro.SSL;

/**
 * The facts of a negotiated session (version, session ID, cipher suite, certificates) and its
 * own copy of the master secret, as kept by the session caches for resumption.
 */
public class SessionParams implements Cloneable {
	private final ProtocolVersion version;
	private final SessionID sessionID;
	private final int cipherSuite;
	private final SSLSymmetricKey masterSecret;
	private final SSLCertificate peerCert;
	private final SSLCertificate cert;

	SessionParams(ProtocolVersion version, SessionID sessionID, int cipherSuite, SSLSymmetricKey master,
		SSLCertificate peerCert, SSLCertificate cert) {
		this.version = version;
		this.sessionID = sessionID;
		this.cipherSuite = cipherSuite;
		masterSecret = (master == null) ? null : (SSLSymmetricKey) master.clone();
		this.peerCert = peerCert;
		this.cert = cert;
	}

	public ProtocolVersion getProtocolVersion() {
		return version;
	}

	public SessionID getSessionID() {
		return sessionID;
	}

	public int getCipherSuite() {
		return cipherSuite;
	}

	SSLSymmetricKey getMasterSecret() {
		return masterSecret;
	}

	/**
	 * The peer's certificate (null when the peer sent none).
	 */
	public SSLCertificate getPeerCert() {
		return peerCert;
	}

	/**
	 * This side's certificate (null when none was sent).
	 */
	public SSLCertificate getCert() {
		return cert;
	}

	/**
	 * Zeroes this object's copy of the master secret.
	 */
	public void erase() {
		if (masterSecret != null)
			masterSecret.erase();
	}

	/**
	 * A copy with its own copy of the master secret.
	 */
	public Object clone() {
		return new SessionParams(version, sessionID, cipherSuite, masterSecret, peerCert, cert);
	}

	public String toString() {
		return "SessionParams[version=" + version + ", sessionID=" + sessionID + ", cipherSuite=0x"
			+ Integer.toHexString(cipherSuite) + "]";
	}
}
