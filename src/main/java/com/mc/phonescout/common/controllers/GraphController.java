package com.mc.phonescout.common.controllers;

import com.mc.common.Log;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.CustomerEnvironment;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphPushDate;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

/**
 * Base graph controller class.
 * 
 */
public class GraphController implements DataObjectController
{
	/** Database text prefix*/
	private static String DB_PREFIX = "<div>"; //$NON-NLS-1$
	
	/** Database text suffix*/
	private static String DB_SUFFIX = "</div>"; //$NON-NLS-1$
	
	/** Image displayed for the graph nodes */
	public static final Image s_graphImage = new ImageIcon(UIDefines.IMG_GRAPH100).getImage();
	
	/** Image displayed for the not loaded graph nodes */
	public static final Image s_notLoadedGraphImage = new ImageIcon(UIDefines.IMG_GRAY_GRAPH100).getImage();
	
	// Global Phonescout context
	private final PhonescoutContext m_context; 
	
	// Controlled Tutorial Graph object
	protected Graph            m_graph;
	
	// Child graph and node controllers
	protected final Set<NodeController> m_childNodes = new HashSet<NodeController>(50);
	protected final Set<GraphController> m_childGraphs = new HashSet<GraphController>(25);
		
	// Event callback for the graph node received from the data source
	protected final DataObjectAvailableCallback m_objectAvailableCallback;
	
	// Basic graph data
	protected String           m_graphName;
	protected String           m_description;
	protected Date             m_lastUpdated;
	protected Point            m_currentLocation;
	protected NodeController   m_rootNode;
	
	// Graph push dates for each environment
	protected Map<CustomerEnvironment, Date> m_pushDates = new ConcurrentHashMap<CustomerEnvironment, Date>(5);
	
	// Controller state
	protected volatile boolean          m_isLoaded;
	protected volatile boolean          m_isLocked;
	protected volatile boolean          m_commitError = false;	
	/**
	 * Atomic, so remove can check and set the flag in one step.
	 */
	protected final AtomicBoolean       m_isRemoved = new AtomicBoolean();
	
	// Parent graph
	protected GraphController	   m_parentGraphController;
	
	/**
	 * Filled lazily by getDeviceScreenSize.
	 */
	protected Dimension m_deviceScreenSize = null;
	
	/**
	 * Constructs new graph with data from DB  
	 * @param graph tutorial graph
	 * @param parentController controller for the parent graph
	 * @param context context
	 */
	protected GraphController(final Graph graph,final GraphController parentController, final PhonescoutContext context)
	{
		m_graph = graph;
		m_context = context;
		m_isLoaded = false;
		m_rootNode = null;
		m_isLocked = false;
		m_parentGraphController = parentController;
		m_objectAvailableCallback = null;
		
		// Requires a non-null graph, because all basic fields are read from it. The graph starts
		// unloaded until onGraphLoaded.
		syncBasicFields();		
	
		Log.debug3(toString(),"Graph " + this + " loaded");
	}
	
	/**
	 * Constructs new graph loaded from external data source
	 * @param parentGraph parent graph
	 * @param location new graph location
	 * @param graphName graph name
	 * @param context component context
	 * @param dataObjectAvailableCallback notification receiver
	 */
	protected GraphController(final GraphController parentGraph, final Point location, final String graphName,final PhonescoutContext context,final DataObjectAvailableCallback dataObjectAvailableCallback)
	{	
		// Created without a data object, so getGraphId returns 0 and toString shows "none" until
		// setDataObject. It counts as loaded because there is nothing to fetch.
		m_graph = null;
		m_context = context;
		m_graphName = graphName;
		m_lastUpdated = new Date(System.currentTimeMillis());
		m_currentLocation = location;
		m_rootNode = null;
		m_isLoaded = true;
		m_isRemoved.set(false);	
		
		m_parentGraphController = parentGraph;
		m_objectAvailableCallback = dataObjectAvailableCallback;
		
		Log.debug3(toString(),"New " + this + " created");
	}
	
	/**
	 * @return associated tutorial graph data object 
	 */
	public Graph getGraph() { return m_graph; }
	
	/**
	 * @return tutorial graph name
	 */
	public String getGraphName() { return m_graphName; }
	
