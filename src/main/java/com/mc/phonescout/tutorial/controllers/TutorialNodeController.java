package com.mc.phonescout.tutorial.controllers;

import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.TutorialStepGraphNode;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialNodeView;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Color;
import java.awt.Point;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controller for one node of a tutorial graph. Nodes form a single chain from the root, each with
 * at most one outgoing link. A parked node has no links and node number 0.
 */
public class TutorialNodeController extends NodeController {
    private final TutorialContext m_context;

    private final TutorialNodeView m_nodeViewInstance;
    private boolean m_viewDisplayed = false;
    /**
     * Zero until a number is assigned and again whenever the node is parked.
     */
    private final AtomicInteger m_nodeNumber = new AtomicInteger(0);
    private TutorialStepController m_stepController;

    private TutorialNodeController(Point location, TutorialContext context,
            DataObjectAvailableCallback dataObjectAvailableCallback) {
        super(context.getTutorialGraphController(), location, context, dataObjectAvailableCallback);
        m_context = context;
        m_nodeViewInstance = new TutorialNodeView(this, getParentGraphController().getNodeSize());
        Log.debug3(toString(), "New tutorial node controller created");
    }

    /**
     * Used when loading an existing node; the parent is the graph controller for the node's own
     * graph.
     */
    private TutorialNodeController(GraphNode node, TutorialContext context) {
        super(node, context.getGraphController(node.getGraph()), context);
        m_context = context;
        m_nodeViewInstance = new TutorialNodeView(this, getParentGraphController().getNodeSize());
        Log.debug3(toString(), "Tutorial node controller loaded");
    }

    /**
     * Returns null for the last node of the chain and for a parked node.
     */
    public TutorialNodeController getNextNode() {
        // We can safely assume:
        // - there will only every be one outgoing link
        // - there will always be an outgoing link when the root node is set - unless this is the last node
        if (!m_outgoingLinks.isEmpty()) {
            LinkController linkController = m_outgoingLinks.iterator().next();
            return (TutorialNodeController) linkController.getDestinationNodeController();
        }
        return null;
    }

    public TutorialStepController getTutorialStepController() {
        return m_stepController;
    }

    public TutorialLinkController getLinkToNext() {
        synchronized (m_outgoingLinks) {
            if (m_outgoingLinks.size() > 0) {
                return (TutorialLinkController) m_outgoingLinks.iterator().next();
            }
            return null;
        }
    }

    public TutorialNodeView getNodeView() {
        return m_nodeViewInstance;
    }

    public int getNodeNumber() {
        return m_nodeNumber.get();
    }

    public boolean isParked() {
        return m_context.getTutorialLayoutManager().isParkedLocation(m_currentLocation);
    }

