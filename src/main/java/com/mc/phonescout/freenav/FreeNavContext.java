/*
 * Holds the per-device state of one free-navigation view: its managers, its root graph, the tree
 * of graph wrappers and registries of widget, common-link and pending link controllers keyed for
 * lookup. Link controllers whose destination node is not yet loaded wait in maps keyed by
 * destination node id. registerNodeController drains the entry for that id and calls
 * onDestinationLoaded on each waiting controller. The constructor registers the context with the
 * global context, which later forwards graph rename, unload, removal and device changes here.
 * fireGraphDeviceChanged is where that registration ends.
 */
package com.mc.phonescout.freenav;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.phonescout.freenav.controllers.CommonLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavDataManager;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.controllers.PanelManager;
import com.mc.phonescout.freenav.controllers.WidgetController;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavMainGraphWrapper;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.phonescout.widgets.WidgetManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

public class FreeNavContext extends PhonescoutContext 
{
	/**
	 * Top of the wrapper tree that findTreeItem searches.
	 */
	private final FreeNavMainGraphWrapper m_mainParentWrapper;
	private final Map<WidgetImplementation, WidgetController> m_widgetControllers = new HashMap();
	private final Map<GraphCommonLink, CommonLinkController> m_commonLinkControllers = new HashMap();
	
	/**
	 * Pending link controllers grouped by destination node id. An entry is added by
	 * registerIncompleteLinkController and taken out whole when a node controller for that id
	 * registers.
	 */
	private final Map<Integer, Set<FreeNavLinkController>> m_incompleteLinkControllers = new HashMap();
	private final Map<Integer, Set<CommonLinkController>> m_incompleteCommonLinkControllers = new HashMap(); 
	/**
	 * Keyed by keystroke string; registering the same keystroke again replaces the earlier action.
	 */
	private final Map<String, ActionBase> m_commonActions = new HashMap(10);
	
	private final GlobalFreeNavContext m_globalFreeNavContext;
	private final WidgetManager m_widgetManager;
	private final MediaAssociationManager m_mediaAssociationManager;
	private final FreeNavDataManager m_freeNavDataManager;
	private final PanelManager m_panelManager;
	private final Graph m_rootGraph;
	
	public FreeNavContext(GlobalFreeNavContext globalFreeNavContext, DeviceIF device, Graph rootGraph, FreeNavMainGraphWrapper parentTreeItem)
	{
		super(globalFreeNavContext.getMainFrame(), device);
		m_globalFreeNavContext = globalFreeNavContext;
		m_mainParentWrapper = parentTreeItem;
		m_rootGraph = rootGraph;
		// The managers are built before registerContext runs at the end, so the global context
		// only reaches this context once every field is set.
		m_widgetManager = new WidgetManager(getDataAccess().getCustomer());
		m_mediaAssociationManager = new MediaAssociationManager(this, FreeNavConfiguration.getInstance().getMediaCachePath());
		m_freeNavDataManager = new FreeNavDataManager(this);
		m_panelManager = new PanelManager(this);
		m_globalFreeNavContext.registerContext(this);
	}
	
	@Override
	public FreeNavDataManager getDataManager()
	{
		return m_freeNavDataManager;
	}
	
	public WidgetManager getWidgetManager()
	{
		return m_widgetManager;
	}
	
	public PanelManager getPanelManager()
	{
		return m_panelManager;
	}
	
	public Graph getRootGraph()
	{
		return m_rootGraph;
	}
	
	public MediaAssociationManager getMediaAssociationManager()
	{
		return m_mediaAssociationManager;
	}
	
	/**
	 * Returns null when the graph is null or no wrapper under the main tree item holds a graph
	 * with the same ID.
	 */
	public FreeNavGraphWrapper findTreeItem(Graph graph)
	{
		return findGraphWrapper(graph, m_mainParentWrapper);
	}
	
	public void removeTreeItem(FreeNavGraphWrapper treeItem)
	{
		treeItem.removeFromTree();
	}
	
