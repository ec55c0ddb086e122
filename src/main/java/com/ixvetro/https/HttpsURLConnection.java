package com.ixvetro.https;

import com.ixvetro.SSL.SSLCertificate;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.SSL.SSLTunneledSocket;
import com.ixvetro.SSL.SessionParams;
import com.ixvetro.utils.HttpUtils;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An  {@link  java.net.HttpURLConnection HttpURLConnection} using SSL
 * as transport mechanism.
 *
 */
public class HttpsURLConnection extends HttpURLConnection {
	
	/** The string representing the end-of-line. */
	private static final String EOL = "\r\n";

	/** The port number used when the URL does not specify one. */
	private static final int DEFAULT_PORT = 443;

	/** The size of the buffer used to read message bodies. */
	private static final int READ_BUFFER_SIZE = 8192;

	/** The current minor version number of the HTTP protocol. */
	private int httpVersionMinor = 1;

	/** The current minor version number of the proxy server. */
	private int httpProxyVersionMinor = 1;

	/** The SSL parameters of the underlying {@link SSLSocket SSLSocket}. */
	private SSLParams params;

	/** The host the proxy server is running on, if any. */
	private String proxyHost;

	/** The port the proxy server is bound to, default is -1. */
	private int proxyPort = -1;

	/** The properties of the request to the proxy server, if any. */
	private Properties proxyReqProperties = new Properties();

	/**
	 * The request allocated to this connection, or <code>null</code>
	 * if a new connection needs to be established.
	 */
	private HttpsRequest httpReq;

	/** The properties of the HTTP/S request. */
	private Properties reqProperties = new Properties();

	/**
	 * The response status line sent by the server to this request,
	 * or <code>null</code> if no response has been read yet.
	 */
	private String respStatusLine;

	/**
	 * The HTTP protocol version used by the server to send the
	 * response.
	 */
	private String respVersion;

	/** The headers and the corresponding properties of the response. */
	private Properties respHeaders;

	/**
	 * The sequence of headers and the corresponding properties sent with
	 * the response.
	 */
	private Vector respHeaderKeys;

	/**
	 * Whether the HTTP/1.1 pipelining can be used
	 * for transmitting HTTP/S messages.
	 */
	private boolean doPipelining = false;

	/** Whether this HTTP/S connection is still alive. */
	private boolean connAlive = true;

	/** The time-out in milliseconds for an HTTP/S continue message. */
	private int contTimeout = 3000;

	/**
	 * Whether the request has been sent to the HTTP/S server
	 * or proxy.
	 */
	private boolean sentRequest;

	/** Whether the headers of the response have been read. */
	private boolean readHeaders;

	/** Whether the response has been fully read. */
	private boolean readInput;

	/**
	 * The {@link  java.io.OutputStream OutputStream} used to fill the
	 * body of the request.
	 */
	private OutputStream output;

	/**
	 * The {@link  java.io.InputStream InputStream} used to read the
	 * body of the response, either plain or decoded depending on
	 * Transfer-Encoding header.
	 */
	private InputStream input;

	/**
	 * The length of the decoded message, or <code>-1</code> if
	 * it is not known.
	 */
	private int msgLen = -1;

	/**
	 * The Hashtable used for pooling HTTP/S connections, keyed by
	 * "host:port".
	 */
	private static Hashtable httpReqs;

	/** The object used as synchronization lock for the pooling Hashtable. */
	private static final Object lockHashtable = new Object();

	/** The socket timeout of a newly allocated connection. */
	private int soTimeout;

	/**
	 * Whether the socket timeout of a newly allocated connection has
	 * been set.
	 */
	private boolean soTimeoutSet;

	/**
	 * The TCP no delay flag of a newly allocated connection,
	 * or <code>false</code> by default.
	 */
	private boolean tcpNoDelay;

	/**
	 * Whether the TCP no delay flag of a newly allocated
	 * connection has been set.
	 */
	private boolean tcpNoDelaySet;

	/**
	 * Constructor specifying the HTTPS URL.  The URL must specify the
	 * HTTPS protocol (<code>https://</code>).
	 * Default SSL parameters will be used for SSL handshakes.
	 *
	 * @param urlString the HTTP/S URL.
	 * @exception MalformedURLException if the given URL is not a valid
	 * HTTPS URL.
	 */
	public HttpsURLConnection(String urlString)
	throws MalformedURLException {
		this(fromURLString(urlString), new SSLParams(),
		false);
	}

	/**
	 * A utility method needed to rewrite the given HTTPS URL as
	 * an HTTP URL with an explicit port.
	 */
	private static URL fromURLString(String urlString)
			throws MalformedURLException {

		// The protocol name is case-insensitive.
		if(!urlString.toLowerCase().startsWith("https://"))
            throw new MalformedURLException("Protocol scheme must be 'https'");
		
		// These stay empty when nothing follows the scheme.
		String hostPort = "";
		String host = "";
		String port = null;
		
		StringTokenizer st = new StringTokenizer(urlString.substring(8), "/");

		// get host:port fragment...
		if(st.hasMoreTokens()) {
			hostPort = st.nextToken();
			// A host followed by an empty port, such as "host:", is rejected.
			if(hostPort.endsWith(":"))
				throw new MalformedURLException("bad port specifier: " +
						urlString);
		
			// parse off port number and remaining host portion...
			StringTokenizer hostPortTokens = new StringTokenizer(hostPort, ":");
			if(hostPortTokens.hasMoreTokens())
				host = hostPortTokens.nextToken();
			if(hostPortTokens.hasMoreTokens())
				port = hostPortTokens.nextToken();
		}

		// the remaining url...
		String afterHost = urlString.substring(8 + hostPort.length());
		
		return new URL("http://" + host + ":" +
				((port != null) ? port :
				String.valueOf(DEFAULT_PORT)) + afterHost);
	}

	/**
	 * Constructor specifying the HTTPS URL.  The URL must specify the
	 * HTTPS protocol (<code>https://</code>).
	 * Default SSL parameters will be used for SSL handshakes.
	 *
	 * @param url the {@link URL URL} of the HTTPS server.
	 */
	protected HttpsURLConnection(URL url) {
		this(url, new SSLParams(), false);
	}

	/**
	 * Constructor specifying the HTTPS URL and the
	 * {@link SSLParams SSL parameters}.  The URL must specify the
	 * HTTPS protocol (<code>https://</code>).
	 *
	 * @param url the URL of the HTTPS server.
	 * @param params the SSL session parameters.
	 */
	protected HttpsURLConnection(URL url, SSLParams params) {
		this(url, params, false);
	}

	/**
	 * Constructor specifying the HTTPS URL, the {@link SSLParams SSL parameters}
	 * and the pipelining of the requests.
	 *
	 * @param url the URL of the HTTPS server.
	 * @param params the SSL session parameters.
	 * @param doPipelining whether or not to pipeline the HTTP/S requests.
	 */
	protected HttpsURLConnection(URL url, SSLParams params, boolean doPipelining) {

		super(url);

		// Set the parameters for the SSL socket
		this.params = params;

		// Set the pipelining of HTTP messages
		this.doPipelining = doPipelining;

		// Create the Hashtable for the pooling, if not created yet
		synchronized(lockHashtable) {
			if(httpReqs == null)
				httpReqs = new Hashtable();
		}
	}

	/**
	 * Constructor specifying the HTTPS URL and the
	 * proxy server (default SSL parameters will be used for
	 * SSL handshakes).  The URL must specify the
	 * HTTPS protocol (<code>https://</code>).
	 *
	 * @param url the URL of the HTTPS server.
	 * @param proxyHost the host the proxy server is running on.
	 * @param proxyPort the port the proxy server is bound to.
	 */
	protected HttpsURLConnection(URL url, String proxyHost, int proxyPort) {

		this(url, new SSLParams(), proxyHost, proxyPort, false);
	}

	/**
	 * Constructor specifying the HTTPS URL, the {@link SSLParams SSL parameters}
	 * and the proxy server.
	 * The URL must specify the HTTPS protocol (<code>https://</code>).
	 *
	 * @param url the URL of the HTTPS server.
	 * @param params the SSL session parameters.
	 * @param proxyHost the host the proxy server is running on.
	 * @param proxyPort the port the proxy server is bound to.
	 */
	protected HttpsURLConnection(URL url, SSLParams params,
			String proxyHost, int proxyPort) {

		this(url, params, proxyHost, proxyPort, false);
	}