    public void onNodeMoved(Point newLocation, DataOperation dataOperation) {
        boolean parkingRequested = m_context.getTutorialLayoutManager().isParkedLocation(newLocation);
        boolean nodeUpdateRequired;
        if (parkingRequested) {
            // Leaving the chain for the parking area. The order matters: getNextNode reads the
            // outgoing links, so it must run before they are removed below. The root check must
            // also run before the root is moved to nextNode, which is null when this was the only
            // node and so leaves the chain empty.
            if (!isParked()) {
                // Move the node to its parked location
                setNewLocation(newLocation, dataOperation);
                nodeUpdateRequired = true;

                // Find the node after this node
                TutorialNodeController nextNode = getNextNode();
                if (nextNode != null) {
                    // Tell the node before this node that the link now goes to the node after this node
                    updateLinkDestination(getIncomingLinks(), nextNode, dataOperation);
                } else {
                    // This is the last node so just remove the link
                    for (LinkController linkController : getIncomingLinks()) {
                        linkController.remove(dataOperation);
                    }
                }

                // Is this the first node?
                if (m_parentGraphController.getRootNode() == this) {
                    m_parentGraphController.setNewRootNode(nextNode, dataOperation);
                }

                if (m_stepController != null) {
                    m_stepController.unregisterStepNode(this);
                }
                setNewStepController(null, dataOperation);

                // Remove any links from this node so it is now by itself
                for (LinkController linkController : getOutgoingLinks()) {
                    linkController.remove(dataOperation);
                }

                // Parked nodes always carry number 0.
                updateNodeNumber(0);
            } else {
                // The node was in the parking lot and has been moved to a new location - only cosmetic changes though

                // Remove the links for the node
                for (LinkController linkController : getOutgoingLinks()) {
                    linkController.remove(dataOperation);
                }
                for (LinkController linkController : getIncomingLinks()) {
                    linkController.remove(dataOperation);
                }
                setNewLocation(newLocation, dataOperation);
                refreshViews();
                nodeUpdateRequired = false;
            }
        } else {
            if (!isParked()) {
                // Node was dropped where it was already at - cosmetic change
                nodeUpdateRequired = false;
                // Only the node is redrawn, not its links.
                refreshViews(true, false);
            } else {
                // Find the node that this node is dropped after
                TutorialNodeController previousNode = m_context.getTutorialLayoutManager().getPreviousNodeByLocation(newLocation);
                if (previousNode != null) {
                    previousNode.setNewNextNode(this, dataOperation);
                } else {
                    // No prior nodes so assume this is now the root node
                    m_parentGraphController.setNewRootNode(this, dataOperation);

                    // Move the new node to the root node location
                    Point firstNodeLocation = m_context.getTutorialLayoutManager().getNextNodeLocation(null);
                    setNewLocation(firstNodeLocation, dataOperation);
                }

                // isParked() reads m_currentLocation, and newLocation is not a parked location
                // here, so from this point the node counts as part of the chain when
                // validateTutorial runs below.
                m_currentLocation = newLocation;
                nodeUpdateRequired = true;
            }
        }

        if (nodeUpdateRequired) {
            // Validation runs once per structural change. Every node is then refreshed, not just
            // this one, because a splice changes the links of the neighbouring nodes as well.
            m_context.getTutorialLayoutManager().validateTutorial(dataOperation);

            for (NodeController nodeController : m_context.getTutorialGraphController().getChildNodes()) {
                nodeController.refreshViews();
            }
        }

        Log.debug3("TutorialNodeController", this + " dropped to " + newLocation);
    }

    /**
     * Inserts newPreviousNode directly before this node. Links already leaving newPreviousNode are
     * left untouched.
     */
    public void setNewPreviousNode(TutorialNodeController newPreviousNode, DataOperation dataOperation) {
        if (newPreviousNode == null) {
            // IllegalAccessError is an Error, not an Exception, so a catch of Exception will not
            // intercept it.
            throw new IllegalAccessError("No node to insert before specified");
        } else if (dataOperation == null) {
            throw new IllegalAccessError("No data operation specified");
        }

        // Find the node that was previous to this one and tell it to point to the new node instead of this one
        NodeController previousNode = getPreviousNode();
        Set<TutorialLinkController> incomingLinks = getIncomingLinks();
        if (!incomingLinks.isEmpty()) {
            updateLinkDestination(getIncomingLinks(), newPreviousNode, dataOperation);
        } else {
            if (previousNode != null) {
                // Add a standard link between the new node and the node that was previously pointing to this node
                TutorialLinkController.createLinkControllerInstance(previousNode, newPreviousNode, m_context);
            }
        }

        if (previousNode == null) {
            // This must be the root node
            getParentGraphController().setNewRootNode(newPreviousNode, dataOperation);
        }

        // Add a standard link between the new node and this node
        TutorialLinkController.createLinkControllerInstance(newPreviousNode, this, m_context);
    }

    /**
     * Inserts newNextNode directly after this node, so this node then links to newNextNode, and
     * newNextNode links to the old next node.
     */
    public void setNewNextNode(final TutorialNodeController newNextNode, DataOperation dataOperation) {
        if (newNextNode == null) {
            throw new IllegalAccessError("No node to insert after specified");
        } else if (dataOperation == null) {
            throw new IllegalAccessError("No data operation specified");
        }

        // Find the node that was next to this one and tell it to point to the new node instead of this one
        final TutorialNodeController oldNextNode = getNextNode();
        Set<TutorialLinkController> outgoingLinks = getOutgoingLinks();
        if (!outgoingLinks.isEmpty()) {
            updateLinkDestination(outgoingLinks, newNextNode, dataOperation);
        } else {
            // Add a standard link between this node and the new node
            TutorialLinkController.createLinkControllerInstance(this, newNextNode, m_context);
        }

        // Add a standard link between the new node and the node that was previously pointed to by this node
        // (the new node could be the last node in the graph and so no link is required)
        if (oldNextNode != null) {
            TutorialLinkController.createLinkControllerInstance(newNextNode, oldNextNode, m_context);
        }
    }

