// Replacement for the data model's common link: a graph-wide link ("from any node") to a destination node.
package com.mc.obmodel;

public class GraphCommonLink extends DataObject
{
	// DATA MEMBERS
	private Graph m_graph;
	private GraphNode m_destinationGraphNode;
	private String m_keyVirtualID;
	private int m_graphTagTypeWID;
	private String m_linkScope;

	// CTOR's
	GraphCommonLink()
	{
	}

	// IMPLEMENTATION
	public Graph getGraph()
	{
		return m_graph;
	}

	public void setGraph(Graph graph)
	{
		changing();
		m_graph=graph;
	}

	public GraphNode getDestinationGraphNode()
	{
		return m_destinationGraphNode;
	}

	public int getDestinationGraphNodeID()
	{
		return m_destinationGraphNode!=null ? m_destinationGraphNode.getID() : 0;
	}

	public void setDestinationGraphNode(GraphNode destinationGraphNode)
	{
		changing();
		m_destinationGraphNode=destinationGraphNode;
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

	public String getLinkScope()
	{
		return m_linkScope;
	}

	public void setLinkScope(String linkScope)
	{
		changing();
		m_linkScope=linkScope;
	}
}
