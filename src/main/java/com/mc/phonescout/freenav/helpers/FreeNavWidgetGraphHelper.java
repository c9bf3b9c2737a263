/*
 * Extends the widget graph helper so that each node and link it creates in the free-nav graph is
 * also tied into the free-nav controller layer. The base class always creates the graph object
 * first. The new link is then registered with the link controller found for its source and
 * destination node controllers. A new node's controller has its display image cleared.
 */
package com.mc.phonescout.freenav.helpers;

import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

public class FreeNavWidgetGraphHelper extends WidgetGraphHelper {

	private final FreeNavGraphController m_graphController;
	private final FreeNavContext m_context;
	
	public FreeNavWidgetGraphHelper(FreeNavGraphController graphController, FreeNavContext context) {
		super(graphController.getGraph());
		
		m_graphController = graphController;
		m_context = context;
	}
	
	@Override 
	public GraphLink createLink(GraphNode source, GraphNode destination, String key, int tagType) {
		// The base class must build the GraphLink before registration, since registerGraphLink
		// needs the created link instance.
		GraphLink newGraphLink = super.createLink(source, destination, key, tagType);
		
		FreeNavNodeController sourceController = FreeNavNodeController.retrieveNodeController(source, m_context);
		// A null destination is allowed here. The link controller is then looked up with a null
		// destination controller instead of failing on the lookup.
		FreeNavNodeController destinationController = destination != null ? FreeNavNodeController.retrieveNodeController(destination, m_context) : null;
		FreeNavLinkController linkController = FreeNavLinkController.retrieveLinkController(sourceController, destinationController, m_context);
		linkController.registerGraphLink(newGraphLink);
		
		return newGraphLink;
	}
	
	@Override
	public GraphNode createNode(int x, int y, int graphTagID, int subgroupTagId, int menuTagId, boolean isOverlay) {
	    GraphNode newGraphNode = super.createNode(x, y, graphTagID, subgroupTagId, menuTagId, isOverlay);
	    
	    FreeNavNodeController nodeController = FreeNavNodeController.retrieveNodeController(newGraphNode, m_context);
	    // Clears the display image on the new node's controller, so a freshly created node starts
	    // with no image.
	    nodeController.setDisplayImage(null);
	    
	    return newGraphNode;
	}
}
