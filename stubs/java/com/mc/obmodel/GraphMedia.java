// Replacement for the data model's media of a node or link: its animations and frames ("animation" or "frame").
package com.mc.obmodel;

public class GraphMedia extends DataObject
{
	// DATA MEMBERS
	private String m_graphMediaTypeID;
	private GraphNode m_graphNode;
	GraphLink m_graphLink;
	private int m_lcdIndex;

	// CTOR's
	GraphMedia()
	{
	}

	// IMPLEMENTATION
	public String getGraphMediaTypeID()
	{
		return m_graphMediaTypeID;
	}

	public void setGraphMediaTypeID(String graphMediaTypeID)
	{
		changing();
		m_graphMediaTypeID=graphMediaTypeID;
	}

	public GraphNode getGraphNode()
	{
		return m_graphNode;
	}

	public void setGraphNode(GraphNode graphNode)
	{
		changing();
		m_graphNode=graphNode;
	}

	public int getGraphNodeID()
	{
		return m_graphNode!=null ? m_graphNode.getID() : 0;
	}

	public void setGraphLink(GraphLink graphLink)
	{
		changing();
		m_graphLink=graphLink;
	}

	public void setGraphLinkID(int id)
	{
		setGraphLink((GraphLink)m_dataAccess.findObject(GraphLink.class,id));
	}

	public int getLcdIndex()
	{
		return m_lcdIndex;
	}

	public void setLcdIndex(int lcdIndex)
	{
		changing();
		m_lcdIndex=lcdIndex;
	}

	public GraphMediaAnimation[] getGraphMediaAnimations()
	{
		return m_dataAccess.select(GraphMediaAnimation.class,a -> a.m_graphMedia==this);
	}

	/** Frames set directly on this media. */
	public GraphMediaFrame[] getGraphMediaFrames()
	{
		return m_dataAccess.select(GraphMediaFrame.class,f -> f.m_graphMedia==this);
	}

	/** Its animations and frames go with it. */
	@Override
	void collectDependents(java.util.List<DataObject> out)
	{
		out.addAll(java.util.Arrays.asList(getGraphMediaAnimations()));
		out.addAll(java.util.Arrays.asList(getGraphMediaFrames()));
	}
}
