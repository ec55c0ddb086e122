package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The bulk cipher and MAC of one direction of a connection. Records are MACed (SSL 3.0 MAC or
 * TLS 1.0 HMAC), padded for block ciphers and encrypted with one javax.crypto Cipher whose
 * CBC state carries from record to record.
 */
class SSLCipher {
	static final byte[] PAD_1 = new byte[48];
	static final byte[] PAD_2 = new byte[48];
	static {
		Arrays.fill(PAD_1, (byte) 0x36);
		Arrays.fill(PAD_2, (byte) 0x5c);
	}

	private final ProtocolVersion version;
	private final boolean ssl3;
	private final String algorithm;	// JCE cipher name, null for no cipher
	private final int keyLength;	// key material taken from the key block
	private final int expandedKeyLength;	// key length the cipher uses (export keys are expanded)
	private final int blockSize;	// 0 for stream and null ciphers
	private final boolean exportable;
	private final String hash;	// "MD5", "SHA-1" or null for no MAC
	private final int macLength;

	private Cipher cipher;
	private byte[] macSecret;
	private MessageDigest md;	// SSL 3.0 MAC
	private Mac hmac;	// TLS 1.0 HMAC
	private boolean keyed;
	private boolean macOK = true;
	private byte[] macValue;

	SSLCipher(ProtocolVersion version, String algorithm, int keyLength, int expandedKeyLength,
		int blockSize, boolean exportable, String hash) {
		this.version = version;
		ssl3 = version.equals(ProtocolVersion.SSL3);
		this.algorithm = algorithm;
		this.keyLength = keyLength;
		this.expandedKeyLength = expandedKeyLength;
		this.blockSize = blockSize;
		this.exportable = exportable;
		this.hash = hash;
		macLength = (hash == null) ? 0 : (hash.equals("MD5") ? 16 : 20);
	}

	/**
	 * Keys this cipher for reading with the connection's read MAC secret, key and IV.
	 */
	void setReadKeyMaterials(ConnectionState cs) throws IOException {
		setKeyMaterials(Cipher.DECRYPT_MODE, cs.getReadMACSecret(), cs.getReadKey(), cs.getReadIV());
	}

	/**
	 * Keys this cipher for writing with the connection's write MAC secret, key and IV.
	 */
	void setWriteKeyMaterials(ConnectionState cs) throws IOException {
		setKeyMaterials(Cipher.ENCRYPT_MODE, cs.getWriteMACSecret(), cs.getWriteKey(), cs.getWriteIV());
	}

	private void setKeyMaterials(int mode, byte[] secret, byte[] key, byte[] iv) throws IOException {
		erase();
		try {
			if (macLength > 0) {
				macSecret = secret.clone();
				if (ssl3)
					md = MessageDigest.getInstance(hash);
				else {
					hmac = Mac.getInstance(hash.equals("MD5") ? "HmacMD5" : "HmacSHA1");
					hmac.init(new SecretKeySpec(macSecret, hmac.getAlgorithm()));
				}
			}
			if (algorithm != null) {
				SecretKeySpec k = new SecretKeySpec(key, algorithm);
				if (blockSize == 0) {
					cipher = Cipher.getInstance(algorithm);
					cipher.init(mode, k);
				}
				else {
					cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
					// RC2 keys are 16 bytes (export keys expanded), used with 128 effective bits
					cipher.init(mode, k, algorithm.equals("RC2") ? new RC2ParameterSpec(128, iv)
						: new IvParameterSpec(iv));
				}
			}
			keyed = true;
		}
		catch (GeneralSecurityException e) {
			throw new SSLException("Cannot set up " + algorithm + "/" + hash + ": " + e);
		}
	}

	private void checkKeyed() throws CipherException {
		if (!keyed && (macLength > 0 || algorithm != null))
			throw new CipherException("No key material for " + algorithm + "/" + hash);
	}