	public FreeNavGraphWrapper createNewTreeItem(FreeNavGraphWrapper parentTreeItem, Graph graph)
	{
		// The new wrapper shares the parent's manager and is attached under the parent before it
		// is returned.
		FreeNavGraphWrapper wrapper = new FreeNavGraphWrapper(m_globalFreeNavContext, parentTreeItem.getManager(), graph, parentTreeItem);
	    parentTreeItem.addChildToTree(wrapper);
	    return wrapper;
	}
	
	public Map<String, Action> getCommonActions()
	{
		Map<String, Action> result;
		synchronized(m_commonActions)
		{
			// Returns a copy taken under the lock, so callers can iterate it while other threads
			// register actions.
			result = new HashMap(m_commonActions.size());
			result.putAll(m_commonActions);
		}
		return result;
	}
	
	public void registerCommonAction(String keystroke, ActionBase action)
	{
		synchronized(m_commonActions)
		{
			m_commonActions.put(keystroke, action);
		}
	}
	
	@Override
	public FreeNavNodeController getNodeController(GraphNode graphNode)
	{
		// Each of these overrides assumes the base registry holds only free-navigation
		// controllers; any other type would raise ClassCastException here.
		return (FreeNavNodeController)super.getNodeController(graphNode);
	}
	
	@Override
	public FreeNavGraphController getGraphController(Graph graph)
	{
		return (FreeNavGraphController)super.getGraphController(graph);
	}
	
	@Override
	public FreeNavLinkController getLinkController(long linkId)
	{
		return (FreeNavLinkController)super.getLinkController(linkId);
	}
	
	@Override
	public void registerNodeController(NodeController controller)
	{
		super.registerNodeController(controller);
		// Only a controller with a graph node can complete pending links; the waiting set is
		// removed before the callbacks run, so each pending controller is notified once.
		if (controller.getGraphNode() != null)
		{
			synchronized(m_incompleteLinkControllers)
			{
				// Example: a link waiting on node 42 sits under key 42; registering the controller
				// for node 42 removes that set and passes the new controller to each link in it.
				Set<FreeNavLinkController> incompleteLinks = m_incompleteLinkControllers.remove(controller.getGraphNodeId());
				if (incompleteLinks != null)
				{
					for (FreeNavLinkController incompleteLink : incompleteLinks)
					{
						incompleteLink.onDestinationLoaded(controller);
					}
				}
			}
			
			synchronized(m_incompleteCommonLinkControllers)
			{
				Set<CommonLinkController> incompleteCommonLinks = m_incompleteCommonLinkControllers.remove(controller.getGraphNodeId());
				if (incompleteCommonLinks != null)
				{
					for (CommonLinkController incompleteCommonLink : incompleteCommonLinks)
					{
						incompleteCommonLink.onDestinationLoaded(controller);
					}
				}
			}
		}
	}
	
	@Override
	public void unregisterLinkController(LinkController linkController)
	{
		super.unregisterLinkController(linkController);
		synchronized(m_incompleteLinkControllers)
		{
			// The controller is dropped from its destination's pending set, but an emptied set
			// stays in the map until a node with that id registers.
			Set<FreeNavLinkController> controllers = m_incompleteLinkControllers.get(linkController.getDestinationNodeId());
			if (controllers != null)
			{
				controllers.remove(linkController);
			}
		}
	}
	
	public void registerIncompleteLinkController(FreeNavLinkController linkController)
	{
		if (linkController == null)
		{
			throw new IllegalArgumentException("No link controller specified");
		}
		
		synchronized(m_incompleteLinkControllers)
		{
			// Set created on first use per destination id; the HashSet ignores adding the same
			// controller twice.
			Set<FreeNavLinkController> controllers = m_incompleteLinkControllers.get(linkController.getDestinationNodeId());
			if (controllers == null)
			{
				controllers = new HashSet();
				m_incompleteLinkControllers.put(linkController.getDestinationNodeId(), controllers);
			}
			controllers.add(linkController);
		}
	}
	
