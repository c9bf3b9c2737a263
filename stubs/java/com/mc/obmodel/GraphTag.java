// Replacement for the data model's customer-wide node tag (group, sub-group, menu).
package com.mc.obmodel;

public class GraphTag extends DataObject
{
	// DATA MEMBERS
	private String m_tagID;
	private String m_displayName;
	private int m_graphTagTypeID;

	// CTOR's
	GraphTag()
	{
	}

	// IMPLEMENTATION
	public String getTagID()
	{
		return m_tagID;
	}

	public void setTagID(String tagID)
	{
		changing();
		m_tagID=tagID;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	public void setDisplayName(String displayName)
	{
		changing();
		m_displayName=displayName;
	}

	public int getGraphTagTypeID()
	{
		return m_graphTagTypeID;
	}

	public void setGraphTagTypeID(int graphTagTypeID)
	{
		changing();
		m_graphTagTypeID=graphTagTypeID;
	}
}
