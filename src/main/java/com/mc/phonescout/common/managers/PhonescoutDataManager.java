/*
 * Builds the graph model objects behind the editor's controllers and keeps the controllers in step
 * with them. The create methods never touch the model directly: each checks its arguments and adds
 * a Runnable to the caller's DataOperation. When the operation runs, that Runnable creates the
 * object, binds it to its controller and tracks it, or reports a commit error when the parent is
 * missing. After a sync, node and media changes make the affected node controllers reload their
 * images, and timestamp updates stamp each modified graph and all its ancestors with one time.
 * Controller creation and lookup are left to subclasses.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphPushDate;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.ui.framework.controllers.AutoCommitDataOperation;
import com.mc.ui.framework.controllers.DataManager;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Routines to create data model objects that are not simple one-liners.
 */
public abstract class PhonescoutDataManager extends DataManager
{
  protected final PhonescoutContext m_context;


  public PhonescoutDataManager(PhonescoutContext context)
  {
    super(context.getDataAccess());

    m_context = context;
  }


  /**
   * Each factory returns a Phonescout-specific operation built with this manager; the undoable one
   * also gets the inherited undo manager and takes the debug name first.
   */
  public AutoCommitDataOperation createAutoCommitDataOperation(String name)
  {
    return new PhonescoutAutoCommitDataOperation(name, this);
  }


  @Override
  public DataOperation createDataOperation(String name)
  {
    return new PhonescoutDataOperation(name, this);
  }


  @Override
  public PhonescoutUndoableDataOperation createUndoableDataOperation(String presentationName, String debugName)
  {
    return new PhonescoutUndoableDataOperation(debugName, presentationName, this, m_undoManager);
  }


  /**
   * Queues creation of a GraphLink from the link controller's source node to its destination node,
   * both read when the update runs. The destination may be null, but a missing source makes the
   * update log and call objectCommitError instead.
   */
  public void createNewLink(final LinkController linkController, final String virtualKey, final int tagType,
      DataOperation dataOperation)
  {
    if (linkController == null)
    {
      throw new IllegalArgumentException("No link controller specified");
    }
    if (virtualKey == null)
    {
      throw new IllegalArgumentException("No virtual key specified");
    }
    if (dataOperation == null)
    {
      throw new IllegalArgumentException("No data operation specified");
    }

    Runnable dataUpdate = new Runnable()
    {
      @Override
      public void run()
      {
        NodeController sourceController = linkController.getSourceNodeController();
        NodeController destinationController = linkController.getDestinationNodeController();
        GraphNode sourceNode = (sourceController != null) ? sourceController.getGraphNode() : null;
        GraphNode destinationNode = (destinationController != null) ? destinationController.getGraphNode() : null;

        if (sourceNode != null)
        {
          GraphLink graphLink = sourceNode.newGraphLink();

          graphLink.setSourceGraphNode(sourceNode);
          graphLink.setDestinationGraphNode(destinationNode);
          graphLink.setKeyVirtualID(virtualKey);
          graphLink.setGraphTagTypeWID(tagType);
          linkController.setDataObject(graphLink);

          trackUncommittedObject(linkController, graphLink);
        }
        else
        {
          Log.error("Unable to commit link: " + linkController + " has no source node");
          linkController.objectCommitError(Messages.MSG_COMPONENT_UNABLE_TO_CREATE_GRAPH_LINK);
        }
      }
    };

    // Add to the data operation
    dataOperation.addDataUpdate(dataUpdate);
  }


