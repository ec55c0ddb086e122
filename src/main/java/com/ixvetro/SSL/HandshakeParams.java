package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;

import java.io.ByteArrayOutputStream;

/**
 * The state one handshake shares between its steps: the role, the settings, the server's name,
 * the handshake messages so far, the random source and the version and suite choices.
 */
class HandshakeParams
{
	private SSLParams sslParams;
	private boolean client;
	private final RandomBitsSource rng;
	private String serverName;
	private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
	private ProtocolVersion latestClientVersion;
	private boolean certRequested;

	HandshakeParams(SSLParams sslParams, boolean client, SSLCrypto sslCrypto)
	{
		this.sslParams = sslParams;
		this.client = client;
		rng = sslCrypto.getRBS(null);
	}

	boolean isClient() { return client; }
	void setClient(boolean client) { this.client = client; }
	SSLParams getSSLParams() { return sslParams; }
	void setParams(SSLParams sslParams) { this.sslParams = sslParams; }

	/** The name the client connected to. */
	String getServerName() { return serverName; }
	void setServerName(String name) { serverName = name; }

	/** Appends a handshake message as sent or received. */
	void addMessage(byte[] message) { messages.write(message, 0, message.length); }
	/** All handshake messages so far, concatenated. */
	byte[] getMessageRecord() { return messages.toByteArray(); }

	RandomBitsSource getRNG() { return rng; }

	/** The version of the latest client hello, sent or received. */
	ProtocolVersion getLatestClientVersion() { return latestClientVersion; }
	void setLatestClientVersion(ProtocolVersion v) { latestClientVersion = v; }

	/** Whether the server asked for a client certificate. */
	boolean getCertRequested() { return certRequested; }
	void setCertRequested(boolean b) { certRequested = b; }

	/**
	 * On a server: whether some allowed version is at or below the client's version v.
	 * On a client: whether the server's version v is allowed and not above the offered version.
	 * Only SSL 3.0 and TLS 1.0 count: this handshake speaks no SSL 2.
	 */
	boolean acceptableVersion(ProtocolVersion v)
	{
		if (!client) return getProtocolVersionServer(v) != null;
		return (v.equals(ProtocolVersion.TLS1) && sslParams.getAllowTLS1()
			|| v.equals(ProtocolVersion.SSL3) && sslParams.getAllowSSL3())
			&& rank(v) <= rank(latestClientVersion);
	}

	/**
	 * The highest allowed version (TLS 1.0 or SSL 3.0) not above the client's version, null if none.
	 */
	ProtocolVersion getProtocolVersionServer(ProtocolVersion clientVersion)
	{
		int c = rank(clientVersion);
		if (sslParams.getAllowTLS1() && c >= rank(ProtocolVersion.TLS1)) return ProtocolVersion.TLS1;
		if (sslParams.getAllowSSL3() && c >= rank(ProtocolVersion.SSL3)) return ProtocolVersion.SSL3;
		return null;
	}

	private static int rank(ProtocolVersion v)
	{
		return v.getMajor() << 8 | v.getMinor();
	}

	/** Whether the suite is in this side's list. */
	boolean supportedCS(int suite)
	{
		return supportedCS(client ? sslParams.getClientCipherSuites() : sslParams.getServerCipherSuites(), suite);
	}

	boolean supportedCS(short[] list, int suite)
	{
		for (int i = 0; i < list.length; i++)
			if ((list[i] & 0xffff) == suite) return true;
		return false;
	}
}
