/*
 * Moves the last of a node's ordered media frames into a new node that is inserted right after it.
 * The target node is either the one given at construction or the single selected node. Under the
 * modification lock, a node with more than two frames gets a new node at the layout manager's next
 * location. A data update builds an animation and frame on the new node from the last frame and
 * deletes that frame. The links are then rewired: the old link to the next node is removed, the
 * original node is linked to the new node with the timeout key, and the new node is linked to the
 * old destination with the old key. Node order is updated and the operation is committed; any
 * exception is logged.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * <p>
 * Action to split the last frame of a component into its own component
 * </p>
 * 
 */
public class SplitLastFrame extends TutorialActionBase {
    private static final long serialVersionUID = 1L;
    /**
     * Virtual key set on the new link from the split node to the new node.
     */
    private static final String VKEY_TO_NEW_NODE = "Timeout:50";

    /**
     * Null makes execute use the current selection instead.
     */
    private final TutorialNodeController m_tutorialNodeController;

    /**
     * @param graphView
     *            the graph view of the node's graph
     * @param context
     *            the tutorial context
     * @param tutorialNodeController
     *            the tutorial node, may be null
     */
    public SplitLastFrame(TutorialGraphView graphView, TutorialContext context, TutorialNodeController tutorialNodeController) {
        super(graphView, context, TutorialUIDefines.ACTION_SPLIT_LAST_FRAME);
        m_tutorialNodeController = tutorialNodeController;
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        // check whether any component is selected
        TutorialNodeController previousNode;
        if (m_tutorialNodeController == null) {
            List<TutorialNodeController> selectedNodes = m_graphView.getSelectedNodes();
            // Only exactly one selected node is used. Zero or several selected nodes leave
            // previousNode null, and nothing happens.
            if (selectedNodes.size() == 1) {
                previousNode = selectedNodes.get(0);
            } else {
                previousNode = null;
            }
        } else {
            previousNode = m_tutorialNodeController;
        }
        if (previousNode != null) {
            Log.debug2("Tutorial", "Split last frame for " + previousNode);
            try {
                m_context.getTutorialModificationLock().lock();
                final GraphMedia nodeMedia = PhoneScoutUtils.getMedia(previousNode.getGraphNode());
                if (nodeMedia != null) {
                    final GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(nodeMedia);
                    // Requires more than two frames. Example: with 3 frames the original keeps 2
                    // and the new node gets 1; with 2 or fewer frames nothing changes.
                    if (frames != null && frames.length > 2) {
                        Point location = m_context.getTutorialLayoutManager().getNextNodeLocation(previousNode);
                        DataOperation dataOperation = createUndoableDataOperation("split last frame");
                        final TutorialNodeController newTutorialNode = TutorialNodeController.createNewNodeController(location, dataOperation, m_context);
                        // Runs when the operation is applied, after the new node's creation
                        // recorded earlier in the same operation.
                        Runnable dataUpdate = new Runnable() {

                            @Override
                            public void run() {
                                GraphMediaFrame lastFrame = frames[frames.length - 1];
                                GraphMediaAnimation newAnimation = MediaAssociationHelper.createGraphMediaAnimation(newTutorialNode.getGraphNode(), nodeMedia.getLcdIndex());
                                // The new frame is created at index 0 of the new animation, on the
                                // media's LCD index. It takes the last frame's checksum, parsed as
                                // a long, and its file path.
                                MediaAssociationHelper.createNewMediaFrame(newTutorialNode.getGraphNode(), newAnimation, 0, Long.parseLong(lastFrame.getChecksum()), lastFrame.getFilePath(), 0);
                                lastFrame.delete();
                                newTutorialNode.reloadImage();
                            }
                        };
                        dataOperation.addDataUpdate(dataUpdate);
                        // we delete the link to the next node if any
                        TutorialLinkController oldLinkToNextNode = previousNode.getLinkToNext();
                        String vKey = oldLinkToNextNode != null ? oldLinkToNextNode.getVirualKey() : null;
                        NodeController destination = oldLinkToNextNode != null ? oldLinkToNextNode.getDestinationNodeController() : null;
                        if (oldLinkToNextNode != null) {
                            oldLinkToNextNode.remove(dataOperation);
                        }
                        TutorialLinkController newIncomingLink = TutorialLinkController.createLinkControllerInstance(previousNode, newTutorialNode, m_context);
                        newIncomingLink.setNewLinkVirualKey(VKEY_TO_NEW_NODE, dataOperation);
                        // An outgoing link is created only if the old link had a destination. Its
                        // key is set only if the old link had one.
                        if (destination != null) {
                            TutorialLinkController newOutgoingLink = TutorialLinkController.createLinkControllerInstance(newTutorialNode, destination, m_context);
                            if (vKey != null) {
                                newOutgoingLink.setNewLinkVirualKey(vKey, dataOperation);
                            }
                        }
                        // Node order is updated inside the same operation before the commit, so it
                        // undoes with the split.
                        m_context.getTutorialLayoutManager().updateNodeOrder(dataOperation);
                        dataOperation.commit();
                        // Views are refreshed only after the commit has applied the data update.
                        newTutorialNode.refreshViews();
                        Log.debug2("Tutorials", "Last frame of " + previousNode + " split to " + newTutorialNode);
                    }
                }
            } catch (Exception ex) {
                Log.error("Unable to split last frame of " + previousNode, ex);
            } finally {
                m_context.getTutorialModificationLock().unlock();
            }
        }
    }
}
