// Stand-in for the server's request for the state of a running push.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Polls a push; the answer is a GraphPushStatus. */
public class PushStatusRequest extends NetMessage
{
	private int m_requestId;

	public void setRequestId(int requestId)
	{
		m_requestId = requestId;
	}

	int getRequestId()
	{
		return m_requestId;
	}
}