    /**
     * The in-memory step controller changes at once, but the stored step records only change when
     * the data operation runs its updates. At that point every step record on this node is
     * deleted. One new record is added only if a controller with a non-null step is given, so
     * passing null leaves the node with no step.
     */
    public void setNewStepController(final TutorialStepController stepController, DataOperation dataOperation) {
        updateStepController(stepController);

        Runnable dataUpdate = new Runnable() {
            @Override
            public void run() {
                GraphNode graphNode = getGraphNode();
                if (graphNode != null) {
                    // Remove any existing steps for this node
                    TutorialStepGraphNode[] stepNodes = m_graphNode.getTutorialStepGraphNodes();
                    for (int i = 0; i < stepNodes.length; i++) {
                        if (stepNodes[i] != null) {
                            stepNodes[i].delete();
                        }
                    }

                    if (stepController != null) {
                        if (stepController.getTutorialStep() != null) {
                            Graph graph = getParentGraphController().getGraph();
                            TutorialStepGraphNode stepNode = graph.newTutorialStepGraphNode();
                            stepNode.setTutorialStep(stepController.getTutorialStep());
                            stepNode.setGraphNode(graphNode);
                        }
                    }
                } else {
                    throw new IllegalStateException("Programming error: node doesn't have a data object");
                }
            }
        };
        dataOperation.addDataUpdate(dataUpdate);
    }

    /**
     * Changes only the in-memory controller. Nothing is written to the data object. The old
     * controller is told to forget this node only when it differs from the new one.
     */
    public void updateStepController(TutorialStepController tutorialStepController) {
        if (m_stepController != null && m_stepController != tutorialStepController) {
            m_stepController.unregisterStepNode(this);
        }
        m_stepController = tutorialStepController;
        refreshViews(true, false);
    }

    /**
     * Unlike updateStepController, this neither unregisters from the current step controller nor
     * changes the data object.
     */
    public void clearStepController() {
        m_stepController = null;
        refreshViews(true, false);
    }

    public void updateNodeNumber(int newNodeNumber) {
        m_nodeNumber.set(newNodeNumber);
        refreshViews(true, false);
    }

    @Override
    public void syncWithDataObject() {
        super.syncWithDataObject();

        // A node that has already been removed keeps no steps or links to sync.
        if (!m_isRemoved.get()) {
            // Sync the step(s)
            TutorialStepGraphNode[] tutorialStepGraphNodes = getParentGraphController().getGraph().getTutorialStepGraphNodes();
            for (TutorialStepGraphNode stepNode : tutorialStepGraphNodes) {
                // Step records are held on the whole graph, so they are matched to this node by
                // graph node id.
                if (stepNode.getGraphNodeID() == getGraphNodeId() && stepNode.getTutorialStep() != null) {
                    TutorialStepController stepController = TutorialStepController.retrieveStepController(stepNode.getTutorialStep(), m_context);
                    if (stepController != null) {
                        stepController.syncWithDataObject();
                    }
                }
            }

            // If this is a parked node then unload any links to or from other nodes
            if (isParked()) {
                for (LinkController linkController : getIncomingLinks()) {
                    linkController.unload();
                }
                for (LinkController linkController : getOutgoingLinks()) {
                    linkController.unload();
                }
            }
        }
    }

    @Override
    protected void handleDataObjectSet() {
        super.handleDataObjectSet();
    }

    @Override
    public TutorialGraphController getParentGraphController() {
        return (TutorialGraphController) super.getParentGraphController();
    }

