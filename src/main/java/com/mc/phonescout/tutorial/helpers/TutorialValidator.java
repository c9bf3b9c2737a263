/*
 * Checks a tutorial before use and returns the message of the first problem found, or null when
 * every check passes. validateTutorial runs the checks in a fixed order: root present, step
 * coverage along the node chain, uncommitted objects, link shape, unsaved step editors, then
 * counts in the underlying model. The order matters: validateNodes runs first so the chain walks
 * start from a root, and validateSteps rejects a chain that revisits a node before validateLinks
 * walks the same chain. The checks only read the controllers and the model and change nothing.
 */
package com.mc.phonescout.tutorial.helpers;

import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.TutorialStep;
import com.mc.obmodel.TutorialStepGraphNode;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.controllers.TutorialStepController;
import com.mc.phonescout.tutorial.ui.TutorialStepView;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TutorialValidator {

    /**
     * Later checks are skipped once one fails, so a tutorial with several faults reports only one
     * per call. A null tutorial is treated as a caller error and throws instead of returning a
     * message.
     */
    public static String validateTutorial(TutorialGraphController tutorial) {

        if (tutorial == null) {
            throw new IllegalArgumentException("No tutorial specified");
        }

        // check tutorial for root being present
        String validationResult = validateNodes(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        // check tutorial steps
        validationResult = validateSteps(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        // check tutorial for uncommitted objects
        validationResult = validateUncommittedObjects(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        // check tutorial links
        validationResult = validateLinks(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        // check editable steps
        validationResult = validateUncomittedSteps(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        // check consistency of the tutorial model
        validationResult = validateModelConsistency(tutorial);
        if (validationResult != null) {
            return validationResult;
        }

        return null;
    }

    private static String validateNodes(TutorialGraphController tutorial) {

        if (tutorial.getRootNode() == null) {
            return TutorialUIDefines.TEXT_ERROR_NO_ROOT_NODE;
        }

        return null;

    }

    private static String validateUncommittedObjects(GraphController graphController) {

        if (GraphHelper.hasUncommittedObjects(graphController)) {
            return TutorialUIDefines.TEXT_HAS_UNCOMMITTED_OBJECTS;
        }

        return null;

    }

    /**
     * Each node on the chain from the root may have zero or one outgoing link, and that link at
     * most one virtual key. This walk relies on validateSteps having already passed.
     */
    private static String validateLinks(TutorialGraphController tutorial) {

        TutorialNodeController currentNode = tutorial.getRootNode();

        while (currentNode != null) {
            Set<TutorialLinkController> outgoingLinks = currentNode.getOutgoingLinks();
            if (outgoingLinks != null && outgoingLinks.size() > 0) {
                if (outgoingLinks.size() != 1) {
                    return "Validation error: node " + currentNode.getNodeNumber() + " has more then one outgoing link";
                }

                TutorialLinkController tutorialLinkController = outgoingLinks.iterator().next();
                if (tutorialLinkController.getVirtualKeys().size() > 1) {
                    return "Validation error: node " + currentNode.getNodeNumber() + " has more then one outgoing virtual keys";
                }
            }

            currentNode = currentNode.getNextNode();

        }

        return null;
    }

    /**
     * A step whose view is open for editing fails the check; steps without a view count as saved,
     * and an empty step list passes.
     */
    private static String validateUncomittedSteps(TutorialGraphController tutorial) {

        List<TutorialStepController> tutorialSteps = tutorial.getChildSteps();

        for (TutorialStepController tutorialStep : tutorialSteps) {

            TutorialStepView stepView = tutorialStep.getTutorialStepView();

            if (stepView != null && stepView.isInEditMode()) {
                return "Validation error: tutorial step " + tutorialStep.getStepNumber() + " has not been saved";

            }
        }

        return null;
    }

    /**
     * Nodes that have a step must form an unbroken run from the root: once a stepless node is
     * seen, expectStep stays false and any later node with a step fails. For example root(step),
     * B(no step), C(step) fails at C and names B, the node just before it. A chain whose nodes all
     * have steps, or that ends in stepless nodes, passes.
     */
    private static String validateSteps(TutorialGraphController tutorial) {

        TutorialNodeController previousNode = null;
        TutorialNodeController currentNode = tutorial.getRootNode();

        boolean expectStep = true;
        // A node reached a second time closes a loop, which would keep this walk and
        // validateLinks running forever.
        Set<TutorialNodeController> visitedNodes = new HashSet<TutorialNodeController>();
        while (currentNode != null) {

            // HashSet.add returns false for a node already in the set, so the second arrival at a
            // node ends the walk with an error.
            if (!visitedNodes.add(currentNode)) {
                return "Validation error: node " + currentNode.getNodeNumber() + " has more then one incoming link";
            }

            if (currentNode.getTutorialStepController() == null) {
                expectStep = false;
            } else {
                if (!expectStep) {
                    // previousNode is not null here, because expectStep can only be false after at
                    // least one pass of the loop.
                    return "Validation error: node " + previousNode.getNodeNumber() + " doesn't belong to any step";
                }
            }

            previousNode = currentNode;
            currentNode = currentNode.getNextNode();

        }

        return null;
    }

    /**
     * Checks the underlying model rather than the controllers: the total number of step-to-node
     * mappings across all steps may not exceed the number of graph nodes. For example, 3 nodes and
     * two steps mapping 2 nodes each give 4 > 3, which fails. A null step array or null mapping
     * arrays count as zero.
     */
    private static String validateModelConsistency(TutorialGraphController tutorial) {

        Graph graph = tutorial.getGraph();

        TutorialStep[] tutorialSteps = graph.getTutorialSteps();
        GraphNode[] graphNodes = graph.getGraphNodes();

        // An empty model is reported with the same message as a missing root node.
        if (graphNodes == null || graphNodes.length == 0) {
            return TutorialUIDefines.TEXT_ERROR_NO_ROOT_NODE;
        }

        int nodeCount = graphNodes.length;
        int mappingCount = 0;

        if (tutorialSteps != null) {

            for (TutorialStep tutorialStep : tutorialSteps) {
                TutorialStepGraphNode[] mappings = tutorialStep.getTutorialStepGraphNodes();
                mappingCount += mappings != null ? mappings.length : 0;
            }

        }

        if (mappingCount > nodeCount) {
            return TutorialUIDefines.TEXT_ERROR_TOO_MANY_STEP_NODES;
        }

        return null;
    }

}
