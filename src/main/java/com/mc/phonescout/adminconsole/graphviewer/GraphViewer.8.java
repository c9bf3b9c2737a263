package com.mc.phonescout.adminconsole.graphviewer;
import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.Defines;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.phonescout.GraphLoadManager;
import com.mc.net.NetMessage;
import com.mc.net.NetSession;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.PhoneScoutStatus;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoViewListener;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener,
        INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener {

    JLabel m_indicator;
    Thread m_reloadThread = new Thread();
    ProgressMonitor m_loadProgress = new ProgressMonitor(null, "", "", 0, 0);
    JList m_alertsList = new JList<>();
    JMenuItem m_startCameraModeItem = new JMenuItem();
    JMenuItem m_stopCameraModeItem = new JMenuItem();
    Graph m_graph;
    PanelParent m_parent;
    TimeoutDialog m_timeoutEditor;
    /**
     * This is a counter rather than a flag, so nested guarded sections such as addNodeIfChanged
     * calling drawLink leave it raised until the outermost one ends. Every increment here is
     * paired with a decrement in the same method.
     */
    int m_ignoreDocumentChanges = 0;
    Point m_rightClickPoint = new Point(0, 0);
    HashMap<GraphNode, Node> m_nodeMap = new HashMap<>();
    HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<>();
    HashSet<GraphNode> m_copiedNodes = new HashSet<>();
    private boolean m_lazyLoadImages = Config.get("phonescout.lazyLoadImages", 0) == 1;
    /**
     * Model events only enqueue Runnables here, under a lock on the queue. The view and both maps
     * change when those Runnables run, not when the event arrives.
     */
    private Queue<Runnable> m_callbackQueue = new LinkedList<>();

    /**
     * Only status for this viewer's device is used. A disabled device shows the GO icon and leaves
     * the camera menu items untouched. An enabled device gets exactly one of the two items
     * enabled.
     */
    public void netMessageCompleteEvent(NetSession netMessage, NetMessage newMessage) {
        PhoneScoutStatus status = PhoneScoutStatus.factory(newMessage);
        if (status != null && status.getDeviceID() == m_graph.getDeviceID()) {
            if (status.getIsEnabled()) {
                if (status.getIsSettled()) {
                    m_indicator.setIcon(Defines.ICON_GO);
                } else {
                    m_indicator.setIcon(Defines.ICON_STOP);
                }
                if (status.getIsCameraMode()) {
                    m_startCameraModeItem.setEnabled(false);
                    m_stopCameraModeItem.setEnabled(true);
                } else {
                    m_startCameraModeItem.setEnabled(true);
                    m_stopCameraModeItem.setEnabled(false);
                }
            } else {
                m_indicator.setIcon(Defines.ICON_GO);
            }
        }
    }

    /**
     * A node change goes through the same comparison as an add. Media and frame changes only
     * reload the image of a node that is already drawn. Alert changes just repaint the list.
     */
    public void eventObjectDataChange(final DataObject dataOldObject, final DataObject dataNewObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {
                    if (dataOldObject instanceof GraphNode && dataNewObject instanceof GraphNode) {
                        GraphViewer.this.addNodeIfChanged((GraphNode) dataOldObject, (GraphNode) dataNewObject);
                    } else if (dataOldObject instanceof GraphMediaFrame && dataNewObject instanceof GraphMediaFrame) {
                        GraphMedia media = ((GraphMediaFrame) dataNewObject).getGraphMedia();
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataNewObject instanceof GraphMedia) {
                        GraphMedia media = (GraphMedia) dataNewObject;
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataOldObject instanceof GraphAlert && dataNewObject instanceof GraphAlert) {
                        GraphAlert oldAlert = (GraphAlert) dataOldObject;
                        GraphAlert newAlert = (GraphAlert) dataNewObject;
                        m_alertsList.repaint();
                    }
                }
            });
        }
    }

    /**
     * Removes the drawn counterpart of a deleted node, link or alert. Objects that were never
     * drawn are ignored.
     */
    public void eventObjectDeleted(final DataObject dataObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {
                    if (dataObject instanceof GraphNode) {
                        GraphNode graphNode = (GraphNode) dataObject;
                        Node node = m_nodeMap.get(graphNode);
                        if (node != null) {

                            m_ignoreDocumentChanges++;

                            m_nodeMap.remove(graphNode);
                            m_viewPane.getDocument().removeObject(node);

                            m_ignoreDocumentChanges--;
                        }
                    } else if (dataObject instanceof GraphLink) {
                        GraphLink graphLink = (GraphLink) dataObject;

                        if (m_linkMap.containsValue(graphLink)) {

                            m_ignoreDocumentChanges++;
                            PhoneScoutUtils.untrackLink(graphLink);

                            // Iterates over a copy of the key set because entries are removed
                            // inside the loop. More than one drawn link may map to the same
                            // GraphLink, so every match is removed.
                            for (JGoLink link : new HashSet<JGoLink>(m_linkMap.keySet())) {
                                if (m_linkMap.get(link) == graphLink) {

                                    m_linkMap.remove(link);

                                    if (m_timeoutEditor != null && m_timeoutEditor.isVisible() && link instanceof JGoLabeledLink) {
                                        m_timeoutEditor.deleteLink((JGoLabeledLink) link);
                                    }

                                    try {
                                        m_viewPane.getDocument().removeObject(link);
                                    } catch (NullPointerException e1) {
                                        try {
                                            m_viewPane.getDocument().removeObject(link);
                                        } catch (NullPointerException e2) {
                                            Log.error(e2);
                                        }
                                    }
                                }
                            }

                            m_ignoreDocumentChanges--;
                        }
                    } else if (dataObject instanceof GraphAlert) {
                        GraphAlert alert = (GraphAlert) dataObject;
                        if (isGraphOfInterest(alert.getGraph())) {
                            // remove from list
                            Object[] alertArray = new Object[]{dataObject};
                            removeAlerts(Arrays.asList(alertArray));
                        }
                    }
                }
            });
        }
    }

    /**
     * Any added object first records device activity when auto-scout is on.
     */
    public void eventObjectAdded(final DataObject dataObject) {
        synchronized (m_callbackQueue) {
            m_callbackQueue.add(new Runnable() {
                public void run() {

                    DeviceIF deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice());
                    if (deviceIF.getIsAutoScoutEnabled()) {
                        deviceIF.setActivity();
                    }

                    if (dataObject instanceof GraphNode) {

                        GraphNode graphNode = (GraphNode) dataObject;
                        addNodeIfChanged(null, graphNode);

                    } else if (dataObject instanceof GraphMediaFrame) {
                        GraphMedia media = ((GraphMediaFrame) dataObject).getGraphMedia();
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataObject instanceof GraphMedia) {
                        GraphMedia media = (GraphMedia) dataObject;
                        if (media != null) {
                            GraphNode graphNode = media.getGraphNode();
                             if (graphNode != null && m_nodeMap.get(graphNode) != null) {
                                 m_nodeMap.get(graphNode).loadImage();
                             }
                        }
                    } else if (dataObject instanceof GraphLink) {

                        GraphLink graphLink = (GraphLink) dataObject;
                        // A link without a destination cannot be drawn yet, so it is tracked
                        // instead.
                        if (graphLink.getDestinationGraphNode() != null) {

                            if (!m_linkMap.containsValue(graphLink)) {
                                drawLink(graphLink);
                            }
                        } else {
                            PhoneScoutUtils.trackLink(graphLink);
                        }

                    } else if (dataObject instanceof GraphAlert) {
                        GraphAlert alert = (GraphAlert) dataObject;
                        if (isGraphOfInterest(alert.getGraph())) {
                            addAlert(alert);
                        }
                    }
                }
            });
        }
    }

    private void drawLink(GraphLink graphLink) {

        if (!graphLink.isDeletedObject()) {

            if (graphLink.getDestinationGraphNode() != null && graphLink.getSourceGraphNode() != null) {

                if (isGraphOfInterest(graphLink.getSourceGraphNode().getGraph())) {

                    m_ignoreDocumentChanges++;

                    Node src = m_nodeMap.get(graphLink.getSourceGraphNode());
                    Node dest = m_nodeMap.get(graphLink.getDestinationGraphNode());

                    if (src != null && dest != null) {

                        JGoLabeledLink link = new JGoLabeledLink(src.getPort(), dest.getPort());
                        // The label shows the link's virtual key ID. Links that carry media get a
                        // magenta pen.
                        JGoLinkLabel label = new JGoLinkLabel("" + graphLink.getKeyVirtualID());
                        link.setAvoidsNodes(true);
                        link.setJumpsOver(true);
                        link.setToLabel(label);
                        link.setArrowHeads(false, true);
                        if (graphLink.getGraphMedias().length != 0) {
                            link.setPen(new JGoPen(0xffff, 0, Color.MAGENTA));
                        }
                        if (m_timeoutEditor != null && m_timeoutEditor.isVisible()) {
                            m_timeoutEditor.addLink(link);
                        }
                        try {
                            m_viewPane.getDocument().addObjectAtTail(link);
                            // Links go behind all other objects so they never cover nodes.
                            m_viewPane.getDocument().sendObjectToBack(link);

                            // The mapping is added only after the document accepts the link. A
                            // failed insert therefore leaves no entry, and the containsValue
                            // checks elsewhere will not treat the link as drawn.
                            m_linkMap.put(link, graphLink);

                        } catch (NullPointerException ex) {
                            Log.error(ex);
                        } catch (ClassCastException ex) {
                            Log.error(ex);
                        }
                    }

                    m_ignoreDocumentChanges--;
                }
            }
        }
    }

    public void eventCollectionLoadComplete(DataCollection collection) {

        if (collection instanceof GraphNode) {
            GraphNode graphNode = (GraphNode) collection;
            Node node = m_nodeMap.get(graphNode);

            if (node != null) {
                // Validation runs on its own thread so the load-complete callback is not held up.
                // Only nodes already drawn are validated.
                new Thread() {
                    public void run() {
                        node.validateNode();
                    }
                }.start();
            }
        }
    }

    /**
     * Redraws a node only when the comparator below finds a difference. A null old node (the add
     * path) always counts as changed, because the comparator ranks null below any node. Nodes
     * equal in ID, graph ID, layout Y and layout X are left alone, even if other fields changed.
     */
    private void addNodeIfChanged(GraphNode oldGraphNode, GraphNode newGraphNode) {

        if (newGraphNode != null && !newGraphNode.isDeletedObject()) {
            if (isGraphOfInterest(newGraphNode.getGraph())) {

                Comparator<GraphNode> nodeComparator = new Comparator<GraphNode>() {
                    public int compare(GraphNode o1, GraphNode o2) {
                        if (o1 != null && o2 == null) {
                            return 1;
                        } else if (o1 == null && o2 != null) {
                            return -1;
                        } else if (o1 == null && o2 == null) {
                            return 0;
                        }

                        if (o1.getID() != o2.getID()) {
                            return new Integer(o1.getID()).compareTo(Integer.valueOf(o2.getID()));
                        }

                        if (o1.getGraphID() != o2.getGraphID()) {
                            return new Integer(o1.getGraphID()).compareTo(Integer.valueOf(o2.getGraphID()));
                        }

                        if (o1.getLayoutY() != o2.getLayoutY()) {
                            return new Integer(o1.getLayoutY()).compareTo(Integer.valueOf(o2.getLayoutY()));
                        }

                        if (o1.getLayoutX() != o2.getLayoutX()) {
                            return new Integer(o1.getLayoutX()).compareTo(Integer.valueOf(o2.getLayoutX()));
                        }

                        return 0;
                    }
                };

                if (nodeComparator.compare(oldGraphNode, newGraphNode) != 0) {

                    m_ignoreDocumentChanges++;

                    Node node = m_nodeMap.get(newGraphNode);
                    if (node != null) {
                        node.populateNode(newGraphNode);
                        node.loadImage();
                    } else {
                        // The last argument is false only when phonescout.lazyLoadImages is set to
                        // 1.
                        Node newNode = new Node(m_graph, newGraphNode, this, !m_lazyLoadImages);
                        m_nodeMap.put(newGraphNode, newNode);
                        try {
                            m_viewPane.getDocument().addObjectAtTail(newNode);
                        } catch (NullPointerException ex) {
                            try {
                                m_viewPane.getDocument().addObjectAtTail(newNode);
                            } catch (NullPointerException ex2) {
                                Log.error(ex2);
                            }
                        }
                        // A newly added node is raised above everything, while drawLink sends
                        // links to the back, so nodes stay on top of links.
                        m_viewPane.getDocument().bringObjectToFront(newNode);
                    }

                    // drawLink skips a link until both of its end nodes are in m_nodeMap. This
                    // loop draws such links once their node arrives. Links already in m_linkMap
                    // are skipped so they are not drawn twice.
                    for (GraphLink link : PhoneScoutUtils.getDestinationGraphLinks(newGraphNode)) {

                        if (!m_linkMap.containsValue(link)) {
                            drawLink(link);
                        }
                    }

                    m_ignoreDocumentChanges--;
                }
            }
        }
    }

    public Graph getGraph() {
        return m_graph;
    }

    public void loadFinished(String text) {
        synchronized (m_loadProgress) {
            // The initial m_reloadThread is never started, so this does nothing until a real
            // reload thread is running.
            if (m_reloadThread != null && m_reloadThread.isAlive()) {
                m_loadProgress.setNote(text);
                m_loadProgress.setProgress(m_loadProgress.getMaximum());
            }
        }
    }

    /**
     * Returns false once the user cancels the monitor, so the caller can stop loading. In that
     * case the note and progress are not updated.
     */
    public boolean loadProgress(String text, int pct) {
        synchronized (m_loadProgress) {
            if (m_loadProgress.isCanceled()) {
                return false;
            }
            m_loadProgress.setNote(text);
            m_loadProgress.setProgress(pct);
        }
        return true;
    }

    /**
     * True when graph is this viewer's graph or one of its ancestors, and false for null. The walk
     * stops after a TUTORIAL graph; that tutorial graph itself can still match, because equality
     * is tested first.
     */
    private boolean isGraphOfInterest(Graph graph) {
        if (graph == null) {
            return false;
        }
        Graph currentGraph = m_graph;
        while (currentGraph != null) {
            if (currentGraph == graph) {
                return true;
            } else if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) {
                // stop walking up the parent chain at a tutorial graph
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    /**
     * Same walk as isGraphOfInterest, but it starts at the parent, so a node in m_graph itself
     * gives false.
     */
    private boolean belongsToAncestor(GraphNode node) {
        Graph currentGraph = m_graph.getParentGraph();
        while (currentGraph != null) {
            if (node.getGraph() == currentGraph) {
                return true;
            } else if ("TUTORIAL".equals(currentGraph.getGraphTypeID())) {
                // stop walking up the parent chain at a tutorial graph
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    private void pasteCopiedNodes() {
        // find origin of selection and create mapping

        Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        // The origin is the topmost node, with ties broken by the smaller X, not the corner of the
        // bounding box. For nodes at (50,10) and (20,30) it is (50,10). With an empty copy set it
        // stays at MAX_VALUE and no nodes are created.
        for (GraphNode graphNode : m_copiedNodes) {
            if (graphNode.getLayoutY() < topLeft.y || (graphNode.getLayoutY() == topLeft.y && graphNode.getLayoutX() < topLeft.x)) {
                topLeft.x = graphNode.getLayoutX();
                topLeft.y = graphNode.getLayoutY();
            }
        }

        // Shifts the right-click point into pane coordinates, then converts it to document
        // coordinates. Each copy keeps its offset from the origin. With a reference of (100,100),
        // the example nodes land at (100,100) and (70,120).
        Point referencePoint = new Point(m_rightClickPoint.x - m_viewPane.getLocation().x, m_rightClickPoint.y - m_viewPane.getLocation().y);
        m_viewPane.convertViewToDoc(referencePoint);

        HashMap<GraphNode, GraphNode> mapping = new HashMap<GraphNode, GraphNode>();
        try {
            m_graph.getDataAccess().beginTransaction("copy nodes");

            for (GraphNode oldNode : m_copiedNodes) {
                GraphNode newNode = m_graph.newGraphNode();

                newNode.setGraph(m_graph);
                m_graph.getDataAccess().commit();
                m_graph.getDataAccess().beginTransaction("copy nodes");

                for (GraphMedia m : oldNode.getGraphMedias()) {
                    GraphMedia newMedia = deepCloneMedia(m, newNode);
                    newMedia.setGraphNode(newNode);
                    newMedia.setLcdIndex(m.getLcdIndex());
                }

                newNode.setLayoutX(referencePoint.x + oldNode.getLayoutX() - topLeft.x);
                newNode.setLayoutY(referencePoint.y + oldNode.getLayoutY() - topLeft.y);

                // Offsets can push copies left of or above the document. With a reference of
                // (10,10), the node at X=20 would get 10+20-50=-20, which is clamped to 0.
                if (newNode.getLayoutX() < 0) {
                    newNode.setLayoutX(0);
                }

                if (newNode.getLayoutY() < 0) {
                    newNode.setLayoutY(0);
                }

                newNode.setFunctionalGraphTag(oldNode.getFunctionalGraphTag());
                newNode.setGroupGraphTag(oldNode.getGroupGraphTag());
                newNode.setSubgroupGraphTag(oldNode.getSubgroupGraphTag());
                newNode.setMenuGraphTag(oldNode.getMenuGraphTag());

                mapping.put(oldNode, newNode);
            }

            for (GraphNode oldNode : mapping.keySet()) {

                // copy links
                for (GraphLink oldLink : PhoneScoutUtils.getSourceGraphLinks(oldNode)) {

                    GraphNode newNode = mapping.get(oldNode);
                    // Only links whose destination was also copied are recreated. Links leaving
                    // the copied set are dropped.
                    if (mapping.containsKey(oldLink.getDestinationGraphNode())) {
                        GraphLink newLink = newNode.newGraphLink();
                        newLink.setKeyVirtualID(oldLink.getKeyVirtualID());
                        newLink.setSourceGraphNode(newNode);
                        newLink.setDestinationGraphNode(mapping.get(oldLink.getDestinationGraphNode()));

                        for (GraphMedia m : oldLink.getGraphMedias()) {
                            GraphMedia newMedia = deepCloneMedia(m, newNode);
                            newMedia.setGraphLink(newLink);
                            newMedia.setLcdIndex(m.getLcdIndex());
                        }

                        PhoneScoutUtils.trackLink(newLink);
                    }
                }
            }

            m_graph.getDataAccess().commit();

        } catch (Exception ex) {
            m_graph.getDataAccess().rollback();
            Log.error(ex);
        }
    }

    private void copySelectedNodes() {
        // Replaces any earlier copy set. Only Node objects are taken from the selection; selected
        // links and other objects are skipped.
        m_copiedNodes.clear();

        JGoSelection selection = m_viewPane.getSelection();
        for (JGoListPosition listPos = selection.getFirstObjectPos(); listPos != null; listPos = selection.getNextObjectPos(listPos)) {
            JGoObject o = selection.getObjectAtPos(listPos);
            if (o instanceof Node) {
                m_copiedNodes.add(((Node) o).getGraphNode());
            }
        }
    }

    private void promoteNodesToParent(Collection<GraphNode> nodes) {

        try {
            m_graph.getDataAccess().beginTransaction("promote nodes");
            int parentGraphID = m_graph.getParentGraphID();
            // All nodes move to the parent graph in one transaction. On failure the transaction is
            // rolled back and the error is logged.
            for (GraphNode node : nodes) {
                node.setGraphID(parentGraphID);
            }
            m_graph.getDataAccess().commit();
        } catch (Exception e) {
            Log.error(e);
            m_graph.getDataAccess().rollback();
        }

        // The reload runs whether or not the commit succeeded, so the view is refreshed from
        // stored state in both cases.
        GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(new HashSet<GraphNode>(nodes), true);

    }

    private void demoteNodesToChild(Collection<GraphNode> nodes, int childGraphID) {
        try {
            m_graph.getDataAccess().beginTransaction("demote nodes");
            for (GraphNode node : nodes) {
                node.setGraphID(childGraphID);
            }
            m_graph.getDataAccess().commit();
        } catch (Exception e) {
            Log.error(e);
            m_graph.getDataAccess().rollback();
        }

        // As with promotion, the reload runs even after a rollback.
        GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(new HashSet<GraphNode>(nodes), true);
    }


}
