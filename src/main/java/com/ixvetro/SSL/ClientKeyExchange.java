package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * The client key exchange: the RSA-encrypted pre-master secret (with a 2-byte length
 * under TLS 1, without under SSL 3) or the client's DH public value Yc.
 */
class ClientKeyExchange extends HandshakeBody {
	private byte[] exchange;
	private byte[] pms;
	private boolean dh;

	ClientKeyExchange(ProtocolVersion version) {
		recordVersion = version;
	}

	/**
	 * A client key exchange in the encoding of the given version.
	 */
	public static ClientKeyExchange getClientKeyExchange(ProtocolVersion version) {
		return new ClientKeyExchange(version);
	}

	public int getHandshakeType() {
		return CLIENT_KEY_EXCHANGE;
	}

	/**
	 * DH: makes the client value Yc and the pre-master secret from the server's p, g, Ys.
	 */
	public void initialize(BigInteger p, BigInteger g, BigInteger ys, RandomBitsSource rng,
		SSLCrypto crypto) {
		BigInteger x = dhPrivate(p, rng);
		dh = true;
		exchange = unsigned(g.modPow(x, p));
		pms = unsigned(ys.modPow(x, p));
	}

	/**
	 * RSA: a pre-master secret of the client version and 46 random bytes, encrypted with
	 * the server key.
	 */
	public void initialize(PublicKey serverKey, ProtocolVersion clientVersion, RandomBitsSource rng,
		SSLCrypto crypto) throws IOException {
		pms = new byte[48];
		rng.randomBytes(pms);
		pms[0] = (byte) clientVersion.getMajor();
		pms[1] = (byte) clientVersion.getMinor();
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, serverKey.getJavaPublicKey());
			exchange = c.doFinal(pms);
		}
		catch (GeneralSecurityException e) {
			throw new SSLException("RSA encryption failed: " + e);
		}
	}

	public byte[] rsaPreMasterSecret() {
		return pms;
	}

	/**
	 * The client's DH pre-master secret.
	 */
	public byte[] dhPreMasterSecret() {
		return pms;
	}

	/**
	 * The server's DH pre-master secret: Yc to the server's private value.
	 */
	public byte[] dhPreMasterSecret(DHPrivateKeySpec serverDH) {
		pms = unsigned(new BigInteger(1, exchange).modPow(serverDH.getX(), serverDH.getP()));
		return pms;
	}

	public void erasePMS() {
		Utils.setArray(pms, (byte) 0);
	}

	public void erase() {
		erasePMS();
	}

	/**
	 * On the server: reads Yc, or decrypts the pre-master secret with the certificate key
	 * (the temporary key when one was sent); a failed decryption gives a random one
	 * (RFC 2246 7.4.7.1).
	 */
	public void input(InputStream in) throws IOException {
		CipherSpec cs = sessionState.getPendingCS();
		dh = cs.getKeyExchange() == 2;
		if (dh || isTLS()) {
			exchange = inputVector(in, 2);
		}
		else {
			exchange = new byte[in.available()];
			Utils.inputByteArray(exchange, in);
		}
		if (dh)
			return;
		SSLCertificate cert = sessionState.getCert();
		PrivateKey key = cert.getPrivateKey();
		SSLParams sp = handshakeParams.getSSLParams();
		if (cs.getWriteCipher().getIsExportable() && sp.getTempKey() != null
			&& ((RSAPublicKey) cert.getBottomCert().getPublicKey()).modulusLength()
				> cs.getWriteCipher().getMaxExportableKeySize())
			key = sp.getTempKey().getPrivateKey();
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key.getJavaPrivateKey());
			pms = c.doFinal(exchange);
		}
		catch (GeneralSecurityException e) {
			pms = null;
		}
		if (pms == null || pms.length != 48) {
			pms = new byte[48];
			handshakeParams.getRNG().randomBytes(pms);
		}
	}

	public void output(OutputStream out) throws IOException {
		if (dh || isTLS())
			outputVector(exchange, 2, out);
		else
			out.write(exchange);
	}

	public String toString() {
		return "ClientKeyExchange, " + exchange.length + " bytes";
	}
}
