/*
 * Application context that keeps live controllers findable from their model objects: graph
 * controllers keyed by Graph, node controllers by GraphNode and link controllers by link id, each
 * in a concurrent map. It also holds the device interface and the image and graph loaders, built
 * once with this context, and resolves graphs, nodes and links by id through the data access
 * layer.
 */
package com.mc.phonescout.common.managers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.studio.DAStudioContext;
import com.mc.studio.MainFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhonescoutContext extends DAStudioContext
{
  private final Map<Graph, GraphController> m_graphControllers = new ConcurrentHashMap<Graph, GraphController>();
  private final Map<GraphNode, NodeController> m_nodeControllers = new ConcurrentHashMap<GraphNode, NodeController>();
  private final Map<Long, LinkController> m_linkControllers = new ConcurrentHashMap<Long, LinkController>();

  protected final DeviceIF m_deviceIF;
  protected final ImageLoader m_imageLoader;
  protected final GraphLoader m_graphLoader;


  protected PhonescoutContext(MainFrame mainFrame, DeviceIF deviceIF)
  {
    super(mainFrame);

    m_deviceIF = deviceIF;
    m_imageLoader = new ImageLoader(this);
    m_graphLoader = new GraphLoader(this);
  }


  public DeviceIF getDeviceIF()
  {
    return m_deviceIF;
  }


  public ImageLoader getImageLoader()
  {
    return m_imageLoader;
  }


  public GraphLoader getGraphLoader()
  {
    return m_graphLoader;
  }


  public LinkController getLinkController(long linkId)
  {
    return m_linkControllers.get(linkId);
  }


  /**
   * Searches a snapshot of registered link controllers and returns the first whose
   * controlsGraphLink accepts the link, or null for a null link or no match.
   */
  public LinkController getLinkController(GraphLink graphLink)
  {
    if (graphLink == null)
    {
      return null;
    }

    for (LinkController linkController : getRegisteredLinkControllers())
    {
      if (linkController.controlsGraphLink(graphLink))
      {
        return linkController;
      }
    }

    return null;
  }


  /**
   * Returns a new list copied from the map's values, so callers may iterate or change it without
   * touching the registry.
   */
  public List<LinkController> getRegisteredLinkControllers()
  {
    synchronized (m_linkControllers)
    {
      List<LinkController> result = new ArrayList<LinkController>(m_linkControllers.size());
      result.addAll(m_linkControllers.values());
      return result;
    }
  }


  /**
   * Keyed by getLinkId at call time: a second controller with the same id replaces the first, and
   * unregistering removes whatever is stored under that id.
   */
  public void registerLinkController(LinkController linkController)
  {
    m_linkControllers.put(linkController.getLinkId(), linkController);
  }


  public void unregisterLinkController(LinkController linkController)
  {
    m_linkControllers.remove(linkController.getLinkId());
  }


  /**
   * A controller without a graph is not registered. Unregistering looks it up by the controller's
   * current graph, which must still be the graph it was registered under; node controllers below
   * follow the same rule.
   */
  public void registerGraphController(GraphController controller)
  {
    Graph graph = controller.getGraph();

    if (graph != null)
    {
      m_graphControllers.put(graph, controller);
    }
  }


  public void unregisterGraphController(GraphController controller)
  {
    if (controller.getGraph() != null)
    {
      m_graphControllers.remove(controller.getGraph());
    }
  }


  public GraphController getGraphController(Graph graph)
  {
    return (graph != null) ? m_graphControllers.get(graph) : null;
  }


  public NodeController getNodeController(GraphNode graphNode)
  {
    return (graphNode != null) ? m_nodeControllers.get(graphNode) : null;
  }


  public void registerNodeController(NodeController controller)
  {
    if (controller.getGraphNode() != null)
    {
      m_nodeControllers.put(controller.getGraphNode(), controller);
    }
  }


  public void unregisterNodeController(NodeController controller)
  {
    if (controller.getGraphNode() != null)
    {
      m_nodeControllers.remove(controller.getGraphNode());
    }
  }

  /**
   * Looks up the object of the given class and id through the data access layer and casts it; the
   * graph and link resolvers work the same way.
   */
  public GraphNode resolveGraphNode(int nodeId)
  {
    return (GraphNode) getDataAccess().findObject(GraphNode.class, nodeId);
  }
  
  public Graph resolveGraph(int graphId)
  {
    return (Graph) getDataAccess().findObject(Graph.class, graphId);
  }
  
  public GraphLink resolveGraphLink(int graphLinkId)
  {
    return (GraphLink) getDataAccess().findObject(GraphLink.class, graphLinkId);
  }
  
}
