/*
 * Removes the selected tutorial nodes and links after the user confirms a question built from the
 * selection counts. While holding the tutorial modification lock, it removes nodes in descending
 * node number, then links. A link is removed by dropping each of its virtual keys. The layout
 * manager then validates the tutorial, and everything is committed as one undoable operation.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * Action to remove nodes and links from the tutorial view
 * </p>
 * 
 */
public class RemoveSelected extends TutorialActionBase {
    private static final long serialVersionUID = 1L;

    /**
     * @param graphView
     *            the graph view
     * @param context
     *            the tutorial context
     */
    public RemoveSelected(TutorialGraphView graphView, TutorialContext context) {
        super(graphView, context, TutorialUIDefines.ACTION_REMOVE);
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(java.awt.event.ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        String question = null;
        List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();
        List<TutorialLinkController> selectedLinks = m_graphView.getSelectedLinks();
        // The question has three forms: nodes only, links only, or a mix. A single node is named
        // by its graph node id; a single link is not named.
        if (!selectedNodes.isEmpty() && selectedLinks.isEmpty()) { // only nodes
            if (selectedNodes.size() == 1) {
                question = "Are you sure you want to remove node " + selectedNodes.get(0).getGraphNodeId() + " ?";
            } else {
                question = "Are you sure you want to remove " + selectedNodes.size() + " nodes?";
            }
        } else if (selectedNodes.isEmpty() && !selectedLinks.isEmpty()) { // only links
            if (selectedLinks.size() == 1) {
                question = "Are you sure you want to remove selected link?";
            } else {
                question = "Are you sure you want to remove " + selectedLinks.size() + " links?";
            }
        } else { // both
            // Builds the mixed question from message texts. Example: 2 nodes and 1 link give "Are
            // you sure you want to remove 2 ", the lowercased plural node text, the "and" text,
            // then "1 ", the lowercased singular link text and "?". With nothing selected this
            // branch still runs, but the question is never shown.
            StringBuffer questionBuffer = new StringBuffer("Are you sure you want to remove ");
            if (!selectedNodes.isEmpty()) {
                questionBuffer.append(selectedNodes.size());
                questionBuffer.append(" ");
                questionBuffer.append(selectedNodes.size() == 1 ? Messages.MSG_COMPONENT_NODE.toLowerCase() : Messages.MSG_COMPONENT_NODES.toLowerCase());
            }
            if (!selectedLinks.isEmpty()) {
                if (!selectedNodes.isEmpty()) {
                    questionBuffer.append(" ");
                    questionBuffer.append(Messages.MSG_COMPONENT_AND);
                    questionBuffer.append(" ");
                }
                questionBuffer.append(selectedLinks.size());
                questionBuffer.append(" ");
                questionBuffer.append(selectedLinks.size() == 1 ? Messages.MSG_COMPONENT_LINK_2.toLowerCase() : Messages.MSG_COMPONENT_LINKS.toLowerCase());
            }
            questionBuffer.append("?");
            question = questionBuffer.toString();
        }
        // The selection check comes first, so no confirmation dialog appears when nothing is
        // selected.
        if ((!selectedNodes.isEmpty() || !selectedLinks.isEmpty()) && confirmWithUser(TutorialUIDefines.TITLE_REMOVE_SELECTED, question)) {
            try {
                m_context.getTutorialModificationLock().lock();
                // sort eliminations by descending node number
                Collections.sort(selectedNodes, new Comparator<TutorialNodeController>() {
                    @Override
                    public int compare(TutorialNodeController o1, TutorialNodeController o2) {
                        return o2.getNodeNumber() - o1.getNodeNumber();
                    }

                });
                DataOperation dataOperation = createUndoableDataOperation("remove tutorial objects");
                for (TutorialNodeController nodeController : selectedNodes) {
                    removeNode(nodeController, dataOperation);
                }
                // Links are handled after all selected nodes, within the same operation.
                for (TutorialLinkController linkController : selectedLinks) {
                    removeLink(linkController, dataOperation);
                }
                // Validation is recorded in the same operation before the commit, so its layout
                // changes undo together with the removals.
                m_context.getTutorialLayoutManager().validateTutorial(dataOperation);
                dataOperation.commit();
            } finally {
                m_context.getTutorialModificationLock().unlock();
            }
        }
    }

    void removeNode(TutorialNodeController tutorialNode, DataOperation dataOperation) {
        tutorialNode.remove(dataOperation);
    }

    /**
     * A link can carry several virtual keys. Removing it means removing each key returned by
     * getVirtualKeys through the given operation.
     */
    void removeLink(TutorialLinkController tutorialLink, DataOperation dataOperation) {
        List<String> keys = tutorialLink.getVirtualKeys();
        for (String key : keys) {
            tutorialLink.removeVirualKey(key, dataOperation);
        }
    }
}
