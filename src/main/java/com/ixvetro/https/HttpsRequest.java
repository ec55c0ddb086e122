package com.ixvetro.https;

import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.SSL.SSLTunneledSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * One kept-alive SSL connection to an HTTPS server, directly or through
 * a proxy tunnel, shared by the {@link HttpsURLConnection HttpsURLConnection}s
 * that send their requests on it.
 */
class HttpsRequest {

	/** The server and the SSL parameters. */
	private String host;
	private int port;
	private SSLParams params;

	/** The proxy settings; proxyHost is <code>null</code> without a proxy. */
	private int proxyVersion;
	private String proxyHost;
	private int proxyPort;
	private String proxyReqHeaders;

	/** Whether this connection carries pipelined requests. */
	private boolean doingPipeline;

	/** Whether this connection may carry further requests. */
	private boolean connAlive = true;

	/** The socket, once the handshake has been performed. */
	private SSLSocket socket;

	/** The buffered input of the socket, kept for the whole connection. */
	private InputStream input;

	/** The headers and body of the request being sent. */
	private String headers;
	private byte[] content;

	/** Whether the headers of the request being sent are on the wire. */
	private boolean headersSent;

	/** The pipelined requests whose responses have not been read, in order. */
	private Vector plRequests = new Vector();

	/** Locks serializing the sending of requests and the reading of responses. */
	private final Object sendingLock = new Object();
	private final Object receivingLock = new Object();

	/** Socket settings applied when the socket is made; -1 when no timeout was set. */
	private int soTimeout = -1;
	private boolean tcpNoDelay;
	private boolean tcpNoDelaySet;

	/**
	 * Creates a request for the given server; the connection is made
	 * by {@link #performHandshake performHandshake}.
	 */
	HttpsRequest(String host, int port, SSLParams params, int proxyVersion,
			String proxyHost, int proxyPort, String proxyReqHeaders,
			boolean doingPipeline) {
		this.host = host;
		this.port = port;
		this.params = params;
		this.proxyVersion = proxyVersion;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyReqHeaders = proxyReqHeaders;
		this.doingPipeline = doingPipeline;
	}

	/**
	 * Connects to the server, through the proxy if one is set, and
	 * performs the SSL handshake.
	 */
	void performHandshake() throws IOException {
		// the settings hold from the first read: the proxy's answer or the handshake
		Socket s = proxyHost != null ? new Socket(proxyHost, proxyPort == -1 ? 80 : proxyPort)
				: (socket = new SSLSocket(host, port, params, false));
		if (soTimeout != -1)
			s.setSoTimeout(soTimeout);
		if (tcpNoDelaySet)
			s.setTcpNoDelay(tcpNoDelay);
		if (proxyHost != null)
			socket = new SSLTunneledSocket(s, host, port, params, proxyVersion, proxyReqHeaders);
		else
			socket.performClientHandshake();
	}

	SSLSocket getSocket() {
		return socket;
	}

	/** Sets the request line and headers, ending with the blank line; drops any body left unsent. */
	void setHeaders(String headers) {
		this.headers = headers;
		this.headersSent = false;
		this.content = null;
	}

	/** Sets the body of the request. */
	void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Sends the headers now when the caller awaits a 100 Continue before
	 * the body; otherwise they go out together with the body in {@link #sendBody sendBody}.
	 */
	void sendHeaders(boolean waitContinue) throws IOException {
		if (waitContinue) {
			socket.getOutputStream().write(headers.getBytes("ISO-8859-1"));
			headersSent = true;
		}
	}

	/** Sends the headers not sent yet and the body, if any. */
	void sendBody() throws IOException {
		byte[] hdr = headersSent ? new byte[0] : headers.getBytes("ISO-8859-1");
		byte[] body = content == null ? new byte[0] : content;
		byte[] msg = new byte[hdr.length + body.length];
		System.arraycopy(hdr, 0, msg, 0, hdr.length);
		System.arraycopy(body, 0, msg, hdr.length, body.length);
		headers = null;
		content = null;
		headersSent = false;
		OutputStream out = socket.getOutputStream();
		out.write(msg);
		out.flush();
	}

	/** Returns the buffered input of the connection. */
	InputStream getInputStream() throws IOException {
		if (input == null)
			input = new BufferedInputStream(socket.getInputStream());
		return input;
	}

	boolean isConnAlive() {
		return connAlive;
	}

	void setConnAlive(boolean connAlive) {
		this.connAlive = connAlive;
	}

	/** Queues a pipelined request awaiting its response. */
	void addPLRequest(HttpsURLConnection conn) {
		plRequests.addElement(conn);
	}

	int indexOfRequest(HttpsURLConnection conn) {
		return plRequests.indexOf(conn);
	}

	void removePLRequest(int i) {
		plRequests.removeElementAt(i);
	}

	int getPLRequestCount() {
		return plRequests.size();
	}

	/**
	 * Makes the <code>i</code>th queued request read its response, and the
	 * responses of those queued before it, so the stream reaches the next one.
	 */
	void requestGetInputStream(int i) throws IOException {
		((HttpsURLConnection) plRequests.elementAt(i)).getInputStream();
	}

	Object getSendingLock() {
		return sendingLock;
	}

	Object getReceivingLock() {
		return receivingLock;
	}

	void setSoTimeout(int soTimeout) throws IOException {
		this.soTimeout = soTimeout;
		if (socket != null)
			socket.setSoTimeout(soTimeout);
	}

	/** Returns the socket timeout, or -1 when there is no socket and none was set. */
	int getSoTimeout() throws IOException {
		return socket != null ? socket.getSoTimeout() : soTimeout;
	}

	void setTcpNoDelay(boolean tcpNoDelay) throws IOException {
		this.tcpNoDelay = tcpNoDelay;
		this.tcpNoDelaySet = true;
		if (socket != null)
			socket.setTcpNoDelay(tcpNoDelay);
	}

	boolean getTcpNoDelay() throws IOException {
		return socket != null ? socket.getTcpNoDelay() : tcpNoDelay;
	}

	boolean usingProxy() {
		return proxyHost != null;
	}

	String getHost() {
		return host;
	}

	int getPort() {
		return port;
	}

	String getProxyHost() {
		return proxyHost;
	}

	int getProxyPort() {
		return proxyPort;
	}

	String getProxyReqHeaders() {
		return proxyReqHeaders;
	}

	SSLParams getSSLParams() {
		return params;
	}

	boolean isDoingPipeline() {
		return doingPipeline;
	}

	void setDoingPipeline(boolean doingPipeline) {
		this.doingPipeline = doingPipeline;
	}

	/** Closes the connection; errors while closing are dropped. */
	void close() {
		connAlive = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ioe) {
				// The connection is discarded either way.
			}
		}
	}
}
