package com.ixvetro.SSL;

/**
 * Sessions a server may resume, by session ID.
 */
public interface ServerSessionCache
{
	SessionParams getSession(SessionID id);

	void addSession(SessionParams sp);

	void removeSession(SessionID id);
}
