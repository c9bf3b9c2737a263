// Replacement for the data model's customer: owner of the graphs (through CustomerGraph), tags, widgets and environments.
package com.mc.obmodel;

public class Customer extends DataCollection
{
	// DATA MEMBERS
	String m_name;

	// CTOR's
	Customer()
	{
	}

	// IMPLEMENTATION
	/** The customer graphs of this customer that still have a graph. */
	public CustomerGraph[] getCustomerGraphs()
	{
		return m_dataAccess.select(CustomerGraph.class,cg -> cg.getCustomerID()==getID() && cg.getGraph()!=null);
	}

	public CustomerEnvironment[] getCustomerEnvironments()
	{
		return m_dataAccess.select(CustomerEnvironment.class,e -> e.m_parent==this);
	}

	public GraphTag[] allGraphTag()
	{
		return m_dataAccess.select(GraphTag.class,t -> t.m_parent==this);
	}

	public GraphTag newGraphTag()
	{
		return create(new GraphTag());
	}

	public Widget[] getWidgets()
	{
		return m_dataAccess.select(Widget.class,w -> w.m_parent==this);
	}

	public Widget newWidget()
	{
		return create(new Widget());
	}
}
