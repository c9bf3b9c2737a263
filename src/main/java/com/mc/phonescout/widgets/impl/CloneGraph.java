/*
 * Copies a customer graph, picked by id from the widget's customer, into a destination graph:
 * every node, every outgoing link and, when asked, each node's media. generateGraph looks up the
 * source, starts a background thread and returns the destination at once, before copying has
 * finished. The thread reports progress, completion, cancellation or error through a progress
 * helper that listeners join via addListener. Copying runs in two passes: nodes first, recording
 * old-to-new pairs, then links rebuilt through those pairs. Cancellation is a flag checked between
 * steps, and no phone crawler is supplied.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.CustomerGraph;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.ProgressListenerHelper;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;
import com.mc.phonescout.widgets.helpers.WidgetImplementationBase;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The widget takes the original graph and copies its nodes, links and media to the 
 * destination graph.
 *
 */
public class CloneGraph extends WidgetImplementationBase {
    public static final String WIDGET_TYPE_ID = "CloneGraph";
    
    /**
     * Shared by every generator this widget returns and by the copy thread, which reports through
     * it.
     */
    private final ProgressListenerHelper m_progressListenerHelper = new ProgressListenerHelper();
    
    public CloneGraph(Widget widget) {
        this(widget, CloneGraphConfiguration.fromXml(widget.getXml()));
    }
    
    public CloneGraph(Widget widget, WidgetConfigurationBase configuration) {
        super(widget, configuration);
    }
    
    protected GraphGenerator retrieveGraphGenerator() {
        final CloneGraphConfiguration configuration = (CloneGraphConfiguration)m_configuration;
        return new GraphGenerator() {
            // Set by cancelGeneration from any thread and polled by the copy thread between nodes
            // and links. Work already copied stays in the destination graph.
            private final AtomicBoolean m_isCancelled = new AtomicBoolean(false);
            
            public void addListener(ProgressListener listener) {
                m_progressListenerHelper.addListener(listener);
            }
    
            public void cancelGeneration() {
                m_isCancelled.set(true);
            }
    
            public GraphNode getStartNode() {
                return null;
            }
    
            public Graph generateGraph(final Graph destinationGraph, Point location) {
                if (destinationGraph == null)
                    throw new IllegalArgumentException("No destination graph specified");
                
                // When no customer graph has the configured id, no thread starts, null is returned
                // and listeners are not notified.
                final Graph sourceGraph = getSourceGraph(configuration.getSourceGraphId());
                if (sourceGraph != null) {
                    new Thread() {
                        public void run() {
                            try {
                                copyGraphs(sourceGraph, destinationGraph, configuration.getCloneImages(), m_isCancelled);
                                if (!m_isCancelled.get()) {                 
                                    m_progressListenerHelper.notifyCompleted();
                                }
                                else {
                                    m_progressListenerHelper.notifyCanceled();
                                }
                            }
                            catch (Exception e) {
                                // Any exception ends the copy and is reported to listeners as an
                                // error message; nodes and links made before it are not removed
                                // here.
                                Log.error("Unable to copy graph " + sourceGraph.getID() + " to graph " + destinationGraph.getID(), e);
                                m_progressListenerHelper.notifyError(e.getMessage());
                            }
                        }
                    }.start();
                    return destinationGraph;
                }
                return null;
            }            
        };        
    }
    
    protected PhoneCrawler retrievePhoneCrawler() {
        return null;
    }
    
    /**
     * Linear search of the customer's graphs; the first match wins, and null means no graph has
     * that id.
     */
    private Graph getSourceGraph(int graphId) {
        for (CustomerGraph customerGraph : m_widget.getCustomer().getCustomerGraphs()) {
            if (customerGraph.getGraphID() == graphId)
                return customerGraph.getGraph();
        }
        return null;
    }
    
