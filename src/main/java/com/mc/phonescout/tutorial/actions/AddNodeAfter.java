/*
 * Inserts a new tutorial node directly after a given node, or after the single selected node.
 * Under the tutorial modification lock, execute places the node at the location that follows its
 * predecessor. It creates the node in an undoable data operation, splices it in with
 * setNewNextNode, refreshes its views, updates node order and commits. Once the new controller is
 * available, the callback opens the media editor on it.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.Log;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

public class AddNodeAfter extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The TutorialNodeController for which the node is inserted after. */
    private final TutorialNodeController m_tutorialNodeController;

    /**
     * Passing null for tutorialNodeController makes execute use the graph view's selection
     * instead.
     */
    public AddNodeAfter(TutorialGraphView parent, TutorialContext context,
            TutorialNodeController tutorialNodeController) {
        super(parent, context, TutorialUIDefines.ACTION_ADD_NODE_AFTER);

        m_tutorialNodeController = tutorialNodeController;
    }

    @Override
    protected void execute(final ActionEvent e) {
        final TutorialNodeController previousNode;

        // A fixed node takes priority; otherwise exactly one node must be selected. With two
        // selected nodes, previousNode is null and execute returns without taking the lock.
        if (m_tutorialNodeController == null) {

            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();

            if (selectedNodes.size() == 1) {
                previousNode = selectedNodes.get(0);
            } else {
                previousNode = null;
            }
        } else {
            previousNode = m_tutorialNodeController;
        }

        if (previousNode != null) {

            Log.debug2("Tutorial", "Adding new node after " + previousNode);

            try {

                m_context.getTutorialModificationLock().lock();

                Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);

                // Unlike AddLastNode, this callback does not change the selection; it only opens
                // the media editor for the new node, reusing the triggering event.
                DataObjectAvailableCallback callback = new DataObjectAvailableCallback() {

                    @Override
                    public void dataObjectAvailable(Controller controller) {

                        final TutorialNodeController newTutorialNode = (TutorialNodeController) controller;

                        new EditTutorialNodeMedia(m_graphView, m_context, newTutorialNode).execute(e);
                    }
                };

                DataOperation dataOperation = createUndoableDataOperation("create node after");

                TutorialNodeController newTutorialNode = TutorialNodeController.createNewNodeController(location,
                        dataOperation, m_context, callback);

                // The same data operation is passed, so creating the node and relinking it after
                // previousNode belong to one operation.
                previousNode.setNewNextNode(newTutorialNode, dataOperation);

                // Views are refreshed after relinking, so the node is redrawn with its new
                // neighbours.
                newTutorialNode.refreshViews();

                // Node order is recomputed before the commit so that it includes the inserted
                // node.
                m_context.getTutorialLayoutManager().updateNodeOrder(dataOperation);

                dataOperation.commit();

                Log.debug2("Tutorials", "New node added after " + previousNode);

            } catch (Exception ex) {
                // Errors are only logged; the lock is still released in finally.
                Log.error("Unable to insert new node after " + previousNode, ex);
            } finally {
                m_context.getTutorialModificationLock().unlock();
            }
        }
    }
}