	/**
	 * Computes the MAC of len bytes of data at off: the SSL 3.0 MAC (RFC 6101) or the TLS 1.0
	 * HMAC (RFC 2246), which also covers the protocol version.
	 */
	private byte[] mac(byte[] data, int off, int len, long seq, int type) {
		byte[] h = new byte[ssl3 ? 11 : 13];
		for (int i = 0; i < 8; i++)
			h[i] = (byte) (seq >>> (56 - 8 * i));
		h[8] = (byte) type;
		int p = 9;
		if (!ssl3) {
			h[p++] = (byte) version.getMajor();
			h[p++] = (byte) version.getMinor();
		}
		h[p] = (byte) (len >>> 8);
		h[p + 1] = (byte) len;
		if (!ssl3) {
			hmac.update(h);
			hmac.update(data, off, len);
			return hmac.doFinal();
		}
		int padLength = (macLength == 16) ? 48 : 40;
		md.update(macSecret);
		md.update(PAD_1, 0, padLength);
		md.update(h);
		md.update(data, off, len);
		byte[] inner = md.digest();
		md.update(macSecret);
		md.update(PAD_2, 0, padLength);
		md.update(inner);
		return md.digest();
	}

	/**
	 * Returns the record fragment for len bytes of data: data, MAC and padding, encrypted.
	 */
	byte[] digestAndEncrypt(byte[] data, long seq, int type, int len) throws CipherException {
		checkKeyed();
		macValue = (macLength > 0) ? mac(data, 0, len, seq, type) : null;
		if (macLength == 0 && cipher == null)
			return data;
		int n = len + macLength;
		int pad = (blockSize > 0) ? blockSize - n % blockSize : 0;	// padding bytes with the length byte
		byte[] out = new byte[n + pad];
		System.arraycopy(data, 0, out, 0, len);
		if (macValue != null)
			System.arraycopy(macValue, 0, out, len, macLength);
		Arrays.fill(out, n, out.length, (byte) (pad - 1));
		if (cipher != null && out.length > 0) {
			try {
				cipher.update(out, 0, out.length, out, 0);
			}
			catch (GeneralSecurityException e) {
				throw new CipherException(e.toString());
			}
		}
		return out;
	}

	/**
	 * Decrypts a record fragment and returns its content without MAC and padding. Whether the MAC
	 * (and the padding) was right is then told by verifyMAC().
	 */
	byte[] digestAndDecrypt(byte[] data, long seq, int type) throws CipherException {
		checkKeyed();
		macOK = false;
		macValue = null;
		int n = data.length;
		byte[] out = data;
		if (cipher != null) {
			if (blockSize > 0 && (n % blockSize != 0 || n < macLength + 1))
				return new byte[0];
			out = new byte[n];
			if (n > 0) {
				try {
					cipher.update(data, 0, n, out, 0);
				}
				catch (GeneralSecurityException e) {
					throw new CipherException(e.toString());
				}
			}
		}
		int len = n - macLength;
		if (blockSize > 0) {
			int padLength = out[n - 1] & 0xff;
			len -= padLength + 1;
			if (len < 0 || (ssl3 && padLength >= blockSize))
				return new byte[0];
			for (int i = len + macLength; !ssl3 && i < n - 1; i++)
				if (out[i] != out[n - 1])
					return new byte[0];
		}
		if (len < 0)
			return new byte[0];
		if (macLength > 0) {
			macValue = Arrays.copyOfRange(out, len, len + macLength);
			macOK = MessageDigest.isEqual(macValue, mac(out, 0, len, seq, type));
		}
		else
			macOK = true;
		return (len == out.length) ? out : Arrays.copyOf(out, len);
	}

	/**
	 * Whether the MAC and padding of the last record decrypted were right.
	 */
	boolean verifyMAC() {
		return macOK;
	}

	/**
	 * The MAC of the last record sent or received (null without MAC).
	 */
	byte[] getMACValue() {
		return macValue;
	}

	int getMAClength() {
		return macLength;
	}

	/**
	 * The block (and IV) size, 0 for stream and null ciphers.
	 */
	int getIVSize() {
		return blockSize;
	}

	/**
	 * Key material taken from the key block for this cipher.
	 */
	int getKeyMaterialLength() {
		return keyLength;
	}

	/**
	 * Key length of an export cipher after expansion.
	 */
	int getExpandedKeyLength() {
		return expandedKeyLength;
	}

	boolean getIsExportable() {
		return exportable;
	}

	/**
	 * Largest RSA key, in bits, an export suite may use for the key exchange.
	 */
	int getMaxExportableKeySize() {
		return 512;
	}

	/**
	 * Zeroes the MAC secret and drops the keyed cipher.
	 */
	void erase() {
		Utils.setArray(macSecret, (byte) 0);
		macSecret = null;
		cipher = null;
		md = null;
		hmac = null;
		keyed = false;
	}
}
