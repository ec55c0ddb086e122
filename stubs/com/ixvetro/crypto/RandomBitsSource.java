// Small replacement for the maker's com.ixvetro.crypto library, doing the work through the JDK.
package com.ixvetro.crypto;

import java.security.SecureRandom;

/**
 * A source of random bytes backed by SecureRandom.
 */
public class RandomBitsSource {
	private static final RandomBitsSource DEFAULT = new RandomBitsSource();
	private final SecureRandom random = new SecureRandom();

	public RandomBitsSource() {
	}

	/** Returns the shared default source. */
	public static RandomBitsSource getDefault() {
		return DEFAULT;
	}

	/** Fills the array with random bytes. */
	public void randomBytes(byte[] b) {
		random.nextBytes(b);
	}
}
