package com.ixvetro.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A server socket whose accepted connections are server-side SSLSockets. An accepted socket
 * starts raw: call its performAcceptHandshake() before using its streams. All accepted sockets
 * share this server's SSLParams, so sessions cached there can be resumed.
 */
public class SSLServerSocket
extends ServerSocket
{
	private SSLParams params;

	public SSLServerSocket(int port, SSLParams params) throws IOException
	{
		super(port);
		this.params = params;
	}

	public SSLServerSocket(int port, int backlog, InetAddress bindAddr, SSLParams params) throws IOException
	{
		super(port, backlog, bindAddr);
		this.params = params;
	}

	/**
	 * Waits for a connection and returns it as a server-side SSLSocket, before any handshake.
	 */
	public SSLSocket accept() throws IOException
	{
		SSLSocket socket = new SSLSocket(params);
		implAccept(socket);
		socket.initialize();
		return socket;
	}

	public SSLParams getParams() { return params; }

	/** The params of sockets accepted from now on. */
	public void setParams(SSLParams params) { this.params = params; }
}
