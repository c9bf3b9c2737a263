/*
 * Inserts a new tutorial node directly before a given node, or before the single selected node.
 * Under the tutorial modification lock, execute asks the layout manager for that node's
 * predecessor and places the new node where that predecessor's successor would go. It creates the
 * node in an undoable data operation, attaches it with setNewPreviousNode, refreshes its views,
 * updates node order and commits. Once the new controller is available, the callback opens the
 * media editor on it.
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

public class AddNodeBefore extends TutorialActionBase {

    /** For serialized classes. */
    private static final long serialVersionUID = 1L;

    /** The TutorialNodeController for which the node is inserted before. */
    private final TutorialNodeController m_tutorialNodeController;

    public AddNodeBefore(TutorialGraphView parent, TutorialContext context,
            TutorialNodeController tutorialNodeController) {
        super(parent, context, TutorialUIDefines.ACTION_ADD_NODE_BEFORE);

        m_tutorialNodeController = tutorialNodeController;
    }

    @Override
    protected void execute(final ActionEvent e) {
        final TutorialNodeController nextNode;

        // Exactly one selected node is required when no node was fixed at construction; an empty
        // selection or several selected nodes leave nothing to do.
        if (m_tutorialNodeController == null) {

            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();

            if (selectedNodes.size() == 1) {
                nextNode = selectedNodes.get(0);
            } else {
                nextNode = null;
            }
        } else {
            nextNode = m_tutorialNodeController;
        }

        if (nextNode != null) {

            Log.debug2("Tutorial", "Adding new node before " + nextNode);

            try {

                m_context.getTutorialModificationLock().lock();

                // The location is derived from the predecessor and not from nextNode, because the
                // new node takes the slot that follows that predecessor.
                TutorialNodeController previousNode = m_context.getTutorialLayoutManager().getPreviousNode(
                        nextNode);

                Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);

                // Opens the media editor on the new controller as soon as it is reported
                // available, reusing the event that triggered this action.
                DataObjectAvailableCallback callback = new DataObjectAvailableCallback() {

                    @Override
                    public void dataObjectAvailable(Controller controller) {

                        new EditTutorialNodeMedia(m_graphView, m_context, (TutorialNodeController) controller)
                                .execute(e);
                    }
                };

                DataOperation dataOperation = createUndoableDataOperation("create node before");

                TutorialNodeController newTutorialNode = TutorialNodeController.createNewNodeController(location,
                        dataOperation, m_context, callback);

                // The new node is attached as nextNode's predecessor, so the splice is made from
                // the target's side and recorded in the same data operation.
                nextNode.setNewPreviousNode(newTutorialNode, dataOperation);

                newTutorialNode.refreshViews();

                // Node order is refreshed before the commit, so the inserted node is counted in
                // the order.
                m_context.getTutorialLayoutManager().updateNodeOrder(dataOperation);

                dataOperation.commit();

                Log.debug2("Tutorials", "New node added before " + nextNode);

            } catch (Exception ex) {
                // Errors are logged and swallowed; finally still unlocks.
                Log.error("Unable to insert new node before " + nextNode, ex);
            } finally {
                m_context.getTutorialModificationLock().unlock();
            }
        }
    }
}
