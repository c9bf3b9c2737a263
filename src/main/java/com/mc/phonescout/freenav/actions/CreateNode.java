/*
 * Creates one node under a parent graph controller, either at a fixed point or, if none was given,
 * at the view's current center. Static fields remember the last base point across all instances,
 * so repeated creation at one spot fans the nodes out diagonally. A callback passed to the node
 * factory opens the media editor for the node once its data object becomes available.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataObjectAvailableCallback;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CreateNode extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_NODE_NEW_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_NODE_NEW_32);

    /**
     * These fields are shared by every CreateNode and are separate from the pair in
     * CreateSubGraph. s_lastLocation holds the base point, not the shifted one, because it is only
     * reassigned in the reset branch.
     */
    private static Point s_lastLocation = null;
    private static int s_offset = 0;

    private final Point m_location;
    private final FreeNavGraphController m_parentController;

    public CreateNode(FreeNavGraphView parent, FreeNavContext context,
        FreeNavGraphController parentFreeNavGraphController)
    {
        super(parent, context, Messages.MSG_COMPONENT_CREATE_NODE);
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CREATE_A_NEW_GRAPH_NODE);
        m_parentController = parentFreeNavGraphController;
        m_location = null;
    }

    public CreateNode(FreeNavGraphView parent, FreeNavContext context, Point location,
        FreeNavGraphController parentFreeNavGraphController)
    {
        super(parent, context, Messages.MSG_COMPONENT_CREATE_NODE);
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CREATE_A_NEW_GRAPH_NODE);
        m_parentController = parentFreeNavGraphController;
        m_location = location;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        Point nodeLocation;

        if (m_location != null)
        {
            nodeLocation = new Point(m_location);
        }
        else
        {
            nodeLocation = m_freeNavGraphView.getCurrentCenter();
        }

        // Worked example at (100, 100) three times: the first run stores the point and resets the
        // offset to 0; the second gets offset 1 and lands at (120, 120); the third gets offset 2
        // and lands at (140, 140). Any other point resets the counter.
        if (s_lastLocation != null && s_lastLocation.x == nodeLocation.x && s_lastLocation.y == nodeLocation.y)
        {
            // If creating many nodes from the same place keep them offset from each other
            s_offset++;
            // This shifts the Point object itself, which is a copy when m_location is set.
            nodeLocation.x += (s_offset * 20);
            nodeLocation.y += (s_offset * 20);
        }
        else
        {
            s_lastLocation = nodeLocation;
            s_offset = 0;
        }

        DataOperation dataOperation = createUndoableDataOperation("Create node");

        DataObjectAvailableCallback callback = new DataObjectAvailableCallback()
        {
            @Override
            public void dataObjectAvailable(Controller controller)
            {
                FreeNavNodeController nodeController = (FreeNavNodeController) controller;
                // A null event is passed to actionPerformed, and the editor opens for the node
                // that was handed to the callback.
                new EditNodeMedia(m_freeNavGraphView, m_context, nodeController).actionPerformed(null);
            }
        };

        FreeNavNodeController newFreeNavNodeController = FreeNavNodeController.createNewNodeController(
            m_parentController, nodeLocation, dataOperation, m_context, callback);
        // The operation is committed before refreshViews, so the view is refreshed after the node
        // has been committed.
        dataOperation.commit();
        newFreeNavNodeController.refreshViews();
    }
}
