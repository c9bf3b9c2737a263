// Stand-in for the server's request to push a graph to a customer environment.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** Starts a push; the answer is a GraphPushStatus with the request id to poll. */
public class GraphPushRequest extends NetMessage
{
	private int m_graphID;
	private int m_customerEnvironmentID;

	public void setGraphID(int graphID)
	{
		m_graphID = graphID;
	}

	public void setCustomerEnvironmentID(int customerEnvironmentID)
	{
		m_customerEnvironmentID = customerEnvironmentID;
	}

	int getGraphID()
	{
		return m_graphID;
	}

	int getCustomerEnvironmentID()
	{
		return m_customerEnvironmentID;
	}
}