	/**
	 * Constructor specifying the HTTPS URL, the {@link SSLParams SSL parameters},
	 * the proxy server and the pipelining of HTTP messages.
	 * The URL must specify the HTTPS protocol (<code>https://</code>).
	 *
	 * @param url the URL of the HTTPS server.
	 * @param params the SSL session parameters.
	 * @param proxyHost the host the proxy server is running on.
	 * @param proxyPort the port the proxy server is bound to.
	 * @param doPipelining whether or not to pipeline the HTTP/S requests.
	 */
	protected HttpsURLConnection(URL url, SSLParams params, String proxyHost,
			int proxyPort, boolean doPipelining) {

		// Call the other constructor to initialize most stuff...
		this(url, params, doPipelining);

		// Customize the connection with proxy usage...
		this.proxyHost = proxyHost;
		// Unlike setProxy, a null proxyHost does not reset the port to -1 here.
		this.proxyPort = proxyPort;
	}

	/**
	 * Sets the minor version number of the HTTP protocol.
	 * By default, an HTTP/1.1 request is sent to the HTTP/S server.
	 *
	 * @param httpVersionMinor the value of the minor version number, it
	 * can be <code>0</code> or <code>1</code>.
	 */
	public void setHttpVersionMinor(int httpVersionMinor) {

		// Protocol and transport settings are fixed once connected.
		if (connected)
			throw new IllegalStateException("Already connected");

		if (httpVersionMinor == 0 ||
			httpVersionMinor == 1)

			this.httpVersionMinor = httpVersionMinor;
		else
			throw new IllegalArgumentException(
				"Unsupported HTTP 1.x minor version " +
				"number, must be 0 or 1");
	}

	/**
	 * Gets the minor version number of the HTTP protocol.
	 * By default, it is <code>1</code> (HTTP/1.1).
	 *
	 * @return the value of the minor version number.
	 */
	public int getHttpVersionMinor() {
		return this.httpVersionMinor;
	}

	/**
	 * Sets the minor version number of the HTTP protocol of the proxy server.
	 * By default, it is <code>1</code> (HTTP/1.1).
	 *
	 * @param httpProxyVersionMinor the value of the minor version
	 * number, it can be <code>0</code> or <code>1</code>.
	 */
	public void setHttpProxyVersionMinor(int httpProxyVersionMinor) {

		if (connected)
			throw new IllegalStateException("Already connected");

		if (httpProxyVersionMinor == 0 ||
			httpProxyVersionMinor == 1)

			this.httpProxyVersionMinor = httpProxyVersionMinor;
		else
			throw new IllegalArgumentException(
				"Unsupported HTTP 1.x minor version " +
				"number, must be 0 or 1");
	}

	/**
	 * Gets the minor version number of the HTTP protocol of the proxy server.
	 * By default, it is <code>1</code> (HTTP/1.1).
	 *
	 * @return the value of the minor version number.
	 */
	public int getHttpProxyVersionMinor() {
		return this.httpProxyVersionMinor;
	}

	/**
	 * Sets the SSL session parameters for the underlying {@link SSLSocket
	 * SSLSocket}.
	 *
	 * @param params the SSL session parameters.
	 */
	public void setSSLParams(SSLParams params) {

		if (connected)
			throw new IllegalStateException("Already connected");

		this.params = params;
	}

	/**
	 * Sets the host and port of the proxy server to be used.
	 *
	 * @param proxyHost the hostname of the proxy server.
	 * @param proxyPort the TCP port of the proxy server.
	 */
	public void setProxy(String proxyHost, int proxyPort) {

		if (connected)
			throw new IllegalStateException("Already connected");

		this.proxyHost = proxyHost;
		this.proxyPort = (this.proxyHost != null) ? proxyPort : -1;
	}

	/**
	 * Sets whether to pipeline requests.
	 * POST requests are never queued for pipelining.
	 *
	 * @param doPipelining <code>true</code> to pipeline requests,
	 * <code>false</code> otherwise.
	 */
	public void setPipelineRequests(boolean doPipelining) {

		if (connected)
			throw new IllegalStateException("Already connected");

		this.doPipelining = doPipelining;
	}

	/**
	 * Gets whether requests are pipelined.
	 *
	 * @return <code>true</code> if requests are pipelined,
	 * <code>false</code> otherwise.
	 */
	public boolean getPipelineRequests() {
		return this.doPipelining;
	}

	/**
	 * Sets the time-out in milliseconds to wait for an HTTP/S continue
	 * message when an <em>Expect: 100-continue</em> header is set.
	 * When it expires, the body of the request is sent anyway.
	 *
	 * @param contTimeout the time-out value in milliseconds.
	 */
	public void setContinueTimeout(int contTimeout) {

		if (connected)
			throw new IllegalStateException("Already connected");

		this.contTimeout = contTimeout;
	}

	/**
	 * Gets the time-out in milliseconds for an HTTP/S continue message to be
	 * received. Its default value is <code>3000</code> ms (3 s).
	 *
	 * @return the time-out value in milliseconds.
	 */
	public int getContinueTimeout() {
		return this.contTimeout;
	}

