/*
 * Keeps one manager per DataAccess, made on the first request for it, and loads graph and node
 * collections synchronously on the calling thread for the listeners registered with that manager.
 * Before each forced load every listener is taken off the collection and put back on it, so it is
 * attached while the load runs. After each node the listeners get eventCollectionLoadComplete and,
 * when asked, a progress report whose answer can stop the whole load.
 */
package com.mc.common.phonescout;

import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads graphs and their nodes synchronously for the graph listeners of one data access. The
 * objects reach the listeners through the collections' eventObjectAdded callbacks.
 */
public class GraphLoadManager
{
   private static final Map<DataAccess, GraphLoadManager> s_managers = new HashMap<DataAccess, GraphLoadManager>();

   private final List<GraphListener> m_listeners = new CopyOnWriteArrayList<GraphListener>();

   /**
    * Synchronized, so two threads asking for the same DataAccess get one shared manager.
    */
   public static synchronized GraphLoadManager getGraphLoadManager(DataAccess dataAccess)
   {
      GraphLoadManager manager = s_managers.get(dataAccess);
      if (manager == null)
      {
         manager = new GraphLoadManager();
         s_managers.put(dataAccess, manager);
      }
      return manager;
   }

   public void addGraphListener(GraphListener listener, boolean keepLoaded)
   {
      // A second add of the same listener changes nothing.
      if (!m_listeners.contains(listener)) m_listeners.add(listener);
   }

   /**
    * Blocks until the graph, and its parent graphs when loadParents is set, are loaded.
    */
   public void loadGraphNodesSync(Graph graph, boolean loadParents, boolean forceReload, boolean notify)
   {
      // With loadParents false the update gives null and only the given graph is loaded; otherwise
      // the loop climbs parent graphs until one has none.
      for (Graph current = graph; current != null; current = loadParents ? current.getParentGraph() : null)
      {
         loadCollection(current);
         GraphNode[] nodes = current.getGraphNodes();
         for (int i = 0; i < nodes.length; i++)
         {
            loadCollection(nodes[i]);
            for (GraphListener listener : m_listeners)
            {
               listener.eventCollectionLoadComplete(nodes[i]);
               // Percent counts the nodes done in the current graph: 4 nodes give 25, 50, 75, 100,
               // and 3 give 33, 66, 100. A false answer returns at once, so later listeners, later
               // nodes and loadFinished are all skipped.
               if (notify && !listener.loadProgress(current.getName(), (100 * (i + 1)) / nodes.length)) return;
            }
         }
      }
      // Reached only when no progress report said false; the name is that of the graph passed in,
      // even when its parents were loaded too.
      for (GraphListener listener : m_listeners)
      {
         listener.loadFinished(graph.getName());
      }
   }

   public void reloadGraphNodesSync(Set<GraphNode> nodes, boolean notify)
   {
      for (GraphNode node : nodes)
      {
         loadCollection(node);
         for (GraphListener listener : m_listeners)
         {
            listener.eventCollectionLoadComplete(node);
         }
      }
   }

   private void loadCollection(DataCollection collection)
   {
      for (GraphListener listener : m_listeners)
      {
         collection.removeListener(listener);
         collection.addListener(listener);
      }
      collection.forceCollectionLoad();
   }
}
