/*
 * Builds and resolves the tutorial editor's controllers for model objects. It also queues model
 * changes (new steps, cloned nodes, cloned media) onto a DataOperation instead of applying them at
 * once. Each public change method checks its arguments immediately, then wraps the real work in a
 * Runnable handed to addDataUpdate, so the model changes only when that operation runs its
 * updates. createController and resolveController dispatch on the same model types. The first goes
 * through the retrieve methods of the controller classes, the second only through the lookups of
 * the TutorialContext held in m_context.
 */
package com.mc.phonescout.tutorial.managers;

import com.mc.common.Log;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.TutorialStep;
import com.mc.obmodel.TutorialStepGraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.phonescout.common.managers.PhonescoutDataManager;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.controllers.TutorialStepController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.controllers.DataObjectController;
import com.mc.ui.framework.controllers.DataOperation;

import java.util.List;

public class TutorialDataManager extends PhonescoutDataManager {

    private final TutorialContext m_context;

    public TutorialDataManager(TutorialContext tutorialContext) {
        super(tutorialContext);
        m_context = tutorialContext;
    }

    /**
     * Queues creation of the model step for a controller. The new TutorialStep takes the
     * controller's current step number as its order, is attached to the controller and is tracked
     * as uncommitted through trackUncommittedObject.
     */
    public void createTutorialStep(final TutorialStepController stepController, DataOperation dataOperation) {

        if (stepController == null) {
            throw new IllegalArgumentException("No step controller specified");
        }

        if (dataOperation == null) {
            throw new IllegalArgumentException("No data operation specified");
        }

        Runnable dataUpdate = new Runnable() {

            @Override
            public void run() {

                // The parent graph is read when the update runs, not when it is queued.
                Graph parent = stepController.getParentGraphController().getGraph();
                if (parent != null) {
                    int stepNumber = stepController.getStepNumber();

                    TutorialStep step = parent.newTutorialStep();
                    step.setStepOrder(stepNumber);

                    stepController.setDataObject(step);

                    trackUncommittedObject(stepController, step);

                } else {
                    // Without a parent graph no step is created; the failure is logged and
                    // reported to the controller with the create-step error text.
                    Log.error("Unable to commit tutorial step: " + stepController + " has no parent graph");
                    stepController.objectCommitError(TutorialUIDefines.TEXT_ERROR_UNABLE_TO_CREATE_STEP);
                }

            }
        };
        dataOperation.addDataUpdate(dataUpdate);
    }

    /**
     * Queues cloning of each listed node into the target graph, passing offsetX and offsetY to
     * cloneNode. Each clone's tutorial controller gets the display image of its source.
     */
    public void cloneNodes(final GraphController targetGraph,
                           final List<? extends NodeController> oldNodeControllers, final int offsetX, final int offsetY,
                           DataOperation dataOperation) {

        if (targetGraph == null) {
            throw new IllegalArgumentException("No target graph controller specified");
        }

        if (oldNodeControllers == null) {
            throw new IllegalArgumentException("No nodes to clone specified");
        }

        Runnable dataUpdate = new Runnable() {

            @Override
            public void run() {
                // One try covers the whole loop, so the first failing node stops the rest from
                // being cloned while clones already made stay in the graph; the error is only
                // logged.
                try {
                    Graph graph = targetGraph.getGraph();
                    for (NodeController oldNodeController : oldNodeControllers) {
                        GraphNode oldNode = oldNodeController.getGraphNode();
                        GraphNode newNode = cloneNode(graph, oldNode, offsetX, offsetY);
                        TutorialNodeController newNodeController = TutorialNodeController.retrieveNodeController(newNode, m_context);
                        newNodeController.setDisplayImage(oldNodeController.getDisplayImage());

                    }
                } catch (Exception e) {
                    Log.error("Unable to clone nodes", e);
                }
            }
        };

        dataOperation.addDataUpdate(dataUpdate);
    }

