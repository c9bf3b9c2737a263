/*
 * Manages one graph node's views across every graph view of its parent FreeNavGraphController and
 * keeps one FreeNavNodeView for each. Alongside the views it holds a display image scaled to the
 * node size and three link sets: links to or from nodes in other graphs, and outgoing links whose
 * destination is not loaded. Link callbacks from the base class keep these sets current.
 * refreshViews copies node state and the set flags into each view and, when asked, passes the
 * highlight flag to the outgoing links and refreshes them. The factories either reuse the
 * context's controller for a GraphNode or create a new node locked until its data object is set.
 * Moving the node to another parent graph removes its views and reclassifies all of its links.
 */
package com.mc.phonescout.freenav.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.ImageSizeHelper;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavNodeView;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreeNavNodeController extends NodeController
{
	// Storage variables
	protected final Set<LinkController>					m_externalOutgoingLinks	= new HashSet<>(15);
	protected final Set<LinkController>					m_externalIncomingLinks	= new HashSet<>(15);
	/**
	 * Filled in handleNewOutgoingLink when the destination is not loaded. Entries are removed once
	 * a change shows the destination loaded, or when the link is removed.
	 */
	protected final Set<LinkController>					m_notLoadedLinks		= new HashSet<>(15);
	protected final Map<FreeNavGraphView, FreeNavNodeView>	m_nodeViewInstances		= new HashMap<>(5);

	private final FreeNavContext	m_context;
	/**
	 * Holds the image scaled to the node size, or the original image if scaling failed, or null
	 * when there is no image.
	 */
	private BufferedImage		m_shrinkedDisplayImage;
	private boolean			m_linksHighlighted;
	private Dimension			m_nodeSize;

	// Create new instance based on the GraphNode data object
	private FreeNavNodeController( GraphNode node, GraphController parentGraph, FreeNavContext context )
	{
		super(node, parentGraph, context);

		m_context = context;
		m_isLoaded = node.getIsLoaded();

		// The node size is needed both to scale images and to build node views, so a parent graph
		// without one is rejected at once.
		m_nodeSize = m_parentGraphController.getNodeSize();
		if (m_nodeSize == null)
			throw new IllegalStateException("Programming error: " + this + " doesn't have a size defined");

		Log.debug3( toString(), "Free-nav node controller loaded" );
	}

	// Create a new FreeNavNodeController for a new node instance to be created in
	// the database
	private FreeNavNodeController( FreeNavGraphController parentGraph, Point location, FreeNavContext context,
			DataObjectAvailableCallback dataObjectAvailableCallback )
	{
		super(parentGraph, location, context, dataObjectAvailableCallback);

		m_context = context;
		m_nodeSize = parentGraph.getNodeSize();
		if (m_nodeSize == null)
			throw new IllegalStateException("Programming error: " + this + " doesn't have a size defined");

		Log.debug3( toString(), "New free-nav node created" );
	}

	// What views should this node live in
	public List<FreeNavGraphView> getGraphViews()
	{
		return ( (FreeNavGraphController) m_parentGraphController ).getGraphViews();
	}

	// Sometimes, nodes are referenced by links and the need to be in the graph
	// view, but are not loaded
	public boolean isLoaded()
	{
		return m_isLoaded;
	}

	public boolean isLinksHighlighted()
	{
		return m_linksHighlighted;
	}

	public FreeNavNodeView getNodeInstance(FreeNavGraphView freeNavGraphView)
	{
		if (freeNavGraphView == null)
			throw new IllegalArgumentException("No graph view specifed");

		synchronized (m_nodeViewInstances)
		{
			return m_nodeViewInstances.get(freeNavGraphView);
		}
	}

	@Override
	public FreeNavGraphController getParentGraphController()
	{
		return (FreeNavGraphController) super.getParentGraphController();
	}

	@Override
	public FreeNavLinkController getLinkTo(int targetNodeId)
	{
		// Assumes every link registered on this node is a FreeNavLinkController. Any other type
		// makes this cast throw ClassCastException.
		return (FreeNavLinkController) super.getLinkTo(targetNodeId);
	}

	public void setLinksHighlighted(boolean linksHighlighted)
	{
		m_linksHighlighted = linksHighlighted;

		// For each graph view this creates the node view if it is missing, without refreshing node
		// state, then sets this flag on every outgoing link and refreshes it.
		refreshViews(false, true);
	}

	@Override
	protected void handleDisplayImageChange()
	{
		// A null image is not an error: it sets the image-missing flag, which displayNode shows on
		// the view.
		if ( m_displayImage != null )
		{
			try
			{
				m_imageMissing = false;
				m_shrinkedDisplayImage = ImageSizeHelper.resizeToFit( m_displayImage, m_nodeSize.width, m_nodeSize.height );
			}

			catch ( Exception exc )
			{
				Log.error( "Unable to shrink image for " + this, exc );

				// If scaling fails, the full-size image is used so that the node still shows
				// something.
				m_shrinkedDisplayImage = m_displayImage;
			}
		}

		else
		{
			m_shrinkedDisplayImage = null;
			m_imageMissing = true;
		}
	}

	@Override
	protected void handleNewIncomingLink( LinkController linkController )
	{
		// Only an external link changes what the node shows, so the node view is refreshed for
		// that case alone and the links are left alone.
		if ( isExternalIncomingLink( linkController ) ) {
            synchronized (m_externalIncomingLinks) {
                m_externalIncomingLinks.add(linkController);
            }

            refreshViews( true, false );
		}
	}

	@Override
	protected void handleNewOutgoingLink( LinkController linkController )
	{
		if ( isExternalOutgoingLink( linkController ) )
            synchronized (m_externalOutgoingLinks) {
                m_externalOutgoingLinks.add( linkController );
            }

		// The loaded state is checked at the moment the link is registered, so a link created with
		// a destination not yet loaded lands here.
		if ( !linkController.isDestinationNodeLoaded() )
            synchronized(m_notLoadedLinks) {
                m_notLoadedLinks.add(linkController);
            }
	}

	@Override
	protected void handleParentGraphChange()
	{
		super.handleParentGraphChange();

		// Views are removed before the links are reclassified against the new graph id. Nothing is
		// redrawn here, so the views reappear on the next refresh.
		undisplayNode();
		updateExternalLinks();
	}

	@Override
	protected void handleIncomingLinkChanged( LinkController linkController )
	{
		super.handleIncomingLinkChanged( linkController );

        synchronized (m_externalIncomingLinks) {
            if (isExternalIncomingLink(linkController))
                m_externalIncomingLinks.add(linkController);
            else
                m_externalIncomingLinks.remove(linkController);
        }
	}

	@Override
	protected void handleOutgoingLinkChanged( LinkController linkController )
	{
		super.handleOutgoingLinkChanged( linkController );

        synchronized (m_externalOutgoingLinks) {
            if (isExternalOutgoingLink(linkController))
                m_externalOutgoingLinks.add(linkController);
            else
                m_externalOutgoingLinks.remove(linkController);
        }

		// This path only removes from the set. Additions happen in handleNewOutgoingLink.
		if ( linkController.isDestinationNodeLoaded() )
            synchronized(m_notLoadedLinks)
            {
                m_notLoadedLinks.remove(linkController);
            }
	}

	@Override
	protected void handleIncomingLinkRemoved( LinkController linkController )
	{
		super.handleIncomingLinkRemoved( linkController );

        synchronized(m_externalIncomingLinks) {
            m_externalIncomingLinks.remove(linkController);
        }
	}

	@Override
	protected void handleOutgoingLinkRemoved( LinkController linkController )
	{
		super.handleOutgoingLinkRemoved( linkController );

        synchronized (m_externalOutgoingLinks) {
            m_externalOutgoingLinks.remove(linkController);
        }

		synchronized (m_notLoadedLinks) {
            m_notLoadedLinks.remove(linkController);
        }
	}

	@Override
	protected void handleDataObjectSet()
	{
		super.handleDataObjectSet();

		// Pairs with the setLocked(true) in createNewNodeController: the node stays locked until
		// its data object exists.
		m_isLocked = false;
	}

	@Override
	protected void handleNodeUnload()
	{
		// Notify others that this has been un-loaded
		for (LinkController incomingLink : getIncomingLinks())
			if (incomingLink instanceof FreeNavLinkController)
				((FreeNavLinkController) incomingLink).destinationUnloaded();

		undisplayNode();
	}

	@Override
	protected void refreshViews(boolean refreshNode, boolean refreshLinks)
	{
		if ( m_isRemoved.get() )
			// Already removed
			return;

		// With no parent graph, or no view list, there is nowhere to draw, so the call does
		// nothing.
		if ( m_parentGraphController == null )
			return;

		if ( getParentGraphController().getGraphViews() == null )
			return;

		for (FreeNavGraphView freeNavGraphView : getParentGraphController().getGraphViews())
			displayNode(freeNavGraphView, refreshNode, refreshLinks);
	}

	private void updateExternalLinks()
	{
		try
		{
            // The base set is locked before its external set, and the outgoing pair is locked the
            // same way. Code that locks both must keep this order to avoid deadlock.
            synchronized(m_incomingLinks){
                synchronized(m_externalIncomingLinks ){
                    for (LinkController incomingLink : m_incomingLinks)
                        if (isExternalIncomingLink(incomingLink)) {
                            m_externalIncomingLinks.add(incomingLink);
                            ((FreeNavLinkController) incomingLink).undisplayLink();

                            // Let the source node refresh its view of the link
                            incomingLink.getSourceNodeController().onOutgoingLinkChanged(incomingLink);
                        } else {
                            m_externalIncomingLinks.remove(incomingLink);

                            // Let the source node refresh its view of the link
                            if (incomingLink.getSourceNodeController() != null)
                                incomingLink.getSourceNodeController().onOutgoingLinkChanged(incomingLink);
                        }
                }
            }

            synchronized( m_outgoingLinks )
            {
                synchronized (m_externalOutgoingLinks){
                    for (LinkController outgoingLink : m_outgoingLinks)
                        if (isExternalOutgoingLink(outgoingLink))
                        {
                            m_externalOutgoingLinks.add(outgoingLink);
                            ((FreeNavLinkController) outgoingLink).undisplayLink();

                            // Let the destination node refresh its view of the link
                            if (outgoingLink.getDestinationNodeController() != null)
                                outgoingLink.getDestinationNodeController().onIncomingLinkChanged(outgoingLink);
                        }
                        else
                        {
                            m_externalOutgoingLinks.remove(outgoingLink);

                            // Let the destination node refresh its view of the link
                            if (outgoingLink.getDestinationNodeController() != null)
                                outgoingLink.getDestinationNodeController().onIncomingLinkChanged(outgoingLink);
                        }
                }
            }
		}

		catch (Exception exc)
		{
			Log.error("Unable to update external links for " + this, exc);

			m_context.fireErrorMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT,
					Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
		}
	}

	private boolean isExternalIncomingLink(LinkController linkController)
	{
		// A link whose source is missing never counts as external. For example, a source in graph
		// 7 and this node in graph 4 is external, while both in graph 4 is not.
		return ((linkController.getSourceNodeController() != null) && (linkController.getSourceNodeController()
				.getParentGraphController().getGraphId() != m_parentGraphController.getGraphId()));
	}

	private boolean isExternalOutgoingLink(LinkController linkController)
	{
		return ((linkController.getDestinationNodeController() != null) && (linkController.getDestinationNodeController()
				.getParentGraphController().getGraphId() != m_parentGraphController.getGraphId()));
	}

	private void displayNode(FreeNavGraphView freeNavGraphView, boolean refreshNode, boolean refreshLinks)
	{
		try
		{
			FreeNavNodeView freeNavNodeView;
			boolean newNodeAdded = false;

			// The lookup, creation and addNodeView happen under one lock, so two threads cannot
			// add two views for the same graph view.
			synchronized (m_nodeViewInstances)
			{
				freeNavNodeView = m_nodeViewInstances.get(freeNavGraphView);

				if (freeNavNodeView == null)
				{
					freeNavNodeView = new FreeNavNodeView(getGraphNodeId(), m_nodeSize);
					m_nodeViewInstances.put(freeNavGraphView, freeNavNodeView);

					newNodeAdded = true;
				}

				if (newNodeAdded)
					freeNavGraphView.addNodeView(freeNavNodeView);
			}

			if (refreshNode)
			{
				// Each marker is true when its set is non-empty. For example, one outgoing link
				// whose destination is unloaded marks the node as having a link missing.
				freeNavNodeView.setIsLinkMissing(!m_notLoadedLinks.isEmpty());
				freeNavNodeView.setHasExternalIncomingLink(!m_externalIncomingLinks.isEmpty());
				freeNavNodeView.setHasExternalOutgoingLink(!m_externalOutgoingLinks.isEmpty());

				freeNavNodeView.setNewLocation(m_currentLocation);
				freeNavNodeView.setDisplayImage(m_shrinkedDisplayImage);
				freeNavNodeView.setIsEndpoint( m_isEndpoint );
				freeNavNodeView.setIsRoot(m_isRoot);
				freeNavNodeView.setLocked(m_isLocked);
				freeNavNodeView.setNodeId(getGraphNodeId());
				freeNavNodeView.setImageMissing(m_imageMissing);
				freeNavNodeView.setIsLoaded(m_isLoaded);
				freeNavNodeView.setIsError(m_commitError);

				// The progress caption and value are shown only while the progress flag is set.
				// Otherwise any earlier progress display is cleared.
				if (m_showProgress)
					freeNavNodeView.setProgress(m_progressCaption, m_progress);
				else
					freeNavNodeView.clearProgress();

				freeNavNodeView.updateView();
			}

			if (refreshLinks)
                synchronized(m_outgoingLinks){
                    for (LinkController linkController : m_outgoingLinks)
                    {
                        if (linkController instanceof FreeNavLinkController)
                            ((FreeNavLinkController) linkController).setHighlighted(m_linksHighlighted);

                        // The highlight is set before each link refreshes, so the link view picks
                        // up the new flag in the same pass.
                        linkController.refreshViews();
                    }
                }

			// A link is drawn once both its nodes are shown, so a node shown last draws its incoming links
			if (newNodeAdded)
				for (LinkController linkController : getIncomingLinks())
					linkController.refreshViews();
		}

		catch (Exception exc)
		{
			Log.error("Unable to display node view for " + this, exc);

			m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_DISPLAY_OBJECT,
					Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}
	}

	private void undisplayNode()
	{
		try
		{
			synchronized (m_nodeViewInstances)
			{
				for (FreeNavGraphView freeNavGraphView : m_nodeViewInstances.keySet())
				{
					FreeNavNodeView freeNavNodeView = m_nodeViewInstances.get(freeNavGraphView);
					if (freeNavNodeView != null)
						freeNavGraphView.removeView(freeNavNodeView);
				}

				// Emptying the map makes the next displayNode create a new view and add it again.
				m_nodeViewInstances.clear();
			}
		}

		catch (Exception exc)
		{
			Log.error("Unable to un-display node view for " + this, exc);

			m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_UNDISPLAY_OBJECT,
					Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}
	}

	public static FreeNavNodeController retrieveNodeController(GraphNode node, FreeNavContext context)
	{
		if (node == null)
			throw new IllegalArgumentException("No parent node object specified");

		if (context == null)
			throw new IllegalArgumentException("No free-nav context specified");

		// An existing controller for the node is reused. Otherwise its graph controller is
		// retrieved or built first, so the new node has a parent with a node size.
		NodeController result = context.getNodeController(node);
		if (result == null)
		{
			GraphController parentGraph = FreeNavGraphController.retrieveGraphController(node.getGraph(), context);
			result = new FreeNavNodeController(node, parentGraph, context);

			parentGraph.registerChildNode(result);
			context.registerNodeController(result);
		}

		// Assumes the context holds only FreeNavNodeController instances. Any other type makes
		// this cast throw.
		return (FreeNavNodeController) result;
	}

	public static FreeNavNodeController createNewNodeController(FreeNavGraphController parentGraph, Point location,
			DataOperation dataOperation, FreeNavContext context)
	{
		// Same as the fuller overload, with no callback for when the data object becomes
		// available.
		return createNewNodeController(parentGraph, location, dataOperation, context, null);
	}

	public static FreeNavNodeController createNewNodeController(FreeNavGraphController parentGraph, Point location,
			DataOperation dataOperation, FreeNavContext context, DataObjectAvailableCallback dataObjectAvailableCallback)
	{
		if (parentGraph == null)
			throw new IllegalArgumentException("No parent graph specified");

		if (location == null)
			throw new IllegalArgumentException("No initial location specified");

		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");

		if (context == null)
			throw new IllegalArgumentException("No free-nav context specified");

		FreeNavNodeController newNodeController = new FreeNavNodeController(parentGraph, location, context, dataObjectAvailableCallback);
		// Locked before it is registered and before creation is requested. handleDataObjectSet
		// clears the lock.
		newNodeController.setLocked(true);

		parentGraph.registerChildNode(newNodeController);
		// The data manager creates the database node for this controller using the given data
		// operation.
		context.getDataManager().createNewNode(newNodeController, dataOperation);

		return newNodeController;
	}
}
