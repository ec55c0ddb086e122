package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;

/**
 * Where the library takes its randomness from; the algorithms come from the JDK providers.
 */
class SSLCrypto {
	private static final SSLCrypto INSTANCE = new SSLCrypto();

	static SSLCrypto getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the default source; the seed is not used.
	 */
	RandomBitsSource getRBS(Object seed) {
		return RandomBitsSource.getDefault();
	}
}