    private void copyGraphs(Graph sourceGraph, Graph destinationGraph, boolean cloneImages, AtomicBoolean isCancelled) {
        WidgetGraphHelper widgetGraphHelper = retrieveGraphHelper(destinationGraph);
        
        // Maps each source node to its copy so the link pass can reconnect the copies in the same
        // shape.
        Map<GraphNode, GraphNode> nodeMapping = new HashMap<GraphNode, GraphNode>();
        GraphNode[] nodes = sourceGraph.getGraphNodes();
        int nodeSize = nodes.length;
        int nodesProcessed = 0;
        for (GraphNode oldNode : nodes) {
            if (isCancelled.get())
                break;
            
            GraphNode newNode = widgetGraphHelper.createNode(oldNode.getLayoutX(), oldNode.getLayoutY(), 
                oldNode.getGroupGraphTagWID(), oldNode.getSubgroupGraphTagWID(), 
                oldNode.getMenuGraphTagWID(), oldNode.getIsOverlay());
            
            if (cloneImages)
                cloneImages(oldNode, newNode);
             
            nodeMapping.put(oldNode, newNode);
            // The node pass fills progress from 0 to 33. With 4 nodes, the first step reports
            // round(1/4 * 33) = round(8.25) = 8.
            m_progressListenerHelper.notifyProgress(Math.round((float)++nodesProcessed / nodeSize * 33));
        }
            
        nodesProcessed = 0;
        for (GraphNode node : nodes) {
            if (isCancelled.get())
                break;
            
            GraphNode sourceNode = nodeMapping.get(node);
            // Only outgoing links are walked, so each link is copied once, from its source node's
            // side, keeping its key and tag type.
            for (GraphLink link : node.getSourceGraphLinks()) {
                if (isCancelled.get())
                    break;
                
                GraphNode destinationNode = nodeMapping.get(link.getDestinationGraphNode());                    
                widgetGraphHelper.createLink(sourceNode, destinationNode, link.getKeyVirtualID(), link.getGraphTagTypeWID());
            }
            
            // The link pass continues from 33. With 4 nodes, the second step reports round(33 +
            // 2/4 * 66) = 66 and the last reports 99.
            m_progressListenerHelper.notifyProgress(Math.round(33 + (float)++nodesProcessed / nodeSize * 66));            
        }
    }
    
    protected void cloneImages(GraphNode oldNode, GraphNode newNode) {
        // Nodes without media are skipped, so their copies get no media.
        GraphMedia media = PhoneScoutUtils.getMedia(oldNode);
        if (media != null) {
            GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames(media);
            // Uses two transactions: the media and animation are committed first, then the frames
            // go in a second one that points them at the new animation.
            newNode.getDataAccess().beginTransaction("add media");
            GraphMedia newMedia = newNode.newGraphMedia();
            newMedia.setGraphMediaTypeID("animation");
            newMedia.setGraphNode(newNode);
            newMedia.setLcdIndex(media.getLcdIndex());
            
            GraphMediaAnimation newAnimation = newNode.newGraphMediaAnimation();
            newAnimation.setGraphMedia(newMedia);
            // the loop count can only be taken over when the source has frames
            if (nodeFrames != null && nodeFrames.length > 0)
                newAnimation.setLoopCount(nodeFrames[0].getGraphMediaAnimation().getLoopCount());
            newNode.getDataAccess().commit();
            
            if (nodeFrames != null) {
                newNode.getDataAccess().beginTransaction("add frames");
                for (int i = 0; i < nodeFrames.length; i++) {
                    GraphMediaFrame newFrame = newNode.newGraphMediaFrame();
                    newFrame.setGraphMediaAnimation(newAnimation);
                    newFrame.setFilePath(nodeFrames[i].getFilePath());
                    newFrame.setChecksum(nodeFrames[i].getChecksum());
                    // Frame order is renumbered 0..n-1 following getOrderedFrames. The copies
                    // share the source frames' file paths and checksums; no files are duplicated
                    // by this code.
                    newFrame.setFrameOrder(i);
                    newFrame.setSleepTime(nodeFrames[i].getSleepTime());
                }            
                newNode.getDataAccess().commit();
            }
        }
    }
}
