/*
 * Deletes a tutorial graph after a yes/no confirmation, then removes its tree item. With a
 * tutorial context, removal goes through the graph controller in an undoable operation. Without
 * one, a background task deletes the graph directly inside a data access transaction. This second
 * path is not recorded as an undoable operation.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.obmodel.Graph;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * <p>
 * Action to remove a tutorial from the tree
 * </p>
 * 
 */
public class TreeRemoveTutorial extends ActionBase {
    private static final long serialVersionUID = 1L;
    private final TutorialContext m_context;
    private final Graph m_graph;
    private final TutorialWrapper m_treeItem;

    /**
     * @param context
     *            the tutorial context
     * @param treeItem
     *            the tree item
     * @param graph
     *            the graph to remove
     */
    public TreeRemoveTutorial(TutorialContext context, TutorialWrapper treeItem, Graph graph) {
        super(null, TutorialUIDefines.ACTION_REMOVE_TUTORIAL, null);
        m_context = context;
        m_graph = graph;
        m_treeItem = treeItem;
    }

    /**
     * @see com.mc.classic.ui.model.action.ActionBase#execute(ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        // The question puts the graph's name in double quotes.
        String question = "Are you sure you want to remove " + "\"" + m_graph.getName() + "\"" + "?";
        // Only the Yes button proceeds. No, or closing the dialog, returns a different value and
        // leaves the tutorial untouched.
        if (JOptionPane.showConfirmDialog(m_parent, question, TutorialUIDefines.ACTION_REMOVE_TUTORIAL, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
            if (m_context != null) {
                DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation("Remove tutorial", "remove tutorial");
                m_context.getTutorialGraphController().remove(dataOperation);
                dataOperation.commit();
                // The tree item is removed only after the removal has been committed.
                m_treeItem.removeTreeItem();
            } else {
                // The task name is made unique per graph by appending the graph id.
                Context.getDefaultContext().getBackgroundTaskManager().executeTask("RemoveTutorial:" + m_graph.getID(),
                        new Runnable() {

                            @Override
                            public void run() {
                                // Begin, delete and commit run in order on the background task.
                                // The tree item is removed on that same task, after the commit.
                                m_graph.getDataAccess().beginTransaction("Remove graph");
                                m_graph.delete();
                                m_graph.getDataAccess().commit();
                                m_treeItem.removeTreeItem();
                            }

                        });
            }
        }
    }
}
