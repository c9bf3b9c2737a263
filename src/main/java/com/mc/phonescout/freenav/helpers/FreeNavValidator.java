package com.mc.phonescout.freenav.helpers;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;

/**
 * Runs the free-nav graph checks in order. Each check returns an error message, or null when it
 * passes.
 */
public class FreeNavValidator {

    /**
     * Static method used for validating a freenav graph
     * @param graphController the graph to validate
     * @return The first validation error found
     */
    public static String validateFreeNavGraph(FreeNavGraphController graphController) {
        // A null controller is a caller error, so it throws instead of returning a message.
        if (graphController == null)
          throw new IllegalArgumentException("No free-nav graph specified");

        // Check for a root node
        String validationResult = validateRootNode(graphController);
        // Stops at the first failure. A graph without a root node reports only that, even if it
        // also has uncommitted objects.
        if (validationResult != null)
            return validationResult;

        // Validate that there are no uncommitted data objects
        validationResult = validateUncommittedObjects(graphController);
        if (validationResult != null)
            return validationResult;

        // All ok
        return null;
    }
    
    private static String validateUncommittedObjects(GraphController graphController) {
        if (GraphHelper.hasUncommittedObjects(graphController))
            return Messages.MSG_COMPONENT_GRAPH_CAN_NOT_BE_PUSHED_BECAUSE_THERE_ARE_SOME_UNCOMMITTED_CHANGES_PLEASE_TRY_AGAIN_LATE;
        else
            return null;
    }

    private static String validateRootNode(FreeNavGraphController graphController) {
        // Check if the graph has a root node
        if (graphController.getRootNode() == null)
            return Messages.MSG_COMPONENT_ROOT_FREENAV_GRAPH_DOESNT_HAVE_ROOT_NODE_DEFINED;
        return null;
    }
}
