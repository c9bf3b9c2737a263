/*
 * Loads graphs in the background and records which graphs are loading and which are loaded, so a
 * graph is not loaded twice. loadGraph decides under both locks whether to start, stores a
 * GraphLoadListener for the graph and hands the first customer graph to the background task
 * manager. The worker thread holds a static lock for the whole load. It loads the graph
 * collection, registers child graph controllers, loads each node and reports percentage progress.
 * The listener is attached to each collection while it loads, so every object added during the
 * load gets a synced controller. Finishing moves the graph from in-progress to loaded; cancelling
 * or unloading its controller removes it.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.callback.IDataAdded;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.ControllerLoadStateListener;
import com.mc.ui.framework.controllers.DataObjectController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GraphLoader implements ControllerLoadStateListener
{
	// IMPLEMENTATION DETAILS
	private static final Lock s_graphLoadLock = new ReentrantLock();

	// DATA MEMBERS
	protected final Set<Graph> m_loadedGraphs=new HashSet<>();
	/**
	 * A key here means a load was queued and has not yet finished, been cancelled or had its
	 * controller unloaded; the value is what cancelLoading uses to stop it. Where both locks are
	 * nested, this map's lock is taken first.
	 */
	protected final Map<Graph,GraphLoadListener> m_graphsInProgess=new HashMap<>();
	protected final DataAccess m_dataAccess;
	protected final PhonescoutContext m_context;

	// CTOR's
	public GraphLoader(PhonescoutContext context)
	{
		if(context==null)
			throw new IllegalArgumentException("No context specified");
		m_context=context;
		m_dataAccess=context.getDataAccess();
		// Registered so that controllerUnLoaded can clear both records when a graph's controller
		// goes away.
		m_context.addControllerLoadStateListener(this);
	}

	// IMPLEMENTATION
	public void cancelLoading(Graph graph)
	{
		if(graph==null)
			throw new IllegalArgumentException("No graph specified");
		// The entry is removed before the flag is set, so a later loadGraph call for the same
		// graph may start again. The running worker stops only at its next cancel check: the start
		// of processGraphLoadRequest or before each node.
		synchronized(m_graphsInProgess) {
			GraphLoadListener listener=m_graphsInProgess.remove(graph);
			if(listener!=null) listener.cancelLoading();
		}
	}

	public boolean isGraphLoaded(Graph graph)
	{
		if(graph==null)
			throw new IllegalArgumentException("No graph specified");
		boolean contains;
		synchronized(m_loadedGraphs) {
			contains=m_loadedGraphs.contains(graph);
		}
		return contains;
	}

	/**
	 * When progress listener is specified, its <code>notifyProgress</code>
	 * will be called with the loading progress in percent.
	 * When loading is finished, listener <code>notifyCompleted</code>
	 * will be called. Loading is done in a background task.
	 * @param graph valid graph object that has to be loaded.
	 * @param forceReload true to force reload, false to not reload already loaded graph
	 * @param progressListener listener for reporting loading progress.
	 * @return true if load has started, false otherwise (incl. if graph is already loaded)
	 */
	public boolean loadGraph(final Graph graph, final boolean forceReload, GraphLoadProgressListener progressListener) {
		try{
			final GraphLoadListener loadListener;
			boolean doLoadGraph;
			synchronized(m_graphsInProgess) {

				synchronized(m_loadedGraphs) {			
					// In progress gives false. Not loaded gives true. Loaded gives true only with
					// forceReload, e.g. a loaded graph with forceReload false gives false.
					if(!m_graphsInProgess.containsKey(graph))
						doLoadGraph=!m_loadedGraphs.contains(graph) || forceReload; 
					else
						doLoadGraph=false;
				}				

				//
				// If graph load was started - add listener to get notified on
				// load completed and handle new objects
				if(doLoadGraph) {
					// Stored before the task is submitted, so cancelLoading can reach the listener
					// even before the worker starts.
					loadListener = new GraphLoadListener(graph,progressListener,m_context);	// listener is added to collections in worker thread
					m_graphsInProgess.put(graph, loadListener);
				} else
					loadListener = null;
			}	

			//
			// Do start graph load
			if(doLoadGraph) {
				// Only the first customer graph is loaded. With none, only the progress listener
				// hears of the error, and the method still returns true.
				final CustomerGraph[] customerGraphs=graph.getCustomerGraphs();
				if(customerGraphs!=null && customerGraphs.length>0) {
					final CustomerGraph customerGraph=customerGraphs[0];				

					// Load in background thread
					m_context.getBackgroundTaskManager().executeTask("Load graph "+graph.getID(),
							new Runnable(){public void run() {processGraphLoadRequest(customerGraph,forceReload,loadListener);}});
				} else if(progressListener!=null)
					progressListener.notifyError(Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH);
			}

			return doLoadGraph;
		} catch(Exception e) {
			Log.error("Unable to  start loading "+graph.getName()+"("+graph.getID()+")",e);
			m_context.fireErrorMessage(null, Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH,
					Messages.MSG_COMPONENT_TRY_AGAIN_AFTER_SEVERAL_SECONDS_IF_ISSUE_PERSISTS_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THI);
			return false;
		}
	}

	// IMPLEMENTATION
	/**
	 * Template method that subclasses may override to do additional processing
	 * when a graph node is loaded.
	 * @param graphNode
	 */
	protected void handleNodeLoaded(GraphNode graphNode) {
		//subclass should override as needed.
	}

	/**
	 * Template method that subclasses may override to do additional processing
	 * when a graph link is loaded.
	 * @param graphLink
	 */
	protected void handleLinkLoaded(GraphLink graphLink) {
		//subclass should override as needed.
	}

	// IMPLEMENTATION
	protected void processGraphLoadRequest(CustomerGraph customerGraph,boolean forceReload,GraphLoadListener loadListener)
	{
		try{
			
			// A load cancelled while still queued does no work at all.
			if(loadListener.isCancelled())
				return;		// canceled 

			Graph graph=customerGraph.getGraph();
			if(graph!=null)
				Log.debug2("Graph loader", "Graph \""+graph.getName()+"\" ("+graph.getID()+"): loading");
			else
				Log.debug2("Graph loader", "Graph \""+customerGraph.getGraphID()+"\"): loading");
			// Removing the collection first makes the following forceCollectionLoad fetch the data
			// again instead of keeping what is already there.
			if(forceReload) unloadGraph(customerGraph);
			loadGraph(customerGraph,loadListener);									

		} catch(Exception e) {
			// This path reports straight to the progress listener and leaves the listener's cancel
			// flag as it was.
			Log.error("Unable to load graph with ID "+customerGraph.getGraphID(),e);
			ProgressListener progressListener=loadListener.getProgressListener();
			if(progressListener!=null) progressListener.notifyError(e.getMessage());				 
		}
	}


	// INTERFACE ControllerLoadStateListener
	@Override
	public void controllerUnLoaded(Controller controller) {
		// Only graph controllers matter here. Clearing both records means the next loadGraph for
		// this graph starts a fresh load.
		if(controller instanceof GraphController) {
			final Graph graph=((GraphController)controller).getGraph();
			if(graph!=null){
				synchronized(m_graphsInProgess) {
					m_graphsInProgess.remove(graph);
				}
				synchronized(m_loadedGraphs) {
					m_loadedGraphs.remove(graph);
				}
			}
		}
	}


	@Override public void controllerLoaded(Controller controller) {} 

	// IMPLEMENTATION
	private void unloadGraph(CustomerGraph customerGraph)
	{
		customerGraph.forceCollectionRemoval();
	}

	// IMPLEMENTATION
	private void loadGraph(CustomerGraph customerGraph,GraphLoadListener listener)       
	{
		try{
			// The lock is held through the main graph, child graphs, every node and completion, so
			// a second graph waits for the whole of the first.
			s_graphLoadLock.lock();
			customerGraph.forceCollectionLoad();	// should load graph (if it's not loaded yet)

			// The graph is looked up again by ID after the customer graph collection has been
			// loaded.
			Graph graph=(Graph)m_dataAccess.findObject(Graph.class, customerGraph.getGraphID());
			if(graph!=null){

				// Order matters: the main graph must create its controller before child graphs can
				// register on it. Completion comes last, after all nodes.
				GraphController graphController=loadMainGraph(graph,listener);
				loadChildGraphs(graphController);
				loadChildNodes(graph,listener);
				// onGraphLoaded runs even after a cancel, because loadFinished checks the flag
				// only for its own work.
				notifyCompleted(listener,graphController);
			} else
				notifyError(listener, "Customer graph doesn't have graph object");
		}catch(Exception e) {
			Log.error("Unable to load graph "+customerGraph.getGraphID(),e);
			notifyError(listener, Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH);
		} finally{
			s_graphLoadLock.unlock();
		}

	}

	// IMPLEMENTATION
	private GraphController loadMainGraph(Graph graph,GraphLoadListener listener)
	{
		// The graph is passed to the listener first so its own controller exists. The attached
		// listener then catches every object added by the collection load, and finally detaches it
		// even on failure.
		notifyObjectAdded(graph, listener);
		attachListener(graph,listener);
		try{
			graph.forceCollectionLoad();	// this will load entire graph
		} finally{
			dettachListener(graph,listener);
		}

		GraphController graphController=m_context.getGraphController(graph);
		// A missing controller means eventObjectAdded did not create one for the graph. The
		// exception reaches loadGraph's catch and becomes a load error.
		if(graphController==null)
			throw new IllegalArgumentException("Programming error: no graph controller present in context for graph "+graph.getID());
		// Tells the controller its load started and passes it to the progress listener, before any
		// node is loaded.
		listener.graphControllerAvailable(graphController);
		return graphController;
	}

	// IMPLEMENTATION
	private void loadChildNodes(Graph graph,GraphLoadListener listener)
	{
		int count=0;
		// A float count keeps the division from truncating. With 3 nodes, progress goes
		// round(33.3)=33, then 67, then 100. With no nodes the loop never divides.
		float nodeCount=graph.getGraphNodes().length;
		for(GraphNode node:graph.getGraphNodes()){
			// Breaking early leaves progress below 100, and because the flag is set, loadFinished
			// does nothing.
			if(listener.isCancelled())
				break;			
			loadChildNode(node, listener);
			++count;
			int progress=Math.round(count/nodeCount * 100); 
			notifyProgress(progress, listener);
		}
	}


	// IMPLEMENTATION
	private void loadChildNode(GraphNode graphNode,GraphLoadListener listener)
	{
		notifyObjectAdded(graphNode, listener);
		attachListener(graphNode,listener);
		try{
			graphNode.forceCollectionLoad();	// this will load entire graph node
		} finally{
			dettachListener(graphNode,listener);
		}
	}
	
	
	private void loadChildGraphs(GraphController graphController)
	{
		// Every known graph is scanned, and those whose parent graph ID equals this controller's
		// graph ID become children.
		int currentGraphId=graphController.getGraphId();
		for(Graph possibleChild:GraphHelper.getAllGraphs(m_dataAccess)){
			if(possibleChild!=null && possibleChild.getParentGraphID() == currentGraphId){
				final Controller possibleChildController=m_context.getDataManager().createController(possibleChild);
				// A non-graph controller aborts the whole load through loadGraph's catch.
				if(!(possibleChildController instanceof GraphController))
					throw new RuntimeException("Programming error: created controller is not an instance of graph controller");
				GraphController childController=(GraphController)possibleChildController;
				childController.setParentGraphController(graphController);
				graphController.registerChildGraph(childController);
			}
		}

	}

	// IMPLEMENTATION
	private void attachListener(DataCollection collection,GraphLoadListener listener)	{
		collection.addListener(listener);		
	}

	// IMPLEMENTATION
	private void dettachListener(DataCollection collection,GraphLoadListener listener)	{
		collection.removeListener(listener);		
	}

	// IMPLEMENTATION
	private void notifyCompleted(GraphLoadListener listener,GraphController controller) {
		listener.loadFinished();
		controller.onGraphLoaded();
	}

	// IMPLEMENTATION
	private void notifyError(GraphLoadListener listener,String message) {
		// Null-tolerant, unlike the other notify helpers, which use the listener directly.
		if(listener!=null){
			listener.graphLoadFailed(message);			
		}
	}

	// IMPLEMENTATION
	private void notifyObjectAdded(DataObject obj,GraphLoadListener listener) {
		// A failure for one object is logged and shown to the user, but the load goes on.
		try{
			listener.eventObjectAdded(obj);
		} catch(Exception e){
			Log.error("Unable to notify listener of new object: "+obj+" while loading graph", e);
			m_context.fireErrorMessage(null, 
					Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT_2,
					Messages.MSG_COMPONENT_TRY_AGAIN_AFTER_SEVERAL_SECONDS_IF_ISSUE_PERSISTS_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THI);
		}
	}

	// IMPLEMENTATION
	private void notifyProgress(int progress,GraphLoadListener listener) {
		// Progress failures are only logged. The boolean that loadProgress returns is not used
		// here.
		try{
			listener.loadProgress(progress);
		} catch(Exception e){
			Log.error("Unable to notify listener of load progress while loading graph", e);
		}
	}	


	/**
	 * Internal implementation of <code>IDataAdded</code> listener. Used to follow progress
	 * of loading data
	 * 
	 */
	private class GraphLoadListener implements IDataAdded
	{
		/**
		 * Written by cancelLoading on the caller's thread and read by the worker, hence volatile.
		 * m_isCompleted is set only from loadFinished on the worker.
		 */
		private volatile boolean m_canceled;
		private final Graph m_graph;
		private final PhonescoutContext m_context;
		private final GraphLoadProgressListener m_progressListener;
		private boolean m_isCompleted;

		private GraphLoadListener(Graph graph,GraphLoadProgressListener progressListener,PhonescoutContext context)
		{
			m_canceled=false;
			m_isCompleted=false;
			m_graph=graph;
			m_progressListener=progressListener;
			m_context=context;
		}			

		@Override
		public void eventObjectAdded(DataObject dataObject) {
			// Objects are ignored after a cancel, after completion, or when the context is already
			// removing their controller.
			boolean isLoadNotCanceled=!m_canceled && !m_isCompleted;
			boolean isBeingRemoved=m_context.getRemovedController(dataObject)!=null;
			if(isLoadNotCanceled && !isBeingRemoved){
				try{
					// The data manager may return no controller for an object, in which case
					// nothing is synced or refreshed.
					final DataObjectController controller=m_context.getDataManager().createController(dataObject);
					if(controller!=null){
						controller.syncWithDataObject();
						controller.refreshViews();
					}
				}catch(Exception e){
					// A failure on one object sets the cancel flag, which stops the remaining
					// nodes and blocks completion.
					graphLoadFailed("Unable handle data object: "+dataObject.getClass()+":"+dataObject.getObjectID(), e);
				}
			}
		}

		private void graphControllerAvailable(GraphController graphController) {
			graphController.onGraphLoadStarted();
			if(m_progressListener!=null) m_progressListener.graphControllerAvailable(graphController);			
		}

		private boolean isCancelled() {
			return m_canceled;
		}

		private ProgressListener getProgressListener() {
			return m_progressListener;
		}

		private void cancelLoading() {
			try{
				// The flag is set before notifying, so the worker stops even if the notification
				// throws. Such an exception turns into a load failure.
				m_canceled=true;
				if(m_progressListener!=null) m_progressListener.notifyCanceled();
				Log.debug2("Graph Loader", "Graph \""+m_graph.getName()+"\" ("+m_graph.getID()+"): loading canceled");
			} catch(Exception e) {
				graphLoadFailed(e.getMessage(),e);
			}
		}

		private void graphLoadFailed(String message) {
			graphLoadFailed(message,null);
		}

		private void graphLoadFailed(String message,Exception e) {
			// The cancel flag is set even without a progress listener. Logging and the error
			// message happen only when one exists.
			m_canceled=true;
			if(m_progressListener!=null){
				if(e!=null)
					Log.error("Unable to load graph: "+m_graph.getName()+" ("+m_graph.getID()+")",e);
				else
					Log.error("Unable to load graph: "+m_graph.getName()+" ("+m_graph.getID()+")");
				if(m_progressListener!=null) m_progressListener.notifyError(Messages.MSG_COMPONENT_INTERNAL_ERROR_OCCURED);			
			}
		}		

		private void loadFinished() {
			// Runs only for a load that was not cancelled. The graph is added to the loaded set
			// before it leaves the in-progress map, each under its own lock and not nested.
			if(!m_canceled){
				if(m_progressListener!=null) m_progressListener.notifyCompleted();
				// move graph to loaded graphs
				synchronized(m_loadedGraphs){
					m_loadedGraphs.add(m_graph);
				}
				synchronized(m_graphsInProgess){
					m_graphsInProgess.remove(m_graph);
				}
				// After this, objects added later through the listener are ignored.
				m_isCompleted=true;
				Log.debug2("Graph Loader", "Graph \""+m_graph.getName()+"\" ("+m_graph.getID()+"): loaded");
			}			
		}

		private boolean loadProgress(int percent)	{
			// Progress is forwarded to outer listener only when available
			if(!m_canceled && m_progressListener!=null)
				m_progressListener.notifyProgress(percent);

			// While loading is not canceled, return true (means we can process further)
			return !m_canceled;
		}		
	}	

	/**
	 * Graph load progress listener. it's used to report progress on graph load.
	 * Progress is reported in percents.
	 *
	 */
	public interface GraphLoadProgressListener extends ProgressListener {
		/**
		 * Called once per load, after the main graph collection has loaded and before any child
		 * node is loaded.
		 */
		public void graphControllerAvailable(GraphController controller);
	}

}
