// Stand-in for the server's push state answer.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** The state of a push: success flag, request id, percentage and a status text. */
public class GraphPushStatus extends NetMessage
{
	private final boolean m_isSuccessful;
	private final int m_requestId;
	private final int m_percent;
	private final String m_statusMessage;

	GraphPushStatus(boolean isSuccessful, int requestId, int percent, String statusMessage)
	{
		m_isSuccessful = isSuccessful;
		m_requestId = requestId;
		m_percent = percent;
		m_statusMessage = statusMessage;
	}

	/** The message as this type, or null for null or another type. */
	public static GraphPushStatus factory(NetMessage message)
	{
		return message instanceof GraphPushStatus ? (GraphPushStatus) message : null;
	}

	public boolean getIsSuccessful()
	{
		return m_isSuccessful;
	}

	public int getRequestId()
	{
		return m_requestId;
	}

	public int getPercent()
	{
		return m_percent;
	}

	public String getStatusMessage()
	{
		return m_statusMessage;
	}
}
