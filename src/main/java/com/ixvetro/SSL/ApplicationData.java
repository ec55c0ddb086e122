package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application data: the bytes of one record.
 */
class ApplicationData extends Message {
	private byte[] data;

	public ApplicationData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return APPLICATION_DATA;
	}

	/**
	 * Takes all the bytes left of the current record.
	 */
	public void input(InputStream in) throws IOException {
		data = new byte[in.available()];
		Utils.inputByteArray(data, in);
	}

	public void output(OutputStream out) throws IOException {
		out.write(data);
	}

	public String toString() {
		return "ApplicationData, " + data.length + " bytes";
	}
}
