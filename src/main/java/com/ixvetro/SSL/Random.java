package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The ClientHello and ServerHello messages contain the random value of the sender.
 */
public class Random implements Streamable {
	/**
	 * Constructs a random object with random content; 
	 * uses the default random bytes source.
	 * @see RandomBitsSource#getDefault() 
	 */
	public Random() {
		this(RandomBitsSource.getDefault());
	}
	
	/**
	 * Creates a random object with content read from the given input stream.
	 */
	public Random(InputStream is) throws IOException {
		// this() first fills both fields with fresh random data, and input then overwrites all 32
		// bytes from the stream.
		this();
		input(is);
	}
	
	/**
	 * Creates a random object with random content based on the given random bits source.
	 */
	public Random(RandomBitsSource rnd) {
		long lTime = new Date().getTime();
		// we assign the lower bytes of lTime
		gmtUnixTime = (int)(lTime / 1000);
		rnd.randomBytes(randomBytes);
	}
	
	/**
	 * Outputs this random object to <code>OutputStream</code>.
	 */
	public void output(OutputStream os) throws IOException {
		Utils.outputWord(gmtUnixTime, os);
		os.write(randomBytes);
	}
	
	/**
	 * Inputs a random object from <code>InputStream</code>.
	 */
	public void input(InputStream is) throws IOException {
		gmtUnixTime = Utils.inputWord(is);
		Utils.inputByteArray(randomBytes, is);
	}
	
	/**
	 * Returns the random object length in # of bytes.
	 */
	public int length() {
		// Always 32: a 4-byte time word followed by the 28 random bytes.
		return (4 + randomBytes.length);
	}
	
	/**
	 * Returns the random object as string.
	 */
	public String toString() {
		try {
			// The long cast keeps the multiply from overflowing int; 1,000,000,000 * 1000 does not
			// fit in 32 bits.
			return ("Date = " + (new Date(gmtUnixTime * (long)1000)) 
				+ ", randomBytes = " + Utils.toHexString(randomBytes));
		}
		catch (Exception e) {
			return ("Date = " + gmtUnixTime  
				+ ", randomBytes =" + Utils.toHexString(randomBytes));
		}
	}
	
	/**
	 * Erases this random object's data.
	 */
	public void erase() {
		gmtUnixTime = 0;
		// Zeroes the array in place, so length() still reports 32.
		Utils.setArray(randomBytes, (byte) 0);
	}
	
	// fields
	private static final int RANDOM_LENGTH = 28;
	private int gmtUnixTime;
	private byte[] randomBytes = new byte[RANDOM_LENGTH];
}
