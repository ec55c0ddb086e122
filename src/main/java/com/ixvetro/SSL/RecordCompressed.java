package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The compression step of the record layer: content type and version in and out, the
 * compressed data going out and the decompressed data coming in. Only the null compression
 * method exists, so data passes unchanged.
 */
class RecordCompressed {
	private int typeIn;
	private int typeOut;
	private ProtocolVersion versionIn;
	private ProtocolVersion versionOut;
	private byte[] dataIn;
	private byte[] compressedDataOut;

	/**
	 * @param compressionMethod the session's method; 0 (null) is the only one
	 */
	public RecordCompressed(ProtocolVersion version, int compressionMethod) {
		versionIn = version;
		versionOut = version;
	}

	/**
	 * Takes the next outgoing fragment of the given content type.
	 */
	public void updateCompressedOut(int type, byte[] data) {
		typeOut = type;
		compressedDataOut = data;
	}

	public byte[] getCompressedDataOut() {
		return compressedDataOut;
	}

	/**
	 * Takes the decrypted data of an incoming record.
	 */
	public void input(byte[] data) throws IOException {
		dataIn = data;
	}

	public byte[] getDataIn() {
		return dataIn;
	}

	public int getTypeIn() {
		return typeIn;
	}

	public void setTypeIn(int type) {
		typeIn = type;
	}

	public int getTypeOut() {
		return typeOut;
	}

	public ProtocolVersion getProtocolVersionIn() {
		return versionIn;
	}

	public void setProtocolVersionIn(ProtocolVersion version) {
		versionIn = version;
	}

	public ProtocolVersion getProtocolVersionOut() {
		return versionOut;
	}

	public void setProtocolVersionOut(ProtocolVersion version) {
		versionOut = version;
	}
}
