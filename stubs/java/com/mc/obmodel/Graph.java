// Replacement for the data model's graph: a collection of nodes with its device, config, parent graph and tutorial steps.
package com.mc.obmodel;

import java.util.ArrayList;
import java.util.List;

public class Graph extends DataCollection
{
	// DATA MEMBERS
	private String m_name;
	private String m_graphTypeID;
	private String m_description;
	private String m_guid;
	private Device m_device;
	private Graph m_parentGraph;
	private GraphNode m_rootGraphNode;
	private GraphConfig m_graphConfig;
	private Widget m_widget;
	private int m_layoutX;
	private int m_layoutY;
	private java.sql.Date m_lastModifiedOn;

	// CTOR's
	Graph()
	{
	}

	// IMPLEMENTATION
	public String getName()
	{
		return m_name;
	}

	/** A graph listed as itself, as in a combo box, shows its name. */
	@Override
	public String toString()
	{
		return m_name;
	}

	public void setName(String name)
	{
		changing();
		m_name=name;
	}

	public String getGraphTypeID()
	{
		return m_graphTypeID;
	}

	public String getGraphType()
	{
		return m_graphTypeID;
	}

	public void setGraphTypeID(String graphTypeID)
	{
		changing();
		m_graphTypeID=graphTypeID;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		changing();
		m_description=description;
	}

	public void setGuid(String guid)
	{
		changing();
		m_guid=guid;
	}

	public Device getDevice()
	{
		return m_device;
	}

	public void setDevice(Device device)
	{
		changing();
		m_device=device;
	}

	public int getDeviceID()
	{
		return m_device!=null ? m_device.getID() : 0;
	}

	public Graph getParentGraph()
	{
		return m_parentGraph;
	}

	public void setParentGraph(Graph parentGraph)
	{
		changing();
		m_parentGraph=parentGraph;
	}

	public int getParentGraphID()
	{
		return m_parentGraph!=null ? m_parentGraph.getID() : 0;
	}

	/** The ancestors, nearest first. */
	public Graph[] getParentGraphs()
	{
		List<Graph> parents=new ArrayList<>();
		for(Graph g=m_parentGraph;g!=null && !parents.contains(g);g=g.m_parentGraph)
			parents.add(g);
		return parents.toArray(new Graph[0]);
	}

	public GraphNode getRootGraphNode()
	{
		return m_rootGraphNode;
	}

	public void setRootGraphNode(GraphNode rootGraphNode)
	{
		changing();
		m_rootGraphNode=rootGraphNode;
	}

	public void setRootGraphNodeWID(int id)
	{
		setRootGraphNode((GraphNode)m_dataAccess.findObject(GraphNode.class,id));
	}

	public GraphNode[] getGraphNodes()
	{
		return m_dataAccess.select(GraphNode.class,n -> n.getGraph()==this);
	}

	public GraphNode[] allGraphNode()
	{
		return getGraphNodes();
	}

	public GraphNode newGraphNode()
	{
		GraphNode node=create(new GraphNode());
		node.setGraph(this);
		return node;
	}

	public GraphConfig getGraphConfig()
	{
		return m_graphConfig;
	}

	public void setGraphConfig(GraphConfig graphConfig)
	{
		changing();
		m_graphConfig=graphConfig;
	}

	public int getGraphConfigWID()
	{
		return m_graphConfig!=null ? m_graphConfig.getID() : 0;
	}

	/** A new config; it is shared by reference and is not deleted with the graph. */
	public GraphConfig newGraphConfig()
	{
		return m_dataAccess.register(new GraphConfig(),m_dataAccess.getCustomer());
	}

	public CustomerGraph[] getCustomerGraphs()
	{
		return m_dataAccess.select(CustomerGraph.class,cg -> cg.getGraph()==this);
	}

	public GraphAlert[] getGraphAlerts()
	{
		return m_dataAccess.select(GraphAlert.class,a -> a.getGraph()==this);
	}

	public GraphPushDate[] getGraphPushDates()
	{
		return m_dataAccess.select(GraphPushDate.class,d -> d.getGraph()==this);
	}

	public GraphPushDate newGraphPushDate()
	{
		return create(new GraphPushDate());
	}

	public GraphCommonLink newGraphCommonLink()
	{
		return create(new GraphCommonLink());
	}

	public TutorialStep newTutorialStep()
	{
		return create(new TutorialStep());
	}

	public TutorialStep[] getTutorialSteps()
	{
		return m_dataAccess.select(TutorialStep.class,s -> s.m_parent==this);
	}

	public TutorialStepGraphNode newTutorialStepGraphNode()
	{
		return create(new TutorialStepGraphNode());
	}

	public TutorialStepGraphNode[] getTutorialStepGraphNodes()
	{
		return m_dataAccess.select(TutorialStepGraphNode.class,t -> t.m_parent==this);
	}

	public Widget getWidget()
	{
		return m_widget;
	}

	public void setWidget(Widget widget)
	{
		changing();
		m_widget=widget;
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

	public java.sql.Date getLastModifiedOn()
	{
		return m_lastModifiedOn;
	}

	public void setLastModifiedOn(java.sql.Date lastModifiedOn)
	{
		changing();
		m_lastModifiedOn=lastModifiedOn;
	}

	public void setLastModifiedOn()
	{
		setLastModifiedOn(new java.sql.Date(System.currentTimeMillis()));
	}

	@Override
	void collectDependents(List<DataObject> out)
	{
		super.collectDependents(out);
		out.addAll(java.util.Arrays.asList(m_dataAccess.select(CustomerGraph.class,cg -> cg.m_graph==this)));
	}
}
