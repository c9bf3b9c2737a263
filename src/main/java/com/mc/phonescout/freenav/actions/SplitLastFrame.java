/*
 * Moves the last media frame of a free-nav node onto a new node placed below it, and links the
 * original node to the new one with a virtual key. execute uses the node given at construction or,
 * when that is null, the single selected node. It does nothing unless that node's media has more
 * than two ordered frames. Node creation, the frame transfer and the new link all go through one
 * undoable data operation that is committed at the end, and any exception is logged rather than
 * propagated.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.Log;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

public class SplitLastFrame extends FreeNavActionBase
{

    private static final long serialVersionUID = 1L;

    /**
     * Virtual key name placed on the link from the original node to the split-off node.
     */
    private static final String VKEY_TO_NEW_NODE = Messages.MSG_COMPONENT_TIMEOUT50;

    private final FreeNavNodeController m_nodeController;

    /**
     * C-tor
     * 
     * @param graphView
     * @param context
     * @param nodeController
     *            Node to split last frame; if this is <code>null</code> currently selected node is taken.
     */
    public SplitLastFrame(FreeNavGraphView graphView, FreeNavContext context, FreeNavNodeController nodeController)
    {
        super(graphView, context, Messages.MSG_COMPONENT_SPLIT_LAST_FRAME);
        m_nodeController = nodeController;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        FreeNavNodeController targetNode;
        if (m_nodeController == null)
        {
            List<FreeNavNodeController> selectedNodes = m_freeNavGraphView.getSelectedNodes();
            // Zero or several selected nodes give no target, so the action then does nothing.
            if (selectedNodes.size() == 1)
            {
                targetNode = selectedNodes.get(0);
            } else
            {
                targetNode = null;
            }
        } else
        {
            targetNode = m_nodeController;
        }

        if (targetNode != null)
        {
            Log.debug2("Free nav", "Split last frame for " + targetNode);
            
            try
            {
                GraphMedia nodeMedia = PhoneScoutUtils.getMedia(targetNode.getGraphNode());
                if (nodeMedia != null)
                {
                    final GraphMediaFrame frames[] = PhoneScoutUtils.getOrderedFrames(nodeMedia);
                    // At least three frames are required, so the original node still has two or
                    // more frames after its last one moves.
                    if (frames != null && frames.length > 2)
                    {
                        // Create new node location
                        int nodeHeight = targetNode.getParentGraphController().getNodeSize().height;
                        final Point targetNodeLocation = targetNode.getCurrentLocation();
                        // The new node sits straight below the original, two node heights lower;
                        // e.g. a node at (100, 40) with node height 30 gives (100, 100).
                        Point location = new Point(targetNodeLocation.x, targetNodeLocation.y + nodeHeight * 2);

                        // Create new node
                        final DataOperation dataOperation = createUndoableDataOperation("split last frame");
                        final FreeNavNodeController newNode = FreeNavNodeController.createNewNodeController(targetNode.getParentGraphController(), location, dataOperation,
                                m_context);
                        
                        // The frame transfer is registered as a data update of the same operation,
                        // so it belongs to the same undo step as the node and link creation.
                        Runnable dataUpdate = new Runnable()
                        {   
                            @Override
                            public void run()
                            {
                                // Split last frame from existing node and associate it with the new node
                                final GraphMediaFrame lastFrame = frames[frames.length - 1];
                                // The new animation uses the original media's LCD index, and its
                                // frame reuses the last frame's file path and its checksum parsed
                                // as a long.
                                GraphMediaAnimation newAnimation = MediaAssociationHelper.createGraphMediaAnimation(
                                        newNode.getGraphNode(), 
                                        nodeMedia.getLcdIndex());
                                MediaAssociationHelper.createNewMediaFrame(
                                        newNode.getGraphNode(), 
                                        newAnimation, 0, Long.parseLong(lastFrame.getChecksum()), 
                                        lastFrame.getFilePath(), 0);
                                // The frame is deleted from the original only after the copy on
                                // the new node has been created, then the new node's image is
                                // reloaded to show it.
                                lastFrame.delete();
                                newNode.reloadImage();
                            }
                        };
                        dataOperation.addDataUpdate(dataUpdate);

                        // Create link from previous node to new node
                        FreeNavLinkController newLink = FreeNavLinkController.createLinkControllerInstance(targetNode, newNode, m_context);
                        // The virtual key is added through the same operation, so undo drops it
                        // together with the new node and link.
                        newLink.addNewVirtualKey(VKEY_TO_NEW_NODE, 0, dataOperation);
                        
                        dataOperation.commit();
                        
                        Log.debug2("Free-nav", "Last frame of " + targetNode + " split to " + newNode);
                    }
                }
            }
            catch (Exception ex)
            {
                // Errors are only logged; if one is thrown before commit is reached, the data
                // operation is never committed.
                Log.error("Unable to split last frame of " + targetNode, ex);
            }
        }
    }

}