	/**
	 * @return controlled tutorial graph DB ID or 0 if data object wasn't set yet
	 */
	public int getGraphId() 
	{
		// 0 stands for "no data object yet", not a stored ID.
		return m_graph != null ? m_graph.getID() : 0;
	}
	
	/**
	 *  @return true if controlled node cannot be modified interactively
	 */
	public boolean isLocked() { return m_isLocked; }
	
	/**
	 * @return true if the controlled graph was removed
	 */
	public boolean isRemoved() { return m_isRemoved.get(); }
	
	/**
	 * @return parent graph controller or null if this is a root graph
	 */
	public GraphController getParentGraphController() { return m_parentGraphController; }
	
	/**
	 * @return controller tutorial graph root node (may return null if not set yet)
	 */
	public NodeController getRootNode() { return m_rootNode; }
	
	/**
	 * @return tutorial graph description
	 */	
	public String getDescription() { return m_description; }
	
	/**
	 * @return size of graph node to display in schematic view and device's display
	 */
	public Dimension getNodeSize() 
	{ 
		Dimension deviceScreen = getDeviceScreenSize();
		// Each side is half the device screen, rounded down. For example, 320x480 gives 160x240,
		// and 321x481 also gives 160x240.
		return new Dimension(deviceScreen.width / 2, deviceScreen.height / 2);
	}

	/**
	 * @return size of device's screen
	 */
	public Dimension getDeviceScreenSize() 
	{
		// The size is resolved once and cached. A child takes its parent's size, and only a root
		// graph asks the device. Changing the parent later does not clear the cache.
		if (m_deviceScreenSize == null)
		{
			if (m_parentGraphController != null)
				m_deviceScreenSize = m_parentGraphController.getDeviceScreenSize();
			else if (m_graph != null)
				m_deviceScreenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
			else
				throw new IllegalStateException("Programming error: No graph object or parent graph specified");
		}
		
		return m_deviceScreenSize;
	}	
	/**
	 * @return child nodes (safe to iterate)
	 */
	public List<NodeController> getChildNodes()
	{
		synchronized(m_childNodes)
		{
			// The copy is made under the lock so callers can iterate without holding it. Callers
			// can also register or unregister children while iterating, as unloadChildNodes and
			// remove do.
			List<NodeController> result = new ArrayList<NodeController>(m_childNodes.size());
			result.addAll(m_childNodes);
			return result;
		}
	}
	
	/**
	 * @return child graph (safe to iterate)
	 */
	public List<GraphController> getChildGraphs()
	{
		synchronized(m_childGraphs)
		{
			List<GraphController> result = new ArrayList<GraphController>(m_childGraphs.size());
			result.addAll(m_childGraphs);
			return result;
		}
	}
	
	/**
	 * @return context
	 */
	public PhonescoutContext getContext() { return m_context; }
	
	/**
	 * @return true if the specified node controller is a child of this graph
	 */
	public boolean containsChild(final NodeController nodeController)
	{
		synchronized(m_childNodes)
		{
			return m_childNodes.contains(nodeController);
		}
	}
	
	/**
	 * @return graph's current location
	 */
	public Point getCurrentLocation() { return new Point(m_currentLocation); }
	
	/**
	 * @return true if the controlled graph object is loaded
	 */
	public boolean isLoaded() { return m_isLoaded; }
	
	/**
	 * Sets the controller's parent graph controller
	 * @param parentController new parent controller
	 */
	public void setParentGraphController(final GraphController parentController)
	{
		if (parentController == null)
			throw new IllegalArgumentException("No parent graph specified");
		
		// The change handler runs only when the parent actually differs, but views are always
		// refreshed.
		if (m_parentGraphController != parentController)
		{
			m_parentGraphController = parentController;
			handleParentGraphControllerChange();
		}
		
		refreshViews(false,true);
	}
		
	/**
	 * Locks graph to stop any interactive modifications
	 * @param isLocked true if graph data shall not be modified
	 */
	public void setLocked(final boolean isLocked) 
	{ 
		m_isLocked = isLocked; 
		refreshViews(true,true);
		
		// The lock on this set is held while each child locks its own children. Locks are
		// therefore always taken parent first, then child.
		synchronized(m_childGraphs)
		{
			for(GraphController childGraph : m_childGraphs)
				childGraph.setLocked(isLocked);
		}
	}	
	
