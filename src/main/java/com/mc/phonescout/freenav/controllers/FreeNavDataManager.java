package com.mc.phonescout.freenav.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.managers.PhonescoutDataManager;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension to the default data manager allowing free-nav related data operations mainly associated with creating controllers
 * of the free-nav versions of node controllers, etc.
 */
public class FreeNavDataManager extends PhonescoutDataManager {
  private final FreeNavContext m_context;
  
  /**
   * Initializes the free-nav data manager with a free-nav context.
   * @param context free-nav context
   */
  public FreeNavDataManager(FreeNavContext context) {
    super(context);
    
    m_context = context;
  }
  
  /**
   * Adds the creation of a new freenav common link (GraphCommonLink) to the given data operation.
   * @param commonLinkController common link controller associated with a new common link instance.
   * @param dataOperation data operation holding the creation of the common link.
   */
  public void createNewCommonLink(final CommonLinkController commonLinkController, DataOperation dataOperation) {
    if(commonLinkController == null) throw new IllegalArgumentException("No common link controller specified");
    if(dataOperation == null) throw new IllegalArgumentException("No data operation specified");
    
    // Deferred work: the parent graph and destination are read when the data operation runs, not
    // when this method is called.
    Runnable dataUpdate = new Runnable() {
      public void run() {
        Graph parent = commonLinkController.getParentGraphController().getGraph();
        if(parent != null) {
          // get the destination node the common link points to
          NodeController destinationNode = commonLinkController.getDestinationNodeController();
          
          // With no parent graph, the failure is reported through the controller's
          // objectCommitError instead of throwing.
          GraphCommonLink commonLink = parent.newGraphCommonLink();
          commonLink.setGraph(commonLinkController.getParentGraphController().getGraph());
          // A controller without a destination produces a link with no destination node.
          commonLink.setDestinationGraphNode(destinationNode != null ? destinationNode.getGraphNode() : null);
          commonLink.setKeyVirtualID(commonLinkController.getVirtualKey());
          commonLink.setGraphTagTypeWID(commonLinkController.getTagType());
          // The scope is stored as the enum name, which LinkScope.toLinkScope parses back when
          // syncing.
          commonLink.setLinkScope(commonLinkController.getLinkScope().toString());
          
          // Attaching the data object first registers the controller under it and fires any
          // availability callback before the object is tracked as uncommitted.
          commonLinkController.setDataObject(commonLink);
          
          trackUncommittedObject(commonLinkController, commonLink);
        } else {
          Log.error("Unable to commit graph common link: " + commonLinkController + " has no parent graph");
          commonLinkController.objectCommitError(Messages.MSG_COMPONENT_UNABLE_TO_CREATE_COMMON_LINK);
        }
      }
    };
    
    dataOperation.addDataUpdate(dataUpdate);
  }

  /**
   * Clones nodes moving them by the given distance from the node that originated them.
   * The operation will clone both nodes in the list as well as all of the links between the nodes of this list only.
   * @param targetGraph target graph (the graph where the clone should be cloned to).
   * @param oldNodeControllers original node controllers to clone.
   * @param offsetX x direction and the magnitude in pixels.
   * @param offsetY y direction and the magnitude in pixels.
   * @param progressListener progress listener.
   * @param dataOperation carrier to hold the data modification.
   */
  public void cloneNodes(final GraphController targetGraph, final List<? extends NodeController> oldNodeControllers, final int offsetX,
      final int offsetY, final ProgressListener progressListener, DataOperation dataOperation) {
    if(targetGraph == null) throw new IllegalArgumentException("No target graph controller specified");
    if(oldNodeControllers == null) throw new IllegalArgumentException("No nodes to clone specified");
    
    Runnable dataUpdate = new Runnable() {
      public void run() {
        try {
          // 1. clone nodes
          HashMap<NodeController, FreeNavNodeController> mapping = new HashMap<NodeController, FreeNavNodeController>(); 
          Graph graph   = targetGraph.getGraph();
          int totalNodes = oldNodeControllers.size();
          int count = 0;
          for(NodeController oldNodeController : oldNodeControllers) {
            GraphNode oldNode = oldNodeController.getGraphNode();
            GraphNode newNode = cloneNode(graph, oldNode, offsetX, offsetY);
            
            FreeNavNodeController newNodeController = FreeNavNodeController.retrieveNodeController(newNode, m_context);
            newNodeController.setDisplayImage(oldNodeController.getDisplayImage()); // using the same node image
            
            mapping.put(oldNodeController, newNodeController);
            
            // The node phase reports 10 to 40 percent. Example with 5 nodes: 10, 16, 22, 28, 34.
            // The post-increment keeps the last report below 40, and an empty list never divides.
            progressListener.notifyProgress(Math.round(10f + ((float)count++ / totalNodes) * 30f));
          }
          
          // 2. clone links
          count = 0;
          // The link phase reports 40 to 100 percent. Example with 4 nodes: 40, 55, 70, 85, then
          // completion. HashMap iteration order is unspecified, so nodes are processed in no fixed
          // order.
          for(Map.Entry<NodeController, FreeNavNodeController> entry : mapping.entrySet()) {
            NodeController oldNode = entry.getKey();
            FreeNavNodeController newNode = entry.getValue();
            for(LinkController oldLink : oldNode.getOutgoingLinks()) {
              NodeController oldDestinationNode = oldLink.getDestinationNodeController();
              // Links with no destination controller are copied with no destination, keeping each
              // graph link's virtual key and tag type.
              if(oldDestinationNode == null) {
                FreeNavLinkController newLinkController = FreeNavLinkController.createLinkControllerInstance(newNode, null, m_context);
                for(GraphLink oldDynamicLink : oldLink.getGraphLinks()) {
                  GraphLink newLink = newNode.getGraphNode().newGraphLink();
                  newLink.setKeyVirtualID(oldDynamicLink.getKeyVirtualID());
                  newLink.setSourceGraphNode(newNode.getGraphNode());
                  newLink.setDestinationGraphNode(null);
                  newLink.setGraphTagTypeWID(oldDynamicLink.getGraphTagTypeWID());
                  newLinkController.registerGraphLink(newLink);
                }
              } else if(mapping.containsKey(oldDestinationNode)) {
                FreeNavNodeController newDestinationNode = mapping.get(oldDestinationNode);
                
                FreeNavLinkController newLinkController = FreeNavLinkController.retrieveLinkController(newNode, newDestinationNode, m_context);
                for(GraphLink oldRegularLink : oldLink.getGraphLinks()) {
                  GraphLink newLink = newNode.getGraphNode().newGraphLink();
                  newLink.setKeyVirtualID(oldRegularLink.getKeyVirtualID());
                  newLink.setSourceGraphNode(newNode.getGraphNode());
                  newLink.setDestinationGraphNode(newDestinationNode.getGraphNode());
                  newLink.setGraphTagTypeWID(oldRegularLink.getGraphTagTypeWID());
                  newLinkController.registerGraphLink(newLink);
                }
              }
            }
            
            progressListener.notifyProgress(Math.round(40f + ((float)count++ / totalNodes) * 60f));
          }
          
          progressListener.notifyCompleted();
        } catch(Exception e) {
          // Any failure ends the run with the exception message. Nodes and links cloned before the
          // failure are not undone here.
          progressListener.notifyError(e.getMessage());
        }
      }
    };
    
    dataOperation.addDataUpdate(dataUpdate);
  }
  
