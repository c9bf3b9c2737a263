// Replacement for the data model's widget: a named, typed, XML-configured widget of the customer.
package com.mc.obmodel;

public class Widget extends DataObject
{
	// DATA MEMBERS
	private String m_name;
	private String m_widgetClassID;
	private String m_widgetTypeID;
	private int m_parentWidgetID;
	private String m_xml;

	// CTOR's
	Widget()
	{
	}

	// IMPLEMENTATION
	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		changing();
		m_name=name;
	}

	public String getWidgetClassID()
	{
		return m_widgetClassID;
	}

	public void setWidgetClassID(String widgetClassID)
	{
		changing();
		m_widgetClassID=widgetClassID;
	}

	public String getWidgetTypeID()
	{
		return m_widgetTypeID;
	}

	public void setWidgetTypeID(String widgetTypeID)
	{
		changing();
		m_widgetTypeID=widgetTypeID;
	}

	public void setParentWidgetID(int parentWidgetID)
	{
		changing();
		m_parentWidgetID=parentWidgetID;
	}

	public String getXml()
	{
		return m_xml;
	}

	public void setXml(String xml)
	{
		changing();
		m_xml=xml;
	}

	/** The type named by the widget type id. */
	public WidgetType getWidgetType()
	{
		return m_dataAccess.m_widgetTypes.get(m_widgetTypeID);
	}

	public Customer getCustomer()
	{
		return m_dataAccess.getCustomer();
	}

	/** The graphs made by this widget. */
	public Graph[] getGraphs()
	{
		return m_dataAccess.select(Graph.class,g -> g.getWidget()==this);
	}
}
