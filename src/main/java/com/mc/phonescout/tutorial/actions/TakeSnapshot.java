/*
 * Attaches the device's current video frame as media to the selected tutorial node. It reads the
 * frame id and the phone image state from the device interface. It then asks the media association
 * manager to associate that single frame, using the free-navigation frame rate. The undoable
 * operation is committed only from the progress listener's completion callback, so the commit
 * waits for the association to report completion.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.util.concurrency.ProgressListenerAdapter;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

/**
 * <p>
 * Action to take a snapshot and store it with the tutorial node
 * </p>
 * 
 */
public class TakeSnapshot extends TutorialActionBase {
    private static final long serialVersionUID = 1L;

    /**
     * @param parent
     *            the graph view
     * @param context
     *            the tutorial context
     */
    public TakeSnapshot(TutorialGraphView parent, TutorialContext context) {
        super(parent, context, TutorialUIDefines.ACTION_TAKE_SNAPSHOT);
    }

    /**
     * @see com.mc.phonescout.tutorial.actions.TutorialActionBase#execute(ActionEvent)
     */
    @Override
    protected void execute(ActionEvent e) {
        TutorialNodeController nodeController = getSelectedNode();
        DeviceIF deviceIF = m_context.getDeviceIF();
        // Needs a selected node and a device that reports itself locked as primary. Otherwise the
        // action does nothing.
        if (nodeController != null && deviceIF.getIsLockedPrimary()) {
            MediaAssociationManager mediaAssociationManager = m_context.getMediaAssociationManager();
            // The same frame id is passed as both start and end, so exactly one frame is captured.
            int currentFrame = deviceIF.getVideoFrameID();
            PhoneImageState phoneImageState = PhoneImageHelper.getPhoneImageState(deviceIF);
            final DataOperation dataOperation = createUndoableDataOperation("take snapshot");
            ProgressListener progressListener = new ProgressListenerAdapter() {

                /**
                 * @see com.mc.common.util.concurrency.ProgressListenerAdapter#notifyCompleted()
                 */
                @Override
                public void notifyCompleted() {
                    // The commit happens only when completion is reported. Without a completion
                    // notification, the operation is not committed.
                    dataOperation.commit();
                }
            };
            mediaAssociationManager.associateMedia(nodeController, currentFrame, currentFrame, phoneImageState, FreeNavConfiguration.getInstance().getFrameRate(), dataOperation,
                    progressListener);
        }
    }

}
