// Replacement for the data model's customer environment: a place graphs are pushed to.
package com.mc.obmodel;

public class CustomerEnvironment extends DataObject
{
	// DATA MEMBERS
	private String m_name;

	// CTOR's
	CustomerEnvironment()
	{
	}

	// IMPLEMENTATION
	public String getName()
	{
		return m_name;
	}
}
