package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The underlying stream ended where a record was expected.
 */
public class NoMoreDataException
extends IOException
{
	public NoMoreDataException(String msg)
	{
		super(msg);
	}
}
