package com.ixvetro.SSL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * The equivalent of
 * java.net.Socket except providing security services.
 * The differences are:
 * <UL>
 * <LI>SSLSockets have a master secret that is generated during a
 * handshake between client and server,
 * <LI>once the handshake has been performed, the InputStream and OutputStream
 * provided by getInputStream and getOutputStream are not `raw' but
 * protected record streams.
 * </UL>
 * The underlying I/O classes are as specified by java.net.Socket.
 */

public class SSLSocket
extends Socket
{
	private boolean rawClient; // only relevant for clients
	protected String serverName = null;
	/**
	 * Stays -1 until a constructor sets it; getPort reads Socket's port while it is -1.
	 */
	protected int port = -1;

	private Record record; // segments data into records
	private Handshake handshake;
	private RecordInputStream recordIS;
	private RecordOutputStream recordOS;
	private SSLParams params;
	private SSLCrypto sslCrypto;

	// Once this socket has received a close_notify, awaitClose() returns
	// immediately.
	private boolean closeNotifyReceived = false;
	
	// SSL v2 backward compatibility
	private static boolean ssl2Supported = false;
	/**
	 * ssl2Supported is meaningful only once this flag is true.
	 */
	private static boolean checkedForSSL2Plugin = false;
	private SessionParams sessionParams; // session info is here!
	/**
	 * Non-null once a handshake has switched to SSL2; most public methods then delegate to it.
	 */
	private SSLSocket sslSocketV2;

	private final Object lockRecordIS = new Object(); // for RecordIS uniqueness
	private final Object lockRecordOS = new Object(); // for RecordOS uniqueness

	/**
	 * These track only calls to connect and bind on this class, not connections made by the
	 * constructors.
	 */
	private boolean connected = false;
	private boolean bound     = false;

	/**
	 * Default constructor--do not call.
	 * Accessible only to subclasses.
	 */

	protected SSLSocket() throws IOException
	{
		super();
		sslCrypto = SSLCrypto.getInstance();
	}

	/**
	 * Creates a socket without performing any initialization.
	 * WARNING: this functionality circumvents the safety logic of <CODE>SSLSocket</CODE>
	 * and is only available for subclasses that need to carefully handle the
	 * initialization of <CODE>SSLSocket</CODE>.  A great degree of care must be
	 * taken with socket management when using this constructor.
	 */
	protected SSLSocket(boolean clientMode)
	throws IOException
	{
		// Leaves every field at its default, including sslCrypto.
		super();
	}


	/**
	 * Constructor for, uh, a client.
	 * @param host The host to connect to.
	 * @param port The port to connect over.
	 */
	public SSLSocket(String host, int port) throws UnknownHostException, IOException
	{
		this(host, port, new SSLParams());
	}

	/**
	 * Constructor for, uh, a client.
	 * @param host The host to connect to.
	 * @param port The port to connect over.
	 * @param params The Params to instantiate the socket with
	 */
	public SSLSocket(String host, int port, SSLParams params) throws UnknownHostException, IOException
	{
		this(host, port, params, true);
	}

	/**
	 * Constructor for, uh, a client.
	 * @param host The host to connect to.
	 * @param port The port to connect over.
	 * @param params The Params to instantiate the socket with
	 * @param shouldCompleteHandshake Your request for graceful handshake
	 * completion.
	 */
	public SSLSocket(String host, int port, SSLParams params, boolean shouldCompleteHandshake)
	throws UnknownHostException, IOException
	{
		super(host, port);
		try
		{
			this.params = params;
			sslCrypto = SSLCrypto.getInstance();

			// The record is built on super's streams because the overridden getInputStream and
			// getOutputStream dereference handshake, which is still null at this point.
			record = new Record(params.getProtocolVersion(), new SessionState(true, sslCrypto,
				params.getDebug(), params.getDebugOutputStream()), new ConnectionState(), super.getInputStream(),
				super.getOutputStream());

			this.serverName = host;
			this.port = port;
			if (record.getSessionState().getDebug())
				record.getSessionState().debugln("Connected to " + host + ":" + port);
			// With the handshake deferred, getInputStream and getOutputStream return the raw
			// socket streams until a handshake is performed.
			rawClient = !shouldCompleteHandshake;
			handshake = new Handshake(record, params, serverName, port, true, sslCrypto, this);
			if (shouldCompleteHandshake) handshake.startHandshake();

			// sslSocketV2 is set only by clientSwap or serverSwap during the handshake. When that
			// happened, session params come from the SSL2 socket through getSessionParams instead.
			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			// Runs only after sessionParams has been taken from the record.
			handshake.erase();

		}
		catch (IOException e)
		{
			// record is still null if the failure came before it was built.
			if (record != null && record.getSessionState().getDebug())
				record.getSessionState().debugln("SSLSocket initialization to " + serverName + ":" + port + " failed.");
			// Closes only the plain socket, because close() would try to send close_notify through
			// a record that may not be set up. The original IOException is rethrown unchanged.
			super.close();
			throw e;
		}
	}

	/**
	 * Constructor for, uh, a client.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 */
	public SSLSocket(InetAddress address, int port) throws IOException
	{
		this(address, port, new SSLParams());
	}

	/**
	 * Constructor for, uh, a client.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 * @param params The Params to instantiate the socket with
	 */
	public SSLSocket(InetAddress address, int port, SSLParams params) throws IOException
	{
		this(address, port, params, true);
	}

	/**
	 * Constructor for, uh, a client.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 * @param params The Params to instantiate the socket with
	 * @param shouldCompleteHandshake Your request for graceful handshake
	 * completion.
	 */
	public SSLSocket(InetAddress address, int port, SSLParams params, boolean shouldCompleteHandshake)
	throws IOException
	{
		super(address, port);
		try
		{
			this.params = params;
			sslCrypto = SSLCrypto.getInstance();

			record = new Record(params.getProtocolVersion(), new SessionState(true, sslCrypto,
				params.getDebug(), params.getDebugOutputStream()), new ConnectionState(), super.getInputStream(),
				super.getOutputStream());

			// serverName holds the textual IP address here, not a host name, and that string is
			// what Handshake receives.
			serverName = address.getHostAddress();
			this.port = port;
			if (record.getSessionState().getDebug())
				record.getSessionState().debugln("Connected to " + address + ":" + port);
			rawClient = !shouldCompleteHandshake;
			handshake = new Handshake(record, params, serverName, port, true, sslCrypto, this);
			if (shouldCompleteHandshake) handshake.startHandshake();

			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			handshake.erase();
		}
		catch (IOException e)
		{
			if (record != null && record.getSessionState().getDebug())
				record.getSessionState().debugln("SSLSocket initialization to " + serverName + ":" + port + " failed.");
			super.close();
			throw e;
		}
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number on the named host.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param host the server host name
	 * @param port the server port
	 * @param localAddr the local address
	 * @param localPort the local port
	 */
	public SSLSocket(String host, int port, InetAddress localAddr, int localPort)
	throws UnknownHostException, IOException
	{
		this(host, port, localAddr, localPort, new SSLParams());
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number on the named host.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param host the server host name
	 * @param port the server port
	 * @param localAddr the local address
	 * @param localPort the local port
	 * @param params The SSLParams to instantiate the socket with
	 */
	public SSLSocket(String host, int port, InetAddress localAddr, int localPort, SSLParams params)
	throws UnknownHostException, IOException
	{
		this(host, port, localAddr, localPort, params, true);
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number on the named host.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param host the server host name
	 * @param port the server port
	 * @param localAddr the local address
	 * @param localPort the local port
	 * @param params The SSLParams to instantiate the socket with
	 * @param shouldCompleteHandshake true iff should do graceful handshake
	 */
	public SSLSocket(String host, int port, InetAddress localAddr, int localPort, SSLParams params,
		boolean shouldCompleteHandshake) throws UnknownHostException, IOException
	{
		super(host, port, localAddr, localPort);
		try
		{
			this.params = params;
			sslCrypto = SSLCrypto.getInstance();

			record = new Record(params.getProtocolVersion(), new SessionState(true, sslCrypto,
				params.getDebug(), params.getDebugOutputStream()), new ConnectionState(), super.getInputStream(),
				super.getOutputStream());

			this.serverName = host;
			this.port = port;
			if (record.getSessionState().getDebug())
				record.getSessionState().debugln("Connected to " + host + ":" + port);
			rawClient = !shouldCompleteHandshake;
			handshake = new Handshake(record, params, this.serverName, port, true, sslCrypto, this);
			if (shouldCompleteHandshake) handshake.startHandshake();

			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			handshake.erase();
		}
		catch (IOException e)
		{
			if (record != null && record.getSessionState().getDebug())
				record.getSessionState().debugln("SSLSocket initialization to " + serverName + ":" + port + " failed.");
			super.close();
			throw e;
		}
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number to the specified InetAddress.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 * @param localAddr the local address
	 * @param localPort the local port
	 */
	public SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort)
	throws IOException
	{
		this(address, port, localAddr, localPort, new SSLParams());
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number to the specified InetAddress.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 * @param localAddr the local address
	 * @param localPort the local port
	 * @param params The SSLParams to instantiate the socket with
	 */
	public SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
		SSLParams params) throws IOException
	{
		this(address, port, localAddr, localPort, params, true);
	}

	/**
	 * Creates a stream socket and connects it to the specified port
	 * number to the specified InetAddress.  If the specified local address
	 * is not <B>null</B>, it is bound to.
	 * @param address The address to connect to.
	 * @param port The port to connect over.
	 * @param localAddr the local address
	 * @param localPort the local port
	 * @param params The SSLParams to instantiate the socket with
	 * @param shouldCompleteHandshake true iff should do graceful handshake
	 */
	public SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
		SSLParams params, boolean shouldCompleteHandshake) throws IOException
	{
		super(address, port, localAddr, localPort);
		try
		{
			this.params = params;
			sslCrypto = SSLCrypto.getInstance();

			record = new Record(params.getProtocolVersion(), new SessionState(true, sslCrypto,
				params.getDebug(), params.getDebugOutputStream()), new ConnectionState(), super.getInputStream(),
				super.getOutputStream());

			this.serverName = address.getHostAddress();
			this.port = port;
			if (record.getSessionState().getDebug())
				record.getSessionState().debugln("Connected to " + address + ":" + port);
			rawClient = !shouldCompleteHandshake;
			handshake = new Handshake(record, params, this.serverName, port, true, sslCrypto, this);
			if (shouldCompleteHandshake) handshake.startHandshake();

			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			handshake.erase();
		}
		catch (IOException e)
		{
			if (record != null && record.getSessionState().getDebug())
				record.getSessionState().debugln("SSLSocket initialization to " + serverName + ":" + port + " failed.");
			super.close();
			throw e;
		}
	}

	// Creates a new (server) SSLSocket handshake.
	public SSLSocket(SSLParams p) throws IOException
	{
		this.params = p;
		sslCrypto = SSLCrypto.getInstance();
		record = new Record(p.getProtocolVersion(), new SessionState(false, sslCrypto, p.getDebug(),
			p.getDebugOutputStream()), new ConnectionState());
		handshake = new Handshake(record, p, false, sslCrypto, this);
		// Server sockets start raw, so before a handshake getInputStream returns the plain stream.
		rawClient = true;
	}

	/**
	 * Reads and writes the given streams; this object's own socket is never connected.
	 * SessionState starts in server mode unless setClientMode changes it.
	 */
	SSLSocket(SSLParams p, InputStream in, OutputStream out, String serv, int port)
	throws IOException
	{
		this.params = p;
		this.serverName = serv;
		this.port = port;
		sslCrypto = SSLCrypto.getInstance();
		record = new Record(p.getProtocolVersion(), new SessionState(false, sslCrypto, p.getDebug(),
			p.getDebugOutputStream()), new ConnectionState(), in, out);
		handshake = new Handshake(record, p, serv, port, false, sslCrypto, this);
		rawClient = true;
	}

	void initialize() throws IOException
	{
		// super's streams are needed because the overridden getters return record streams or null.
		record.setIS(super.getInputStream());
		record.setOS(super.getOutputStream());
	}

	/**
	 * Sets the client mode for this socket.  The client mode indicates whether
	 * or not the socket should perform handshake and handshake responses as a client
	 * (<CODE>true</CODE>) or as a server (<CODE>false</CODE>).
	 * May only be invoked before a handshake has started.
	 */
	void setClientMode(boolean mode)
	{
		// Both the handshake params and the session state carry the role and must agree, so the
		// role is fixed before any handshake starts.
		if (handshakePerformed() || handshakeInProgress())
			throw new IllegalStateException("setClientMode may only be invoked on uninitialized sockets");

		handshake.getHandshakeParams().setClient(mode);
		record.getSessionState().setClient(mode);
	}

	/**
	 * Retrieves this socket's client mode.
	 */
	boolean getClientMode()
	{
		return record.getSessionState().isClient();
	}

	/**
	 * Performs a <CODE>SSLSocket</CODE> handshake if the socket is a client
	 * socket.  This method cannot be called after a handshake has been
	 * performed or while one is in progress.  If the handshake fails,
	 * this method will close the socket.
	 */
	public void performClientHandshake() throws IOException
	{
		if (handshakePerformed() || handshakeInProgress())
			throw new IllegalStateException("performAcceptHandshake() may only be invoked on uninitialized sockets");
		try
		{
			handshake.startHandshake();
			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			handshake.erase();
		}
		catch (IOException io)
		{
			// close() runs the full close path, erasing secrets, before the exception is rethrown.
			close();
			throw io;
		}
	}

	/**
	 * Indicates whether or not a handshake has been performed.
	 */
	public boolean handshakePerformed()
	{
		return handshake.isPerformed();
	}

	/**
	 * Indicates whether or not a handshake is in progress.
	 */
	public boolean handshakeInProgress()
	{
		return handshake.isInProgress();
	}

	/**
	 * Performs a <CODE>SSLSocket</CODE> handshake in which the socket
	 * acts as a server.  This method cannot be called after a handshake
	 * has been performed.  If the handshake fails, this method will close
	 * the socket.
	 */
	public void performAcceptHandshake() throws IOException
	{
		if (handshakePerformed())
			throw new IllegalStateException("performAcceptHandshake() may only be invoked on uninitialized sockets");

		try
		{
			handshake.startHandshake();
			if (sslSocketV2 == null)
			{
				sessionParams = record.getSessionParams();
			}
			handshake.erase();
		}
		catch (IOException io)
		{
			close();
			throw io;
		}
	}	
	/**
	 * Abort the socket connection without sending an alert.
	 */

	public void abort() throws IOException
	{
		if (sslSocketV2 != null)
		{
			sslSocketV2.abort();
			return;
		}
		if (record.getSessionState().getDebug())
			record.getSessionState().debugln("Aborting socket");
		// Secrets are erased and the socket is closed without sending close_notify. ABORTED then
		// makes a later close() a plain close.
		erase();
		internalClose();
		if (record == null) return;
		record.setStatus(Record.ABORTED);
	}

	/**
	 * Wait for a clean close from the other side.
	 * If EOF is encountered instead of close_notify, an EOFException is
	 * thrown unless unexpected EOF is ignored by the params.
	 */
	public void awaitClose() throws IOException
	{
		if (sslSocketV2 != null)
		{
			sslSocketV2.awaitClose();
			return;
		}

		if (record == null) return;
		if (closeNotifyReceived) return;

		// Only CLOSED ends the loop. Application data and alerts other than close_notify are
		// read and dropped.
		while (record.getStatus() != Record.CLOSED)
		{
			try
			{
				Message m = record.receive();
				if (m.getType() == Message.ALERT)
				{
					// Make sure we have a close notify.
					Alert a = (Alert)m;
					if (a.getError().getValue() == Alert.Error.CLOSE_NOTIFY.getValue())
					{
						record.setStatus(Record.CLOSED);
						if (record.getSessionState().getDebug())
							record.getSessionState().debugln("Close notify received: " + a);
						setCloseNotifyReceived();
					}
				}
			}
			catch (NoMoreDataException e)
			{
				if (record.getSessionState().getDebug())
					record.getSessionState().debugln("Problems waiting for the close notify: " + e.getMessage());
				// Unless the params ignore unexpected EOF, end of stream before close_notify
				// becomes an EOFException. Otherwise CLOSED is set and the loop ends without
				// marking closeNotifyReceived.
				if (!params.getIgnoreUnexpectedEOF())
					throw new java.io.EOFException("End of stream encountered without "
						+ "receiving expected close notify message from peer");
				else
				{
					record.setStatus(Record.CLOSED);
					if (record.getSessionState().getDebug())
						record.getSessionState().debugln("End of stream reached instead of close notify");
				}
			}
			catch (SocketException e)
			{
				// A SocketException is handled exactly like end of stream.
				if (record.getSessionState().getDebug())
					record.getSessionState().debugln("Problems waiting for the close notify: " + e.getMessage());
				if (!params.getIgnoreUnexpectedEOF())
					throw new java.io.EOFException("End of stream encountered without "
						+ "receiving expected close notify message from peer");
				else
				{
					record.setStatus(Record.CLOSED);
					if (record.getSessionState().getDebug())
						record.getSessionState().debugln("SocketException thrown instead of close notify");
				}
			}
		} // while status != closed
	} // awaitClose
	/**
	 * No longer need the data, so prune the socket.
	 * Make sure all data is sent, then close.
	 * Does not wait for close notify by default
	 */
	public void close() throws IOException
	{
		// By default, do not wait for close notify.
		close(false);
	}
	/**
	 * No longer need the data, so prune the socket.
	 * Make sure all data is sent, then close.
	 * Will not wait for close_notify if await is false
	 */
	public void close(boolean await) throws IOException
	{
		if (sslSocketV2 != null)
		{
			sslSocketV2.close();
			super.close();
			return;
		}
		// ABORTED comes from abort or an earlier close; CLOSED comes from a received
		// close_notify or a tolerated EOF. In either case no alert is sent and only the plain
		// socket is closed.
		if (record == null || record.getStatus() == Record.ABORTED ||
			record.getStatus() == Record.CLOSED)
		{
			super.close();
			return;
		}

		if (record.getSessionState().getDebug())
			record.getSessionState().debugln("Closing "
				+ (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1) ? "TLS1"
					: "SSL") + " socket");

		try
		{
			sendCloseNotify();
			// An EOFException from awaitClose is rethrown only when the params do not ignore
			// unexpected EOF.
			if (await) try { awaitClose(); } catch (java.io.EOFException ee)
			{ if (!params.getIgnoreUnexpectedEOF()) throw ee; }
		}
		finally
		{
			// Runs even if sending close_notify or awaiting fails, so secrets are erased and the
			// socket is closed on every path. ABORTED then makes a repeated close a plain close.
			erase();
			internalClose();
			if (record != null) record.setStatus(Record.ABORTED);
		}
	}

	void disableInputStream()
	{
		recordIS.disable();
	}

	void disableOutputStream()
	{
		if (recordOS != null) recordOS.disable();
	}

	void erase()
	{
		// sessionParams is nulled after erasing, so a repeated call does nothing and
		// getSessionParams returns null.
		if (sessionParams != null)
		{
			sessionParams.erase();
			sessionParams = null;
		}
	}

	void eraseRecordSecrets()
	{
		// Erase record protocol level info.
		if (record != null && record.getSessionState() != null)
			record.getSessionState().erase();
		if (record != null && record.getConnectionState() != null)
			record.getConnectionState().erase();
	}

	void internalClose() throws IOException
	{
		// Record secrets are erased before the record streams and the plain socket are closed.
		eraseRecordSecrets();
		if (recordIS != null) recordIS.socketClose();
		if (recordOS != null) recordOS.socketClose();
		super.close();
	}

	// Send a close notify message.
	protected void sendCloseNotify() throws IOException
	{
		// No close_notify is sent when no RecordOutputStream was ever handed out.
		if (recordOS == null || record == null) return;
		// The flag is set before sending, so close_notify is attempted at most once even if send
		// throws.
		if (!record.isCloseSent())
		{
			record.setCloseSent(true);
			record.send(new Alert(Alert.Level.WARNING, Alert.Error.CLOSE_NOTIFY));
			if (record.getSessionState().getDebug()) record.getSessionState().debugln("Close notify sent");
		}
	}

	void setCloseNotifyReceived()
	{
		closeNotifyReceived = true;
	}

	/**
	 * get the InputStream for this socket
	 * Notably, once the handshake has been performed, this stream is NOT
	 * the same as that provided by Socket.
	 * Returns null while a handshake is in progress.
	 */
	public InputStream getInputStream() throws IOException
	{

		// If there's a handshake progress, return nothing.
		if (handshake.isInProgress()) return null;

		// If there's a handshake done, return the appropriate stream and return.
		if (handshake.isPerformed())
		{
			if (sslSocketV2 != null)
			{
				return sslSocketV2.getInputStream();
			}
			else if (record != null && record.getStatus() == Record.OPENED)
			{
				// Created lazily under the lock, so concurrent callers all get the same
				// RecordInputStream.
				synchronized (lockRecordIS)
				{
					if (recordIS == null) recordIS = new RecordInputStream(this);
				}
				return recordIS;
			}
			else
			{
				throw new IOException("Streams of closed socket are not available");
			}
		}

		// If it's a raw client, then return the raw input stream.
		if (rawClient)
		{
			// Reached only before any handshake. An IOException from getRawInputStream becomes a
			// null return.
			try { return getRawInputStream(); } catch (IOException e) { return null; }
		}

		// Otherwise return the V2 IS or the RecordInputStream.
		if (sslSocketV2 != null)
		{
			return sslSocketV2.getInputStream();
		}

		synchronized (lockRecordIS)
		{
			if (recordIS == null) recordIS = new RecordInputStream(this);
		}
		return recordIS;
	}

	/**
	 * get the OutputStream for this socket
	 * Notably, once the handshake has been performed, this stream is NOT
	 * the same as that provided by Socket.
	 * Returns null while a handshake is in progress.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		// If there's a handshake progress, return nothing.
		if (handshake.isInProgress()) return null;

		// If it's a raw client and the handshake hasn't been performed, then return
		// the raw output stream.
		if (rawClient && !handshake.isPerformed())
		{
			try { return getRawOutputStream(); } catch (IOException e) { return null; }
		}

		// If we're using SSLv2
		if (sslSocketV2 != null)
		{
			return sslSocketV2.getOutputStream();
		}

		// Otherwise return the RecordOutputStream if the socket is open.
		if (record != null && record.getStatus() == Record.OPENED)
		{
			// Created lazily under the lock, so concurrent callers all get the same
			// RecordOutputStream.
			synchronized (lockRecordOS)
			{
				if (recordOS == null) recordOS = new RecordOutputStream(this);
			}
			return recordOS;
		}
		else
		{
			throw new IOException("Streams of closed socket are not available");
		}
	}
	/**
	 * Get a raw input stream (to avoid doing the handshake, useful
	 * for implementing the HTTPS protocol)
	 */
	public InputStream getRawInputStream() throws IOException
	{
		if (handshake.isInProgress() || handshake.isPerformed())
			throw new SSLException("getRawInputStream() cannot be "
				+ "invoked after the handshake has started");

		return record.getIS(); 
	}

	/**
	 * Get a raw output stream (to avoid doing the handshake, useful
	 * for HTTPS protocol)
	 */
	public OutputStream getRawOutputStream() throws IOException
	{
		if (handshake.isInProgress() || handshake.isPerformed())
			throw new SSLException("getRawOutputStream() cannot be "
				+ "invoked after the handshake has started");

		return record.getOS();
	}

	/**
	 * Get the server certificate.<p>
	 * Returns null while a handshake is in progress, otherwise
	 * the server SSLCertificate associated with this socket.
	 */
	public SSLCertificate getServerCert()
	{
		if (handshakeInProgress()) return null;

		if (handshakePerformed())
		{
			if (sslSocketV2 != null)
				return sslSocketV2.getServerCert();

			// On a client the server certificate is the peer's; on a server it is this side's own.
			return (record.getSessionState().isClient() ? record.getSessionState().getPeerCert() :
				record.getSessionState().getCert());
		}

		// Before any handshake, the certificate configured in the params is returned.
		if (handshake == null || handshake.getHandshakeParams() == null) return null;
		return handshake.getHandshakeParams().getSSLParams().getServerCert();
	}

	/**
	 * Get the client certificate.  May be null.<p>
	 * Returns null while a handshake is in progress, otherwise
	 * the client SSLCertificate associated with this socket.
	 */

	public SSLCertificate getClientCert()
	{
		if (handshakeInProgress()) return null;

		if (handshakePerformed())
		{
			if (sslSocketV2 != null)
				return sslSocketV2.getClientCert();

			// On a client the client certificate is this side's own; on a server it is the peer's.
			return (record.getSessionState().isClient() ? record.getSessionState().getCert() :
				record.getSessionState().getPeerCert());
		}

		if (handshake == null || handshake.getHandshakeParams() == null) return null;
		if (handshake.getHandshakeParams().getSSLParams().getClientCerts() == null) return null;
		// Returns the first configured client certificate, so the list must hold at least one
		// element.
		return (SSLCertificate)handshake.getHandshakeParams().getSSLParams().getClientCerts().elementAt(0);
	}

	/**
	 * Get the SessionParams associated with the current instance of the
	 * SSL stream.  Returns null if invoked before the handshake is performed.
	 */
	public SessionParams getSessionParams()
	{
		if (handshakeInProgress() || !handshakePerformed()) return null;

		if (sslSocketV2 != null)
			return sslSocketV2.getSessionParams();

		// A clone is returned, so callers cannot alter or erase the copy this socket erases on
		// close.
		return sessionParams != null ? (SessionParams)sessionParams.clone() : null;
	}

	/**
	 * Get the SSLParams associated with the current reference to the SSL stream.
	 */
	public SSLParams getParams()
	{
		// A clone is returned, so changes by the caller do not reach this socket.
		return params != null ? (SSLParams)params.clone() : null;
	}

	/**
	 * Assign the params to the current socket.
	 * Cannot be performed after the handshake occurs.
	 * <B>Do not</B> use this method to try and use different parameters.
	 * Use renegotiate
	 */
	public void setParams(SSLParams p)
	{

		if (handshakePerformed() || handshakeInProgress())
		{
			throw new IllegalStateException("setParams may only be invoked on uninitialized sockets");
		}
		else
		{
			params = p;
			try
			{
				// Keep 'em in synch.
				record.setProtocolVersionOut(p.getProtocolVersion());
				record.getSessionState().setDebug(p.getDebug());
				record.getSessionState().setDebugOutputStream(p.getDebugOutputStream());
				handshake.getHandshakeParams().setParams(p);
			}
			catch (IOException e)
			{
				// The IOException is wrapped because this method declares no checked exceptions.
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/**
	 * Renegotiate the SSL parameters of the socket given.
	 * Clears out the session ID so a new session is negotiated.
	 */
	public void renegotiate(SSLParams p) throws IOException
	{

		if (sslSocketV2 != null)
		{
			sslSocketV2.renegotiate(p);
			return;
		}

		params = p;

		//Renegotiation forces a new session state, sessionID is null.
		record.getSessionState().setSessionID(null);

		record.getSessionState().setDebug(p.getDebug());
		record.getSessionState().setDebugOutputStream(p.getDebugOutputStream());

		if (record.getSessionState().getDebug()) record.getSessionState().debugln("Renegotiation beginning");

		// A new Handshake replaces the old one and keeps the client or server role from the
		// session state.
		handshake = new Handshake(record, p, serverName, port, record.getSessionState().isClient(), sslCrypto, this);
		handshake.startRenegotiation(false, recordIS);
		// Captured after renegotiation and before the handshake is erased, replacing the earlier
		// session params.
		sessionParams = record.getSessionParams();
		handshake.erase();
	}

	/**
	 * Renegotiate the same parameters.
	 */
	public void renegotiate() throws IOException
	{
		if (sslSocketV2 != null)
		{
			sslSocketV2.renegotiate();
			return;
		}

		if (record.getSessionState().getDebug()) record.getSessionState().debugln("Renegotiation beginning");

		// force the new Session State to be initialized.
		record.getSessionState().setSessionParams(
			record.getSessionState().getSessionParams(record.getProtocolVersionOut()));

		handshake = new Handshake(record, params, serverName, port, record.getSessionState().isClient(), sslCrypto, this);
		handshake.startRenegotiation(false, recordIS);
		sessionParams = record.getSessionParams();
		handshake.erase();
	}

	/**
	 * Special for server-caused renegotiation.
	 */
	void renegotiateServer(Message clientHello) throws IOException
	{
		if (record.getSessionState().getDebug()) record.getSessionState().debugln("Renegotiation beginning");

		//Renegotiation forces a new session state, sessionID is null.
		record.getSessionState().setSessionID(null);

		handshake = new Handshake(record, params, serverName, port, record.getSessionState().isClient(), sslCrypto, this);
		// The ClientHello already read from the peer is handed over. This is the only path that
		// passes true to startRenegotiation.
		handshake.setClientHello(clientHello);
		handshake.startRenegotiation(true, recordIS);
		sessionParams = record.getSessionParams();
		handshake.erase();
	}

	public String getServerName() { return serverName; }

	/**
	 * Returns the port given to the constructor, or Socket's remote port for an accepted socket.
	 * The stream-based constructor's socket is never connected, so Socket would report 0.
	 */
	public int getPort() { return port != -1 ? port : super.getPort(); }

	Record getRecord() { return record; }

	/**
	 * Determines whether or not the socket supports SSL 2.0.
	 * This implementation is based on detecting the presence
	 * of the SSL 2.0 plugin.
	 */
	public static boolean supportsSSL2()
	{
		if (checkedForSSL2Plugin) return ssl2Supported;
		return checkForSSL2Plugin();
	}

	/**
	 * Synchronized re-check so the class lookup runs at most once. supportsSSL2 reads the flags
	 * without the lock only to skip it.
	 */
	private static synchronized boolean checkForSSL2Plugin()
	{
		if (checkedForSSL2Plugin) return ssl2Supported;

		Class v2Class = null;
		try
		{
			// The loaded class is cached in sslSocketV2Class. loadClass turns a missing class into
			// NoClassDefFoundError, which the Throwable catch also covers.
			v2Class = sslSocketV2Class == null ?
				(sslSocketV2Class = loadClass("com.ixvetro.SSL.SSL2.SSLSocketV2")) : sslSocketV2Class;
			v2Class.getName();
		}
		// All exceptions must have the same behavior -- no specialized CNF versus LinkageError
		catch (Throwable e)
		{
			ssl2Supported = false;
			checkedForSSL2Plugin = true;
			return false;
		}
		ssl2Supported = true;
		checkedForSSL2Plugin = true;
		return true;
	}

	protected void finalize() throws Throwable
	{
		// Runs the full close path if the application never closed the socket.
		try { close(); } finally { super.finalize(); }
	}

	public void connect(SocketAddress endpoint) throws IOException
	{
		// The flag tracks only calls through this method; constructors that connect leave it
		// false. Socket.connect then rejects a second connect itself.
		if (!connected)
		{
			super.connect(endpoint);
			connected = true;
		}
		else
		{
			throw new IOException("Socket already connected");
		}
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException
	{
		if (!connected)
		{
			super.connect(endpoint, timeout);
			connected = true;
		}
		else
		{
			throw new IOException("Socket already connected");
		}
	}

	public void bind(SocketAddress bindpoint) throws IOException
	{
		if (!bound)
		{
			super.bind(bindpoint);
			bound = true;
		}
		else
		{
			throw new IOException("Socket already bound");
		}
	}

	public boolean isBound()
	{
		return super.isBound();
	}

	public boolean isConnected()
	{
		return super.isConnected();
	}

	public boolean isClosed()
	{
		// Any status other than OPENED counts as closed. A socket that has only received close_notify
		// therefore reports closed while its plain socket may still be open. The shutdown checks
		// below behave the same way.
		if (record != null)
			return record.getStatus() != Record.OPENED;
		else
			return super.isClosed();
	}

	public boolean isInputShutdown()
	{
		if (record != null)
			return record.getStatus() != Record.OPENED;
		else
			return super.isInputShutdown();
	}

	public boolean isOutputShutdown()
	{
		if (record != null)
			return record.getStatus() != Record.OPENED;
		else
			return super.isOutputShutdown();
	}

	public void shutdownInput() throws IOException
	{
		throw new IOException("Method not supported");
	}

	public void shutdownOutput() throws IOException
	{
		throw new IOException("Method not supported");
	}

	public boolean getReuseAddress() throws SocketException
	{
		return super.getReuseAddress();
	}

	public void setReuseAddress(boolean on) throws SocketException
	{
		throw new SocketException("Method not supported");
	}

	public int getTrafficClass() throws SocketException
	{
		return super.getTrafficClass();
	}

	public void setTrafficClass(int tc) throws SocketException
	{
		super.setTrafficClass(tc);
	}

	public boolean getKeepAlive() throws SocketException
	{
		return super.getKeepAlive();
	}

	public void setKeepAlive(boolean keepAlive) throws SocketException
	{
		super.setKeepAlive(keepAlive);
	}

	public boolean getOOBInline() throws SocketException
	{
		return super.getOOBInline();
	}

	public void setOOBInline(boolean oobinline) throws SocketException
	{
		super.setOOBInline(oobinline);
	}

	public SocketAddress getRemoteSocketAddress() throws IllegalStateException
	{
		throw new IllegalStateException("Method not supported");
	}

	public SocketAddress getLocalSocketAddress() throws IllegalStateException
	{
		throw new IllegalStateException("Method not supported");
	}

	public SocketChannel getChannel()
	{
		return null;
	}

	public void sendUrgentData(int data) throws IOException
	{
		// Written as one ordinary byte through getOutputStream and flushed, so after a handshake
		// it travels as record data, not as TCP urgent data.
		OutputStream os = getOutputStream();
		os.write(data);
		os.flush();
	}

	/**
	 * Implemented only by the SSL2 socket.
	 */
	protected void constructV2Socket(BufferedInputStreamFixJDK118 is, OutputStream os, SSLParams params,
		SSLCrypto sslCrypto, boolean client, String serverName, int port, SSLSocket socket)
		throws IOException
	{
		throw new IllegalStateException("This method may not be called on the SSLSocket class.");
	}

	protected void performV2ClientHandshake(ClientHelloV2 chv2, ServerHelloV2 shv2, SessionParams sp)
		throws IOException
	{
		throw new IllegalStateException("This method may not be called on the SSLSocket class.");
	}

	protected void performV2ServerHandshake(ClientHelloV2 chv2)
		throws IOException
	{
		throw new IllegalStateException("This method may not be called on the SSLSocket class.");
	}

	protected void clientSwap(ClientHelloV2 chv2, ServerHelloV2 shv2, SessionParams sp) throws IOException
	{
		SSLSocket v2Socket = null;

		// ssl2Supported becomes true only after checkForSSL2Plugin has found the class. If
		// supportsSSL2() has not run at least once beforehand, every SSL2 swap is refused here.
		if (!ssl2Supported)
			throw new IOException("Unable to accept SSL2 connections"
				+ "without the SSLava SSL2 plugin");

		try
		{
			// Instantiated through the subclass's no-argument constructor, then set up by
			// constructV2Socket.
			v2Socket = (SSLSocket) (Class.forName("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IOException("Unable to load SSL2 libraries: " + e.getMessage());
		}

		if (record.getSessionState().getDebug()) record.getSessionState().debugln("Constructing the SSL2 socket.");

		// The SSL2 socket takes this record's buffered input stream and output stream, so it
		// continues on the same connection.
		v2Socket.constructV2Socket(record.getBufferedInputStream(), record.getOS(), params, sslCrypto,
			true, serverName, getPort(), this);

		// Assigned before the SSL2 handshake runs. From here on getInputStream, close, renegotiate
		// and the certificate getters delegate to the SSL2 socket.
		sslSocketV2 = v2Socket;
		try
		{
			sslSocketV2.performV2ClientHandshake(chv2, shv2, sp);
		}
		catch (IOException ioe)
		{
			// abort rather than close, so a failed SSL2 handshake sends no close_notify before the
			// exception propagates.
			sslSocketV2.abort();
			throw ioe;
		}
	}

	protected void serverSwap(ClientHelloV2 chv2) throws IOException
	{
		SSLSocket v2Socket = null;

		if (!ssl2Supported)
			throw new IOException("Unable to accept SSL2 connections"
				+ "without the SSLava SSL2 plugin");

		try
		{
			v2Socket = (SSLSocket) (Class.forName("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IOException("Unable to load SSL2 libraries: " + e.getMessage());
		}

		if (record.getSessionState().getDebug()) record.getSessionState().debugln("Constructing the SSL2 socket.");

		v2Socket.constructV2Socket(record.getBufferedInputStream(), record.getOS(), params,
			sslCrypto, false, serverName, getPort(), this);

		sslSocketV2 = v2Socket;
		try
		{
			sslSocketV2.performV2ServerHandshake(chv2);
		}
		catch (IOException ioe)
		{
			sslSocketV2.abort();
			throw ioe;
		}
	}

	// Loads a class, turning a missing class into a NoClassDefFoundError
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnf)
		{
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
	static Class sslSocketV2Class; // cached reference to the SSL2 socket class

}
