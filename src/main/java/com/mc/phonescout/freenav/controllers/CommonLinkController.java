package com.mc.phonescout.freenav.controllers;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface between core common link components and common link visualization components.
 */
public class CommonLinkController implements DataObjectController {
  /**
   * Possible scope values of the link.
   */
  public enum LinkScope {
    GLOBAL,
    GRAPH;
    
    public static LinkScope toLinkScope(String linkScope) {
      // Matching ignores case, so "graph" and "GRAPH" both map to GRAPH. A null or unknown value
      // throws IllegalArgumentException.
      if(LinkScope.GLOBAL.toString().equalsIgnoreCase(linkScope)) return LinkScope.GLOBAL;
      if(LinkScope.GRAPH.toString().equalsIgnoreCase(linkScope)) return LinkScope.GRAPH;
      throw new IllegalArgumentException("Invalid link scope: " + linkScope);
    }
  }
  
  private final FreeNavContext m_context;
  
  // optional data object callback
  protected final DataObjectAvailableCallback m_objectAvailableCallback;
  
  private FreeNavGraphController m_parentGraphController;
  private NodeController m_destinationNodeController;
  private String m_virtualKey;
  private int m_tagType;
  private LinkScope m_linkScope;
  private boolean m_isDestinationLoaded;
  private int m_destinationNodeId;
  private AtomicBoolean m_isRemoved;
  
  private GraphCommonLink m_commonLink;
  
  private CommonLinkController(GraphCommonLink commonLink, FreeNavContext context) {
    m_context = context;
    m_commonLink = commonLink;
    // The parent graph controller is resolved before syncing, because syncing a deleted link calls
    // onCommonLinkRemoved on it.
    m_parentGraphController = FreeNavGraphController.retrieveGraphController(commonLink.getGraph(), m_context);
    
    m_isRemoved = new AtomicBoolean(false);
    // Copies the destination id, virtual key, tag type and scope from the link. The destination id
    // tested below is set here.
    syncWithDataObject();
    m_isDestinationLoaded = isDestinationLoaded();
    
    // A node controller is fetched only for a loaded destination with a non-zero id. Tag type 2
    // and 3 links count as loaded even without a destination, so they can end up with no node
    // controller.
    if(m_isDestinationLoaded && m_destinationNodeId != 0)
      m_destinationNodeController = FreeNavNodeController.retrieveNodeController(commonLink.getDestinationGraphNode(), context);
    else
      m_destinationNodeController = null;
    
    // Controllers wrapping an existing link never have a pending availability callback.
    m_objectAvailableCallback = null;
    
    // Once registered, retrieveCommonLinkController returns this instance instead of building a
    // second controller for the same link.
    m_context.registerCommonLinkController(this);
    PhoneScoutUtils.trackCommonLink(commonLink);
    
    Log.debug3(toString(), "Common link controller loaded" + (!m_isDestinationLoaded ? " (destination node missing)" : ""));
  }
  
  /**
   * Constructor for a common link controller whose data object has not been created yet.
   * @param parentGraphController parent graph controller instance.
   * @param destinationNodeController destination node controller.
   * @param virtualKeyId virtual key ID.
   * @param tagType link tag type.
   * @param linkScope link scope.
   * @param context free-nav context.
   * @param dataObjectAvailableCallback common link data object availability callback.
   */
  private CommonLinkController(FreeNavGraphController parentGraphController, FreeNavNodeController destinationNodeController,
      String virtualKeyId, int tagType, LinkScope linkScope, FreeNavContext context, DataObjectAvailableCallback dataObjectAvailableCallback) {
    m_context = context;
    m_parentGraphController = parentGraphController;
    m_destinationNodeController = destinationNodeController;
    // Id 0 means the new link has no destination node.
    m_destinationNodeId = destinationNodeController != null ? destinationNodeController.getGraphNodeId() : 0;
    // A new link is built from an in-memory destination controller, so it is treated as loaded
    // from the start.
    m_isDestinationLoaded = true;
    m_virtualKey = virtualKeyId;
    m_tagType = tagType;
    m_linkScope = linkScope;
    
    m_isRemoved = new AtomicBoolean(false);
    
    m_objectAvailableCallback = dataObjectAvailableCallback;
    
    // At this point there is no data object yet. setDataObject registers the controller once the
    // link exists.
    
    Log.debug3(toString(), "Common link controller loaded");
  }
  
  /**
   * @return true if the link contains a link to an existing graph node.
   */
  public boolean isDestinationNodeLoaded() {
    return m_isDestinationLoaded;
  }
  
  /**
   * @return destination node id or 0 if doesn't exist.
   */
  public int getDestinationNodeId() {
    // When loaded, the id comes from the live node controller, or 0 without one. Otherwise it
    // falls back to the id synced from the data object, so a partially loaded link still reports
    // its target.
    return m_isDestinationLoaded ? (m_destinationNodeController != null ? m_destinationNodeController.getGraphNodeId() : 0) : m_destinationNodeId;
  }
  
  /**
   * @return physical common link object.
   */
  public GraphCommonLink getCommonLink() {
    return m_commonLink;
  }
  
