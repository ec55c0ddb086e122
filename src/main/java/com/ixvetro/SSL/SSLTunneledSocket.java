package com.ixvetro.SSL;

import com.ixvetro.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.Vector;

/**
 * A client {@link SSLSocket SSLSocket} tunnelled through an HTTP proxy with
 * the CONNECT method. The SSL records travel over a plain socket to the proxy.
 */
public class SSLTunneledSocket extends SSLSocket
{
	/** The plain socket connected to the proxy. */
	private Socket tunnel;

	/** The proxy's status line, status code and reason phrase. */
	private String proxyStatusLine;
	private int proxyCode;
	private String proxyMessage;

	/** The proxy's response headers, and their keys in order of arrival. */
	private Properties proxyHeaders = new Properties();
	private Vector proxyHeaderKeys = new Vector();

	/**
	 * Opens a tunnel to <code>host:port</code> over a socket connected to the proxy
	 * and performs the SSL handshake through it as a client.
	 *
	 * @param tunnel the plain socket connected to the proxy.
	 * @param host the host of the SSL server.
	 * @param port the port of the SSL server.
	 * @param params the SSL parameters.
	 * @param proxyVersionMinor the minor HTTP version of the CONNECT request (0 or 1).
	 * @param proxyReqHeaders header lines, each ending with CRLF, sent with the CONNECT request.
	 * @exception IOException if the proxy refuses the tunnel (the message holds its status line),
	 * or the handshake fails; the tunnel is then closed.
	 */
	public SSLTunneledSocket(Socket tunnel, String host, int port, SSLParams params,
		int proxyVersionMinor, String proxyReqHeaders) throws IOException
	{
		super(params, tunnel.getInputStream(), tunnel.getOutputStream(), host, port);
		this.tunnel = tunnel;
		try
		{
			String req = "CONNECT " + host + ":" + port + " HTTP/1." + proxyVersionMinor + "\r\n";
			// HTTP/1.1 requires a Host header.
			if (proxyVersionMinor == 1 && ("\r\n" + proxyReqHeaders).indexOf("\r\nHost:") == -1)
				req += "Host: " + host + ":" + port + "\r\n";
			OutputStream out = tunnel.getOutputStream();
			out.write((req + proxyReqHeaders + "\r\n").getBytes("ISO-8859-1"));
			out.flush();

			// Read unbuffered, so no byte of the SSL stream is taken from the records.
			InputStream in = tunnel.getInputStream();
			String line = HttpUtils.readCanonicalLine(in);
			if (line == null)
				throw new IOException("Proxy closed the connection without answering CONNECT");
			int sp = line.indexOf(' ');
			int sp2 = line.indexOf(' ', sp + 1);
			if (!line.startsWith("HTTP/") || sp == -1)
				throw new ProtocolException("Invalid proxy status line '" + line + "'");
			try
			{
				proxyCode = Integer.parseInt(line.substring(sp + 1, sp2 == -1 ? line.length() : sp2));
			}
			catch (NumberFormatException e)
			{
				throw new ProtocolException("Invalid proxy status line '" + line + "'");
			}
			proxyStatusLine = line;
			proxyMessage = sp2 == -1 ? null : line.substring(sp2 + 1).trim();
			HttpUtils.parseHeaderStream(in, proxyHeaders, proxyHeaderKeys);
			if (proxyCode / 100 != 2)
				throw new IOException("Proxy refused tunnel to " + host + ":" + port + ": " + line);

			setClientMode(true);
			performClientHandshake();
		}
		catch (IOException e)
		{
			tunnel.close();
			throw e;
		}
	}

	/** Gets the status code of the proxy's answer to CONNECT. */
	public int getProxyResponseCode()
	{
		return proxyCode;
	}

	/** Gets the reason phrase of the proxy's answer to CONNECT, or <code>null</code>. */
	public String getProxyResponseMessage()
	{
		return proxyMessage;
	}

	/** Gets the value of the named header of the proxy's answer, or <code>null</code>. */
	public String getProxyHeaderField(String name)
	{
		return proxyHeaders.getProperty(HttpUtils.toTitleCase(name));
	}

	/**
	 * Gets the value of the <code>nth</code> header field of the proxy's answer, or
	 * <code>null</code>. As in HttpsURLConnection, field 0 is the status line.
	 */
	public String getProxyHeaderField(int n)
	{
		if (n == 0) return proxyStatusLine;
		String key = getProxyHeaderFieldKey(n);
		return key == null ? null : proxyHeaders.getProperty(key);
	}

	/**
	 * Gets the key of the <code>nth</code> header field of the proxy's answer, or
	 * <code>null</code>; field 0, the status line, has no key.
	 */
	public String getProxyHeaderFieldKey(int n)
	{
		return (n <= 0 || n > proxyHeaderKeys.size()) ? null : (String) proxyHeaderKeys.elementAt(n - 1);
	}

	public void setSoTimeout(int timeout) throws SocketException
	{
		tunnel.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException
	{
		return tunnel.getSoTimeout();
	}

	public void setTcpNoDelay(boolean on) throws SocketException
	{
		tunnel.setTcpNoDelay(on);
	}

	public boolean getTcpNoDelay() throws SocketException
	{
		return tunnel.getTcpNoDelay();
	}

	/** Closes the SSL connection, then the socket to the proxy. */
	public void close(boolean await) throws IOException
	{
		try { super.close(await); } finally { if (tunnel != null) tunnel.close(); }
	}

	void internalClose() throws IOException
	{
		try { super.internalClose(); } finally { if (tunnel != null) tunnel.close(); }
	}
}
