/*
 * Manages the on-screen drawing of one link between two node controllers and keeps one
 * FreeNavLinkView for each FreeNavGraphView. The static factories first ask the source node for an
 * existing link through getLinkTo. They build a new controller only when none exists, and register
 * it as outgoing on the source and as incoming on the destination. A link is drawn in a graph view
 * only after both endpoint node views exist there. refreshViews either recreates missing link
 * views for each of the source node's graph views or pushes highlight, loaded, error and label
 * state into the views that exist. While the destination node is not loaded, the controller
 * registers itself with the context as incomplete.
 */
package com.mc.phonescout.freenav.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavLinkView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavNodeView;

import java.util.HashMap;
import java.util.Map;

public class FreeNavLinkController extends LinkController
{
	/**
	 * Keyed by the graph view the link is drawn in, and locked on the map itself whenever it is
	 * read or changed.
	 */
	private final Map<FreeNavGraphView, FreeNavLinkView>	m_linkViewInstances	= new HashMap<>(5);

	private final FreeNavContext	m_context;

	private boolean m_isHighlighted;

	private FreeNavLinkController( NodeController sourceNodeController, NodeController destinationNodeController,
			FreeNavContext context )
	{
		super(sourceNodeController, destinationNodeController, context);

		m_context = context;
		m_isHighlighted = false;

		Log.debug3( toString(), "Link controller loaded" );
	}

	private FreeNavLinkController( FreeNavNodeController sourceNodeController, int destinationNodeId, FreeNavContext context )
	{
		super(sourceNodeController, destinationNodeId, context);

		m_context = context;

		// The inherited destination-loaded flag is read after the superclass constructor has run
		// with only an id, so an unresolved destination is recorded with the context.
		if (!m_isDestinationLoaded)
			// It's a destination node that's not loaded yet
			m_context.registerIncompleteLinkController(this);

		Log.debug3( toString(), "Link controller loaded (destination node missing)" );
	}

	@Override
	public FreeNavNodeController getSourceNodeController()
	{
		return (FreeNavNodeController) m_sourceNodeController;
	}

	@Override
	public FreeNavNodeController getDestinationNodeController()
	{
		return (FreeNavNodeController) m_destinationNodeController;
	}

	public void setHighlighted(boolean linkHighlighted)
	{
		m_isHighlighted = linkHighlighted;

		// Passing false for endpoints means no new views are created and only the existing link
		// views are updated.
		refreshViews( false, true );
	}

	/**
	 * Called for each incoming link when its destination node unloads. The null destination then
	 * makes displayLink return early until the link is resolved again.
	 */
	public void destinationUnloaded()
	{
		m_destinationNodeController = null;
		m_isDestinationLoaded = false;

		m_context.registerIncompleteLinkController(this);
	}

	public void undisplayLink()
	{
		try
		{
			synchronized (m_linkViewInstances)
			{
				for (FreeNavGraphView freeNavGraphView : m_linkViewInstances.keySet())
				{
					FreeNavLinkView freeNavLinkView = m_linkViewInstances.get(freeNavGraphView);
					if (freeNavLinkView != null)
						freeNavGraphView.removeView(freeNavLinkView);
				}

				// Emptying the map makes the next displayLink build a new view and add it to the
				// graph, instead of updating a view that has already been removed.
				m_linkViewInstances.clear();
			}
		}

		catch (Exception exc)
		{
			Log.error("Unable to un-display link view for " + this, exc);

			m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_UNDISPLAY_OBJECT,
					Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}
	}

	@Override
	public void handleLinkUnload()
	{
		undisplayLink();
	}

	@Override
	protected void refreshViews(boolean updateEndpoints, boolean updateView)
	{
		if (m_isRemoved.get())
			// Already removed
			return;

		String linkLabel = getLinkLabel();

		// Only the source node's graph views are visited. displayLink then skips any view in which
		// the destination node view is absent.
		if (updateEndpoints)
			for (FreeNavGraphView freeNavGraphView : getSourceNodeController().getGraphViews())
				displayLink(freeNavGraphView);

		if (updateView)
			synchronized (m_linkViewInstances)
			{
				for (FreeNavLinkView link : m_linkViewInstances.values())
				{
					link.setHighlited(m_isHighlighted);
					// Compares the two inherited collection sizes: 3 virtual keys against 2 graph
					// links gives false, and 2 against 2 gives true.
					link.setIsLoaded( m_virtualKeys.size() <= m_graphLinks.size() );
					link.setIsError(m_commitError);
					link.setLabel(linkLabel);
					link.updateView();
				}
			}
	}

