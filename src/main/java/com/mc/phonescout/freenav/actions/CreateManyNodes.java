/*
 * Asks for a count, then creates that many nodes under the parent graph controller, stepping each
 * one diagonally from the view's current center. All the nodes are created within one data
 * operation, which is committed once after the loop. A cancelled prompt, or a count of zero or
 * less, creates nothing.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

public class CreateManyNodes extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    private final FreeNavGraphController m_parentController;

    public CreateManyNodes(FreeNavGraphView parent, FreeNavContext context,
        FreeNavGraphController parentFreeNavGraphController)
    {
        super(parent, context, Messages.MSG_COMPONENT_CREATE_MANY_NODES);
        m_parentController = parentFreeNavGraphController;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        int nodeNumber = promptForNodeNumber();

        if (nodeNumber > 0)
        {
            DataOperation dataOperation = createUndoableDataOperation("Create many nodes");
            Point nodeLocation;
            Point firstNodeLocation = m_freeNavGraphView.getCurrentCenter();

            for (int i = 0; i < nodeNumber; i++)
            {
                // Each node is shifted 20 units right and down from the one before. For a center
                // of (100, 100) and a count of 3, the nodes land at (100, 100), (120, 120) and
                // (140, 140).
                nodeLocation = new Point(firstNodeLocation.x + (i * 20), firstNodeLocation.y + (i * 20));

                FreeNavNodeController newFreeNavNodeController = FreeNavNodeController.createNewNodeController(
                    m_parentController, nodeLocation, dataOperation, m_context);
                newFreeNavNodeController.refreshViews();
            }

            // The operation is committed only after every node exists, so the whole batch forms a
            // single operation.
            dataOperation.commit();
        }
    }

    private int promptForNodeNumber()
    {
        IntegerTextField inputField = new IntegerTextField();
        inputField.setPreferredSize(new Dimension(30, 22));
        // The field starts at 0, which is also the value returned when the dialog is not confirmed
        // with OK.
        inputField.setIntegerValue(0);
        InputDialog.Result result = InputDialog.promptInput(m_context.getMainFrame(), Messages.MSG_COMPONENT_ENTER_NODE_COUNT,
            inputField);

        if (result == InputDialog.Result.OK)
        {
            return inputField.intValue();
        }

        return 0;
    }
}
