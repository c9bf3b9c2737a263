/*
 * Builds a list-menu widget as a chain of graph nodes and then walks that chain on a real phone to
 * capture what each item looks like. The graph generator runs on its own background thread. It
 * lays out one node per menu item in a row or a column, links neighbours with the configured down
 * and up keys, and can also link the last node back to the first. The phone crawler starts from
 * the generator's start node and follows the down-key links to collect the same nodes. For each
 * node it captures frames and then presses the down key, so the first menu item must already be
 * selected on the phone. Both classes read one shared ListMenuConfiguration and report progress,
 * completion, cancellation or errors through their own listener helpers.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.ProgressListenerHelper;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;
import com.mc.phonescout.widgets.helpers.WidgetImplementationBase;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ListMenu extends WidgetImplementationBase {
    public static final String WIDGET_TYPE_ID = "ListMenu";
    public ListMenu(Widget widget) {
        // Parses the widget's stored XML into a configuration; a null or empty XML gives a
        // configuration whose fields are all null.
        super(widget, ListMenuConfiguration.fromXml(widget.getXml()));
    }
    public ListMenu(Widget widget, WidgetConfigurationBase configuration) {
        super(widget, configuration);
    }
    @Override
    protected GraphGenerator retrieveGraphGenerator() {
        // The cast requires the configuration given to the constructor to be a
        // ListMenuConfiguration; any other type fails here with ClassCastException.
        ListMenuConfiguration configuration = (ListMenuConfiguration)m_configuration;
        return new ListMenuGraphGenerator(m_widget, configuration);
    }
    @Override
    protected PhoneCrawler retrievePhoneCrawler() {
        ListMenuConfiguration configuration = (ListMenuConfiguration)m_configuration;
        return new ListMenuPhoneCrawler(configuration);
    }
    /**
     * One generator runs one generation at a time; m_isCancelled is never cleared, so after a
     * cancel any later generateGraph call on the same instance creates no nodes and reports
     * cancelled.
     */
    protected class ListMenuGraphGenerator implements GraphGenerator {
        private static final int DEFAULT_OFFSET = 200;
        private final ListMenuConfiguration m_configuration;
        protected final Widget m_widget;
        protected final ProgressListenerHelper m_listenerHelper;
        protected GraphTag m_subGroupTag = null;
        protected AtomicBoolean m_isGenerating = new AtomicBoolean(false);
        protected AtomicBoolean m_isCancelled = new AtomicBoolean(false);
        /**
         * Holds null until the worker thread creates the first node; the AtomicReference lets
         * getStartNode read it from another thread while generation is still running.
         */
        protected final AtomicReference<GraphNode> m_startNode = new AtomicReference<GraphNode>(null);
        protected ListMenuGraphGenerator(
                Widget widget, 
                final ListMenuConfiguration configuration) {
            m_configuration = configuration;
            m_widget = widget;
            m_listenerHelper = new ProgressListenerHelper();
        }
        @Override
        public void cancelGeneration() {
            m_isCancelled.set(true);
        }
        @Override
        public void addListener(final ProgressListener listener)
        {
            m_listenerHelper.addListener(listener);
        }
        @Override
        public GraphNode getStartNode() {
            return m_startNode.get();
        }
        @Override
        public Graph generateGraph(final Graph widgetGraph, Point location) {
            // Overlapping calls are rejected here; the worker thread's finally block clears the
            // flag when createMenu ends, whether it completes, is cancelled or throws.
            if (m_isGenerating.get()) {
                throw new IllegalStateException("Unable to generate graph: generation in progress");
            }
            m_isGenerating.set(true);
            // create sub-group tag for the generated nodes
            m_subGroupTag = retrieveGraphHelper(widgetGraph).createSubGroupTag("auto_list_menu_" + m_widget.getID());
            // generate nodes in a separate thread
            new Thread()
            {
                public void run()
                {
                    try {
                        createMenu(widgetGraph);
                    }
                    finally {
                        m_isGenerating.set(false);
                    }
                }
            }.start();
            // Returns at once, before any node exists; callers learn the outcome only through the
            // listener notifications sent from the worker thread.
            return widgetGraph;
        }
        protected void createMenu(Graph widgetGraph) {
            createRegularMenu(widgetGraph);
        }
        /**
         * Creates menuLength nodes one by one, links each one to the previous node, then
         * optionally closes the cycle and fires onMenuCreated; the only result it produces is the
         * listener notifications.
         */
        protected void createRegularMenu(final Graph graph)
        {
            final WidgetGraphHelper widgetGraphHelper = retrieveGraphHelper(graph);
            final int menuLength = m_configuration.getMenuLength();
            final boolean isVertical = "Vertical".equals(m_configuration.getOrientation());
            try {
                int x = getOffsetX();
                int y = getOffsetY();
                GraphNode lastNode = null;
                GraphNode firstNode = null;
                GraphTag menuTag = null;
                // A null Boolean from the configuration throws here on unboxing; the exception is
                // caught below and reported through notifyError.
                if (m_configuration.getIsMenuGroup())
                {
                    menuTag = widgetGraphHelper.createMenuTag("w_" + m_widget.getID() + "_menu_group");
                }
                List<GraphNode> menuNodes = new ArrayList<GraphNode>(menuLength);
                // Cancellation is checked before each node, so a cancel leaves the nodes already
                // created in the graph.
                for (int i = 0; i < menuLength && !m_isCancelled.get(); ++i)
                {
                    GraphNode node = createMenuNode(widgetGraphHelper, i, x, y);
                    if (i == 0) {
                        m_startNode.set(node);
                    }
                    if (menuTag != null)
                    {
                        widgetGraphHelper.setNodeTags(node, null, null, menuTag);
                    }
                    menuNodes.add(node);
                    onMenuNode(widgetGraphHelper, i, node);
                    // The first node created becomes the graph's root node and is kept as
                    // firstNode for the cyclic link.
                    if (lastNode == null)
                    {
                        firstNode = node;
                        widgetGraphHelper.setRootNode(node);
                    }
                    if (lastNode != null)
                    {
                        createLinks(widgetGraphHelper, lastNode, node, 
                                m_configuration.getDownKey(), m_configuration.getAltDownKey(),
                                m_configuration.getUpKey(), m_configuration.getAltUpKey());
                    }
                    // Progress is sent before this node is counted: for menuLength 4 the values
                    // are 0, 25, 50 and 75; the end is signalled only by notifyCompleted.
                    m_listenerHelper.notifyProgress(Math.round(((float)i / menuLength) * 100));
                    // Only the exact string "Vertical" stacks the nodes downward; any other value,
                    // null included, lays them out horizontally. With the default values, node i
                    // is placed at (200 + 250·i, 200).
                    if (isVertical) {
                        y += getNodeGap();
                    }
                    else {
                        x += getNodeGap();
                    }
                    lastNode = node;
                }
                if (m_configuration.getIsCyclic()) {
                    // The closing link needs at least two nodes, so a one-item menu gets no
                    // self-link; after a cancel, the link still joins the first and last nodes
                    // that were created.
                    if (firstNode != null && lastNode != null && firstNode != lastNode) {
                        createLinks(widgetGraphHelper, lastNode, firstNode, 
                                m_configuration.getDownKey(), m_configuration.getAltDownKey(),
                                m_configuration.getUpKey(), m_configuration.getAltUpKey());
                    }
                }
                // onMenuCreated runs only on a run that was not cancelled.
                if (!m_isCancelled.get()) {
                    onMenuCreated(widgetGraphHelper, menuNodes);
                    m_listenerHelper.notifyCompleted();
                }
                else {
                    m_listenerHelper.notifyCanceled();
                }
            }
            catch (Exception e) {
                // Any failure inside the loop is logged and reported to the listeners; nodes
                // created before the failure stay in the graph.
                Log.error("Unable to generate graph for " + m_widget + ": " + e.getMessage(), e);
                m_listenerHelper.notifyError(e.getMessage());
            }
        }
        /**
         * For each link in the list, adds a new link from node to that link's destination, with
         * the same key and tag type.
         */
        protected void cloneLinks(WidgetGraphHelper widgetGraphHelper, GraphNode node, final List<GraphLink> linksToClone) {
            for (GraphLink link : linksToClone) {
                widgetGraphHelper.createLink(node, link.getDestinationGraphNode(), 
                        link.getKeyVirtualID(), link.getGraphTagTypeWID());
            }
        }
        /**
         * Distance between neighbouring nodes along the menu axis; subclasses may override it,
         * together with the offsets below, to change the layout.
         */
        protected int getNodeGap()
        {
            return 250;
        }
        protected int getOffsetX()
        {
            return DEFAULT_OFFSET;
        }
        protected int getOffsetY()
        {
            return DEFAULT_OFFSET;
        }
        /**
         * Hook for subclasses that place or decorate nodes differently; every node is added to the
         * sub-group created in generateGraph.
         */
        protected GraphNode createMenuNode(WidgetGraphHelper widgetGraphHelper, int index, int x, int y) {
            GraphNode node = widgetGraphHelper.createNode(x, y);
            // add node to the group
            widgetGraphHelper.setNodeTags(node, null, m_subGroupTag, null);
            return node;
        }
        /**
         * Down keys make links from from to to, and up keys make the reverse links; a null or
         * empty key is skipped, so a menu with only a down key gets one-way links.
         */
        protected void createLinks(WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to, 
                String keyDown, String altDown, String keyUp, String altUp) {
            if (keyDown != null && keyDown.length() > 0) {
                widgetGraphHelper.createLink(from, to, keyDown, 0);
            }
            if (altDown != null && altDown.length() > 0) {
                widgetGraphHelper.createLink(from, to, altDown, 0);
            }
            if (keyUp != null && keyUp.length() > 0) {
                widgetGraphHelper.createLink(to, from, keyUp, 0);
            }
            if (altUp != null && altUp.length() > 0) {
                widgetGraphHelper.createLink(to, from, altUp, 0);
            }
        }
        /**
         * Called for each node after it has been tagged and added to the list, but before it is
         * linked to the previous node.
         */
        protected void onMenuNode(WidgetGraphHelper widgetGraphHelper, int index, GraphNode node) {
            // do nothing
        }
        /**
         * Receives all the nodes in the order they were created; it is called only when generation
         * was not cancelled.
         */
        protected void onMenuCreated(WidgetGraphHelper widgetGraphHelper, List<GraphNode> nodes) {
            // do nothing
        }
    }
    /**
     * Drives the device through the menu that ListMenuGraphGenerator built; like the generator,
     * its cancel flag is never reset.
     */
    protected class ListMenuPhoneCrawler implements PhoneCrawler {
        private final ListMenuConfiguration m_configuration;
        protected AtomicBoolean m_isCancelled = new AtomicBoolean(false);
        protected final ProgressListenerHelper m_listenerHelper;
        protected ListMenuPhoneCrawler(final ListMenuConfiguration configuration) {
            m_configuration = configuration;
            m_listenerHelper = new ProgressListenerHelper();
        }
        @Override 
        public void addListener(final ProgressListener listener)
        {
            m_listenerHelper.addListener(listener);
        }
        @Override
        public void cancelCrawling() {
            m_isCancelled.set(true);
        }
        @Override
        public void crawlPhone(final DeviceIF device, final GraphNode startNode) {
            crawlRegularMenu(device, startNode);
        }
        
        @Override
        public String getPreCrawlMessage(){
            return Messages.MSG_COMPONENT_PLEASE_MAKE_SURE_THE_PHONE_IS_AQUIRED_AND_FIRST_ITEM_OF_THE_MENU_IS_SELECTED;
        }
        /**
         * Collects the whole node chain first, then for each node captures frames and presses the
         * down key; the key is pressed after the last item as well.
         */
        protected void crawlRegularMenu(final DeviceIF device, final GraphNode startNode) {
            try {
                // A null startNode fails on this line; the exception is caught below and reported
                // through notifyError.
                final CrawlHelper crawlHelper = retrieveCrawlHelper(device, startNode.getGraph(), m_configuration.getFrameRate());
                List<GraphNode> nodes = buildMenuNodes(startNode);
                int count = 0;
                for (GraphNode node : nodes) {
                    if (m_isCancelled.get()) {
                        break;
                    }
                    
                    onMenuNode(crawlHelper, node, count);
                    // move to the next menu item
                    sendKey(crawlHelper, m_configuration.getDownKey());
                    ++count;
                    // Progress is counted after each item: for 4 nodes the values are 25, 50, 75
                    // and 100.
                    m_listenerHelper.notifyProgress(Math.round(((float)count / nodes.size()) * 100));
                }
                if (!m_isCancelled.get()) {
                    // completed
                    m_listenerHelper.notifyCompleted();
                }
                else {
                    // canceled
                    m_listenerHelper.notifyCanceled();
                }
            }
            catch (Exception e) {
                Log.error("Unable to crawl phone", e);
                m_listenerHelper.notifyError(e.getMessage());
            }
        }
        protected void onMenuNode(final CrawlHelper crawlHelper, final GraphNode node, int index) {
            captureFrame(crawlHelper, node);
        }
        /**
         * Each key press is followed by the configured wait time so that the phone's screen can
         * settle; a null wait time throws on intValue.
         */
        protected void sendKey(final CrawlHelper crawlHelper, final String key) {
            crawlHelper.sendKey(key);
            crawlHelper.sleep(m_configuration.getKeyPressWaitTime().intValue());
        }
        /**
         * With animation capture on, it waits the animation time and attaches every frame from the
         * start index to the end index; otherwise it attaches the single current frame.
         */
        protected void captureFrame(final CrawlHelper crawlHelper, final GraphNode node) {
            int startFrameIndex = crawlHelper.getCurrentFrameIndex();
            if (m_configuration.getCaptureAnimation())
            {
                crawlHelper.sleep(m_configuration.getAnimationWaitTime().intValue());
                int endFrameIndex = crawlHelper.getCurrentFrameIndex();
                crawlHelper.associateMedia(node, startFrameIndex, endFrameIndex, crawlHelper.getPhoneImageState());
            }
            else {
                crawlHelper.associateMedia(node, startFrameIndex, startFrameIndex, crawlHelper.getPhoneImageState());
            }
        }
        /**
         * Follows down-key links from startNode, one node per step. It stops when there is no next
         * node, when the next node is already in the list (a cyclic menu), or when menuLength
         * nodes have been collected.
         */
        protected List<GraphNode> buildMenuNodes(final GraphNode startNode) {
            if (startNode == null) {
                throw new IllegalArgumentException("No start node specified");
            }
            List<GraphNode> menuNodes = new ArrayList<GraphNode>(m_configuration.getMenuLength());
            GraphNode currentNode = startNode;
            if (currentNode == null) {
                throw new IllegalArgumentException("Graph doesn't have root node");
            }
            for (int i = 0; i < m_configuration.getMenuLength() && !m_isCancelled.get(); ++i) {
                menuNodes.add(currentNode);
                GraphNode nextNode = WidgetGraphHelper.getNodeForVKey(currentNode, m_configuration.getDownKey());
                if (nextNode == null) {
                    break;  // the end
                }
                // Checking for a node already collected stops a cyclic chain. For example, with
                // A→B→C→A and menuLength 3 the result is A, B, C.
                if (!menuNodes.contains(nextNode)) {
                    currentNode = nextNode;
                }
                else {
                    // the case for the last item, that should be linked to the first (cyclic menu)
                    // in this case just exit (nextNode is the first menu item)
                    break;
                }
            }
            // A chain shorter than the configured length fails here. For example, a chain of 2
            // nodes with menuLength 3 throws. The check is skipped after a cancel, so a partial
            // list can be returned then.
            if (menuNodes.size() != m_configuration.getMenuLength() && !m_isCancelled.get()) {
                throw new IllegalArgumentException(
                        "Number of graph menu nodes (" + menuNodes.size() + ") doesn't match menu length specified in configuration (" + 
                        m_configuration.getMenuLength() + ")");
            }
            return menuNodes;
        }
    }
}
