package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

/**
 * State of one connection: both randoms, the sequence numbers and this side's copy of the
 * key block (MAC secrets, keys and IVs) for each direction.
 */
class ConnectionState {
	private Random ownRandom;
	private Random peerRandom;
	private long seqIn;
	private long seqOut;
	private byte[] writeMACSecret, readMACSecret, writeKey, readKey, writeIV, readIV;

	ConnectionState() {
	}

	Random getOwnRandom() {
		return ownRandom;
	}

	void setOwnRandom(Random r) {
		ownRandom = r;
	}

	Random getPeerRandom() {
		return peerRandom;
	}

	void setPeerRandom(Random r) {
		peerRandom = r;
	}

	long getSeqIn() {
		return seqIn;
	}

	long getSeqOut() {
		return seqOut;
	}

	void incrSeqIn() {
		seqIn++;
	}

	void incrSeqOut() {
		seqOut++;
	}

	void resetSeqIn() {
		seqIn = 0;
	}

	void resetSeqOut() {
		seqOut = 0;
	}

	/**
	 * Copies the key block from the secrets, which are erased right after.
	 */
	void setSecrets(Secrets s) {
		erase();
		writeMACSecret = copy(s.getWriteMACSecret());
		readMACSecret = copy(s.getReadMACSecret());
		writeKey = copy(s.getWriteKey());
		readKey = copy(s.getReadKey());
		writeIV = copy(s.getWriteIV());
		readIV = copy(s.getReadIV());
	}

	private static byte[] copy(byte[] b) {
		return (b == null) ? null : b.clone();
	}

	byte[] getWriteMACSecret() {
		return writeMACSecret;
	}

	byte[] getReadMACSecret() {
		return readMACSecret;
	}

	byte[] getWriteKey() {
		return writeKey;
	}

	byte[] getReadKey() {
		return readKey;
	}

	byte[] getWriteIV() {
		return writeIV;
	}

	byte[] getReadIV() {
		return readIV;
	}

	/**
	 * Zeroes the key block copy.
	 */
	void erase() {
		Utils.setArray(writeMACSecret, (byte) 0);
		Utils.setArray(readMACSecret, (byte) 0);
		Utils.setArray(writeKey, (byte) 0);
		Utils.setArray(readKey, (byte) 0);
		Utils.setArray(writeIV, (byte) 0);
		Utils.setArray(readIV, (byte) 0);
	}
}
