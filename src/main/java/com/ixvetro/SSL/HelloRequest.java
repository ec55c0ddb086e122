package com.ixvetro.SSL;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The hello request, sent by a server to ask for a new handshake; its body is empty.
 */
class HelloRequest extends HandshakeBody {
	public int getHandshakeType() {
		return HELLO_REQUEST;
	}

	public void input(InputStream in) {
		// the body is empty
	}

	public void output(OutputStream out) {
		// the body is empty
	}

	public String toString() {
		return "HelloRequest";
	}
}
