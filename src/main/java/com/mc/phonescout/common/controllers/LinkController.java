/*
 * Controls one link between a source node controller and a destination node, which is either a
 * loaded controller or only a node id until onDestinationLoaded supplies it. The controller holds
 * a set of GraphLink data objects and a map of their virtual keys, and every data change goes
 * through a DataOperation. addNewVirtualKey asks the data manager to create a link, and
 * setDataObject or registerGraphLink records the result. Removing the last virtual key removes the
 * whole controller: it pushes the data removal, unloads, reports each removed object and
 * unregisters. refreshViews and handleLinkUnload are empty hooks for subclasses.
 */
package com.mc.phonescout.common.controllers;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.GraphLink;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.phonescout.common.managers.PhonescoutDataManager;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LinkController implements DataObjectController {
	
	/**
	 * Shared across all controllers and added to the clock, so two controllers created in the same
	 * millisecond still get different ids; for example, at time 1000 with counter values 5 and 6
	 * the ids are 1005 and 1006.
	 */
	private static AtomicInteger s_linkCounter = new AtomicInteger(0);

	protected final Set<GraphLink> m_graphLinks = Collections.synchronizedSet(new HashSet<GraphLink>());
	private final PhonescoutContext m_context;
	protected long m_linkId;
	protected NodeController m_sourceNodeController;
	protected NodeController m_destinationNodeController;
	protected boolean m_isDestinationLoaded;
	protected int m_destinationNodeId;
	protected AtomicBoolean m_isRemoved;
	/**
	 * A value of true means a GraphLink with this key is registered; false means creation was
	 * requested through addNewVirtualKey but no data object has arrived yet.
	 */
	protected final ConcurrentHashMap<String, Boolean> m_virtualKeys = new ConcurrentHashMap<String, Boolean>();
	protected boolean m_commitError = false;

	protected LinkController(NodeController sourceNodeController, NodeController destinationNodeController, PhonescoutContext context) {

		m_linkId = System.currentTimeMillis() + s_linkCounter.incrementAndGet();
		m_context = context;
		m_sourceNodeController = sourceNodeController;
		m_destinationNodeController = destinationNodeController;
		// A null destination gives id 0, yet the link is still marked as loaded.
		m_destinationNodeId = destinationNodeController != null ? destinationNodeController.getGraphNodeId() : 0;
		m_isDestinationLoaded = true;
		m_isRemoved = new AtomicBoolean(false);
		m_context.registerLinkController(this);
	}

	/**
	 * Builds a partial link whose destination is known only by id until onDestinationLoaded is
	 * called.
	 */
	protected LinkController(NodeController sourceNodeController, int destinationNodeId, PhonescoutContext context) {

		m_linkId = System.currentTimeMillis() + s_linkCounter.incrementAndGet();
		m_context = context;
		m_sourceNodeController = sourceNodeController;
		m_destinationNodeId = destinationNodeId;
		m_isDestinationLoaded = false;
		m_isRemoved = new AtomicBoolean(false);
		m_context.registerLinkController(this);
	}

	public List<GraphLink> getGraphLinks() {

		// Returns a copy, so callers can iterate it while other threads add to or remove from the
		// synchronized set.
		List<GraphLink> result = new ArrayList<GraphLink>(m_graphLinks.size());
		
		result.addAll(m_graphLinks);
		
		return result;
	}

	public List<String> getVirtualKeys() {

		List<String> result = new ArrayList<String>(m_virtualKeys.size());
		
		result.addAll(m_virtualKeys.keySet());
		
		return result;
	}

	public long getLinkId() {

		return m_linkId;
	}

	public int getDestinationNodeId() {

		// Once the destination is loaded, the id is read from its controller rather than from the
		// stored field.
		if (m_isDestinationLoaded) {
			return m_destinationNodeController != null ? m_destinationNodeController.getGraphNodeId() : 0;
		} else {
			return m_destinationNodeId;
		}
	}

	public NodeController getSourceNodeController() {

		return m_sourceNodeController;
	}

	public boolean controlsGraphLink(GraphLink graphLink) {

		for (GraphLink controlledGraphLink : getGraphLinks()) {
			// Matches on the data object ID, not on object identity.
			if(controlledGraphLink.getID() == graphLink.getID()) {
				return true;
			}
		}
		
		return false;
	}
	
	public NodeController getDestinationNodeController() {

		return m_destinationNodeController;
	}

	public GraphLink getGraphLink(String vKey) {

		if (vKey == null) {
			throw new IllegalArgumentException("No virtual key specified");
		}
		
		// A key whose creation is still pending passes this check, but no registered link carries
		// it, so the method returns null.
		if (m_virtualKeys.get(vKey) != null) {
			for (GraphLink graphLink : getGraphLinks()) {
				if (graphLink.getKeyVirtualID().equals(vKey)) {
					return graphLink;
				}
			}
		}
		
		return null;
	}

	public boolean isDestinationNodeLoaded() {

		return m_isDestinationLoaded;
	}
	
	public void registerGraphLink(GraphLink graphLink) {
		
		if(graphLink == null) {
			throw new IllegalArgumentException("No link specified");
		}
		
		m_graphLinks.add(graphLink);
		m_virtualKeys.put(graphLink.getKeyVirtualID(), true);
		
		Log.debug3(toString(), "Graph link registered: " + graphLink.getID());
		
		PhoneScoutUtils.trackLink(graphLink);
	
		refreshViews(false, true);
	}
	
	public void addNewVirtualKey(String virtualKey, int tagType, DataOperation dataOperation) {
		
		if(virtualKey == null) {
			throw new IllegalArgumentException("No virtual key specified");
		}
		
		if(dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
			
		// putIfAbsent turns a repeated request for the same key into a no-op, so only the first
		// call inserts the pending marker and asks for a new link.
		if (m_virtualKeys.putIfAbsent(virtualKey, false) == null) {
			
			((PhonescoutDataManager)m_context.getDataManager()).createNewLink(this, virtualKey, tagType, dataOperation);
			
			refreshViews(false, true);
			
			Log.debug3(toString(), "Virtual key added: " + virtualKey);
		}
	}

	public void removeVirualKey(String virtualKey, DataOperation dataOperation) {
		
		if(virtualKey == null) {
			throw new IllegalArgumentException("No virtual key specified");
		}
		
		if(dataOperation == null) {
			throw new IllegalArgumentException("No data operation specified");
		}
		
		// Once the controller has been removed, later key removals do nothing.
		if(m_isRemoved.get()) {
			return;
		}
		
		final Set<GraphLink> linksToRemove = new HashSet<GraphLink>(5);
		
		m_virtualKeys.remove(virtualKey);	
		
		for (GraphLink graphLink : getGraphLinks()) {
			if (graphLink.getKeyVirtualID().equals(virtualKey)) {
				m_graphLinks.remove(graphLink);
				PhoneScoutUtils.untrackLink(graphLink);
				linksToRemove.add(graphLink);
			}
		}
		
		//Prepare update of database objects
		final Runnable dataUpdate = new Runnable() {
			
			@Override
			public void run() {
				
				for(GraphLink linkToRemove : linksToRemove) {
					linkToRemove.delete();
				}	
			}};
			
		// The links have already left this controller, but their deletion only runs when the data
		// operation applies its updates.
		dataOperation.addDataUpdate(dataUpdate);
		
		// When the last key goes, the whole controller is removed; the links dropped just above
		// are no longer in the set that remove passes to the data manager.
		if(m_virtualKeys.isEmpty() && m_graphLinks.isEmpty()) {
			remove(dataOperation);
		} else {
			refreshViews(false, true);
		}
		
		Log.debug3(toString(), "Virtual key removed: " + virtualKey);
	}

	public void remove(DataOperation dataOperation, boolean removeDataObject) {
		
		// compareAndSet makes the removal run at most once, even if several threads call it.
		if(m_isRemoved.compareAndSet(false, true)) {
			
			if(dataOperation == null) {
				throw new IllegalArgumentException("No data operation specified");
			}
			
			if(removeDataObject) {
				
				//Push data update
				m_context.getDataManager().removeDataObjects(dataOperation, m_graphLinks.toArray(new DataObject[] {}));
			}

			//Unload clears the graph links, so keep them for the removed objects
			final List<GraphLink> removedLinks = getGraphLinks();

			//Unload
			unload();
			
			//Push a removed object
			for(GraphLink graphLink : removedLinks) {
				m_context.addRemovedObject(graphLink, this);
			}
						
			//Unregister
			m_context.unregisterLinkController(this);
			
			Log.debug3(toString(), "Link controller removed");	
		}
	}

	@Override
	public void refreshViews() {

		refreshViews(true, true);
	}
	
	public void onDestinationLoaded(NodeController destination) {

		// A controller for any other node id is ignored, so the link stays partial.
		if (destination!= null && destination.getGraphNodeId() == m_destinationNodeId) {
			
			m_destinationNodeController = destination;
			m_isDestinationLoaded = true;

			m_destinationNodeController.registerIncomingLink(this);
			m_sourceNodeController.onOutgoingLinkChanged(this);

			refreshViews(false, true);
		}
	}

	/**
	 * Hook for subclasses; the base class does nothing here.
	 */
	protected void refreshViews(boolean updateEndpoints, boolean updateView) {
		
	}
	
	protected void handleLinkUnload() {
		
	}
	 
	@Override
	public String toString() {

		// Uses the stored destination id, which can differ from the loaded controller's current
		// id.
		return "[Link: " + m_sourceNodeController.getGraphNodeId() + " > " + m_destinationNodeId + (m_isDestinationLoaded ? "" : ", partial") + "]";
	}

	protected String getLinkLabel() {

		String result;
		
		// With one key "abc" the label is "abc  "; with three keys it is "3 " followed by the keys
		// message and two spaces; with no keys it is empty.
		if (!m_virtualKeys.isEmpty()) {

			if (m_virtualKeys.size() == 1) {
				result = m_virtualKeys.keySet().iterator().next() + "  ";
			} else {
				result = m_virtualKeys.size() + " " + Messages.MSG_COMPONENT_KEYS + "  ";
			}
			
		} else {
			result = "";
		}
		
		return result;
	}

	@Override
	public String getName() {

		return Messages.MSG_COMPONENT_LINK_2 + Messages.MSG_COMPONENT__FROM + m_sourceNodeController.getGraphNodeId() + Messages.MSG_COMPONENT__TO + m_destinationNodeId;
	}

	public void setDataObject(DataObject dataObject) {

		// Any other kind of data object is ignored.
		if (dataObject instanceof GraphLink) {

			final GraphLink newGraphLink = (GraphLink) dataObject;
			registerGraphLink(newGraphLink);

			// A newly delivered object clears an earlier commit error.
			m_commitError = false;
			refreshViews(false, true);

			Log.debug3(toString(), "Link data object avaiable (virtual key: \"" + newGraphLink.getKeyVirtualID() + "\")");
		}
	}

	public DataObject[] getDataObjects() {

		final DataObject[] result = new DataObject[m_graphLinks.size()]; 
		int count = 0;
		for(GraphLink graphLink : getGraphLinks()) {
			result[count++] = graphLink;
		}
		
		return result;
	}

	public void objectCommitError(String errorMessage) {

		Log.error("Unable to commit " + this + ": " + errorMessage);
		// Besides logging, this shows the user an error that suggests removing the link and
		// creating a new one.
		m_context.fireErrorMessage(this, errorMessage, Messages.MSG_COMPONENT_TRY_REMOVING_THIS_LINK_AND_CREATING_A_NEW_ONE);

		m_commitError = true;
		refreshViews(false, true);
	}

	public void objectComitted() {
		
		refreshViews(false, true);
	}

	public void remove(DataOperation dataOperation) {
		
		remove(dataOperation, true);
	}
	
	@Override
	public void syncWithDataObject() {
	
		final Set<GraphLink> linksToForget = new HashSet<GraphLink>();
		
		// The key map is rebuilt only from registered links, so keys still waiting for creation
		// are dropped.
		m_virtualKeys.clear();
		for(GraphLink graphLink : getGraphLinks()) {
			
			if(!graphLink.isDeletedObject()) {
				
				// A link whose endpoints no longer match this controller's source and destination
				// is forgotten here but not deleted.
				if(graphLink.getSourceGraphNodeID() == m_sourceNodeController.getGraphNodeId() && graphLink.getDestinationGraphNodeID() == m_destinationNodeId) {
					m_virtualKeys.put(graphLink.getKeyVirtualID(), true);
				} else {
					linksToForget.add(graphLink);
				}
				
			} else {
				
				// A deleted link is dropped and its key is not restored.
				m_graphLinks.remove(graphLink);
				PhoneScoutUtils.untrackLink(graphLink);
			}
		}
		
		// Forgotten links are untracked as well as dropped from this controller.
		for(GraphLink linkToForget : linksToForget) {
			m_graphLinks.remove(linkToForget);
			PhoneScoutUtils.untrackLink(linkToForget);
		}
		
		// Unlike removeVirualKey, an empty controller here is only unloaded, not unregistered from
		// the context.
		if(m_virtualKeys.isEmpty() && m_graphLinks.isEmpty()) {	
			unload();
		} else {
			refreshViews(false, true);
		}
	}			

	public void unload() {
		
		try {
			
			// Iterates a snapshot, so removing from the set inside the loop is allowed.
			for(GraphLink graphLink : getGraphLinks()) {
				
				if(graphLink != null) {
					PhoneScoutUtils.untrackLink(graphLink);
					m_graphLinks.remove(graphLink);				
				}
			}
			
			m_context.fireControllerUnloaded(this);

			//Notify source and destination nodes
			m_sourceNodeController.onOutgoingLinkRemoved(this);
			// A partial link has no destination controller to notify.
			if(m_destinationNodeController != null) {
				m_destinationNodeController.onIncomingLinkRemoved(this);
			}

			//Perform controller-specific tasks in handleLinkUnload()
			handleLinkUnload();
			
			Log.debug3(toString(), "Link controller unloaded");	
		} catch (Exception e) {

			Log.error("Unable to unload " + this, e);
			m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_UNLOAD_THE_OBJECT, Messages.MSG_COMPONENT_SOME_OF_THE_OBJECTS_ON_THE_GRAPH_MAY_BE_INCONSISTENT_IT_IS_RECOMMENDED_TO_REFRESH_CURRENT);
		}	
	}
}
