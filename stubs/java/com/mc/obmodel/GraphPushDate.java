// Replacement for the data model's record of when a graph was last pushed to a customer environment.
package com.mc.obmodel;

public class GraphPushDate extends DataObject
{
	// DATA MEMBERS
	Graph m_graph;
	private CustomerEnvironment m_customerEnvironment;
	private java.sql.Date m_pushTime;

	// CTOR's
	GraphPushDate()
	{
	}

	// IMPLEMENTATION
	public Graph getGraph()
	{
		return m_graph;
	}

	public void setGraph(Graph graph)
	{
		changing();
		m_graph=graph;
	}

	public CustomerEnvironment getCustomerEnvironment()
	{
		return m_customerEnvironment;
	}

	public int getCustomerEnvironmentID()
	{
		return m_customerEnvironment!=null ? m_customerEnvironment.getID() : 0;
	}

	public void setCustomerEnvironment(CustomerEnvironment customerEnvironment)
	{
		changing();
		m_customerEnvironment=customerEnvironment;
	}

	public java.sql.Date getPushTime()
	{
		return m_pushTime;
	}

	public void setPushTime(java.sql.Date pushTime)
	{
		changing();
		m_pushTime=pushTime;
	}
}