	/**
	 * Sets the value for the specified property in the HTTP request.
	 * The property name is stored in title case; a <code>null</code>
	 * value removes the property.
	 *
	 * @param key the name of the property.
	 * @param value the value associated with the property.
	 */
	public void setRequestProperty(String key, String value) {

		// Headers may still change between connect and sendRequest.
		if (sentRequest)
			throw new IllegalStateException("Already connected");

		if (value == null)
			reqProperties.remove(key);
		else
			reqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/**
	 * Sets or appends the specified value for the given property key
	 * into the HTTP request.
	 * The property name is stored in title case.
	 *
	 * @param key the name of the property.
	 * @param value the value associated with the property.
	 */
	public void addRequestProperty(String key, String value) {

		if (sentRequest)
			throw new IllegalStateException("Already connected");

		String curValue = reqProperties.getProperty(HttpUtils.toTitleCase(key));
		// Values are appended comma-separated: "gzip" then "deflate" gives "gzip, deflate".
		if (curValue != null)
			value = curValue + ", " + value;

		reqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/**
	 * Gets the value of the specified property in the HTTP request.
	 * The property name is converted to title case before the lookup, e.g.
	 * &apos;<code>content-length</code>&apos; will be transformed into
	 * &apos;<code>Content-Length</code>&apos;.
	 *
	 * @param key the name of the property.
	 * @return the value associated with the property.
	 */
	public String getRequestProperty(String key) {
		return reqProperties.getProperty(HttpUtils.toTitleCase(key));
	}

	/**
	 * Sets the value for the specified property in the request to the
	 * proxy server.
	 * The property name is stored in title case; a <code>null</code>
	 * value removes the property.
	 *
	 * @param key the name of the property.
	 * @param value the value associated with the property.
	 */
	public void setProxyRequestProperty(String key, String value) {

		if (sentRequest)
			throw new IllegalStateException("Already connected");

		if (value == null)
			proxyReqProperties.remove(key);
		else
			proxyReqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/**
	 * Sets or appends the specified value for the given property key
	 * into the request to the proxy server. The property name is
	 * stored in title case.
	 *
	 * @param key the name of the property.
	 * @param value the value associated with the property.
	 */
	public void addProxyRequestProperty(String key, String value) {

		if (sentRequest)
			throw new IllegalStateException("Already connected");

		// If the value is null, don't do anything
		if(value == null) return;

		String curValue = proxyReqProperties.getProperty(key);
		if (curValue != null)
			value = curValue + ", " + value;

		proxyReqProperties.put(HttpUtils.toTitleCase(key), value);
	}

	/**
	 * Gets the value of the specified property in the request to the
	 * proxy server. The property name is converted to title case
	 * before the lookup, e.g.
	 * &apos;<code>content-length</code>&apos; will be transformed into
	 * &apos;<code>Content-Length</code>&apos;.
	 *
	 * @param key the name of the property.
	 * @return the value associated with the property.
	 */
	public String getProxyRequestProperty(String key)
	{
		if (this.proxyReqProperties != null)
			return this.proxyReqProperties.getProperty(
					HttpUtils.toTitleCase(key));
		else
			return null;
	}

	/**
	 * Returns <code>usingProxy</code> of the request
	 * associated with this URL connection.
	 *
	 * @return <code>true</code> if the HTTP/S request
	 * is using a proxy server, <code>false</code> otherwise.
	 */
	public boolean usingProxy() {
		if (this.httpReq != null)
			return this.httpReq.usingProxy();
		else
			return false;
	}

	/**
	 * Sets the socket timeout for every newly allocated connection.
	 * Setting this option on an already allocated connection has an
	 * immediate effect.
	 *
	 * @param soTimeout the socket timeout for <code>read()</code> calls on
	 * the underlying socket.
	 * @exception IllegalArgumentException if <code>soTimeout</code> is
	 * negative.
	 * @exception IOException if an I/O error occurs.
	 */
	public void setSoTimeout(int soTimeout)
	throws IOException {

		if (soTimeout < 0)
			throw new IllegalArgumentException("Illegal timeout value " +
					soTimeout);

		this.soTimeout = soTimeout;
		this.soTimeoutSet = true;

		// The setting applies at once to an allocated connection and is reapplied to any
		// connection handed out later.
		if (this.connected && this.httpReq != null)
			this.httpReq.setSoTimeout(soTimeout);
	}

	/**
	 * Gets the value of the socket timeout for every newly allocated
	 * connection. If this method is called on an already allocated
	 * connection, it can return an up-to-date socket timeout.
	 * A value of <code>0</code> indicates an infinite timeout.
	 * The default value is <code>0</code> (no timeout).
	 *
	 * @exception IOException if an I/O error occurs.
	 */
	public int getSoTimeout()
	throws IOException {

		if (this.connected && this.httpReq != null) {
			int soTimeout = this.httpReq.getSoTimeout();
			// A -1 from the connection keeps the cached value.
			if(soTimeout != -1)
				this.soTimeout = soTimeout;
		}

		return this.soTimeout;
	}

	/**
	 * Sets the TCP no delay flag for every newly allocated connection.
	 * Setting this option on an already allocated connection has an
	 * immediate effect.
	 *
	 * @param tcpNoDelay the TCP no delay flag.
	 * @exception IOException if an I/O error occurs.
	 */
	public void setTcpNoDelay(boolean tcpNoDelay)
	throws IOException {

		this.tcpNoDelay = tcpNoDelay;
		this.tcpNoDelaySet = true;

		if(this.connected && this.httpReq != null)
			this.httpReq.setTcpNoDelay(tcpNoDelay);
	}

	/**
	 * Gets whether the TCP no delay flag is enabled for
	 * every newly allocated connection. If this method
	 * is called on an already allocated connection, it can return an
	 * up-to-date TCP no delay flag.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
	public boolean getTcpNoDelay()
	throws IOException {

		if(this.connected && this.httpReq != null) {
			this.tcpNoDelay = this.httpReq.getTcpNoDelay();
		}

		return this.tcpNoDelay;
	}

	/**
	 * Returns the SSL parameters associated with this URL connection.
	 *
	 * @return the SSL parameters of this connection.
	 */
	public SSLParams getSSLParams() {
		return this.params;
	}

	/**
	 * Returns the SSL session parameters associated with this URL
	 * connection.
	 * Session parameters will be returned only if the connection
	 * has been established.
	 *
	 * @return the session parameters of this connection.
	 */
	public SessionParams getSessionParams() {

		if(this.connected && this.httpReq != null) {
			// The socket may be null even when connected.
			SSLSocket aSocket = this.httpReq.getSocket();
			if(aSocket != null)
				return aSocket.getSessionParams();
		}
		return null;
	}

	/**
	 * Returns the certificate of the server, or <code>null</code>.
	 * Server certificate will be returned only if the connection
	 * has been established.
	 *
	 * @return the server certificate.
	 */
	public SSLCertificate getServerCert() {

		if(this.connected && this.httpReq != null) {
			SSLSocket aSocket = this.httpReq.getSocket();
			if(aSocket != null)
				return aSocket.getServerCert();
		}
		return null;
	}

	/**
	 * Gets the {@link  java.io.OutputStream OutputStream}
	 * used to transmit the data to the HTTP/S server when a POST or
	 * PUT method is used. If a GET method is used,
	 * it is implicitly set to POST.
	 * 
	 * @return the {@link  java.io.OutputStream OutputStream} used for
	 * transmitting data to the server.
	 * @exception IOException if the method was already sent to the server,
	 * if the method used is not POST or PUT, or an error occurred.
	 */
	public OutputStream getOutputStream()
	throws IOException {

		if(this.sentRequest)
			throw new ProtocolException("Request already sent");

		// Set the method to POST if current is GET, since GET doesn't
		// support output
		if(this.method.equals("GET")) this.setRequestMethod("POST");

		// Throw an exception if the method doesn't support output
		if(!this.method.equals("POST") && !this.method.equals("PUT"))
			throw new ProtocolException("Method " + this.method +
			" does not support output.");

		// Throw an exception if output has been disabled
		if(!this.doOutput)
			throw new ProtocolException("Output disabled, call " +
			"setDoOutput(true)");

		// Create a stream if it doesn't exist yet
		if(this.output == null)
			this.output = new UnsyncByteArrayOutputStream();

		// Nothing is sent yet. The buffered bytes are taken in sendRequest, which also sets
		// Content-Length from them.
		return this.output;
	}

	/**
	 * Obtains an HTTP/S request to the host, either from the pool or
	 * newly connected with an SSL handshake.
	 *
	 * @exception IOException if an I/O error occurs during SSL
	 * handshake, making the connection fail.
	 */
	public void connect()
	throws IOException {

		if (this.connected)
			return;

		// httpReq is already set when a redirect kept the connection alive.
		if(this.httpReq == null) {
			String host = this.url.getHost().toLowerCase();
			int port = this.url.getPort();
			if(port == -1) port = DEFAULT_PORT;

			// The host is lowercased and a missing port becomes 443. For example, "Example.COM"
			// with no port gives the key "example.com:443".
			String hashKey = host + ":" + port;

			// If no proxy specified, check system properties
			if (this.proxyHost == null) {

				// so, check for 'http.proxyHost' and 'http.proxyPort' properties
				String propProxyHost = System.getProperty("http.proxyHost");
				String propProxyPort = System.getProperty("http.proxyPort", "-1");

				int propProxyPortInt = -1;

				try {
					propProxyPortInt = Integer.parseInt(propProxyPort);
				} catch(NumberFormatException nfe) {
					throw new ProtocolException("Invalid proxy port " +
							propProxyPort);
				}

				// setProxy is allowed here because connected is still false. It is given the
				// parsed port, which is -1 when the property is absent.
				if (propProxyHost != null)
					this.setProxy(propProxyHost, propProxyPortInt);
			}

			// This string stays empty without a proxy. It takes part in matching pooled
			// connections, so both sides must build it the same way.
			String proxyReqHeaders = "";

			if (this.proxyHost != null) {

				StringBuffer headerLines = new StringBuffer();

				// First, create the headers (if any) for the proxy request
				if(!this.proxyReqProperties.isEmpty()) {

					// Headers follow Hashtable enumeration order.
					for(Enumeration e = proxyReqProperties.keys();
							e.hasMoreElements();) {

						String key = (String)e.nextElement();

						headerLines.append(key);
						headerLines.append(": ");
						headerLines.append(this.getProxyRequestProperty(key));
						headerLines.append(EOL);
					}
				}
				proxyReqHeaders = headerLines.toString();
			}
			this.httpReq = this.getHttpsRequestFromPool(hashKey,
					host, port,
					this.params,
					this.httpProxyVersionMinor,
					this.proxyHost,
					this.proxyPort,
					proxyReqHeaders);
		}
		this.connected = true;
	}

	/**
	 * Sends the request to the HTTP/S server, connecting first if needed.
	 * If pipelining is off and an <em>Expect: 100-continue</em> header is
	 * set, the response is awaited for up to the continue time-out
	 * before the body is sent.
	 *
	 * @exception IOException if an I/O error occurs during SSL
	 * handshake, or during connection.
	 */
	public void sendRequest()
	throws IOException {

		// Return from this method if the request has been sent already.
		if(this.sentRequest) return;

		this.connect();

		String host = this.getRequestProperty("Host");
		if (host == null) {
			host = this.url.getHost();
			int port = this.url.getPort();
			if (port != -1 && port != DEFAULT_PORT)
				host = host + ":" + port;

			this.setHeaderIfNotSet("Host", host);
		}

		// If an "If-Modified-Since" request value is set, tell the server to
		// only send the requested document if it has been modified since the
		// specified time.
		if(this.ifModifiedSince > 0) {
			DateFormat dateFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			String dateStr = dateFmt.format(new Date(this.ifModifiedSince));
			this.setHeaderIfNotSet("If-Modified-Since", dateStr);
		}

		// If "Use Caches" request value is false, we set the "Pragma: no-cache"
		// request header field.
		if(!this.useCaches)
			this.setHeaderIfNotSet("Pragma", "no-cache");

		// Create the message body for requests with OutputStream (e.g. POST)
		// in order to calculate Content-Length correctly.
		byte[] body = null;
		if(this.output != null) {

			// output is only ever created as an UnsyncByteArrayOutputStream in getOutputStream.
			// Content-Length is always replaced by the buffered size: a 27-byte body gives "27",
			// even if the caller set another value.
			body = ((UnsyncByteArrayOutputStream)this.output).toByteArray();

			// Set "Content-Type" if not set yet in this request.
			if (this.method.equals("POST"))
				this.setHeaderIfNotSet("Content-Type",
						"application/x-www-form-urlencoded");

			// Insert the Content-Length request property
			if(this.method.equals("POST") || this.method.equals("PUT"))
				this.setRequestProperty("Content-Length",
						String.valueOf(body.length));
		}

		// Generate the HTTP request header
		String hdr = this.makeRequestHeader();

		// The headers are built before the lock is taken. The lock keeps headers and bodies of
		// concurrent requests on one connection from interleaving.
		synchronized(this.httpReq.getSendingLock()) {

			// Set the header request to send
			this.httpReq.setHeaders(hdr);

			// Set the body of the request for the POST method.
			// This implies getOutputStream has been called...
			if(this.output != null) {
				this.httpReq.setContent(body);
			}

			if(!this.doPipelining) {

				// Look for an HTTP continue property
				String continueHdr = this.getRequestProperty("Expect");
				boolean hasContinue = false;

				if(continueHdr != null) {
					// The Expect value is matched without regard to case.
					if(continueHdr.toLowerCase().indexOf("100-continue") != -1)
						hasContinue = true;
				}

				// Send the request headers to the HTTP/S server
				this.httpReq.sendHeaders(hasContinue);

				// If the continue header was set, wait for the
				// server's answer before sending the body.
				if(hasContinue) {

					// How long to wait before "giving up"...
					int theTimeout = this.getSoTimeout();
					// The socket timeout is shortened to the continue time-out only while the
					// interim reply is awaited. The finally block restores the value read from the
					// live socket, including when the wait times out.
					this.setSoTimeout(this.contTimeout);

					try {
						// Read the message response to determine if
						// we received a 100 Continue...
						this.readRespHeaders(this.httpReq.getInputStream());

						// On 100 Continue, go on and send the body;
						// any other response is the final answer.
						if(this.responseCode == 100) {

							// Clear the properties read as response
							// as we are supposed to wait for the response
							// to the actual request.
							this.clearRespHeaders();
						} else {
							// Any final status other than 100 ends the exchange without sending
							// the body. The headers are already read and readHeaders is true, so
							// getInputStream will not try to read them again.
							this.sentRequest = true;
							return;
						}
					} catch(InterruptedIOException iioe) {
						// Read timeout expired, send the body anyway
					} finally {
						this.setSoTimeout(theTimeout);
					}
				}

				// This is reached after a 100 Continue, after the continue wait timed out, or when
				// no Expect header was set.
				this.httpReq.sendBody();
				this.sentRequest = true;
			} else {

				// Do the actual pipelining of all kinds of methods
				this.httpReq.sendHeaders(false);
				// Pipelined requests send headers and body together with no Expect handling.
				this.httpReq.sendBody();
				this.sentRequest = true;

				// Queue this request as pending on the HttpsRequest;
				// POST requests are not queued.
				if(!this.method.equals("POST"))
					this.httpReq.addPLRequest(this);
			}
		} // synchronized
	}

	/**
	 * Creates the request line and the request headers.
	 *
	 * @return a String representing the HTTP/S request headers.
	 */
	private String makeRequestHeader() {

		StringBuffer message = new StringBuffer();
		message.append(this.method);
		message.append(' ');
		// getFile includes the query string, for example "/a?b=1", but not the fragment; it is
		// empty for a URL without a path.
		String file = this.url.getFile();
		if (file != null && file.length() > 0)
			message.append(file);
		else
			message.append('/');
		message.append(' ');
		message.append("HTTP/1." + this.httpVersionMinor);
		message.append(HttpsURLConnection.EOL);

		for(Enumeration e = this.reqProperties.keys();
				e.hasMoreElements();) {

			String key = (String)e.nextElement();

			message.append(key);
			message.append(": ");
			message.append(this.getRequestProperty(key));
			message.append(HttpsURLConnection.EOL);
		}
		// The blank line ends the header block.
		message.append(HttpsURLConnection.EOL);

		return message.toString();
	}

	/**
	 * Clears the status line and the headers of the response.
	 */
	private void clearRespHeaders() {

		this.respStatusLine = null;
		this.respVersion = null;
		// -1 marks that no status has been read.
		this.responseCode = -1;
		this.responseMessage = null;

		if(this.respHeaders != null)
			this.respHeaders.clear();

		if(this.respHeaderKeys != null)
			this.respHeaderKeys.removeAllElements();

		this.readHeaders = false;
	}

	/**
	 * Reads and decodes the headers from the response.
	 * The HTTP status line must be present, answering to the syntax
	 * <br><code>Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF</code>.
	 *
	 * @param in the {@link InputStream InputStream} that contains the HTTP/S response.
	 * @exception IOException if the Status-Line is malformed or the headers have an unknown format for us,
	 * or an I/O error occurs.
	 */
	private void readRespHeaders(InputStream in)
	throws IOException {

		// Has the HTTP/S response header been already read?
		if(this.readHeaders) return;

		// Has the 'respHeaders' already been initialized?
		if(this.respHeaders == null)
			this.respHeaders = new Properties();
		if(this.respHeaderKeys == null)
			this.respHeaderKeys = new Vector();

		// First, we clear the response headers
		this.clearRespHeaders();

		String line = null;

		// Read the HTTP response status line, if present
		while((line = HttpUtils.readCanonicalLine(in)) != null)
			if(line.length() != 0) {
				// Blank lines before the status line are skipped.
				this.respStatusLine = line;
				break;
			}

		// A null here means the stream ended before any status line arrived.
		if(this.respStatusLine == null) {
			this.disconnect();
			throw new IOException("Missing HTTP response line, " +
					"connection terminated");
		}

		// Parse the status line, that is supposed to be of the form:
		//     HTTP-Version SP Status-Code SP Reason-Phrase CRLF
		if(!this.respStatusLine.startsWith("HTTP/") ||
				this.respStatusLine.indexOf(' ') == -1) {

			this.disconnect();
			throw new ProtocolException("Invalid HTTP response status line '" +
					this.respStatusLine +
					"'");
		}

		StringTokenizer st = new StringTokenizer(this.respStatusLine);

		// Get the HTTP version...
		if(st.hasMoreTokens()) {

			// Set the protected response version field...
			this.respVersion = st.nextToken();

			// Check the validity of the version field
			if(!this.respVersion.startsWith("HTTP/1."))
				throw new ProtocolException("Invalid HTTP version '" +
						this.respVersion + "'");

			// Get the status code...
			if(st.hasMoreTokens()) {
				String sCode = st.nextToken();
				// The status code must be exactly three characters, such as "200".
				if(sCode.length() != 3)
					throw new ProtocolException("Invalid HTTP response " +
							"code '" + sCode + "'");

				// Construct the HTTP response code (an integer) ...
				try {
					this.responseCode = Integer.parseInt(sCode);
				} catch(NumberFormatException nfe) {
					throw new ProtocolException("Invalid HTTP response " +
							"code '" + sCode + "'");
				}

				// ... and the response message, which can be composed of many words...
				if(st.hasMoreTokens()) {

					// Set the protected response message field...
					this.responseMessage = st.nextToken();

					// The reason phrase is rejoined with single spaces, so "Not  Found" becomes
					// "Not Found".
					while(st.hasMoreTokens()) {
						this.responseMessage = this.responseMessage + " " +
						st.nextToken();
					}
				}
			} else
				throw new ProtocolException("Invalid HTTP response status " +
						"line '" + this.respStatusLine + "'");
		} else
			throw new ProtocolException("Invalid HTTP response status " +
					"line '" + this.respStatusLine + "'");

		// Read the headers
		try {
			// respHeaderKeys keeps the header order that the index-based getters rely on.
			HttpUtils.parseHeaderStream(in, this.respHeaders, this.respHeaderKeys);
		} catch(IOException ioe) {
			this.disconnect();
			throw ioe;
		}

		// Now the headers have been read
		this.readHeaders = true;
	}

	/**
	 * Gets the status code from an HTTP response message for request to the
	 * proxy server. For example, in the case of the following status
	 * lines:
	 *
	 * <p>HTTP/1.0 200 OK<br>
	 * HTTP/1.0 401 Unauthorized<br>
	 *
	 * <p>It will return <code>200</code> and <code>401</code>, respectively.
	 * Returns <code>-1</code> if no proxy is used.
	 *
	 * @return the HTTP Status-Code or (-1)
	 */
	public int getProxyResponseCode() {
		// The cast holds only while a proxy is in use.
		if (this.usingProxy())
			return ((SSLTunneledSocket) this.httpReq.getSocket())
					.getProxyResponseCode();
		else
			return -1;
	}

	/**
	 * Gets the HTTP response message from the proxy server,
	 * if returned. For example, in the case of the following status lines:
	 *
	 * <p>HTTP/1.0 200 OK<br>
	 * HTTP/1.0 401 Unauthorized<br>
	 *
	 * <p>It will return &quot;<code>OK</code>&quot; and
	 * &quot;<code>Unauthorized</code>&quot;, respectively.
	 *
	 * @return the HTTP Reason-Phrase, or <code>null</code>
	 */
	public String getProxyResponseMessage() {
		if (this.usingProxy())
			return ((SSLTunneledSocket) this.httpReq.getSocket())
					.getProxyResponseMessage();
		else
			return null;
	}

	/**
	 * Gets the value of the specified header field from the response
	 * to a request to the proxy server.
	 *
	 * @param name the name of a header field.
	 * @return the value of the named header field, or <code>null</code> if
	 * there is no such field in the header.
	 */
	public String getProxyHeaderField(String name) {
		if (this.usingProxy())
			return ((SSLTunneledSocket) this.httpReq.getSocket())
					.getProxyHeaderField(name);
		else
			return null;
	}

	/**
	 * Gets the value of the <code>nth</code> header field from the
	 * response to a request to the proxy server.
	 *
	 * @param n an index, where <code>n>=0</code>.
	 * @return the value of the <code>nth</code> header field or
	 * <code>null</code>.
	 */
	public String getProxyHeaderField(int n) {
		if (this.usingProxy())
			return ((SSLTunneledSocket) this.httpReq.getSocket())
					.getProxyHeaderField(n);
		else
			return null;
	}

	/**
	 * Gets the key for the <code>nth</code> header field
	 * returned by the proxy server.
	 *
	 * @param n an index, where <code>n>=0</code>.
	 * @return the key for the <code>nth</code> header field or
	 * <code>null</code>.
	 */
	public String getProxyHeaderFieldKey(int n) {
		if (this.usingProxy())
			return ((SSLTunneledSocket) this.httpReq.getSocket())
					.getProxyHeaderFieldKey(n);
		else
			return null;
	}

	/**
	 * Gets the status code from an HTTP response message.
	 * For example, in the case of the following status lines:
	 *
	 * <p>HTTP/1.0 200 OK<br>
	 * HTTP/1.0 401 Unauthorized<br>
	 *
	 * <p>It will return <code>200</code> and <code>401</code>, respectively.
	 *
	 * @return the HTTP Status-Code or (-1)
	 * @exception IOException if an I/O error occurs
	 */
	public int getResponseCode()
	throws IOException {

		// Here we read the InputStream in order to reliably get the
		// headers of the message.
		this.getInputStream();

		// The whole response, including the body, is read before the code is returned.
		return this.responseCode;
	}

	/**
	 * Gets the HTTP version of the response. For example, in the case
	 * of the following status lines:
	 * <p>HTTP/1.0 200 OK<br>
	 * HTTP/1.0 401 Unauthorized<br>
	 *
	 * <p>It will return <code>&quot;HTTP/1.0&quot;</code> and
	 * <code>&quot;HTTP/1.0&quot;</code>, respectively.
	 *
	 * @return the HTTP-Version.
	 * @exception IOException if an error occurs in <code>getInputStream</code>.
	 */
	public String getResponseVersion()
	throws IOException {

		// Here we read the InputStream in order to reliably get the
		// headers of the message.
		this.getInputStream();

		return this.respVersion;
	}

	/**
	 * Gets the value of the specified header field.
	 *
	 * @param name the name of a header field.
	 * @return the value of the named header field, or <code>null</code> if
	 * there is no such field in the header.
	 */
	public String getHeaderField(String name) {

		try {
			this.getInputStream();
		} catch(IOException ioe) {
			// The signature cannot throw IOException, so a failure surfaces as a RuntimeException.
			throw new RuntimeException(ioe.toString());
		}
		// Here we use the internal Properties to hold the headers.
		// They have been loaded by the getInputStream method.
		return this.respHeaders.getProperty(HttpUtils.toTitleCase(name));
	}

	/**
	 * Gets the key for the <code>nth</code> header field.
	 * The <code>0th</code> header field is the status line,
	 * which has no key.
	 *
	 * @param n an index, where n>=0.
	 * @return the key for the <code>nth</code> header field or
	 * <code>null</code> if there are fewer than <code>n+1</code> fields.
	 */
	public String getHeaderFieldKey(int n) {

		try {
			this.getInputStream();
		} catch(IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
		// Index 0 is the status line, so n maps to key n-1. For example, n = 1 gives the first
		// header's key.
		if (n <= 0 || n > this.respHeaderKeys.size())
			return null;
		return (String)this.respHeaderKeys.elementAt(n - 1);
	}

	/**
	 * Gets the value of the <code>nth</code> header field.
	 * getHeaderField(0) returns the status line.
	 *
	 * @param n an index, where <code>n>=0</code>.
	 * @return the value of the <code>nth</code> header field or
	 * <code>null</code> if there are fewer than <code>n+1</code> fields.
	 */
	public String getHeaderField(int n) {

		try {
			this.getInputStream();
		} catch(IOException ioe) {
			throw new RuntimeException(ioe.toString());
		}
		if (n == 0)
			return this.respStatusLine;
		if (n <= 0 || n > this.respHeaderKeys.size())
			return null;
		return this.respHeaders.getProperty(
				(String)this.respHeaderKeys.elementAt(n - 1));
	}

	/**
	 * Decodes chunked HTTP bodies.
	 *
	 * @exception IOException if an I/O error occurs in reading from
	 * or writing to a stream.
	 */
	private void decodeChunkedBody()
	throws IOException {

		int count = 0;

		byte[] body;
		int bodyLen;
		UnsyncByteArrayOutputStream bodyBaos =
			new UnsyncByteArrayOutputStream();

		body = null;

		try {
			// Start reading chunks from stream
			for(;;) {
				int chunkLen;
				int bytesRead;
				String line;

				line = HttpUtils.readCanonicalLine(this.input);
				if(line == null)
					throw new EOFException("Unexpected end of chunked body");
				// Chunk extensions after ';' are dropped. For example, "1a;name=x" becomes "1a".
				int idx = line.indexOf(';');
				if(idx != -1)
					line = line.substring(0, idx);
				try {
					// The chunk size is hexadecimal: "1a" is 26 bytes and "2000" is 8192.
					chunkLen = Integer.parseInt(line.trim(), 16);
				} catch(NumberFormatException nfe) {
					throw new ProtocolException("Invalid chunk size " +
							line.trim());
				}
				if (chunkLen < 0)
					throw new ProtocolException("Invalid chunk size " +
							line.trim());
				// A zero-size chunk ends the body. Its trailer headers are merged into the same
				// response maps as the main headers.
				if (chunkLen == 0) {
					// end of stream, read the trailer headers
					HttpUtils.parseHeaderStream(this.input, this.respHeaders,
							this.respHeaderKeys);
					break;
				}
				if(body == null) {
					// One 8192-byte buffer is reused across chunks. A 20000-byte chunk is read as
					// 8192 + 8192 + 3616, and short reads simply loop.
					body = new byte[READ_BUFFER_SIZE];
				}
				bodyLen = 0;
				while (bodyLen < chunkLen) {
					bytesRead = this.input.read(body, 0,
							Math.min(body.length, chunkLen - bodyLen));
					if (bytesRead == -1) {
						break;
					}
					bodyBaos.write(body, 0, bytesRead);
					bodyLen += bytesRead;
				}
				count += bodyLen;

				if (bodyLen < chunkLen)
					throw new EOFException(
							"Unexpected end of chunk data: " +
							"expected " + chunkLen +
							" bytes, received " +
							bodyLen + " bytes");

				// Every chunk's data must be followed by an empty line (the CRLF after the data).
				line = HttpUtils.readCanonicalLine(this.input);
				if(line == null || line.length() != 0)
					throw new ProtocolException(
							"Missing CRLF after chunked data");
			}
		} catch(IOException ioe) {
			// After any failure the stream position is unknown, so the connection is closed rather
			// than reused.
			this.disconnect();
			throw ioe;
		}

		// Remove the "chunked" coding from the Transfer-Encoding header
		String transferEncoding = (String)this.respHeaders.get(
		"Transfer-Encoding");
		int keyIndex = this.respHeaderKeys.indexOf("Transfer-Encoding");

		// Only the last coding, which is "chunked", is stripped. "gzip, chunked" becomes "gzip"; a
		// lone "chunked" removes the header from both the map and the key list.
		int commaIdx = transferEncoding.lastIndexOf(',');
		if (commaIdx == -1) {
			// header WAS only containing "chunked"
			this.respHeaderKeys.removeElementAt(keyIndex);
			this.respHeaders.remove("Transfer-Encoding");
		} else {
			// header was containing chunked + something
			this.respHeaders.put("Transfer-Encoding",
					transferEncoding.substring(0, commaIdx));
		}
		// Set the length of the message body to the decoded length.
		if (this.respHeaderKeys.indexOf("Content-Length") == -1)
			this.respHeaderKeys.addElement("Content-Length");
		// The decoded size is recorded as Content-Length and msgLen, so manageConnection sees a
		// known length and may keep the connection.
		this.respHeaders.put("Content-Length", String.valueOf(count));
		this.msgLen = count;

		if (count > 0)
			this.input = new ByteArrayInputStream(bodyBaos.toByteArray());
		else
			this.input = new EmptyInputStream();
	}

	/**
	 * Gets an {@link  java.io.InputStream InputStream} that reads
	 * the data sent by the HTTP/S server. All the headers of the message
	 * are decoded and are available as soon as this method returns.
	 * 
	 * @return an input stream that reads from this open connection.
	 * @exception IOException if an I/O error occurs during the
	 * connection, or reading from the input stream.
	 */
	public InputStream getInputStream()
	throws IOException {

		if(!this.doInput)
			throw new ProtocolException("Input disabled, call setDoInput(true)");

		// Later calls return the same buffered stream without sending or reading again.
		if(this.readInput)
			return this.input;

		// Send the request to the server if not sent yet.
		try {
			this.sendRequest();
		} catch(IOException ioe) {

			// Give up on a dead connection, on an already received response
			// or on POST; otherwise retry once without pipelining.
			if((this.httpReq != null && !this.httpReq.isConnAlive()) ||
					this.respStatusLine != null || this.method.equals("POST")) {

				// Close the HTTP/S request
				this.disconnect();
				throw ioe;
			} else {
				// The retry runs once, on a fresh connection, and only for a request whose
				// connection was still alive, that has no response yet, and that is not a POST.
				// Its failure is reported as a new IOException carrying the second error's text.
				this.disconnect();
				// With pipelining off, the pool hands out or opens a non-pipelining connection,
				// and the response is then read inline rather than through the queue.
				this.doPipelining = false;
				try {
					this.sendRequest();
				} catch(IOException ioe2) {
					this.disconnect();
					throw new IOException("Exception retrying request: " +
							ioe2.toString());
				}
			}
		}

		try {
			// Then read the response headers from the stream
			synchronized(this.httpReq.getReceivingLock()) {

				try {
					// Position of this request among the pipelined ones
					int parallelReqIdx = this.httpReq.indexOfRequest(this);

					// A queued pipelined request is taken off the queue before reading. A request
					// that was never queued (a POST, or one sent without pipelining) gets an index
					// equal to the queue length, so it waits behind every queued request.
					if(parallelReqIdx >= 0) {
						this.httpReq.removePLRequest(parallelReqIdx);
					} else {
						parallelReqIdx = this.httpReq.getPLRequestCount();
					}

					// Let the preceding pipelined request read its response first
					if(parallelReqIdx > 0)
						this.httpReq.requestGetInputStream(parallelReqIdx - 1);

					// Open the input stream on the HTTP/S socket.
					this.input = this.httpReq.getInputStream();

					this.readRespHeaders(this.input);

					// Skip an interim 100 Continue response and read the
					// next headers
					if(this.responseCode == 100) {

						// Only one interim 100 response is skipped; the next status line is taken
						// as the final answer.
						this.clearRespHeaders();

						this.readRespHeaders(this.input);
					}

					// With pipelining, read the body now so that the
					// following responses can be reached
					if(this.doPipelining)
						this.readInputStream();

				} catch(IOException ioe) {
					this.disconnect();
					throw ioe;
				}
			}
		} catch(IOException ioe) {

			// Give up on a dead connection, on an already received response
			// or on POST; otherwise retry once without pipelining.
			if((this.httpReq != null && !this.httpReq.isConnAlive()) ||
					this.respStatusLine != null || this.method.equals("POST")) {

				// Close the HTTP/S request
				this.disconnect();
				throw ioe;
			} else {

				// Retry the request on a new connection...
				this.disconnect();
				// This is the same single retry as above, here covering failures while reading the
				// response headers.
				this.doPipelining = false;
				try {
					this.sendRequest();
					this.input = this.httpReq.getInputStream();
					this.readRespHeaders(this.input);
					if(this.responseCode == 100) {
						this.clearRespHeaders();
						this.readRespHeaders(this.input);
					}
				} catch(IOException ioe2) {
					this.disconnect();
					throw new IOException("Exception retrying request: " +
							ioe2.toString());
				}
			}
		}

		// At most four hops are made. If the fourth target also redirects, that 3xx response is
		// what the caller reads. Pipelined connections never follow redirects, because their
		// bodies are consumed in order with other requests.
		if(!this.doPipelining && HttpURLConnection.getFollowRedirects() && (
				this.method.equals("GET") || this.method.equals("HEAD"))) {

			// Follow at most four redirects
			for(int numRedirects = 0;
			numRedirects < 4;
			numRedirects++) {

				// Redirect to the specified Location,
				// if present and having a response code of 3xx.
				String location = this.respHeaders.getProperty("Location");
				// 304 is excluded because it is a cache answer, not a redirect. A 3xx without a
				// Location header is returned unchanged.
				if(((this.responseCode / 100) == 3) &&
						(this.responseCode != HTTP_NOT_MODIFIED) &&
						location != null) {

					// Parse the URL specified in the Location response header
					URL redirURL = null;
					try {
						redirURL = HttpsURLConnection.fromURLString(location);
					} catch(MalformedURLException mue) {
						// Not an HTTPS URL: stop redirecting
						break;
					}

					// Finish to read the response body of this message
					this.readInputStream();

					// Both ports fall back to 443 when absent, so an implicit port and an explicit
					// :443 compare equal. When host, port, keep-alive and a non-305 code all
					// agree, only sentRequest and readHeaders are reset; connect then returns early and
					// the same httpReq carries the next request.
					int newPort = redirURL.getPort();
					if(newPort == -1) newPort = DEFAULT_PORT;
					int origPort = this.url.getPort();
					if(origPort == -1) origPort = DEFAULT_PORT;

					// Reuse the kept-alive connection only for the same
					// host and port, and not for 305 Use Proxy
					if((redirURL.getHost().equalsIgnoreCase(this.url.getHost())) &&
							(newPort == origPort) &&
							(this.responseCode != HTTP_USE_PROXY) &&
							(this.connAlive)) {

						// Set the keep-alive HTTP/S request back for sending
						// another message
						this.sentRequest = false;
						this.readHeaders = false;
						this.msgLen = -1;
						// readInputStream put the connection back into the pool; it stays with this request
						// unless another request took it meanwhile, then the next send connects anew
						if(!removeFromPool(this.httpReq)) {
							this.httpReq = null;
							this.connected = false;
						}
					} else {

						// Disconnect the current request...
						this.disconnect();
					}

					// Change the place where the request will be forwarded
					if(this.responseCode == HTTP_USE_PROXY) {
						// A 305 always takes the disconnect branch above, so connected is false
						// here and setProxy does not throw. The proxy from the Location is used by
						// the connect inside the following sendRequest.
						this.setProxy(redirURL.getHost(), redirURL.getPort());
					} else {
						// Set the URL of this connection to the URL we were
						// redirected to
						this.url = redirURL;

						// On a new connection, drop the previous 'Host'
						// request property so it is set again for the new URL.
						if(!this.connected) {
							// On a new connection the Host header is removed so that sendRequest
							// derives it from the new URL. A reused connection only gets here for
							// the same host and port, so the old value still holds.
							this.setRequestProperty("Host", null);
						}
					}

					// Send the new HTTP request
					try {
						this.sendRequest();

						this.input = this.httpReq.getInputStream();
						this.readRespHeaders(this.input);
						if(this.responseCode == 100) {
							this.clearRespHeaders();
							this.readRespHeaders(this.input);
						}
					} catch(IOException e) {
						this.disconnect();
						throw new IOException("Exception redirecting to " +
								location + ": " + e.toString());
					}
				} else {
					// Going to jump out of the loop
					break;
				}
			}
		}

		// Read the body of the message, if any
		if(!this.doPipelining) {
			// Without pipelining, the body is buffered only once all redirects are done. With
			// pipelining it was already read under the receiving lock.
			this.readInputStream();
		}

		// Now the InputStream is ready to go
		this.readInput = true;

		return this.input;
	}

	/**
	 * Reads the body of the message into memory and manages
	 * the connection afterwards.
	 */
	private void readInputStream()
	throws IOException {

		String transferEncoding = this.respHeaders.getProperty(
		"Transfer-Encoding");
		String lenHeaderField = this.respHeaders.getProperty("Content-Length");

		int contentLength = -1;
		if(lenHeaderField != null) {
			try {
				contentLength = Integer.parseInt(lenHeaderField);
			} catch(NumberFormatException nfe) {
				throw new ProtocolException("Invalid Content-Length " +
						lenHeaderField);
			}
			if(contentLength < 0)
				throw new ProtocolException("Invalid Content-Length " +
						lenHeaderField);
		}

		// Responses without a body
		if(this.method.equals("HEAD") || this.responseCode < 200 ||
				this.responseCode == HTTP_NO_CONTENT || this.responseCode == HTTP_RESET
				|| this.responseCode == HTTP_NOT_MODIFIED) {
			// HEAD, 1xx, 204, 205 and 304 responses carry no body, whatever their headers say.
			this.msgLen = 0;
			this.input = new EmptyInputStream();
		} else {
			// Has the message been chunk-encoded?
			if((transferEncoding != null) &&
					transferEncoding.trim().toLowerCase().endsWith("chunked")) {

				// A chunked Transfer-Encoding takes precedence over any Content-Length.
				this.decodeChunkedBody();

			} else if(contentLength != -1) {
				this.msgLen = contentLength;

				if(this.msgLen > 0) {

					// The buffer is no bigger than the body. A 100-byte body uses a 100-byte
					// buffer, and a 50000-byte body uses 8192.
					byte[] msgBuf = new byte[Math.min(this.msgLen,
							READ_BUFFER_SIZE)];
					UnsyncByteArrayOutputStream msgBaos =
						new UnsyncByteArrayOutputStream();
					int totalReadBytes = 0;

					try {
						int readBytes = 0;

						while (totalReadBytes < this.msgLen) {
							readBytes = this.input.read(msgBuf, 0,
									Math.min(msgBuf.length,
									this.msgLen - totalReadBytes));

							if (readBytes == -1)
								throw new EOFException("End of stream after " + totalReadBytes +
										" of " + this.msgLen + " body bytes");

							msgBaos.write(msgBuf, 0, readBytes);
							totalReadBytes += readBytes;
						}

						this.input = new ByteArrayInputStream(
								msgBaos.toByteArray());
					} catch (IOException ioe) {
						this.disconnect();
						throw ioe;
					}
				} else {
					// A Content-Length of 0 is legal
					this.input = new EmptyInputStream();
				}
			}
		}

		// This runs only after the body has been consumed, so a kept connection starts the next
		// response at a message boundary.
		this.manageConnection();
	}

	/**
	 * Decides whether the connection stays alive and updates the pool.
	 */
	private void manageConnection()
	throws IOException {

		// Check the "Connection" header written by the client
		String cliMsgConnection = this.getRequestProperty("Connection");
		if (cliMsgConnection != null)
			cliMsgConnection = cliMsgConnection.toLowerCase();

		// Since && binds tighter than ||, this reads as (HTTP/1.0 and the client asked for
		// keep-alive) or (HTTP/1.1 and the client did not ask for close). For example, a 1.0
		// request with no Connection header gives false, and a 1.1 request with "Connection:
		// Keep-Alive" gives true.
		this.connAlive = (httpVersionMinor == 0) &&
		((cliMsgConnection != null) && (
				(cliMsgConnection.indexOf("keep-alive")) != -1)) ||
				(httpVersionMinor == 1) && (
						(cliMsgConnection == null) || (
								(cliMsgConnection.indexOf("close")) == -1));

		// Then check the "Connection" header of the response
		if(this.connAlive) {
			String connHeader = (String)this.respHeaders.get("Connection");
			if (connHeader != null)
				connHeader = connHeader.toLowerCase();

			// The same grouping applies to the response. An HTTP/1.0 reply stays alive only with a
			// keep-alive token, an HTTP/1.1 reply stays alive unless it carries close, and any
			// other version string gives false.
			this.connAlive = (this.respVersion.equalsIgnoreCase("HTTP/1.0")) &&
			((connHeader != null) && (((connHeader.indexOf("keep-alive"))) != -1)) ||
			(this.respVersion.equalsIgnoreCase("HTTP/1.1")) && (
					(connHeader == null) || (
							(connHeader.indexOf("close")) == -1));

			// Without a known message length the connection cannot be reused
			if(this.connAlive && this.msgLen == -1) {
				// msgLen is still -1 only when the body was neither chunked nor given a
				// Content-Length. The body is then left unread on the socket, so nothing after it
				// can be framed.
				this.connAlive = false;
			}
		}

		this.httpReq.setConnAlive(this.connAlive);

		synchronized(lockHashtable) {
			if(!this.connAlive) {
				// The HTTP/S connection cannot be reused: remove it from the pool
				removeFromPool(this.httpReq);
			} else {
				// Pipelining connections are already in the pool
				if(!this.httpReq.isDoingPipeline()) {
					// Non-pipelining connections were taken out of the pool when handed out, so they
					// are returned here once they are known to be reusable.
					String key = this.httpReq.getHost() + ":" +
					this.httpReq.getPort();
					Vector pool = (Vector)httpReqs.get(key);
					if(pool == null) {
						pool = new Vector();
						httpReqs.put(key, pool);
					}

					// Adds the current HTTP request to the list of
					// keep-alive connections.
					pool.addElement(this.httpReq);
				}
			}
		}
	}

	/**
	 * Tells whether this HTTP/1.x connection is alive, i.e. can
	 * be kept open for subsequent messages.
	 *
	 * @return <code>true</code> if the connection is alive,
	 * <code>false</code> otherwise.
	 */
	public boolean isConnAlive() {
		try {
			this.getInputStream();
		} catch(IOException ioe) {
			// Any failure while reading the response is reported as a connection that is not
			// alive.
			this.connAlive = false;
		}
		return this.connAlive;
	}

	/**
	 * Takes the connection out of the pool of its host and port, under the pool lock.
	 *
	 * @return <code>true</code> if it was in the pool.
	 */
	private static boolean removeFromPool(HttpsRequest req) {
		synchronized(lockHashtable) {
			Vector pool = (Vector)httpReqs.get(req.getHost() + ":" + req.getPort());
			return pool != null && pool.removeElement(req);
		}
	}

	/**
	 * Disconnects from the HTTP/S server and resets the state of
	 * this connection.
	 */
	public void disconnect() {

		// Only this connection leaves the pool; other kept connections to the same host stay.
		if(this.httpReq != null) {
			// Remove the HTTP/S request from the cache and close it
			removeFromPool(this.httpReq);
			this.httpReq.close();
			this.httpReq = null;
		}

		this.readInput = false;
		this.readHeaders = false;
		this.sentRequest = false;
		// All send and read state is reset, so the same object can connect and send again. Setters
		// guarded by connected become usable once more.
		this.connAlive = false;

		this.connected = false;
	}

	/**
	 * Sets the property <code>key</code> to value <code>value</code>,
	 * if the property has not been set already.
	 *
	 * @param key the name of the property.
	 * @param value the value associated with the property.
	 */
	private void setHeaderIfNotSet(String key, String value) {

		// Values set by the caller always win over these defaults.
		if (getRequestProperty(key) == null)
			this.setRequestProperty(key, value);
	}

	/**
	 * Returns an HTTP/S request for the given host, reused from the
	 * pool when one with the same SSL parameters and proxy settings
	 * is available, otherwise a new one that has performed its
	 * SSL handshake.
	 */
	private HttpsRequest getHttpsRequestFromPool(String key,
	String host,
	int port,
	SSLParams paramsToMatch,
	int proxyVersion,
	String proxyHost,
	int proxyPort,
	String proxyReqHeaders)
	throws IOException {

		HttpsRequest returnConn = null;
		Vector pool;

		synchronized(lockHashtable) {

			// Pools are created per "host:port" key on first use, under lockHashtable.
			pool = (Vector)httpReqs.get(key);
			if(pool == null) {
				pool = new Vector();
				httpReqs.put(key, pool);
			}

			// Looping through the cached connection to find out whether
			// an HttpsRequest (HTTPS connection) to reuse exists
			boolean isConnReused = false;

			for(int i = 0, cSize = pool.size(); i < cSize; i++) {

				HttpsRequest conn = (HttpsRequest)pool.elementAt(i);

				// Non-pipelining connection for a non-pipelining request
				if(!isConnReused) {

					if(!doPipelining && !conn.isDoingPipeline()) {

						// SSLParams are matched by object identity, so only connections built with
						// the very same SSLParams instance are reused.
						String connProxyHost = conn.getProxyHost();
						// Test for equality of SSL parameters
						// plus an agreement on the proxy settings
						if(paramsToMatch == conn.getSSLParams()) {
							if((proxyHost == connProxyHost || (
									proxyHost != null &&
									proxyHost.equalsIgnoreCase(connProxyHost)
									)) &&
									proxyPort == conn.getProxyPort() &&
									proxyReqHeaders.equalsIgnoreCase(conn.getProxyReqHeaders())) {

								// The reused connection leaves the pool and belongs to this
								// request until manageConnection puts it back.
								pool.removeElement(conn);
								isConnReused = true;
							}
						}
					}
				}

				// Pipelining connection for a pipelined non-POST request
				if(!isConnReused && doPipelining &&
						!method.equals("POST")) {

					if(conn.isDoingPipeline()) {

						String connProxyHost = conn.getProxyHost();
						// Test for equality of SSL parameters
						// plus an agreement on the proxy settings
						if(paramsToMatch == conn.getSSLParams()) {
							if((proxyHost == connProxyHost || (
									proxyHost != null &&
									proxyHost.equalsIgnoreCase(connProxyHost)))&&
									proxyPort == conn.getProxyPort() &&
									proxyReqHeaders.equalsIgnoreCase(conn.getProxyReqHeaders())) {

								// A pipelining connection stays in the pool and is shared by every
								// pipelined request to the same host.
								isConnReused = true;
							}
						}
					}
				}

				if(!isConnReused) continue;

				returnConn = conn;

				// Set the proper socket timeout, in case it
				// has been set by the user on this connection
				if(this.soTimeoutSet)
					returnConn.setSoTimeout(this.soTimeout);

				// Set the TCP no delay flag, in case it
				// has been set by the user on this connection
				if(this.tcpNoDelaySet)
					returnConn.setTcpNoDelay(this.tcpNoDelay);

				return returnConn;
			}

			// No pipelining connection found: turn a matching pooled
			// connection into a pipelining one
			if(doPipelining && !method.equals("POST")) {

				boolean isPipelineReused = false;

				for(int i = 0, size = pool.size();
				i < size; i++) {

					HttpsRequest conn = (HttpsRequest)pool.elementAt(i);

					if(!isPipelineReused) {
						String connProxyHost = conn.getProxyHost();
						// Test for equality of SSL parameters
						// plus an agreement on the proxy settings
						if(paramsToMatch == conn.getSSLParams()) {
							if((proxyHost == connProxyHost || (
									proxyHost != null &&
									proxyHost.equalsIgnoreCase(connProxyHost)))&&
									proxyPort == conn.getProxyPort() &&
									proxyReqHeaders.equalsIgnoreCase(conn.getProxyReqHeaders())) {

								// The first pass found no pipelining connection, so a matching
								// idle connection is switched to pipelining. It is left in the
								// pool for other pipelined requests.
								conn.setDoingPipeline(true);

								isPipelineReused = true;
							}
						}
					}
					if(!isPipelineReused) continue;

					returnConn = conn;

					// Set the proper socket timeout, in case it
					// has been set by the user on this connection
					if(this.soTimeoutSet == true)
						returnConn.setSoTimeout(this.soTimeout);

					// Set the TCP no delay flag, in case it
					// has been set by the user on this connection
					if(this.tcpNoDelaySet == true)
						returnConn.setTcpNoDelay(this.tcpNoDelay);

					return returnConn;
				}
			}
		}

		// No suitable pooled connection: create a new one
		returnConn = new HttpsRequest(host,
				port,
				paramsToMatch,
				proxyVersion,
				proxyHost,
				proxyPort,
				proxyReqHeaders,
				false);

		// Set the proper socket timeout
		if(this.soTimeoutSet == true)
			returnConn.setSoTimeout(this.soTimeout);

		// Set the TCP no delay flag
		if(this.tcpNoDelaySet == true)
			returnConn.setTcpNoDelay(this.tcpNoDelay);

		// Perform the SSL handshake with the server
		returnConn.performHandshake();

		// Pipelining connections are put into the pool right away
		if(this.doPipelining) {
			// A new pipelining connection joins the pool at once, so other pipelined requests can
			// share it before this response arrives. Non-pipelining ones enter the pool only
			// through manageConnection.
			returnConn.setDoingPipeline(true);
			pool.addElement(returnConn);
		}

		return returnConn;
	}

	/**
	 * An empty input stream...
	 */
	private static class EmptyInputStream extends InputStream {
		/**
		 * Returns zero.
		 */
		public int available() {
			// This stream stands in for bodies that are empty or absent.
			return 0;
		}
		/**
		 * Returns -1, the end of the stream.
		 */
		public int read() {
			return -1;
		}
	}
}
