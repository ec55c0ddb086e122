/*
 * Encodes and decodes the certificate request body. It holds a list of certificate type bytes with
 * a 1-byte length, then a list of CA names with a 2-byte length, where each name has its own
 * 2-byte length. input and output mirror each other, and the inner name list is built in a
 * separate buffer in both directions.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The certificate request: certificate types (1 byte each) and the DER names of the
 * acceptable certificate authorities.
 */
class CertificateRequest extends HandshakeBody {
	private byte[] types;
	private X500Name[] cas;

	CertificateRequest() {
	}

	public CertificateRequest(byte[] types, X500Name[] cas) {
		this.types = types;
		this.cas = cas;
	}

	public int getHandshakeType() {
		return CERTIFICATE_REQUEST;
	}

	/**
	 * The names of the acceptable certificate authorities.
	 */
	public X500Name[] cas() {
		return cas;
	}

	public void input(InputStream in) throws IOException {
		types = inputVector(in, 1);
		// The whole outer vector is read first, so the names are parsed from its bytes alone and
		// the loop stops when they run out. An empty list gives a zero-length array.
		InputStream list = new UnsyncByteArrayInputStream(inputVector(in, 2));
		Vector v = new Vector();
		while (list.available() > 0)
			v.addElement(new X500Name(inputVector(list, 2)));
		cas = new X500Name[v.size()];
		v.copyInto(cas);
	}

	public void output(OutputStream out) throws IOException {
		outputVector(types, 1, out);
		// The names go to a buffer first because the outer length must be written before them. For
		// example, names of 10 and 20 bytes give an outer length of 2+10+2+20 = 34.
		UnsyncByteArrayOutputStream list = new UnsyncByteArrayOutputStream();
		for (int i = 0; i < cas.length; i++)
			outputVector(cas[i].getEncoded(), 2, list);
		outputVector(list.toByteArray(), 2, out);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("CertificateRequest, ").append(cas.length).append(" CA(s)");
		for (int i = 0; i < cas.length; i++)
			sb.append("; ").append(cas[i]);
		return sb.toString();
	}
}
