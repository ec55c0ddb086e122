package com.ixvetro.SSL;

import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.KeyPair;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * The settings of an SSL/TLS socket: protocol versions, cipher suites, certificates,
 * client authentication, certificate checks, session resumption and debugging.
 */
public class SSLParams
implements Cloneable
{
	/** The 1024-bit MODP group of RFC 2409 (Oakley group 2). */
	private static final BigInteger OAKLEY2 = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A0879"
		+ "8E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B"
		+ "0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

	private static ClientSessionCache globalClientSessionCache;

	private boolean allowSSL2 = false, allowSSL3 = true, allowTLS1 = true, useV2Hello = false;
	private short[] clientCipherSuites = CipherSpec.getDefaultSuites(),
		serverCipherSuites = CipherSpec.getDefaultSuites();
	// SSL 2 cipher kinds: DES_192_EDE3_CBC, RC4_128, RC2_128_CBC, DES_64_CBC, RC4_128_EXPORT40,
	// RC2_128_CBC_EXPORT40, all with MD5
	private int[] ssl2ClientCipherKinds = {0x0700C0, 0x010080, 0x030080, 0x060040, 0x020080, 0x040080};
	private boolean ssl2Use16ByteChallenge = true;
	private SSLCertificate serverCert, serverCertDSA;
	private KeyPair tempKey;
	private BigInteger dhModulus = OAKLEY2, dhGenerator = BigInteger.valueOf(2);
	private Vector clientCerts;
	private byte[] clientCertTypes = {1, 2}; // rsa_sign, dss_sign
	private X500Name[] clientRootCAs = new X500Name[0];
	private boolean requestClientCert, requireClientCert, requireAcceptableClientRootCAs, verifyHostName;
	private SSLCertificateVerifier certVerifier = new SSLCertificateVerifier();
	private CertificateTrustPolicy certificateTrustPolicy;
	private SessionParams sessionParams;
	private boolean resumableSessions = true;
	private ClientSessionCache clientSessionCache;
	private ServerSessionCache serverSessionCache;
	private boolean ignoreUnexpectedEOF, debug;
	private OutputStream debugOutputStream = System.out;

	public boolean getAllowSSL2() { return allowSSL2; }
	public void setAllowSSL2(boolean b) { allowSSL2 = b; }
	public boolean getAllowSSL3() { return allowSSL3; }
	public void setAllowSSL3(boolean b) { allowSSL3 = b; }
	public boolean getAllowTLS1() { return allowTLS1; }
	public void setAllowTLS1(boolean b) { allowTLS1 = b; }

	/** Whether a client sends its hello in the SSL 2-compatible format. */
	public boolean getUseV2Hello() { return useV2Hello; }
	public void setUseV2Hello(boolean b) { useV2Hello = b; }

	/**
	 * The highest allowed version: TLS 1.0, SSL 3.0 or SSL 2.0. When none is allowed, TLS 1.0,
	 * which the version checks of the handshake then refuse.
	 */
	public ProtocolVersion getProtocolVersion()
	{
		if (allowTLS1 || !(allowSSL3 || allowSSL2)) return ProtocolVersion.TLS1;
		return allowSSL3 ? ProtocolVersion.SSL3 : ProtocolVersion.SSL2;
	}

	/** The suites a client offers, in order of preference. */
	public short[] getClientCipherSuites() { return clientCipherSuites; }
	public void setClientCipherSuites(short[] s) { clientCipherSuites = s; }
	/** The suites a server accepts. */
	public short[] getServerCipherSuites() { return serverCipherSuites; }
	public void setServerCipherSuites(short[] s) { serverCipherSuites = s; }

	/** The SSL 2 cipher kinds offered in an SSL 2-compatible hello. */
	public int[] getSSL2ClientCipherKinds() { return ssl2ClientCipherKinds; }
	public void setSSL2ClientCipherKinds(int[] k) { ssl2ClientCipherKinds = k; }
	/** Whether the SSL 2 challenge is 16 bytes long (otherwise 16 to 32). */
	public boolean getSSL2Use16ByteChallenge() { return ssl2Use16ByteChallenge; }
	public void setSSL2Use16ByteChallenge(boolean b) { ssl2Use16ByteChallenge = b; }

	/** The server's certificate (RSA, or DSA when no DSA certificate is set apart). */
	public SSLCertificate getServerCert() { return serverCert; }
	public void setServerCert(SSLCertificate c) { serverCert = c; }
	/** The server's DSA certificate, used for the DHE_DSS suites. */
	public SSLCertificate getServerCertDSA() { return serverCertDSA; }
	public void setServerCertDSA(SSLCertificate c) { serverCertDSA = c; }
	/** The temporary RSA key a server sends for export suites. */
	public KeyPair getTempKey() { return tempKey; }
	public void setTempKey(KeyPair k) { tempKey = k; }

	/** The Diffie-Hellman group of a server (default the RFC 2409 1024-bit group, generator 2). */
	public BigInteger getDHModulus() { return dhModulus; }
	public void setDHModulus(BigInteger p) { dhModulus = p; }
	public BigInteger getDHGenerator() { return dhGenerator; }
	public void setDHGenerator(BigInteger g) { dhGenerator = g; }

	/** The client's certificates (SSLCertificate elements), one chosen by the requested CAs. */
	public Vector getClientCerts() { return clientCerts; }
	public void setClientCerts(Vector v) { clientCerts = v; }
	/** The certificate types a server requests. */
	public byte[] getClientCertTypes() { return clientCertTypes; }
	public void setClientCertTypes(byte[] t) { clientCertTypes = t; }
	/** The CA names a server requests. */
	public X500Name[] getClientRootCAs() { return clientRootCAs; }
	public void setClientRootCAs(X500Name[] n) { clientRootCAs = n; }
	public boolean getRequestClientCert() { return requestClientCert; }
	public void setRequestClientCert(boolean b) { requestClientCert = b; }
	public boolean getRequireClientCert() { return requireClientCert; }
	/** Requiring a client certificate also requests one. */
	public void setRequireClientCert(boolean b) { requireClientCert = b; if (b) requestClientCert = true; }
	/** Whether a client sends only a certificate issued under a requested CA. */
	public boolean getRequireAcceptableClientRootCAs() { return requireAcceptableClientRootCAs; }
	public void setRequireAcceptableClientRootCAs(boolean b) { requireAcceptableClientRootCAs = b; }

	/** Whether a client checks the server certificate's common name against the host name. */
	public boolean getVerifyHostName() { return verifyHostName; }
	public void setVerifyHostName(boolean b) { verifyHostName = b; }
	/** Checks the peer's chain when no trust policy is set. */
	public SSLCertificateVerifier getCertVerifier() { return certVerifier; }
	public void setCertVerifier(SSLCertificateVerifier v) { certVerifier = v; }
	/** When set, the peer's chain must reach one of its trusted roots. */
	public CertificateTrustPolicy getCertificateTrustPolicy() { return certificateTrustPolicy; }
	public void setCertificateTrustPolicy(CertificateTrustPolicy p) { certificateTrustPolicy = p; }

	/** A session a client tries to resume, before any cache. */
	public SessionParams getSessionParams() { return sessionParams; }
	public void setSessionParams(SessionParams sp) { sessionParams = sp; }
	public boolean getResumableSessions() { return resumableSessions; }
	public void setResumableSessions(boolean b) { resumableSessions = b; }
	public ClientSessionCache getClientSessionCache() { return clientSessionCache; }
	public void setClientSessionCache(ClientSessionCache c) { clientSessionCache = c; }
	public ServerSessionCache getServerSessionCache() { return serverSessionCache; }
	public void setServerSessionCache(ServerSessionCache c) { serverSessionCache = c; }
	/** The client cache used when the params have none. */
	public static synchronized ClientSessionCache getGlobalClientSessionCache() { return globalClientSessionCache; }
	public static synchronized void setGlobalClientSessionCache(ClientSessionCache c) { globalClientSessionCache = c; }

	/** Whether end of stream without close_notify counts as a close. */
	public boolean getIgnoreUnexpectedEOF() { return ignoreUnexpectedEOF; }
	public void setIgnoreUnexpectedEOF(boolean b) { ignoreUnexpectedEOF = b; }
	public boolean getDebug() { return debug; }
	public void setDebug(boolean b) { debug = b; }
	public OutputStream getDebugOutputStream() { return debugOutputStream; }
	public void setDebugOutputStream(OutputStream os) { debugOutputStream = os; }

	/**
	 * A copy with its own arrays and certificate Vector; other objects are shared.
	 */
	public Object clone()
	{
		try
		{
			SSLParams p = (SSLParams)super.clone();
			if (clientCipherSuites != null) p.clientCipherSuites = clientCipherSuites.clone();
			if (serverCipherSuites != null) p.serverCipherSuites = serverCipherSuites.clone();
			if (ssl2ClientCipherKinds != null) p.ssl2ClientCipherKinds = ssl2ClientCipherKinds.clone();
			if (clientCertTypes != null) p.clientCertTypes = clientCertTypes.clone();
			if (clientRootCAs != null) p.clientRootCAs = clientRootCAs.clone();
			if (clientCerts != null) p.clientCerts = (Vector)clientCerts.clone();
			return p;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
