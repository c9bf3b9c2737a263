// Replacement for the data model's auto-scout settings of a graph configuration.
package com.mc.obmodel;

public class GraphAutoscoutConfig extends DataObject
{
	// DATA MEMBERS
	GraphConfig m_graphConfig;
	private boolean m_isActive;
	private GraphKeyset m_backToRootGraphKeyset;
	private GraphKeyset m_backToPreviousGraphKeyset;

	// CTOR's
	GraphAutoscoutConfig()
	{
	}

	// IMPLEMENTATION
	public void setGraphConfig(GraphConfig graphConfig)
	{
		changing();
		m_graphConfig=graphConfig;
	}

	public boolean getIsActive()
	{
		return m_isActive;
	}

	public void setIsActive(boolean isActive)
	{
		changing();
		m_isActive=isActive;
	}

	public GraphKeyset getBackToRootGraphKeyset()
	{
		return m_backToRootGraphKeyset;
	}

	public void setBackToRootGraphKeyset(GraphKeyset backToRootGraphKeyset)
	{
		changing();
		m_backToRootGraphKeyset=backToRootGraphKeyset;
	}

	public GraphKeyset getBackToPreviousGraphKeyset()
	{
		return m_backToPreviousGraphKeyset;
	}

	public void setBackToPreviousGraphKeyset(GraphKeyset backToPreviousGraphKeyset)
	{
		changing();
		m_backToPreviousGraphKeyset=backToPreviousGraphKeyset;
	}

	public GraphAutoscoutCondition[] getGraphAutoscoutConditions()
	{
		return m_dataAccess.select(GraphAutoscoutCondition.class,c -> c.getGraphAutoscoutConfig()==this);
	}
}
