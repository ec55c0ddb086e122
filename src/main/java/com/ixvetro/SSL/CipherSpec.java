package com.ixvetro.SSL;

import java.io.IOException;

/**
 * A cipher suite (RFC 2246, RFC 3268) with the read and write ciphers of its pending or
 * current state.
 */
class CipherSpec {
	static final int NULL_WITH_NULL_NULL = 0;

	// Bulk ciphers: JCE name, key material, expanded key, block size, exportable (1)
	private static final String[] ALGORITHMS = {null, "ARCFOUR", "ARCFOUR", "RC2", "DES", "DES",
		"DESede", "AES", "AES"};
	private static final int[][] CIPHERS = {
		{0, 0, 0, 0},	// NULL
		{5, 16, 0, 1},	// RC4_40
		{16, 16, 0, 0},	// RC4_128
		{5, 16, 8, 1},	// RC2_CBC_40
		{5, 8, 8, 1},	// DES40_CBC
		{8, 8, 8, 0},	// DES_CBC
		{24, 24, 8, 0},	// 3DES_EDE_CBC
		{16, 16, 16, 0},	// AES_128_CBC
		{32, 32, 16, 0}};	// AES_256_CBC
	private static final String[] HASHES = {null, "MD5", "SHA-1"};

	// Suites, strongest first: suite, key exchange (0 none, 1 RSA, 2 DH),
	// server certificate (0 anonymous, 1 RSA, 3 DSA), cipher, MAC (0 none, 1 MD5, 2 SHA)
	private static final int[][] SUITES = {
		{0x0035, 1, 1, 8, 2}, {0x0039, 2, 1, 8, 2}, {0x0038, 2, 3, 8, 2},
		{0x002F, 1, 1, 7, 2}, {0x0033, 2, 1, 7, 2}, {0x0032, 2, 3, 7, 2},
		{0x000A, 1, 1, 6, 2}, {0x0016, 2, 1, 6, 2}, {0x0013, 2, 3, 6, 2},
		{0x0005, 1, 1, 2, 2}, {0x0004, 1, 1, 2, 1},
		{0x0009, 1, 1, 5, 2}, {0x0015, 2, 1, 5, 2}, {0x0012, 2, 3, 5, 2},
		{0x0003, 1, 1, 1, 1}, {0x0006, 1, 1, 3, 1}, {0x0008, 1, 1, 4, 2},
		{0x0014, 2, 1, 4, 2}, {0x0011, 2, 3, 4, 2},
		{0x003A, 2, 0, 8, 2}, {0x0034, 2, 0, 7, 2}, {0x001B, 2, 0, 6, 2}, {0x0018, 2, 0, 2, 1},
		{0x001A, 2, 0, 5, 2}, {0x0017, 2, 0, 1, 1}, {0x0019, 2, 0, 4, 2},
		{0x0002, 1, 1, 0, 2}, {0x0001, 1, 1, 0, 1},
		{0x0000, 0, 0, 0, 0}};
	private static final String[] NAMES = {
		"RSA_WITH_AES_256_CBC_SHA", "DHE_RSA_WITH_AES_256_CBC_SHA", "DHE_DSS_WITH_AES_256_CBC_SHA",
		"RSA_WITH_AES_128_CBC_SHA", "DHE_RSA_WITH_AES_128_CBC_SHA", "DHE_DSS_WITH_AES_128_CBC_SHA",
		"RSA_WITH_3DES_EDE_CBC_SHA", "DHE_RSA_WITH_3DES_EDE_CBC_SHA", "DHE_DSS_WITH_3DES_EDE_CBC_SHA",
		"RSA_WITH_RC4_128_SHA", "RSA_WITH_RC4_128_MD5",
		"RSA_WITH_DES_CBC_SHA", "DHE_RSA_WITH_DES_CBC_SHA", "DHE_DSS_WITH_DES_CBC_SHA",
		"RSA_EXPORT_WITH_RC4_40_MD5", "RSA_EXPORT_WITH_RC2_CBC_40_MD5", "RSA_EXPORT_WITH_DES40_CBC_SHA",
		"DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
		"DH_anon_WITH_AES_256_CBC_SHA", "DH_anon_WITH_AES_128_CBC_SHA", "DH_anon_WITH_3DES_EDE_CBC_SHA",
		"DH_anon_WITH_RC4_128_MD5", "DH_anon_WITH_DES_CBC_SHA", "DH_anon_EXPORT_WITH_RC4_40_MD5",
		"DH_anon_EXPORT_WITH_DES40_CBC_SHA",
		"RSA_WITH_NULL_SHA", "RSA_WITH_NULL_MD5",
		"NULL_WITH_NULL_NULL"};

	private final int[] suite;
	private final String name;
	private final ProtocolVersion version;
	private SSLCipher readCipher;
	private SSLCipher writeCipher;

	/**
	 * Creates the spec of a suite for a protocol version, with unkeyed ciphers.
	 */
	CipherSpec(int cipherSuite, ProtocolVersion version, SSLCrypto sslCrypto) throws IOException {
		int i = 0;
		while (i < SUITES.length && SUITES[i][0] != cipherSuite)
			i++;
		if (i == SUITES.length)
			throw new AlertException("Unsupported cipher suite 0x" + Integer.toHexString(cipherSuite),
				"SSL_TLS", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		suite = SUITES[i];
		name = NAMES[i];
		this.version = version;
		readCipher = newCipher();
		writeCipher = newCipher();
	}

	private SSLCipher newCipher() {
		int[] c = CIPHERS[suite[3]];
		return new SSLCipher(version, ALGORITHMS[suite[3]], c[0], c[1], c[2], c[3] == 1, HASHES[suite[4]]);
	}

	int getCipherSuite() {
		return suite[0];
	}

	/**
	 * 0 none, 1 RSA, 2 Diffie-Hellman.
	 */
	int getKeyExchange() {
		return suite[1];
	}

	/**
	 * 0 anonymous, 1 RSA, 3 DSA.
	 */
	int getServerCertType() {
		return suite[2];
	}

	SSLCipher getReadCipher() {
		return readCipher;
	}

	void setReadCipher(SSLCipher c) {
		readCipher = c;
	}

	SSLCipher getWriteCipher() {
		return writeCipher;
	}

	void setWriteCipher(SSLCipher c) {
		writeCipher = c;
	}

	/**
	 * The suites of the table that are neither anonymous nor without a cipher, strongest first.
	 */
	static short[] getDefaultSuites() {
		short[] s = new short[SUITES.length];
		int n = 0;
		for (int[] x : SUITES)
			if (x[2] != 0 && x[3] != 0)
				s[n++] = (short) x[0];
		return java.util.Arrays.copyOf(s, n);
	}

	public String toString() {
		return name + " (0x" + Integer.toHexString(suite[0]) + ", " + version + ")";
	}
}
