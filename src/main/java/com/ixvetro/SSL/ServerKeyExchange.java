package com.ixvetro.SSL;

import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * The server key exchange: DH parameters (p, g, Ys) or a temporary RSA key (modulus,
 * exponent), signed with the server certificate's key over client random + server random
 * + parameters, or unsigned for anonymous DH.
 */
class ServerKeyExchange extends HandshakeBody {
	private byte[][] params;
	private byte[] signature;
	private BigInteger x;

	ServerKeyExchange() {
	}

	/**
	 * Ephemeral DH parameters with a new private value.
	 */
	public ServerKeyExchange(RandomBitsSource rng, BigInteger p, BigInteger g, CipherSpec cs,
		SSLCertificate cert, Random serverRandom, Random clientRandom, SSLCrypto crypto)
		throws IOException {
		x = dhPrivate(p, rng);
		params = new byte[][] {unsigned(p), unsigned(g), unsigned(g.modPow(x, p))};
		sign(cs, cert, serverRandom, clientRandom);
	}

	/**
	 * A temporary RSA key for export suites.
	 */
	public ServerKeyExchange(RSAPublicKey key, CipherSpec cs, SSLCertificate cert,
		Random serverRandom, Random clientRandom, SSLCrypto crypto) throws IOException {
		params = new byte[][] {unsigned(key.getModulus()), unsigned(key.getPublicExponent())};
		sign(cs, cert, serverRandom, clientRandom);
	}

	private void sign(CipherSpec cs, SSLCertificate cert, Random serverRandom, Random clientRandom)
		throws IOException {
		if (cs.getServerCertType() != 0)
			signature = sign(cert.getPrivateKey().getJavaPrivateKey(),
				hashes(clientRandom, serverRandom));
	}

	private byte[] hashes(Random clientRandom, Random serverRandom) throws IOException {
		UnsyncByteArrayOutputStream p = new UnsyncByteArrayOutputStream();
		for (int i = 0; i < params.length; i++)
			outputVector(params[i], 2, p);
		return md5sha(Utils.toBytes(clientRandom), Utils.toBytes(serverRandom), p.toByteArray());
	}

	public int getHandshakeType() {
		return SERVER_KEY_EXCHANGE;
	}

	public BigInteger getP() {
		return new BigInteger(1, params[0]);
	}

	public BigInteger getG() {
		return new BigInteger(1, params[1]);
	}

	/**
	 * The server's DH public value Ys.
	 */
	public BigInteger getGx() {
		return new BigInteger(1, params[2]);
	}

	/**
	 * The server's DH private value and group, for ClientKeyExchange.dhPreMasterSecret.
	 */
	public DHPrivateKeySpec getDH() {
		return new DHPrivateKeySpec(x, getP(), getG());
	}

	/**
	 * The temporary RSA key.
	 */
	public RSAPublicKey getPublicKey() {
		return RSAPublicKey.getInstance(new BigInteger(1, params[0]), new BigInteger(1, params[1]));
	}

	/**
	 * Reads the parameters of the pending key exchange and, unless anonymous, checks the
	 * signature with the key of the peer certificate.
	 */
	public void input(InputStream in) throws IOException {
		CipherSpec cs = sessionState.getPendingCS();
		params = new byte[cs.getKeyExchange() == 2 ? 3 : 2][];
		for (int i = 0; i < params.length; i++)
			params[i] = inputVector(in, 2);
		if (cs.getServerCertType() == 0)
			return;
		signature = inputVector(in, 2);
		if (!verify(sessionState.getPeerCert().getPublicKey().getJavaPublicKey(),
			hashes(connectionState.getOwnRandom(), connectionState.getPeerRandom()), signature))
			throw failure("Bad ServerKeyExchange signature");
	}

	public void output(OutputStream out) throws IOException {
		for (int i = 0; i < params.length; i++)
			outputVector(params[i], 2, out);
		if (signature != null)
			outputVector(signature, 2, out);
	}

	public void erase() {
		x = null;
	}

	public String toString() {
		return "ServerKeyExchange " + (params.length == 3 ? "DH, p " : "RSA, modulus ")
			+ params[0].length * 8 + " bits" + (signature == null ? ", unsigned" : ", signed");
	}
}
