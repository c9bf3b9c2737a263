// Stand-in for the server's request to cancel a running push.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Cancels a push; the answer is a GraphPushStatus (100 % and "Cancel" when it was stopped). */
public class CancelPushRequest extends NetMessage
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
