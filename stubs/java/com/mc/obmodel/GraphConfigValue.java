// Replacement for the data model's value of one graph configuration key.
package com.mc.obmodel;

public class GraphConfigValue extends DataObject
{
	// DATA MEMBERS
	GraphConfig m_graphConfig;
	private String m_graphConfigKeyID;
	private Integer m_graphConfigValue;

	// CTOR's
	GraphConfigValue()
	{
	}

	// IMPLEMENTATION
	public void setGraphConfig(GraphConfig graphConfig)
	{
		changing();
		m_graphConfig=graphConfig;
	}

	public String getGraphConfigKeyID()
	{
		return m_graphConfigKeyID;
	}

	public void setGraphConfigKeyID(String graphConfigKeyID)
	{
		changing();
		m_graphConfigKeyID=graphConfigKeyID;
	}

	public Integer getGraphConfigValue()
	{
		return m_graphConfigValue;
	}

	public void setGraphConfigValue(Integer graphConfigValue)
	{
		changing();
		m_graphConfigValue=graphConfigValue;
	}
}
