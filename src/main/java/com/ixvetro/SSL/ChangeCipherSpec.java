/*
 * Reads and writes the change cipher spec body, a single byte that must be 1. Any other value
 * fails with the exception from unexpected.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The change cipher spec message: a single byte 1.
 */
class ChangeCipherSpec extends Message {
	public int getType() {
		return CHANGE_CIPHER_SPEC;
	}

	public void input(InputStream in) throws IOException {
		if (Utils.inputByte(in) != 1)
			throw unexpected("Bad ChangeCipherSpec");
	}

	public void output(OutputStream out) throws IOException {
		out.write(1);
	}

	public String toString() {
		return "ChangeCipherSpec";
	}
}
