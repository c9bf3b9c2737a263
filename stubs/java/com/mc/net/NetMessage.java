// Stand-in for the server link's message base class.
package com.mc.net;

/** A message to or from the server. Requests are sent with {@link #sendSync(NetSession)}. */
public abstract class NetMessage
{
	/** Sends this request and waits for the answer; null when there is no session or no answer. */
	public NetMessage sendSync(NetSession session)
	{
		return session == null ? null : session.sendSync(this);
	}
}