  /**
   * Creates the free-nav controller for the given data object.
   * @param dataObject data object to create a controller for.
   * @return data object controller for the given object or null if the object type is not supported.
   * @see com.mc.phonescout.common.managers.PhonescoutDataManager#createController(com.mc.obmodel.DataObject)
   */
  public DataObjectController createController(DataObject dataObject) {
    if(dataObject instanceof Graph) {
      return FreeNavGraphController.retrieveGraphController((Graph)dataObject, m_context);
    } else if(dataObject instanceof GraphNode) {
      return FreeNavNodeController.retrieveNodeController((GraphNode)dataObject, m_context);
    } else if(dataObject instanceof GraphCommonLink) {
      return CommonLinkController.retrieveCommonLinkController((GraphCommonLink)dataObject, m_context);
    } else if(dataObject instanceof GraphLink) {
      GraphLink graphLink                = (GraphLink)dataObject;
      FreeNavNodeController sourceNodeController = FreeNavNodeController.retrieveNodeController(graphLink.getSourceGraphNode(), m_context);
      
      GraphNode destinationNode = graphLink.getDestinationGraphNode();
      FreeNavNodeController destinationNodeController;
      // A destination controller is built only when the destination's graph already has a
      // controller in this context.
      if(destinationNode != null && destinationNode.getGraph() != null && m_context.getGraphController(destinationNode.getGraph()) != null) {
        destinationNodeController = FreeNavNodeController.retrieveNodeController(graphLink.getDestinationGraphNode(), m_context);
      } else {
        destinationNodeController = null;
      }

      FreeNavLinkController linkController;
      // links of tag types 2 and 3 are handled without a destination node
      if(graphLink.getGraphTagTypeWID() == 2 || graphLink.getGraphTagTypeWID() == 3) {
        linkController = FreeNavLinkController.retrieveLinkController(sourceNodeController, null, m_context);
      } else if(destinationNodeController != null) {
        linkController = FreeNavLinkController.retrieveLinkController(sourceNodeController, destinationNodeController, m_context);
      } else {
        // Otherwise the link keeps only the destination node id until that node's graph is loaded.
        linkController = FreeNavLinkController.retrievePartialyLoadedLinkController(sourceNodeController, graphLink.getDestinationGraphNodeID(), m_context);
      }
      
      // The graph link is attached only when a controller was returned; otherwise null is
      // returned.
      if(linkController != null)
        linkController.registerGraphLink(graphLink);
      return linkController;
    } else {
      return null;
    }
  }

  /**
   * If a data object needs to be resolved to an already created controller, this resolution needs to be implemented here
   * @param dataObject data object to resolve.
   * @return data object controller if the given data object can be translated into one or null.
   * @see com.mc.phonescout.common.managers.PhonescoutDataManager#resolveController(com.mc.obmodel.DataObject)
   */
  public DataObjectController resolveController(DataObject dataObject) {
    // Only looks up controllers that already exist and never creates one, unlike createController.
    if(dataObject instanceof Graph) {
      return m_context.getGraphController((Graph)dataObject);
    } else if(dataObject instanceof GraphNode) {
      return m_context.getNodeController((GraphNode)dataObject);
    } else if(dataObject instanceof GraphCommonLink) {
      return m_context.getCommonLinkController((GraphCommonLink)dataObject);
    } else if(dataObject instanceof GraphLink) {
      return m_context.getLinkController((GraphLink)dataObject);
    } else {
      return null;
    }
  }
}
