/*
 * Keeps the set of free-navigation contexts that register themselves and forwards graph events to
 * them. Rename and removal touch only contexts with a controller for the graph; each runs in its
 * own undoable data operation that is committed at once, and the method reports whether any
 * context acted. Unload also applies only to contexts with a controller. Device changes go to
 * every registered context, and each of those then unregisters itself.
 */
package com.mc.phonescout.freenav;

import com.mc.obmodel.Graph;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.studio.DAStudioContext;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GlobalFreeNavContext extends DAStudioContext
{
	private Set<FreeNavContext> m_registeredContexts = Collections.synchronizedSet(new HashSet<FreeNavContext>());
	
	public GlobalFreeNavContext(MainFrame mainFrame)
	{
		super(mainFrame);
	}

	public void registerContext(FreeNavContext context)
	{
		synchronized(m_registeredContexts)
		{
			m_registeredContexts.add(context);
		}
	}
	
	public void unregisterContext(FreeNavContext context)
	{
		synchronized(m_registeredContexts)
		{
			m_registeredContexts.remove(context);
		}
	}
	
	public boolean fireGraphRenamed(Graph graph, String newName)
	{
		boolean graphRenamed = false;
		// The loop runs over what copySynchronized returns rather than the set itself, as a
		// context may unregister during the broadcast.
		for (FreeNavContext context : copySynchronized(m_registeredContexts))
		{
			GraphController graphController = context.getGraphController(graph);
			if (graphController != null)
			{
				DataOperation dataOperation = context.getDataManager().createUndoableDataOperation("Rename graph", getClass().getName());
				graphController.setNewName(newName, dataOperation);
				dataOperation.commit();
				graphRenamed = true;
			}
		}
		return graphRenamed;
	}
	
	public void fireGraphUnloaded(Graph graph)
	{
		for (FreeNavContext context : copySynchronized(m_registeredContexts))
		{
			GraphController graphController = context.getGraphController(graph);
			if (graphController != null)
			{
				graphController.unloadGraph(true);
			}
		}
	}
	
	public void fireGraphDeviceChanged(Graph graph)
	{
		for (FreeNavContext context : copySynchronized(m_registeredContexts))
		{
			// Passes the graph's device, and each context unregisters itself, so a second call
			// reaches none of the same contexts.
			context.fireGraphDeviceChanged(graph.getDevice());
		}
	}
	
	public boolean fireGraphRemoved(Graph graph)
	{
		boolean graphRemoved = false;
		for (FreeNavContext context : copySynchronized(m_registeredContexts))
		{
			GraphController graphController = context.getGraphController(graph);
			if (graphController != null)
			{
				DataOperation dataOperation = context.getDataManager().createUndoableDataOperation("Remove graph", getClass().getName());
				graphController.remove(dataOperation);
				dataOperation.commit();
				graphRemoved = true;
			}
		}
		return graphRemoved;
	}
}