  /**
   * @return parent graph controller.
   */
  public FreeNavGraphController getParentGraphController() {
    return m_parentGraphController;
  }
  
  /**
   * @return destination node controller.
   */
  public NodeController getDestinationNodeController() {
    return m_destinationNodeController;
  }
  
  /**
   * @return virtual link key.
   */
  public String getVirtualKey() {
    return m_virtualKey;
  }
  
  /**
   * @return common link tag type.
   */
  public int getTagType() {
    return m_tagType;
  }
  
  /**
   * @return link scope.
   */
  public LinkScope getLinkScope() {
    return m_linkScope;
  }
  
  /**
   * Informs that destination node is loaded so links shouldn't point to partially loaded nodes.
   * @param destination destination node.
   */
  public void onDestinationLoaded(NodeController destination) {
    // Only a node whose id matches the stored destination id is accepted. Any other node leaves
    // the link partially loaded.
    if(destination != null && destination.getGraphNodeId() == m_destinationNodeId) {
      m_destinationNodeController = destination;
      m_isDestinationLoaded = true;
    }
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "[Common link: id: " + (m_commonLink != null ? m_commonLink.getID() : "none") + "]";
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#getName()
   */
  public String getName() {
    return Messages.MSG_COMPONENT_COMMON_LINK + " " + Messages.MSG_COMPONENT_TO_NODE + " " +
        (m_destinationNodeController != null ? m_destinationNodeController.getGraphNodeId() : "null");
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#setDataObject(com.mc.obmodel.DataObject)
   */
  public void setDataObject(DataObject dataObject) {
    if(dataObject instanceof GraphCommonLink) {
      GraphCommonLink commonLink = (GraphCommonLink)dataObject;
      m_commonLink = commonLink;
      
      // Registered now that m_commonLink is set, so the context can find this controller by its
      // data object.
      m_context.registerCommonLinkController(this);
      
      syncWithDataObject();
      PhoneScoutUtils.trackCommonLink(commonLink);
      
      if(m_objectAvailableCallback != null) {
        // A failing callback is logged and reported to the user but not rethrown, so the data
        // object stays attached to this controller.
        try {
          m_objectAvailableCallback.dataObjectAvailable(this);
        } catch(Exception e) {
          Log.error("Unable to notify object callback for " + this, e);
          m_context.fireErrorMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_HANDLE_NEW_DATA_OBJECT,
              Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
        }
      }

      Log.debug3(toString(), "Common link data object avaiable");
    }
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#getDataObjects()
   */
  public DataObject[] getDataObjects() {
    // Returns null, not an empty array, while the link has not been created yet.
    return m_commonLink != null ? new DataObject[]{m_commonLink} : null;
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#objectCommitError(java.lang.String)
   */
  public void objectCommitError(String errorMessage) {
    Log.error(toString(), "Unable to commit " + this + ": " + errorMessage);
    m_context.fireErrorMessage(this, errorMessage, Messages.MSG_COMPONENT_TRY_REMOVING_THIS_COMMON_LINK_AND_CREATING_A_NEW_ONE);
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#objectComitted()
   */
  public void objectComitted() {
    // nothing to do here
  }

  /**
   * Removes common link from the database.
   * @param dataOperation data operation.
   */
  public void remove(DataOperation dataOperation) {
    // compareAndSet lets the removal body run at most once. Repeated or concurrent calls, and
    // calls after syncing a deleted link, do nothing.
    if(m_isRemoved.compareAndSet(false, true)) {
      if(dataOperation == null) throw new IllegalArgumentException("No data operation specified");
      
      // The database removal is only queued on the data operation. Unloading, notifying the parent
      // and recording the removed object follow immediately, without waiting for it.
      m_context.getDataManager().removeDataObjects(dataOperation, new DataObject[]{m_commonLink});
      unload();
      
      m_parentGraphController.onCommonLinkRemoved(this);
      m_context.addRemovedObject(m_commonLink, this);
      
      Log.debug3(toString(), "Common link controller removed");
    }
  }
  
  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#refreshViews()
   */
  public void refreshViews() {
    
  }

  /**
   * @see com.mc.ui.framework.controllers.DataObjectController#syncWithDataObject()
   */
  public void syncWithDataObject() {
    // Controllers from the creation constructor hit this until setDataObject has run.
    if(m_commonLink == null) throw new IllegalStateException("Controller doesn't have a data object to sync with ");
    
    // if wrapped object has been removed, let's make sure the controller is also removed as there's no way back for this one
    if(!m_commonLink.isDeletedObject()) {
      syncBasicFields();
    } else {
      // Marks the controller removed so a later remove() does nothing.
      m_isRemoved.set(true);
      
      m_parentGraphController.onCommonLinkRemoved(this);
      unload();
    }
  }
  
  /**
   * Stops tracking the common link and unregisters this controller from the context.
   */
  public void unload() {
    // Failures are logged and shown as a warning instead of propagating, so callers such as
    // remove() and syncWithDataObject() carry on with their remaining steps.
    try {
      PhoneScoutUtils.untrackCommonLink(m_commonLink);
      m_context.unregisterCommonLinkController(this);
    } catch(Exception e) {
      Log.error("Unable to unload " + this, e);
      m_context.fireWarnMessage(this, Messages.MSG_COMPONENT_UNABLE_TO_UNLOAD_THE_OBJECT,
          Messages.MSG_COMPONENT_DISPLAYED_GRAPH_MAY_BE_INCONSISTENT_WITH_THE_DATABASE_TRY_REFRESHING_CURRENT_GRAPH);
    }
  }
  
  /**
   * @return true if the link contains a link to a graph node of a loaded graph, or the link has tag type 2 or 3.
   */
  private boolean isDestinationLoaded() {
    GraphNode destinationNode = m_commonLink.getDestinationGraphNode();
    // The destination graph must have a controller in this context. Tag types 2 and 3 count as
    // loaded regardless of destination.
    return (destinationNode != null && destinationNode.getGraph() != null && m_context.getGraphController(destinationNode.getGraph()) != null)
      || m_commonLink.getGraphTagTypeWID() == 2 || m_commonLink.getGraphTagTypeWID() == 3;
  }
  
  /**
   * Synchronizes basic fields of this controller and the wrapped graph common link.
   */
  protected void syncBasicFields() {
    m_destinationNodeId = m_commonLink.getDestinationGraphNodeID();
    m_virtualKey = m_commonLink.getKeyVirtualID();
    m_tagType = m_commonLink.getGraphTagTypeWID();
    // Throws IllegalArgumentException when the stored scope is neither GLOBAL nor GRAPH, ignoring
    // case.
    m_linkScope = LinkScope.toLinkScope(m_commonLink.getLinkScope());
  }
  
  /**
   * Retrieves the common link controller either from the context or by creating a new controller.
   * @param commonLink graph common link data object.
   * @param context free-nav context.
   * @return common link controller.
   */
  public static CommonLinkController retrieveCommonLinkController(GraphCommonLink commonLink, FreeNavContext context) {
    if(commonLink == null) throw new IllegalArgumentException("No parent common link object specified");
    if(context == null) throw new IllegalArgumentException("No free-nav context specified");
    
    // Reuses the controller the context already holds for this link. A new one registers itself
    // with the context in its constructor, and with its parent graph only if a parent controller
    // was found.
    CommonLinkController result = context.getCommonLinkController(commonLink);
    if(result == null) {
      result = new CommonLinkController(commonLink, context);
      if(result.getParentGraphController() != null)
        result.getParentGraphController().registerCommonLink(result);
    }
    return result;
  }
  
  /**
   * Creates a new common link object in the database and returns the instance of CommonLinkController associated with the object.
   * @param parentGraph parent graph.
   * @param destinationNodeController node controller.
   * @param virtualKeyId virtual key ID.
   * @param tagType common link tag type.
   * @param linkScope common link scope.
   * @param dataOperation data operation.
   * @param context free-nav context.
   * @return newly created common link associated with the instance of CommonLinkController.
   */
  public static CommonLinkController createNewCommonLinkController(FreeNavGraphController parentGraph, FreeNavNodeController destinationNodeController,
      String virtualKeyId, int tagType, LinkScope linkScope, DataOperation dataOperation, FreeNavContext context) {
    return createNewCommonLinkController(parentGraph, destinationNodeController, virtualKeyId, tagType, linkScope, dataOperation, context, null);
  }
  
  /**
   * Creates a new common link object in the database and returns the instance of CommonLinkController associated with the object.
   * @param parentGraph parent graph.
   * @param destinationNodeController node controller.
   * @param virtualKeyId virtual key ID.
   * @param tagType common link tag type.
   * @param linkScope common link scope.
   * @param dataOperation data operation.
   * @param context free-nav context.
   * @param dataObjectAvailableCallback common link data object availability callback.
   * @return newly created common link associated with the instance of CommonLinkController.
   */
  public static CommonLinkController createNewCommonLinkController(FreeNavGraphController parentGraph, FreeNavNodeController destinationNodeController,
      String virtualKeyId, int tagType, LinkScope linkScope, DataOperation dataOperation, FreeNavContext context,
      DataObjectAvailableCallback dataObjectAvailableCallback) {
    if(parentGraph == null) throw new IllegalArgumentException("No parent graph specified");
    if(virtualKeyId == null) throw new IllegalArgumentException("No virtual key specified");
    if(linkScope == null) throw new IllegalArgumentException("No link scope specified");
    if(dataOperation == null) throw new IllegalArgumentException("No data operation specified");
    if(context == null) throw new IllegalArgumentException("No free-nav context specified");
    
    // The controller is created before its data object exists. The link itself is built, and the
    // controller registered, only when the data operation runs its updates.
    CommonLinkController commonLinkController = new CommonLinkController(parentGraph, destinationNodeController, virtualKeyId, tagType,
        linkScope, context, dataObjectAvailableCallback);
    
    context.getDataManager().createNewCommonLink(commonLinkController, dataOperation);
    
    // Registration with the parent graph happens now, not when the data operation completes.
    parentGraph.registerCommonLink(commonLinkController);
    
    return commonLinkController;
  }
}