	/**
	 * Register the specified node controller as a child of the controlled graph
	 * @param nodeController node controller to register
	 */
	public void registerChildNode(final NodeController nodeController)
	{
		if (nodeController == null)
			throw new IllegalArgumentException("No node specified");
		
		synchronized(m_childNodes)
		{
			m_childNodes.add(nodeController);
		}
	}
	
	/**
	 * Unregister the specified node as a child of the controlled graph
	 * @param nodeController node to unregister
	 */
	public void unregisterChildNode(final NodeController nodeController)
	{
		if (nodeController != null)
		{
			synchronized(m_childNodes)
			{
				m_childNodes.remove(nodeController);
			}
		}
	}
	
	/**
	 * Register the specified graph controller as a child of the controlled graph
	 * @param graphController graph to register as a child of the controlled graph
	 */
	public void registerChildGraph(final GraphController graphController)
	{
		if (graphController == null)
			throw new IllegalArgumentException("No graph specified");
		
		synchronized(m_childGraphs)
		{
			m_childGraphs.add(graphController);
		}
	}	

	/**
	 * Unregister the specified graph controller as a child of the controlled graph
	 * @param graphController graph controller to unregister
	 */	
	public void unregisterChildGraph(final GraphController graphController)
	{
		if (graphController != null)
		{
			synchronized(m_childGraphs)
			{
				m_childGraphs.remove(graphController);
			}
		}
	}
	
