package com.ixvetro.SSL;

/**
 * A received record whose MAC did not verify.
 */
public class BadMACException
extends SSLException
{
	public BadMACException(String msg)
	{
		super(msg);
	}
}
