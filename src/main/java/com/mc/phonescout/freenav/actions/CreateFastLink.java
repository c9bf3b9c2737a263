/*
 * Opens the link editor for the link from one given node to another, and creates that link first
 * if the source has none to the destination. A newly created link exists before the dialog
 * appears, and the anonymous editor subclass removes it again if the user cancels, so cancelling
 * leaves the graph as it was. An existing link is only edited and is never removed on cancel.
 * CreateCrossGraphLink builds this action for a single pair of selected nodes.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.dialogs.FreeNavExistingLinkEditor;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;

import java.awt.event.ActionEvent;

public class CreateFastLink extends FreeNavActionBase
{
    private static final long serialVersionUID = 1L;

    private final FreeNavNodeController m_sourceFreeNavNodeController;
    private final FreeNavNodeController m_destinationFreeNavNodeController;

    public CreateFastLink(FreeNavGraphView freeNavGraphView, FreeNavContext context,
        FreeNavNodeController sourceNode, FreeNavNodeController destinationNode)
    {
        super(freeNavGraphView, context, Messages.MSG_COMPONENT_CREATE_LINK);
        m_sourceFreeNavNodeController = sourceNode;
        m_destinationFreeNavNodeController = destinationNode;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        if (m_sourceFreeNavNodeController != null)
        {
            FreeNavNodeController sourceController = m_sourceFreeNavNodeController;
            FreeNavNodeController destinationController = m_destinationFreeNavNodeController;

            // When the source and destination are the same controller object, nothing happens, so
            // this action never links a node to itself.
            if (sourceController != null && sourceController != destinationController)
            {
                // Check if the link already exists
                final boolean removeAfterCancel;
                final FreeNavLinkController linkController;

                // The lookup uses the destination's graph node id, not controller identity.
                FreeNavLinkController existingFreeNavLinkController = sourceController.getLinkTo(m_destinationFreeNavNodeController
                    .getGraphNodeId());

                if (existingFreeNavLinkController != null)
                {
                    // Link exists, open the editor in edit mode
                    linkController = existingFreeNavLinkController;
                    removeAfterCancel = false;
                }
                else
                {
                    // Create a new link and open to edit now

                    linkController = FreeNavLinkController.createLinkControllerInstance(sourceController, destinationController, m_context);
                    // Both ends are refreshed so that the new link is shown in the view while the
                    // editor is open.
                    sourceController.refreshViews();
                    destinationController.refreshViews();

                    removeAfterCancel = true;
                }

                FreeNavExistingLinkEditor dialog = new FreeNavExistingLinkEditor(m_context, linkController)
                {
                    @Override
                    protected void cancelChanges()
                    {
                        super.cancelChanges();

                        if (removeAfterCancel)
                        {
                            // The flag and the controller are final locals captured by the
                            // anonymous class. Removal runs through its own auto-commit data
                            // operation, separate from whatever the editor does.
                            linkController.remove(CreateFastLink.this.m_context.getDataManager().createAutoCommitDataOperation("remove temp link"));
                        }
                    }
                };
                dialog.requestFocus();
            }
        }
        else
        {
            throw new RuntimeException("Programming error: no source node specified");
        }
    }
}
