// Stand-in for the server link's message callback.
package com.mc.net.callback;

import com.mc.net.NetMessage;
import com.mc.net.NetSession;

/** Receives the messages a session or a phone delivers. */
public interface INetMessageEvent
{
	void netMessageCompleteEvent(NetSession netMessage, NetMessage newMessage);
}
