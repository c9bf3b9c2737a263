/*
 * Appends a new tutorial node after the node that the layout manager reports as last, or makes it
 * the root when there is no last node. Under the tutorial modification lock, execute computes a
 * location and creates the node in one undoable data operation. It then links the node, updates
 * node order and commits. Once the new controller is available, the callback selects it and opens
 * the media editor on it.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.Log;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class AddLastNode extends TutorialActionBase {

    /** For serializable classes. */
    private static final long serialVersionUID = 1L;

    public AddLastNode(TutorialGraphView graphView, TutorialContext context) {
        super(graphView, context, TutorialUIDefines.ACTION_ADD_LAST_NODE);
    }

    @Override
    protected void execute(final ActionEvent e) {
        // Read before the try so that the catch block can name it in its log message; null means
        // there is no last node.
        final TutorialNodeController previousNode = m_context.getTutorialLayoutManager().getLastNode();
        try {

            Log.debug2("Tutorial", "Adding last node after " + previousNode);

            // Released in the finally block, so a failure in any later step still frees the lock.
            m_context.getTutorialModificationLock().lock();

            Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);

            // Runs once the new node controller is available: it selects the node's view and
            // reuses the triggering event to run EditTutorialNodeMedia on the node.
            DataObjectAvailableCallback callback = new DataObjectAvailableCallback() {

                @Override
                public void dataObjectAvailable(Controller controller) {

                    TutorialNodeController newTutorialNode = (TutorialNodeController) controller;
                    m_graphView.selectNode(newTutorialNode.getNodeView());
                    new EditTutorialNodeMedia(m_graphView, m_context, newTutorialNode).execute(e);
                }
            };

            DataOperation dataOperation = createUndoableDataOperation("add last node");

            TutorialNodeController newTutorialNode = TutorialNodeController.createNewNodeController(location,
                    dataOperation, m_context, callback);

            // When there is a predecessor, a link controller joins it to the new node; otherwise
            // the graph is given the new node as its root, within the same data operation.
            if (previousNode != null) {
                TutorialLinkController.createLinkControllerInstance(previousNode, newTutorialNode, m_context);
            } else {
                // re-create the graph
                m_context.getTutorialGraphController().setNewRootNode(newTutorialNode, dataOperation);
            }

            // Node order is updated inside the same data operation before the commit, so the
            // creation, the link and the reordering are committed together.
            m_context.getTutorialLayoutManager().updateNodeOrder(dataOperation);
            dataOperation.commit();

            Log.debug2("Tutorials", "New node added after " + previousNode);

        } catch (Exception ex) {
            // A failure is only logged, and execute returns normally.
            Log.error("Unable to insert new node after " + previousNode, ex);
        } finally {
            m_context.getTutorialModificationLock().unlock();
        }
    }
}
