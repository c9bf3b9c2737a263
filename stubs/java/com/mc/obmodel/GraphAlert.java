// Replacement for the data model's alert about a node or link of a graph (written by the server, read and deleted here).
package com.mc.obmodel;

public class GraphAlert extends DataObject
{
	// DATA MEMBERS
	private Graph m_graph;
	private String m_dataObjectType;
	private int m_dataObjectID;
	private String m_reasonCode;
	private String m_extendedText;

	// CTOR's
	GraphAlert()
	{
	}

	// IMPLEMENTATION
	public Graph getGraph()
	{
		return m_graph;
	}

	public String getDataObjectType()
	{
		return m_dataObjectType;
	}

	public int getDataObjectID()
	{
		return m_dataObjectID;
	}

	public String getReasonCode()
	{
		return m_reasonCode;
	}

	public String getExtendedText()
	{
		return m_extendedText;
	}
}