  /**
   * Queues creation of a GraphNode in the parent graph, placed at the controller's location as
   * read when the update runs; with no parent graph the update logs and reports a commit error.
   */
  public void createNewNode(final NodeController nodeController, DataOperation dataOperation)
  {
    if (nodeController == null)
    {
      throw new IllegalArgumentException("No node controller specified");
    }
    if (dataOperation == null)
    {
      throw new IllegalArgumentException("No data operation specified");
    }

    Runnable dataUpdate = new Runnable()
    {
      @Override
      public void run()
      {
        Graph parent = nodeController.getParentGraphController().getGraph();

        if (parent != null)
        {
          Point location = nodeController.getCurrentLocation();
          GraphNode graphNode = parent.newGraphNode();
          graphNode.setLayoutX(location.x);
          graphNode.setLayoutY(location.y);
          nodeController.setDataObject(graphNode);

          trackUncommittedObject(nodeController, graphNode);
        }
        else
        {
          Log.error("Unable to commit graph node: " + nodeController + " has no parent graph");
          nodeController.objectCommitError(Messages.MSG_COMPONENT_UNABLE_TO_CREATE_GRAPH_NODE);
        }
      }
    };

    // Add to the data operation
    dataOperation.addDataUpdate(dataUpdate);
  }


  /**
   * Queues creation of a child Graph under the parent controller's graph, named and placed from
   * the controller, on the parent's device, with the type string chosen by isPrimary.
   */
  public void createNewGraph(final GraphController graphController, final boolean isPrimary, DataOperation dataOperation)
  {
    if (graphController == null)
    {
      throw new IllegalArgumentException("No graph controller specified");
    }
    if (dataOperation == null)
    {
      throw new IllegalArgumentException("No data operation specified");
    }

    Runnable dataUpdate = new Runnable()
    {
      @Override
      public void run()
      {
        Graph parent = graphController.getParentGraphController().getGraph();

        if (parent != null)
        {
          Point location = graphController.getCurrentLocation();
          Graph newGraph = GraphHelper.createNewGraph(graphController.getGraphName(), location, parent.getDevice(),
              isPrimary ? "PRIMARY" : "SECONDARY", m_dataAccess);
          newGraph.setParentGraph(parent);
          graphController.setDataObject(newGraph);

          trackUncommittedObject(graphController, newGraph);
        }
        else
        {
          Log.error("Unable to commit graph: " + graphController + " has no source node");
          graphController.objectCommitError(Messages.MSG_COMPONENT_UNABLE_TO_CREATE_GRAPH);
        }
      }
    };

    // Add to the data operation
    dataOperation.addDataUpdate(dataUpdate);
  }


