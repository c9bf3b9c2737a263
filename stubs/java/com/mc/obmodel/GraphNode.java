// Replacement for the data model's graph node: a screen of a graph, owner of its outgoing links and media.
package com.mc.obmodel;

import java.util.List;

public class GraphNode extends DataCollection
{
	// DATA MEMBERS
	private Graph m_graph;
	private int m_layoutX;
	private int m_layoutY;
	private boolean m_isEndpoint;
	private boolean m_isOverlay;
	private boolean m_isLaidOut;
	private GraphTag m_functionalGraphTag;
	private GraphTag m_groupGraphTag;
	private GraphTag m_subgroupGraphTag;
	private GraphTag m_menuGraphTag;

	// CTOR's
	GraphNode()
	{
	}

	// IMPLEMENTATION
	public Graph getGraph()
	{
		return m_graph;
	}

	/** Also makes the graph the owner of this node. */
	public void setGraph(Graph graph)
	{
		changing();
		m_graph=graph;
		if(graph!=null)
			m_parent=graph;
	}

	public int getGraphID()
	{
		return m_graph!=null ? m_graph.getID() : 0;
	}

	public void setGraphID(int id)
	{
		setGraph((Graph)m_dataAccess.findObject(Graph.class,id));
	}

	public int getLayoutX()
	{
		return m_layoutX;
	}

	public void setLayoutX(int layoutX)
	{
		changing();
		m_layoutX=layoutX;
	}

	public int getLayoutY()
	{
		return m_layoutY;
	}

	public void setLayoutY(int layoutY)
	{
		changing();
		m_layoutY=layoutY;
	}

	public boolean getIsEndpoint()
	{
		return m_isEndpoint;
	}

	public void setIsEndpoint(boolean isEndpoint)
	{
		changing();
		m_isEndpoint=isEndpoint;
	}

	public boolean getIsOverlay()
	{
		return m_isOverlay;
	}

	public void setIsOverlay(boolean isOverlay)
	{
		changing();
		m_isOverlay=isOverlay;
	}

	public void setIsLaidOut(boolean isLaidOut)
	{
		changing();
		m_isLaidOut=isLaidOut;
	}

	public GraphTag getFunctionalGraphTag()
	{
		return m_functionalGraphTag;
	}

	public void setFunctionalGraphTag(GraphTag tag)
	{
		changing();
		m_functionalGraphTag=tag;
	}

	public void setFunctionalGraphTagWID(int id)
	{
		setFunctionalGraphTag(tag(id));
	}

	public GraphTag getGroupGraphTag()
	{
		return m_groupGraphTag;
	}

	public void setGroupGraphTag(GraphTag tag)
	{
		changing();
		m_groupGraphTag=tag;
	}

	public int getGroupGraphTagWID()
	{
		return m_groupGraphTag!=null ? m_groupGraphTag.getID() : 0;
	}

	public void setGroupGraphTagWID(int id)
	{
		setGroupGraphTag(tag(id));
	}

	public GraphTag getSubgroupGraphTag()
	{
		return m_subgroupGraphTag;
	}

	public void setSubgroupGraphTag(GraphTag tag)
	{
		changing();
		m_subgroupGraphTag=tag;
	}

	public int getSubgroupGraphTagWID()
	{
		return m_subgroupGraphTag!=null ? m_subgroupGraphTag.getID() : 0;
	}

	public void setSubgroupGraphTagWID(int id)
	{
		setSubgroupGraphTag(tag(id));
	}

	public GraphTag getMenuGraphTag()
	{
		return m_menuGraphTag;
	}

	public void setMenuGraphTag(GraphTag tag)
	{
		changing();
		m_menuGraphTag=tag;
	}

	public int getMenuGraphTagWID()
	{
		return m_menuGraphTag!=null ? m_menuGraphTag.getID() : 0;
	}

	public void setMenuGraphTagWID(int id)
	{
		setMenuGraphTag(tag(id));
	}

	/** The node media (media whose graph node is this node). */
	public GraphMedia[] getGraphMedias()
	{
		return m_dataAccess.select(GraphMedia.class,m -> m.getGraphNode()==this);
	}

	/** The outgoing links. */
	public GraphLink[] getSourceGraphLinks()
	{
		return m_dataAccess.select(GraphLink.class,l -> l.getSourceGraphNode()==this);
	}

	/** The graphs whose root is this node. */
	public Graph[] getRootGraphs()
	{
		return m_dataAccess.select(Graph.class,g -> g.getRootGraphNode()==this);
	}

	public TutorialStepGraphNode[] getTutorialStepGraphNodes()
	{
		return m_dataAccess.select(TutorialStepGraphNode.class,t -> t.getGraphNode()==this);
	}

	public GraphLink newGraphLink()
	{
		return create(new GraphLink());
	}

	public GraphMedia newGraphMedia()
	{
		return create(new GraphMedia());
	}

	public GraphMediaAnimation newGraphMediaAnimation()
	{
		return create(new GraphMediaAnimation());
	}

	public GraphMediaFrame newGraphMediaFrame()
	{
		return create(new GraphMediaFrame());
	}

	/** Deleting a node also deletes its incoming links and its tutorial step entries. */
	@Override
	void collectDependents(List<DataObject> out)
	{
		super.collectDependents(out);
		for(GraphLink link:m_dataAccess.select(GraphLink.class,l -> l.getDestinationGraphNode()==this))
			out.add(link);
		for(TutorialStepGraphNode t:getTutorialStepGraphNodes())
			out.add(t);
	}

	// IMPLEMENTATION DETAILS
	private GraphTag tag(int id)
	{
		return (GraphTag)m_dataAccess.findObject(GraphTag.class,id);
	}
}
