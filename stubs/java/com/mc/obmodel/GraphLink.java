// Replacement for the data model's graph link: a key press or touch leading from a source node to a destination node.
package com.mc.obmodel;

public class GraphLink extends DataObject
{
	// DATA MEMBERS
	private GraphNode m_sourceGraphNode;
	private GraphNode m_destinationGraphNode;
	private String m_keyVirtualID;
	private int m_graphTagTypeWID;
	private boolean m_isTutorialOnly;

	// CTOR's
	GraphLink()
	{
	}

	// IMPLEMENTATION
	public GraphNode getSourceGraphNode()
	{
		return m_sourceGraphNode;
	}

	public void setSourceGraphNode(GraphNode node)
	{
		changing();
		m_sourceGraphNode=node;
	}

	public int getSourceGraphNodeID()
	{
		return m_sourceGraphNode!=null ? m_sourceGraphNode.getID() : 0;
	}

	public GraphNode getDestinationGraphNode()
	{
		return m_destinationGraphNode;
	}

	public void setDestinationGraphNode(GraphNode node)
	{
		changing();
		m_destinationGraphNode=node;
	}

	public int getDestinationGraphNodeID()
	{
		return m_destinationGraphNode!=null ? m_destinationGraphNode.getID() : 0;
	}

	public String getKeyVirtualID()
	{
		return m_keyVirtualID;
	}

	public void setKeyVirtualID(String keyVirtualID)
	{
		changing();
		m_keyVirtualID=keyVirtualID;
	}

	public int getGraphTagTypeWID()
	{
		return m_graphTagTypeWID;
	}

	public void setGraphTagTypeWID(int graphTagTypeWID)
	{
		changing();
		m_graphTagTypeWID=graphTagTypeWID;
	}

	public boolean getIsTutorialOnly()
	{
		return m_isTutorialOnly;
	}

	public void setIsTutorialOnly(boolean isTutorialOnly)
	{
		changing();
		m_isTutorialOnly=isTutorialOnly;
	}

	/** The link media (media whose graph link is this link). */
	public GraphMedia[] getGraphMedias()
	{
		return m_dataAccess.select(GraphMedia.class,m -> m.m_graphLink==this);
	}

	@Override
	void collectDependents(java.util.List<DataObject> out)
	{
		out.addAll(java.util.Arrays.asList(m_dataAccess.select(GraphMedia.class,m -> m.m_graphLink==this)));
	}
}
