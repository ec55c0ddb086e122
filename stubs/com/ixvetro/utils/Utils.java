// Small replacement for the maker's com.ixvetro.utils library, doing the work through the JDK.
package com.ixvetro.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Byte and stream helpers; multi-byte values are big-endian.
 */
public final class Utils {
	private Utils() {
	}

	/** Returns the bytes the object outputs. */
	public static byte[] toBytes(Streamable s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		s.output(bos);
		return bos.toByteArray();
	}

	/** Returns the bytes as lower-case hex, or "null". */
	public static String toHexString(byte[] b) {
		if (b == null)
			return "null";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		return sb.toString();
	}

	/** Writes a 4-byte value. */
	public static void outputWord(int v, OutputStream os) throws IOException {
		os.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
	}

	/** Reads a 4-byte value. */
	public static int inputWord(InputStream is) throws IOException {
		return (inputByte(is) << 24) | (inputByte(is) << 16) | (inputByte(is) << 8) | inputByte(is);
	}

	/** Writes a 2-byte value. */
	public static void outputShort(int v, OutputStream os) throws IOException {
		os.write(new byte[] {(byte) (v >>> 8), (byte) v});
	}

	/** Reads a 2-byte value. */
	public static short inputShort(InputStream is) throws IOException {
		return bytesToShort(inputByte(is), inputByte(is));
	}

	/** Joins two bytes into a short. */
	public static short bytesToShort(int msb, int lsb) {
		return (short) (((msb & 0xff) << 8) | (lsb & 0xff));
	}

	/** Reads one byte (0..255); EOFException at end of stream. */
	public static int inputByte(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0)
			throw new EOFException("Unexpected end of stream");
		return b;
	}

	/** Fills the array from the stream; EOFException when the stream ends first. */
	public static void inputByteArray(byte[] b, InputStream is) throws IOException {
		for (int off = 0, n; off < b.length; off += n)
			if ((n = is.read(b, off, b.length - off)) < 0)
				throw new EOFException("Expected " + b.length + " bytes, got " + off);
	}

	/** Sets every element of the array to v. */
	public static void setArray(byte[] b, byte v) {
		if (b != null)
			Arrays.fill(b, v);
	}
}
