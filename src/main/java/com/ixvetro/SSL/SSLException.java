package com.ixvetro.SSL;

import java.io.IOException;

/**
 * An error of the SSL/TLS protocol.
 */
public class SSLException
extends IOException
{
	private Alert.Error error;

	public SSLException(String msg)
	{
		super(msg);
	}

	/**
	 * Built from a fatal alert received from the peer.
	 */
	public SSLException(String msg, Alert.Error error)
	{
		super(msg);
		this.error = error;
	}

	/**
	 * The error of the received alert, null when the exception has another cause.
	 */
	public Alert.Error getError()
	{
		return error;
	}
}
