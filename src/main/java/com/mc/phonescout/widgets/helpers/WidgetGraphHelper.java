package com.mc.phonescout.widgets.helpers;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;

/** 
 * Helper class for widgets that provides some convenience methods for building graphs/pages
 */
public abstract class WidgetGraphHelper
{
	/**
	 * Never null; the constructor rejects a missing graph.
	 */
	private final Graph m_graph;
	
	
	/** Creates helper */
	public WidgetGraphHelper(Graph graph)
	{
		if (graph == null)
			throw new IllegalArgumentException("No graph specified");
		
		m_graph = graph;
	}
	
	
	/**
	 * Creates a new node with layout coordinates.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public GraphNode createNode(int x, int y)
	{
		// Uses zero for all tag ids and no overlay.
		return createNode(x, y, 0, 0, 0, false);
	}
	
	
	/**
	 * Sets whether a particular graph node should be marked as "terminal"
	 * 
	 * @param node
	 * @param isEndpoint
	 */
	public void markNodeAsEndpoint(GraphNode node, boolean isEndpoint)
	{
		// Uses the node's own data access rather than the graph's.
		node.getDataAccess().beginTransaction("mark node endpoint");
		
		node.setIsEndpoint(isEndpoint);
		
		node.getDataAccess().commit();
	}
	
	
	/**
	 * <p>Creates a new node with layout coordinates and tags.</p>
	 * 
	 * @param x
	 * @param y
	 * @param graphTagID Obsolete (optional)
	 * @param subgroupTagId Obsolete (optional)
	 * @param menuTagId (optional)
	 * @param isOverlay (optional)
	 * @return
	 */
	public GraphNode createNode(int x, int y, int graphTagID, int subgroupTagId, int menuTagId, boolean isOverlay)
	{
		// Each helper method runs in its own transaction, so one call is one commit. graphTagID is
		// written as both the group and the functional tag.
		m_graph.getDataAccess().beginTransaction("create new node");
		
		GraphNode newNode = m_graph.newGraphNode();
		newNode.setLayoutX(x);
		newNode.setLayoutY(y);
		newNode.setGroupGraphTagWID(graphTagID);
		newNode.setFunctionalGraphTagWID(graphTagID);
		newNode.setSubgroupGraphTagWID(subgroupTagId);
		newNode.setMenuGraphTagWID(menuTagId);
		newNode.setIsOverlay(isOverlay);
		
		m_graph.getDataAccess().commit();
		
		return newNode;
	}
	
	
	/**
	 * Publishes root node.
	 * 
	 * @param node
	 */
	public void setRootNode(GraphNode node)
	{
		m_graph.getDataAccess().beginTransaction("set root node");
		m_graph.setRootGraphNode(node);
		m_graph.getDataAccess().commit();
	}
	
	
	/**
	 * <p>Creates a new link from one node to another.</p>
	 * 
	 * @param source Source node
	 * @param destination Destination node
	 * @param key vKey to activate the link
	 * @param tagType Tag type of the destination node, if new
	 * @return Link
	 */
	public GraphLink createLink(GraphNode source, GraphNode destination, String key, int tagType)
	{
		if (source == null)
			throw new IllegalArgumentException("No source node specified");

		if (key == null)
			throw new IllegalArgumentException("No virtual key specified");
		
		// The destination is not checked and may be null. The link is tracked only after the
		// commit.
		m_graph.getDataAccess().beginTransaction("create new link");

		GraphLink newLink = source.newGraphLink();
		newLink.setSourceGraphNode(source);
		newLink.setDestinationGraphNode(destination);
		newLink.setKeyVirtualID(key);
		newLink.setGraphTagTypeWID(tagType);

		m_graph.getDataAccess().commit();
		
		PhoneScoutUtils.trackLink(newLink);
		
		return newLink;
	}
	
	
	/**
	 * Creates specific menu tag
	 * 
	 * @param tagName
	 * @return
	 */
	public GraphTag createMenuTag(String tagName)
	{
		return createCreateGraphTag(tagName, "Auto-generated menu tag", 4);
	}
	
	
	/**
	 * Creates specific group tag
	 * 
	 * @param tagName
	 * @return
	 */
	public GraphTag createGroupTag(String tagName)
	{
		return createCreateGraphTag(tagName, "Auto-generated group tag", 2);
	}
	
	
	/**
	 * Creates specific sub group tag
	 * 
	 * @param tagName
	 * @return
	 */
	public GraphTag createSubGroupTag(String tagName)
	{
		return createCreateGraphTag(tagName, "Auto-generated sub-group tag", 3);
	}
	
	
	/**
	 * Creates graph tag
	 * 
	 * @param tagName
	 * @param tagDisplayName
	 * @param tagType
	 * @return
	 */
	public GraphTag createCreateGraphTag(String tagName, String tagDisplayName, int tagType)
	{
		m_graph.getDataAccess().beginTransaction("new tag");
		
		// Tags are created on the customer of the graph's data access, not on the graph itself.
		// The type number is stored as given.
		GraphTag newTag = m_graph.getDataAccess().getCustomer().newGraphTag();
		newTag.setGraphTagTypeID(tagType);
		newTag.setTagID(tagName);
		newTag.setDisplayName(tagDisplayName);
		
		m_graph.getDataAccess().commit();
		return newTag;
	}

	
	/**
	 * Sets one or more attributes on the give node
	 * 
	 * @param node
	 * @param groupTag
	 * @param subGroupTag
	 * @param menuTag
	 */
	public void setNodeTags(GraphNode node, GraphTag groupTag, GraphTag subGroupTag, GraphTag menuTag)
	{
		node.getDataAccess().beginTransaction("assign tags ");
		
		// A null tag leaves the node's current tag of that kind unchanged.
		if (groupTag != null)
			node.setGroupGraphTag(groupTag);
		
		if (subGroupTag != null)
			node.setSubgroupGraphTag(subGroupTag);
		
		if (menuTag != null)
			node.setMenuGraphTag(menuTag);
		
		node.getDataAccess().commit();
	}

	
	/**
	 * Marks node as overlay
	 * 
	 * @param node
	 * @param isOverlay
	 */
	public void markNodeAsOverlay(GraphNode node, boolean isOverlay)
	{
		node.getDataAccess().beginTransaction("assign tags ");
		
		node.setIsOverlay(isOverlay);
		
		node.getDataAccess().commit();
	}
	
	
	public DataAccess getDataAccess()
	{
		return m_graph.getDataAccess();
	}
	
	
	/**
	 * Gets destination graph node linked to the current node with vKey
	 * 
	 * @param currentNode
	 * @param vKey
	 */
	public static GraphNode getNodeForVKey(GraphNode currentNode, String vKey)
	{
		if (currentNode == null)
			throw new IllegalArgumentException("No node specified");
		
		if (vKey == null)
			throw new IllegalArgumentException("No virtual key specified");
		
		GraphLink[] links = currentNode.getSourceGraphLinks();
		
		// The first link with a matching key wins. Returns null when no link matches.
		for (GraphLink link : links)
		{
			if (link.getKeyVirtualID().equals(vKey))
				return link.getDestinationGraphNode();
		}
		
		return null;
	}


	public Graph getGraph()
	{
		return m_graph;
	}
}
