/*
 * Models an alert as a level and a description, both enums whose numeric values are the bytes on
 * the wire. The stream constructor maps the two bytes back to enum constants. Any fatal alert is
 * thrown as an SSLException. An unknown level or description is thrown as an AlertException that
 * carries a fatal illegal_parameter alert to send back. output writes the two values back.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An alert message: level and description.
 */
public class Alert extends Message {
	/**
	 * Alert levels.
	 */
	public enum Level {
		WARNING(1), FATAL(2);

		private final int value;

		Level(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Alert descriptions of SSL 3.0 and TLS 1.0.
	 */
	public enum Error {
		CLOSE_NOTIFY(0), UNEXPECTED_MESSAGE(10), BAD_RECORD_MAC(20), DECRYPTION_FAILED(21),
		RECORD_OVERFLOW(22), DECOMPRESSION_FAILURE(30), HANDSHAKE_FAILURE(40),
		NO_CERTIFICATE(41), BAD_CERTIFICATE(42), UNSUPPORTED_CERTIFICATE(43),
		CERTIFICATE_REVOKED(44), CERTIFICATE_EXPIRED(45), CERTIFICATE_UNKNOWN(46),
		ILLEGAL_PARAMETER(47), UNKNOWN_CA(48), ACCESS_DENIED(49), DECODE_ERROR(50),
		DECRYPT_ERROR(51), EXPORT_RESTRICTION(60), PROTOCOL_VERSION(70),
		INSUFFICIENT_SECURITY(71), INTERNAL_ERROR(80), USER_CANCELED(90), NO_RENEGOTIATION(100);

		private final int value;

		Error(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private Level level;
	private Error error;

	public Alert(Level level, Error error) {
		this.level = level;
		this.error = error;
	}

	/**
	 * Reads an alert; a fatal one is thrown as an SSLException carrying its error.
	 */
	public Alert(InputStream in) throws IOException {
		input(in);
	}

	public Error getError() {
		return error;
	}

	public int getType() {
		return ALERT;
	}

	public void input(InputStream in) throws IOException {
		// A byte that matches no constant leaves its field null. For example, bytes 2 and 40 give
		// FATAL and HANDSHAKE_FAILURE.
		int l = Utils.inputByte(in), e = Utils.inputByte(in);
		for (Level x : Level.values())
			if (x.getValue() == l)
				level = x;
		for (Error x : Error.values())
			if (x.getValue() == e)
				error = x;
		// The fatal check runs before the unknown check. So a fatal alert with an unknown
		// description, say 2/99, still gives an SSLException, with a null error and the raw 99 in
		// the message.
		if (level == Level.FATAL)
			throw new SSLException("Received fatal alert: " + (error != null ? error.toString() : "" + e), error);
		// Reached only for non-fatal input. For example, a level byte of 3 leaves level null and
		// ends here.
		if (level == null || error == null)
			throw new AlertException("Unknown alert " + l + "/" + e, "SSL_TLS",
				new Alert(Level.FATAL, Error.ILLEGAL_PARAMETER));
	}

	public void output(OutputStream out) throws IOException {
		// Both fields must be set, either by the two-argument constructor or by a successful
		// input. Each value is written as one byte.
		out.write(level.getValue());
		out.write(error.getValue());
	}

	public String toString() {
		return "Alert " + level + " " + error;
	}
}