    /**
     * Queues a copy of every media item of the source node onto the destination node; setGraphNode
     * attaches each copy to the destination after deepCloneMedia returns it.
     */
    public void cloneNodeMedia(final NodeController sourceNodeController,
                               final TutorialNodeController destinationNodeController, DataOperation dataOperation) {

        if (sourceNodeController == null) {
            throw new IllegalArgumentException("No sourceNode node specified");
        }

        if (destinationNodeController == null) {
            throw new IllegalArgumentException("No destination node specified");
        }

        Runnable dataUpdate = new Runnable() {

            @Override
            public void run() {
                try {
                    GraphNode sourceNode = sourceNodeController.getGraphNode();
                    GraphNode destinationNode = destinationNodeController.getGraphNode();

                    for (GraphMedia m : sourceNode.getGraphMedias()) {
                        GraphMedia newMedia = MediaAssociationHelper.deepCloneMedia(m, destinationNode);
                        newMedia.setGraphNode(destinationNode);
                    }

                } catch (Exception e) {
                    // A failure stops copying the remaining media and is shown to the user through
                    // the context, tied to the source node controller.
                    m_context.fireErrorMessage(sourceNodeController, TutorialUIDefines.TEXT_ERROR_UNABLE_TO_CLONE_MEDIA, TutorialUIDefines.TEXT_HELP_UNABLE_TO_CLONE_MEDIA);
                }
            }
        };

        dataOperation.addDataUpdate(dataUpdate);
    }

    /**
     * Maps a model object to its tutorial controller by type, returning null for types it does not
     * handle.
     */
    @Override
    public DataObjectController createController(DataObject dataObject) {

        if (dataObject instanceof Graph) {
            return TutorialGraphController.retrieveGraphController((Graph) dataObject, m_context);
        }

        if (dataObject instanceof GraphNode) {
            return TutorialNodeController.retrieveNodeController((GraphNode) dataObject, m_context);
        }

        if (dataObject instanceof TutorialStep) {
            return TutorialStepController.retrieveStepController((TutorialStep) dataObject, m_context);
        }

        // A step-to-node mapping has no controller of its own. It returns the step controller
        // after telling the node its step and registering the node with the step. A mapping
        // missing either end yields null.
        if (dataObject instanceof TutorialStepGraphNode) {

            // restore the new controller and maintain the
            // relationship between them

            TutorialStep tutorialStep = ((TutorialStepGraphNode) dataObject).getTutorialStep();
            GraphNode graphNode = ((TutorialStepGraphNode) dataObject).getGraphNode();

            if (tutorialStep == null || graphNode == null) {
                return null;
            }

            // here we need both controllers
            // cause both of them have to be advised
            // they just got associated

            TutorialStepController stepController = TutorialStepController.retrieveStepController(tutorialStep, m_context);
            TutorialNodeController nodeController = TutorialNodeController.retrieveNodeController(graphNode, m_context);

            nodeController.updateStepController(stepController);
            stepController.registerStepNode(nodeController);

            return stepController;
        }

        // A link gets a controller only when both end nodes are present; the link controller is
        // found from its two node controllers and then given this GraphLink.
        if (dataObject instanceof GraphLink) {

            GraphLink graphLink = (GraphLink) dataObject;

            TutorialNodeController sourceNodeController = graphLink.getSourceGraphNode() != null ? TutorialNodeController.retrieveNodeController(graphLink.getSourceGraphNode(), m_context) : null;
            TutorialNodeController destinationNodeController = graphLink.getDestinationGraphNode() != null ? TutorialNodeController.retrieveNodeController(graphLink.getDestinationGraphNode(), m_context) : null;

            TutorialLinkController linkController = null;

            if (sourceNodeController != null && destinationNodeController != null) {

                linkController = TutorialLinkController.retrieveLinkController(sourceNodeController, destinationNodeController, m_context);

                linkController.registerGraphLink(graphLink);
            }

            return linkController;

        }

        return null;
    }

    /**
     * Looks up an existing controller from the context using the same type dispatch as
     * createController. A step-to-node mapping resolves to its step's controller, matching what
     * createController returns for it.
     */
    @Override
    public DataObjectController resolveController(DataObject dataObject) {

        if (dataObject instanceof Graph) {
            return m_context.getGraphController((Graph) dataObject);
        }

        if (dataObject instanceof GraphNode) {
            return m_context.getNodeController((GraphNode) dataObject);
        }

        if (dataObject instanceof TutorialStep) {
            return m_context.getStepController((TutorialStep) dataObject);
        }

        if (dataObject instanceof TutorialStepGraphNode) {
            TutorialStep tutorialStep = ((TutorialStepGraphNode) dataObject).getTutorialStep();

            return m_context.getStepController(tutorialStep);

        }

        if (dataObject instanceof GraphLink) {
            return m_context.getLinkController((GraphLink) dataObject);

        }

        return null;
    }
}
