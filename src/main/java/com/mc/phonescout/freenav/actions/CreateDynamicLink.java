/*
 * Opens the dialog for a new dynamic link on a set of source nodes. The set is the list given at
 * construction or, when that list is null, the nodes selected in the view when the action runs. A
 * null or empty set opens nothing.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.dialogs.FreeNavNewDynamicLinkEditor;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;
import java.util.List;

public class CreateDynamicLink extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Null selects live-selection mode, and the two-argument constructor passes null.
     */
    private final List<FreeNavNodeController> m_sourceFreeNavNodeControllers;

    public CreateDynamicLink(FreeNavGraphView freeNavGraphView, FreeNavContext context)
    {
        this(freeNavGraphView, context, null);
    }

    public CreateDynamicLink(FreeNavGraphView freeNavGraphView, FreeNavContext context,
        List<FreeNavNodeController> sourceNodes)
    {
        super(freeNavGraphView, context, Messages.MSG_COMPONENT_CREATE_DYNAMIC_LINK);
        m_sourceFreeNavNodeControllers = sourceNodes;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        List<FreeNavNodeController> nodeControllers;

        if (m_sourceFreeNavNodeControllers != null)
        {
            nodeControllers = m_sourceFreeNavNodeControllers;
        }
        else
        {
            nodeControllers = m_freeNavGraphView.getSelectedNodes();
        }

        if (nodeControllers != null && !nodeControllers.isEmpty())
        {
            // The dialog receives the list itself, so in selection mode it works on the nodes that
            // were selected when the action ran.
            FreeNavNewDynamicLinkEditor dialog = new FreeNavNewDynamicLinkEditor(m_context, nodeControllers);
            dialog.requestFocus();
        }
    }
}
