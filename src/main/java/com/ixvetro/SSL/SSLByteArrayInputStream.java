package com.ixvetro.SSL;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of received records. When it runs out and a record layer is set, a read takes the
 * next record from the record layer (a message spanning records). Consumed bytes can be copied
 * aside to keep a handshake message's exact encoding.
 */
class SSLByteArrayInputStream extends InputStream {
	private byte[] buf;
	private int pos;
	private Record record;
	private UnsyncByteArrayOutputStream copy;	// non-null while copying

	SSLByteArrayInputStream(byte[] data) {
		buf = data;
	}

	/**
	 * Appends data after the unread bytes.
	 */
	void add(byte[] data) {
		byte[] b = new byte[buf.length - pos + data.length];
		System.arraycopy(buf, pos, b, 0, buf.length - pos);
		System.arraycopy(data, 0, b, buf.length - pos, data.length);
		buf = b;
		pos = 0;
	}

	void setRecordLayer(Record record) {
		this.record = record;
	}

	/**
	 * Starts (with an empty copy) or stops copying consumed bytes aside.
	 */
	void setRecordOS(boolean on) {
		copy = on ? new UnsyncByteArrayOutputStream() : null;
	}

	/**
	 * Returns the bytes copied since copying started and stops copying.
	 */
	byte[] getOSBufferAndReset() {
		byte[] b = (copy == null) ? new byte[0] : copy.toByteArray();
		copy = null;
		return b;
	}

	public int available() {
		return buf.length - pos;
	}

	public int read() throws IOException {
		if (!fill())
			return -1;
		int b = buf[pos++] & 0xff;
		if (copy != null)
			copy.write(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		if (copy != null)
			copy.write(b, off, n);
		pos += n;
		return n;
	}

	/**
	 * Whether data is there, after asking the record layer for more when empty.
	 */
	private boolean fill() throws IOException {
		if (pos == buf.length && record != null)
			record.receiveMessage();
		return pos < buf.length;
	}
}
