// Stand-in for the server link's session: requests are answered in-process by the stand-in server.
package com.mc.net;

import com.mc.common.Log;
import com.mc.netobjects.StandInServer;
import com.mc.obmodel.DataAccess;

/** The connection of one data access to the server. */
public class NetSession
{
	private final StandInServer m_server;

	public NetSession(DataAccess dataAccess)
	{
		m_server = new StandInServer(dataAccess);
	}

	/** Sends a request and returns the answer, or null when the server gives none or fails. */
	public NetMessage sendSync(NetMessage request)
	{
		try {
			return m_server.answer(request);
		} catch (RuntimeException e) {
			Log.error("The server failed to answer " + request.getClass().getSimpleName(), e);
			return null;
		}
	}
}