    @Override
    public String getName() {
        return Messages.MSG_COMPONENT_NODE + " " + getNodeNumber();
    }

    @Override
    public Set<TutorialLinkController> getOutgoingLinks() {
        return (Set<TutorialLinkController>) super.getOutgoingLinks();
    }

    @Override
    public Set<TutorialLinkController> getIncomingLinks() {
        return (Set<TutorialLinkController>) super.getIncomingLinks();
    }

    @Override
    public TutorialLinkController getLinkTo(int targetNodeId) {
        return (TutorialLinkController) super.getLinkTo(targetNodeId);
    }

    /**
     * The previous and next nodes are joined so the chain stays unbroken. When there is a previous
     * node but no next node, nothing is relinked here. Step records are only scheduled for
     * deletion when a step controller is attached.
     */
    @Override
    protected void handleNodeRemoved(DataOperation dataOperation) {
        // Tell any attached step that this node has gone away
        if (m_stepController != null) {
            m_stepController.onNodeRemoved(this);

            Runnable dataUpdate = new Runnable() {
                @Override
                public void run() {
                    // Remove any existing steps for this node
                    TutorialStepGraphNode[] stepNodes = m_graphNode.getTutorialStepGraphNodes();
                    for (int i = 0; i < stepNodes.length; i++) {
                        if (stepNodes[i] != null) {
                            stepNodes[i].delete();
                        }
                    }
                }
            };
            dataOperation.addDataUpdate(dataUpdate);
        }

        // Find any exiting connections to and from this node
        TutorialGraphController tutorialGraphController = getParentGraphController();
        TutorialNodeController previousNode = getPreviousNode();
        TutorialNodeController nextNode = getNextNode();

        if (previousNode != null && nextNode != null) {
            // Update the previous node so that it now points to the node that this node was pointing to
            // - essentially replacing the missing node
            updateLinkDestination(previousNode.getOutgoingLinks(), nextNode, dataOperation);
        } else if (previousNode == null) {
            // This is the root node
            if (nextNode != null) {
                // Make this next node the root node
                tutorialGraphController.setNewRootNode(nextNode, dataOperation);
            } else {
                // This must be the last node
                tutorialGraphController.setNewRootNode(null, dataOperation);
            }
        }
    }

    @Override
    protected void handleNodeUnload() {
        super.handleNodeUnload();

        TutorialGraphView graphView = getParentGraphController().getGraphView();
        if (graphView != null) {
            graphView.removeView(m_nodeViewInstance);
        }
    }

    @Override
    protected void refreshViews(boolean refreshNode, boolean refreshLinks) {
        super.refreshViews(refreshNode, refreshLinks);

        if (!m_isRemoved.get()) {
            if (refreshNode) {
                // Adds the view to the graph view at most once. The flag is only set when a graph
                // view exists, so a refresh made before the graph view is available retries on the
                // next refresh.
                synchronized (TutorialNodeController.this) {
                    if (!m_viewDisplayed) {
                        TutorialGraphView graphView = m_context.getTutorialGraphController().getGraphView();
                        if (graphView != null) {
                            graphView.addNodeView(m_nodeViewInstance);
                            m_viewDisplayed = true;
                        }
                    }
                }
                m_nodeViewInstance.setNodeLocation(m_currentLocation);
                m_nodeViewInstance.setDisplayImage(m_displayImage);
                m_nodeViewInstance.setIsLocked(m_isLocked);
                m_nodeViewInstance.setIsParked(isParked());

                if (m_stepController != null) {
                    m_nodeViewInstance.setNodeColor(m_stepController.getStepColor());
                } else {
                    m_nodeViewInstance.setNodeColor(Color.white);
                }

                String stepNumberCaption;
                String nodeNumberCaption;
                if (m_stepController != null) {
                    // For example, step number 3 with this node second in the step gives the
                    // caption "3.2". A node without a step shows "N".
                    stepNumberCaption = m_stepController.getStepNumber() + ".";
                    nodeNumberCaption = String.valueOf(m_stepController.getNodeNumberInStep(this));
                } else {
                    stepNumberCaption = "N";
                    nodeNumberCaption = "";
                }
                m_nodeViewInstance.setCaption(stepNumberCaption + nodeNumberCaption);

                if (m_showProgress) {
                    m_nodeViewInstance.setProgress(m_progressCaption, m_progress);
                } else {
                    m_nodeViewInstance.clearProgress();
                }
                m_nodeViewInstance.updateView();
            }

            if (refreshLinks) {
                // The outgoing link set is locked while it is iterated, the same lock
                // getLinkToNext takes.
                synchronized (m_outgoingLinks) {
                    for (LinkController linkController : m_outgoingLinks) {
                        linkController.refreshViews();
                    }
                }
            }
        }
    }

