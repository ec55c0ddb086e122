package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import static com.ixvetro.SSL.HandshakeBody.concat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivation of SSL 3.0 (RFC 6101) or TLS 1.0 (RFC 2246): the master secret from the
 * pre-master secret, then the key block (MAC secrets, keys, IVs; export keys expanded),
 * oriented so that the write values are this side's.
 */
class Secrets {
	private final boolean ssl3;
	private byte[] preMasterSecret;
	private SSLSymmetricKey masterSecret;
	private byte[] writeMACSecret, readMACSecret, writeKey, readKey, writeIV, readIV;

	private Secrets(boolean ssl3) {
		this.ssl3 = ssl3;
	}

	/**
	 * Returns the derivation of the version: SSL 3.0 or TLS 1.0.
	 */
	static Secrets getSecret(ProtocolVersion version, SSLCrypto sslCrypto, SessionState sessionState) {
		return new Secrets(version.equals(ProtocolVersion.SSL3));
	}

	/**
	 * Keeps a copy of the pre-master secret.
	 */
	void setPreMasterSecret(byte[] pms) {
		Utils.setArray(preMasterSecret, (byte) 0);
		preMasterSecret = pms.clone();
	}

	/**
	 * Computes the 48-byte master secret; the pre-master secret is erased.
	 */
	SSLSymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom) throws IOException {
		byte[] seed = concat(Utils.toBytes(clientRandom), Utils.toBytes(serverRandom));
		byte[] ms = ssl3 ? ssl3Block(preMasterSecret, seed, 48)
			: prf(preMasterSecret, "master secret", seed, 48);
		Utils.setArray(preMasterSecret, (byte) 0);
		if (masterSecret != null)
			masterSecret.erase();
		masterSecret = new SSLSymmetricKey(ms);
		Utils.setArray(ms, (byte) 0);
		return masterSecret;
	}

	/**
	 * Computes the key block of the suite from the master secret.
	 */
	void computeSecrets(SSLSymmetricKey master, CipherSpec cs, boolean isClient, Random ownRandom,
		Random peerRandom) throws IOException {
		eraseKeyBlock();
		SSLCipher c = cs.getWriteCipher();
		int mac = c.getMAClength(), key = c.getKeyMaterialLength(), iv = c.getIVSize();
		boolean export = c.getIsExportable();
		byte[] cr = Utils.toBytes(isClient ? ownRandom : peerRandom);
		byte[] sr = Utils.toBytes(isClient ? peerRandom : ownRandom);
		int n = 2 * mac + 2 * key + (export ? 0 : 2 * iv);
		byte[] kb = ssl3 ? ssl3Block(master.getBytes(), concat(sr, cr), n)
			: prf(master.getBytes(), "key expansion", concat(sr, cr), n);
		byte[] clientMAC = part(kb, 0, mac), serverMAC = part(kb, mac, mac);
		byte[] clientKey = part(kb, 2 * mac, key), serverKey = part(kb, 2 * mac + key, key);
		byte[] clientIV, serverIV;
		if (export) {
			int ek = c.getExpandedKeyLength();
			byte[] crsr = concat(cr, sr);
			byte[] ck, sk;
			if (ssl3) {
				MessageDigest md5 = digest("MD5");
				ck = part(md5.digest(concat(clientKey, crsr)), 0, ek);
				sk = part(md5.digest(concat(serverKey, concat(sr, cr))), 0, ek);
				clientIV = part(md5.digest(crsr), 0, iv);
				serverIV = part(md5.digest(concat(sr, cr)), 0, iv);
			}
			else {
				ck = prf(clientKey, "client write key", crsr, ek);
				sk = prf(serverKey, "server write key", crsr, ek);
				byte[] ivBlock = prf(new byte[0], "IV block", crsr, 2 * iv);
				clientIV = part(ivBlock, 0, iv);
				serverIV = part(ivBlock, iv, iv);
			}
			Utils.setArray(clientKey, (byte) 0);
			Utils.setArray(serverKey, (byte) 0);
			clientKey = ck;
			serverKey = sk;
		}
		else {
			clientIV = part(kb, 2 * mac + 2 * key, iv);
			serverIV = part(kb, 2 * mac + 2 * key + iv, iv);
		}
		Utils.setArray(kb, (byte) 0);
		writeMACSecret = isClient ? clientMAC : serverMAC;
		readMACSecret = isClient ? serverMAC : clientMAC;
		writeKey = isClient ? clientKey : serverKey;
		readKey = isClient ? serverKey : clientKey;
		writeIV = isClient ? clientIV : serverIV;
		readIV = isClient ? serverIV : clientIV;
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
	 * Zeroes the pre-master secret, this object's master secret and the key block.
	 */
	void erase() {
		Utils.setArray(preMasterSecret, (byte) 0);
		if (masterSecret != null)
			masterSecret.erase();
		eraseKeyBlock();
	}

	private void eraseKeyBlock() {
		Utils.setArray(writeMACSecret, (byte) 0);
		Utils.setArray(readMACSecret, (byte) 0);
		Utils.setArray(writeKey, (byte) 0);
		Utils.setArray(readKey, (byte) 0);
		Utils.setArray(writeIV, (byte) 0);
		Utils.setArray(readIV, (byte) 0);
	}

	/**
	 * The SSL 3.0 generator: MD5(secret + SHA('A' + secret + seed)) + MD5(secret + SHA('BB' +
	 * secret + seed)) + ..., cut to length.
	 */
	private static byte[] ssl3Block(byte[] secret, byte[] seed, int length) {
		MessageDigest md5 = digest("MD5"), sha = digest("SHA-1");
		byte[] out = new byte[length];
		for (int i = 0, p = 0; p < length; i++, p += 16) {
			for (int j = 0; j <= i; j++)
				sha.update((byte) ('A' + i));
			sha.update(secret);
			sha.update(seed);
			md5.update(secret);
			byte[] h = md5.digest(sha.digest());
			System.arraycopy(h, 0, out, p, Math.min(16, length - p));
			Utils.setArray(h, (byte) 0);
		}
		return out;
	}

	/**
	 * The TLS 1.0 PRF: P_MD5(S1, label + seed) xor P_SHA1(S2, label + seed), S1 and S2 the
	 * halves of the secret (sharing a byte when its length is odd).
	 */
	static byte[] prf(byte[] secret, String label, byte[] seed, int length) {
		byte[] labelSeed = new byte[label.length() + seed.length];
		for (int i = 0; i < label.length(); i++)
			labelSeed[i] = (byte) label.charAt(i);
		System.arraycopy(seed, 0, labelSeed, label.length(), seed.length);
		int half = (secret.length + 1) / 2;
		byte[] s1 = part(secret, 0, half), s2 = part(secret, secret.length - half, half);
		byte[] out = pHash("HmacMD5", s1, labelSeed, length);
		byte[] sha = pHash("HmacSHA1", s2, labelSeed, length);
		for (int i = 0; i < length; i++)
			out[i] ^= sha[i];
		Utils.setArray(s1, (byte) 0);
		Utils.setArray(s2, (byte) 0);
		Utils.setArray(sha, (byte) 0);
		return out;
	}

	/**
	 * P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...,
	 * A(i) = HMAC(secret, A(i-1)), A(0) = seed.
	 */
	private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			// HMAC pads keys with zeros, so the empty secret equals one zero byte (which JCE accepts)
			mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, algorithm));
			byte[] out = new byte[length];
			byte[] a = seed;
			for (int p = 0; p < length; ) {
				a = mac.doFinal(a);
				mac.update(a);
				byte[] h = mac.doFinal(seed);
				System.arraycopy(h, 0, out, p, Math.min(h.length, length - p));
				p += h.length;
			}
			return out;
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static byte[] part(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}
}
