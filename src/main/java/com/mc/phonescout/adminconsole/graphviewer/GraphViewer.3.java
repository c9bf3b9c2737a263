package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.phonescout.GraphLoadManager;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoOverview;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{
    JGoOverview m_overviewPane = new JGoOverview();
    Thread m_layoutThread = new Thread();
    Thread m_reloadThread = new Thread();
    ProgressMonitor m_loadProgress = new ProgressMonitor(null, "", "", 0, 0);
    JList m_alertsList = new JList();
    Graph m_graph;
    ObjectWrapperManager m_wrapperManager;

    int m_ignoreDocumentChanges = 0;
    int m_ignoreViewChanges = 0;

    HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
    HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();

    GraphNode m_selectedNode;
    PhoneScoutStateManager m_virtualPlaybackMgr;
    PhoneScoutLinkManager m_linkMgr;

    public void loadGraph(final boolean forceReload)
    {
        // Only one reload runs at a time. A call made while a reload is running is dropped, not
        // queued, even if forceReload is true.
        if (m_reloadThread.isAlive()) return;

        m_reloadThread = new Thread()
        {
            @Override
            public void run()
            {
                boolean justThisGraph = false;

                // The selection is saved as a GraphNode because the Node objects are removed and
                // rebuilt below. It is restored through m_nodeMap once the load is done.
                GraphNode selectedNode = null;
                if (m_viewPane.getSelection().getPrimarySelection() instanceof Node)
                {
                    selectedNode =((Node)m_viewPane.getSelection().getPrimarySelection()).getGraphNode();
                }

                // Don't execute the documentChanged method when we start from scratch
                m_ignoreDocumentChanges++;

                m_nodeMap.clear();
                m_linkMap.clear();

                m_viewPane.getDocument().deleteContents();
                m_alertsList.setListData(new GraphAlert[0]);

                synchronized (m_loadProgress)
                {

                    m_loadProgress.close();

                    m_loadProgress = new ProgressMonitor(GraphViewer.this, "Graph Loading", "", 0, 100);
                    m_loadProgress.setProgress(0);
                }

                // Detach the wrapper manager from this graph and each parent graph while loading.
                // The walk stops after a TUTORIAL graph, and the loop below reattaches the same
                // chain.
                Graph currentGraph = m_graph;
                while (currentGraph != null)
                {
                    currentGraph.removeListener(m_wrapperManager);
                    if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) currentGraph = null;
                    else currentGraph = currentGraph.getParentGraph();
                }

                // Don't load the Parent Graphs if the initial graph is a tutorial
                justThisGraph |= "TUTORIAL".equals(m_graph.getGraphTypeID());

                GraphLoadManager loadManager = GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess());
                loadManager.addGraphListener(GraphViewer.this, !forceReload);
                // This call blocks this thread until loading is done. For a tutorial graph the
                // parent graphs are not loaded.
                loadManager.loadGraphNodesSync(m_graph, !justThisGraph, forceReload, true);

                currentGraph = m_graph;
                while (currentGraph != null)
                {
                    // Link maps are built from each graph's first node, and only for graphs that
                    // have nodes.
                    if (currentGraph.getGraphNodes().length > 0)
                        PhoneScoutUtils.buildLinkMaps(currentGraph.getGraphNodes()[0]);
                    currentGraph.addListener(m_wrapperManager);
                    if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) currentGraph = null;
                    else currentGraph = currentGraph.getParentGraph();
                }

                if (selectedNode != null)
                {
                    m_viewPane.selectObject(m_nodeMap.get(selectedNode));
                }
                else if (getRootNode() != null)
                {
                    Node root = m_nodeMap.get(getRootNode());
                    if (root != null) m_viewPane.selectObject(root);
                }
                if (m_viewPane.getSelection().getPrimarySelection() != null)
                    m_viewPane.scrollRectToVisible(m_viewPane.getSelection().getPrimarySelection().getBoundingRect());

                scaleOverview();

                // Must match the increment above on every path, or later document changes stay
                // ignored.
                m_ignoreDocumentChanges--;

                new Thread()
                {
                    public void run()
                    {
                        m_viewPane.repaint();
                        m_overviewPane.repaint();
                    }
                }.start();
            }
        };

        m_reloadThread.start();
    }


    public boolean isLoading()
    {
        return m_reloadThread.isAlive();
    }

    public PhoneScoutStateManager getPhoneScoutStateManager()
    {
        return m_virtualPlaybackMgr;
    }

    public void setPhoneScoutStateManager(PhoneScoutStateManager imgMgr)
    {
        // Unregister from the old manager before registering with the new one, so only one manager
        // notifies this viewer. The current node selection is then pushed so the new manager
        // starts in step.
        if (m_virtualPlaybackMgr != null)
            m_virtualPlaybackMgr.removePhoneScoutStateListener(this);
        m_virtualPlaybackMgr = imgMgr;
        if (m_virtualPlaybackMgr != null)
        {
            m_virtualPlaybackMgr.addPhoneScoutStateListener(this);
            JGoSelection selection = m_viewPane.getSelection();
            if (selection.getPrimarySelection() instanceof Node)
                m_virtualPlaybackMgr.setCurrentState((((Node) selection.getPrimarySelection()).getGraphNode()));
        }
    }

    public void setPhoneScoutLinkManager(PhoneScoutLinkManager linkMgr)
    {
        if (m_linkMgr != null)
            m_linkMgr.removePhoneScoutLinkListener(this);
        m_linkMgr = linkMgr;
        if (m_linkMgr != null)
        {
            m_linkMgr.addPhoneScoutLinkListener(this);
            JGoSelection selection = m_viewPane.getSelection();
            // Only pushed when the first selected object is a link.
            if (selection.getObjectAtPos(selection.getFirstObjectPos()) instanceof JGoLink)
                m_linkMgr.followLink(m_linkMap.get((JGoLink) selection.getObjectAtPos(selection.getFirstObjectPos())));
        }
    }

    public void eventChangePhoneScoutState(GraphNode n)
    {
        // State and link events are ignored while a layout is running.
        if (m_layoutThread.isAlive()) return;
        m_selectedNode = n;
        if (m_selectedNode != null && m_nodeMap.get(m_selectedNode) != null)
        {
            // The counter is raised only around this programmatic selection and lowered after it,
            // so nested calls stay balanced.
            m_ignoreViewChanges++;
            m_viewPane.selectObject(m_nodeMap.get(m_selectedNode));
            m_viewPane.scrollRectToVisible(m_nodeMap.get(m_selectedNode).getBoundingRect());
            updateTagBar();
            m_ignoreViewChanges--;
        }
    }

    public void eventFollowPhoneScoutLink(GraphLink link)
    {
        if (m_layoutThread.isAlive()) return;
        if (link != null)
        {
            // Linear scan comparing by identity. Every JGoLink mapped to this GraphLink is
            // selected and scrolled to in turn.
            Iterator keyIter = m_linkMap.keySet().iterator();
            while (keyIter.hasNext())
            {
                JGoLink jgoLink = (JGoLink) keyIter.next();
                if (m_linkMap.get(jgoLink) == link)
                {
                    m_viewPane.selectObject(jgoLink);
                    m_viewPane.scrollRectToVisible(jgoLink.getBoundingRect());
                }
            }
        }
    }

    public void eventFollowPhoneScoutLink(GraphCommonLink link) {}

    public void paint(Graphics g)
    {
        // On the first paint the overview is attached, and the document is grown to at least the
        // visible area in each dimension. For example, a 300x800 document in a 600x400 view
        // becomes 600x800.
        if (m_overviewPane.getObserved() == null)
        {
            super.paint(g);

            m_overviewPane.setObserved(m_viewPane);
            Dimension dim1 = m_viewPane.getDocumentSize();
            Dimension dim2 = m_viewPane.getViewRect().getSize();
            if (dim1.getWidth() < dim2.getWidth())
            {
                dim1.setSize(dim2.getWidth(), dim1.getHeight());
            }
            if (dim1.getHeight() < dim2.getHeight())
            {
                dim1.setSize(dim1.getWidth(), dim2.getHeight());
            }

            m_viewPane.getDocument().setDocumentSize(dim1);
            // documentChanged is called directly once after the size is set.
            documentChanged(new JGoDocumentEvent(m_viewPane.getDocument(), 5, 0, null));
        }
        else
            try
            {
                // On later paints, a NullPointerException or ClassCastException from painting is
                // caught and that frame is skipped.
                super.paint(g);
            }
            catch (NullPointerException e)
            {
            }
            catch (ClassCastException e)
            {
            }
    }
}
