package com.ixvetro.SSL;

import java.util.Hashtable;

/**
 * A session cache in memory, usable by clients (keyed by host and port) and by servers
 * (keyed by session ID). It owns what is added and returns clones, so no master secret
 * array is shared with a socket.
 */
public class HashtableSessionCache
implements ClientSessionCache, ServerSessionCache
{
	private final Hashtable table = new Hashtable();

	public SessionParams getSession(String host, int port)
	{
		return get(host + ":" + port);
	}

	public void addSession(String host, int port, SessionParams sp)
	{
		put(host + ":" + port, sp);
	}

	public void removeSession(String host, int port)
	{
		put(host + ":" + port, null);
	}

	public SessionParams getSession(SessionID id)
	{
		return get(id);
	}

	public void addSession(SessionParams sp)
	{
		put(sp.getSessionID(), sp);
	}

	public void removeSession(SessionID id)
	{
		put(id, null);
	}

	private synchronized SessionParams get(Object key)
	{
		SessionParams sp = (SessionParams)table.get(key);
		return sp == null ? null : (SessionParams)sp.clone();
	}

	// Stores sp under key (removes the entry when sp is null); the replaced entry is erased.
	private synchronized void put(Object key, SessionParams sp)
	{
		SessionParams old = (SessionParams)(sp == null ? table.remove(key) : table.put(key, sp));
		if (old != null) old.erase();
	}
}