	public void registerCommonLinkController(CommonLinkController commonLinkController)
	{
		synchronized(m_commonLinkControllers)
		{
			// One controller per common link; a second registration for the same link replaces the
			// first in this map.
			m_commonLinkControllers.put(commonLinkController.getCommonLink(), commonLinkController);
		}
		// Only links whose destination is not loaded yet are queued to be completed by
		// registerNodeController.
		if (!commonLinkController.isDestinationNodeLoaded())
		{
			synchronized(m_incompleteCommonLinkControllers)
			{
				Set<CommonLinkController> controllers = m_incompleteCommonLinkControllers.get(commonLinkController.getDestinationNodeId());
				if (controllers == null)
				{
					controllers = new HashSet();
					m_incompleteCommonLinkControllers.put(commonLinkController.getDestinationNodeId(), controllers);
				}
				controllers.add(commonLinkController);
			}
		}
	}
	
	public void unregisterCommonLinkController(CommonLinkController commonLinkController)
	{
		synchronized(m_commonLinkControllers)
		{
			m_commonLinkControllers.remove(commonLinkController.getCommonLink());
		}
		synchronized(m_incompleteCommonLinkControllers)
		{
			Set<CommonLinkController> controllers = m_incompleteCommonLinkControllers.get(commonLinkController.getDestinationNodeId());
			if (controllers != null)
			{
				controllers.remove(commonLinkController);
			}
		}
	}
	
	public CommonLinkController getCommonLinkController(GraphCommonLink commonLink)
	{
		CommonLinkController controller;
		synchronized(m_commonLinkControllers)
		{
			controller = m_commonLinkControllers.get(commonLink);
		}
		return controller;
	}
	
	public GraphCommonLink resolveCommonLink(int linkId)
	{
		return (GraphCommonLink)getDataAccess().findObject(GraphCommonLink.class, linkId);
	}
	
	public WidgetController getWidgetController(WidgetImplementation widget)
	{
		WidgetController controller;
		synchronized(m_widgetControllers)
		{
			controller = m_widgetControllers.get(widget);
		}
		return controller;
	}
	
	public void registerWidgetController(WidgetController controller)
	{
		// Registration is skipped when getWidget() is null, yet the map key is
		// getWidgetImplementation(), which must match the key used by getWidgetController.
		if (controller.getWidget() != null)
		{
			synchronized(m_widgetControllers)
			{
				m_widgetControllers.put(controller.getWidgetImplementation(), controller);
			}
		}
	}
	
	public void unregisterWidgetController(WidgetController controller)
	{
		if (controller.getWidget() != null)
		{
			synchronized(m_widgetControllers)
			{
				m_widgetControllers.remove(controller.getWidgetImplementation());
			}
		}
	}
	
	public void fireGraphDeviceChanged(Device device)
	{
		// Unloads the root graph if it has a controller, then unregisters, so later broadcasts
		// from the global context no longer reach this context.
		GraphController rootGraphController = getGraphController(m_rootGraph);
		if (rootGraphController != null)
		{
			rootGraphController.unloadGraph(true);
		}
		m_globalFreeNavContext.unregisterContext(this);
	}
	
	/**
	 * Depth-first search that matches by graph ID and returns the first match in pre-order; a
	 * wrapper with no graph ends that branch, and children that are not graph wrappers are
	 * skipped.
	 */
	protected FreeNavGraphWrapper findGraphWrapper(Graph graph, FreeNavGraphWrapper parent)
	{
		if ((graph == null) || (parent == null))
		{
			return null;
		}
		if (parent.getGraph() == null)
		{
			return null;
		}
		if (parent.getGraph().getID() == graph.getID())
		{
			return parent;
		}
		for (Object obj : parent.getChildrenVec())
		{
			if ((obj instanceof FreeNavGraphWrapper))
			{
				FreeNavGraphWrapper result = findGraphWrapper(graph, (FreeNavGraphWrapper)obj);
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}
}
