// Replacement for the data model's graph configuration, shared by graphs: values, key sets, auto-scout settings, screen masks.
package com.mc.obmodel;

public class GraphConfig extends DataCollection
{
	// CTOR's
	GraphConfig()
	{
	}

	// IMPLEMENTATION
	/** The graphs using this configuration. */
	public Graph[] getGraphs()
	{
		return m_dataAccess.select(Graph.class,g -> g.getGraphConfig()==this);
	}

	public GraphConfigValue[] getGraphConfigValues()
	{
		return m_dataAccess.select(GraphConfigValue.class,v -> v.m_graphConfig==this);
	}

	public GraphScreenIgnore[] getGraphScreenIgnores()
	{
		return m_dataAccess.select(GraphScreenIgnore.class,i -> i.m_graphConfig==this);
	}

	public GraphAutoscoutConfig[] getGraphAutoscoutConfigs()
	{
		return m_dataAccess.select(GraphAutoscoutConfig.class,c -> c.m_graphConfig==this);
	}

	public GraphConfigValue newGraphConfigValue()
	{
		return create(new GraphConfigValue());
	}

	public GraphKeyset newGraphKeyset()
	{
		return create(new GraphKeyset());
	}

	public GraphAutoscoutConfig newGraphAutoscoutConfig()
	{
		return create(new GraphAutoscoutConfig());
	}

	public GraphAutoscoutCondition newGraphAutoscoutCondition()
	{
		return create(new GraphAutoscoutCondition());
	}

	public GraphScreenIgnore newGraphScreenIgnore()
	{
		return create(new GraphScreenIgnore());
	}

	public ImageHeader newImageHeader()
	{
		return create(new ImageHeader());
	}
}
