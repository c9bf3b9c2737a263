/*
 * Creates a child graph under the parent graph controller, using a name the user enters. While the
 * name prompt is open, a locked collapsed placeholder is drawn at the target point. A non-blank
 * name then creates the real graph in a data operation from createUndoableDataOperation. The
 * finally block removes the placeholder on every path, including a cancelled prompt and an
 * exception. Placement repeats CreateNode's diagonal fan-out but with its own static counters.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class CreateSubGraph extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    public static final Icon s_icon16 = new ImageIcon(UIDefines.IMG_GRAPH_NEW_16);
    public static final Icon s_icon32 = new ImageIcon(UIDefines.IMG_GRAPH_NEW_32);

    /**
     * These counters are independent of CreateNode's, so alternating node and child-graph creation
     * at one point keeps separate offsets. The stored point is the unshifted base.
     */
    private static Point s_lastLocation = null;
    private static int s_offset = 0;

    private final Point m_location;
    private final FreeNavGraphController m_parentController;

    public CreateSubGraph(FreeNavGraphView parent, FreeNavContext context,
        FreeNavGraphController parentFreeNavGraphController)
    {
        super(parent, context, Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH);
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CREATE_A_NEW_CHILD_GRAPH);
        m_parentController = parentFreeNavGraphController;
        m_location = null;
    }

    public CreateSubGraph(FreeNavGraphView parent, FreeNavContext context, Point location,
        FreeNavGraphController parentFreeNavGraphController)
    {
        super(parent, context, Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH);
        putValue(SMALL_ICON, s_icon16);
        putValue(SHORT_DESCRIPTION, Messages.MSG_COMPONENT_CREATE_A_NEW_CHILD_GRAPH);
        m_parentController = parentFreeNavGraphController;
        m_location = location;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        Point subGraphLocation;

        if (m_location != null)
        {
            subGraphLocation = new Point(m_location);
        }
        else
        {
            subGraphLocation = m_freeNavGraphView.getCurrentCenter();
        }

        // This follows the same rule as CreateNode: a second run at (100, 100) gets offset 1 and
        // lands at (120, 120), and a new point resets the offset to 0.
        if (s_lastLocation != null && s_lastLocation.x == subGraphLocation.x && s_lastLocation.y == subGraphLocation.y)
        {
            // If creating many nodes from the same place keep them offset from each other
            s_offset++;
            subGraphLocation.x += (s_offset * 20);
            subGraphLocation.y += (s_offset * 20);
        }
        else
        {
            s_lastLocation = subGraphLocation;
            s_offset = 0;
        }

        // Create a temporary graph view to show as the text input dialog is up
        CollapsedGraphView tempGraphView = new CollapsedGraphView(0, m_parentController.getNodeSize());
        tempGraphView.setLocked(true);
        tempGraphView.setLocation(subGraphLocation);
        tempGraphView.setImage(FreeNavGraphController.s_graphImage);
        tempGraphView.setGraphName(Messages.MSG_COMPONENT_CHILD_GRAPH_NAME_2);
        // The placeholder is added to the view's document before the prompt, so it shows where the
        // child graph will go.
        m_freeNavGraphView.getDocument().addObjectAtHead(tempGraphView);

        // Now prompt for new graph name
        try
        {
            String graphName = promptUser(Messages.MSG_COMPONENT_CHILD_GRAPH_NAME,
                Messages.MSG_COMPONENT_CHILD_GRAPH_NAME_2, "");

            // A null or whitespace-only name creates nothing, and the placeholder is still removed
            // in the finally block.
            if (graphName != null && graphName.trim().length() > 0)
            {
                // The placeholder is removed before the real graph is created, so the two are not
                // shown together; the finally block removes it again.
                m_freeNavGraphView.getDocument().removeObject(tempGraphView);

                DataOperation dataOperation = createUndoableDataOperation("Create sub-graph");

                FreeNavGraphController graphController = FreeNavGraphController.createNewGraphController(
                    m_parentController, subGraphLocation, graphName, dataOperation, m_context);

                // The operation is committed before refreshViews, in the same order as CreateNode.
                dataOperation.commit();
                graphController.refreshViews();
            }
        }
        finally
        {
            m_freeNavGraphView.getDocument().removeObject(tempGraphView);
        }
    }
}
