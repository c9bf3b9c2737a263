// Replacement for the data model's link between a customer and one of its graphs.
package com.mc.obmodel;

public class CustomerGraph extends DataCollection
{
	// DATA MEMBERS
	private int m_customerID;
	Graph m_graph;

	// CTOR's
	CustomerGraph()
	{
	}

	/** Creates and registers a new customer graph, owned by the current customer. */
	public CustomerGraph(DataAccess dataAccess,boolean isNew)
	{
		dataAccess.register(this,dataAccess.getCustomer());
	}

	// IMPLEMENTATION
	public int getCustomerID()
	{
		return m_customerID;
	}

	public void setCustomerID(int customerID)
	{
		changing();
		m_customerID=customerID;
	}

	public Graph newGraph()
	{
		return create(new Graph());
	}

	/** The graph, or null when there is none or it was deleted. */
	public Graph getGraph()
	{
		return m_graph!=null && !m_graph.m_deleted ? m_graph : null;
	}

	public void setGraph(Graph graph)
	{
		changing();
		m_graph=graph;
	}

	public int getGraphID()
	{
		return m_graph!=null ? m_graph.getID() : 0;
	}
}
