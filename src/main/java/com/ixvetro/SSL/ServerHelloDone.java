package com.ixvetro.SSL;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server hello done message; its body is empty.
 */
class ServerHelloDone extends HandshakeBody {
	public int getHandshakeType() {
		return SERVER_HELLO_DONE;
	}

	public void input(InputStream in) {
		// the body is empty
	}

	public void output(OutputStream out) {
		// the body is empty
	}

	public String toString() {
		return "ServerHelloDone";
	}
}