	/**
	 * Changes the controlled graph name
	 * @param newName new graph name
	 * @param dataOperation data operation for updating data object
	 */
	public void setNewName(final String newName,final DataOperation dataOperation)
	{
		if (newName == null)
			throw new IllegalArgumentException("No new name specified");
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		// The update runs later, when the data operation applies it. getGraph() is read at that
		// time, so a controller created without a data object works as long as setDataObject has
		// run by then.
		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)				
					graph.setName(newName);
				else
					throw new IllegalStateException("Programming error: graph doesn't have a data object");
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);	
		// The in-memory name changes immediately, before the deferred data update runs.
		m_graphName = newName;
		handleNameChange();
		refreshViews(false,true);
		Log.debug3(toString(),"Graph changed to \"" + newName + "\"");
	}
		
	/**
	 * Changes the controlled graph description
	 * @param description new graph description
	 * @param dataOperation data operation for updating data object
	 */
	public void setNewDescription(final String description,final DataOperation dataOperation)
	{
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		// A null description is accepted. wrapToDBFormat then stores null rather than a wrapped
		// empty string.
		m_description = description;

		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)				
					graph.setDescription(wrapToDBFormat(description));
				else
					throw new IllegalStateException("Programming error: tutorial graph doesn't have a data object");
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);	
		refreshViews(true,true);			
	}	
	
	/**
	 * Changes the graph's push time to the current time
	 * @param environment environment for which push time is changed
	 * @param dataOperation data operation
	 */
	public void setNewPushDate(final CustomerEnvironment environment,final DataOperation dataOperation)
	{
		if (environment == null)
			throw new IllegalArgumentException("No environment specified");
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		// The time is taken once, so the data object, m_pushDates and the children all get the
		// same value.
		final Date newPushDate = new Date(System.currentTimeMillis());
		
		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)				
				{
					GraphPushDate graphPushDate = null;
					// An existing push date is matched by environment ID. A new one is created
					// only if the graph has none for that environment.
					for(GraphPushDate possibleGraphPushDate : graph.getGraphPushDates())
						if (environment.getID() == possibleGraphPushDate.getCustomerEnvironmentID())
						{
							graphPushDate = possibleGraphPushDate;
							break;
						}
					
					if (graphPushDate == null)
					{
						graphPushDate = graph.newGraphPushDate();
						graphPushDate.setGraph(graph);
						graphPushDate.setCustomerEnvironment(environment);
					}
					
					graphPushDate.setPushTime(newPushDate);
				}
				else
					throw new IllegalStateException("Programming error: graph doesn't have a data object");
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);			
		m_pushDates.put(environment,newPushDate);
		
		updateLastPushDate(newPushDate, environment);
		
		synchronized(m_childGraphs)
		{
			// Children only get the notification and refresh. Their own m_pushDates are not
			// written, since getOldestPushDate reads the root's map.
			for(GraphController child : m_childGraphs)
				child.updateLastPushDate(newPushDate, environment);
		}
		
		Log.debug3(toString(),"Graph push time updated for environment \"" + environment.getName() + "\"");		
	}

	/**
	 * Changes the graph's location
	 * @param newLocation new graph location
	 * @param dataOperation data operation to accumulate data changes
	 */
	public void setNewLocation(final Point newLocation,final DataOperation dataOperation)
	{
		if (newLocation == null)
			throw new IllegalArgumentException("No location specified");
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)
				{				
					graph.setLayoutX(newLocation.x);
					graph.setLayoutY(newLocation.y);
				}
				else
					throw new IllegalStateException("Programming error: graph doesn't have a data object");
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);		
		m_currentLocation = newLocation;
		refreshViews(false,true);		
		
		Log.debug3(toString(),"Graph location cahnged to " + newLocation);
	}

	/**
	 * Changes the graph's root node
	 * @param newRootNode new graph root node
	 * @param dataOperation data operation for updating data object
	 */
	public void setNewRootNode(final NodeController newRootNode,final DataOperation dataOperation)
	{	
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)
				{	
					if (newRootNode != null)
						graph.setRootGraphNode(newRootNode.getGraphNode());
					else
						graph.setRootGraphNode(null);
				}
				else
					throw new IllegalStateException("Programming error: graph doesn't have a data object");				
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);		
		// The old root is demoted before the new one is promoted. If both are the same node, it
		// ends up still marked as root. Null clears the root.
		if (m_rootNode != null)
			m_rootNode.onBecameRootNode(false);
		
		if (newRootNode != null)
			newRootNode.onBecameRootNode(true);
		
		m_rootNode = newRootNode;
		
		Log.debug3(toString(),"Graph root node changed to " + newRootNode);
	}
		
	/**
	 * Changes the controlled graph parent graph
	 * @param newParent new graph parent graph
	 * @param dataOperation data operation to update the Data Source
	 */
	public void setNewParentGraph(final GraphController newParent,final DataOperation dataOperation)
	{
		if (newParent == null)
			throw new IllegalArgumentException("No parent graph specified");
		if (dataOperation == null)
			throw new IllegalArgumentException("No data operation specified");
		
		final Runnable dataUpdate = new Runnable()
		{
			@Override
			public void run() 
			{ 
				Graph graph = getGraph();
				if (graph != null)				
					graph.setParentGraph(newParent.getGraph());
				else
					throw new IllegalStateException("Programming error: graph doesn't have a data object");
			}
		};
		
		dataOperation.addDataUpdate(dataUpdate);		
		// This only changes the controller link and refreshes. Child registration sets are not
		// touched here.
		setParentGraphController(newParent);		
		
		Log.debug3(toString(),"Parent graph changed to " + newParent);		
	}
	
	/**
	 * Called when the controlled graph's push time is changed 
	 * @param newDate new graph's push time 
	 * @param environment environment for which push time was changed changed
	 */
	public void updateLastPushDate(final Date newDate,final CustomerEnvironment environment)
	{
		handlePushTimeChange(environment);
		refreshViews(false,false);
	}
	
	/**
	 * Called when the controlled graph last modified date is modified
	 * @param newDate new last modified graph date 
	 */
	public void updateLastModified(final Date newDate)
	{	
		if (newDate == null)
			throw new IllegalArgumentException("No last updated date specified");
		
		// The date only moves forward. A date equal to or older than the current one is ignored,
		// with no handler call and no refresh.
		if (m_lastUpdated == null || newDate.compareTo(m_lastUpdated) > 0)
		{
			m_lastUpdated = newDate;
			handleLastUpdatedChanged(newDate);
			refreshViews(false,false);
		}
	}
	
	/**
	 * Called when the data object starts loading
	 */
	public void onGraphLoadStarted()
	{
		m_isLoaded = false;
		refreshViews(false,true);
	}

	/**
	 * Called when the controlled graph data is available 
	 */	
	public void onGraphLoaded()
	{
		try
		{
			// The loaded flag is set before handlers and listeners run, so they and the views all
			// see the graph as loaded.
			m_isLoaded = true;
			loadPushDates();
			handleGraphLoaded();
			
			// Notify context about new controller 
			m_context.fireControllerLoaded(this);
					
			// Notify children about loading the parent graph
			for(GraphController graphController : getChildGraphs())
				graphController.refreshViews(false,true);
				
			// Refresh all the views because loading graph may change their state
			refreshViews(true,true,true);
		}
		catch(Exception ex)
		{
			Log.error("Unable to process graph load event for " + this,ex);
			m_context.fireWarnMessage(this,
								      Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH,
								      Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
		}
	}
	
	/**
	 * Refreshes all the views that depend on on the controlled graph
	 */
	public void refreshViews()
	{
		refreshViews(true,true,true);
	}
	
	/** Unloads controlled graph data
	 * @param recursive true if child graphs and nodes shall be unloaded recursively
	 */
	public void unloadGraph(final boolean recursive)
	{
		try
		{		
			// The loaded flag is cleared first, so views refreshed by the handlers already see the
			// graph as unloaded.
			m_isLoaded = false;
			handleGraphUnloaded(recursive);
			unloadChildNodes();
			// The recursive flag is passed to handleGraphUnloaded and unloadChildGraphs. Called
			// with false, unloadChildGraphs does nothing.
			unloadChildGraphs(recursive);
		
			// Notify context about unloading a graph controller and remove it from controllers map
			m_context.fireControllerUnloaded(this);
			m_context.unregisterGraphController(this);
		
			Log.debug3(toString(),"Graph controller unloaded");		
		}		
		catch(Exception ex)
		{
			Log.error("Unable to unload " + this,ex);
			m_context.fireWarnMessage(this,
								      Messages.MSG_COMPONENT_UNABLE_TO_UNLOAD_THE_OBJECT,
								      Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}
	}
	
	/**
	 * @return text description of the controller and controlled data object for debug
	 */
	public String toString() 
	{
		return "[Graph: id: " + (m_graph != null ? m_graph.getID() : "none") + "]";
	}

	public void setDataObject(DataObject dataObject) 
	{
		// Objects that are not a Graph are ignored entirely, with no unlock, callback or
		// registration.
		if (dataObject instanceof Graph)
		{
			m_graph = (Graph)dataObject;
			m_isLocked = false;
			handleDataObjectSet();
			
			refreshViews(true,true);
			
			if (m_objectAvailableCallback != null)
			{
				// A failing callback is reported but does not stop the controller from being
				// registered with the context below.
				try
				{				
					m_objectAvailableCallback.dataObjectAvailable(this);
				}
				catch(Exception ex)
				{
					Log.error("Unable to notify object callback for " + this,ex);
					m_context.fireErrorMessage(this,
							                   Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT,
							                   Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
				}
			}			
			
			m_context.registerGraphController(this);
			
			Log.debug3(toString(),"Graph data object avaiable");		
				
		}
	}

	public DataObject[] getDataObjects() 
	{
		// Returns null, not an empty array, while no data object is set.
		return m_graph != null ? new DataObject[] {m_graph} : null;
	}

	@Override
	public void syncWithDataObject() 
	{
		if (m_graph == null)
			throw new IllegalStateException("Controller doesn't have a data object to sync with ");
			
		if (!m_graph.isDeletedObject())
		{
			syncBasicFields();
			
			if (m_rootNode != null)
				m_rootNode.onBecameRootNode(false);
			
			// The root controller is looked up again from the context on every sync, because the
			// stored root node may have changed.
			m_rootNode = m_context.getNodeController(m_graph.getRootGraphNode());
			
			if (m_rootNode != null)
				m_rootNode.onBecameRootNode(true);
		
			// If the parent changed in the data source, this controller moves from the old
			// parent's child set to the new parent controller's set.
			if (m_parentGraphController != null && m_graph.getParentGraph() != m_parentGraphController.getGraph())
			{
				m_parentGraphController.unregisterChildGraph(this);
				
				final GraphController graphController = m_context.getGraphController(m_graph.getParentGraph());
				graphController.registerChildGraph(this);
				
				m_parentGraphController = graphController;
				handleParentGraphControllerChange();				
			}
		}
		else
		{
			// A graph deleted in the data source is marked removed, detached from its parent and
			// unloaded before the removal handler runs.
			m_isRemoved.set(true);
			if (m_parentGraphController != null)
				m_parentGraphController.unregisterChildGraph(this);
			unloadGraph(true);
			handleGraphRemoved();
		}
	}
	
	public void remove(final DataOperation dataOperation) 
	{
		// Only the first call does any work. Later calls, including concurrent ones, do nothing.
		if (m_isRemoved.compareAndSet(false,true))
		{
			try
			{
				if (dataOperation == null)
					throw new IllegalArgumentException("No data operation specified");
				
				// Remove graph from the data source		
				m_context.getDataManager().removeDataObjects(dataOperation,new DataObject[] {m_graph});
				

				// Snapshots are taken because removing a child may unregister it from these sets
				// during the loop.
				final List<NodeController> nodesToRemove;
				synchronized(m_childNodes)
				{
					nodesToRemove = new ArrayList<NodeController>(m_childNodes.size());
					nodesToRemove.addAll(m_childNodes);
				}
				
				// Remove all the children nodes from data source
				for (NodeController nodeController : nodesToRemove)
					nodeController.remove(dataOperation,false);
				
				final List<GraphController> graphsToRemove;
				synchronized(m_childGraphs)
				{
					graphsToRemove = new ArrayList<GraphController>(m_childGraphs.size());
					graphsToRemove.addAll(m_childGraphs);
				}				
				
				// Remove all the children graphs from data source
				for (GraphController graphController : graphsToRemove)
					graphController.remove(dataOperation);
				
				if (m_parentGraphController != null)
					m_parentGraphController.unregisterChildGraph(this);
				
				unload();
				handleGraphRemoved();
				m_context.addRemovedObject(m_graph,this);
				
				Log.debug3(toString(),"Controller removed");				
			}
			catch(Exception ex)
			{
				Log.error("Unable to remove " + this,ex);
				m_context.fireWarnMessage(this,
								          Messages.MSG_COMPONENT_UNABLE_REMOVE_OBJECT,
								          Messages.MSG_COMPONENT_TRY_TO_REMOVE_SELECTED_OBJECT_AGAIN);				
			}
		}
	}
	
	public void unload() 
	{
		unloadGraph(false);		
	}

	public void objectCommitError(final String errorMessage) 
	{
		Log.error(toString(),"Unable to commit " + this + ": " + errorMessage);
		m_context.fireErrorMessage(this,
								   errorMessage,
								   Messages.MSG_COMPONENT_TRY_REMOVING_THIS_GRAPH_AND_CREATING_A_NEW_ONE);
		// This class never clears the error flag. The graph is unlocked so the user can act on the
		// error.
		m_commitError = true;
		handleObjectCommitError();
		m_isLocked = false;
		refreshViews(false,true);
	}

	public void objectComitted() 
	{
		refreshViews(false,true);
	}
	
	@Override
	public String getName() 
	{
		return Messages.MSG_COMPONENT_GRAPH + " \"" + m_graphName + "\"";
	}

	/** Updates the encapsulated view */
	protected final void refreshViews(final boolean refreshInstances,final boolean refreshCollapsedGraphs) {  refreshViews(refreshInstances,refreshCollapsedGraphs,false); }
	
	/** Updates the encapsulated view 
	 * @param refreshInstances refreshes every tutorial graph instance view
	 * @param refreshCollapsedGraphs refreshes every collapsed sub-graph view
	 * @param refreshNoces refreshes every node of the tutorial graph and its sub-graphs.
	 */
	protected void refreshViews(final boolean refreshInstances,final boolean refreshCollapsedGraphs,final boolean refreshNoces){}
	
	/**
     * Operation which is executed when the tutorial graph's parent graph is changed 
	 */
	protected void handleParentGraphControllerChange() {}
	
	/**
	 * Operation which is executed when the tutorial graph's name is changed
	 */
	protected void handleNameChange() {}
	
	/**
     * Operation which is executed when the tutorial graph's push time is changed 
	 */
	protected void handlePushTimeChange(final CustomerEnvironment environment) {}
	
	/**
     * Operation which is executed when the tutorial graph's last updated date is changed
	 */
	protected void handleLastUpdatedChanged(final Date newDate) {}
	
	/**
     * Operation which is executed when the tutorial graph's data has be loaded
	 */
	protected void handleGraphLoaded() {}
	
	/**
     * Operation which is executed when the tutorial graph was unloaded
	 * @param recursive true if tutorial nodes shall be recursively unloaded for the children graphs
	 */
	protected void handleGraphUnloaded(final boolean recursive) {}
	
	/**
     * Operation which is executed when the tutorial graph was set to the controller
	 */
	protected void handleDataObjectSet() {}
	
	/**
     * Operation which is handling the commit error
	 */
	protected void handleObjectCommitError() {}
	
	/**
     * Operation which is executed when the tutorial graph was removed from the Data Source
	 */
	protected void handleGraphRemoved() {}
	
	/**
	 * Unloads all the children graph controllers
	 * @param recurseUnload true if unload shall be recursive
	 */
	protected void unloadChildGraphs(final boolean recurseUnload)
	{
		if (recurseUnload)
		{
			for(GraphController graph : getChildGraphs())
				graph.unloadGraph(recurseUnload);
		}
	}
	
	/**
	 * Unloads all the children node controllers
	 */
	protected void unloadChildNodes()
	{
		for(NodeController node : getChildNodes())
			node.unload();
	}
	
	/**
	 * Loads push dates from DB and stores them in memory
	 */
	protected void loadPushDates()
	{
		// m_graph must be set. ConcurrentHashMap rejects null keys and values, so a push date
		// without an environment or a time throws here.
		for(GraphPushDate date : m_graph.getGraphPushDates())
			m_pushDates.put(date.getCustomerEnvironment(),date.getPushTime());
	}
	
	/**
	 * Synchronizes basic graph properties with database
	 */
	protected void syncBasicFields()
	{
		m_graphName = m_graph.getName();
		m_description = unwrapFromDBFormat(m_graph.getDescription());		
		m_lastUpdated = m_graph.getLastModifiedOn();
		m_currentLocation = new Point(m_graph.getLayoutX(),m_graph.getLayoutY());
		// The removed flag follows the data object's deleted state, so a sync can clear it as well
		// as set it.
		m_isRemoved.set(m_graph.isDeletedObject());
	}
	
	/**
	 * @return true if latest graph changes were not pushed to all the environments
	 */
	protected boolean hasUnpushedChanges()
	{
		// A missing push date or a missing last-modified date counts as unpushed. For example, if
		// last updated is 10:05 and the oldest push is 10:00, the result is true. If they are
		// equal, the result is false.
		final Date oldestPushDate = getOldestPushDate();
		if (oldestPushDate == null || m_lastUpdated == null)
			return true;
	
		return m_lastUpdated.compareTo(oldestPushDate) > 0;
	}
	
	/**
	 * @return the oldest push date for the controlled graphs in all environments
	 */
	protected Date getOldestPushDate()
	{
		// Child graphs always delegate to the top-most graph, so only the root's m_pushDates
		// decide unpushed state. With no push dates this returns null.
		if (m_parentGraphController == null)
		{
			Date result = null;
			for(Date pushDate : m_pushDates.values())
				if (result == null || result.compareTo(pushDate) > 0)
					result = pushDate;
			
			return result;
		}
		else
			return m_parentGraphController.getOldestPushDate();
	}
	
	/**
	 * Converts text read from the database to regular text
	 * @param text text read from database
	 * @return text with a database prefix and suffix removed
	 */
	protected static String unwrapFromDBFormat(final String text)
	{
		if (text == null)
			return null;
		
		// Only text wrapped on both ends is stripped, and only one layer. For example,
		// "<div>abc</div>" has length 14, so endIndex = 14 - 6 = 8 and substring(5, 8) gives
		// "abc". "<div></div>" gives "". The prefix and suffix cannot overlap, so any match is at
		// least 11 characters long and the substring bounds are always valid.
		if (text.startsWith(DB_PREFIX) && text.endsWith(DB_SUFFIX))
		{
			final int endIndex = text.length() - DB_SUFFIX.length();
			return text.substring(DB_PREFIX.length(),endIndex);
		}
		else
			return text;
	}
	
	/**
	 * Converts regular text to the database format 
	 * @param text regualar text
	 * @return text with the database prefix and suffix added
	 */
	protected static String wrapToDBFormat(final String text)
	{
		if (text == null)
			return text;
		
		// Inverse of unwrapFromDBFormat. Text that already carries the wrapper gets a second
		// layer, and unwrapping removes only the outer one.
		return DB_PREFIX + text + DB_SUFFIX;
	}
}