  /**
   * Does nothing for a null or empty collection. Otherwise it schedules a runnable that opens its
   * own transaction, stamps the affected graphs and commits; the collection is read only when that
   * runnable runs.
   */
  void updateGraphTimestamps(final Collection<DataObject> modifiedObjects)
  {
    if ((modifiedObjects != null) && !modifiedObjects.isEmpty())
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          m_dataAccess.beginTransaction("update graph timestamp");
          updateTimestamps(modifiedObjects.toArray(new DataObject[0]));
          m_dataAccess.commit();
        }
      };
      addOperation(r);
    }
  }


  /**
   * Media are deep-cloned onto the new node, and the position is shifted and clamped at 0, so x 10
   * with offsetX -30 gives -20 and then 0. The four tags are set to the source's tag objects, and
   * the key specification is not copied. The node is neither tracked nor committed here.
   */
  protected GraphNode cloneNode(Graph graph, GraphNode sourceNode, int offsetX, int offsetY)
  {
    GraphNode newNode = graph.newGraphNode();
    newNode.setGraph(graph);

    // A node's media is not a shallow copy
    for (GraphMedia m : sourceNode.getGraphMedias())
    {
      GraphMedia newMedia = MediaAssociationHelper.deepCloneMedia(m, newNode);
      newMedia.setGraphNode(newNode);
    }

    newNode.setLayoutX(sourceNode.getLayoutX() + offsetX);
    newNode.setLayoutY(sourceNode.getLayoutY() + offsetY);
    if (newNode.getLayoutX() < 0)
    {
      newNode.setLayoutX(0);
    }
    if (newNode.getLayoutY() < 0)
    {
      newNode.setLayoutY(0);
    }

    // Copy the graph tags, excluding the key specification
    newNode.setFunctionalGraphTag(sourceNode.getFunctionalGraphTag());
    newNode.setGroupGraphTag(sourceNode.getGroupGraphTag());
    newNode.setSubgroupGraphTag(sourceNode.getSubgroupGraphTag());
    newNode.setMenuGraphTag(sourceNode.getMenuGraphTag());

    return newNode;
  }


  /**
   * After the base sync, each added, updated or removed GraphNode, and the parent node of each
   * such GraphMedia, gets its controller's image reloaded. Nodes without a controller are skipped,
   * and a node touched several times reloads once per touch.
   */
  @Override
  public void syncDataObjects(Collection<DataObject> updatedObjects, Collection<DataObject> addedObjects,
      Collection<DataObject> removedObjects)
  {
    super.syncDataObjects(updatedObjects, addedObjects, removedObjects);

    // Collate the added, updated and removed items for working through
    List<DataObject> modifiedObjects = new ArrayList<DataObject>(addedObjects.size() + updatedObjects.size());
    modifiedObjects.addAll(addedObjects);
    modifiedObjects.addAll(updatedObjects);
    modifiedObjects.addAll(removedObjects);

    for (DataObject modifiedObject : modifiedObjects)
    {
      if (modifiedObject instanceof GraphNode)
      {
        NodeController nodeController = (NodeController) resolveController(modifiedObject);

        if (nodeController != null)
        {
          nodeController.reloadImage();
        }
      }

      else if (modifiedObject instanceof GraphMedia)
      {
        GraphNode parentNode = ((GraphMedia) modifiedObject).getGraphNode();
        NodeController nodeController = (NodeController) resolveController(parentNode);

        if (nodeController != null)
        {
          nodeController.reloadImage();
        }
      }
    }
  }


  @Override
  public abstract DataObjectController createController(DataObject dataObject);


  public abstract DataObjectController resolveController(DataObject dataObject);


  /**
   * The first pass maps each object to at most one graph and collects the graphs in a set, so a
   * graph with many changed children is stamped once. A Graph maps to itself, and an object whose
   * parent collection is a Graph or GraphNode maps to that graph. GraphPushDate objects, nulls and
   * everything else map to none.
   */
  protected void updateTimestamps(DataObject[] dataObjects)
  {
    if (dataObjects != null)
    {
      Set<Graph> modifiedGraphs = new HashSet<Graph>();

      // First pass: find out which graphs are modified. Do this first to avoid multiple updates for objects of the same graph
      for (DataObject dataObject : dataObjects)
      {
        if (dataObject != null)
        {
          Graph graph;

          // GraphPushDate objects do not update the graph timestamp
          if (dataObject instanceof GraphPushDate)
          {
            graph = null;
          }

          else if (dataObject instanceof Graph)
          {
            graph = (Graph) dataObject;
          }

          else if (dataObject.getParentCollection() instanceof Graph)
          {
            graph = (Graph) dataObject.getParentCollection();
          }

          else if (dataObject.getParentCollection() instanceof GraphNode)
          {
            GraphNode graphNode = (GraphNode) dataObject.getParentCollection();
            graph = graphNode.getGraph();
          }

          else
          {
            // Modifications to GraphTags etc. should not result in an update to the graph timestamp
            graph = null;
          }

          if (graph != null)
          {
            modifiedGraphs.add(graph);
          }
        }
      }

      // Second pass: now the graph set is complete, update the graph timestamps
      Date date = new Date(System.currentTimeMillis());
      for (Graph graph : modifiedGraphs)
      {
        updateTimestampRecurse(graph, date);
      }
    }
  }
  
  /**
   * Stamps this graph, tells its controller if one is registered, then repeats for the parent
   * until a null parent ends the recursion. An ancestor shared by several modified graphs is
   * stamped once per descendant, always with the same date.
   */
  private void updateTimestampRecurse(Graph graph, Date date)
  {

    if (graph != null)
    {
      graph.setLastModifiedOn(date);

      // If the GraphController is live, notify it to enable the view to be updated
      GraphController graphController = m_context.getGraphController(graph);
      if (graphController != null)
      {
        graphController.updateLastModified(date);
      }
      updateTimestampRecurse(graph.getParentGraph(),date);
      
    }
  }
}
