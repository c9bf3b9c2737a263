/*
 * Grabs the device's current video frame and associates it as media with the selected free-nav
 * node. It acts only when a node is selected and the device reports a primary lock. It first
 * disposes that node's media-edit dialog, then asks the media association manager to associate the
 * current frame using the configured frame rate. The undoable data operation is committed from the
 * progress listener's completion callback, so the change is recorded only once the association
 * reports completion.
 */
package com.mc.phonescout.freenav.actions;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.util.concurrency.ProgressListenerAdapter;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

/**
 * Take snapshot of current LCD content and associate this with node
 */
public class TakeSnapshot extends FreeNavActionBase
{

    private static final long serialVersionUID = 1L;

    public TakeSnapshot(FreeNavGraphView parent, FreeNavContext context)
    {
        super(parent, context, Messages.MSG_COMPONENT_TAKE_SNAPSHOT_4);
    }

    @Override
    protected void execute(ActionEvent e)
    {
        FreeNavNodeController nodeController = getSelectedNode();
        DeviceIF deviceIF = m_context.getDeviceIF();
        if (nodeController != null && deviceIF.getIsLockedPrimary())
        {
            // Release the node media dialog
            EditNodeMedia.disposeDialog(nodeController);
            
            MediaAssociationManager mediaAssociationManager = m_context.getMediaAssociationManager();
            // This one frame id is passed as both the start and the end of the range, so the range
            // covers only the frame on screen now.
            int currentFrame = deviceIF.getVideoFrameID();
            final PhoneImageState phoneImageState = PhoneImageHelper.getPhoneImageState(deviceIF);
            final DataOperation dataOperation = createUndoableDataOperation("take snapshot");
            ProgressListener progressListener = new ProgressListenerAdapter()
            {
                @Override
                public void notifyCompleted()
                {
                    dataOperation.commit();
                }
            };
            mediaAssociationManager.associateMedia(nodeController, currentFrame, currentFrame, phoneImageState, FreeNavConfiguration.getInstance().getFrameRate(), dataOperation, progressListener);
        }
    }

}
