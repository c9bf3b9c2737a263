// Replacement for the data model's widget type: a String id and the class implementing it.
package com.mc.obmodel;

public class WidgetType
{
	// DATA MEMBERS
	private final String m_id;
	private final String m_implementation;

	// CTOR's
	WidgetType(String id,String implementation)
	{
		m_id=id;
		m_implementation=implementation;
	}

	// IMPLEMENTATION
	public String getID()
	{
		return m_id;
	}

	/** The fully qualified name of the WidgetImplementation class. */
	public String getImplementation()
	{
		return m_implementation;
	}

	@Override
	public String toString()
	{
		return m_id;
	}
}