	private void displayLink(FreeNavGraphView freeNavGraphView)
	{
		if (freeNavGraphView == null)
			throw new IllegalArgumentException("No graph view specified");

		if ((m_sourceNodeController == null) || (m_destinationNodeController == null))
			return;

		try
		{
			FreeNavNodeView sourceNode = getSourceNodeController().getNodeInstance(freeNavGraphView);
			FreeNavNodeView destinationNode = getDestinationNodeController().getNodeInstance(freeNavGraphView);

			// Both node views must already exist in this graph view; the node shown last draws
			// the link.
			if ((sourceNode == null) || (destinationNode == null))
				return;

			// The decision made under the lock is carried out through this flag, so the graph view
			// is changed outside the synchronized block.
			boolean newLinkAdded = false;
			FreeNavLinkView freeNavLinkView;
			synchronized (m_linkViewInstances)
			{
				freeNavLinkView = m_linkViewInstances.get(freeNavGraphView);

				if (freeNavLinkView == null)
				{
					// Link view not instantiated yet
					freeNavLinkView = new FreeNavLinkView(m_linkId);
					m_linkViewInstances.put(freeNavGraphView, freeNavLinkView);

					newLinkAdded = true;
				}
			}

			// Ports are rebound to the current node views before the link is added or redrawn, so
			// a view that already exists follows nodes that were recreated.
			freeNavLinkView.updatePorts(sourceNode, destinationNode, false);

			if (newLinkAdded)
				freeNavGraphView.addLinkView(sourceNode, destinationNode, freeNavLinkView);
			else
				freeNavLinkView.updateView();
		}

		catch (Exception exc)
		{
			Log.error("Unable to display link view for " + this, exc);

			m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_DISPLAY_OBJECT,
					Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}
	}

	public static FreeNavLinkController retrieveLinkController(FreeNavNodeController sourceNodeController,
			FreeNavNodeController destinationNodeController, FreeNavContext context)
	{
		if (sourceNodeController == null)
			throw new IllegalArgumentException("No source link controller specified");

		if (context == null)
			throw new IllegalArgumentException("No free-nav context specified");

		// A null destination is looked up as node id 0.
		FreeNavLinkController result = sourceNodeController.getLinkTo(destinationNodeController != null ? destinationNodeController
				.getGraphNodeId() : 0);
		if (result == null)
			result = createLinkControllerInstance(sourceNodeController, destinationNodeController, context);

		return result;
	}

	public static FreeNavLinkController retrievePartialyLoadedLinkController(FreeNavNodeController sourceNodeController,
			int destinationNodeId, FreeNavContext context)
	{
		if (sourceNodeController == null)
			throw new IllegalArgumentException("No source link controller specified");

		if (context == null)
			throw new IllegalArgumentException("No free-nav context specified");

		FreeNavLinkController result = sourceNodeController.getLinkTo(destinationNodeId);
		if (result == null) {
            // Only the source learns of this link, because no destination controller exists yet to
            // register an incoming link with.
            result = new FreeNavLinkController(sourceNodeController, destinationNodeId, context);
            sourceNodeController.registerOutgoingLink(result);
        }

		return result;
	}

	public static FreeNavLinkController createLinkControllerInstance(NodeController sourceNodeController,
			NodeController destinationNodeController, FreeNavContext context)
	{
		if (sourceNodeController == null)
			throw new IllegalArgumentException("No source link controller specified");

		if (context == null)
			throw new IllegalArgumentException("No free-nav context specified");

		FreeNavLinkController newLinkController = new FreeNavLinkController(sourceNodeController, destinationNodeController, context);

		// The destination is registered before the source. A null destination is allowed, and only
		// the source then holds the link.
		if (destinationNodeController != null)
			destinationNodeController.registerIncomingLink(newLinkController);
		sourceNodeController.registerOutgoingLink(newLinkController);

		return newLinkController;
	}
}