    /**
     * Walks the chain from the root, comparing graph node ids, and returns the node just before
     * this one. It returns null when this node is the root. When this node is not in the chain, as
     * a parked node is not, the walk runs to the end and returns the last node of the chain.
     */
    private TutorialNodeController getPreviousNode() {
        TutorialNodeController currentNode = getParentGraphController().getRootNode();
        TutorialNodeController previousNode = null;
        // The visited set ends the walk on a loop.
        Set<TutorialNodeController> visitedNodes = new HashSet<TutorialNodeController>();
        while (currentNode != null && currentNode.getGraphNodeId() != getGraphNodeId() && visitedNodes.add(currentNode)) {
            previousNode = currentNode;
            currentNode = currentNode.getNextNode();
        }
        return previousNode;
    }

    /**
     * For each old link, a link to newDestination is looked up from the old link's source and
     * created from it only when none exists. Only the first graph link's virtual key is carried
     * over before the old link is removed, so every other key on the old link is dropped.
     */
    private void updateLinkDestination(Collection<TutorialLinkController> links, NodeController newDestination,
            DataOperation dataOperation) {
        for (LinkController linkController : links) {
            TutorialLinkController newLinkController = (TutorialLinkController) linkController.getSourceNodeController().getLinkTo(newDestination.getGraphNodeId());
            if (newLinkController == null) {
                newLinkController = TutorialLinkController.createLinkControllerInstance(linkController.getSourceNodeController(),
                        newDestination, m_context);
            }
            List<GraphLink> graphLinks = linkController.getGraphLinks();
            if (graphLinks.size() > 0) {
                GraphLink graphLink = graphLinks.get(0);
                newLinkController.addNewVirtualKey(graphLink.getKeyVirtualID(), graphLink.getGraphTagTypeWID(), dataOperation);
            }
            linkController.remove(dataOperation);
        }
    }

    public static TutorialNodeController createNewNodeController(final Point location, DataOperation dataOperation, TutorialContext context) {
        return createNewNodeController(location, dataOperation, context, null);
    }

    public static TutorialNodeController createNewNodeController(final Point location, DataOperation dataOperation, TutorialContext context,
            DataObjectAvailableCallback dataObjectAvailableCallback) {
        if (location == null) {
            throw new IllegalArgumentException("No location specified");
        } else if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        } else if (context == null) {
            throw new IllegalArgumentException("No tutorial context specified");
        }

        // The controller exists before its data object. The data manager creates the data object
        // within the data operation, and only then is the controller registered with the graph
        // controller.
        TutorialNodeController newNodeController = new TutorialNodeController(location, context, dataObjectAvailableCallback);
        context.getDataManager().createNewNode(newNodeController, dataOperation);
        context.getTutorialGraphController().registerChildNode(newNodeController);
        return newNodeController;
    }

    /**
     * Returns the controller already held by the context for this node. Otherwise it creates one
     * and registers it with both the graph controller and the context, so a later call returns the
     * same instance.
     */
    public static TutorialNodeController retrieveNodeController(GraphNode node, TutorialContext context) {
        if (node == null) {
            throw new IllegalArgumentException("No parent node object specified");
        } else if (context == null) {
            throw new IllegalArgumentException("No free-nav context specified");
        }

        TutorialNodeController result = context.getNodeController(node);
        if (result == null) {
            result = new TutorialNodeController(node, context);
            context.getTutorialGraphController().registerChildNode(result);
            context.registerNodeController(result);
        }

        return result;
    }
}
