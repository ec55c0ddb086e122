package com.ixvetro.SSL;

/**
 * Sessions a client may resume, by server host and port.
 */
public interface ClientSessionCache
{
	SessionParams getSession(String host, int port);

	void addSession(String host, int port, SessionParams sp);

	void removeSession(String host, int port);
}
