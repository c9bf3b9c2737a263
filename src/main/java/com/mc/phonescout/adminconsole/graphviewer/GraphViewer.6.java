package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.nwoods.jgo.JGoDocumentEvent;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoViewListener;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

/**
 * Graph viewer panel. Document change events from the diagram create, remove and delete
 * graph links and nodes together with their alerts and media.
 */
public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener, ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener, PhoneScoutLinkListener
{

    // used for synchronizing the handling of document changes
    private Object m_syncObject = new Object();

    // used to perform the layout of the graph
    Thread m_layoutThread = new Thread();

    // the list component used to display the alerts for a graph or item
    JList m_alertsList = new JList();

    // the current graph
    Graph m_graph;

    // the ignore count for modifying events
    int m_ignoreDocumentChanges = 0;

    // the map of graph nodes and their JGo counterparts
    HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();

    // the map of JGo links and their graph counter parts
    HashMap<JGoLink, GraphLink> m_linkMap = new HashMap<JGoLink, GraphLink>();

    // the most recently created JGo link and its graph link
    JGoLabeledLink m_lastCreatedJGoLink;
    GraphLink m_lastCreatedGraphLink;

    // media detached from a link whose end was disconnected
    GraphMedia[] m_movingLinkMedia;

    /**
     * Reacts to diagram edits by mirroring them into the database. Every branch that edits the
     * document itself raises m_ignoreDocumentChanges first, because those edits fire this method
     * again. A branch lowers the count on its way out so later user edits are handled again.
     */
    @Override
    public void documentChanged(JGoDocumentEvent e)
    {
        // avoid recursive calls
        if (m_ignoreDocumentChanges > 0) return;

        // we don't want this occurring while we're laying out the
        //	graph, so just check if our layout thread is alive, and
        //	if it is and we're laying it out, then don't do anything
        if (m_layoutThread.isAlive()) return;

        // Document events are handled one at a time, so the maps and m_movingLinkMedia are never
        // changed by two events at once.
        synchronized(m_syncObject)
        {
            switch (e.getHint())
            {
                case 2:
                    {
                        // a link was added to the document
                        if (e.getJGoObject() instanceof JGoLink)
                        {
                            // Raised before the plain link is swapped out below, because
                            // removeObject and addObjectAtTail fire their own events. Without it
                            // the swap would be handled as a second new link.
                            m_ignoreDocumentChanges++;
                            JGoLabeledLink link = null;
                            // A plain JGoLink is replaced by a labeled link on the same ports.
                            // This ensures every mapped link has a to-label to read the key from.
                            if (e.getJGoObject() instanceof JGoLabeledLink) link = (JGoLabeledLink)e.getJGoObject();
                            else
                            {
                                JGoLink jgoLink = (JGoLink)e.getJGoObject();
                                link = new JGoLabeledLink();
                                link.setAvoidsNodes(true);
                                link.setJumpsOver(true);
                                link.setFromPort(jgoLink.getFromPort());
                                link.setToPort(jgoLink.getToPort());
                                JGoLinkLabel label = new JGoLinkLabel();
                                // A replaced link gets the literal four-character text "null" as
                                // its label, so its key becomes "null" rather than falling back to
                                // the default below.
                                label.setText("null");
                                link.setToLabel(label);
                                m_viewPane.getDocument().removeObject(jgoLink);
                                m_viewPane.getDocument().addObjectAtTail(link);
                                m_viewPane.getDocument().bringObjectToFront(link);
                            }
                            String key = "";
                            if (((JGoLinkLabel)link.getToLabel()).getText() != null) key = ((JGoLinkLabel)link.getToLabel()).getText();
                            // add the link to the database
                            JGoObject o1 =link.getFromPort().getParentNode();
                            JGoObject o2 = link.getToPort().getParentNode();
                            // Only a link between two Node objects gets a database record and a
                            // map entry. Any other link stays in the diagram without one, and the
                            // delete branches skip it.
                            if (o1 instanceof Node && o2 instanceof Node)
                            {
                                Node n1 = (Node)o1;
                                Node n2 = (Node)o2;
                                try
                                {
                                    m_graph.getDataAccess().beginTransaction("new link");
                                    GraphLink newLink = n1.getGraphNode().newGraphLink();
                                    newLink.setSourceGraphNode(n1.getGraphNode());
                                    newLink.setDestinationGraphNode(n2.getGraphNode());
                                    newLink.setKeyVirtualID(key);
                                    // This map entry is what lets the detach and delete branches
                                    // below find the record for this diagram link.
                                    m_linkMap.put(link, newLink);
                                    newLink.addListener(this);
                                    PhoneScoutUtils.trackLink(newLink);
                                    m_graph.getDataAccess().commit();
                                    // These are set only after the commit succeeds. A failed
                                    // insert leaves the previous values in place.
                                    m_lastCreatedJGoLink = link;
                                    m_lastCreatedGraphLink = newLink;
                                }
                                catch (Exception e1)
                                {
                                    // On failure the link remains in the diagram. The error is
                                    // logged and not rethrown.
                                    m_graph.getDataAccess().rollback();
                                    Log.error(e1);
                                }
                            }
                            // only show an arrow head on the to side
                            link.setArrowHeads(false, true);
                            m_ignoreDocumentChanges--;
                        }
                        break;
                    }
                case 3:
                    {
                        if (e.getJGoObject() instanceof JGoLabeledLink)
                        {
                            JGoLabeledLink link = (JGoLabeledLink)e.getJGoObject();
                            // Exactly one end is unconnected. A link with both ends connected or
                            // both ends unconnected falls through without any database change.
                            if ((link.getFromPort() == null && link.getToPort() != null) || (link.getToPort() == null && link.getFromPort() != null))
                            {
                                // need to delete link
                                GraphLink graphLink = m_linkMap.get(link);
                                if (graphLink != null)
                                {
                                    m_ignoreDocumentChanges++;
                                    try
                                    {
                                        // delete the graphlink from the database
                                        graphLink.getDataAccess().beginTransaction("delete link");

                                        // delete the media kept from a previously detached link
                                        if (m_movingLinkMedia != null && m_movingLinkMedia.length != 0)
                                        {
                                            for (GraphMedia m :m_movingLinkMedia)
                                            {
                                                for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                                {
                                                    for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                                    {
                                                        // Null node and link are passed because these media
                                                        // no longer belong to any link.
                                                        deleteFrameImage(null, null, frame);
                                                    }
                                                }
                                                for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                                {
                                                    deleteFrameImage(null, null, frame);
                                                }
                                                m.delete();
                                            }
                                        }
                                        // keep this link's media and set their graphlinkIDs to 0
                                        GraphMedia[] media = graphLink.getGraphMedias();
                                        if (media.length != 0)
                                        {
                                            // The array is replaced only when this link has media.
                                            // When it has none, the previous array stays assigned.
                                            m_movingLinkMedia = media;
                                            for (GraphMedia m : media)
                                            {
                                                // The media are unhooked from the link before
                                                // graphLink.delete() runs in the same transaction.
                                                m.setGraphLinkID(0);
                                            }
                                        }

                                        ListModel model = m_alertsList.getModel();
                                        for (int i = 0; i < model.getSize(); i++)
                                        {
                                            if (model.getElementAt(i) instanceof GraphAlert)
                                            {
                                                GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                // Alerts are matched by the record's class simple
                                                // name plus its ID. Only alerts currently shown in
                                                // the list model are deleted, not every alert stored
                                                // for the link.
                                                if (alert.getDataObjectType().equals(graphLink.getClass().getSimpleName()) && alert.getDataObjectID() == graphLink.getID())
                                                {
                                                    alert.delete();
                                                }
                                            }
                                        }
                                        graphLink.delete();

                                        graphLink.getDataAccess().commit();
                                    }
                                    catch (Exception ex)
                                    {
                                        graphLink.getDataAccess().rollback();
                                        Log.error(ex);
                                    }
                                    m_ignoreDocumentChanges--;
                                }
                                // Leaves the switch once the detached link is handled, whether or
                                // not it had a record.
                                break;
                            }
                            if (link.getFromPort() != null && link.getToPort() != null)
                            {
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        // a node or a link was deleted
                        if (e.getJGoObject() instanceof Node)
                        {
                            Node node = (Node)e.getJGoObject();
                            // delete from the database
                            GraphNode graphNode = node.getGraphNode();
                            // Only nodes this viewer has mapped are deleted. A node without a
                            // graph node, or one that is not in m_nodeMap, is removed from the
                            // diagram only.
                            if (graphNode != null && m_nodeMap.containsKey(graphNode))
                            {
                                m_ignoreDocumentChanges++;
                                // delete all the links to this node
                                JGoListPosition listPos = node.getPort().getFirstLinkPos();
                                // Links are collected first and removed afterwards, because
                                // removing a link from the document while walking the port's link
                                // positions would change the list being walked.
                                List<JGoLink> jgoLinksToDelete = new ArrayList<JGoLink>();
                                List<GraphLink> linksToDelete = new ArrayList<GraphLink>();
                                while (listPos != null)
                                {
                                    JGoLink link = node.getPort().getLinkAtPos(listPos);
                                    jgoLinksToDelete.add(link);
                                    GraphLink glink = m_linkMap.get(link);
                                    if (glink != null) linksToDelete.add(glink);
                                    listPos = node.getPort().getNextLinkPos(listPos);
                                }
                                for (JGoLink link : jgoLinksToDelete)
                                {
                                    // These removals fire link-deleted events. Those events are
                                    // ignored because the count was raised above. The matching
                                    // GraphLink records are deleted in the transaction below
                                    // instead.
                                    m_viewPane.getDocument().removeObject(link);
                                    m_linkMap.remove(link);
                                }

                                // get the graph node media and delete all the frames
                                GraphMedia[] media = graphNode.getGraphMedias();
                                if (media != null && media.length != 0)
                                {
                                    for (GraphMedia m : media)
                                    {
                                        for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                        {
                                            for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                            {
                                                deleteFrameImage(graphNode, null, frame);
                                            }
                                        }
                                        for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                        {
                                            deleteFrameImage(graphNode, null, frame);
                                        }
                                    }
                                }
                                try
                                {
                                    m_graph.getDataAccess().beginTransaction("delete node");

                                    ListModel model = m_alertsList.getModel();
                                    for (int i = 0; i < model.getSize(); i++)
                                    {
                                        if (model.getElementAt(i) instanceof GraphAlert)
                                        {
                                            GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                            if (alert.getDataObjectType().equals(graphNode.getClass().getSimpleName()) && alert.getDataObjectID() == graphNode.getID())
                                            {
                                                alert.delete();
                                            }
                                        }
                                    }

                                    // before we delete we have to get the graphs and make sure their root graph node IDs aren't pointing to this node
                                    for (Graph g : graphNode.getRootGraphs())
                                    {
                                        // The root reference is cleared before the node is
                                        // deleted, so no root graph keeps pointing at it.
                                        g.setRootGraphNodeWID(0);
                                        // point the root at a linked node in this graph, otherwise at the graph's first node
                                        Set<GraphLink> links = PhoneScoutUtils.getSourceGraphLinks(graphNode);
                                        for (GraphLink link : links)
                                        {
                                            // The replacement root must be in the same graph g,
                                            // and self-links are skipped. Only the first matching
                                            // link is used.
                                            if (link.getDestinationGraphNode() != null && link.getDestinationGraphNode().getGraph() == g && link.getDestinationGraphNode() != graphNode)
                                            {
                                                g.setRootGraphNode(link.getDestinationGraphNode());
                                                break;
                                            }
                                        }
                                        // If no linked node qualified, the graph's first node
                                        // becomes the root. A graph with no nodes keeps no root.
                                        if (g.getRootGraphNode() == null && g.getGraphNodes().length > 0)
                                        {
                                            g.setRootGraphNode(g.getGraphNodes()[0]);
                                        }

                                        // delete the associated links
                                        for (GraphLink link : linksToDelete)
                                        {
                                            // now alerts
                                            model = m_alertsList.getModel();
                                            for (int i = 0; i < model.getSize(); i++)
                                            {
                                                if (model.getElementAt(i) instanceof GraphAlert)
                                                {
                                                    GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                    if (alert.getDataObjectType().equals(link.getClass().getSimpleName()) && alert.getDataObjectID() == link.getID())
                                                    {
                                                        alert.delete();
                                                    }
                                                }
                                            }

                                            // now the associated link
                                            if (link != null)
                                            {
                                                // The listener is removed before deletion, so this
                                                // viewer gets no callbacks from the record being
                                                // deleted.
                                                link.removeListener(this);
                                                link.delete();
                                            }
                                        }
                                    }

                                    // then the node
                                    graphNode.delete();
                                    m_graph.getDataAccess().commit();
                                }
                                catch (Exception e1)
                                {
                                    m_graph.getDataAccess().rollback();
                                    Log.error(e1);
                                }
                                m_ignoreDocumentChanges--;
                            }
                        }
                        else if (e.getJGoObject() instanceof JGoLink)
                        {
                            JGoLink link = (JGoLink)e.getJGoObject();
                            // delete it
                            JGoObject o1 =link.getFromPort().getParentNode();
                            JGoObject o2 =link.getToPort().getParentNode();
                            // This uses the same two-Node rule as link creation. A link that never
                            // got a record is only removed from the diagram.
                            if (o1 instanceof Node && o2 instanceof Node)
                            {
                                GraphLink oldLink = m_linkMap.get(link);
                                if (oldLink != null)
                                {
                                    // delete the frame images of the link's media
                                    GraphMedia[] media = oldLink.getGraphMedias();
                                    if (media != null && media.length != 0)
                                    {
                                        for (GraphMedia m : media)
                                        {
                                            for (GraphMediaAnimation animation : m.getGraphMediaAnimations())
                                            {
                                                for (GraphMediaFrame frame : animation.getGraphMediaFrames())
                                                {
                                                    deleteFrameImage(null, oldLink, frame);
                                                }
                                            }
                                            for (GraphMediaFrame frame : m.getGraphMediaFrames())
                                            {
                                                deleteFrameImage(null, oldLink, frame);
                                            }
                                        }
                                    }
                                    m_ignoreDocumentChanges++;
                                    try
                                    {
                                        // delete the graphlink from the database
                                        m_graph.getDataAccess().beginTransaction("delete link");

                                        // now alerts
                                        ListModel model = m_alertsList.getModel();
                                        for (int i = 0; i < model.getSize(); i++)
                                        {
                                            if (model.getElementAt(i) instanceof GraphAlert)
                                            {
                                                GraphAlert alert = (GraphAlert)model.getElementAt(i);
                                                // Matching is by class simple name and ID,
                                                // restricted to alerts in the current list model.
                                                if (alert.getDataObjectType().equals(oldLink.getClass().getSimpleName()) && alert.getDataObjectID() == oldLink.getID())
                                                {
                                                    alert.delete();
                                                }
                                            }
                                        }

                                        // now the link
                                        oldLink.delete();

                                        // commit to the database
                                        m_graph.getDataAccess().commit();
                                    }
                                    catch (Exception e1)
                                    {
                                        m_graph.getDataAccess().rollback();
                                        Log.error(e1);
                                    }
                                    m_ignoreDocumentChanges--;
                                }
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        // The overview is rescaled. No database change is made.
                        scaleOverview();
                        break;
                    }
                default:
                    break;
            }
        }
    }
}
