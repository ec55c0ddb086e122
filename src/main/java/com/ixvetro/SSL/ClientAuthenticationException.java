package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;

/**
 * The server rejected the client's certificate, or the client had none to send.
 * Carries the names of the root CAs the server asked for.
 */
public class ClientAuthenticationException
extends SSLException
{
	private X500Name[] rootCAs;

	public ClientAuthenticationException(String msg)
	{
		super(msg);
	}

	public void setRootCAsNames(X500Name[] names)
	{
		rootCAs = names;
	}

	public X500Name[] getRootCAsNames()
	{
		return rootCAs;
	}
}
